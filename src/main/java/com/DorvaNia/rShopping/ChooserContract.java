package com.DorvaNia.rShopping;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag helper for the reorderable lists: a row is dragged up or down by its drag handle. While a
 * drag runs, the listener and the adapter are told the drag is active; each step is passed to the
 * adapter as a move, and the dragged row is highlighted.
 */
class ChooserContract extends ItemTouchHelper {

    /** Told when a drag starts (true) and when it ends (false). */
    interface ChooserListener {
        void setActive(boolean active);
    }

    /** The adapter whose rows are moved. */
    interface DragStartListener {
        boolean onItemMove(int fromPosition, int toPosition);
    }

    /** A row that is drawn differently while it is dragged. */
    interface Highlightable {
        void setDragEnabled(boolean dragEnabled);
    }

    ChooserContract(ChooserListener listener, DragStartListener adapter) {
        super(new DragCallback(listener, adapter));
    }

    /** Starts a drag of the holder's row when its handle is touched. */
    @SuppressLint("ClickableViewAccessibility")
    View.OnTouchListener createTouchListener(final RecyclerView.ViewHolder holder) {
        return (v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                startDrag(holder);
            }
            return false;
        };
    }

    /** Shows the view as dragged or as normal. */
    static void setViewDragEnabled(View view, boolean dragEnabled) {
        if (view != null) {
            view.setActivated(dragEnabled);
            view.setAlpha(dragEnabled ? 0.7f : 1.0f);
        }
    }

    private static class DragCallback extends ItemTouchHelper.Callback {
        private final ChooserListener listener;
        private final DragStartListener adapter;

        DragCallback(ChooserListener listener, DragStartListener adapter) {
            this.listener = listener;
            this.adapter = adapter;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                              RecyclerView.ViewHolder target) {
            return adapter.onItemMove(viewHolder.getBindingAdapterPosition(),
                    target.getBindingAdapterPosition());
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                setActive(true);
                if (viewHolder instanceof Highlightable) {
                    ((Highlightable) viewHolder).setDragEnabled(true);
                }
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (viewHolder instanceof Highlightable) {
                ((Highlightable) viewHolder).setDragEnabled(false);
            }
            setActive(false);
        }

        private void setActive(boolean active) {
            if (listener != null) {
                listener.setActive(active);
            }
            if (adapter instanceof ChooserListener && adapter != listener) {
                ((ChooserListener) adapter).setActive(active);
            }
        }
    }
}
