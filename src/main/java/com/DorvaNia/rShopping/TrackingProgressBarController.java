/*
 * Drives a ProgressBar from ProgressListener calls and shows it only while its max is above zero
 * and above the progress; onProgressStart sets the progress and onProgressEnd sets the max. The
 * constructor's calls with 0 leave both at 0, so the bar starts hidden.
 */
package com.DorvaNia.rShopping;

import android.view.View;
import android.widget.ProgressBar;

class TrackingProgressBarController extends ProgressBarController implements ProgressBarController.ProgressListener {

    TrackingProgressBarController(ProgressBar progressBar, int invisibleFlag) {
        super(progressBar, invisibleFlag);
        onProgressEnd(0);
        onProgressStart(0);

    }
    TrackingProgressBarController(ProgressBar progressBar) {
        this(progressBar, View.INVISIBLE);
    }

    @Override
    public void onProgressStart(int total) {
        progressBar.setProgress(total);
        // Reaching max resets it to 0, which hides the bar: max 10 with progress 10 gives max 0.
        if (total >= progressBar.getMax()) {
            progressBar.setMax(0);
        }
        setVisible(true);
    }

    @Override
    public void onProgressEnd(int total) {
        progressBar.setMax(total);
        setVisible(true);
    }

    // visible only while there is unfinished progress
    @Override
    void setVisible(boolean visible) {
        int max = progressBar.getMax();
        int progress = progressBar.getProgress();
        super.setVisible(max != 0 && max > progress);
    }

}
