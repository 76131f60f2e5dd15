/*
 * Shows an empty-state label only when priceCount is zero and hides it otherwise. While a visible
 * progress view is given, the text is the lookup string. Otherwise it is the caller's zeroLabel
 * when groupId is 0, or the empty string resource. A hidden label fades in from transparent.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

class PriceLabel {
    final BaseCursorQuery list;
    final long groupId;

    PriceLabel(BaseCursorQuery list, long groupId) {
        this.list = list;
        this.groupId = groupId;
    }

    void updateLabel(TextView priceLabel, int zeroLabel, int priceCount, ProgressBarController progressView) {
        if (priceCount != 0) {
            priceLabel.setVisibility(View.GONE);
            return;
        }

        Context context = priceLabel.getContext();
        priceLabel.setText(
                progressView != null && progressView.isVisible() ?
                        context.getString(R.string.bnLookup) :
                        groupId == 0 ? context.getString(zeroLabel) : context.getString(R.string.stEmpty));
        // Fade the label in when it was hidden
        if (priceLabel.getVisibility() == View.GONE) {
            priceLabel.setAlpha(0f);
            priceLabel.setVisibility(View.VISIBLE);
            priceLabel.animate().alpha(1f).start();
        }
    }
}
