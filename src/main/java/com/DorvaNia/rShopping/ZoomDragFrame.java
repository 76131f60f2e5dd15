/*
 * Pan-and-zoom container for a ZoomDragImage child: drags move the image, pinches scale it around
 * the gesture focus, double taps toggle between the minimum and a middle zoom, and flings glide
 * within limits. The image scales from its top-left corner, so each zoom is paired with a
 * translation that keeps the focus point fixed. Scale stays between minScale and 10, and
 * translation stays within the bounds the image computes for the current scale.
 */
package com.DorvaNia.rShopping;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FlingAnimation;

public class ZoomDragFrame extends FrameLayout implements
        ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {
    private ZoomDragImage image;
    private FlingAnimation flingX;
    private FlingAnimation flingY;

    private float scale = 1;
    /**
     * Scale factor of the previous onScale call, or 0 after a skipped event.
     */
    private float lastScaleFactor = 0;
    private float minScale = 1.0f;
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    /**
     * Centroid of the pointers currently down, in frame coordinates; drags move the image by the
     * change of this point.
     */
    private float focusX = 0, focusY = 0;
    private float translationX = 0, translationY = 0;
    private Rect bounds = new Rect(0, 0, 0, 0);
    private final ScaleGestureDetector scaleDetector =
            new ScaleGestureDetector(getContext(), this);
    private final GestureDetector gestureDetector =
            new GestureDetector(getContext(), new FlingListener());

    public ZoomDragFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        scheduleInit();
    }

    private void scheduleInit() {
        post(this::bindImage);
    }

    private void moveTo(float x, float y, boolean animated) {
        translationX = Math.min(Math.max(x, bounds.left), bounds.right);
        translationY = Math.min(Math.max(y, bounds.top), bounds.bottom);
        if (!animated) {
            image.setTranslationX(translationX);
            image.setTranslationY(translationY);

            return;
        }
        AnimatorSet as = new AnimatorSet();
        ObjectAnimator oax = ObjectAnimator.ofFloat(image, "translationX",
                image.getTranslationX(), translationX);
        as.playTogether(oax,
                ObjectAnimator.ofFloat(image, "translationY",
                        image.getTranslationY(), translationY));
        as.setInterpolator(interpolator);
        as.start();
    }



    private void applyScale(float newScale, boolean animated) {
        // Bounds are refreshed before zoomAt calls moveTo, and scale takes the target value at
        // once, even while an animation is still running.
        bounds = image.computeBounds(newScale);
        if (!animated) {
            image.setZoom(newScale);
        } else {
            ObjectAnimator oa = ObjectAnimator.ofFloat(image, "zoom",
                    image.getZoom(), newScale);
            oa.setInterpolator(interpolator);
            oa.start();
        }
        scale = newScale;
    }

    private float getMidScale() {
        // Halfway between minScale and the maximum of 10; for minScale 1 it is 5.5.
        return (10.0f + minScale) / 2.0f;
    }


    // scales around (x, y) so that this point stays in place
    private void zoomAt(float newScale, float x, float y, boolean animated) {
        float lastScale = scale;
        applyScale(newScale, animated);
        // Example: going from scale 1 to 2 with translation 0 and x = 100 gives adjustedScale 1
        // and newX -100, so the image point at 100 now draws at 100 * 2 - 100 = 100.
        float adjustedScale = (newScale / lastScale) - 1;
        float newX = translationX + (translationX - x) * adjustedScale;
        float newY = translationY + (translationY - y) * adjustedScale;
        moveTo(newX, newY, animated);
    }


    private void bindImage() {
        image = ((ZoomDragImage) getChildAt(0));
        // A top-left pivot makes the drawn position translation + point * scale, the formula that
        // zoomAt and computeBounds rely on.
        image.setPivotX(0);
        image.setPivotY(0);
        // Installing the listener only here keeps touches from reaching onTouch before image is
        // set.
        setOnTouchListener(this);
    }

    /*
     * interface ScaleGestureDetector.OnScaleGestureListener
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        // An event whose factor sign differs from the previous one is dropped and the memory
        // cleared, so the next event is taken as is.
        if (lastScaleFactor != 0 &&
                Math.signum(scaleFactor) != Math.signum(lastScaleFactor)) {
            lastScaleFactor = 0;
            return true;
        }
        lastScaleFactor = scaleFactor;
        // For example, scale 8 with factor 1.5 would give 12 and is clamped to 10.
        float newScale = Math.max(minScale, Math.min(scale * scaleFactor, 10.0f));
        if (newScale != scale) {
            zoomAt(newScale, detector.getFocusX(), detector.getFocusY(), false);
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {}



    /*
     * interface View.OnTouchListener
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_MOVE) {
            int count = event.getPointerCount();
            float centroidX = 0, centroidY = 0;
            for (int index = 0; index < count; index++) {
                centroidX += event.getX(index);
                centroidY += event.getY(index);
            }
            centroidX /= count;
            centroidY /= count;
            // Example: focus (100, 100), new centroid (110, 95) and translation (0, 0) give a
            // target of (10, -5) before clamping.
            float offsetX = translationX + centroidX - focusX;
            float offsetY = translationY + centroidY - focusY;
            focusX = centroidX;
            focusY = centroidY;

            moveTo(offsetX, offsetY, false);
        } else if (action == MotionEvent.ACTION_DOWN) {
            if (flingX != null) {
                if (flingX.isRunning()) {
                    flingX.cancel();
                }
                if (flingY.isRunning()) {
                    flingY.cancel();
                }
            }
            getParent().requestDisallowInterceptTouchEvent(true);
            focusX = event.getX();
            focusY = event.getY();
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // Recomputing the centroid with the new finger keeps the next move from reading the
            // jump as a drag.
            int count = event.getPointerCount();
            focusX = 0;
            focusY = 0;
            for (int index = 0; index < count; index++) {
                focusX += event.getX(index);
                focusY += event.getY(index);
            }
            focusX /= count;
            focusY /= count;
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // The lifting pointer is still counted in this event, so it is left out and the sum is
            // divided by count - 1, which is at least 1.
            int ignoreIndex = event.getActionIndex();
            int count = event.getPointerCount();
            focusX = 0;
            focusY = 0;
            for (int index = 0; index < count; index++) {
                if (index != ignoreIndex) {
                    focusX += event.getX(index);
                    focusY += event.getY(index);
                }
            }
            focusX /= (count - 1);
            focusY /= (count - 1);

        }
        // Every event also goes to both detectors, and true is returned so the frame keeps
        // receiving the gesture.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    void zoomToCenter(float newScale, boolean animated) {
        newScale = Math.max(minScale, Math.min(newScale, 10.0f));
        if (newScale != scale) {
            float wOffset = getWidth() / 2.0f;
            float hOffset = getHeight() / 2.0f;
            zoomAt(newScale, wOffset, hOffset, animated);
        }
    }

    void setMinZoom(float minScale, boolean applyIfNeeded) {
        // The requested minimum is clamped to 1 through 10; when it changes, the view zooms to
        // that minimum at its center, animated when applyIfNeeded is true.
        minScale = Math.max(1.0f, Math.min(minScale, 10.0f));
        if (minScale != this.minScale) {
            this.minScale = minScale;
            zoomToCenter(minScale, applyIfNeeded);
        }
    }

    private class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // With minScale 1 the middle zoom is 5.5: a scale of 5.5 or more returns to 1 and
            // anything lower goes to 5.5, around focusX and focusY.
            float newScale = (scale >= getMidScale()) ? minScale : getMidScale();
            zoomAt(newScale, focusX, focusY, true);
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            if (flingX == null) {
                flingX = new FlingAnimation(image, DynamicAnimation.TRANSLATION_X);
                // The update listeners copy the animated translation back into the fields, so a
                // later drag starts from where the fling left the image.
                flingX.addUpdateListener((p, val, vel) -> updateFlingX(p, val, vel));
                flingY = new FlingAnimation(image, DynamicAnimation.TRANSLATION_Y);
                flingY.addUpdateListener((p, val, vel) -> updateFlingY(p, val, vel));
            }
            // An axis is flung only if its range is non-empty; at a zoom where the image exactly
            // fills the width, left equals right and no horizontal fling starts.
            if (bounds.left < bounds.right) {
                flingX.setStartVelocity(velocityX).setMinValue(bounds.left)
                        .setMaxValue(bounds.right).start();
            }
            if (bounds.top < bounds.bottom) {
                flingY.setStartVelocity(velocityY).setMinValue(bounds.top)
                        .setMaxValue(bounds.bottom).start();
            }
            return false;
        }

        private void updateFlingX(DynamicAnimation ap, float value, float vel) {
            translationX = value;
        }

        private void updateFlingY(DynamicAnimation ap, float value, float vel) {
            translationY = value;
        }
    }
}
