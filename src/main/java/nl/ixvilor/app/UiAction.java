/*
 * Runnable that carries out a JsBridge request on the UI thread: mode 0 opens the text as an
 * external link through the activity, and any other mode offers it to a share chooser.
 */
package nl.ixvilor.app;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/** Opens a URL (mode 0) or shares text (any other mode) on the UI thread. */
public final class UiAction implements Runnable {
    public final int mode;
    public final JsBridge bridge;
    public final String text;

    public UiAction(JsBridge bridge, String text, int mode) {
        this.mode = mode;
        this.bridge = bridge;
        this.text = text;
    }

    @Override
    public void run() {
        if (mode == 0) {
            bridge.activity.openExternalLink(text);
            return;
        }
        Context context = bridge.activity;
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);
        try {
            // If starting the chooser throws, a long toast is shown instead.
            context.startActivity(Intent.createChooser(share, "Ixvilor"));
        } catch (Exception error) {
            Toast.makeText(context, "Could not open a sharing app.", Toast.LENGTH_LONG).show();
        }
    }
}
