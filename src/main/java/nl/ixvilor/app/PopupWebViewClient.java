package nl.ixvilor.app;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Client for throwaway popup windows: the first navigation destroys the popup and opens the URL
 * through the activity instead.
 */
public final class PopupWebViewClient extends WebViewClient {

    public final WebView webView;
    public final MainChromeClient chromeClient;

    public PopupWebViewClient(MainChromeClient chromeClient, WebView webView) {
        this.chromeClient = chromeClient;
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Never load the requested URL in the popup; clean up, then hand off below.
        // Destroy is posted rather than called directly, so the view is not torn down inside its
        // own callback. The popup is never attached to a window, so the post goes through the
        // activity's handler: the view's own queue would never run.
        chromeClient.activity.handler.post(new WebViewDestroyer(webView, 1));
        if (uri != null) {
            chromeClient.activity.openExternalLink(uri.toString());
        }
        // True stops the popup itself from loading the URL.
        return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        chromeClient.activity.handler.post(new WebViewDestroyer(webView, 0));
        if (uri != null) {
            chromeClient.activity.openExternalLink(uri.toString());
        }
        return true;
    }
}
