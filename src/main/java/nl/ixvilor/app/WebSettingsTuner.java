package nl.ixvilor.app;

import android.webkit.WebSettings;

// Turns off the WebView's algorithmic dark-mode rendering.
public abstract class WebSettingsTuner {

    /**
     * Page colours stay as the page defines them, whatever the system theme.
     */
    public static void disableForceDark(WebSettings webSettings) {
        webSettings.setForceDark(WebSettings.FORCE_DARK_OFF);
    }
}
