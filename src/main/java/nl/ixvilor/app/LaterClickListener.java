/*
 * Keeps the MainActivity given at construction, so clicks from any view it is attached to reach
 * that same instance.
 */
package nl.ixvilor.app;

import android.view.View;

/**
 * Any click runs MainActivity.openAppPage.
 */
public final class LaterClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public LaterClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.openAppPage();
    }
}
