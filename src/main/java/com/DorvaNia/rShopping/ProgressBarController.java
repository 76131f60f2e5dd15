/*
 * Wraps a ProgressBar and tints its indeterminate drawable with the theme's accent colour. A flag
 * records the last setVisible call so isVisible can report it. The hidden state uses the
 * visibility given at construction, INVISIBLE by default, and the bar starts hidden.
 */
package com.DorvaNia.rShopping;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ProgressBar;

class ProgressBarController {
    protected final ProgressBar progressBar;
    /**
     * Either INVISIBLE, which keeps the bar's layout space, or whatever the caller passes, such as
     * GONE.
     */
    private final int hiddenVisibility;
    private boolean visible;

    ProgressBarController(ProgressBar theProgressBar, int theHiddenVisibility) {
        progressBar = theProgressBar;
        progressBar.getIndeterminateDrawable().setColorFilter(
                ThemeColors.getOrCreate(progressBar.getContext()).accentColor,
                PorterDuff.Mode.SRC_IN);
        hiddenVisibility = theHiddenVisibility;
        setVisible(false);
    }

    ProgressBarController(ProgressBar theProgressBar) {
        this(theProgressBar, View.INVISIBLE);
    }

    void setVisible(boolean newVisible) {
        visible = newVisible;
        progressBar.setVisibility(visible ?
                View.VISIBLE :
                hiddenVisibility);
    }

    boolean isVisible() {
        return visible;
    }

    interface ProgressListener {
        void onProgressStart(int iteration);
        void onProgressEnd(int thisId);
    }
}
