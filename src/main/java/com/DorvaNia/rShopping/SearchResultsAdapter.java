/*
 * Feeds a RecyclerView from a database cursor and lets a Filter swap that cursor for a freshly
 * queried one. The constructor opens a DatabaseSession for the search and runs the unfiltered
 * query at once. Later constraints run through the Filter, and publishResults closes the old
 * cursor, installs the new one and refreshes the list. Each row binds through
 * CheckableItemViewHolder, which receives the session, the cursor, the position and the shared
 * callbacks.
 */
package com.DorvaNia.rShopping;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Adapts a search cursor for consumption by a RecyclerView
 */
class SearchResultsAdapter extends RecyclerView.Adapter implements Filterable {
    private final View emptyView;
    private final CursorFilter filter;
    private Cursor cursor;
    private final ArrayList items;
    private final DatabaseSession query;
    private final ListController callbacks;

    SearchResultsAdapter(String search, ArrayList itemList,
                         View emptyListView, ListController callbacks)
    {
        emptyView = emptyListView;
        query = new DatabaseSession(emptyView.getContext(), search);
        filter = new CursorFilter();
        // runQuery turns a null constraint into an empty string, so the first list is the
        // unfiltered result.
        cursor = filter.runQuery(null);
        items = itemList;
        this.callbacks = callbacks;
        // Stable ids come from getItemId, which reads the cursor, so the cursor must be open
        // whenever ids are requested.
        setHasStableIds(true);
    }

    public void bindItem(CheckableItemViewHolder cHolder, int position) {
        cHolder.bind(query, cursor, position, callbacks);
    }

    @Override
    public CheckableItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_check, parent, false);
        return new CheckableItemViewHolder(item, items);
    }

    void closeCursor() {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
            // Nulling the field makes getItemCount and getItemId treat the adapter as empty
            // afterwards.
            cursor = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        closeCursor();
        super.finalize();
    }

    private class CursorFilter extends Filter {
        Cursor runQuery(CharSequence constraint) {
            return SearchResultEntry.queryByFilter(query,
                    constraint == null ? "" : constraint.toString(), 3,
                    CheckableItemViewHolder.COLUMNS);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            Cursor updated = runQuery(constraint);
            FilterResults result = new FilterResults();
            result.values = updated;
            if (updated != null)
                result.count = updated.getCount();
            else
                result.count = 0;
            return result;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // The previous cursor is closed before it is replaced, so each filter pass releases
            // the last one. A null result leaves the field null and the list empty.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            cursor = (Cursor)filterResults.values;
            notifyDataSetChanged();
        }
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public int getItemCount() {
        int count = (cursor != null && !cursor.isClosed()) ? cursor.getCount() : 0;
        // Every count query also sets the empty view: zero rows make it VISIBLE, and any rows hide
        // it as INVISIBLE.
        emptyView.setVisibility(count != 0 ? View.INVISIBLE : View.VISIBLE);
        return count;
    }

    @Override
    public long getItemId(int position) {
        long itemId = 0;
        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToPosition(position))
                itemId = (cursor.getString(0) + "-" + cursor.getString(3)).hashCode();
        }
        return itemId;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CheckableItemViewHolder) holder, position);
    }
}
