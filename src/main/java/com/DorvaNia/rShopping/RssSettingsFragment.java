/*
 * Shows one settings page as a vertical RecyclerView driven by ScannerPreferenceAdapter, built
 * from settingItems. While attached, the fragment listens to both stores Prefs.getPrefs returns;
 * on a change it syncs the checked state of three dependent settings to their parent setting,
 * clears sort caches or redraws the list. The same three parent/child pairs decide the initial
 * checked state and where a search hit is highlighted. The barcode-scanner row opens a picker
 * dialog when tapped, and its subtitle names the chosen scanner and is passed to the search
 * controller so searches can match it.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RssSettingsFragment extends PagedPreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    // The settings shown on this page, in display order.
    final Prefs.FeatureFlag settingItems[] = {
            Prefs.FeatureFlag.RSS_ITEM_NAME_SIZE,
            Prefs.FeatureFlag.RSS_ITEM_DESCRIPTION_SIZE,
            Prefs.FeatureFlag.RSS_ITEMS_TABS_TOGGLE,
            Prefs.FeatureFlag.RSS_ITEM_TOUCH_TO_EDIT,
            Prefs.FeatureFlag.RSS_NEW_ITEMS,
            Prefs.FeatureFlag.RSS_INFO_BUTTONS_ITEM,
            Prefs.FeatureFlag.RSS_INFO_BUTTONS_MULTIPLE,
            Prefs.FeatureFlag.RSS_WARN_PRICE,
            Prefs.FeatureFlag.RSS_WARN_PRIORITY,
            Prefs.FeatureFlag.RSS_ONE_TAP_PRIORITY,
            Prefs.FeatureFlag.RSS_ITEMCHOOSE_STATUS,
            Prefs.FeatureFlag.RSS_ITEMCHOOSE_STATUS_SIZE,
            Prefs.FeatureFlag.RSS_ITEMCHOOSE_PRIORITY,
            Prefs.FeatureFlag.RSS_ITEMCHOOSE_NO_AISLE_FIRST,
            Prefs.FeatureFlag.RSS_ITEMEDIT_GROUP,
            Prefs.FeatureFlag.RSS_BARCODE_SCANNER_NAME,
            Prefs.FeatureFlag.RSS_BARCODE_SEARCH_ONLINE,
            Prefs.FeatureFlag.RSS_CLOUD_NAME_IN_NOTE,
            Prefs.FeatureFlag.RSS_ITEMCHOOSE_QUANTITY,
            Prefs.FeatureFlag.RSS_COUPON_INDICATOR,
            Prefs.FeatureFlag.RSS_CONTEXT_BUTTON_ITEM,
            Prefs.FeatureFlag.RSS_MOVE_BUTTON_ITEM,
    };

    PreferenceListAdapter adapter;

    /**
     * The framework re-creates fragments through this public no-argument constructor.
     */
    public RssSettingsFragment () {}
    RssSettingsFragment (int pageNumber)
    { super (pageNumber); }

    @Override
    public Prefs.FeatureFlag[] getChoices () { return settingItems; }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState)
    {
        View v = inflater.inflate (R.layout.dialog_feature_chooser2, container, false);
        recyclerView = (RecyclerView) v.findViewById (R.id.dialog_two_column_list);
        LinearLayoutManager llm = new LinearLayoutManager (getActivity());
        llm.setOrientation (RecyclerView.VERTICAL);
        recyclerView.setLayoutManager (llm);
        Bundle bundle = getArguments();
        // The adapter is built only under PreferencesActivity with arguments present, using the
        // "PFA_page" argument; otherwise it stays null and preference changes are ignored.
        if (getActivity() instanceof PreferencesActivity && bundle != null)
            recyclerView.setAdapter (adapter = new ScannerPreferenceAdapter (bundle.getInt ("PFA_page")));
        return v;
    }

    @Override
    public void onDetach ()
    {
        // getContext() can be null here, and both stores registered in onAttach are unregistered.
        Context c = getContext();
        if (c != null) {
            Prefs.getPrefs(c).
                    unregisterOnSharedPreferenceChangeListener(this);
            Prefs.getPrefs(c, true).
                    unregisterOnSharedPreferenceChangeListener(this);
        }

        super.onDetach();
    }

    @Override
    public void onAttach (Context context)
    {
        // Both stores are watched because settings on this page may live in either one.
        Prefs.getPrefs(context).
                registerOnSharedPreferenceChangeListener(this);
        Prefs.getPrefs(context, true).
                registerOnSharedPreferenceChangeListener(this);

        super.onAttach (context);
    }

    /**
     * The pairs tested here are the same three parent/child pairs used by isInitiallyChecked and
     * onSharedPreferenceChanged.
     */
    @Override
    boolean highlightPage (int page, Prefs.FeatureFlag pref)
    {
        final Context c = getContext();
        // A sub-setting whose parent setting is off highlights the parent instead.
        if (pref == Prefs.FeatureFlag.RSS_INFO_BUTTONS_MULTIPLE &&
                !Prefs.FeatureFlag.RSS_INFO_BUTTONS_ITEM.isEnabled (c))
            pref = Prefs.FeatureFlag.RSS_INFO_BUTTONS_ITEM;
        else if (pref == Prefs.FeatureFlag.RSS_ITEMCHOOSE_STATUS_SIZE &&
                !Prefs.FeatureFlag.RSS_ITEMCHOOSE_STATUS.isEnabled (c))
            pref = Prefs.FeatureFlag.RSS_ITEMCHOOSE_STATUS;
        else if (pref == Prefs.FeatureFlag.RSS_CLOUD_NAME_IN_NOTE &&
                !Prefs.FeatureFlag.RSS_BARCODE_SEARCH_ONLINE.isEnabled (c))
            pref = Prefs.FeatureFlag.RSS_BARCODE_SEARCH_ONLINE;
        return super.highlightPage (page, pref);
    }

    @Override
    public void onSharedPreferenceChanged (SharedPreferences prefs, String key)
    {
        // All three must be non-null, and keys that Prefs.fromKey cannot map to a flag are
        // ignored.
        if (adapter != null & prefs != null & key != null) {
            Prefs.FeatureFlag pref = Prefs.fromKey(key);
            if (pref != null) {
                Context c = getContext();
                // A child row's checked state follows its parent's new value: turning
                // RSS_INFO_BUTTONS_ITEM off sets RSS_INFO_BUTTONS_MULTIPLE unchecked.
                if (pref == Prefs.FeatureFlag.RSS_INFO_BUTTONS_ITEM) {
                    adapter.setChecked (Prefs.FeatureFlag.RSS_INFO_BUTTONS_MULTIPLE,
                            pref.isEnabled (c));
                } else if (pref == Prefs.FeatureFlag.RSS_ITEMCHOOSE_STATUS) {
                    adapter.setChecked (Prefs.FeatureFlag.RSS_ITEMCHOOSE_STATUS_SIZE,
                            pref.isEnabled (c));
                } else if (pref == Prefs.FeatureFlag.RSS_BARCODE_SEARCH_ONLINE) {
                    adapter.setChecked (Prefs.FeatureFlag.RSS_CLOUD_NAME_IN_NOTE,
                            pref.isEnabled (c));
                } else if (pref == Prefs.FeatureFlag.RSS_ITEMCHOOSE_NO_AISLE_FIRST) {
                    SortOrderStore.clearCaches ();
                } else if (pref == Prefs.FeatureFlag.RSS_BARCODE_SCANNER_NAME) {
                    // Redrawing makes bindSubtitle show the newly chosen scanner name.
                    adapter.notifyDataSetChanged();
                }
                // This check runs apart from the chain above, so a flag can trigger a second
                // redraw.
                if (Prefs.needsListRefresh (pref))
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private class ScannerPreferenceAdapter extends PreferenceListAdapter {
        ScannerPreferenceAdapter (int page)
        {
            super ((PreferencesActivity) RssSettingsFragment.this.getActivity(), page,
                    RssSettingsFragment.this.getChoices());
        }

        /**
         * When the fragment is no longer attached to an activity, no dialog is shown.
         */
        private void showScannerPicker ()
        {
            FragmentActivity a = RssSettingsFragment.this.getActivity();
            if (a != null) {
                // When the chooser's getStringCount() is zero or less, ScannerAppsDialog is shown instead.
                // Both dialogs use the same tag.
                ScannerChooserDialog d = ScannerChooserDialog.newInstance (a, 4, false);
                (d.getStringCount() <= 0 ? ScannerAppsDialog.newInstance (a, 0) : d).show (
                        RssSettingsFragment.this.getChildFragmentManager(),
                        "PreferredBarcodeScanner");
            }
        }

        private void postShowScannerPicker ()
        {
            // Opens the scanner picker after a short delay on the main thread.
            HandlerThreads.mainHandler.postDelayed (()->showScannerPicker(), 131L);
        }

        @Override
        Runnable createAction (Prefs.FeatureFlag choice)
        {
            // The scanner row's action opens the picker instead of the default action for the row.
            if (choice == Prefs.FeatureFlag.RSS_BARCODE_SCANNER_NAME)
                return () -> { postShowScannerPicker (); };
            return super.createAction (choice);
        }

        @Override
        String bindSubtitle (Prefs.FeatureFlag choice, String subtitle)
        {
            if (choice == Prefs.FeatureFlag.RSS_BARCODE_SCANNER_NAME) {
                String scanner =
                        choice.getString(RssSettingsFragment.this.getContext());
                // A null or empty stored name falls back to the auto_ccanner text, which then
                // replaces "[app]" in the summary; a stored name "X" yields the summary with
                // "[app]" replaced by "X".
                if (scanner == null || scanner.isEmpty())
                    scanner = RssSettingsFragment.this.getString(R.string.auto_ccanner);
                subtitle = RssSettingsFragment.this.getString(R.string.saved_preferences_summary).
                        replace ("[app]", scanner);
                // category is the page number used to find the row's search item; the subtitle
                // comes back unchanged.
                subtitle = activity.searchController.setItemValue (choice, category, subtitle);
                return subtitle;
            }
            return super.bindSubtitle (choice, subtitle);
        }

        @Override
        boolean isInitiallyChecked (Prefs.FeatureFlag choice)
        {
            Context c = RssSettingsFragment.this.getContext();
            // The three child settings start checked exactly when their parent is enabled,
            // regardless of their own stored value.
            switch (choice) {
                case RSS_INFO_BUTTONS_MULTIPLE:
                    return Prefs.FeatureFlag.RSS_INFO_BUTTONS_ITEM.isEnabled(c);
                case RSS_ITEMCHOOSE_STATUS_SIZE:
                    return Prefs.FeatureFlag.RSS_ITEMCHOOSE_STATUS.isEnabled(c);
                case RSS_CLOUD_NAME_IN_NOTE:
                    return Prefs.FeatureFlag.RSS_BARCODE_SEARCH_ONLINE.isEnabled(c);
                default:
                    return super.isInitiallyChecked (choice);
            }
        }
    }
}
