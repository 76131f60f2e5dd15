/*
 * Places section headers between the rows of an item cursor for a sticky-header RecyclerView
 * decoration. The constructor picks a HeaderCounter from the first sort mode stored for the store
 * or label, and that counter calls back into insertHeader, which records each header's text under
 * its list position. The constructor then turns those positions into positionMap, where each list
 * position holds a cursor row or -1 for a header. The header lookups and getSectionOffset read
 * that map. The static checks tell callers whether the current sort can produce headers at all.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.database.Cursor;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Vector;

/** Header adapter for StickyHeaderDecoration: maps list positions to the rows
 * of an item cursor and to the section headers inserted between them. */
class HeaderedCursorAdapter implements StickyHeaderDecoration.HeaderAdapter {

    /**
     * Modes 101 and 102 count only with a store. Example: sort type 102 with storeId 0 returns
     * false, but with storeId 4 it returns true.
     */
    private static boolean isSortableType(final long storeId, final int sortType) {
        switch (sortType) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 7:
            	return true;
            case 101:
            case 102:
            	return (storeId != 0);
            default:
            	return false;
        }
    }

    /**
     * Adds two preference checks on top of the sort-type test in hasHeaders: dividers must be
     * shown, and with a store the RSS_MOVE_BUTTON_ITEM flag must be off.
     */
    static boolean useHeaders(final Context context, final long storeId, final long labelId) {
        if (!ItemDisplayPrefs.showDividers)
            return false;

        if (storeId != 0 && Prefs.FeatureFlag.RSS_MOVE_BUTTON_ITEM.isEnabled(context))
            return false;

        final int sortType = new SortOrderStore(new DatabaseSession(context)).getSortType(storeId, labelId);
        return isSortableType(storeId, sortType);
    }

    /**
     * Same sort-type test as useHeaders, without the display preferences, using the caller's
     * session.
     */
    static boolean hasHeaders(final DatabaseSession session,
            final long storeId, final long labelId) {
        final int sortType = new SortOrderStore(session).getSortType(storeId, labelId);
        return isSortableType(storeId, sortType);
    }

    // list position to cursor position, -1 for a header
    private final int[] positionMap;
    /**
     * insertHeader moves this cursor, so its position changes while headers are being added.
     */
    private final Cursor cursor;

    /**
     * Resolved once; getColumnIndexOrThrow makes construction fail if the cursor has no item_id
     * column.
     */
    private final int itemIdColumn;

    // number of inserted headers
    private final int headerCount;
    // header text by list position
    private final LongSparseArray expandedHeaders = new LongSparseArray(40);

    HeaderedCursorAdapter(final DatabaseSession session,
            final long storeId, final long labelId, final Cursor c) {

        cursor = c;
        itemIdColumn = c.getColumnIndexOrThrow("item_id");

        final SortOrderStore baseSorter = new SortOrderStore(
                session.resolver, session.uuid);
        // getSortType gives -1 when no usable sort is stored, which falls to the default case and
        // builds no headers.
        final int sortId = baseSorter.getSortType(storeId, labelId);
        // The descending flag comes from the first stored slot and is handed to the counter.
        final boolean isSortDesc = baseSorter.isFirstDescending(storeId, labelId);

        HeaderCounter headerCounter = null;
        switch (sortId) {
            case 5:
            	headerCounter = new ItemStateGrouper(session.context);
            	break;

            case 1:
            case 2:
            case 3:
            	headerCounter = new StateOrderer(session.context, sortId);
            	break;

            case 7:
                headerCounter = new ItemGroupLoader(session.context);
                break;

            case 102:
                headerCounter = new AisleGroupCounter(session.context);
                break;

            case 101:
                headerCounter = new StorePriorityOrderer(session.context);
                break;

            default:
                break;
        }

        // build array of list positions to cursor positions
        if (headerCounter != null) {
            // The counter inserts headers through insertHeader and returns a row count, to which
            // the header count is added to size the map.
            int rowCount = headerCounter.addHeaders(
                    this, session, storeId, labelId, isSortDesc);

            headerCount = expandedHeaders.size();
            rowCount += headerCount;

            positionMap = new int[rowCount];
            int outPos = 0;
            int cursorPos = 0;
            int headerIndex = 0;
            // LongSparseArray returns keys in ascending order, so cursor rows are copied in
            // sequence up to each header position, which gets -1. Example: headers at list
            // positions 0 and 4 give -1, 0, 1, 2, -1.
            while (headerIndex < headerCount) {
                int hp = (int) expandedHeaders.keyAt(headerIndex);

                while (outPos < hp) {
                    positionMap[outPos++] = cursorPos++;
                }

                positionMap[outPos++] = -1;
                headerIndex++;
            }
        } else {
            // Without a counter no header was inserted, so headerCount is 0 and getSectionOffset
            // returns every position unchanged.
            positionMap = new int[0];

            headerCount = expandedHeaders.size();
        }
    }

    @Override
    public int getHeaderId(final int position) {
        // A position counts as a header only if the map marks it -1 and text was stored for it;
        // the id is then always 1, so all headers share one view type.
        if (positionMap != null && position < positionMap.length
                && position >= 0 && (positionMap[position] == -1)
                && (expandedHeaders.get(position) != null))
            return 1;
        else
            return -1;
    }

    @Override
    public void bindHeader(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof SectionHeaderHolder)
            ((SectionHeaderHolder) holder).bind(this, position);
    }

    @Override
    public int getHeaderPosition(final int itemPosition) {
        // Walks back from itemPosition to the nearest -1 in the map. A position past the end
        // returns the last index, and an empty map or no header above gives 0.
        if (positionMap != null && positionMap.length > 0) {
            if (itemPosition >= positionMap.length) {
            	return positionMap.length - 1;
            }

            int checkPos = itemPosition;
            while (checkPos > -1) {
                if (positionMap[checkPos] == -1) {
                    return checkPos;
                }
                checkPos--;
            }
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder createHeader(final ViewGroup parent, final int headerId) {
        final View view = LayoutInflater.from(
                parent.getContext()).inflate(2131492940, parent, false);
        return new SectionHeaderHolder(view);
    }

    /** Inserts a header before the first row from matchIndex on whose item id
     * is in matchIds; returns that row or -1. */
    int insertHeader(int matchIndex, final Vector matchIds,
            final String headerText) {

        // A start row past the cursor's end adds no header.
        if (!cursor.moveToPosition(matchIndex))
            return -1;

        do {
            final long testId = cursor.getLong(itemIdColumn);

            // Vector.contains compares with equals, so testId is boxed to a Long and matchIds must
            // hold Long values to match.
            if (matchIds.contains(testId)) {
                // The key adds the number of headers already stored, since each earlier header
                // takes one list position above this row; this holds only when headers are
                // inserted in ascending row order. Example: headers before cursor rows 0 and 3 get
                // keys 0 and 4.
                expandedHeaders.put(matchIndex + expandedHeaders.size(), headerText);
                return matchIndex;
            }
            matchIndex++;
        } while (cursor.moveToNext());

        return -1;
    }

    int getSectionOffset(final int position) {
        final int offset;
        if (positionMap == null) {
            offset = -1;
        } else if (position < positionMap.length) {
            offset = positionMap[position];
        } else {
            offset = position - headerCount;
        }
        return offset;
    }

    int getHeaderCount() {
        return headerCount;
    }

    String getHeaderText(final int headerPosition) {
        return (String) expandedHeaders.get(headerPosition);
    }

    /**
     * The value addHeaders returns, plus the number of stored headers, becomes positionMap's
     * length.
     */
    interface HeaderCounter {
        int addHeaders(final HeaderedCursorAdapter adapter,
                final DatabaseSession session, final long storeId, final long labelId, final boolean isFirstDescending);
    }
}
