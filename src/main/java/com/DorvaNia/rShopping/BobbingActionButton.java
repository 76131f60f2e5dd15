/*
 * Floating action button that slides out of and back into view by animating its bottom margin as a
 * RecyclerView scrolls, and that can also fade in or out with view animations. getScrollListener
 * hands out one cached listener that calls slide, which starts a ValueAnimator driving
 * BottomMarginUpdater. showListener and hideListener keep shown and animatingIn current and clear
 * animator when a run ends or is cancelled, and slide's early-return checks read exactly these
 * fields.
 */
package com.DorvaNia.rShopping;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class BobbingActionButton extends FloatingActionButton {
    /**
     * Non-null only while a slide runs; both listeners reset it on end or cancel.
     */
    private ValueAnimator animator;
    private RecyclerView.OnScrollListener scrollListener;
    private final AccelerateDecelerateInterpolator interpolator;
    /**
     * Set true after a slide up completes and false after a slide down; a cancelled run leaves it
     * unchanged.
     */
    private boolean shown;
    /**
     * Direction of the current or most recent run, true meaning up.
     */
    private boolean animatingIn;
    private final Animator.AnimatorListener showListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            animatingIn = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            animator = null;
            shown = true;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            animator = null;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };
    private final Animator.AnimatorListener hideListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            animatingIn = false;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            animator = null;
            shown = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            animator = null;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    public BobbingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        interpolator = new AccelerateDecelerateInterpolator();
    }

    /**
     * Changes the button's visibility based on a feature flag.
     *
     * @param featureFlag The flag to read
     * @param visible     Visible if true
     */
    void updateVisibility(Prefs.FeatureFlag featureFlag, boolean visible) {
        // When the flag is off, the call does nothing and the current visibility stays.
        if (featureFlag.isEnabled(getContext())) {
            animateVisibility(visible);
        }
    }

    void animateVisibility(boolean visible) {
        Animation animation = AnimationUtils.loadAnimation(getContext()
                , visible ? R.anim.button_show : R.anim.button_hide);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                applyVisibility(visible);
            }
        });

        startAnimation(animation);
        // Visibility is applied immediately and again when the animation ends. INVISIBLE keeps the
        // button's layout space and height.
        applyVisibility(visible);
    }

    void slide(boolean up) {
        if (animator != null && up == animatingIn) {
            return; // already animating in the same direction
        }
        if (up == shown) {
            return; // already there
        }
        final int height = getHeight();
        if (height == 0) {
            return; // invisible
        }
        // Only frame, coordinator and relative layout params are handled; under any other parent
        // updater stays null and the button does not move.
        final ViewGroup.LayoutParams uncastParams = getLayoutParams();
        BottomMarginUpdater updater = null;
        int oldBottom = 0;
        if (uncastParams instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) uncastParams;
            oldBottom = params.bottomMargin;
            updater = new BottomMarginUpdater(params, null, null);
        } else if (uncastParams instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) uncastParams;
            oldBottom = params.bottomMargin;
            updater = new BottomMarginUpdater(null, params, null);
        } else if (uncastParams instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) uncastParams;
            oldBottom = params.bottomMargin;
            updater = new BottomMarginUpdater(null, null, params);
        }
        if (updater != null) {
            // Travel is 2.6 times the height, truncated to int. Example: height 56 and margin 16
            // give 145, so sliding down moves the margin from 16 to -129 and sliding up moves it
            // from -129 back to 16. The cast truncates toward zero, so both directions use the
            // same 145.
            animator = ValueAnimator.ofInt(oldBottom
                    , oldBottom + (int) ((up ? 2.6f : -2.6f) * height));
            animator.addUpdateListener(updater);
            animator.setInterpolator(interpolator);
            animator.addListener(up ? showListener : hideListener);
            animator.start();
        }
    }

    RecyclerView.OnScrollListener getScrollListener() {
        if (scrollListener == null) {
            // Ten density-independent pixels, rounded: at density 2.75 this is 27.5 + .5, giving
            // 28 px.
            final int threshold = (int) (getResources().getDisplayMetrics().density * 10f + .5);
            scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Position checks run only once scrolling has stopped.
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                        return;
                    }
                    final LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                    final int first = lm == null ? RecyclerView.NO_POSITION : lm.findFirstVisibleItemPosition();
                    if (first == RecyclerView.NO_POSITION) {
                        // we don't know where we are
                        slide(false);
                    } else {
                        final int last = lm.findLastVisibleItemPosition();
                        final RecyclerView.Adapter a = recyclerView.getAdapter();
                        // count is the index of the last item, or NO_POSITION when there is no
                        // adapter.
                        final int count = a == null ? RecyclerView.NO_POSITION : a.getItemCount() - 1;
                        View child = lm.findViewByPosition(first);
                        if (child != null && child.getTop() < 0) {
                            // the first visible item is partly off screen
                            if (last >= count) {
                                slide(true);
                            }
                        } else {
                            // Example: three rows that all fit give first 0, a top of 0 and last
                            // equal to count, so each idle state flips the button.
                            if (last == count) {
                                // last item possibly on the screen
                                slide(!shown);
                            } else if (first == 0) {
                                slide(false);
                            }
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Moves at or below the threshold are ignored; a positive dy slides the button
                    // up and a negative dy slides it down.
                    if (Math.abs(dy) > threshold) {
                        slide(dy > 0);
                    }
                }
            };
        }
        return scrollListener;
    }

    void applyVisibility(boolean visible) {
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    interface ButtonProvider {
        BobbingActionButton getButton();
    }

    /**
     * slide builds it with exactly one non-null params object. Each animated value becomes that
     * object's bottom margin, and the button is asked to lay out again so the new margin takes
     * effect.
     */
    private final class BottomMarginUpdater implements ValueAnimator.AnimatorUpdateListener {
        private final FrameLayout.LayoutParams frameParams;
        private final CoordinatorLayout.LayoutParams coordinatorParams;
        private final RelativeLayout.LayoutParams relativeParams;

        BottomMarginUpdater(FrameLayout.LayoutParams f, CoordinatorLayout.LayoutParams c, RelativeLayout.LayoutParams r) {
            frameParams = f;
            coordinatorParams = c;
            relativeParams = r;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (frameParams != null) {
                frameParams.bottomMargin = (Integer) animation.getAnimatedValue();
            } else if (coordinatorParams != null) {
                coordinatorParams.bottomMargin = (Integer) animation.getAnimatedValue();
            } else if (relativeParams != null) {
                relativeParams.bottomMargin = (Integer) animation.getAnimatedValue();
            }
            requestLayout();
        }
    }
}
