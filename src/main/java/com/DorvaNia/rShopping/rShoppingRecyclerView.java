/*
 * A RecyclerView that reports vertical swipes to a SwipeListener, tracks whether it is scrolling
 * and lets callers drive state saving and restoring. onInterceptTouchEvent records where a touch
 * started, and onTouch measures later moves against that point. setActive(true) suppresses swipe
 * reports.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class rShoppingRecyclerView extends androidx.recyclerview.widget.RecyclerView implements View.OnTouchListener, ChooserContract.ChooserListener {
	private boolean scrolling;
	private float lastTouchY;
	private SwipeListener swipeListener;
	private float upSwipeThreshold, downSwipeThreshold;
	private RecyclerView.OnScrollListener scrollListener;

	private boolean skipRestore;
	private boolean touchLocked;
	@Override public void setActive(boolean locked){ touchLocked = locked; }

	public rShoppingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	/**
	 * Thresholds scale with density. At density 2, a downward move over 60 px or an upward move
	 * over 300 px counts, so upward swipes need five times the distance.
	 */
	void attachSwipeListener(Context context, SwipeListener swipeListener) {
		setOnTouchListener(this);
		this.swipeListener = swipeListener;
		float scale = context.getResources().getDisplayMetrics().density;
		upSwipeThreshold = -150*scale;
		downSwipeThreshold = 30*scale;
	}
	void detachSwipeListener() {
		// Only the touch listener is removed; swipeListener keeps its reference.
		setOnTouchListener(null);
	}
	boolean isScrolling() { return scrolling; }

	void restoreState(Parcelable parcelable) {
		// Marks state as handled so a later framework call to onRestoreInstanceState passes null
		// instead of restoring again.
		skipRestore = true;
		super.onRestoreInstanceState(parcelable);
	}

	Parcelable saveState() {
		skipRestore = true;
		return super.onSaveInstanceState();
	}

	void replaceScrollListener(RecyclerView.OnScrollListener newListener) {
		if (scrollListener != null)
			removeOnScrollListener(scrollListener);
		scrollListener = newListener;
		if (scrollListener != null)
			addOnScrollListener(scrollListener);
	}

	// scrolling while dragging (1) or settling (2)
	@Override
	public void onScrollStateChanged(int state) {
		scrolling = state == 1 || state == 2;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean result = super.onInterceptTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getRawY();
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// -1 marks that no gesture is in progress, so onTouch ignores moves until the next
			// ACTION_DOWN.
			lastTouchY = -1;
			break;
		}
		return result;
	}

	// state already restored through restoreState is not restored again
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (skipRestore)
			state = null;
		super.onRestoreInstanceState(state);
	}

	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getActionMasked();

		if (!touchLocked && swipeListener != null && action == MotionEvent.ACTION_MOVE && lastTouchY != -1) {
			// Example at density 2: a touch starting at 500 that moves to 570 gives delta 70 > 60,
			// so onSwipe(true) fires and 570 becomes the new start point for the next swipe.
			int delta = (int) (event.getRawY() - lastTouchY);
			if (delta > downSwipeThreshold) {
				swipeListener.onSwipe(true);
				lastTouchY = event.getRawY();
			} else if (delta < upSwipeThreshold) {
				swipeListener.onSwipe(false);
				lastTouchY = event.getRawY();
			}
		}
		// Always returns false, so the RecyclerView still handles the event and keeps scrolling
		// normally.
		return false;
	}

	interface SwipeListener {
		void onSwipe(boolean down);
	}
}
