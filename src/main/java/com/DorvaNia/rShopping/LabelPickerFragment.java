/*
 * Lets the user change which labels are set on one item, in a dialog whose list of labels can be
 * filtered by typed text. The item id, an optional name and an optional label string come from the
 * arguments built by newInstance. The ItemLabelSet built from them is saved as a string across
 * recreation. The listener comes from the parent fragment or, failing that, the host, and it is
 * the only path by which the edited set leaves the fragment: refreshAction reports it and
 * dismisses. LabelAdapter reads rows from the SearchCursorFilter's current cursor, with the id in
 * column 0 and the name in column 1, and redraws when filtering finishes.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/*
 * Assigns/unassigns a label from/to a product.
 */
public class LabelPickerFragment extends BaseFragment {
    /**
     * These keys serve both the arguments Bundle and the saved state.
     */
    private static final String ITEM_ID_KEY = "DLC" + ".item_id";
    private static final String ITEM_NAME_KEY = "DLC" + ".item_name";
    private static final String LABELS_KEY = "DLC" + ".labels";
    private static final String NEW_LABELS_KEY = "DLC" + ".new_labels";
    /**
     * One instance is shared by the dialog helper and the done button.
     */
    private final Runnable refreshAction = () -> dismissSafely();
    private RecyclerView recyclerView;
    private DatabaseSession dataContext;
    private LabelPickerListener listener;
    private ItemLabelSet labels;
    private TextView nameView;
    private ListController labelSelector;
    private LabelAdapter adapter;

    interface LabelPickerListener {
        void onItemClicked(long itemId);

        void onNewLabelRequested();

        void onLabelsChanged(long itemId, ItemLabelSet set);
    }

    /**
     * Both steps depend on a listener: with none set, the set is not reported and the dialog is
     * not dismissed.
     */
    private void dismissSafely() {
        if (listener != null) {
            Bundle arguments = requireArguments();

            listener.onLabelsChanged(arguments.getLong(ITEM_ID_KEY), labels);
            dismiss();
        }
    }

    /**
     * Asks the listener for a new label when one is set. dismiss() runs either way.
     */
    private void onCreateNewLabel() {
        if (listener != null) {
            listener.onNewLabelRequested();
        }
        dismiss();
    }

