/*
 * Builds header groups for an item list by state. addHeaders queries items in an order chosen by
 * mode and reverse, walks the cursor collecting item ids, and inserts a labelled header each time
 * the state column changes. The three labels are loaded once into static fields from the first
 * context used.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.database.Cursor;

import java.util.Vector;

class StateOrderer implements HeaderedCursorAdapter.HeaderCounter {
    private static String defaultLabel;
    private static String firstLabel;
    private static String secondLabel;
    /**
     * The second column of each projection is the item id. Which projection is used depends on the
     * joins in the query's sort key.
     */
    private final static String[] stateIdProjection = new String[]{"item_state", "item_id"};
    private final static String[] storeProjection = new String[]{"item_state", ShoppingContract.perStoreItemIdColumn};
    private final static String[] dateProjection = new String[]{"item_state", ShoppingContract.labelItemItemIdColumn};
    private final int mode;

    StateOrderer(Context context, int mode) {
        this.mode = mode;
        if (defaultLabel == null) {
            defaultLabel = context.getString(R.string.items_state_header_zero);
            firstLabel = context.getString(R.string.items_state_header_one);
            secondLabel = context.getString(R.string.items_state_header_two);
        }
    }

    private int flushGroup(HeaderedCursorAdapter adapter, int index, Vector<Long> group, int state) {
        String label;
        switch (state) {
            case 2:
                label = secondLabel;
                break;
            case 1:
                label = firstLabel;
                break;
            case 0:
                label = defaultLabel;
                break;
            // Never reached from addHeaders, which maps every other state to 0.
            default:
                label = "";
        }
        return adapter.insertHeader(index, group, label);
    }

    @Override
    public int addHeaders(HeaderedCursorAdapter adapter, DatabaseSession data, long listId, long storeId, boolean reverse) {
        int scroll = 0;
        ItemQuery query = new ItemQuery(data.context, data.uuid, listId, storeId, true, true, true, null, null);
        // Modes 1 and 2 use the forward and reverse store sort orders, and any other mode sorts by
        // item_state.
        switch (mode) {
            case 1:
                query.orderBy = SortOrderStore.SORT_ORDER_FORWARD;
                break;
            case 2:
                query.orderBy = SortOrderStore.SORT_ORDER_REVERSE;
                break;
            default:
                query.orderBy = "item_state";
        }
        if (reverse)
            query.orderBy = query.orderBy.concat(" DESC");
        String[] projection;
        if (query.sortKey != null && query.sortKey.contains(ShoppingContract.itemPerStoreJoin))
            projection = storeProjection;
        else if (query.sortKey != null && query.sortKey.contains(ShoppingContract.itemLabelItemJoin))
            projection = dateProjection;
        else
            projection = stateIdProjection;
        Cursor c = query.queryWith(data.resolver, projection, null);
        if (c != null && c.moveToFirst()) {
            final Vector<Long> group = new Vector<>(400);
            int groupIndex = 0;
            // -23 marks that no row has been seen yet, and the first row replaces it.
            int current = -23;
            do {
                int next = c.getInt(0);
                // States outside 0..2 are grouped with 0. Groups break on every change, so rows
                // not sorted by state can produce repeated headers. Example: states 0,0,1,0 give
                // the groups [0,0], [1] and [0].
                if (next != 2 && next != 0 && next != 1)
                    next = 0;
                if (current == -23)
                    current = next;
                if (current != next) {
                    // A return of -1 leaves groupIndex and scroll unchanged, so the next group is
                    // inserted at the same index.
                    int pos = flushGroup(adapter, groupIndex, group, current);
                    if (pos != -1) {
                        groupIndex = pos;
                        // scroll ends as the index returned for the last group that produced one.
                        scroll = groupIndex;
                    }
                    group.clear();
                    current = next;
                }
                group.add(c.getLong(1));
            } while (c.moveToNext());
            // The last group has no following change, so it is flushed after the loop. It holds at
            // least one id whenever the cursor had rows.
            if (group.size() > 0) {
                int pos = flushGroup(adapter, groupIndex, group, current);
                if (pos != -1)
                    scroll = pos;
            }
        }
        query.close();
        return scroll;
    }
}
