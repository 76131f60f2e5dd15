/*
 * Sets the text, tint colour and click listeners of a dialog layout's button bar, found in the
 * parent view by the PrimaryButton and SecondaryButton ids. The string-resource variants resolve
 * their texts through the context and delegate to showButton or showTwoButtons. Those set the
 * texts and hand the views to applyButtonStyles, which tints each present button and hides what is
 * absent. With one button the SecondaryButton view is set GONE, and since no public entry point
 * passes a third button, they always hide the ButtonDiv2 view.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;

/**
 * Shared static helper for filling in the button bar (up to three buttons)
 * of a dialog layout.
 */
abstract class ButtonBarHelper {

    /**
     * A null listener1 leaves the first button's current listener in place, while listener2 and
     * listener3 are set even when null. parentView must hold a SecondaryButton or ButtonDiv2 view
     * whenever the matching button is null, since findViewById's result is used without a check.
     */
    static void applyButtonStyles(final View parentView,
            final TextView firstButton, final View.OnClickListener listener1,
            final TextView secondButton, final View.OnClickListener listener2,
            final TextView thirdButton, final View.OnClickListener listener3) {

        // One colour lookup serves every button, so all of them share the theme's tint.
        int tintColor = ThemeColors.getOrCreate(parentView.getContext()).tintColor;

        firstButton.setTextColor(tintColor);
        if (listener1 != null)
            firstButton.setOnClickListener(listener1);

        if (secondButton != null) {
            // Setting VISIBLE undoes a GONE left by an earlier one-button call on the same
            // parentView.
            secondButton.setVisibility(View.VISIBLE);
            secondButton.setTextColor(tintColor);
            secondButton.setOnClickListener(listener2);
        } else {
            parentView.findViewById(R.id.SecondaryButton).setVisibility(View.GONE);
        }

        if (thirdButton != null) {
            thirdButton.setVisibility(View.VISIBLE);
            thirdButton.setTextColor(tintColor);
            thirdButton.setOnClickListener(listener3);
        } else {
            parentView.findViewById(R.id.ButtonDiv2).setVisibility(View.GONE);
        }
    }

    public static void showButtonRes(final Context context, final View parentView,
            @StringRes final int firstButtonTextId, final View.OnClickListener listener) {
        String text1 = context.getString(firstButtonTextId);
        showButton(parentView, text1, listener);
    }

    public static void showTwoButtonsRes(final Context context, final View parentView,
            @StringRes final int firstButtonTextId, final View.OnClickListener listener1,
            @StringRes final int secondButtonTextId, final View.OnClickListener listener2) {
        String text1 = context.getString(firstButtonTextId);
        String text2 = context.getString(secondButtonTextId);
        showTwoButtons(parentView, text1, listener1, text2, listener2);
    }

    public static void showButton(final View parentView,
            final String firstButtonText, final View.OnClickListener listener) {
        final TextView first = parentView.findViewById(R.id.PrimaryButton);
        first.setText(firstButtonText);

        applyButtonStyles(parentView, first, listener, null, null, null, null);
    }

    public static void showTwoButtons(final View parentView,
            final String firstButtonText, final View.OnClickListener listener1,
            final String secondButtonText, final View.OnClickListener listener2) {
        final TextView first = parentView.findViewById(R.id.PrimaryButton);
        first.setText(firstButtonText);
        final TextView second = parentView.findViewById(R.id.SecondaryButton);
        second.setText(secondButtonText);

        applyButtonStyles(parentView, first, listener1, second, listener2, null, null);
    }
}
