package com.DorvaNia.rShopping;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

abstract class KeyboardUtils {
    /**
     * Acts only on a view that currently has focus, and clears that focus afterwards. Returns true
     * when it acted, so the caller stops at the first hit.
     */
    private static boolean hideKeyboardIfFocused(InputMethodManager imm, View finalFocus) {
        if (finalFocus != null && finalFocus.hasFocus()) {
            imm.hideSoftInputFromWindow(finalFocus.getWindowToken(), 0);
            finalFocus.clearFocus();
            return true;
        }
        return false;
    }

    private static boolean showKeyboardIfFocused(InputMethodManager imm, View finalFocus) {
		// A MobileKeyboardEditText asks for its own keyboard even without focus, because the
		// hasFocus check applies only to other views.
		if (finalFocus instanceof MobileKeyboardEditText) {
			MobileKeyboardEditText text = (MobileKeyboardEditText) finalFocus;
			text.requestKeyboard();
			return true;
		} else if (finalFocus != null && finalFocus.hasFocus()) {
            imm.showSoftInput(finalFocus, InputMethodManager.SHOW_IMPLICIT);
            return true;
        }
        return false;
    }

    /**
     * Tries, in order, the target view, its focused descendant, the activity's current focus, and
     * then a fallback. It stops at the first that succeeds.
     */
    static void hideKeyboard(Context activity, View targetView) {
        if (activity == null) return;

        InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm == null) return;

        // First, try the given view if it has focus
        if (hideKeyboardIfFocused(imm, targetView)) return;

        // Then the focused view inside the given view
        if (targetView != null && hideKeyboardIfFocused(imm, targetView.findFocus())) return;

        // Then the activity's currently focused view
        if (activity instanceof Activity && hideKeyboardIfFocused(imm,
                ((Activity) activity).getCurrentFocus())) return;

        // Hide the keyboard directly based on the possibly given view
        if (targetView != null) {
            imm.hideSoftInputFromWindow(targetView.getWindowToken(), 0);
            targetView.clearFocus();
        } else if (activity instanceof Activity) {
			Activity a = (Activity) activity;
			if (a.getWindow() != null) {
				a.getWindow().setSoftInputMode(WindowManager.LayoutParams.
						SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		}
    }

    /**
     * Uses the same search order as hideKeyboard. The final fallback requests the keyboard for
     * targetView even when it is unfocused.
     */
    static void showKeyboard(Context activity, View targetView) {
        if (activity == null) return;

        InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        // First try the given view if it has focus
        if (showKeyboardIfFocused(imm, targetView)) return;

        // No given view or given view failed, check the given view's children
        if (targetView != null && showKeyboardIfFocused(imm, targetView.findFocus())) return;

        // See if anything in the activity's view tree is already focused
        if (activity instanceof Activity && showKeyboardIfFocused(imm,
                ((Activity) activity).getCurrentFocus())) return;

        // Fall back to showing the keyboard for the given view
        if (targetView != null) imm.showSoftInput(targetView, InputMethodManager.SHOW_IMPLICIT);
    }
}
