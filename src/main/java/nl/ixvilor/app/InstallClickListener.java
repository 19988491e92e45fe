/*
 * Sends any click on the view it is attached to to MainActivity.openAppPage, whichever view was
 * clicked.
 */
package nl.ixvilor.app;

import android.view.View;

public final class InstallClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AppState state;

    public InstallClickListener(MainActivity activity, AppState state) {
        this.activity = activity;
        this.state = state;
    }

    @Override
    public final void onClick(View view) {
        this.activity.openAppPage();
    }
}
