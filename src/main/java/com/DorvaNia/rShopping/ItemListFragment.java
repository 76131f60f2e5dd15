/*
 * Shows a searchable RecyclerView list of records from one list database. The record kind (labels,
 * items or stores) comes from an int argument set by the static factories. onCreateView reads the
 * arguments and opens a DatabaseSession. When the host is ImageAttachActivity, it also borrows
 * that activity's ListController as the search source. onStart builds the matching adapter and
 * hooks a text watcher so each edit reruns the adapter's filter; onStop unhooks it and releases
 * the cursor. Filtering queries on the Filter worker thread, and a result is published only if it
 * still matches the current adapter and search text.
 */
package com.DorvaNia.rShopping;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ItemListFragment
        extends Fragment
        implements ItemThumbnailRowHolder.ItemClickListener {
    /**
     * Recreated in every onStart and set to null in onStop. publishResults compares against it to
     * discard results coming from an adapter that is no longer current.
     */
    private ListAdapterBase adapter;
    private TextView emptyView;
    private RecyclerView recyclerView;
    private DatabaseSession dataSource;
    /**
     * Stays null unless the host activity is ImageAttachActivity.
     */
    private ListController searchState;
    /**
     * 1 selects items, 2 selects stores, and any other value selects labels. Without arguments it
     * stays 0, so labels are shown.
     */
    private int listType;
    private String listUuid;

    private final TextWatcher searchWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Every text change starts a new filter request. Results for text that is no longer
        // current are closed in publishResults instead of being shown.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (adapter != null) {
                adapter.getFilter().filter(s);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * The uuid and type go into the arguments Bundle because the framework restores arguments when
     * it recreates the fragment, and onCreateView reads them back from there.
     */
    private static ItemListFragment newInstance(String uuid, int type) {
        final ItemListFragment fragment = new ItemListFragment();
        final Bundle args = new Bundle();

        args.putString("IAF_ARG_LIST_UUID", uuid);
        args.putInt("IAF_ARG_TYPE", type);
        fragment.setArguments(args);
        return fragment;
    }

    static ItemListFragment newStoreList(String uuid) {
        return ItemListFragment.newInstance(uuid, 2);
    }

    static ItemListFragment newItemList(String uuid) {
        return ItemListFragment.newInstance(uuid, 1);
    }

    static ItemListFragment newLabelList(String uuid) {
        return ItemListFragment.newInstance(uuid, 0);
    }

    @Override
    public void onItemClick(SearchResultEntry shoppingItem2) {
        final FragmentActivity activity = getActivity();

        // Clicks are forwarded only when the host activity implements the listener; otherwise they
        // are ignored.
        if (activity instanceof ItemThumbnailRowHolder.ItemClickListener) {
            ((ItemThumbnailRowHolder.ItemClickListener)activity).onItemClick(shoppingItem2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        final View rootView = inflater.inflate(R.layout.recycler_fragment, container, false);

        emptyView = (TextView)rootView.findViewById(R.id.empty_text_view);
        recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);

        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        final Bundle args = getArguments();

        // Without arguments, listUuid stays null, and the session below is opened with a null
        // uuid.
        if (args != null) {
            listUuid = args.getString("IAF_ARG_LIST_UUID");
            listType = args.getInt("IAF_ARG_TYPE");
        }
        dataSource = new DatabaseSession(activity, listUuid);
        if (activity instanceof ImageAttachActivity) {
            searchState = ((ImageAttachActivity) activity).listController;
        }
        return rootView;
    }

    @Override
    public void onPause() {
        final FragmentActivity activity = getActivity();

        // Removes the floating button's scroll listener that onResume added, so the two methods
        // must stay paired or listeners pile up on the RecyclerView.
        if (activity instanceof BobbingActionButton.ButtonProvider) {
            final BobbingActionButton actionButton =
                    ((BobbingActionButton.ButtonProvider) activity).getButton();

            if (actionButton != null) {
                if (recyclerView != null) {
                    recyclerView.removeOnScrollListener(actionButton.getScrollListener());
                }
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        final FragmentActivity activity = getActivity();
        // Adds the floating button's scroll listener only when the activity provides a non-null
        // button. This mirrors the removal in onPause.
        if (activity instanceof BobbingActionButton.ButtonProvider) {
            final BobbingActionButton actionButton =
                    ((BobbingActionButton.ButtonProvider) activity).getButton();

            if (actionButton != null) {
                if (recyclerView != null) {
                    recyclerView.addOnScrollListener(actionButton.getScrollListener());
                }
            }
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        // A new adapter per start. Its constructor already starts a filter for the current search
        // text, and the result is accepted only after the adapter field is assigned below.
        switch (listType) {
            case 1:
                adapter = new ItemAdapter();
                break;
            case 2:
                adapter = new StoreAdapter();
                break;
            default:
                adapter = new LabelAdapter();
                break;
        }
        // If searchState is null, the adapter constructor starts no query, and no watcher is added
        // to trigger one later.
        recyclerView.setAdapter(adapter);
        if (searchState != null) {
            searchState.editText.addTextChangedListener(searchWatcher);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        // The watcher is unhooked before the adapter is dropped. After stop, text edits no longer
        // filter, and the watcher's own null check covers the gap.
        if (searchState != null) {
            searchState.editText.removeTextChangedListener(searchWatcher);
        }
        if (adapter != null) {
            adapter.releaseCursor();
            adapter = null;
        }
        super.onStop();
    }

    /**
     * Shared cursor adapter for the three list kinds. Rows are bound as SearchResultEntry, item
     * ids come from the cursor's "id" column, and the empty-state view is updated whenever the
     * count is read. Each subclass supplies only its empty message and the number passed to the
     * query.
     */
    private abstract class ListAdapterBase extends CursorRecyclerAdapter
            implements Filterable {
        private final int emptyMessageRes;
        private final int filterLimit;

        ListAdapterBase(int theEmptyMessageRes, int theLimit) {
            super(false);

            emptyMessageRes = theEmptyMessageRes;
            filterLimit = theLimit;
            // RecyclerView rejects setHasStableIds once observers are registered. Calling it here,
            // before setAdapter in onStart, keeps it legal.
            setHasStableIds(true);
            refreshFilter();
        }

        @Override
        void bindItemView(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
            bindRecord((ItemThumbnailRowHolder)viewHolder, cursor);
        }

        void refreshFilter() {
            if (searchState != null) {
                getFilter().filter(searchState.getText());
            }
        }

        @Override
        public ItemThumbnailRowHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            final View view = getLayoutInflater().inflate(R.layout.list_item_image, viewGroup, false);

            return new ItemThumbnailRowHolder(view);
        }

        /**
         * Builds a fresh SearchResultEntry from the cursor row for every bind and passes the
         * current search text to the holder.
         */
        void bindRecord(ItemThumbnailRowHolder viewHolder, Cursor cursor) {
            final SearchResultEntry item = new SearchResultEntry(dataSource, cursor);

            viewHolder.bind(ItemListFragment.this, item, searchState.getText());
        }

        @Override
        public Filter getFilter() {
            // A new FilterTask is returned on every call. Out-of-order completions are resolved by
            // the text comparison in publishResults.
            return new FilterTask();
        }

        /**
         * Reading the count also updates the empty-state view. Example: with a count of 0, empty
         * search text shows the subclass's message, while text "milk" shows no_matching_items.
         * Without a search source, the text is left unchanged but the view is still shown.
         */
        @Override
        public int getItemCount() {
            final int count = super.getItemCount();

            if (emptyView != null) {
                if (count == 0) {
                    if (searchState != null) {
                        emptyView.setText((searchState.getText().length() == 0) ?
                                emptyMessageRes :
                                R.string.no_matching_items);
                    }
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
            return count;
        }

        /**
         * Returns 0 when there is no valid cursor or the position cannot be reached. Otherwise the
         * id is read from the "id" column, which must exist or getColumnIndexOrThrow throws.
         */
        @Override
        public long getItemId(int position) {
            final Cursor cursor = getCursor();

            if (hasValidCursor() && cursor.moveToPosition(position)) {
                return cursor.getLong(cursor.getColumnIndexOrThrow("id"));
            }
            return 0;
        }

        private class FilterTask extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                final FilterResults results = new FilterResults();
                // Runs on the Filter worker thread, so the database query stays off the main
                // thread. A null cursor is reported as zero results.
                final Cursor cursor = SearchResultEntry.queryByFilter(
                        dataSource,
                        constraint.toString(),
                        filterLimit, null);

                results.values = cursor;
                results.count = (cursor == null) ? 0 : cursor.getCount();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                final Cursor result = (Cursor) results.values;

                // Runs on the main thread. The cursor is swapped in only if this adapter is still
                // current and the constraint equals the current search text. Example: text "mi"
                // then "mil" — if the "mi" query finishes after the text became "mil", its cursor
                // is closed instead of shown.
                if ((adapter == ListAdapterBase.this) && (searchState != null) &&
                        searchState.getText().equals(constraint.toString())) {
                    changeCursor((Cursor) results.values);
                } else if (result != null) {
                    result.close();
                }
            }
        }
    }

    private class ItemAdapter extends ListAdapterBase {
        ItemAdapter() {
            // Passes 4 as the third argument of queryByFilter.
            super(R.string.empty_items, 4);
        }
    }

    private class LabelAdapter extends ListAdapterBase {
        LabelAdapter() {
            // Passes 2 as the third argument of queryByFilter.
            super(R.string.empty_labels, 2);
        }
    }

    private class StoreAdapter extends ListAdapterBase {
        StoreAdapter() {
            // Passes 1 as the third argument of queryByFilter.
            super(R.string.empty_stores, 1);
        }
    }
}
