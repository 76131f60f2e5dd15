/*
 * Extends the undo manager with a bar that slides up from the bottom when an item change is
 * pushed. It slides back down after a delay, on undo, on clear, or when a list starts scrolling.
 * The bar counts as hidden when its Y translation equals its measured height, and as shown when
 * the translation is below that. Sliding happens only once the height is known and the floating
 * undo flag is on; otherwise the animation methods do nothing. Whether the bar is shown, and its
 * message text, are saved to and restored from a Bundle.
 */
package com.DorvaNia.rShopping;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows an animated undo bar.
 */
class UndoBar extends UndoManager {

    private View bar;
    private TextView messageView;
    /**
     * Stays 0 until the first layout with a non-zero height; the slide methods and saveState check
     * for 0.
     */
    private int barHeight;
    private DatabaseSession env;

    UndoBar(DatabaseSession defaultEnv, View undoBar) {
        super(defaultEnv.context);
        setUp(defaultEnv, undoBar, null);
    }

    UndoBar(DatabaseSession defaultEnv, View undoBar, Bundle inState) {
        super(defaultEnv.context, inState);
        setUp(defaultEnv, undoBar, inState);
    }

    private void setUp(DatabaseSession defaultEnv, View undoBar, Bundle inState) {

        Context context = defaultEnv.context;

        Resources resources = context.getResources();
        int primary_dark = resources.getColor(android.R.color.primary_text_dark);
        int primary_light = resources.getColor(android.R.color.primary_text_light);
        final ThemeColors themeColors = ThemeColors.getOrCreate(context);

        bar = undoBar;
        // Bar and message take opposite platform text colours, swapped by the theme's dark flag,
        // so the message contrasts with the background.
        undoBar.setBackgroundColor(themeColors.dark ? primary_light : primary_dark);
        TextView undoView = undoBar.findViewById(R.id.undo_action);
        undoView.setTextColor(themeColors.tintColor);
        messageView = undoBar.findViewById(R.id.undo_message);
        messageView.setTextColor(!themeColors.dark ? primary_light : primary_dark);
        if (inState != null) {
            messageView.setText(inState.getString("ICUFF_DESCRIPTION"));
        }

        env = defaultEnv;

        // A click anywhere on the bar runs undo after the base click handler.
        undoBar.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                UndoBar.this.undo(null);
            }
        });

        bar.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

            boolean restored;

            {
                // Shows the bar again after a restore only when the flag is on and the saved state
                // says it was shown.
                restored =
                     Prefs.FeatureFlag.RSS_ITEMS_FLOATING_UNDO_BUTTON.isEnabled(context)
                    && inState != null && inState.getBoolean("ICUFSS_SHOWN");
            }

            @Override
            public void onGlobalLayout() {

                barHeight = bar.getHeight();
                // Layout passes with height 0 are ignored; the listener removes itself after the
                // first measured pass.
                if (barHeight != 0) {
                    bar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    barHeight = bar.getHeight();
                    // A restored bar stays where it is and slides out after 6000 ms. A fresh bar
                    // that is not already moved down is pushed off screen by its full height.
                    if (restored || bar.getTranslationY() >= barHeight) {
                        if (restored) {
                            slideOut(6000);
                        }
                    } else {
                        bar.setTranslationY(barHeight);
                    }
                }
            }
        });
    }

    private void hideBar() {
        slideOut(0);
    }

    /**
     * Animates down to barHeight after startDelay milliseconds; a cancelled slide puts the bar
     * back at 0, fully shown.
     */
    private void slideOut(int startDelay) {
        if (barHeight != 0
                && Prefs.FeatureFlag.RSS_ITEMS_FLOATING_UNDO_BUTTON.isEnabled(env.context)) {
            bar.animate().translationY(barHeight).setInterpolator(new DecelerateInterpolator())
                    .setStartDelay(startDelay).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            bar.setTranslationY(0);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });
        }
    }

    /**
     * Slides up after a 250 ms delay and, when that ends, schedules the slide-out 6000 ms later.
     */
    private void slideIn() {
        if (barHeight != 0
                && Prefs.FeatureFlag.RSS_ITEMS_FLOATING_UNDO_BUTTON.isEnabled(env.context)) {
            bar.animate().translationY(0).setStartDelay(250)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    slideOut(6000);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    bar.setTranslationY(0);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }

            });
        }
    }

    @Override
    void clear() {
        super.clear();
        // Hides the bar with no delay.
        hideBar();
    }

    @Override
    ItemUndoRecord.ChangeType undo(Object ncuc) {
        ItemUndoRecord.ChangeType changeType = super.undo(ncuc);
        // Hides the bar with no delay, whatever change type was undone.
        hideBar();
        return changeType;
    }

    @Override
    void push(Object nodeAsObject, ShoppingItem item, boolean multipleStatesAllowed,
            ItemUndoRecord.ChangeType updateFrom, Object... extraObjects) {
        super.push(nodeAsObject, item, multipleStatesAllowed, updateFrom, extraObjects);
        // Uses the item's name, or the unnamed-item string when the name is null or empty, to fill
        // the [item] placeholder; [type] comes from the top undo entry.
        String description = item.getName();
        if (description == null || description.length() == 0) {
            description = env.context.getString(R.string.item_unnamed);
        }

        messageView.setText(env.context.getString(R.string.item_undo_label)
                .replace("[type]", getTopDescription(env.context)).replace("[item]",
                    description));
        // don't re-play the animation
        if (bar.getTranslationY() != barHeight) {
            // The bar is not fully hidden here, so only a fresh delayed slide-out is scheduled.
            // The else branch slides a hidden bar in, and that slide-in then schedules its own
            // slide-out.
            slideOut(6000);
        } else {
            slideIn();
        }
    }

    @Override
    void saveState(Bundle outState) {
        // Nothing is saved before the bar has been measured, and the text is saved only when the
        // bar is at least partly shown.
        if (barHeight != 0) {
            boolean isVisible = bar.getTranslationY() < barHeight;
            outState.putBoolean("ICUFSS_SHOWN", isVisible);
            if (isVisible) {
                outState.putString("ICUFF_DESCRIPTION", messageView.getText().toString());
            }
        }
        super.saveState(outState);
    }

    private final RecyclerView.OnScrollListener scrollListener =
            new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // if the page is scrolling, temporarily remove the undo bar
            if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                // Hides a bar that is showing as soon as scrolling starts; returning to idle does
                // not bring it back.
                if (bar.getTranslationY() < barHeight) {
                    hideBar();
                }
            }
        }
    };

    /**
     * Returns null when there is no bar or the floating undo flag is off, so callers must check
     * before attaching it.
     */
    RecyclerView.OnScrollListener getScrollListener() {
        View undoBar = bar;
        if (undoBar != null
                && Prefs.FeatureFlag.RSS_ITEMS_FLOATING_UNDO_BUTTON.isEnabled(undoBar.getContext())) {
            return scrollListener;
        }
        return null;
    }

}
