/*
 * Shows one page of rss feature-flag settings as a vertical list and keeps it in step with
 * preference changes. The fragment registers with two preference stores while attached: the
 * default one and the one opened with true. Any change in either store sets the two static flags.
 * A change to an rss key also redraws the list's adapter, which is built from the fixed prefKeys
 * set for the page number taken from the arguments.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PreferencePageFragment extends PagedPreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Both flags are static, so every instance shares them, and any change to either store sets
     * them to true; nothing in this class resets them.
     */
    static boolean settingsDirty = false;
    static boolean settingsStale = false;

    /**
     * The seven flags, in this order, are the rows the page adapter lists, handed to it through
     * getChoices.
     */
    final Prefs.FeatureFlag[] prefKeys = new Prefs.FeatureFlag[] {
            Prefs.FeatureFlag.RSS_STORE_LABEL_NAME_SIZE,
            Prefs.FeatureFlag.RSS_STORE_LABEL_DESCRIPTION_SIZE,
            Prefs.FeatureFlag.RSS_CONTEXT_BUTTON_STORE,
            Prefs.FeatureFlag.RSS_MOVE_BUTTON_STORE,
            Prefs.FeatureFlag.RSS_INFO_BUTTONS_STORE,
            Prefs.FeatureFlag.RSS_NAVIGATE_BUTTONS_STORE,
            Prefs.FeatureFlag.RSS_PRIORITY_STORE,
    };

    private class PreferencePageAdapter extends PreferenceListAdapter {
        PreferencePageAdapter(int page) {
            // Casts the host activity to PreferencesActivity, and onCreateView only builds this
            // adapter after checking that type.
            super((PreferencesActivity) getActivity(), page, getChoices());
        }
    }

    public PreferencePageFragment() {
    }

    PreferencePageFragment(int page) {
        super(page);
    }

    @Override @SuppressWarnings("ConstantConditions")
    public void onAttach(@NonNull Context context) {
        Prefs.getPrefs(context).registerOnSharedPreferenceChangeListener(this);
        // Listening to both stores lets a change in either reach onSharedPreferenceChanged;
        // onDetach unregisters the same two stores.
        Prefs.getPrefs(context, true).registerOnSharedPreferenceChangeListener(this);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup parent,
                             Bundle savedInstanceState) {
        View pageView = inflater.inflate(R.layout.preference_list_view, parent, false);
        Context context = getActivity();
        recyclerView = pageView.findViewById(R.id.preference_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        int page = 0;
        Bundle args = getArguments();
        // Without a PreferencesActivity host or arguments, the list gets no adapter and stays
        // empty.
        if (context instanceof PreferencesActivity && args != null) {
            page = args.getInt("PFA_page");
            PreferencePageFragment.PreferencePageAdapter adapter = new PreferencePageFragment.PreferencePageAdapter(page);
            recyclerView.setAdapter(adapter);
        }
        return pageView;
    }

    @Override @SuppressWarnings("ConstantConditions")
    public void onDetach() {
        Context context = getContext();
        if (context != null) {
            Prefs.getPrefs(context).unregisterOnSharedPreferenceChangeListener(this);
            Prefs.getPrefs(context, true).unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onDetach();
    }

    @Override
    public Prefs.FeatureFlag[] getChoices() {
        return prefKeys;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        PreferenceListAdapter adapter = null;

        settingsStale = true;
        settingsDirty = true;
        if (recyclerView != null) adapter = (PreferenceListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // Only keys that Prefs.isRssKey accepts redraw the list, while the flags above are set
            // for every key.
            if (key != null && Prefs.isRssKey(key)) adapter.notifyDataSetChanged();
        }
    }
}
