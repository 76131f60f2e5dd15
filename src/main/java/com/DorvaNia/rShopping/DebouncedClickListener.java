package com.DorvaNia.rShopping;

import android.view.View;

/**
 * Click listener that gives feedback and keeps the view from being clicked again for a short time.
 */
abstract class DebouncedClickListener implements View.OnClickListener {

	private static void enableClick(View view) {
		view.setClickable(true);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			// Subclasses call super.onClick to block repeat clicks; the view is clickable again
			// after 262 ms.
			v.setClickable(false);
			HapticHelper.performHaptic(v);
			v.postDelayed(() -> enableClick(v), 262);
		}
	}
}
