/*
 * Chrome client for the main WebView. It denies every permission request, drops console output,
 * and turns each new-window request into a popup WebView with scripts off, whose
 * PopupWebViewClient hands its first navigation to an external link. File inputs open the system
 * document picker: the WebView's callback is kept in activity.filePathCallback, and the picker is
 * started with request code 1002.
 */
package nl.ixvilor.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public final class MainChromeClient extends WebChromeClient {

    public final MainActivity activity;

    public MainChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    /** Deny every permission request. */
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        request.deny();
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage msg) {
        // Drop web-page console output.
        return true;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                                  Message resultMsg) {
        // Only messages that carry a WebViewTransport are handled; returning false refuses the new
        // window.
        if (resultMsg == null || !(resultMsg.obj instanceof WebView.WebViewTransport)) return false;
        WebView popup = new WebView(activity);
        WebSettings ws = popup.getSettings();
        ws.setJavaScriptEnabled(false); // the popup never loads our content
        popup.setWebViewClient(new PopupWebViewClient(this, popup));
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
        // Hands the popup back to the WebView, which loads the new window's URL into it and so
        // triggers PopupWebViewClient.
        resultMsg.sendToTarget();
        return true;
    }

    /** File picker for opening a document. */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // Cancel any pending request before starting a new one.
        if (activity.filePathCallback != null) activity.filePathCallback.onReceiveValue(null);
        // Only one callback is kept at a time, because the older one was just answered with null.
        activity.filePathCallback = filePathCallback;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES,
                new String[]{"application/json", "text/plain", "application/octet-stream"});
        try {
            activity.startActivityForResult(i, 1002);
            return true;
        } catch (Exception e) {
            activity.filePathCallback = null;
            return false;
        }
    }
}
