/*
 * Builds the tab list for a chooser pager inside a Runnable and posts it to the main handler,
 * where applyList installs it on the adapter. Without a valid label, the list is a header entry,
 * then one entry per label row from the cursor, then a trailing note entry. With a valid label,
 * the list holds just that label.
 */
package com.DorvaNia.rShopping;

import android.database.Cursor;

import java.util.ArrayList;

abstract class ListLoader {
    static Runnable createLoader(ChooserPagerAdapter adapter, long labelId, long labelParent, boolean selectable, boolean finalize) {
        return () -> loadRows(adapter, labelId, labelParent, selectable, finalize);
    }

    private static void applyList(ArrayList<RecordKey> list, ChooserPagerAdapter adapter, boolean finalize) {
        // Skips the update when the sizes match and every tab matches its key in order, unless
        // finalize forces a refresh.
        if (list.size() == adapter.getItemCount()) {
            int i = 0;
            for (int end = list.size(); i < end; i++)
                if (!adapter.getTabItem(i).matches(list.get(i)))
                    break;
            if (i == list.size() && !finalize)
                return;
        }
        // Attaches the adapter to the pager on the first apply.
        if (adapter.viewPager.getAdapter() == null)
            adapter.viewPager.setAdapter(adapter);
        adapter.setItems(list);
    }

    private static void loadRows(ChooserPagerAdapter adapter, long labelId, long labelParent, boolean selectable, boolean finalize) {
        ArrayList<RecordKey> list;
        if (!adapter.hasValidLabel()) {
            ItemLabelSet rows = new ItemLabelSet(adapter.contextHolder);
            Cursor cursor = rows.queryLabelCursor(labelParent, selectable);

            int length = cursor.getCount();
            list = new ArrayList<>(length + 2);
            // The header entry has id 0; its title depends on whether labelParent is 0.
            RecordKey recordKey = new RecordKey(0, adapter.chooser.getString(labelParent == 0 ? R.string.nameWill : R.string.nameWont), 0);
            list.add(recordKey);
            for (int i = 0; i < length; i++) {
                cursor.moveToPosition(i);
                // Columns are read as id, name and a third long value.
                recordKey = new RecordKey(cursor.getLong(0), cursor.getString(1), cursor.getLong(2));
                list.add(recordKey);
            }
            cursor.close();
            // The note entry with id -1 is added only when there is at least one row.
            if (length > 0)
                list.add(new RecordKey(-1, adapter.chooser.getString(R.string.labelNoteOnLabel), 0));
        } else {
            list = new ArrayList<>(1);
            if (labelId == 0)
                list.add(new RecordKey(labelId, "", 0));
            else {
                ShoppingLabel label = new ShoppingLabel(adapter.contextHolder, labelId);
                list.add(new RecordKey(labelId, label.getName(), label.getInfoId()));
            }
        }

        ArrayList<RecordKey> finalList = list;
        HandlerThreads.mainHandler.post(() -> applyList(finalList, adapter, finalize));
    }
}
