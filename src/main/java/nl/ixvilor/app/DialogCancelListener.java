/*
 * Stores the dialog's version code under the "seen_version" preference whenever the version dialog
 * is cancelled, using the activity's preferences.
 */
package nl.ixvilor.app;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/** Cancel listener for the version dialog: marks the version as seen. */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;
    public final AppState info;

    public DialogCancelListener(MainActivity activity, AppState info) {
        this.activity = activity;
        this.info = info;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        SharedPreferences preferences = activity.prefs;
        // When the activity has no preferences object, nothing is written and the stored version
        // stays as it was.
        if (preferences != null) {
            preferences.edit().putInt("seen_version", info.versionCode).apply();
        }
    }
}
