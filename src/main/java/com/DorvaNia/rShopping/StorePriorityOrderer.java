/*
 * Groups a store's items by per-store priority and inserts a header before each group. Priorities
 * are clamped to 0..5, ids are collected while the priority stays the same, and each change
 * flushes the finished group. The labels for the six priorities are built once into a static
 * array.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.database.Cursor;

import java.util.Vector;

class StorePriorityOrderer implements HeaderedCursorAdapter.HeaderCounter {
    private static final String[] sortColumns = new String[]{"per_store_priority", ShoppingContract.perStoreItemIdColumn};
    private static String[] sortLabels;
    private static int noGroup = -14;

    StorePriorityOrderer(Context context) {
        if (sortLabels == null) {
            // Label 0 uses the singular string, and labels 1 to 5 use the plural. In each,
            // [priority] is replaced by the number, so i=3 gives the plural text with 3 in place
            // of the marker.
            sortLabels = new String[6];
            for (int i = 0; i < 6; ++i)
                sortLabels[i] = context.getString(i == 0 ? R.string.items_pps_sort_header_single : R.string.items_pps_sort_header_plural).replace("[priority]", String.valueOf(i));
        }
    }

    private int flushGroup(HeaderedCursorAdapter adapter, int index, Vector<Long> group, int priority) {
        return adapter.insertHeader(index, group, sortLabels[priority]);
    }

    @Override
    public int addHeaders(HeaderedCursorAdapter adapter, DatabaseSession data, long listId, long storeId, boolean reverse) {
        int scroll = 0;
        StoreAndLabelItemQuery query = new StoreAndLabelItemQuery(data.uuid, listId, storeId);
        query.orderBy = "per_store_priority";
        if (reverse)
            query.orderBy = "per_store_priority".concat(" DESC");
        Cursor c = query.queryWith(data.resolver, sortColumns, null);
        if (c != null && c.moveToFirst()) {
            final Vector<Long> group = new Vector<>(400);
            int groupIndex = 0;
            // noGroup lies outside the clamped range, so it can only mean that no row has been
            // seen yet.
            int current = noGroup;
            do {
                int next = c.getInt(0);
                // Clamping keeps sortLabels[priority] in bounds: -2 becomes 0 and 9 becomes 5.
                if (next < 0)
                    next = 0;
                else if (next > 5)
                    next = 5;
                if (current == noGroup)
                    current = next;
                if (current != next) {
                    int pos = flushGroup(adapter, groupIndex, group, current);
                    if (pos != -1) {
                        groupIndex = pos;
                        scroll = groupIndex;
                    }
                    group.clear();
                    current = next;
                }
                group.add(c.getLong(1));
            } while (c.moveToNext());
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
