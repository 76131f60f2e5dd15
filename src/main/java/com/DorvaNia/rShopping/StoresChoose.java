/*
 * Lets the user choose which stores carry one item, and set its price, aisle and priority at each
 * store, then hands the choice back to the caller. onCreate reads the item id, quantity, title and
 * stores from the launching intent, or from saved state after recreation, then builds the toolbar
 * menu and a RecyclerView whose rows come from a StoreSearchAdapter cursor filtered by the
 * ListController search bar. The checked stores live in storeItems, which rows, menu actions, the
 * details dialog and the store editor result all change, with listController.applyFilter() or
 * notifyDataSetChanged() redrawing afterwards. Observers registered in onResume and removed in
 * onPause reload the list when the item or the store table changes. finishWithResult returns
 * RESULT_OK, while finishing without it passes through onConfirmed(2) and returns RESULT_CANCELED.
 */
package com.DorvaNia.rShopping;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * This activity allows a user to choose the stores that carry an item. The selection is
 * returned to the caller through the finish menu action; leaving any other way while the
 * activity is finishing cancels the changes.
 */
public class StoresChoose extends androidx.appcompat.app.AppCompatActivity implements ShoppingItem.ItemListener,
        ConfirmDialogFragment.ConfirmListener, ListController.KeyboardListener,
        ShoppingItemDialog.ItemUpdateListener {

    /**
     * Database session shared by the item loader, both adapters and the row holders; its resolver
     * and uuid also choose the store table URI that storeObserver watches.
     */
    private DatabaseSession resolverHelper;
    private ListController listController;
    /**
     * Created once, in the first onResume, then reused; it is registered only between onResume and
     * onPause.
     */
    private ContentObserver storeObserver;

    private StoreListAdapter storeAdapter;
    private Toolbar toolbar;
    /**
     * Checked stores and per-store details for the item; saved under SC.stores, returned as
     * SCIE_STORES, and replaced whole when stores change, carrying over the checked ids.
     */
    private StoreItemList storeItems;
    private String itemTitle;

    RecyclerView storeList;
    BobbingActionButton addButton;

    /**
     * storeId, storeName and selectedStoreInfo describe the store whose row last opened the
     * details dialog; storeId 0 means none yet.
     */
    private long itemId, storeId;
    private double quantity;
    private String units, storeName;
    /**
     * Set by finishWithResult before finish() so that onPause does not turn the exit into a
     * cancel.
     */
    private boolean resultSent;
    private MenuItem clearAllItem, selectAllItem;
    private ItemStoreEntry selectedStoreInfo;
    private ShoppingItem itemLoader;

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts; results go to onStoreEditResult.
     */
    private final androidx.activity.result.ActivityResultLauncher editStoreLauncher
            = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> onStoreEditResult((androidx.activity.result.ActivityResult) result));

    /**
     * Dialog 2 is the confirmation shown from the navigation button; confirming it cancels.
     */
    @Override public void onConfirmed(final int dialogId) {
        if (dialogId == 2) {
            setResult(RESULT_CANCELED, null);
            Toast.makeText(this, R.string.item_changes_canceled,
                    Toast.LENGTH_SHORT).show();
            // finish() here also hides the keyboard and plays the slide-out transition.
            finish();
        }
    }

    /**
     * ItemListener implementation
     */
    @Override public void onItemChanged(final ShoppingItem artifact, final int updateFlags) {

        // Flag 0x10 wins over flag 2, so 0x12 finishes without reloading; since resultSent stays
        // false, onPause then reports the changes as canceled. Flag 2 alone rebuilds storeItems
        // with the currently checked ids and refilters.
        if ((updateFlags & 0x10) != 0) {
            finish();
            return;

        } else if ((updateFlags & 2) != 0) {
            // Stores have changed: reload the selection
            storeItems = new StoreItemList(resolverHelper,
                    storeItems.getCheckedIds(storeId), itemId);
            listController.applyFilter();
        }
    }

    @Override public void finish() {
        KeyboardUtils.hideKeyboard(this, getCurrentFocus());
        super.finish();

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override public void onSlide(final float slideOffset) {}

    /**
     * Updates the titles of the selection menu items.
     */
    @Override public void onToggled(final boolean checkValue, final boolean isControl,
                                    final int position) {
        // Returns until both menu items exist. Only the select-all title changes with checkValue;
        // the clear title is the same in both cases.
        if (clearAllItem == null || selectAllItem == null) return;
        if (!checkValue) {
            selectAllItem.setTitle(R.string.action_title_select_all_stores);
            clearAllItem.setTitle(R.string.action_title_unselect_all_stores);
        } else {
            selectAllItem.setTitle(R.string.action_title_all_stores_are_selected);
            clearAllItem.setTitle(R.string.action_title_unselect_all_stores);
        }
    }

    /**
     * Allows a user to check all of the stores in the list, or clear them all.
     *
     * @param isChecked true to check every listed store, false to clear them
     * @return a click listener which carries out the change
     */
    private MenuItem.OnMenuItemClickListener selectionListener(final boolean isChecked) {

        // Walks each row of the current cursor, so only stores matching the present search text
        // are checked or cleared. A null or empty cursor changes nothing, yet the click still
        // counts as handled.
        return item -> {
            final Cursor cursor = storeAdapter.currentCursor();
            // The cast holds because getFilter returns the adapter's StoreSearchAdapter, which
            // supplies the store id column index.
            final int columnIndex = ((StoreSearchAdapter) storeAdapter
                    .getFilter()).storeIdColumn;

            if (cursor != null && cursor.moveToFirst()) {
                do
                    storeItems.setItemChecked(cursor.getLong(
                            columnIndex), isChecked);
                while (cursor.moveToNext());
                storeAdapter.notifyDataSetChanged();
            }
            return true;
        };
    }

    @Override public void onCreate(final Bundle savedInstanceState) {

        // The theme is applied before super.onCreate and setContentView, the point where an
        // activity theme must be set to reach its views; the colors are used for the toolbar text
        // below.
        final ThemeColors colors = ThemeColors.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stores_choose);

        resolverHelper = new DatabaseSession(this);
        final Bundle bundle = getIntent().getExtras();

        // Without extras there is no item to choose for, so the activity finishes before any view
        // is touched.
        if (bundle == null) {
            finish();
            return;

        } else try {
            // A missing item id reads as 0, meaning no item; -1 is the misc entry. A missing, zero
            // or negative quantity becomes 1.
            itemId = bundle.getLong("SCI_ITEM_ID");
            if ((quantity = bundle.getDouble(
                    "SCI_QUANTITY")) <= 0) quantity = 1;

            itemTitle = bundle.getString(
                    "SCI_TITLE");
        } catch (final NullPointerException ignored) { finish(); }

        // Any nonzero id, -1 included, gets a ShoppingItem loader; its observers are registered in
        // onResume.
        if (itemId != 0) itemLoader = new ShoppingItem(
                resolverHelper, itemId, 0L);

        // Title order: the SCI_TITLE extra, then the misc label for -1, then the loaded item name,
        // then the no-item label. For example itemId 0 without a title shows the no-item label.
        if (itemTitle == null) {

            if (itemId == -1) itemTitle =
                    getString(R.string.stores_choose_label_misc);

            else if (itemId != 0)
                itemTitle = itemLoader.getName();
        }

        if (itemTitle == null) itemTitle =
                getString(R.string.stores_choose_label_no_item);

        /**
         * The toolbar title shows the item and its quantity.
         */
        toolbar = findViewById(R.id.toolbar);

        // Exactly 1 picks the singular string. Both strings carry [item] and [quantity], e.g.
        // quantity 2.5 is formatted by Amount.formatOrOne and substituted.
        final int toolbarTitleId = quantity == 1
                ? R.string.stores_choose_toolbar_label_single
                : R.string.stores_choose_toolbar_label;

        final String localized = getString(toolbarTitleId);
        toolbar.setTitle(localized.replace("[item]", itemTitle)
                .replace("[quantity]", new Amount(
                        quantity).formatOrOne(this)));

        toolbar.setSubtitle(bundle.getInt(
                "SCI_HELP_TEXT"));

        /**
         * Apply the theme colors.
         */
        toolbar.setTitleTextColor(colors.primaryTextColor);
        toolbar.setSubtitleTextColor(colors.secondaryTextColor);
        // Passing null makes onPrepareOptionsMenu fill toolbar.getMenu() and attach the menu
        // listeners now.
        onPrepareOptionsMenu(null);

        // The navigation button asks for confirmation through dialog 2 instead of leaving at once.
        toolbar.setNavigationOnClickListener(new DebouncedClickListener() {
            @Override public void onClick(final View v) {
                super.onClick(v);
                showPicker(2);
            }
        });

        // After recreation the saved bundle holds the user's edits, so the intent's stores and
        // override values are read only on first creation. selectedStoreInfo is restored only for
        // a real store and a non-misc item.
        if (savedInstanceState != null) {

            storeId = savedInstanceState.getLong("SC.store_id");
            storeName = savedInstanceState.getString("SC.store_name");
            quantity = savedInstanceState.getDouble("SC.quantity");
            units = savedInstanceState.getString("SC.units");

            storeItems = savedInstanceState.getParcelable("SC.stores");
            if (storeId != 0 && itemId != -1 && storeItems != null)
                selectedStoreInfo = storeItems.getItem(storeId);

        } else {

            /**
             * Default selected stores, used only when no store list was passed in.
             */
            units = bundle.getString("SCI_UNITS");
            final long[] defaultSelectedIds = bundle.getLongArray("SCI_DEFAULT_SELECTED");

            // A store list passed by the caller wins; otherwise one is built from the database
            // with the default selected ids, which may be null.
            if ((storeItems = bundle.getParcelable("SCI_STORES")) == null)
                storeItems = new StoreItemList(resolverHelper, defaultSelectedIds, itemId);

            // A nonzero override store id has the caller's price, aisle and priority written into
            // its entry.
            final long overrideId = bundle.getLong("SCI_OVERRIDE_STORE_ID");
            if (overrideId != 0) storeItems.updateItem(overrideId, bundle.getFloat(
                    "SCI_OVERRIDE_PRICE"), bundle.getString("SCI_OVERRIDE_AISLE"),
                    bundle.getInt("SCI_OVERRIDE_PRIORITY"));

        } storeList = findViewById(R.id.storeList);

        final LinearLayoutManager storeListManager = new LinearLayoutManager(this);
        storeListManager.setOrientation(RecyclerView.VERTICAL);

        storeList.setLayoutManager(storeListManager);
        addButton = findViewById(R.id.addStore);

        /**
         * Item id -1 has no add button; a hint is shown in its place.
         */
        if (itemId == -1) {
            // The misc entry cannot add stores, so the add button is replaced by the hint.
            addButton.setVisibility(View.GONE);
            findViewById(R.id.hint).setVisibility(View.VISIBLE);

        } else {
            // The add button reacts to list scrolling and opens the store editor.
            storeList.addOnScrollListener(addButton.getScrollListener());

            addButton.setOnClickListener(new DebouncedClickListener() {
                @Override public void onClick(final View v) {
                    super.onClick(v);
                    openStoreEditor();
                }
            });
        }
        // Built with savedInstanceState so the search bar can restore itself; it is also
        // registered below as the back-press callback.
        listController = new ListController(findViewById(R.id.animatedSearch),
                SearchViews.SearchScope.ST_STORE_LABEL, true, savedInstanceState, this);

        /**
         * Hook up the list with its data and the search bar.
         */
        storeList.setAdapter(storeAdapter = new StoreListAdapter(
                findViewById(R.id.searchView)));
        // Registering the adapter lets search text changes filter its rows.
        listController.addFilterable(storeAdapter);

        // Back presses go through the ListController, bound to this activity's lifecycle.
        getOnBackPressedDispatcher().addCallback(this, listController);
    }

    @Override public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.base, menu);
        selectAllItem = menu.findItem(R.id.action_title_select_stores);
        clearAllItem = menu.findItem(R.id.action_title_select_all_stores);
        return true;
    }

    @Override protected void onPause() {
        // Busy is cleared on pause and set again in onResume.
        ShortcutRefresher.markBusy(this, false);
        super.onPause();

        // Both observers are dropped while paused and registered again in onResume.
        if (itemLoader != null) itemLoader.unregisterObservers();
        if (storeObserver != null) resolverHelper.resolver
                .unregisterContentObserver(storeObserver);

        // Leaving without a result cancels the changes
        if (!resultSent && isFinishing()) onConfirmed(2);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {

        /**
         * The toolbar menu is inflated here when it is still empty.
         */
        if (menu == null) menu = toolbar.getMenu();
        // Inflates only into an empty menu; listeners are attached on every call, so selectAllItem
        // and clearAllItem must already be found.
        if (menu.size() == 0) onCreateOptionsMenu(menu);

        menu.findItem(R.id.action_search).setOnMenuItemClickListener(item -> onSearchMenuClick(item));
        menu.findItem(R.id.action_finish).setOnMenuItemClickListener(item -> onFinishMenuClick(item));
        selectAllItem.setOnMenuItemClickListener(selectionListener(true));
        clearAllItem.setOnMenuItemClickListener(selectionListener(false));
        return true;
    }

    @Override protected void onResume() {
        ShortcutRefresher.markBusy(this, true);
        super.onResume();

        // The no-argument Handler uses the calling thread's looper, the main thread in onResume,
        // so item change callbacks arrive there.
        final Handler mutant = new Handler();
        if (itemLoader != null) itemLoader.registerObservers(
                mutant, this);

        // On each throttled change the store count in the database is compared with the adapter's
        // row count, the rows of its current cursor; when they differ the selection and adapter
        // are rebuilt.
        if (storeObserver == null) storeObserver = new BackoffContentObserver() {
            @Override void onThrottledChange() {
                // The number of stores changed: rebuild the selection and the adapter
                if (StoreRecord.countStores(resolverHelper) != storeAdapter.getItemCount()) {

                    storeItems = new StoreItemList(resolverHelper, storeItems.getCheckedIds(
                            storeId), itemId);

                    // The old adapter is removed from the controller before the new one replaces
                    // it, so filtering only reaches the attached adapter.
                    listController.removeFilterable(storeAdapter);
                    storeList.setAdapter(storeAdapter = new StoreListAdapter(
                            findViewById(R.id.searchView)));
                    listController.addFilterable(storeAdapter);
                }
            }
        };
        // notifyForDescendants is true, so changes to URIs below the store URI also trigger the
        // observer.
        resolverHelper.resolver.registerContentObserver(StoreTableHandler
                .storeUri(resolverHelper.uuid), true, storeObserver);
    }

    @Override protected void onSaveInstanceState(final Bundle outState) {

        // The search cursor is closed before saving state.
        if (storeAdapter != null)
            storeAdapter.releaseCursor();

        if (storeItems != null)
            outState.putParcelable("SC.stores", storeItems);

        // storeId is saved only when nonzero; getLong reads a missing key back as 0, so restore
        // gives the same value.
        if (storeId != 0)
            outState.putLong("SC.store_id",
                    storeId);

        if (storeName != null)
            outState.putString("SC.store_name",
                    storeName);

        outState.putDouble("SC.quantity",
                quantity);

        outState.putString("SC.units", units);
        SearchViews.saveState(outState, listController);

        super.onSaveInstanceState(outState);
    }

    @Override public boolean onSearchRequested() {
        SearchViews.toggle(listController);
        return true;
    }

    /**
     * Every startActivity call goes through launchIntent for the slide transition and to ignore a
     * missing target activity.
     */
    @Override public void startActivity(final Intent intent) {
        launchIntent(intent, null);
    }

    @Override public void onEditorDone() {}

    /**
     * Shows the item details dialog for the selected store (1) or the confirmation dialog (2).
     *
     * @param defaultChoice which dialog to show
     */
    private void showPicker(final int defaultChoice) {

        final androidx.fragment.app.DialogFragment picker;
        switch (defaultChoice) {

            case 1:

                // Case 1 reads selectedStoreInfo, which onAisleEdited sets before calling with 1.
                picker = ShoppingItemDialog.newInstance(
                        itemTitle, quantity, units, storeId, storeName,
                        selectedStoreInfo.price, selectedStoreInfo.aisle,
                        selectedStoreInfo.priority);
                break;

            case 2:
                picker = ConfirmDialogFragment.newInstance(this, defaultChoice);
                break;

            default:
                picker = null;
        }
        // Fragment tags are StoresChoose1 or StoresChoose2; an unknown choice shows nothing.
        if (picker != null)
            picker.show(getSupportFragmentManager(), "StoresChoose"
                    .concat(Integer.toString(defaultChoice)));
    }

    /**
     * Perform the intent to launch the new activity.
     *
     * @param intent input
     * @param launcher launcher to use, or null to call the plain {@code startActivity}
     */
    private void launchIntent(final Intent intent, final androidx.activity.result.ActivityResultLauncher launcher) {
        try {
            // If no activity matches, ActivityNotFoundException skips the transition too and
            // nothing is shown.
            if (launcher != null) launcher.launch(intent);
            else super.startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        } catch (final ActivityNotFoundException ignored) {}
    }

    private class StoreListAdapter extends RecyclerView.Adapter
            implements Filterable, StoreViewHolder.RowCallbacks, DoneCallback {

        private final LayoutInflater inflater;
        private final StoreSearchAdapter searchAdapter;

        StoreListAdapter(final TextView emptyView) {

            searchAdapter = new StoreSearchAdapter(
                    resolverHelper, emptyView, null, this);
            inflater = getLayoutInflater();
            // Stable ids come from getItemId, the store id of each row.
            setHasStableIds(true);
        }

        /**
         * Closes the search adapter's cursor.
         */
        void releaseCursor() {
            searchAdapter.close();
        }

        /**
         * @return {@link #searchAdapter}'s current cursor
         */
        Cursor currentCursor() {
            return searchAdapter.getCursor();
        }

        /**
         * A store row asks to edit the item's details at that store.
         */
        @Override public void onAisleEdited(final long storeId,
                                            final String storeName, final ItemStoreEntry selectedStore) {

            // The row's store becomes the current one; onItemUpdated later writes into this same
            // selectedStore object.
            StoresChoose.this.storeId = storeId;
            StoresChoose.this.storeName = storeName;
            StoresChoose.this.selectedStoreInfo = selectedStore;

            showPicker(1);
        }

        @Override public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder,
                                final int position) {
            bindHolder((StoreViewHolder) viewHolder, position);
        }

        @Override public StoreViewHolder onCreateViewHolder(
                final ViewGroup parent, final int viewType) {

            final View storeView =
                    inflater.inflate(R.layout.list_row_store, parent, false);

            return new StoreViewHolder(
                    resolverHelper, storeView, itemId, this);
        }

        /**
         * Binds the row at the given position of the current cursor.
         */
        public void bindHolder(final StoreViewHolder item, final int position) {
            item.bind(currentCursor(), position,
                    listController);
        }

        /**
         * The stable id of a row is its store id, or 0 if it can't be read.
         */
        @Override public long getItemId(final int position) {

            final Cursor cursor = searchAdapter.getCursor();
            // getColumnIndex gives -1 when the column is absent and moveToPosition fails past the
            // end; either way the id is 0.
            final int idColumnIndex = cursor != null ? cursor
                    .getColumnIndex("store_id") : -1;

            if (cursor != null && cursor.moveToPosition(
                    position) && idColumnIndex >= 0)
                return cursor.getLong(idColumnIndex);

            else return 0;
        }

        /**
         * Return the total number of stores found.
         */
        @Override public int getItemCount() {
            final Cursor cursor = searchAdapter.getCursor();
            return cursor != null
                    ? cursor.getCount() : 0;
        }

        @Override public StoreItemList getItemDao() {
            return storeItems;
        }

        @Override public Filter getFilter() {
            return searchAdapter;
        }

        @Override public double getQuantity() {
            return quantity;
        }

        @Override public String getUnits() {
            return units;
        }

        @Override public void onDone() {
            notifyDataSetChanged();
        }

        @Override
        protected void finalize() throws Throwable {
            releaseCursor();
            super.finalize();
        }
    }

    /**
     * Checks a store that was just created by the store editor.
     */
    private void onStoreEditResult(final androidx.activity.result.ActivityResult result) {
        // Only RESULT_OK with data adds a store: its id, 0 if missing, and uuid are added already
        // checked, then the list is refiltered.
        if (result.getResultCode() != RESULT_OK) return;

        final Intent intent;
        if ((intent = result.getData())
                != null) {
            storeItems.addItem(intent.getLongExtra("store_id", 0L),
                    intent.getStringExtra("store_uuid"), true);
            listController.applyFilter();
        }
    }

    private boolean onSearchMenuClick(final MenuItem item) {
        onSearchRequested();
        return true;
    }

    /**
     * @return true
     */
    private boolean onFinishMenuClick(final MenuItem item) {
        finishWithResult();
        return true;
    }

    /**
     * Returns the selected stores, quantity and units to the caller and finishes.
     */
    private void finishWithResult() {

        // The result reuses the launching intent, so its original extras go back too; extras put
        // after setResult still arrive because the same Intent object was stored.
        final Intent intent = getIntent();
        setResult(RESULT_OK, intent);
        resultSent = true;

        intent.putExtra("SCIE_STORES", storeItems);
        intent.putExtra("SCIE_QUANTITY", quantity);
        intent.putExtra("SCI_UNITS", units);
        finish();
    }

    /**
     * Starts the store editor for a new store, named after the search text if there is one.
     */
    private void openStoreEditor() {

        final Intent intent = new Intent(this, StoreEdit.class);
        intent.putExtra("store_id", 0L);

        // The name is passed only when search text exists, e.g. typing a name with no match, then
        // tapping add, opens the editor with that name.
        if (listController != null && listController.getText()
                .length() > 0) intent.putExtra("store_name",
                listController.getText());

        launchIntent(intent, editStoreLauncher);
    }

    /**
     * Applies the values returned by the item details dialog.
     */
    @Override public void onItemUpdated(final float price,
                                        final float quantity, final String units, final String aisle,
                                        final int priority) {

        // Writes straight into the entry held by storeItems; a null units value keeps the previous
        // units.
        selectedStoreInfo.price = price;
        StoresChoose.this.quantity = quantity;
        if (units != null) StoresChoose.this.units = units;

        selectedStoreInfo.aisle = aisle;
        selectedStoreInfo.priority = priority;
        listController.applyFilter();
    }
}
