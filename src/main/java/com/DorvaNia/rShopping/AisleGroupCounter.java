package com.DorvaNia.rShopping;

import android.content.Context;
import android.database.Cursor;

import java.util.Vector;

/*
    Determine the size of aisle groups in an item list.
 */
class AisleGroupCounter implements HeaderedCursorAdapter.HeaderCounter {
    private static final String[] projection = {"per_store_aisle", ShoppingContract.perStoreItemIdColumn};
    /**
     * Shared by all instances and loaded once, from the Context of the first instance created.
     */
    private static String noAisleLabel;
    private static String aisleLabelPattern;
    private static String aisleMarker;

    private static final int COL_AISLE = 0;
    private static final int COL_ITEM_ID = 1;

    AisleGroupCounter(Context context){
        if(noAisleLabel == null){
            noAisleLabel = context.getString(R.string.no_aisle);
            aisleLabelPattern = context.getString(R.string.pattern_aisle_name);
            aisleMarker = context.getString(R.string.aisle_name_marker);
        }
    }

    /*
        Count one group of items that have the same aisle label.
     */
    private int countGroup(HeaderedCursorAdapter hcAdapter, int currPos,
                                  Vector<Long>itemList, String aisleName){
        if(aisleName.length() == 0) {
            //  Missing aisle name.
            aisleName = noAisleLabel;
        } else {
            // Only the label is lowercased, so the marker string must itself be lowercase to
            // match.
            if(!aisleName.toLowerCase().contains(aisleMarker))
                //  Provide the word "aisle" if the label does not already have it.
                aisleName = aisleLabelPattern.replace("[aisle]", aisleName);
        }
        // insertHeader returns the next header position, or -1 if no header was added.
        return hcAdapter.insertHeader(currPos, itemList, aisleName);
    }

    @Override
    public int addHeaders(HeaderedCursorAdapter hcAdapter, DatabaseSession session, final long storeId,
                     final long boughtViewType, final boolean checkOut) {
        //  Fetch all items sorted by aisle.
        BaseCursorQuery currQuery = new StoreAndLabelItemQuery(session.uuid, storeId, boughtViewType);
        currQuery.orderBy = SortOrderStore.buildAisleOrder(ItemDisplayPrefs.noAisleFirst,
                projection[COL_AISLE], checkOut);
        // Appended after the aisle order is built so that checkout mode walks the aisles in
        // reverse.
        if(checkOut)
            //  Get direction of the sort order right.
            currQuery.orderBy += " DESC";

        final Cursor cursor = currQuery.queryWith(session.resolver, projection, null);

        int labelPos = 0;
        int lastPos = 0;
        if(cursor != null && cursor.moveToFirst()){
            //  Loop over the groups.
            String currentAisle = null;
            // After the loop this holds the last row's aisle.
            String nextAisle = "";
            final Vector<Long> itemList = new Vector<>(400);
            do{
                //  Check if the aisle name has changed.
                nextAisle = cursor.getString(COL_AISLE);
                // Null and blank aisles both become "", so they form one group under the no-aisle
                // label.
                if(nextAisle == null)
                    nextAisle = "";
                else {
                    if (nextAisle.length() > 0)
                        //  Existing aisle name.
                        nextAisle = nextAisle.trim();
                }
                // Seeding with the first row's aisle keeps a header from being emitted before any
                // item is collected.
                if(currentAisle == null)
                    //  First time through, save previous to avoid firing the header block.
                    currentAisle = nextAisle;

                // Case-insensitive, so "B" and "b" share one group; the header uses the spelling
                // of the group's first row.
                if(nextAisle.compareToIgnoreCase(currentAisle) != 0){
                    //  Generate the header for the previous group.
                    int newPos = countGroup(hcAdapter, labelPos, itemList, currentAisle);
                    // On -1, positions stay where they were and the next group starts at the same
                    // place.
                    if(newPos != -1){
                        labelPos = newPos;
                        lastPos = newPos;
                    }
                    itemList.clear();
                    //  We now have a new name.
                    currentAisle = nextAisle;
                }
                //  Collect another item.
                itemList.add(cursor.getLong(COL_ITEM_ID));
            }while(cursor.moveToNext());
            if(itemList.size() > 0) {
                labelPos = countGroup(hcAdapter, labelPos, itemList, currentAisle);
                if(labelPos == -1)
                    labelPos = lastPos;
            } else
                labelPos = lastPos;
        }
        currQuery.close();
        // Position after the last header, or 0 when the query returned no rows.
        return labelPos;
    }
}
