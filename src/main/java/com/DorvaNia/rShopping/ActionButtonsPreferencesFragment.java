/*
 * Shows a vertical list of toggles for which action buttons appear, using the item-list flags or
 * the store-list flags according to the PFA_ForStores argument. The constructor stores that choice
 * in the fragment arguments, and onCreateView reads it back into forStores before building
 * ButtonAdapter, whose rows come from getChoices. The plain add button row is shown as the inverse
 * of the floating add button flag, and the adapter's initial state, highlightPage and the
 * preference-change listener all keep that link. The listener is registered on the app preferences
 * and unregistered in onDestroyView.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ActionButtonsPreferencesFragment extends PagedPreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * The order of this array is the order of rows the adapter gets from getChoices; it holds
     * twelve flags for the item list.
     */
    private static final Prefs.FeatureFlag[] itemButtons = {
            Prefs.FeatureFlag.RSS_ITEMS_SEARCH_HERE, Prefs.FeatureFlag.RSS_ITEMS_SEARCH_BUTTON,
            Prefs.FeatureFlag.RSS_ITEMS_FLOATING_ADD_BUTTON, Prefs.FeatureFlag.RSS_ITEMS_ADD_BUTTON,
            Prefs.FeatureFlag.RSS_ITEMS_SCAN_BUTTON, Prefs.FeatureFlag.RSS_ITEMS_CALC_BUTTON,
            Prefs.FeatureFlag.RSS_ITEMS_UNDO_BUTTON, Prefs.FeatureFlag.RSS_ITEMS_FLOATING_UNDO_BUTTON,
            Prefs.FeatureFlag.RSS_ITEMS_CHECKOUT_BUTTON, Prefs.FeatureFlag.RSS_ITEMS_SORT_BUTTON,
            Prefs.FeatureFlag.RSS_ITEMS_TABLOCK_BUTTON, Prefs.FeatureFlag.RSS_ITEMS_INFO_BUTTON
    };

    /**
     * Five flags for the store list, used in place of itemButtons when forStores is true.
     */
    private static final Prefs.FeatureFlag[] storeButtons = {
            Prefs.FeatureFlag.RSS_STORES_SEARCH_HERE, Prefs.FeatureFlag.RSS_STORES_SEARCH_BUTTON,
            Prefs.FeatureFlag.RSS_STORES_FLOATING_ADD_BUTTON, Prefs.FeatureFlag.RSS_STORES_SCAN_BUTTON,
            Prefs.FeatureFlag.RSS_STORES_CALC_BUTTON
    };

    /**
     * Set from the arguments in onCreateView; until then it is false, so getChoices returns
     * itemButtons.
     */
    boolean forStores;

    /**
     * The framework recreates fragments through a public no-argument constructor, and the
     * store/item choice then comes back through the saved arguments.
     */
    public ActionButtonsPreferencesFragment()
    {
    }

    ActionButtonsPreferencesFragment(int page, boolean forStores)
    {
        super(page);
        // Adds to any arguments super(page) set instead of replacing them, so both values end up
        // in one Bundle.
        Bundle extras = getArguments();

        if( extras == null )
            extras = new Bundle();

        extras.putBoolean("PFA_ForStores", forStores);
        setArguments(extras);
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        Prefs.getPrefs(context).registerOnSharedPreferenceChangeListener(this);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Prefs.getPrefs(inflater.getContext()).registerOnSharedPreferenceChangeListener(this);
        View view = inflater.inflate(R.layout.menu_preferences_fragment, container, false);
        recyclerView = (RecyclerView)view.findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        BaseBundle extras = getArguments();

        if( extras != null )
        {
            // Must be read before ButtonAdapter is built, because its constructor calls
            // getChoices, which picks the array by forStores.
            forStores = extras.getBoolean("PFA_ForStores");

            // ButtonAdapter casts the activity to PreferencesActivity, so no adapter is attached
            // under any other host.
            if( getActivity() instanceof PreferencesActivity )
                recyclerView.setAdapter(new ButtonAdapter(extras.getInt("PFA_page")));
        }

        return view;
    }

    @Override
    public void onDestroyView()
    {
        Context context = getContext();

        // getContext is null once the fragment is detached, and then no unregister call is made.
        if( context != null )
            Prefs.getPrefs(context).unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroyView();
    }

    @Override
    boolean highlightPage(int page, Prefs.FeatureFlag key)
    {
        // When the floating add button is on, a request to highlight the plain add button row is
        // redirected to the floating add row.
        if( key == Prefs.FeatureFlag.RSS_ITEMS_ADD_BUTTON && Prefs.FeatureFlag.RSS_ITEMS_FLOATING_ADD_BUTTON.isEnabled(getContext()) )
            key = Prefs.FeatureFlag.RSS_ITEMS_FLOATING_ADD_BUTTON;

        return( super.highlightPage(page, key) );
    }

    @Override
    public Prefs.FeatureFlag[] getChoices()
    {
        return( forStores ? storeButtons : itemButtons );
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        if( !forStores )
        {
            // The add button visibility is triggered by the floating add button setting
            Prefs.FeatureFlag floatingAdd = Prefs.FeatureFlag.RSS_ITEMS_FLOATING_ADD_BUTTON;

            // Only a change of the floating add flag matters: the add row is re-checked to the
            // inverse of its new value, so turning floating add on unchecks the add row.
            if( floatingAdd.key.equals(key) )
            {
                ButtonAdapter adapter = (ButtonAdapter)recyclerView.getAdapter();

                if( adapter != null )
                    adapter.setChecked(Prefs.FeatureFlag.RSS_ITEMS_ADD_BUTTON, !floatingAdd.isEnabled(getContext()));
            }
        }
    }

    private class ButtonAdapter extends PreferenceListAdapter
    {
        ButtonAdapter(final int page)
        {
            super((PreferencesActivity) getActivity(), page, getChoices());
        }

        /**
         * The add row starts checked only when floating add is disabled; every other row defers to
         * the base class.
         */
        @Override
        boolean isInitiallyChecked(Prefs.FeatureFlag key)
        {
            // The add button visibility is triggered by the floating add button setting
            if( key == Prefs.FeatureFlag.RSS_ITEMS_ADD_BUTTON )
                return( !Prefs.FeatureFlag.RSS_ITEMS_FLOATING_ADD_BUTTON.isEnabled(getContext()) );

            return( super.isInitiallyChecked(key) );
        }
    }
}
