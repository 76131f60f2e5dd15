/*
 * Shows one page of stores in a recycler list and turns per-store actions from a popup menu into
 * dialogs hosted in the child fragment manager. On attach the page registers with the hosting
 * StoreLabelChoose activity, which may hand back an action that runs once onCreateView has built
 * the list. onStart rebuilds the cursor adapter when there is none, when settings changed, or when
 * the database UUID preference differs. onStop saves the store id and detaches the adapter. The
 * fields storeId, mode and subMode are shared state: menu population and dialog callbacks write
 * them, and showChooser reads them to build the next dialog.
 */
package com.DorvaNia.rShopping;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.Arrays;
import java.util.Locale;

public class StoreItemsFragment extends Fragment implements StoreLabelChoose.StoreLabelPage,
        CouponDialogFragment.CouponListener, StoreStateDialog.StateListener, ItemStateChangeDialog.ItemStateListener,
        ItemDetailFragment.Callback, ConfirmDialogFragment.ConfirmListener, ConfigurableDialogFragment.DialogListener,
        ChooserContract.ChooserListener {

    /**
     * Action returned by registerPage in onAttach; it is held until onCreateView posts it to the
     * list, and then cleared.
     */
    private Runnable pendingAction;
    private rShoppingRecyclerView recyclerView;
    /**
     * Saved scroll state of the list; it is non-null only between a save and the next restore, and
     * each restore clears it so it is applied once.
     */
    private Parcelable listState;
    private ItemCursorAdapter listAdapter;
    private PairHolder progressViews;
    private TextView textViewEmpty;
    /**
     * Store that the menu and dialogs act on; 0 means unset, which makes getStoreId look it up.
     */
    private long storeId;
    /**
     * Database UUID the adapter was built for; onStart compares it with the preference to decide
     * whether to rebuild.
     */
    private String listUUID;
    /**
     * Move helper, created in onStart only when the move-button flag is enabled and null
     * otherwise.
     */
    private ChooserContract mMoveListHelper;
    /**
     * Mode and subMode are passed to the state dialogs by showChooser; -1 means no mode has been
     * chosen yet.
     */
    private int mode = -1;
    private int subMode;

    @Override
    public void openNavigation(String name, boolean directions, String addr, boolean gps) {
        // buildNavigationIntent may return null, and then nothing is started; otherwise a chooser
        // lets the user pick the app.
        final Intent intent = StoreRecord.buildNavigationIntent(name, directions, addr, gps);
        Activity activity = getActivity();

        if (intent != null && activity != null) {
            activity.startActivity(Intent.createChooser(intent, getString(R.string.share_store_location_using)));
        }
    }

    @Override
    public void onListReady() {
        if (recyclerView != null) {
            // Context menus are registered only once the view exists; onContextItemSelected below
            // limits handling to the current page.
            registerForContextMenu(recyclerView);
        }
    }

    @Override
    public void setListSaved(boolean direction) {
        // Save the list state, or restore a previously saved one
        if (direction) {
            listState = recyclerView.saveState();
        }
        else if (listState != null) {
            // Clearing after the restore keeps the same state from being applied again later, for
            // example by onStart.
            recyclerView.restoreState(listState);
            listState = null;
        }
    }

    @Override
    public rShoppingRecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public ChooserContract getMoveHelper() {
        return mMoveListHelper;
    }

    @Override
    public void onAttach(Context context) {
        if (context instanceof StoreLabelChoose) {
            // The chooser may hand back an action that needs the list view, so it is kept until onCreateView
            // has built the view.
            pendingAction = ((StoreLabelChoose) context).registerPage(this);
        }
        super.onAttach(context);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        StoreLabelChoose chooser = (StoreLabelChoose) getActivity();

        // Only the page that the chooser reports as current handles the item; any other page
        // returns false without touching it.
        if (chooser != null && chooser.getCurrentFragment() == this) {
            if (handleMenuItem(item)) {
                return true;
            }
            return super.onContextItemSelected(item);
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131493048, container, false);
        Context context = view.getContext();

        // The UUID is read here so that a later onStart with an unchanged preference keeps the
        // existing adapter.
        listUUID = Prefs.FeatureFlag.RSS_DB_UUID.getString(context);
        // Progress views exist only when this flag is on; otherwise progressViews stays null and
        // onStart passes it to the adapter as null.
        if (Prefs.FeatureFlag.RSS_SW_ENABLED.isEnabled(context)) {
            progressViews = new PairHolder(new ProgressBarController((ProgressBar) view.findViewById(2131296720)),
                    new TrackingProgressBarController((ProgressBar) view.findViewById(2131296719)));
        }
        recyclerView = (rShoppingRecyclerView) view.findViewById(2131296717);
        recyclerView.setVerticalFadingEdgeEnabled(true);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // Orientation 1 is LinearLayoutManager.VERTICAL.
        layoutManager.setOrientation(1);
        recyclerView.setLayoutManager(layoutManager);
        textViewEmpty = (TextView) view.findViewById(2131296718);

        // Run the action queued by the chooser before the view existed
        if (pendingAction != null) {
            // Posting defers the queued action until the view's message queue runs it, instead of
            // running it during view creation.
            recyclerView.post(pendingAction);
            pendingAction = null;
        }
        return view;
    }

    @Override
    public StoreLabelChoose getChooser() {
        Activity activity = getActivity();

        if (activity instanceof StoreLabelChoose) {
            return (StoreLabelChoose) activity;
        }
        return null;
    }

    @Override
    public long getStoreId() {
        // Returns the cached id when it is set; otherwise it uses the saved preference, and if
        // that is also 0, the top store from the database, caching whichever value it finds.
        if (storeId != 0L) {
            return storeId;
        }
        DatabaseSession session = new DatabaseSession(getActivity());
        // Fall back to the saved store, then to the default one
        if (Prefs.FeatureFlag.RSS_STORE_ID.getLong(session.context) != 0L) {
            return storeId = Prefs.FeatureFlag.RSS_STORE_ID.getLong(session.context);
        }
        return storeId = StoreRecord.getTopStoreId(session);
    }

    @Override
    public void onDetach() {
        // Pairs with registerPage in onAttach.
        if (getActivity() instanceof StoreLabelChoose) {
            ((StoreLabelChoose) getActivity()).unregisterPage(this);
        }
        super.onDetach();
    }

    @Override
    public void onStart() {
        Context context = getContext();

        if (context != null) {
            // The preference replaces any id held in memory, so the store saved in onStop is used
            // again on the next start.
            storeId = Prefs.FeatureFlag.RSS_STORE_ID.getLong(context);
            boolean keepList = true;

            // The adapter is rebuilt in three cases: first start, settings changed on the
            // preferences page, or a database UUID preference that no longer matches the one the
            // adapter was built for. Example: if the UUID changed between stop and start, the old
            // adapter is replaced and keepList becomes false.
            if (listAdapter == null || PreferencePageFragment.settingsDirty
                    || !Prefs.FeatureFlag.RSS_DB_UUID.getString(context).equals(listUUID)) {
                listUUID = Prefs.FeatureFlag.RSS_DB_UUID.getString(context);
                // A new session is opened on the current UUID so that the list reads from that
                // database.
                listAdapter = new ItemCursorAdapter(new DatabaseSession(context, listUUID), this, true);
                recyclerView.setAdapter(listAdapter);
                keepList = false;

                // Clear the settings change flag once the list is rebuilt
                PreferencePageFragment.settingsDirty = false;
            }
            // Set the recycler view touch listener helpers
            mMoveListHelper = Prefs.FeatureFlag.RSS_MOVE_BUTTON_STORE.isEnabled(context)
                    ? new ChooserContract(this, listAdapter) : null;
            if (mMoveListHelper != null) {
                mMoveListHelper.attachToRecyclerView(recyclerView);
            }

            recyclerView.attachSwipeListener(context, null);

            // Scroll state saved in onSaveInstanceState or updateListState is reapplied before the adapter is
            // attached.
            if (listState != null) {
                recyclerView.restoreState(listState);
                listState = null;
            }
            // keepList tells the adapter whether its existing contents are still valid; it is
            // false whenever a new adapter was just created.
            listAdapter.attach(keepList, textViewEmpty, progressViews);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        // Only a real store id is saved, so a 0 never overwrites the stored preference that the
        // next onStart reads back.
        if (storeId != 0L) {
            Prefs.FeatureFlag.RSS_STORE_ID.put(getActivity(), storeId).apply();
        }
        if (listAdapter != null) {
            // Detaching here pairs with attach in onStart.
            listAdapter.detach();
        }
        super.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // This runs after onCreateView, so the UUID saved in the bundle replaces the one read
            // there, and onStart then compares it with the preference.
            listUUID = savedInstanceState.getString("scfss_list_uuid");
        }
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("scfss_list_uuid", listUUID);
        // The state is also kept in listState so onStart can restore it if the view comes back.
        outState.putParcelable("scfss_list", listState = recyclerView.saveState());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRefreshRequested() {
        if (getActivity() instanceof StoreLabelChoose) {
            ((StoreLabelChoose) getActivity()).applySearchFilter();
        }
    }

    /**
     * Any state change re-applies the activity's search filter, whatever the value of which is.
     */
    @Override
    public void onStateChanged(int which) {
        StoreLabelChoose chooser = (StoreLabelChoose) getActivity();
        if (chooser != null) {
            chooser.applySearchFilter();
        }
    }

    @Override
    public void onConfirmed(int which) {
        // The store delete chooser changes the store list
        if (which == 5) {
            StoreLabelChoose chooser = (StoreLabelChoose) getActivity();
            if (chooser != null) {
                chooser.applySearchFilter();
            }
        }
    }

    @Override
    public void onDialogResult(int id, boolean positive, ConfigurableDialogFragment messageDialog) {
    }

    @Override
    public void onCouponSelected(int id) {
        // Selecting a coupon sets mode 2 with subMode 0 and opens the item state dialog, type 3,
        // with those values.
        mode = 2;
        subMode = 0;
        showChooser(3);
    }

    @Override
    public void onStoreStateChanged(long id, int mode, int subMode) {
        // The dialog's values replace the shared fields before type 3 opens, because showChooser
        // reads the fields rather than parameters.
        this.storeId = id;
        this.mode = mode;
        this.subMode = subMode;
        showChooser(3);
    }

    /**
     * Click bridge set in populateMenu; it always reports the click as consumed, whatever
     * handleMenuItem returns.
     */
    private boolean onMenuItemSelected(MenuItem item, MenuItem mi) {
        handleMenuItem(item);
        return true;
    }

    @Override
    public void onDeleteSelected(long storeId) {
        this.storeId = storeId;
        showChooser(4);
    }

    @Override
    public void onAddStateSelected(long storeId, int mode, int subMode) {
        this.storeId = storeId;
        this.mode = mode;
        this.subMode = subMode;
        // Mode 2 opens the coupon dialog, type 1; any other mode opens the store state dialog,
        // type 2. Example: restock from the menu passes mode 1, so type 2 is shown.
        showChooser(mode == 2 ? 1 : 2);
    }

    @Override
    public void onItemSelected(long storeId) {
        final Activity activity = getActivity();

        if (activity instanceof StoreLabelChoose) {
            StoreLabelChoose chooser = (StoreLabelChoose) activity;
            this.storeId = storeId;
            // The id is kept so that getStoreId returns the chosen store and onStop saves it.
            activity.startActivity(chooser.createStoreItemsIntent(storeId));
        }
    }

    @Override
    public void setActive(boolean doneState) {
        Activity activity = getActivity();

        if (activity instanceof StoreLabelChoose) {
            StoreLabelChoose frag = (StoreLabelChoose) activity;

            ((androidx.viewpager2.widget.ViewPager2) frag.findViewById(R.id.li_list_pager)).setUserInputEnabled(!doneState);
        }
    }

    @Override
    public void onCreateContextMenu(StoreRowHolder holder) {
        final Context context = requireContext();
        final PopupMenu popupMenu = new PopupMenu(context, holder.contextButton);
        final Menu menu = popupMenu.getMenu();
        final Activity activity = getActivity();

        // Without an activity there is no menu inflater, so the popup is not shown.
        if (activity != null) {
            activity.getMenuInflater().inflate(R.menu.store_menu, menu);
            // populateMenu also sets storeId and mode from the holder, so later menu actions apply
            // to that row.
            populateMenu(menu, holder);

            popupMenu.show();
        }
    }

    @Override
    public void onActionChosen(int type, long itemCount, long storeId, long itemCountBasketed) {
        final StoreLabelChoose chooser = (StoreLabelChoose) getActivity();

        if (chooser != null) {
            this.storeId = storeId;
            // Only storeId is used from the arguments; the editor opens with a second id of 0.
            chooser.openEditor(storeId, 0L);
        }
    }

    private boolean handleMenuItem(MenuItem item) {
        final Activity activity = getActivity();

        if (activity instanceof StoreLabelChoose) {
            final StoreLabelChoose chooser = (StoreLabelChoose) activity;
            // Process the context menu selection here
            final int id = item.getItemId();

            // Each recognised item opens a dialog or the editor for the current storeId and
            // returns true; unknown ids return false so the caller can fall back to the
            // superclass.
            if (id == R.id.menu_store_information) {
                onDeleteSelected(storeId);
            } else if (id == R.id.menu_store_coupons) {
                showChooser(1);
            } else if (id == R.id.menu_store_visit) {
                // None of the modes passed in these three branches is 2, so each one ends in
                // showChooser(2), the store state dialog, carrying its mode and subMode pair.
                onAddStateSelected(storeId, 0, 1);
            } else if (id == R.id.menu_store_restock) {
                onAddStateSelected(storeId, 1, 0);
            } else if (id == R.id.menu_store_undo) {
                onAddStateSelected(storeId, 1, 2);
            } else if (id == R.id.menu_store_share) {
                showChooser(6);
            } else if (id == R.id.menu_store_gps) {
                onDeleteSelected(storeId);
            } else if (id == R.id.menu_store_edit) {
                onActionChosen(0, 0L, storeId, 0L);
            } else if (id == R.id.menu_store_delete) {
                showChooser(5);
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Maps a type number to a dialog built from the current storeId, mode and subMode, and shows
     * it under a tag that ends in the type. Unknown types build nothing and show nothing.
     */
    private void showChooser(int type) {
        Context context = getContext();
        DialogFragment chooserFragment = null;

        switch (type) {

            case 1:
                chooserFragment = CouponDialogFragment.newInstance(context, type, storeId);
                break;

            case 2:
                chooserFragment = StoreStateDialog.newInstance(context, type, storeId, mode, subMode);
                break;

            case 3:
                chooserFragment = ItemStateChangeDialog.newInstance(context, type, storeId, true, mode, subMode);
                break;

            case 4:
                chooserFragment = ItemDetailFragment.newInstance(type, 0L, storeId, 0L);
                break;

            case 5:
                chooserFragment = StoreDeleteDialog.newInstance(context, type, storeId);
                break;

            case 6:
                chooserFragment = ShareListDialog.newInstance(context, type, storeId, 0L);
                break;

            default:
                break;
        }
        if(chooserFragment != null) {
            // Example: type 5 is shown with the tag StoreChooseFragment.5.
            chooserFragment.show(getChildFragmentManager(), "StoreChooseFragment.".concat(Integer.toString(type)));
        }
    }

    @Override
    public void populateMenu(Menu menu, StoreRowHolder holder) {
        DatabaseSession session = new DatabaseSession(getActivity());
        StoreRecord store;
        long storeInfoId;

        // Storing the row's store and position in the shared fields means that a later click acts
        // on this row.
        storeId = holder.boundStoreId;
        storeInfoId = StoreRecord.findInfoId(session, storeId);
        store = new StoreRecord(session, storeId);
        // The row's thumbnail position selects the menu layout in the switch below; values other
        // than 0, 1 or 2 keep the visibility set before the switch.
        mode = holder.thumbnailHolder.getPosition();

        // The edit item is always visible
        MenuItem reset = menu.findItem(R.id.menu_store_edit);
        reset.setVisible(true);

        MenuItem coupons = menu.findItem(R.id.menu_store_coupons);
        MenuItem undo = menu.findItem(R.id.menu_store_undo);
        MenuItem visit = menu.findItem(R.id.menu_store_visit);
        MenuItem restock = menu.findItem(R.id.menu_store_restock);

        // Items in the second slot make share visible and enable undo; items in the third slot
        // enable visit.
        boolean visitEnabled = holder.secondSlot != null && holder.secondSlot.itemCount > 0;
        boolean restockEnabled = holder.thirdSlot != null && holder.thirdSlot.itemCount > 0;
        boolean basketAllowed = Prefs.FeatureFlag.RSS_IN_BASKET_ALLOWED.isEnabled(session.context);

        coupons.setVisible(basketAllowed);
        menu.findItem(R.id.menu_store_share).setVisible(visitEnabled);

        // Example: in mode 1 with the basket flag off, undo is hidden, visit is shown but enabled
        // only if the third slot has items, and restock is shown.
        switch (mode) {
            case 0:
                coupons.setVisible(false);
                undo.setVisible(false);
                visit.setVisible(true);
                visit.setEnabled(restockEnabled);
                restock.setVisible(false);
                break;

            case 1:
                coupons.setVisible(false);
                undo.setVisible(basketAllowed);
                if (basketAllowed)
                    undo.setEnabled(visitEnabled);
                visit.setVisible(true);
                visit.setEnabled(restockEnabled);
                restock.setVisible(true);
                break;

            case 2:
                coupons.setVisible(true);
                undo.setVisible(true);
                undo.setEnabled(visitEnabled);
                visit.setVisible(false);
                restock.setVisible(false);
                break;
        }
        final MenuItem gps = menu.findItem(R.id.menu_store_gps);
        final String storeLatLong = store.getLatLong(",");
        final String storeAddress = store.getAddress();

        // With the info buttons flag on, the gps entry is always hidden; otherwise it shows when
        // the store has an info record, a non-empty address or non-empty coordinates.
        if (Prefs.FeatureFlag.RSS_INFO_BUTTONS_STORE.isEnabled(session.context)) {
            gps.setVisible(false);
        }
        else {
            gps.setVisible((storeInfoId != 0L) || ((storeAddress != null && storeAddress.length() > 0)
                    || (storeLatLong != null && storeLatLong.length() > 0)));
        }

        // Set the popup menu click listeners
        for (int i = 0; i < menu.size(); i++)
        {
            final StoreItemsFragment self = this;
            final MenuItem mi = menu.getItem(i);

            // The lambda captures mi, the item at this index, so each click is handled as that
            // item.
            mi.setOnMenuItemClickListener(clicked -> self.onMenuItemSelected(mi, clicked));
        }
    }

    @Override
    public long[] findMatchingIds(String pattern) {
        String nameStringLower;
        String infoStringLower;

        // Collect the ids of the listed stores; any store whose name and info both miss the pattern is skipped
        if (listAdapter != null) {
            long[] selected;
            final int count = listAdapter.getItemCount();

            // A blank or whitespace-only pattern, or an empty list, returns null rather than every
            // id.
            if (count > 0 && pattern.trim().toLowerCase(Locale.getDefault()).length() > 0) {
                final DatabaseSession session = new DatabaseSession(getContext());
                String patternLower = pattern.trim().toLowerCase(Locale.getDefault());

                // The ids are collected in list order, one per matching row.
                selected = new long[count];
                int matched = 0;
                for (int i = 0; i < count; i++) {
                    // The id is written at the next free slot before it is tested; a miss leaves
                    // matched unchanged, so the next row overwrites that slot.
                    selected[matched] = listAdapter.getItemId(i);

                    final StoreRecord item = new StoreRecord(session, selected[matched]);

                    nameStringLower = item.getName().toLowerCase();
                    if (!nameStringLower.contains(patternLower)) {
                        // When the name misses, the store's info text is tried; a store with no
                        // info record (id 0) is skipped.
                        final long id = item.getInfoId();

                        if (id == 0L) {
                            continue;
                        }
                        final ItemInfoRecord info = new ItemInfoRecord(session, null, id);

                        infoStringLower = info.getText().toLowerCase(Locale.getDefault());
                        if (!infoStringLower.contains(patternLower)) {
                            continue;
                        }
                    }
                    matched++;
                }
                // Example: with 5 rows and 2 matches, the first 2 slots are copied; with no match,
                // null is returned instead of an empty array.
                return matched > 0 ? Arrays.copyOf(selected, matched) : null;
            }
        }
        return null;
    }
}
