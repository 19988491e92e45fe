/*
 * A Runnable that dispatches on a mode. Mode 0 runs the update check against an endpoint and posts
 * the result to the handler as mode 2. Mode 2 clears updateChecking and, if the activity is still
 * alive and has prefs, does one of three things: reports a failure, saves a forced release and
 * shows the blocking overlay, or clears the overlay and may show an optional prompt. Mode 1 asks
 * the user to save a device-request JSON through a create-document picker. It falls back to a
 * share chooser, and then to a toast.
 */
package nl.ixvilor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

public final class UpdateCheckTask implements Runnable {
    /**
     * The payload's type depends on the mode: the endpoint String for 0, the request JSON String
     * for 1, and an AppState or null for any other mode.
     */
    public final Object payload;
    public final MainActivity activity;
    public final int mode;

    public UpdateCheckTask(MainActivity mainActivity, Object payload, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        AppState appState = null;
        switch (this.mode) {
            case 0: {
                String endpoint = (String) this.payload;
                try {
                    appState = SecurityHelper.checkForUpdate(endpoint);
                } catch (Throwable ignored) {
                }
                // Posted even when appState is null, so mode 2 clears updateChecking and
                // reports the failure.
                activity.handler.post(new UpdateCheckTask(activity, appState, 2));
                break;
            }
            case 1: {
                String requestJson = (String) this.payload;
                // The JSON stays on the activity while the picker for request code 1001 is open.
                // It is cleared again if no picker could be started.
                activity.pendingRequest = requestJson;
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/json");
                intent.putExtra(Intent.EXTRA_TITLE, "Ixvilor-device-request.json");
                try {
                    activity.startActivityForResult(intent, 1001);
                } catch (Exception ignored) {
                    activity.pendingRequest = null;
                    // If no document picker can be started, the same JSON is offered as plain text
                    // to any sharing app.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, requestJson);
                    try {
                        activity.startActivity(
                                Intent.createChooser(shareIntent, "Ixvilor device request"));
                    } catch (Exception shareError) {
                        Toast.makeText(activity, "Could not open a sharing app.", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            default: {
                appState = (AppState) this.payload;
                // The flag is cleared before the finishing check, so it never stays set while the
                // activity is closing.
                activity.updateChecking = false;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                SharedPreferences sharedPreferences = activity.prefs;
                // When prefs is null, nothing happens, and a failed check is not reported either.
                if (sharedPreferences != null) {
                    if (appState == null) {
                        activity.onUpdateCheckFailed();
                    } else {
                        // last_check is written only when the check returned a result.
                        sharedPreferences.edit().putLong("last_check", System.currentTimeMillis()).apply();
                        // A forcedVersion of 58 or higher takes the forced path; 57 and below do
                        // not.
                        if (appState.forcedVersion > 57) {
                            // The FORCE_* keys keep this release for the next start. Nulls are
                            // stored as "".
                            activity.prefs.edit()
                                    .putInt(MainActivity.FORCE_VERSION, appState.versionCode)
                                    .putString(MainActivity.FORCE_NAME, appState.versionName != null ? appState.versionName : "")
                                    .putString(MainActivity.FORCE_URL, appState.url != null ? appState.url : "")
                                    .putString(MainActivity.FORCE_SHA, appState.sha256 != null ? appState.sha256 : "")
                                    .putLong(MainActivity.FORCE_SIZE, appState.size)
                                    .apply();
                            activity.showUpdateOverlay(appState);
                        } else {
                            // Results that are not forced clear the overlay before the optional
                            // prompt is considered.
                            activity.clearOverlay();
                            // The optional prompt needs a newer version code than stored
                            // seen_version and prompts not blocked. strings: 0 title, 1 message,
                            // 3/4 buttons, 9 version label.
                            if (appState.versionCode > 57 && activity.prefs.getInt("seen_version", 0) < appState.versionCode && !activity.isFinishing() && !activity.fatalShown) {
                                String[] strings = activity.updateStrings();
                                String message = strings[1];
                                String versionName = appState.versionName;
                                // The version label is added only for a non-empty name. For "2.1"
                                // the message becomes the text, a blank line, then the label
                                // followed by ": 2.1".
                                String fullMessage = (versionName == null || versionName.isEmpty())
                                        ? message
                                        : message + "\n\n" + strings[9] + ": " + appState.versionName;
                                // The positive button uses DialogClickListener mode 0 and the
                                // negative button mode 1. Dismissing the dialog without a button
                                // goes to DialogCancelListener.
                                new AlertDialog.Builder(activity)
                                        .setTitle(strings[0])
                                        .setMessage(fullMessage)
                                        .setPositiveButton(
                                                strings[3], new DialogClickListener(activity, appState, 0))
                                        .setNegativeButton(
                                                strings[4], new DialogClickListener(activity, appState, 1))
                                        .setOnCancelListener(new DialogCancelListener(activity, appState))
                                        .create()
                                        .show();
                            }
                        }
                    }
                }
                break;
            }
        }
    }
}
