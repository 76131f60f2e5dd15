/*
 * Shows a one-off tip overlay above a container. showTabFlash posts a FlashRunnable that runs 700
 * ms later, inflates the tip layout into the container and animates it in. The runnable keeps the
 * helper, tabs, message and flag data. Its DismissClickListener reads that data back to save the
 * flag and fade the overlay out, and a ViewRemovingAnimationListener removes the overlay from the
 * same container once the fade ends.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

// showTabFlash(tabs, messageResId, flag, argument) -- a dismissable feature tip overlay;
// tapping the dismiss button stores the given argument for the feature flag

class ItemFlashHelper {
    final LayoutInflater inflater;
    final ViewGroup container;

    ItemFlashHelper(LayoutInflater inflater, ViewGroup container) {
        this.inflater = inflater;
        this.container = container;
    }

    void showTabFlash(ItemChooseFilterTabs tabs,
                       final int messageResId, final Prefs.FeatureFlag flag,
                       final Object argument) {
        final Context ctx = container.getContext();
        // The delay is in milliseconds; each call posts its own runnable, so repeated calls add
        // repeated overlays.
        container.postDelayed(new FlashRunnable(this, tabs, ctx, messageResId, flag, argument), 700);
    }

    /**
     * Captures everything the delayed tip needs, since it runs after showTabFlash has returned;
     * DismissClickListener later reads flag, argument, context and helper from it.
     */
    static class FlashRunnable implements Runnable {
        final ItemFlashHelper helper;
        final ItemChooseFilterTabs tabs;
        final Context context;
        final int messageResId;
        final Prefs.FeatureFlag flag;
        final Object argument;

        FlashRunnable(ItemFlashHelper helper, ItemChooseFilterTabs tabs, Context ctx,
                      int messageResId, Prefs.FeatureFlag flag, Object argument) {
            this.helper = helper;
            this.tabs = tabs;
            context = ctx;
            this.messageResId = messageResId;
            this.flag = flag;
            this.argument = argument;
        }

        private static void ignoreClick(View ignored) {
            // swallow clicks on the overlay
        }

        @Override
        public void run() {
            // tabs may be null; when present, it is slid into view before the overlay appears.
            if (tabs != null) {
                tabs.animateSlide(true);
            }
            // Fades from transparent to opaque while shrinking from four times normal size, both
            // over one second; passing true makes the two animations share the set's interpolator.
            AnimationSet set = new AnimationSet(true);
            Animation anim = new AlphaAnimation(0, 1);
            anim.setDuration(1000);
            set.addAnimation(anim);
            Animation scale = new ScaleAnimation(4f, 1f, 4f, 1f);
            scale.setDuration(1000);
            set.addAnimation(scale);
            // Inflated without attaching, so the view gets layout params from the container; it is
            // added explicitly below once it is configured.
            View flash = helper.inflater.inflate(R.layout.filter_tip, helper.container, false);
            flash.setAnimation(set);
            View left = flash.findViewById(R.id.leftArrow);
            View right = flash.findViewById(R.id.rightArrow);
            int textColor = ContextCompat.getColor(context, R.color.card_default_text);
            // The two purchased-filter messages highlight the right arrow. Any other message
            // highlights the left arrow, or hides it when RSS_IN_BASKET_ALLOWED is off. The arrow
            // that is not picked keeps its layout styling.
            switch (messageResId) {
                case R.string.purchased_filter_description:
                case R.string.purchased_filter_description_2:
                    right.setBackgroundColor(textColor);
                    break;
                default:
                    if (!Prefs.FeatureFlag.RSS_IN_BASKET_ALLOWED.isEnabled(context)) {
                        left.setVisibility(View.GONE);
                    } else {
                        left.setBackgroundColor(textColor);
                    }
            }
            TextView message = flash.findViewById(R.id.guideMessage);
            message.setText(messageResId);
            helper.container.addView(flash);
            Button button = flash.findViewById(R.id.filterDismissButton);
            button.setOnClickListener(new DismissClickListener(this, flash));
            // Giving the overlay a click listener makes it consume taps so they do not reach the
            // views underneath; only the button dismisses it.
            flash.setOnClickListener(FlashRunnable::ignoreClick);
        }
    }

    /**
     * Holds the runnable for its flag, argument, context and container, and the overlay view to
     * fade out and remove.
     */
    static class DismissClickListener extends DebouncedClickListener {
        final FlashRunnable flashRunnable;
        final View view;

        DismissClickListener(FlashRunnable flashRunnable, View view) {
            this.flashRunnable = flashRunnable;
            this.view = view;
        }

        @Override
        public void onClick(View buttonView) {
            super.onClick(buttonView);
            // A null flag only skips saving; the overlay is still faded out and removed.
            if (flashRunnable.flag != null) {
                flashRunnable.flag.put(flashRunnable.context, flashRunnable.argument).apply();
            }
            Animation anim = new AlphaAnimation(1, 0);
            anim.setDuration(500);
            anim.setAnimationListener(new ViewRemovingAnimationListener(this));
            view.startAnimation(anim);
        }
    }

    /**
     * Removes the overlay from the helper's container when the half-second fade-out finishes;
     * start and repeat events need no action.
     */
    static class ViewRemovingAnimationListener implements Animation.AnimationListener {
        final DismissClickListener dismissListener;

        ViewRemovingAnimationListener(DismissClickListener dismissListener) {
            this.dismissListener = dismissListener;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            dismissListener.flashRunnable.helper.container.removeView(dismissListener.view);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