    /**
     * name and labelSet may be null; onCreateView then reads the name from the database and builds
     * the set from the item id alone.
     */
    static LabelPickerFragment newInstance(long itemId, String name, String labelSet) {
        LabelPickerFragment fragment = new LabelPickerFragment();
        Bundle args = new Bundle();

        args.putLong(ITEM_ID_KEY, itemId);
        args.putString(ITEM_NAME_KEY, name);
        args.putString(LABELS_KEY, labelSet);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        // The object returned by getParentFragment() takes precedence over the host context as the listener.
        if (getParentFragment() instanceof LabelPickerListener) {
            listener = (LabelPickerListener) getParentFragment();
        } else if (context instanceof LabelPickerListener) {
            listener = (LabelPickerListener) context;
        }
        dataContext = new DatabaseSession(context);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = requireArguments();
        dataContext = new DatabaseSession(getActivity());
        String title = arguments.getString(ITEM_NAME_KEY);
        long itemId = arguments.getLong(ITEM_ID_KEY);

        if (title == null) {
            // With no name argument, the name is loaded from the stored item.
            title = new ShoppingItem(dataContext, itemId, 0L).getName();
        }
        // A null or empty name falls back to the generic heading.
        title = title == null || title.length() == 0 ? getString(R.string.lp_heading) : title;

        setToolbarMenu(R.menu.lp_menu, null);
        View content = inflateDialogWithListeners(inflater, container, R.layout.labels_edit,
                true, title, getString(R.string.cancel), refreshAction,
                () -> onCreateNewLabel());
        nameView = content.findViewById(R.id.es_view);
        // Saved state wins over the arguments, so changes made before recreation survive it.
        if (savedInstanceState != null) {
            labels = new ItemLabelSet(dataContext,
                    itemId, savedInstanceState.getString(NEW_LABELS_KEY));
        } else {
            String existingLabels = arguments.getString(LABELS_KEY);
            if (existingLabels == null) {
                labels = new ItemLabelSet(dataContext, itemId);
            } else {
                labels = new ItemLabelSet(dataContext, itemId, existingLabels);
            }
        }
        labelSelector = new ListController(content.findViewById(R.id.es_root),
                SearchViews.SearchScope.ST_STORE_LABEL, false, savedInstanceState);
        TextView completeButton = content.findViewById(R.id.done);
        completeButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                // onItemClicked runs after the labels are reported, so the listener sees the new
                // set first.
                refreshAction.run();
                if (listener != null)
                    listener.onItemClicked(itemId);
            }
        });
        completeButton.setTextColor(ThemeColors.getOrCreate(getContext()).tintColor);

        return content;
    }

    @Override
    public void onDetach() {
        // Cleared so that later refreshAction runs do nothing instead of calling a detached host.
        listener = null;
        dataContext = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // adapter is null until onViewCreated has run.
        if (adapter != null) {
            adapter.closeCursor();
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // labels must already be set by onCreateView or the next line throws.
        outState.putString(NEW_LABELS_KEY, labels.toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The window resizes rather than pans, so the keyboard does not cover the list.
        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // A null filter counts every label; that total, not the filtered count, is passed to
        // updateVisibility together with 4.
        BaseCursorQuery query = new LabelQuery(dataContext.uuid, null);
        int unfilteredCount = query.count(dataContext.resolver);

        recyclerView = view.findViewById(R.id.l_options_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(dataContext.context));
        // The adapter is only created here, which is why onDestroyView checks it for null.
        recyclerView.setAdapter(adapter = new LabelAdapter());
        labelSelector.updateVisibility(unfilteredCount, 4);
        labelSelector.addFilterable(adapter);
        // The query was needed only for the count.
        query.close();
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Passed to its own SearchCursorFilter as the DoneCallback, so each finished filter run comes
     * back through onDone.
     */
    private class LabelAdapter extends RecyclerView.Adapter implements Filterable, DoneCallback {
        /**
         * One fixed instance, so that removeCallbacks can cancel a refresh still queued from an
         * earlier onDone.
         */
        private final Runnable refreshRunnable = () -> scrollAndRefresh();
        private final SearchCursorFilter cursorFilter;

        LabelAdapter() {
            cursorFilter = new SearchCursorFilter(dataContext, nameView, null, this);
            // Stable ids come from getItemId, which returns the label id.
            setHasStableIds(true);
        }

        private void scrollAndRefresh() {
            recyclerView.scrollToPosition(0);
            // notifyDataSetChanged is posted so it runs after the scrollToPosition(0) call.
            recyclerView.post(this::notifyDataSetChanged);
        }

        void closeCursor() {
            cursorFilter.close();
        }

        /**
         * If the cursor is missing or has no row at this position, the holder keeps its previous
         * contents.
         */
        public void bindLabel(final LabelViewHolder holder, int position) {
            Cursor cursor = cursorFilter.getCursor();
            if (cursor != null && cursor.moveToPosition(position)) {
                holder.bind(dataContext, cursor.getLong(0), cursor.getString(1),
                        labelSelector.getText(), labels);
            }
        }

        @Override
        public LabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.label_option, parent, false);
            return new LabelViewHolder(v);
        }

        @Override
        public void onDone() {
            if (recyclerView != null) {
                // Several quick filter results collapse into one refresh.
                recyclerView.removeCallbacks(refreshRunnable);
                recyclerView.post(refreshRunnable);
            }
        }

        @Override
        protected void finalize() throws Throwable {
            // Closes the filter's cursor here as well, in case onDestroyView never ran.
            closeCursor();
            super.finalize();
        }

        @Override
        public Filter getFilter() {
            return cursorFilter;
        }

        @Override
        public int getItemCount() {
            Cursor cursor = cursorFilter.getCursor();

            // The list has zero rows until the filter has produced a cursor.
            return cursor != null ? cursor.getCount() : 0;
        }

        @Override
        public long getItemId(int position) {
            Cursor cursor = cursorFilter.getCursor();
            long labelId;

            if (cursor != null && cursor.moveToPosition(position)) {
                labelId = cursor.getLong(0);
            } else {
                // 0 stands for a position with no row.
                labelId = 0L;
            }
            return labelId;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindLabel((LabelViewHolder) holder, position);
        }
    }
}
