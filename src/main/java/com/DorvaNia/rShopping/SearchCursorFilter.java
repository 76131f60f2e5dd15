/*
 * Filters shopping labels by text for a search view. performFiltering opens a fresh label query
 * and keeps the rows whose name, linked info text or any item name contains the accent-folded
 * text. It then regroups those rows with splitByMatch and wraps the query, together with the label
 * total, in a PriceLabel. publishResults closes the current query and adopts the wrapped one as
 * cursorSource, which changeCursor, getCursor and close then act on, and finally notifies the
 * callback and the count view.
 */
package com.DorvaNia.rShopping;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.widget.Filter;
import android.widget.TextView;

public class SearchCursorFilter extends AbstractItemFilter {
    private final DatabaseSession context;
    private final DoneCallback callback;
    final TextView countView;
    private final ProgressBarController holder;
    private LabelQuery cursorSource;

    SearchCursorFilter(DatabaseSession context, TextView countView, ProgressBarController holder,
                       DoneCallback callback) {
        this.context = context;
        this.callback = callback;
        this.countView = countView;
        this.holder = holder;
        cursorSource = new LabelQuery(context.uuid, null);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        cursorSource.swapCursor(cursor);
    }

    @Override
    public void close() {
        cursorSource.close();
    }

    @Override
    public Cursor getCursor() {
        return cursorSource.query(context.resolver);
    }

    @Override
    protected FilterResults performFiltering(CharSequence charSequence) {
        // Uses a separate query for each run, so the cursor in use keeps serving until
        // publishResults replaces it.
        LabelQuery unFiltered = new LabelQuery(context.uuid, null);
        Cursor cursor = unFiltered.query(context.resolver);
        if (cursor == null) {
            return null;
        }
        // Empty or null text skips matching, and every label passes through in query order.
        boolean moved = charSequence == null || charSequence.length() == 0
                ? false : cursor.moveToFirst();
        if (moved) {
            MatrixCursor filteredResult = new MatrixCursor(unFiltered.projection);
            String text = SqlGlob.foldAccents(charSequence.toString());
            do {
                boolean match = true;
                String itemName = SqlGlob.foldAccents(cursor.getString(1));
                // Column 1 holds the label name. Failing that, a nonzero id in column 2 selects
                // linked text to test, and zero counts as no match.
                if (!itemName.contains(text)) {
                    long filterId = cursor.getLong(2);
                    if (filterId != 0) {
                        itemName = SqlGlob.foldAccents(new ItemInfoRecord(context, null, filterId).getText());
                        match = itemName.contains(text);
                    } else {
                        match = false;
                    }
                }
                Cursor subItems;
                // As a last step the label's items are scanned by name, stopping at the first hit;
                // the item cursor is closed either way.
                if (!match) {
                    ShoppingLabel label = new ShoppingLabel(context, cursor.getLong(0));
                    subItems = label.queryItems(0);
                    if (subItems.moveToFirst()) {
                        do {
                            itemName = SqlGlob.foldAccents(subItems.getString(1));
                            match = itemName.contains(text);
                        } while (!match && subItems.moveToNext());
                    }
                    subItems.close();
                }
                if (match) {
                    // Each matching row is copied with every column as a String, in the original
                    // order.
                    int cols = cursor.getColumnCount();
                    String[] names = new String[cols];
                    for (int col = 0; col < cols; col++) {
                        names[col] = cursor.getString(col);
                    }
                    filteredResult.addRow(names);
                }
            } while (cursor.moveToNext());
            cursor = filteredResult;
        }
        FilterResults results = new FilterResults();
        // swapCursor closes the unfiltered query cursor when the filtered copy replaces it, and
        // splitByMatch then regroups the rows by column 1.
        unFiltered.swapCursor(cursor);
        unFiltered.splitByMatch(1, charSequence);
        results.count = cursor.getCount();
        // The result holds the query object itself, not only its cursor, so publishResults can
        // take over the query and later close it.
        results.values = new PriceLabel(unFiltered, ShoppingLabel.countLabels(context));
        return results;
    }

    @Override
    protected void publishResults(CharSequence charSequence, FilterResults results) {
        // A null result comes from a failed query, and the current results stay in place.
        if (results == null) {
            return;
        }
        if (results.values instanceof PriceLabel) {
            PriceLabel filterResult = (PriceLabel) results.values;
            if (!(filterResult.list instanceof LabelQuery)) {
                return;
            }
            // The old query's cursor is closed before the new query replaces it.
            close();
            cursorSource = (LabelQuery) filterResult.list;
            if (callback != null) {
                callback.onDone();
            }
            if (countView != null) {
                filterResult.updateLabel(countView, R.string.card_click_open_detail_found,
                        results.count, holder);
            }
        }
    }
}
