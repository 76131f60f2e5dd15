/*
 * Shows a dialog with a searchable list of strings taken from its argument Bundle and reports
 * cancellation and the new-item action to a DialogListener. The static factories pack the dialog
 * id, search scope, titles and strings with buildArgs. onCreateView unpacks them, builds a
 * ListController search bar and hands the strings to setItems, which installs an ItemAdapter and
 * registers it with the bar as a Filterable. Typing filters the adapter through ItemFilter, which
 * ranks matches in tiers. The listener and DatabaseSession are set in onAttach and cleared in
 * onDetach.
 */
package com.DorvaNia.rShopping;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchDialog extends BaseFragment implements ListController.KeyboardListener {

    interface ValueListener {
        void onValueSelected(int id, String value);
        void onValueChanged(int id, String oldValue, String value);
    }
    interface ResultListener {
        void onResult(int id, String filterText, String value);
    }
    /**
     * The dialog id passed back lets one host serve several dialogs, and matchesFilter and
     * getLabel let the host add its own matching and labels for a DatabaseSession.
     */
    interface DialogListener {
        void onDialogResult(int dialogId, int position, String value);
        boolean matchesFilter(int dialogId, DatabaseSession menu, String entry, CharSequence filter, StringMatcher.MatchPredicate predicate);
        String getLabel(int dialogId, DatabaseSession menu, String entry, CharSequence filter);
        int[] getSelectedIndices(int id);
        void onMenuItem(int id, String item, MenuItem menuItem);
        void onDialogDismissed(int id);
    }

    /**
     * Every argument key carries the "DSC" prefix, which keeps these entries distinct from other
     * keys in the Bundle.
     */
    protected static final String KEY_DIALOG_ID = "DSC".concat(".dialog_id");
    protected static final String KEY_SEARCH_TYPE = "DSC".concat(".search_type");
    protected static final String KEY_TITLE = "DSC".concat(".title");
    protected static final String KEY_SUBTITLE = "DSC".concat(".subtitle");
    protected static final String KEY_NEW_TEXT = "DSC".concat(".new_text");
    protected static final String KEY_NEW_RESOURCE = "DSC".concat(".new_resource");
    protected static final String KEY_STRINGS = "DSC".concat(".strings");
    protected static final String KEY_SELECTED = "DSC".concat(".selected");
    protected RecyclerView recyclerView;
    protected View emptyView;
    private DialogListener listener;
    protected TextView newItemLabel;
    protected ListController selectionHelper;
    protected DatabaseSession menu;

    /**
     * allItems keeps the full list for filtering and index lookup, while items holds what is
     * currently shown.
     */
    class ItemAdapter extends RecyclerView.Adapter implements Filterable {
        private class ItemFilter extends Filter {
            /**
             * The last applied filter text, passed to each bound row, and reset to empty when the
             * filter is cleared.
             */
            CharSequence constraint = "";

            CharSequence getConstraint() {
                return constraint;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<String> newItems;

                if (constraint == null || constraint.length() == 0) {
                    // An empty or null filter shows the whole list again by reusing the allItems
                    // list itself, not a copy.
                    newItems = allItems;
                    this.constraint = "";
                } else {
                    newItems = new ArrayList<String>(allItems.size());
                    this.constraint = constraint;
                    // tiedMatches starts as a copy of every item and loses each tier's matches, so
                    // later tiers see only the leftovers and no item is listed twice.
                    List<String> tiedMatches = new ArrayList<String>(allItems);
                    String filterText = SqlGlob.foldAccents(constraint.toString());
                    List<String> others = new ArrayList<String>(allItems.size());
                    for (String item : tiedMatches) {
                        if (SqlGlob.foldAccents(item).startsWith(filterText)) others.add(item);
                    }
                    newItems.addAll(others);
                    tiedMatches.removeAll(others);

                    // getInt gives 0 when the key is absent, so the listener tiers are skipped
                    // only when there are no arguments, the stored id is -1, or there is no
                    // listener or session.
                    DialogListener filterListener = listener;
                    // Listener and menu are copied into locals because onDetach can null the
                    // fields while filtering runs off the main thread, and the loops below then
                    // use one consistent pair.
                    DatabaseSession filterMenu = menu;
                    int useMatches = (getArguments() == null || filterListener == null || filterMenu == null ? -1 : getArguments().getInt(KEY_DIALOG_ID));
                    if (useMatches != -1) {
                        others.clear();
                        for (String item : tiedMatches) {
                            if (filterListener.matchesFilter(useMatches, filterMenu, item, constraint, StringMatcher.startsWithPredicate))
                                others.add(item);
                        }
                        newItems.addAll(others);
                        tiedMatches.removeAll(others);
                    }

                    others.clear();
                    for (String item : tiedMatches) {
                        if (SqlGlob.foldAccents(item).contains(filterText)) others.add(item);
                    }
                    newItems.addAll(others);

                    // The substring tier's matches are removed only when a listener tier follows;
                    // with no listener, items that match no tier are left out.
                    if (useMatches != -1) {
                        tiedMatches.removeAll(others);
                        for (String item : tiedMatches) {
                            if (filterListener.matchesFilter(useMatches, filterMenu, item, constraint, StringMatcher.containsPredicate))
                                newItems.add(item);
                        }
                    }
                }

                FilterResults fr = new FilterResults();
                fr.count = newItems.size();
                fr.values = newItems;

                return fr;
            }

            @Override
            @SuppressWarnings("unchecked") // cast of results.values to List<String>
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A null result is treated as an empty list. Scrolling to the top keeps the
                // best-ranked match in view, and the empty view shows exactly when nothing
                // matched.
                items = (results.values == null ? new ArrayList<String>(0) : (List<String>) results.values);
                recyclerView.scrollToPosition(0);
                notifyDataSetChanged();
                if (items.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }

        }

        private List<String> items;
        private final List<String> allItems;
        String selectedValue;
        private final ItemFilter filter;
        final int dialogId;

        /**
         * A null list becomes an empty one, and items and allItems start as the same list, which
         * filtering never modifies because it always builds new lists.
         */
        ItemAdapter(List<String> items, String selectedText, int dialogId) {
            if (items == null) {
                items = new ArrayList<String>(0);
            }
            this.items = items;
            this.allItems = items;
            filter = new ItemFilter();
            this.selectedValue = selectedText;
            this.dialogId = dialogId;
        }

        void dismissDialog() {
            SearchDialog.this.dismissRunnable.run();
        }

        /**
         * Empty text clears the selected value to null, and every row is rebound so it reflects
         * the new value.
         */
        void setFilterText(String text) {
            if (text == null || text.length() == 0)
                selectedValue = null;
            else
                selectedValue = text;
            notifyDataSetChanged();
        }

        String getSelectedValue() {
            return selectedValue;
        }

        /**
         * Searches the full unfiltered list, so the index follows allItems order even while a
         * filter hides items, and null, empty or absent values give NO_POSITION.
         */
        int indexOfItem(String item) {
            if (item == null || item.length() == 0) return RecyclerView.NO_POSITION;
            for (int i = 0; i < allItems.size(); ++i) {
                if (item.equals(allItems.get(i))) return i;
            }
            return RecyclerView.NO_POSITION;
        }

        @Override
        public ItemFilter getFilter() {
            return filter;
        }

        public void bindItem(@NonNull ShoppingItemHolder holder, int position) {
            // Binds the filtered item at this position together with the current filter text, and
            // the holder fills the subtitle asynchronously from the DatabaseSession.
            holder.bindSubtitleAsync(menu, this, items.get(position), getFilter().getConstraint());
        }

        @NonNull
        @Override
        public ShoppingItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.recyclerview_item, parent, false);
            // Each holder gets this adapter, the dialog id and the listener, so a row can report
            // back and dismiss the dialog.
            return new ShoppingItemHolder(view, this, dialogId, listener);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).hashCode();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItem((ShoppingItemHolder) holder, position);
        }
    }

    /**
     * Cancelling reports position -1 and a null value under the dialog's id, so the host can tell
     * a cancellation from a choice.
     */
    private void onDialogCancel(DialogInterface unused) {
        if (listener != null) {
            Bundle args = getArguments();
            if (args != null) listener.onDialogResult(args.getInt(KEY_DIALOG_ID), -1, null);
        }
    }

    /**
     * The search scope is stored by ordinal and read back with values()[ordinal], so reordering
     * the SearchScope enum changes which scope a dialog restores. The subtitle, strings and
     * selected value are written only when non-null.
     */
    static Bundle buildArgs(int dialogId, SearchViews.SearchScope searchType, String title, String subtitle, String newText, int newResource, List<String> strings, String selected) {
        Bundle args = new Bundle();
        args.putInt(KEY_DIALOG_ID, dialogId);
        args.putInt(KEY_SEARCH_TYPE, searchType.ordinal());
        args.putString(KEY_TITLE, title);
        if (subtitle != null) args.putString(KEY_SUBTITLE, subtitle);
        args.putString(KEY_NEW_TEXT, newText);
        args.putInt(KEY_NEW_RESOURCE, newResource);
        if (strings != null) args.putStringArray(KEY_STRINGS, strings.toArray(new String[0]));
        if (selected != null) args.putString(KEY_SELECTED, selected);
        return args;
    }

    static SearchDialog newInstance(int dialogId, SearchViews.SearchScope searchType, String title, String subtitle, String newText, List<String> strings) {
        SearchDialog frag = new SearchDialog();

        // Passing -1 as the new-item resource keeps the new-item label hidden, because
        // onCreateView shows it only for a resource above 0.
        Bundle args = SearchDialog.buildArgs(dialogId, searchType, title, subtitle, newText, -1, strings, null);
        frag.setArguments(args);

        return frag;
    }

    static SearchDialog newInstanceWithSelection(int dialogId, SearchViews.SearchScope searchType, String title, List<String> strings, String selected) {
        SearchDialog frag = new SearchDialog();

        Bundle args = SearchDialog.buildArgs(dialogId, searchType, title, null, null, -1, strings, selected);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        Bundle args = getArguments();
        if (args != null) {
            args.getInt(KEY_DIALOG_ID);
        }

        // Listener lookup goes to the dialog itself, then a parent fragment, then the host
        // context; the first that implements DialogListener is used, and otherwise it stays null.
        if (this instanceof DialogListener) {
            listener = (DialogListener) this;
        } else if (getParentFragment() instanceof DialogListener) {
            listener = (DialogListener) getParentFragment();
        } else if (context instanceof DialogListener) {
            listener = (DialogListener) context;
        }

        menu = new DatabaseSession(context);
        super.onAttach(context);
    }

    @Override @SuppressLint("SetTextI18n")
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, Bundle savedState) {
        Context context = getContext();
        menu = new DatabaseSession(context);
        String title = null;
        String subtitle = null;
        String newText = null;
        int dialogId = 0;
        int newItemResource = 0;
        SearchViews.SearchScope searchType = SearchViews.SearchScope.ST_ITEMS;

        Bundle args = getArguments();
        if (args != null) title = args.getString(KEY_TITLE);
        if (args != null) subtitle = args.getString(KEY_SUBTITLE);
        // Without arguments the dialog falls back to the ST_ITEMS scope, id 0 and no new-item
        // label.
        if (args != null) searchType = SearchViews.SearchScope.values()[args.getInt(KEY_SEARCH_TYPE)];
        if (args != null) dialogId = args.getInt(KEY_DIALOG_ID);
        if (args != null) newItemResource = args.getInt(KEY_NEW_RESOURCE);
        if (args != null) newText = args.getString(KEY_NEW_TEXT);

        View toolbarView = inflateDialogFull(inflater, parent, R.layout.pop_list_selection, true, title, subtitle, true);

        recyclerView = toolbarView.findViewById(R.id.list_view);
        emptyView = toolbarView.findViewById(R.id.empty_view);
        selectionHelper = new ListController(toolbarView.findViewById(R.id.pop_search_bar), searchType, false, savedState);
        selectionHelper.addListener(this);
        newItemLabel = toolbarView.findViewById(R.id.response_label);
        if (newItemLabel != null) {
            // The label shows only for a positive string resource, and a non-empty newText takes
            // precedence over that resource's text.
            if (newItemResource > 0) {
                if (newText == null || newText.length() == 0) {
                    newText = getString(newItemResource);
                }
                newItemLabel.setTextColor(ThemeColors.getOrCreate(context).tintColor);
                newItemLabel.setText(newText);
                final int dialogIdForClick = dialogId;
                newItemLabel.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onClick(View view) {
                        super.onClick(view);
                        // Tells the host the dialog closed through the new-item label before
                        // dismissing it, passing the id captured above.
                        listener.onDialogDismissed(dialogIdForClick);
                        dismissRunnable.run();
                    }
                });
                newItemLabel.setVisibility(View.VISIBLE);
            } else {
                newItemLabel.setVisibility(View.GONE);
            }
        }

        String[] labels = null;
        if (getArguments() != null) labels = getArguments().getStringArray(KEY_STRINGS);
        // Without a strings argument, setItems is never called and the list gets no adapter.
        if (labels != null) setItems(Arrays.asList(labels));

        recyclerView.requestFocus();
        return toolbarView;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops search-bar keyboard callbacks from reaching this fragment once its views are gone.
        if (selectionHelper != null) selectionHelper.removeListener(this);
    }

    @Override
    public void onDetach() {
        // Clearing these ends their use by click handlers after detach; a filter already running
        // keeps the local copies it took.
        menu = null;
        listener = null;
        super.onDetach();
    }

    /**
     * Counts the strings given in the arguments, not the rows shown after filtering, and gives 0
     * when none were given.
     */
    int getStringCount() {
        String[] stringsArg = null;
        Bundle args = getArguments();
        if (args != null) stringsArg = args.getStringArray(KEY_STRINGS);
        return (stringsArg != null ? stringsArg.length : 0);
    }

    protected void setItems(List<String> items) {
        // Does nothing before onCreateView has set recyclerView. The old adapter is removed from
        // the search bar first, so typing filters only the adapter installed here.
        if (recyclerView != null) {
            selectionHelper.removeFilterable((Filterable) recyclerView.getAdapter());

            Bundle args = getArguments();
            ItemAdapter adapter;
            if (args != null) {
                adapter = new ItemAdapter(items, args.getString(KEY_SELECTED), args.getInt(KEY_DIALOG_ID));
            } else {
                adapter = new ItemAdapter(items, null, 0);
            }
            recyclerView.setAdapter(adapter);

            final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);

            // Passes the item count, plus INVISIBLE when the new-item label is showing and GONE
            // otherwise.
            selectionHelper.updateVisibility(items.size(), newItemLabel != null && newItemLabel.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.GONE );
            selectionHelper.addFilterable(adapter);
        }
    }

    @Override
    public void onSlide(float slide) {
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedState) {
        // Stores the search bar state in the Bundle that onCreateView later passes to the
        // ListController as savedState.
        SearchViews.saveState(savedState, selectionHelper);
        super.onSaveInstanceState(savedState);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onStart() {
        Dialog dialog = getDialog();
        // getDialog is read at start so the cancel listener attaches to the dialog that exists
        // then, routing cancellation to onDialogCancel.
        if (dialog != null) dialog.setOnCancelListener(this::onDialogCancel);
        super.onStart();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Dialog dialog;
        dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            // Adjust-resize makes the dialog window shrink when the soft keyboard opens, so the
            // list and search bar stay visible.
            if (window != null) window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onToggled(boolean isSearchOpen, boolean isInit, int keyboardVisibility) {
    }

    @Override
    public void onEditorDone() {
        // The keyboard's done action closes the dialog.
        dismissRunnable.run();
    }
}
