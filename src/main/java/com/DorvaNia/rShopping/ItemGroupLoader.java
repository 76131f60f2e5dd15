/*
 * Groups the items of one store and label query by their item_group value and hands each group's
 * item ids to the adapter as one header. The query is sorted on item_group so that equal names
 * arrive together. Consecutive rows whose trimmed names match, ignoring case, form a run, and each
 * run is passed to insertHeader when the name changes and once more after the last row. addHeaders
 * returns the offset from the last insertHeader call that did not return -1, or 0 when none did or
 * the query gave no rows.
 */
package com.DorvaNia.rShopping;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.Vector;

class ItemGroupLoader implements HeaderedCursorAdapter.HeaderCounter {
    /**
     * Filled by the first constructor call and then shared by every instance.
     */
    private static String allLabel = null;
    private static final String[] projection = new String[]{
            "item_group", ShoppingContract.itemIdColumn};

    ItemGroupLoader(Context context) {
        if (allLabel == null)
            allLabel = context.getString(R.string.store_label_all);
    }

    private int flushGroup(HeaderedCursorAdapter adapter, int offset, Vector allIds, String name) {
        // An empty group name is shown under the shared all label.
        int newOffset = adapter.insertHeader(offset, allIds, name.length() == 0 ? allLabel : name);
        return newOffset;
    }

    @Override
    public int addHeaders(HeaderedCursorAdapter adapter, DatabaseSession session, long orderStoreId,
                    long labelId, boolean sortUndone) {
        Context context = session.context;
        BaseCursorQuery query = new ItemQuery(context, session.uuid, orderStoreId, labelId,
                Prefs.FeatureFlag.RSS_FILTER_NEEDED.isEnabled(context),
                Prefs.FeatureFlag.RSS_FILTER_IN_BASKET.isEnabled(context),
                Prefs.FeatureFlag.RSS_FILTER_PURCHASED.isEnabled(context),
                null, null);
        if (sortUndone) {
            query.orderBy = SortOrderStore.buildAisleOrder(false, "item_group", true);
            query.orderBy += " DESC";
        } else {
            query.orderBy = SortOrderStore.buildAisleOrder(false, "item_group", false);
        }

        ContentResolver resolver = session.resolver;
        Cursor cursor = query.queryWith(resolver, projection, null);
        int offset = 0;
        if (cursor != null && cursor.moveToFirst()) {
            int workingOffset = offset;
            Vector allIds = new Vector(400);
            String name;
            String groupName = null;
            do {
                name = cursor.getString(0);
                // Null becomes the empty group, and a blank name such as "  " trims to "" and
                // joins that group too.
                if (name == null)
                    name = "";
                else if (name.length() > 0)
                    name = name.trim();
                if (groupName == null)
                    groupName = name;
                // The comparison ignores case, so "Milk" and "milk" stay in one run; grouping only
                // works because the sort order keeps equal names next to each other.
                if (name.compareToIgnoreCase(groupName) != 0) {
                    int newOffset = flushGroup(adapter, workingOffset, allIds, groupName);
                    // -1 leaves both offsets unchanged, so the next group is inserted at the same
                    // place.
                    if (newOffset != -1)
                        workingOffset = offset = newOffset;
                    allIds.clear();
                    groupName = name;
                }
                // The id is added after any flush, so this row starts the new run rather than
                // ending the old one.
                allIds.add(cursor.getLong(1));
            } while (cursor.moveToNext());
            // The final run is flushed after the loop.
            if (allIds.size() > 0) {
                int newOffset = flushGroup(adapter, workingOffset, allIds, groupName);
                if (newOffset != -1)
                    offset = newOffset;
            }
        }
        query.close();
        return offset;
    }
}
