/*
 * Handles the string result of a JavaScript evaluation. Anything but the exact text "true" counts
 * as not handled, which triggers WebView back navigation or finishes the activity.
 */
package nl.ixvilor.app;

import android.webkit.ValueCallback;

public final class JsResultCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public JsResultCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onReceiveValue(String value) {
        // Results arrive JSON-encoded, so only a script value of boolean true gives "true". A
        // value of null or undefined arrives as "null" and falls through.
        if ("true".equals(value)) {
            return;
        }
        if (this.activity.webView != null && this.activity.webView.canGoBack()) {
            this.activity.webView.goBack();
        } else {
            this.activity.finish();
        }
    }
}
