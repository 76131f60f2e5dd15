/*
 * Wraps a content-provider query together with the single Cursor it opened, and reuses that cursor
 * until it is closed or the filter text changes. queryWith builds the URI from baseUri and uriPath
 * plus the sort, filter and table options, and records the filter it used in filterKey. query,
 * getIntOrDefault and count all go through queryWith. queryWith, swapCursor and closeCursor are
 * where the held cursor is replaced, and each closes an old, different cursor first. splitByMatch
 * reorders the open cursor's rows into match groups by copying them into in-memory cursors.
 */
package com.DorvaNia.rShopping;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;

abstract class BaseCursorQuery {
    protected final String baseUri;
    String uriPath;
    String[] projection;
    String selection;
    String[] selectionArgs;
    String tableName;
    String orderBy;
    String filterKey;
    String sortKey;
    Cursor cursor;

    BaseCursorQuery(String baseUri, String uriPath, String[] projection, String selection,
                    String[] selectionArgs, String tableName, String orderBy, String filterKey) {
        this.baseUri = baseUri;
        this.uriPath = uriPath;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.tableName = tableName;
        this.orderBy = orderBy;
        this.filterKey = filterKey;
    }

    BaseCursorQuery(String baseUri) {
        this.baseUri = baseUri;
    }

    /**
     * Builds SQL text: ifNull("note", "-") gives IFNULL(note,'-'), with value2 placed between
     * single quotes exactly as given.
     */
    static String ifNull(String field, String value2) {
        return "IFNULL(".concat(field).concat(",'").concat(value2).concat("')");
    }

    void close() {
        closeCursor();
    }

    Cursor query(ContentResolver resolver) {
        return queryWith(resolver, projection, filterKey);
    }

    /**
     * Requeries when no cursor is open or when query differs from the stored filterKey, and null
     * versus non-null counts as a difference. With an open cursor and filterKey "milk", passing
     * "milk" returns the same cursor, while passing null or "eggs" closes it and opens a new one.
     * The projection argument is used only for that new query.
     */
    Cursor queryWith(ContentResolver resolver, String[] projection, String query) {
        if (!isOpen() || (query == null && filterKey != null) ||
                (query != null && !query.equals(filterKey))) {
            closeCursor();
            Uri uri = ShoppingContract.buildUriPath(baseUri, uriPath, null, null);
            String sort = sortKey;
            // Stored before querying so that the next call compares against this filter.
            filterKey = query;
            uri = ShoppingContract.appendQueryOptions(uri, sort, query, tableName);
            cursor = resolver.query(uri,
                    projection, selection, selectionArgs, orderBy);
        }
        return cursor;
    }

    void swapCursor(Cursor newCursor) {
        if (isOpen() && cursor != newCursor) {
            closeCursor();
        }
        cursor = newCursor;
    }

    void closeCursor() {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }

    boolean isOpen() {
        return cursor != null && !cursor.isClosed();
    }

    int getIntOrDefault(ContentResolver resolver, int column, int defaultValue) {
        int result;
        // Reads the column from the first row; the default applies when there is no cursor or no rows.
        Cursor cursor = query(resolver);
        if (cursor != null && cursor.moveToFirst()) {
            result = cursor.getInt(column);
        } else {
            result = defaultValue;
        }
        return result;
    }

    int count(ContentResolver resolver) {
        Cursor cursor = query(resolver);
        return cursor == null ? 0 : cursor.getCount();
    }

    // used for filtering, splits rows in matching groups
    int splitByMatch(int nameColumn, CharSequence text) {
        // Returns the row count, or 0 when the column is negative or no cursor is open; with fewer
        // than two rows the cursor is left as it is. Rows matching both predicates come first,
        // then rows matching only the contains predicate, then the rest, and each group keeps
        // cursor order. The count and count / 2 sizes are only initial capacities.
        int count = 0;
        if (nameColumn >= 0 && isOpen()) {
            count = cursor.getCount();
            if (count >= 2 && cursor.moveToFirst()) {
                MatrixCursor startsWith = new MatrixCursor(projection, count);
                int othersSize = count / 2;
                MatrixCursor contains = new MatrixCursor(projection, othersSize);
                MatrixCursor other = new MatrixCursor(projection, othersSize);
                StringMatcher matcher = new StringMatcher(text);
                do {
                    String itemItem = SqlGlob.foldAccents(cursor.getString(nameColumn));
                    if (matcher.match(StringMatcher.containsPredicate, itemItem)) {
                        if (matcher.match(StringMatcher.startsWithPredicate, itemItem)) {
                            addRowFrom(startsWith);
                        } else {
                            addRowFrom(contains);
                        }
                    } else {
                        addRowFrom(other);
                    }
                } while (cursor.moveToNext());
                // The merged cursor replaces the original, which swapCursor closes; addRowFrom
                // copies every column with getString, so the copies hold Strings only.
                swapCursor(new MergeCursor(new Cursor[]{startsWith, contains, other}));
            }
        }
        return count;
    }

    private void addRowFrom(MatrixCursor to) {
        MatrixCursor.RowBuilder row = to.newRow();
        for (int column = 0; column < projection.length; column++) {
            row.add(cursor.getString(column));
        }
    }
}
