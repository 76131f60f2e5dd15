package com.DorvaNia.rShopping;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

/** Retrieves a list of aisles and available aisle numbers for a particular store
 */

public class AisleListFragment extends SearchDialog implements SearchDialog.DialogListener,
        SearchDialog.ResultListener, EditAisleGroupDialog.OnPairEditedListener, SearchDialog.ValueListener {
    private ResultListener listener5;
    private DialogListener pickListener;

    public AisleListFragment () {
        // Required empty public constructor
    }

    /**
     * The store id is kept in the arguments under DA.store_id, and every later lookup reads that
     * same key.
     */
    public static AisleListFragment newInstance (final int taskId, final DatabaseSession dbFacts, final long storeId,
                                                 final String filter) {
        final AisleListFragment fragment = new AisleListFragment();

        // Get list of aisle items for the store
        final StoreRecord store = new StoreRecord(dbFacts, storeId);

        // With a filter, the filter is the title and the second resource is the subtitle.
        // Otherwise "[store]" in the title resource is replaced by the store name, so "Aisles in
        // [store]" for store "Main" becomes "Aisles in Main", with no subtitle.
        final String title = (filter != null) ? filter: dbFacts.context.getString(R.string.title_aisle_list).
                replace("[store]", store.getName());
        final String subtitle = (filter == null) ? null : dbFacts.context.getString(R.string.title_aisle_list_2);
        final Bundle arg = buildArgs(taskId, SearchViews.SearchScope.ST_AISLE, title, subtitle, null,
                R.string.aisle_field_prompt, store.getAisles(true), null);

        // Save store id
        arg.putLong("DA.store_id", storeId);
        fragment.setArguments(arg);

        return fragment;
    }

    @Override
    public boolean matchesFilter (final int id, final DatabaseSession dbFacts, final String aisle, final CharSequence filter, final StringMatcher.MatchPredicate matchTest) {
        // Stays false when getArguments() returns null, so the aisle then counts as not matching.
        boolean result = false;

        // If we are filtering and no matches for aisle and filter, the store and aisle are not useful
        if (getArguments() != null) {
            final long storeId = getArguments().getLong("DA.store_id");
            final ItemQuery query = new ItemQuery(dbFacts.uuid, storeId, aisle, filter.toString());

            // With the contains predicate, any row from the query counts as a match. Other
            // predicates go through containsItemMatch.
            if (matchTest == StringMatcher.containsPredicate) {
                // Look for any matching item in section
                result = query.query(dbFacts.resolver).moveToFirst();
            }
            else
                // Look for any item matching for a particular aisle based on the prefix
                result = query.containsItemMatch(dbFacts.resolver, filter, matchTest);

            // Closed on both branches.
            query.close();
        }

        return result;
    }

    /**
     * For each listener, getParentFragment() is preferred over the context. The two are chosen independently, so
     * they may come from different objects.
     */
    @Override
    public void onAttach (final Context context) {
        //  Returning result of aisle edit
        if (getParentFragment() instanceof ResultListener)
            this.listener5 = (ResultListener)getParentFragment();
        else
            if (context instanceof ResultListener)
                this.listener5 = (ResultListener)context;

        // Redirect result of delete
        if (getParentFragment() instanceof DialogListener)
            this.pickListener = (DialogListener)getParentFragment();
        else
            if (context instanceof DialogListener)
                this.pickListener = (DialogListener)context;

        super.onAttach(context);
    }

    @Override
    public void onDetach () {
        this.listener5 = null;
        this.pickListener = null;

        super.onDetach();
    }

    private void showAisleDialog (final int id, final String value) {
        final long storeId = getArguments().getLong("DA.store_id");
        final androidx.fragment.app.FragmentManager fragmentManager = getChildFragmentManager();
        final Context context = getContext();
        final androidx.fragment.app.DialogFragment dialogFragment;

        // Only ids 1 and 2 show a dialog, differing only in the boolean passed. onMenuItem sends
        // delete as 1 and edit as 2. The tag carries the id, so each kind gets its own tag.
        switch (id) {
            case 1:
                dialogFragment = AisleDialogFragment.newInstance(context, id, true, storeId, value);
                break;

            case 2:
                dialogFragment = AisleDialogFragment.newInstance(context, id, false, storeId, value);
                break;

            default:
                dialogFragment = null;
        }

        //  Display aisle details - if we found any
        if (dialogFragment != null)
            dialogFragment.show(fragmentManager, "DialogAisles" + Integer.toString(id));
    }

    private void showLabelDialog(final int id, final String aisle, final String pair) {
        final androidx.fragment.app.FragmentManager fragmentManager = getChildFragmentManager();
        final androidx.fragment.app.DialogFragment dialogFragment;

        // Only id 3 shows the aisle group dialog.
        switch (id) {
            case 3:
                dialogFragment = EditAisleGroupDialog.newAisleDialog(getContext(), id, aisle, pair);
                break;

            default:
                dialogFragment = null;
        }

        //  Display aisle details - if we found any
        if (dialogFragment != null)
            dialogFragment.show(fragmentManager, "DialogAisles" + Integer.toString(id));
    }

    /**
     * Menu entries offered for an aisle: delete and edit.
     * @param id Type of dialog (ignored)
     */

    @Override
    public int[] getSelectedIndices (final int id) {
        // String resource ids double as menu item ids and are matched in onMenuItem.
        return new int[] { R.string.option_delete, R.string.option_edit };
    }

    /**
     * Pass along dismiss notice.
     * @param id Type of dialog that was dismissed
     */

    @Override
    public void onDialogDismissed (final int id) {
        if (this.pickListener != null)
            this.pickListener.onDialogDismissed(id);
    }

    /**
     * Show the aisle dialog for the supplied aisle and pair.
     */

    @Override
    public void onValueChanged (final int id, final String aisle, final String pair) {
        // The incoming id is ignored. The aisle group dialog always uses id 3.
        showLabelDialog(3, aisle, pair);
    }

    /**
     * Open the edit dialog for the selected aisle.
     * @param id Type of dialog creating list (ignored)
     * @param data Selected aisle
     */

    @Override
    public void onValueSelected (final int id, final String data) {
        // Selecting an aisle opens the same dialog as the edit menu option.
        showAisleDialog(2, data);
    }

    /**
     * @param id Type of dialog
     * @param data Result value
     * @param name Result name
     */

    @Override
    public void onDialogResult (final int id, final int data, final String name) {
        // Forward to parent to finish dismiss
        if (this.pickListener != null)
            this.pickListener.onDialogResult(id, data, name);
    }

    /**
     * An aisle was saved: forward the result and refresh the aisle list.
     * @param id Type of dialog
     * @param data Name of aisle, or null for failure/canceled
     * @param pair Associated value
     */

    @Override
    public void onResult (final int id, final String data, final String pair)
    {
        // Null data means canceled or failed, so nothing is forwarded or refreshed.
        if (data != null) {
            // The id forwarded is the one stored under DIALOG_ID_KEY, not the id received here.
            if (this.listener5 != null) {
                // Report possible change in edit field
                this.listener5.onResult(getArguments().getInt(SearchDialog.KEY_DIALOG_ID), data, pair);
            }

            // Refresh aisle display (for possible new or edited ones)
            final StoreRecord store = new StoreRecord(this.menu, getArguments().getLong("DA.store_id"));
            // Reloads from the database so new or renamed aisles appear.
            setItems(store.getAisles(true));
        }
    }

    /**
     * User selected either edit or delete option, show the respective dialog.
     * @param id Type of dialog
     * @param data Name of item selected by user
     * @param item User selection
     */

    @Override
    public void onMenuItem (final int id, final String data, final MenuItem item) {
        final int selectedId = item.getItemId();

        // Any other menu item is ignored.
        if (selectedId == R.string.option_delete)
            showAisleDialog(1, data);
        else
            if (selectedId == R.string.option_edit)
                showAisleDialog(2, data);
    }

    /**
     * Names of the items in this aisle of the store that match the filter.
     *
     * @return String to display or null to ignore this aisle
     */

    @Override
    public String getLabel (final int id, final DatabaseSession dbFacts, final String aisle, final CharSequence filter) {
        // Query the set of items that are in this aisle, and return a list of their names
        final ItemQuery query = new ItemQuery(dbFacts.uuid, getArguments().getLong("DA.store_id"), aisle, filter);

        // Result might be null if none match - good enough
        final String result = query.joinItemNames(dbFacts.resolver, filter);

        query.close();

        return result;
    }

    @Override
    public void onPairEdited (final int id, final String oldPair, final String newPair) {
        final StoreRecord store = new StoreRecord(this.menu, getArguments().getLong("DA.store_id"));

        // When newPair is already present in the store, it is first updated onto itself, and then
        // oldPair is renamed to newPair.
        if (store.containsStore(newPair))
            store.updateAisle(newPair, newPair);

        // onResult below receives oldPair as data and newPair as pair. A null oldPair therefore
        // skips both the report and the refresh.
        store.updateAisle(oldPair, newPair);

        // Report the change and refresh the list
        onResult(id, oldPair, newPair);
    }
}
