/*
 * Searches the settings pages from the top search bar. Each page registers its settings with
 * registerItems and later reports a row's current subtitle through setItemValue; both write into
 * itemsByPage, which maps a page number to its SearchItem array. Typing drives
 * SearchResultsAdapter's Filter, which runs SearchItem.matches over the registered items and
 * publishes the hits into the inherited RecyclerView as SettingSearchRowHolder rows.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

class PreferenceSearchController extends TopSearchBar {
    private final PreferencesActivity activity;
    private final Resources resources;
    private final Locale locale;
    private final ThemeColors settings;
    private final SearchResultsAdapter searchAdapter;
    /**
     * Keys are page numbers and values are SearchItem arrays; 7 is only the starting capacity.
     */
    private final SparseArray itemsByPage = new SparseArray (7);

    PreferenceSearchController (PreferencesActivity activity, View backButton, View forwardButton, Bundle b)
    {
        super (backButton, forwardButton, R.string.search_hint_program,
                SearchViews.SearchScope.ST_PREFERENCES, b);
        this.activity = activity;
        resources = activity.getResources();
        locale = Locale.getDefault();
        settings = ThemeColors.getOrCreate (activity);

        searchAdapter = new SearchResultsAdapter();
        recyclerView.setAdapter (searchAdapter);
        addFilterable (searchAdapter);
    }

    @Override
    protected void updateKeyboard (boolean forceExit)
    {
        // An empty constraint makes performFiltering return no items, so this clears the result
        // list.
        if (!forceExit && searchAdapter != null)
            searchAdapter.getFilter().filter("");
        super.updateKeyboard (forceExit);
    }

    // A searchable setting, together with its current subtitle text.
    private class SearchItem {
        final Prefs.FeatureFlag key;
        final int page;
        private String value;
        private String normalizedText;

        SearchItem (Prefs.FeatureFlag key, int page, String initialValue)
        {
            this.key = key;
            this.value = initialValue;
            this.page = page;
        }

        String getValue() { return value; }

        /**
         * A null argument (a row without subtitle) leaves nothing to match. Items from
         * registerItems have no normalizedText until this is called, so their value is not
         * matched before then.
         */
        void setValue (String initialValue) {
            value = initialValue;
            normalizedText = initialValue == null ? null : initialValue.toLowerCase (locale);
        }

        /*
            Does this searchable value contain the searched string?
         */
        boolean matches (String whatToMatch)
        {
            // whatToMatch arrives already lowercased with the same locale (performFiltering does
            // that), so every test here is a case-insensitive substring check.
            if (normalizedText != null && normalizedText.contains (whatToMatch))
                return true;

            // The title of the page the setting is on.
            int pageId = PreferencesActivity.pageIds[page];
            if (resources.getString(pageId).
                    toLowerCase (locale).
                    contains (whatToMatch))
                return true;
            // The setting's own texts.
            if (resources.getString (key.titleRes).
                    toLowerCase(locale).
                    contains (whatToMatch))
                return true;
            // A resource id of 0 means the setting has no such subtitle, so it is skipped rather
            // than looked up.
            if (key.uncheckedTitle != 0 && resources.getString (key.uncheckedTitle).
                    toLowerCase (locale).
                    contains (whatToMatch))
                return true;
            // The checked subtitle is searched only when it differs from the other one.
            if (key.checkedTitle != 0 && key.checkedTitle != key.uncheckedTitle &&
                    resources.getString (key.checkedTitle).
                            toLowerCase(locale).
                            contains (whatToMatch))
                return true;
            return false;
        }
    }

    private class SearchResultsAdapter extends RecyclerView.Adapter
            implements Filterable {
        private final SearchFilter filter = new SearchFilter();

        private SearchItem [] items = new SearchItem [0];
        /**
         * Stable ids come from getItemId, which returns the setting's title resource id.
         */
        SearchResultsAdapter() { setHasStableIds (true); }

        public void bindItem (SettingSearchRowHolder holder, int position)
        {
            SearchItem item = items [position];
            holder.bind (activity, resources, item.key, item.page, item.getValue());
        }

        @Override
        public SettingSearchRowHolder onCreateViewHolder (ViewGroup parent,
                                          int viewType)
        {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            View view = inflater.inflate(R.layout.ctl_settings_item, parent, false);
            return new SettingSearchRowHolder (view, settings);
        }

        @Override
        public Filter getFilter() { return filter; }

        @Override
        public int getItemCount()
        {
            // items starts as an empty array and is replaced wholesale by publishResults.
            return items == null ? 0 : items.length;
        }

        @Override
        public long getItemId (int position)
        {
            SearchItem entry = items [position];
            return entry.key.titleRes;
        }

        @Override
        public void onBindViewHolder (RecyclerView.ViewHolder holder, int position)
        {
            bindItem ((SettingSearchRowHolder)holder, position);
        }

        private class SearchFilter extends Filter {
            @Override
            protected FilterResults performFiltering (CharSequence constraint)
            {
                // Lowercasing with the same locale as the stored texts makes "Scan" find "Barcode
                // scanner", since both become lowercase before contains() runs.
                String text = constraint.toString().toLowerCase (locale);
                FilterResults results = new FilterResults();
                ArrayList<SearchItem> matchingItems = new ArrayList<>(70);
                if (!text.isEmpty()) {
                    // Pages are read by key from 0 up to the number of registered pages, so hits
                    // come out grouped by page in page order.
                    for (int i = 0; i < itemsByPage.size(); i++) {
                        SearchItem items[] = (SearchItem[]) itemsByPage.get(i);
                        for (SearchItem item : items) {
                            if (item.matches (text))
                                matchingItems.add (item);
                        }
                    }
                }

                results.count = matchingItems.size();
                // The array length equals results.count; empty search text gives a zero-length
                // array, which getItemCount reports as 0.
                results.values = matchingItems.toArray (new SearchItem[results.count]);
                return results;
            }

            @Override
            protected void publishResults (CharSequence constraint,
                                           FilterResults results)
            {
                // Filter delivers publishResults on the main thread, so the array swap and refresh
                // happen where the RecyclerView is used.
                items = (SearchItem[]) results.values;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns computedValue unchanged so callers can use it inline; if the page or flag was never
     * registered nothing is stored.
     */
    String setItemValue (Prefs.FeatureFlag pref, int page, String computedValue)
    {
        SearchItem[] pageItems = (SearchItem[]) itemsByPage.get(page);
        if (pageItems != null) {
            for (SearchItem item : pageItems) {
                // Enum constants are compared by identity and only the first matching item is
                // updated.
                if (item.key == pref) {
                    item.setValue (computedValue);
                    break;
                }
            }
        }
        return computedValue;
    }

    /**
     * Replaces any earlier array for the page; values start null, so until setValue runs only the
     * resource texts can match.
     */
    void registerItems (int page, Prefs.FeatureFlag items[])
    {
        SearchItem[] pageItems = new SearchItem [items.length];
        int i = 0;
        for (Prefs.FeatureFlag item : items)
            pageItems [i++] = new SearchItem (item, page, null);
        itemsByPage.put (page, pageItems);
    }
}
