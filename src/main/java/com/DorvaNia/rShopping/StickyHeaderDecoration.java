/*
 * Draws the header of the section that the top visible row belongs to over the top of a
 * RecyclerView. When the next header row reaches the header's bottom edge, the header is slid up
 * by that row. The HeaderAdapter maps list positions to header positions and ids and creates and
 * binds header holders, which are cached per id and rebound on each draw. Touches within the drawn
 * header's height are intercepted so the rows under it do not receive them.
 */
package com.DorvaNia.rShopping;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

class StickyHeaderDecoration
        extends RecyclerView.ItemDecoration {

    interface HeaderAdapter {
        int getHeaderPosition(int listPosition);
        int getHeaderId(int headerPosition);
        RecyclerView.ViewHolder createHeader(ViewGroup parent,
                int headerPosition);
        void bindHeader(RecyclerView.ViewHolder header, int headerPosition);
    }

    /**
     * Height from the last measureHeader call. It is 0 before the first draw, so until then only
     * touches at y <= 0 are intercepted.
     */
    private int headerHeight;
    private final Map<Integer, RecyclerView.ViewHolder> headerCache = new HashMap<>(5);
    private final HeaderAdapter headerAdapter;

    public StickyHeaderDecoration(RecyclerView rv, HeaderAdapter headerAdapter) {
        this.headerAdapter = headerAdapter;
        if (rv != null) {
            rv.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv,
                        MotionEvent e) {
                    float position = e.getY();
                    // Intercepting while onTouchEvent does nothing swallows the gesture, so a
                    // touch on the sticky header reaches no row beneath it.
                    return position <= headerHeight;
                }

                @Override
                public void onTouchEvent(RecyclerView rv,
                        MotionEvent e) { }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }
            });
        }
    }

    private View getHeaderView(int listPosition,
            RecyclerView parent) {
        int headerPos = headerAdapter.getHeaderPosition(listPosition);
        int headerId = headerAdapter.getHeaderId(headerPos);
        View headerView;
        // One holder per header id, kept for the decoration's lifetime and rebound on every draw.
        if (!headerCache.containsKey(headerId)) {
            headerCache.put(headerId, headerAdapter.createHeader(parent, headerPos));
        }
        RecyclerView.ViewHolder header = headerCache.get(headerId);
        headerAdapter.bindHeader(header, headerPos);
        headerView = header.itemView;
        return headerView;
    }

    private void drawHeader(Canvas c,
            View header) {
        c.save();
        c.translate(0, 0);
        header.draw(c);
        c.restore();
    }

    private void drawPushedHeader(Canvas c,
            View header,
            View nextHeader) {
        c.save();
        int top = nextHeader.getTop();
        int headerHeight = header.getHeight();
        // Example: with the next header's top at 30 and a header height of 48, the shift is -18,
        // so the top 18 pixels are drawn off screen.
        c.translate(0, top - headerHeight);
        header.draw(c);
        c.restore();
    }

    /**
     * Width is forced to the parent width and height is left unspecified. The view is then laid
     * out at 0,0, because the header is never added to the RecyclerView and so gets no layout pass
     * of its own.
     */
    private void measureHeader(View headerView, ViewGroup parent) {
        int parentWidthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(),
                View.MeasureSpec.EXACTLY);
        int parentHeightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(),
                View.MeasureSpec.UNSPECIFIED);

        int childWidthSpec = ViewGroup.getChildMeasureSpec(parentWidthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(), headerView.getLayoutParams().width);

        int childHeightSpec = ViewGroup.getChildMeasureSpec(parentHeightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(), headerView.getLayoutParams().height);

        headerView.measure(childWidthSpec, childHeightSpec);
        headerView.layout(0, 0, headerView.getMeasuredWidth(),
                headerHeight = headerView.getMeasuredHeight());
    }

    /**
     * Returns the first child whose span contains the y value bottom, meaning top <= bottom < the
     * child's bottom edge, or null when no child does.
     */
    private View findHeaderUnder(RecyclerView parent, int bottom) {
        View result = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            if (view.getBottom() > bottom && view.getTop() <= bottom) {
                result = view;
                break;
            }
        }
        return result;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        View topChild = parent.getChildAt(0);
        if (topChild == null) {
            return;
        }
        int topChildPosition = parent.getChildAdapterPosition(topChild);
        // -1 is RecyclerView.NO_POSITION, given for a child with no current adapter position;
        // nothing is drawn in that case.
        if (topChildPosition == -1) {
            return;
        }
        View currentHeader = getHeaderView(topChildPosition, parent);
        measureHeader(currentHeader, parent);
        View childInContact = findHeaderUnder(parent, currentHeader.getBottom());
        if (childInContact == null) {
            drawHeader(c, currentHeader);
            return;
        }
        // the next header pushes the current one up
        if (headerAdapter.getHeaderId(parent.getChildAdapterPosition(childInContact)) >= 0) {
            drawPushedHeader(c, currentHeader, childInContact);
        } else {
            drawHeader(c, currentHeader);
        }
    }
}
