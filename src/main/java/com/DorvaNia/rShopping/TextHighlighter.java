/*
 * Manages a TextView that acts as one of three mutually exclusive choices. setup links it to two
 * others and a listener, and a tap selects it. Selecting one animates it to the accent colours and
 * sets the linked ones back to the unselected colours. The listener is called through a Runnable
 * posted on the view, and that Runnable is removed whenever a highlighter is selected again or
 * unselected, so it fires only for the last selection. The selected flag is saved to and restored
 * from a Bundle keyed by the view id.
 */
package com.DorvaNia.rShopping;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Selectable text label. Selecting one highlighter unselects the two
 * linked highlighters and notifies a listener.
 */
class TextHighlighter {

	interface ToggleListener {
		void onToggled(TextHighlighter source);
	}

	/**
	 * Shared by all instances, and read from the platform's short animation time the first time
	 * one is built.
	 */
	private static int animDuration = -1;
	private final TextView view;
	private ToggleController controller;
	private boolean checked;

	TextHighlighter(TextView view, Bundle savedInstanceState, boolean defaultChecked) {
		this.view = view;
		if (savedInstanceState != null) {
			checked = savedInstanceState.getBoolean(storageKey(), defaultChecked);
		}
		else checked = defaultChecked;

		if (animDuration == -1)
			animDuration = view.getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	private class ToggleController {
		private final TextHighlighter first;
		private final TextHighlighter second;
		final Runnable hideAction;

		ToggleController(TextHighlighter first, TextHighlighter second, ToggleListener listener) {
			this.first = first;
			this.second = second;
			hideAction = () -> runListener(listener);
		}

		private void runListener(ToggleListener listener) {
			if (listener != null)
				listener.onToggled(TextHighlighter.this);
		}

		// A tap gives feedback and notifies at once; otherwise the listener runs after 450 ms.
		void toggle(boolean delay) {
			// Removes a listener call still pending from an earlier selection so that it does not
			// fire twice.
			clearPendingCallbacks();

			if (delay && TextHighlighter.this.view != null) {
				HapticHelper.performHaptic(TextHighlighter.this.view);
			}

			applyState(true, false);
			if (TextHighlighter.this.view != null) {
				view.postDelayed(hideAction, delay ? 0 : 450);
			}

			// Unselecting a linked highlighter also drops its pending listener call, so only this
			// one sends a notification.
			if (first != null && first.isChecked()) {
				first.clearPendingCallbacks();
				first.applyState(false, false);
			}
			if (second != null && second.isChecked()) {
				second.clearPendingCallbacks();
				second.applyState(false, false);
			}
		}
	}

	private String storageKey() {
		// Highlighters saved in the same Bundle need distinct view ids, or their keys collide.
		return "SS_SLIT." + Integer.toHexString(view.getId());
	}

	private void clearPendingCallbacks() {
		if (controller != null && view != null)
			view.removeCallbacks(controller.hideAction);
	}

	private void onViewClicked(View v) {
		// Tapping an already selected highlighter does nothing; controller is set by setup, which
		// also installs this handler.
		if (!isChecked())
			controller.toggle(true);
	}

	void applyState(boolean active, boolean immediate) {
		checked = active;
		ThemeColors themeColors = ThemeColors.getOrCreate(view.getContext());

		final int targetFgColor;
		if (!active) targetFgColor = themeColors.hintColor;
		else targetFgColor = themeColors.secondaryTextColor;

		final int targetBgColor;
		if (!active) targetBgColor = Color.DKGRAY;
		else targetBgColor = themeColors.accentColor;

		// Animates from the opposite state's colours to the target; for example, selecting fades
		// the background from dark gray to the accent colour.
		if (!immediate) {
			final int startFgColor;
			if (active) startFgColor = themeColors.hintColor;
			else startFgColor = themeColors.secondaryTextColor;

			final int startBgColor;
			if (!active) startBgColor = themeColors.accentColor;
			else startBgColor = Color.DKGRAY;

			ObjectAnimator
					.ofObject(view, "backgroundColor",
							new ArgbEvaluator(), startBgColor, targetBgColor)
					.setDuration(animDuration).start();
			ObjectAnimator
					.ofObject(view, "textColor",
							new ArgbEvaluator(), startFgColor, targetFgColor)
					.setDuration(animDuration).start();
		} else {
			view.setTextColor(targetFgColor);
			view.setBackgroundColor(targetBgColor);
		}
	}

	boolean isChecked() {
		return checked;
	}

	void setup(TextHighlighter first, TextHighlighter second, ToggleListener listener) {
		controller = new ToggleController(first, second, listener);
		view.setOnClickListener(this::onViewClicked);
	}

	/**
	 * Selects this highlighter without a tap, unselecting the linked ones;
	 * the listener is notified after a delay.
	 */
	void cancel() {
		// Does nothing before setup or when the highlighter is already selected.
		if (controller != null && !isChecked())
			controller.toggle(false);
	}

	void saveState(Bundle outState) {
		outState.putBoolean(storageKey(), checked);
	}
}
