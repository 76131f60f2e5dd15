/*
 * Shows one page of labels for the StoreLabelChoose activity in a recycler view backed by an
 * ItemCursorAdapter, and turns row menus into dialogs and activity calls. The activity may hand
 * back an action on attach, which runs once the view exists. onStart builds or reuses the adapter,
 * keyed on the database uuid preference and the settingsStale flag, and restores any held scroll
 * state; onStop detaches the adapter. Menu choices store the label and its states in fields, then
 * showLabelChooser opens a dialog picked by a numeric code, and most dialog callbacks ask the
 * activity to reapply its search filter.
 */
package com.DorvaNia.rShopping;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.Arrays;
import java.util.Locale;

public class LabelChooseFragment extends Fragment
        implements StoreLabelChoose.StoreLabelPage, ConfirmDialogFragment.ConfirmListener, LabelStateDialog.LabelStateListener,
        ItemStateChangeDialog.ItemStateListener, ItemDetailFragment.Callback, ConfigurableDialogFragment.DialogListener,
        ChooserContract.ChooserListener {

    /**
     * Bundle keys for the database uuid and the recycler's saved state, written in
     * onSaveInstanceState and read in onViewStateRestored.
     */
    private static final String LCFG_LIST_UUID = "lcfss_list_uuid";
    private static final String LCFG_LIST = "lcfss_list";

    private rShoppingRecyclerView recyclerView;
    private TextView emptyView;
    private ItemCursorAdapter itemAdapter;
    private PairHolder progressGroup;
    private ChooserContract moveHelper;
    /**
     * listState starts at -1 and holds the source state of the label being acted on; listOption
     * holds the target state. Menus and callbacks set both before a dialog is built from them.
     */
    private int listState = -1, listOption;
    private String listUuid;
    /**
     * Label that menus and dialogs act on; 0 makes getStoreId fall back to the stored preference.
     */
    private long labelId;
    /**
     * Scroll snapshot waiting to be applied; it is cleared as soon as it is restored.
     */
    private Parcelable savedListState;
    /**
     * Action returned by registerPage, held until onCreateView can post it to the list.
     */
    private Runnable pendingAction;

    @Override
    public void openNavigation(String action, boolean toTable, String oldUuid, boolean isReload) { }

    @Override
    public ChooserContract getMoveHelper() {
        return moveHelper;
    }

    @Override
    public void onAttach(Context context) {
        // The activity may return an action for this page; it is kept here until the view is
        // built.
        this.pendingAction = ((StoreLabelChoose)context).registerPage(this);
        super.onAttach(context);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        StoreLabelChoose activity = (StoreLabelChoose)getActivity();
        // Context menu selections reach every fragment, so a page that is not current returns
        // false and leaves the item to the page that is showing.
        if (activity != null && activity.getCurrentFragment() == this) {
            @SuppressWarnings("ConstantConditions")
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            // The row id from the menu info becomes the label that handleMenuItem acts on.
            labelId = acmi.id;
            if (this.handleMenuItem(item)) {
                return true;
            }
            return super.onContextItemSelected(item);
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_store_label_choose, container, false);
        Context context = this.getContext();
        // onStart compares this uuid with the current preference to decide whether the adapter must be
        // rebuilt.
        listUuid = Prefs.FeatureFlag.RSS_DB_UUID.getString(context);
        // Progress bars are wired only when the flag is on; otherwise progressGroup stays null and
        // onStart passes null to the adapter.
        if (Prefs.FeatureFlag.RSS_SW_ENABLED.isEnabled(context)) {
            progressGroup = new PairHolder(
                    new ProgressBarController(view.findViewById(R.id.list_percent_bar)),
                    new TrackingProgressBarController(view.findViewById(R.id.list_delta_bar)));
        }
        recyclerView = view.findViewById(R.id.store_label_choose_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setVerticalFadingEdgeEnabled(true);
        recyclerView.setHasFixedSize(true);
        emptyView = view.findViewById(R.id.empty_label_choose_list);
        // Posting to the list runs the action on a later pass of the main loop, and clearing it
        // keeps it from running a second time.
        if (this.pendingAction != null) {
            recyclerView.post(pendingAction);
            pendingAction = null;
        }
        return view;
    }

    @Override
    public void onDetach() {
        if (getActivity() instanceof StoreLabelChoose) {
            ((StoreLabelChoose) getActivity()).unregisterPage(this);
        }
        super.onDetach();
    }

    @Override
    public void onAddStateSelected(long label_id, int shop_state_from, int to_state) {
        this.labelId = label_id;
        this.listState = shop_state_from;
        this.listOption = to_state;
        this.showLabelChooser(1);
    }

    @Override
    public void onCreateContextMenu(StoreRowHolder rowHolder) {
        // The menu is inflated only while an activity is attached. populateMenu runs either
        // way.
        PopupMenu popup = new PopupMenu(requireContext(), rowHolder.contextButton);
        Menu menu = popup.getMenu();

        Activity activity = getActivity();
        if (activity != null)
            activity.getMenuInflater().inflate(R.menu.store_label_choose, menu);
        populateMenu(menu, rowHolder);
        popup.show();

    } // onCreateContextMenu

    @Override
    public void onDeleteSelected(long label_id) {
        this.labelId = label_id;
        this.showLabelChooser(3);
    }

    @Override
    public void onListReady() {
        if (recyclerView != null)
            this.registerForContextMenu(recyclerView);
    }

    @Override
    public void onLabelStateChanged(long label_id, int shop_state, int list_option) {
        this.labelId = label_id;
        this.listState = shop_state;
        this.listOption = list_option;
        this.showLabelChooser(2);
    }

    @Override
    public void onActionChosen(int actionType, long item_id, long move_to_id, long label_id) {
        // Only label_id is used: it becomes the selection, and the activity opens its editor with
        // 0 as the first argument.
        @SuppressWarnings("ConstantConditions")
        StoreLabelChoose activity = (StoreLabelChoose)getActivity();
        if (activity != null) {
            labelId = label_id;
            activity.openEditor(0, label_id);
        }
    }

    @Override
    public void onItemSelected(long label_id) {
        @SuppressWarnings("ConstantConditions")
        Activity activity = getActivity();
        if (activity instanceof StoreLabelChoose) {
            StoreLabelChoose storeActivity = (StoreLabelChoose) activity;
            // Opens the items screen for this label through the intent the activity builds.
            labelId = label_id;
            activity.startActivity(storeActivity.createLabelItemsIntent(label_id));
        }
    }

    @Override
    public void onRefreshRequested() {
        if (getActivity() instanceof StoreLabelChoose)
            ((StoreLabelChoose)this.getActivity()).applySearchFilter();
    }

    @Override
    public void onConfirmed(int actionType) {
        // Only action type 4 refreshes through the activity's search filter; other types are
        // ignored.
        switch (actionType) {
            case 4:
                StoreLabelChoose activity = (StoreLabelChoose)getActivity();
                if (activity != null)
                    activity.applySearchFilter();
                break;
        }
    }

    @Override
    public void onStateChanged(int itemStateTo) {
        StoreLabelChoose activity = (StoreLabelChoose)getActivity();
        if (activity != null)
            activity.applySearchFilter();
    }

    /**
     * Configurable dialog results are accepted and ignored.
     */
    @Override
    public void onDialogResult(int requestCode, boolean outcomeOk, ConfigurableDialogFragment caller) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(LCFG_LIST_UUID, listUuid);
        // The snapshot is also kept in savedListState, so onStart restores it if the view survives.
        outState.putParcelable(LCFG_LIST, savedListState = recyclerView.saveState());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        Context context = getContext();
        if (context != null) {
            // labelId is reloaded from preferences on every onStart, replacing any selection held in
            // memory.
            labelId = Prefs.FeatureFlag.RSS_LABEL_ID.getLong(context);
            // true when the current adapter and list can be kept
            boolean unchanged;
            // The adapter is kept only if one exists, settings are not stale, and the uuid
            // preference still matches this page's uuid. Switching databases changes the uuid and
            // forces a new adapter and session.
            if (itemAdapter != null && !PreferencePageFragment.settingsStale &&
                    Prefs.FeatureFlag.RSS_DB_UUID.getString(context).equals(listUuid)) {
                unchanged = true;
            } else {
                listUuid = Prefs.FeatureFlag.RSS_DB_UUID.getString(context);
                unchanged = false;
                itemAdapter = new ItemCursorAdapter(new DatabaseSession(context, listUuid), this, false);
                // settingsStale is static and shared, so one page rebuilding clears it for every
                // other page too.
                PreferencePageFragment.settingsStale = false;
                recyclerView.setAdapter(itemAdapter);
            }
            // Rebuilt on every onStart. It is null when the flag is off, and getMoveHelper then returns
            // null.
            moveHelper = Prefs.FeatureFlag.RSS_MOVE_BUTTON_LABEL.isEnabled(context) ? new ChooserContract(this, itemAdapter) : null;
            if (moveHelper != null)
                moveHelper.attachToRecyclerView(recyclerView);
            // The swipe listener is attached again on every start, with a null second argument.
            recyclerView.attachSwipeListener(context, null);
            // Applied once and dropped, so a later onStart does not roll the list back.
            if (savedListState != null) {
                recyclerView.restoreState(savedListState);
                savedListState = null;
            }
            // attach receives whether the adapter was reused, plus the empty view and the progress
            // bars, which may be null.
            itemAdapter.attach(unchanged, emptyView, progressGroup);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        // The adapter is still null if onStart never ran with a context.
        if (itemAdapter != null)
            itemAdapter.detach();
        super.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // recyclerView must already exist here. The restored uuid is what onStart compares, so a
        // database switch while away forces a new adapter.
        if (savedInstanceState != null) {
            listUuid = savedInstanceState.getString(LCFG_LIST_UUID);
            recyclerView.restoreState(savedInstanceState.getParcelable(LCFG_LIST));
        }
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Maps a menu id to an action on the fields set by populateMenu or onContextItemSelected. It
     * returns false for unknown ids, and for refresh when no activity is attached. For example,
     * label_list_active opens the state dialog from state 0 to 1, while label_list_close keeps the
     * row's listState as the source and targets 0.
     */
    private boolean handleMenuItem(MenuItem item) {
        StoreLabelChoose activity = (StoreLabelChoose)getActivity();
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.label_choose_refresh:
                if (activity != null)
                    activity.applySearchFilter();
                else
                    handled = false;
                break;
            case R.id.label_list_active:
                this.onAddStateSelected(labelId, 0, 1);
                break;
            case R.id.label_list_close:
                this.onAddStateSelected(labelId, listState, 0);
                break;
            case R.id.label_list_shuttle:
                this.onAddStateSelected(labelId, 1, 2);
                break;
            case R.id.label_list_copy:
                this.showLabelChooser(5);
                break;
            case R.id.label_list_edit:
                // The edit item opens the detail fragment through onDeleteSelected.
                this.onDeleteSelected(labelId);
                break;
            case R.id.label_list_new:
                // Only labelId matters here; onActionChosen ignores the other arguments.
                this.onActionChosen(0, 0, 0, labelId);
                break;
            case R.id.label_list_delete:
                this.showLabelChooser(4);
                break;
            default:
                handled = false;
        }

        return handled;

    } // handleMenuItem

    @Override
    public void populateMenu(Menu menu, StoreRowHolder rowHolder) {
        Context context = getContext();
        DatabaseSession dbSession = new DatabaseSession(context);
        // The row supplies the label and, through its thumbnail position, the state that drives
        // the switch below and later dialogs.
        labelId = rowHolder.boundStoreId;
        long infoId = ShoppingLabel.getInfoIdForLabel(dbSession, labelId);
        listState = rowHolder.thumbnailHolder.getPosition();
        boolean moveAllowed = Prefs.FeatureFlag.RSS_IN_BASKET_ALLOWED.isEnabled(context);
        MenuItem addItem = menu.findItem(R.id.label_list_new);
        addItem.setVisible(true);
        MenuItem notImpl = menu.findItem(R.id.label_list_archive);
        notImpl.setVisible(false);
        MenuItem move = menu.findItem(R.id.label_list_shuttle);
        MenuItem delListOrActive = menu.findItem(R.id.label_list_active);
        MenuItem closeOrCloseAll = menu.findItem(R.id.label_list_close);
        // A slot counts only if it is present and non-empty; copy is shown only when the second
        // slot has items.
        boolean twoOrMoreLists = rowHolder.secondSlot != null && rowHolder.secondSlot.itemCount > 0;
        menu.findItem(R.id.label_list_copy).setVisible(twoOrMoreLists);
        boolean threeOrMoreLists = rowHolder.thirdSlot != null && rowHolder.thirdSlot.itemCount > 0;
        MenuItem closeOrBlank = menu.findItem(R.id.label_list_edit);
        // States 0, 1 and 2 decide which state items are shown; any other value leaves them as
        // inflated.
        switch (listState) {
            case 0:
                move.setVisible(false);
                delListOrActive.setVisible(true);
                delListOrActive.setEnabled(threeOrMoreLists);
                closeOrCloseAll.setVisible(false);
                break;
            case 1:
                move.setVisible(moveAllowed);
                delListOrActive.setVisible(true);
                delListOrActive.setEnabled(threeOrMoreLists);
                closeOrCloseAll.setVisible(true);
                break;
            case 2:
                move.setVisible(true);
                move.setEnabled(twoOrMoreLists);
                delListOrActive.setVisible(false);
                closeOrCloseAll.setVisible(true);
                break;
        }
        // The edit item is hidden when the info-buttons flag is on; otherwise it is shown only for
        // labels with an info record.
        if (Prefs.FeatureFlag.RSS_INFO_BUTTONS_STORE.isEnabled(context))
            closeOrBlank.setVisible(false);
        else
            closeOrBlank.setVisible(infoId != 0);
        // Each item gets its own listener bound to that item, which runs handleMenuItem and always
        // reports the click as consumed.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            @SuppressWarnings("Convert2Lambda")
            MenuItem.OnMenuItemClickListener menuClickListener = new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    handleMenuItemClick(mi, item);
                    return true;
                }
            };
            mi.setOnMenuItemClickListener(menuClickListener);
        }
    }

    @Override
    public long[] findMatchingIds(String combined) {
        if (itemAdapter != null) {
            final int count = itemAdapter.getItemCount();
            if (count > 0) {
                String filterString = combined.trim().toLowerCase(Locale.getDefault());
                if (filterString.length() > 0) {
                    DatabaseSession dbSession = new DatabaseSession(getContext());
                    // Sized for the case where every row matches, then trimmed to the number
                    // found.
                    long[] matchingIds = new long[count];
                    int found = 0;
                    for (int i = 0; i < count; i++) {
                        long id = itemAdapter.getItemId(i);
                        // Every row loads its label through one shared session.
                        ShoppingLabel label = new ShoppingLabel(dbSession, id);
                        if (!label.getName().toLowerCase().contains(filterString)) {
                            long infoId = label.getInfoId();
                            // A label whose name misses and that has no info record is
                            // skipped.
                            if (infoId == 0) {
                                continue;
                            }
                            ItemInfoRecord infoRecord = new ItemInfoRecord(dbSession, null, infoId);
                            if (!infoRecord.getText().toLowerCase(Locale.getDefault()).contains(filterString))
                                continue;
                        }
                        matchingIds[found++] = id;
                    }
                    return found > 0 ? Arrays.copyOf(matchingIds, found) : null;
                }
            }
        }

        return null;
    }

    @Override
    public long getStoreId() {
        if (labelId != 0)
            return labelId;
        labelId = Prefs.FeatureFlag.RSS_LABEL_ID.getLong(recyclerView.getContext());
        return labelId;
    }

    @Override
    public void setListSaved(boolean save) {
        if (save) {
            savedListState = recyclerView.saveState();
        } else if (savedListState != null) {
            recyclerView.restoreState(savedListState);
            savedListState = null;
        }
    }

    @Override
    public StoreLabelChoose getChooser() {
        if (getActivity() instanceof StoreLabelChoose)
            return (StoreLabelChoose)getActivity();
        return null;
    }

    @Override
    public rShoppingRecyclerView getRecyclerView() {
        return recyclerView;
    }

    private boolean handleMenuItemClick(MenuItem mItem, MenuItem secondMItem) {
        // The second item is ignored, and the click always counts as handled, even for ids that
        // handleMenuItem does not know.
        handleMenuItem(mItem);
        return true;
    }

    @Override
    public void setActive(boolean isActive) {
        // While this page is active, swiping in the pager is turned off; it is turned back on when
        // the page is not active.
        FragmentActivity activity = this.getActivity();
        if (activity instanceof StoreLabelChoose) {
            ((androidx.viewpager2.widget.ViewPager2) activity.findViewById(R.id.li_list_pager)).setUserInputEnabled(!isActive);
        }
    }

    // The dialog code is also passed on as the dialog's request code
    private void showLabelChooser(int to_state) {
        // Codes 1 to 5 each pick a dialog and pass the same code in as its request code; any other
        // code shows nothing.
        Context context = getContext();
        DialogFragment fragment;
        switch (to_state) {
            case 1:
                fragment = LabelStateDialog.newInstance(context, to_state, labelId, listState, listOption);
                break;
            case 2:
                fragment = ItemStateChangeDialog.newInstance(context, to_state, labelId, false, listState, listOption);
                break;
            case 3:
                fragment = ItemDetailFragment.newInstance(to_state, 0, 0, labelId);
                break;
            case 4:
                fragment = LabelDeleteDialog.newInstance(context, to_state, labelId);
                break;
            case 5:
                fragment = ShareListDialog.newInstance(context, to_state, 0, labelId);
                break;
            default:
                fragment = null;
                break;
        }

        // Showing through the child manager makes this fragment the dialog's parent fragment, and
        // the tag carries the code, such as LabelChooseFragment.4.
        if (fragment != null)
            fragment.show(this.getChildFragmentManager(), "LabelChooseFragment." + Integer.toString(to_state));
    }
}
