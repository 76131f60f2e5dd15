/*
 * Feeds a RecyclerView with shopping items from an ItemQuery cursor, optionally mixed with section
 * header rows from a HeaderedCursorAdapter. ShoppingFilter builds a new query for each filter
 * text, and publishResults installs it with its header decoration and closes the previous one.
 * Drag moves only permute the order array and notify the view. After 25 moves, or when reordering
 * ends, applyPendingMoves posts the new display orders for writing and swaps in a cursor that is
 * already in the new order. runAfterFilter empties the list until the next result arrives and then
 * runs its callback.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

class ShoppingListAdapter extends RecyclerView.Adapter implements Filterable,
        ChooserContract.DragStartListener, ChooserContract.ChooserListener {
    private final DatabaseSession context;
    private final ShopListHolder host;
    private final ShoppingFilter filter;
    private ItemQuery cursorResult;
    private HeaderedCursorAdapter sections;
    // optional permutation over sorted positions (drag handling); null = identity
    private int[] order;
    /**
     * Counts the moves made since the last apply; reaching 25 applies them while the drag is still
     * going.
     */
    private int pendingMoves;
    /**
     * While this is true getItemCount reports 0; publishResults runs onLoaded before clearing it.
     */
    private boolean loadPending;
    // run once the next filter result has been published
    private Runnable onLoaded;

    ShoppingListAdapter(DatabaseSession context, ShopListHolder host) {
        this.context = context;
        this.host = host;
        setHasStableIds(true);
        String initText = host.positionState.source.getText();
        // The filter runs synchronously in its constructor, so cursorResult and sections are set
        // before the adapter is first asked for items.
        filter = new ShoppingFilter(initText);
        // Paired with removeFilterable in release.
        host.positionState.source.addFilterable(this);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Marks the holder for rebinding on reattach; ItemViewHolder decides what that changes.
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).needsRebind = true;
        }
    }

    @Override
    public void setActive(boolean reordering) {
        // Ending a reorder applies any moves that have not yet been written.
        if (!reordering && pendingMoves != 0) {
            applyPendingMoves();
        }
    }

    void release() {
        // Can run both directly and from finalize; closing the query again does no harm because
        // closeCursor skips a closed cursor.
        if (host != null && host.positionState != null) {
            if (host.positionState.source != null) {
                host.positionState.source.removeFilterable(this);
            }
        }
        if (cursorResult != null) {
            cursorResult.close();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    void runAfterFilter(Runnable runnable, int typeDelay) {
        // Setting loadPending and notifying at once empties the list. The filter runs typeDelay ms
        // later, and a second call before then replaces onLoaded and posts another refresh.
        loadPending = true;
        onLoaded = runnable;
        host.recyclerView.postDelayed(this::refreshFilter, typeDelay);
        notifyDataSetChanged();
    }

    private void refreshFilter() {
        // Filter.filter does the work on a background thread and publishes on the UI thread; the
        // source text is read when this runs.
        getFilter().filter(host.positionState.source.getText());
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public boolean onItemMove(int position1, int position2) {
        // -1 is RecyclerView.NO_POSITION, given for holders no longer bound to the adapter.
        if (position1 < 0 || position2 < 0) {
            return false;
        }
        // The identity order is built lazily on the first move and sized to the current item
        // count.
        if (order == null) {
            int count = getItemCount();
            order = new int[count];
            for (int i = 0; i < count; i++) {
                order[i] = i;
            }
        }
        // order[i] = cursor position currently shown at display position i
        int moved = order[position1];
        // Shifts the entries between the two positions by one and drops the moved entry at
        // position2. For example, [0,1,2,3] moving 0 to 2 gives [1,2,0,3], and moving 3 to 1 gives
        // [0,3,1,2].
        if (position1 < position2) {
            System.arraycopy(order, position1 + 1, order, position1, position2 - position1);
        } else if (position1 > position2) {
            System.arraycopy(order, position2, order, position2 + 1, position1 - position2);
        } else {
            return false;
        }
        order[position2] = moved;
        notifyItemMoved(position1, position2);
        // Batches database writes: every 25th move is applied without waiting for the drag to end.
        if (++pendingMoves >= 25) {
            applyPendingMoves();
        }
        return true;
    }

    private int orderedPosition(int position) {
        // Positions outside the permutation map to themselves.
        return (order == null || position < 0 || position >= order.length)
                ? position : order[position];
    }

    private void applyPendingMoves() {
        // Reset first, so a return below starts a new batch instead of retrying on the next move.
        pendingMoves = 0;
        if (order == null || cursorResult == null || !cursorResult.isOpen()) {
            return;
        }
        int count = order.length;
        Cursor items = cursorResult.query(context.resolver);
        // A cursor whose size no longer matches the permutation has changed underneath it, so
        // nothing is written.
        if (items == null || items.isClosed() || items.getCount() != count) {
            return;
        }
        long storeId = host.positionState.fromId;
        HashMap<Long, Integer> moves = buildMoveMap(count, storeId);
        // When any displaced item has display order 0, no move is written and the reorder dialog
        // for this store opens instead, ordered by display_order descending, with request code 8.
        if (moves == null) {
            host.chooser.showFragmentDialog(ReorderProgressDialog.newInstance(storeId,
                    "display_order".concat(" DESC")), 8);
            return;
        }
        // Rebuilds the first three columns in displayed order, so the new cursor matches what the
        // view already shows and order can return to identity.
        MatrixCursor reordered = new MatrixCursor(ItemQuery.COLUMNS_WITH_STATE);
        for (int position = 0; position < count; position++) {
            items.moveToPosition(order[position]);
            reordered.addRow(new String[] {
                    items.getString(0),
                    items.getString(1),
                    items.getString(2),
            });
            // Rows that stayed in place need no write.
            if (order[position] == position) {
                continue;
            }
            order[position] = position;
            long id = items.getLong(0);
            // Each moved item takes the display order of the item that originally held its new
            // position; the write is posted through HandlerThreads.post2 instead of running here.
            Integer displayOrder = moves.get(id);
            if (displayOrder != null) {
                ShoppingItem item = new ShoppingItem(context, id, storeId);
                HandlerThreads.post2("grimace carpet origin", () ->
                        runMove(item, displayOrder));
            }
        }
        // swapCursor closes the query cursor that this loop read from.
        cursorResult.swapCursor(reordered);
    }

    /**
     * Maps each moved item's id to the display order of the item originally at its new position.
     * With order [1,2,0,3], cursor row 1 gets row 0's order, row 2 gets row 1's, row 0 gets row
     * 2's, and row 3 is skipped. Returns null as soon as a needed order is 0.
     */
    private HashMap<Long, Integer> buildMoveMap(int count, long storeId) {
        HashMap<Long, Integer> moves = new HashMap<>(count);
        for (int position = 0; position < count; position++) {
            int from = order[position];
            if (from == position) {
                continue;
            }
            long id = idAt(from);
            int displayOrder = new ShoppingItem(context, idAt(position), storeId)
                    .getDisplayOrder();
            if (displayOrder == 0) {
                return null;
            }
            moves.put(id, displayOrder);
        }
        return moves;
    }

    private static void runMove(ShoppingItem item, Integer displayOrder) {
        item.setDisplayOrder(displayOrder);
    }

    @Override
    public long getItemId(int position) {
        // Header rows get an id from the hash of their text. Item rows map through the section
        // offset, or through the drag permutation when there are no sections, and use column 0.
        if (sections != null) {
            if (sections.getHeaderId(position) >= 0) {
                return sections.getHeaderText(position).hashCode();
            }
            position = sections.getSectionOffset(position);
        } else {
            position = orderedPosition(position);
        }
        return idAt(position);
    }

    private long idAt(int position) {
        Cursor items = cursorResult.query(context.resolver);
        // Returns 0 when the cursor is missing or closed, or when the position is out of range.
        return items != null && !items.isClosed() && position >= 0 && items.moveToPosition(position)
                ? items.getLong(0)
                : 0;
    }

    @Override
    public int getItemCount() {
        if (loadPending) {
            return 0; // holding pattern until the pending load is done
        }
        Cursor cursor = cursorResult.query(context.resolver);
        if (cursor == null) {
            return 0;
        }
        int items = cursor.getCount();
        if (sections != null) {
            items += sections.getHeaderCount();
        }
        // Side effect: every count also toggles the empty view, showing it when there are no rows.
        host.setEmptyVisible(items == 0 ? View.VISIBLE : View.GONE);
        return items;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is a header row and type 0 an item row; onCreateViewHolder inflates by the same
        // codes.
        return sections != null && sections.getHeaderId(position) >= 0 ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SectionHeaderHolder) {
            ((SectionHeaderHolder) holder).bind(sections, position);
        } else {
            Cursor cursor = cursorResult.query(context.resolver);
            if (sections != null) {
                position = sections.getSectionOffset(position);
            } else {
                // Uses the same mapping as getItemId, so ids and bound rows agree.
                position = orderedPosition(position);
            }
            ItemViewHolder vh = (ItemViewHolder) holder;
            // The scroll state is passed to bindCursor, and a missing recyclerView counts as not
            // scrolling.
            boolean scrolling = host.recyclerView != null && host.recyclerView.isScrolling();
            vh.bindCursor(cursor, position, scrolling);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context ctx = parent.getContext();
        View item;
        if (viewType == 1) {
            item = LayoutInflater.from(ctx).inflate(R.layout.list_item_header,
                    parent, false);
            return new SectionHeaderHolder(item);
        } else {
            item = LayoutInflater.from(ctx).inflate(R.layout.list_item, parent,
                    false);
            return new ItemViewHolder(item, host, context);
        }
    }

    /**
     * Its constructor filters and publishes once on the calling thread, which gives the adapter
     * its first query without a background pass.
     */
    class ShoppingFilter extends Filter {
        private ShoppingFilter(String text) {
            FilterResults results = performFiltering(text);
            publishResults(text, results);
        }

        private ItemQuery buildQuery(String filterText) {
            Context ctx = context.context;
            // The feature flags are read on every build, so each filter pass picks up changed
            // settings.
            return new ItemQuery(ctx, Prefs.FeatureFlag.RSS_DB_UUID.getString(ctx), host.positionState.fromId,
                    host.positionState.toId, Prefs.FeatureFlag.RSS_FILTER_NEEDED.isEnabled(ctx),
                    Prefs.FeatureFlag.RSS_FILTER_IN_BASKET.isEnabled(ctx),
                    Prefs.FeatureFlag.RSS_FILTER_PURCHASED.isEnabled(ctx),
                    host.positionState.title, filterText);
        }

        @Override
        protected ShoppingFilterResults performFiltering(CharSequence text) {
            String filterText = text == null ? null : text.toString();
            ShoppingFilterResults filterResults = new ShoppingFilterResults(filterText,
                    host.positionState);
            ItemQuery query = (ItemQuery) filterResults.values;
            Cursor cursor = query.query(context.resolver);
            Prefs.FeatureFlag flag = Prefs.FeatureFlag.RSS_MOVE_BUTTON_ITEM;
            if (cursor == null) {
                filterResults.count = 0;
            } else if (filterResults.sections != null || flag.isEnabled(context.context)) {
                filterResults.count = cursor.getCount();
            } else {
                int column = cursor.getColumnIndex("item_name");
                filterResults.count = query.splitByMatch(column, text);
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence text, FilterResults results) {
            if (!(results instanceof ShoppingFilterResults)) {
                return;
            }
            ShoppingFilterResults filterResults = (ShoppingFilterResults) results;
            // Ownership moves to the new query; the old one is closed only after the view is told
            // that the data changed.
            BaseCursorQuery previous = cursorResult;
            cursorResult = (ItemQuery) results.values;
            sections = filterResults.sections;
            order = null; // those are new list positions
            // The section headers are a decoration: the previous one gives way to the new one.
            for (int i = host.recyclerView.getItemDecorationCount() - 1; i >= 0; --i)
                if (host.recyclerView.getItemDecorationAt(i) instanceof StickyHeaderDecoration)
                    host.recyclerView.removeItemDecorationAt(i);
            // The new results bring their own sticky header decoration, which is absent when there
            // are no sections.
            if (filterResults.sectionHeaders != null)
                host.recyclerView.addItemDecoration(filterResults.sectionHeaders);
            // Skipped when the same query object is published again, which would otherwise close
            // the cursor in use.
            if (previous != null && previous != cursorResult) {
                notifyDataSetChanged();
                previous.close();
            }
            // onLoaded runs while loadPending is still true; clearing the flag afterwards lets
            // getItemCount report real rows again.
            if (loadPending) {
                if (onLoaded != null) {
                    onLoaded.run();
                }
                loadPending = false;
            }
        }

        /**
         * values holds the new ItemQuery. Headers are built only when
         * HeaderedCursorAdapter.useHeaders allows them for these ids and the query opened a
         * cursor, which the section adapter then shares.
         */
        class ShoppingFilterResults extends FilterResults {
            final HeaderedCursorAdapter sections;
            final StickyHeaderDecoration sectionHeaders;
            ShoppingFilterResults(String filterText, ItemKey keys) {
                ItemQuery query = buildQuery(filterText);
                values = query;
                if (HeaderedCursorAdapter.useHeaders(context.context,
                        keys.fromId, keys.toId)
                        && query.query(context.resolver) != null) {
                    sections = new HeaderedCursorAdapter(context,
                            keys.fromId, keys.toId, query.cursor);
                    sectionHeaders = new StickyHeaderDecoration(null, sections);
                } else {
                    sections = null;
                    sectionHeaders = null;
                }
            }
        }
    }
}
