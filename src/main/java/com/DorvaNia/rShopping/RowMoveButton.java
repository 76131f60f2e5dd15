package com.DorvaNia.rShopping;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Drag handle image for a row.
 * <p>
 * On API 29 and later the view's bounds are excluded from system gesture
 * navigation, so that dragging the handle is not taken as a back gesture.
 */
public class RowMoveButton extends AppCompatImageView {
    // Exclusion rectangles passed to the system
    private final List exclusionRects = new ArrayList(1);
    /**
     * One Rect is reused and kept in the list; onLayout updates it in place.
     */
    private final Rect exclusionRect = new Rect();

    public RowMoveButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The rects are re-sent on every draw on API 29 and later. The list stays empty until the
        // first layout that changes the bounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setSystemGestureExclusionRects(exclusionRects);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Recomputed only when the bounds change. Example: left 10 and right 58 give a rect from 0
        // to 48 wide.
        if (changed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Exclusion rectangles are in the view's own coordinates.
            exclusionRect.left = 0;
            exclusionRect.top = 0;
            exclusionRect.right = right - left;
            exclusionRect.bottom = bottom - top;
            exclusionRects.clear();
            exclusionRects.add(exclusionRect);
            setSystemGestureExclusionRects(exclusionRects);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
