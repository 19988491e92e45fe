package nl.ixvilor.app;

import android.webkit.DownloadListener;
import android.widget.Toast;

public final class DownloadHandler implements DownloadListener {

    public final MainActivity activity;

    public DownloadHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype,
                                long contentLength) {
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            activity.openExternalLink(url);
        } else {
            // Only http(s) downloads are handed off.
            Toast.makeText(activity, "This download is not available in the app.",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
