/*
 * Dialog click listener that closes MainActivity by calling finish, whichever button or dialog
 * fired it.
 */
package nl.ixvilor.app;

import android.content.DialogInterface;

public final class FinishClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public FinishClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
