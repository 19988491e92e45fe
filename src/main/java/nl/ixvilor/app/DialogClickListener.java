/*
 * Reacts to a press on a version dialog button according to the mode fixed at construction: mode 0
 * calls the activity's openAppPage(), and any other mode stores the dialog's version code as
 * "seen_version" in the activity's preferences.
 */
package nl.ixvilor.app;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Click listener for the version dialog. With {@link #MODE_CHECK_AGAIN}
 * it calls {@link MainActivity#openAppPage()}; otherwise it marks the version as seen.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    static final int MODE_CHECK_AGAIN = 0;

    public final int mode;
    public final MainActivity activity;
    public final AppState info;

    public DialogClickListener(MainActivity activity, AppState info, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.info = info;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only the value 0 is matched, so any other mode, including ones added later, falls to the
        // default branch and marks the version as seen.
        switch (mode) {
            case MODE_CHECK_AGAIN:
                activity.openAppPage();
                break;
            default:
                SharedPreferences preferences = activity.prefs;
                // When preferences are absent, the click does nothing.
                if (preferences != null) {
                    preferences.edit().putInt("seen_version", info.versionCode).apply();
                }
                break;
        }
    }
}
