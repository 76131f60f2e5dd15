/*
 * Filters the store list against a search string, keeping a store when its name, its info text or
 * any of its items matches. filterStores runs a fresh store query, copies matching rows into an
 * in-memory cursor and returns a new ItemPageSource holding it; performFiltering pairs that with
 * the total store count, and publishResults closes the old source and adopts the new one. Column
 * indexes are taken once from the initial cursor and reused for every filtered query, so all of
 * them must share one projection.
 */
package com.DorvaNia.rShopping;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.widget.TextView;

/**
 * Filters the store list by store name, info text and matching items.
 */
public class StoreSearchAdapter extends AbstractItemFilter
{
    private final DatabaseSession activity;
    private final ProgressBarController source;
    private final DoneCallback listener;
    private final TextView countView;
    /**
     * Replaced by publishResults after each filter; changeCursor, close and getCursor all act on
     * whichever source is current.
     */
    private ItemPageSource storeCursor;
    private final int storeNameColumn;
    final int storeIdColumn;
    private final int infoIdColumn;

    StoreSearchAdapter(DatabaseSession activity, TextView countView, ProgressBarController source, DoneCallback listener)
    {
        this.activity = activity;
        this.listener = listener;
        this.countView = countView;
        this.source = source;
        // Unfiltered source; the constructor queries it here only to resolve the three column
        // indexes, and getColumnIndexOrThrow makes construction fail if any column is missing.
        storeCursor = new ItemPageSource(activity.uuid, null);
        Cursor c = getCursor();
        storeNameColumn = c.getColumnIndexOrThrow("store_name");
        storeIdColumn = c.getColumnIndexOrThrow("store_id");
        infoIdColumn = c.getColumnIndexOrThrow("info_id");
    }

    private ItemPageSource filterStores(String selection)
    {
        ItemPageSource storeQuery = new ItemPageSource(activity.uuid, null);
        Cursor newCursor = storeQuery.query(activity.resolver);

        // A failed query gives null, which performFiltering turns into an empty result.
        if( newCursor == null )
            return(null);

        Cursor resultCursor = newCursor;

        // A null or empty selection skips filtering, so the full query cursor is used and
        // splitByMatch is not applied.
        if( selection != null && selection.length() != 0 )
        {
            // Copy the matching store rows into a MatrixCursor
            MatrixCursor filtered = new MatrixCursor(storeQuery.projection);
            // Built on the first store that needs an item check, then reused by rewriting its
            // first selection argument to each later store id.
            BaseCursorQuery itemQuery = null;
            // Rewinds before the loop so moveToNext starts at the first row.
            newCursor.moveToPosition(-1);
            String folded = SqlGlob.foldAccents(selection);

            while( newCursor.moveToNext() )
            {
                boolean matches = SqlGlob.foldAccents(newCursor.getString(storeNameColumn)).contains(folded);

                if( !matches )
                {
                    // Match on the store's info text
                    long infoId = newCursor.getLong(infoIdColumn);

                    // An info id of 0 means no info record is looked up.
                    if( infoId != 0 && SqlGlob.foldAccents(new ItemInfoRecord(activity, null, infoId).getText()).contains(folded) )
                        matches = true;
                }

                if( !matches )
                {
                    // Otherwise check whether the store has any matching items
                    long storeId = newCursor.getLong(storeIdColumn);

                    if( itemQuery == null )
                        itemQuery = new ItemQuery(activity.uuid, storeId, selection);
                    else
                        itemQuery.selectionArgs[0] = Long.toString(storeId);

                    // A positive item count keeps the store; e.g. a search for "milk" keeps a
                    // store whose name and info lack it but which has one matching item.
                    matches = itemQuery.count(activity.resolver) > 0;
                    itemQuery.close();
                }

                if( matches )
                {
                    int columnCount = newCursor.getColumnCount();
                    // Every column is copied as a string into the MatrixCursor row, in projection
                    // order.
                    String[] filterRow = new String[columnCount];

                    for( int i = 0; i < columnCount; ++i )
                        filterRow[i] = newCursor.getString(i);

                    filtered.addRow(filterRow);
                }
            }

            resultCursor = filtered;
        }

        // Installs the filtered copy, or the unfiltered cursor itself when no filter was applied.
        storeQuery.swapCursor(resultCursor);

        // splitByMatch is applied only to a filtered result, and only while RSS_MOVE_BUTTON_STORE is
        // off.
        if( resultCursor != newCursor )
        {
            if( !Prefs.FeatureFlag.RSS_MOVE_BUTTON_STORE.isEnabled(activity.context) )
                storeQuery.splitByMatch(storeNameColumn, selection);
        }

        return( storeQuery );
    }

    @Override
    public void changeCursor(Cursor cursor)
    {
        storeCursor.swapCursor(cursor);
    }

    @Override
    public void close()
    {
        storeCursor.close();
    }

    @Override
    public Cursor getCursor()
    {
        return( storeCursor.query(activity.resolver) );
    }

    @Override
    protected FilterResults performFiltering(CharSequence cs)
    {
        ItemPageSource storeQuery = filterStores((cs == null) ? null : cs.toString());
        FilterResults results = new FilterResults();

        if( storeQuery != null )
        {
            // The count is the number of kept stores, and the PriceLabel pairs the filtered source
            // with the total from countStores.
            results.count = storeQuery.cursor.getCount();
            results.values = new PriceLabel(storeQuery, StoreRecord.countStores(activity));
        }
        else
        {
            // Zero count and null values, which publishResults ignores, leaving the current list
            // unchanged.
            results.count = 0;
            results.values = null;
        }

        return( results );
    }

    @Override
    protected void publishResults(CharSequence cs, FilterResults results)
    {
        if( results != null && results.values instanceof PriceLabel )
        {
            PriceLabel priceLabel = (PriceLabel)results.values;
            // Results whose list is not an ItemPageSource are dropped and the current cursor stays in
            // use.
            if( !(priceLabel.list instanceof ItemPageSource) )
                return;

            // The previous source is closed before the new one is adopted, so its cursor is
            // released.
            close();
            storeCursor = (ItemPageSource)priceLabel.list;

            if( listener != null )
                listener.onDone();

            // The count label is refreshed with the filtered count only when a view was supplied.
            if( countView != null )
                priceLabel.updateLabel(countView, R.string.StoreFilter, results.count, source);
        }
    }
}
