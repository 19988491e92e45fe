/*
 * Runnable that destroys its WebView when run and ignores anything destroy throws. Mode 0 and
 * every other mode take the same path, so the mode value changes nothing.
 */
package nl.ixvilor.app;

import android.webkit.WebView;

public final class WebViewDestroyer implements Runnable {

    public final int mode;
    public final WebView webView;

    public WebViewDestroyer(WebView webView, int mode) {
        this.mode = mode;
        this.webView = webView;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                try { webView.destroy(); } catch (Throwable ignored) {}
                break;
            }
            default: {
                try { webView.destroy(); } catch (Throwable ignored) {}
                break;
            }
        }
    }
}
