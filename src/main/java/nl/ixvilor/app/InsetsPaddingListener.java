package nl.ixvilor.app;

import android.view.View;
import android.view.WindowInsets;

/** Pads the view by the top and bottom system window insets. */
public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        // Left and right padding become 0, replacing any set earlier.
        v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
        // Insets are returned unchanged, not consumed.
        return insets;
    }
}
