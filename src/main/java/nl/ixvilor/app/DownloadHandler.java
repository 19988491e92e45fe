package nl.ixvilor.app;

import android.net.Uri;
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
        MainActivity a = activity;
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            Uri uri = Uri.parse(url);
            if (uri != null) a.openExternalLink(uri.toString());
        } else {
            // Only http(s) downloads are handed off.
            Toast.makeText(a, "This download is not available in the app.",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
