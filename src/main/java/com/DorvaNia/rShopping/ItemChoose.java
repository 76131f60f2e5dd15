/*
 * An activity that lists the items of one store, one label or a search result in a ViewPager2 with
 * filter tabs, and edits a chosen item in an end-side drawer that holds an ItemEditFragment.
 * readIntentExtras sets storeId, labelId, itemId and searchQuery from the intent. loadItemData,
 * run from onStart and onNewIntent, reloads those records and registers content observers, which
 * onStop and onNewIntent unregister. Item changes such as codes, price, priority, labels and state
 * are pushed onto the UndoBar, and its callbacks keep the toolbar and editor in step. Dialogs are
 * keyed by small numeric IDs and shown one at a time. Scanner results come back through
 * pendingResultLauncher, which is set before each BarcodeScanLauncher.launchScanner call.
 */
package com.DorvaNia.rShopping;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import java.util.List;
import java.util.UUID;

public class ItemChoose extends AppCompatActivity implements ListScreen,
        UpcLookupFragment.LookupListener, BarcodeDialog.BarcodeDialogListener,
        BarcodeScanLauncher.ScannerHost,
        ItemDetailFragment.Callback, PriceEntryFragment.PriceEntryListener, CouponDialogFragment.CouponListener,
        ItemStateChangeDialog.ItemStateListener, ArrangeDialogFragment.ArrangeListener, UndoManager.UndoListener,
        ConfirmAndDeleteItemDialog.ItemDeletedListener, ItemRowHolder.ItemActionListener, ItemDeleteDialog.DeleteResultListener,
        ItemPriceDialog.OnPriceChoiceListener, QuantityEditFragment.QuantityListener, LabelPickerFragment.LabelPickerListener,
        SearchDialog.DialogListener,
        PriorityPickerFragment.PriorityListener, rShoppingRecyclerView.SwipeListener, ListController.KeyboardListener,
        ItemsSectionFragment.Listener {

    /**
     * Scanned or looked-up code waiting to be attached to an item. applyItemBarcodes and
     * onLookupResult clear it, and it survives recreation through the saved state.
     */
    private String barcode;
    private FrameLayout rootLayout;
    private Toolbar toolbar;
    private BobbingActionButton addButton;
    private BobbingActionButton secondaryAddButton;
    /**
     * startScan launches the scanner intent through this launcher, so every scan path sets it just
     * before BarcodeScanLauncher.launchScanner; while it is null, startScan does nothing.
     */
    private ActivityResultLauncher<Intent> pendingResultLauncher;
    /**
     * Nonzero when the screen shows one store. 0 means a label, a search or the all-lists view,
     * and many branches below test this to choose store or label behaviour.
     */
    private long storeId;
    /**
     * Info record watched by labelObserver; 0 means none is watched. updateTitle sets -1 when a
     * store has an address but no info record, and any nonzero value makes setMoveItemState show
     * move_item.
     */
    private long infoId;
    private StoreRecord store;
    /**
     * Label shown when storeId is 0. Positive values load a ShoppingLabel, negative values get
     * their own title in updateTitle, and reloadAfterEdit resets it to 0 when the label is gone.
     */
    private long labelId;
    private DatabaseSession session;
    private Handler handler;
    private ContentObserver storeObserver, labelObserver;
    private ShoppingLabel label;
    /**
     * True when a store is shown or no label was resolved. The title then reads as a selection,
     * and the arrange screen and dialog get label 0 instead of labelId.
     */
    private boolean labelSelector;
    private String searchQuery;
    private UndoBar undoManager;
    /**
     * The item the current dialog or editor acts on; 0 means none or a new item. Callbacks set it
     * before opening dialogs so that later results (aisle, priority, codes) apply to the right
     * item.
     */
    private long itemId;
    /**
     * Set by onStop so the next onStart re-applies the item filter; the first onStart skips this.
     */
    private boolean reloadOnStart;
    private ItemEditFragment itemListFragment;
    private ViewPager2 viewPager;
    private ChooserPagerAdapter pagerAdapter;
    private ItemChooseFilterTabs filterTabs;
    /**
     * Filter tab flags saved when the in-list item search opens while not all tabs are selected;
     * onToggled restores them on close. 0 means there is nothing to restore.
     */
    private int filterTabsState;
    private ItemFlashHelper dialogHelper;
    private View emptyView;
    private ImageView emptyImage;
    private LabelSummaryView searchBar;
    ListController itemsPanel;
    private ItemsSectionFragment slidingPanel;
    private Toast toast;
    private DrawerLayout drawerLayout;
    /**
     * Set in onSaveInstanceState; onResume passes its negation to loadLabel and then clears it, so
     * a resume right after a state save does not ask for a full reload.
     */
    private boolean returningFromPause;
    /**
     * Snapshot of the store's isLabelsInStore taken when the store editor is launched;
     * reloadAfterEdit compares it with the reloaded store to decide whether the pager needs an
     * update.
     */
    private boolean inBasket;

    /**
     * Starts disabled. The drawer listener enables it while the editor drawer is open and it is
     * restored from saved state, so back closes the drawer instead of leaving the screen.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            setDrawerOpen(false, false);
        }
    };

    /**
     * Toolbar navigation handler. It gives the same three back callbacks a chance first, and only
     * when none is enabled does it leave the screen.
     */
    private final DebouncedClickListener navClickListener = new DebouncedClickListener() {
        @Override
        public void onClick(final View view) {
            super.onClick(view);

            // Let an active panel consume the navigation click first.
            for (int i = 0; i < 3; ++i) {
                final OnBackPressedCallback callback = getBackCallback(i);

                if (callback != null && callback.isEnabled()) {
                    callback.handleOnBackPressed();
                    return;
                }
            }

            scheduleRefresh();

            // As task root, finishing would end the task, so StoreLabelChoose is started first
            // with CLEAR_TOP. super.startActivity skips this class's override, which would
            // otherwise play the forward animation.
            if (ItemChoose.this.isTaskRoot()) {
                final Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClass(ItemChoose.this, StoreLabelChoose.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ItemChoose.super.startActivity(intent);
            }

            finish();
            // The back animation replaces the default transition for the finish just requested.
            overridePendingTransition(R.anim.back_in, R.anim.back_out);
        }
    };

    /**
     * These launchers are registered as field initializers, which runs before the activity is
     * created, as registerForActivityResult requires. Each one routes its result to the named
     * handler.
     */
    private final ActivityResultLauncher<Intent> barcodeScanLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onBarcodeScanned);

    private final ActivityResultLauncher<Intent> itemPickedLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onItemPicked);

    private final ActivityResultLauncher<Intent> barcodeLookupLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onBarcodeLookup);

    private final ActivityResultLauncher<Intent> storeCodeLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onStoreCodeAdded);

    private final ActivityResultLauncher<Intent> pagerInitLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::initPager);

    private final ActivityResultLauncher<Intent> reloadLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::reloadAfterEdit);

    private final ActivityResultLauncher<Intent> arrangeLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onArrangeDone);

    private final ActivityResultLauncher<Intent> storesLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onItemInfoResult);

    /**
     * Shows make_main_item only while the editor drawer is open. Like the other menu updaters, a
     * null menu falls back to the toolbar menu. An empty menu is handed to onPrepareOptionsMenu,
     * which fills it and runs the updaters itself.
     */
    private void updateDeleteMenu(Menu menu, final boolean inItem) {
        if (menu == null) {
            menu = toolbar.getMenu();
        }
        if (menu == null) {
            return;
        }
        if (menu.size() == 0) {
            onPrepareOptionsMenu(menu);
            return;
        }

        menu.findItem(R.id.make_main_item).setVisible(inItem);
    }

    private void setBasketItemVisible(Menu menu, final boolean inItem) {
        if (menu == null) {
            menu = toolbar.getMenu();
        }
        if (menu == null) {
            return;
        }
        if (menu.size() == 0) {
            onPrepareOptionsMenu(menu);
            return;
        }

        // Hidden for an unsaved new item, so dialog 18 is reached only for items that exist in the
        // editor.
        menu.findItem(R.id.remove_item).setVisible(inItem && !itemListFragment.isNewItem());
    }

    private void updateDivideItemState(Menu menu, final boolean inItem,
                                       final boolean showHeaders) {
        if (menu == null) {
            menu = toolbar.getMenu();
        }
        if (menu == null) {
            return;
        }
        if (menu.size() == 0) {
            onPrepareOptionsMenu(menu);
            return;
        }

        // The showHeaders argument is written into the shared display setting and persisted.
        // updateMenuItems passes the current value, so only the toggle in onOptionsItemSelected
        // and onArrangeResult actually change it.
        final MenuItem turnRowHeaders = menu.findItem(R.id.turn_row_headers);
        final Prefs.FeatureFlag itemDividers = Prefs.FeatureFlag.RSS_ITEM_DIVIDERS;
        ItemDisplayPrefs.showDividers = showHeaders;
        itemDividers.put(this, showHeaders).apply();
        // The title is updated 300 ms later from the shared setting, not from showHeaders, so it
        // reflects whatever value is current at that moment.
        handler.postDelayed(() -> updateDivideTitle(turnRowHeaders), 300);
        // Visible only outside the drawer, when the adapter reports headers, and either in the
        // all-lists view or with the move-button flag off.
        turnRowHeaders.setVisible(
                ((storeId == 0) || (!Prefs.FeatureFlag.RSS_MOVE_BUTTON_ITEM.isEnabled(this))) &&
                        (!inItem) &&
                        HeaderedCursorAdapter.hasHeaders(session, storeId,
                                labelId));
    }

    private void setMoveItemState(Menu menu, final boolean inItem) {
        if (menu == null) {
            menu = toolbar.getMenu();
        }
        if (menu == null) {
            return;
        }
        if (menu.size() == 0) {
            onPrepareOptionsMenu(menu);
            return;
        }

        final MenuItem moveItem = menu.findItem(R.id.move_item);

        // infoId is also nonzero when updateTitle marked an address-only store with -1, so such
        // stores still get the entry. The title says label for a store and list otherwise.
        if ((!inItem) && (infoId != 0)) {
            moveItem.setVisible(true);

            if (storeId != 0) {
                moveItem.setTitle(R.string.move_to_label_item);
            } else {
                moveItem.setTitle(R.string.move_to_list_item);
            }
        } else {
            moveItem.setVisible(false);
        }
    }

    private void setPriceItemState(Menu menu, final ShoppingItem item, final boolean inItem) {
        if (menu == null) {
            menu = toolbar.getMenu();
        }
        if (menu == null) {
            return;
        }
        if (menu.size() == 0) {
            onPrepareOptionsMenu(menu);
            return;
        }

        final MenuItem priceItem = menu.findItem(R.id.current_item);
        priceItem.setVisible(!inItem);
        // Disabled while no item is selected; item may then be null and is dereferenced only when
        // itemId is nonzero.
        priceItem.setEnabled(itemId != 0);

        if (itemId != 0) {
            priceItem.setTitle(item.getName());
        }
    }

    private void setPriceItemStateFor(Menu menu, Boolean inItem) {
        // Builds the item with store 0 only for its name; for itemId 0 it passes null, which
        // setPriceItemState never reads in that case.
        setPriceItemState(menu, (itemId == 0) ? null : new ShoppingItem(session, itemId, 0), inItem);
    }

    private void updateMenuItems(Menu menu, boolean inItem) {
        if (menu == null) {
            menu = toolbar.getMenu();
        }
        if (menu == null) {
            return;
        }
        if (menu.size() == 0) {
            onPrepareOptionsMenu(menu);
            return;
        }

        // Applies every drawer-dependent entry with the same inItem flag. setTitleItemState gets a
        // null sort flag so the sort title stays as it is and only its visibility changes.
        setPriceItemStateFor(menu, inItem);
        setMoveItemState(menu, inItem);
        updateDivideItemState(menu, inItem, ItemDisplayPrefs.showDividers);
        updateRefreshMenu(menu);
        updateDeleteMenu(menu, inItem);
        setBasketItemVisible(menu, inItem);
        setSearchItemsState(menu, inItem);
        setEditItemVisible(menu, inItem);
        setTitleItemState(menu, null, inItem);
    }

    private void setSearchItemsState(Menu menu, final boolean inItem) {
        if (menu == null) {
            menu = toolbar.getMenu();
        }
        if (menu == null) {
            return;
        }
        if (menu.size() == 0) {
            onPrepareOptionsMenu(menu);
            return;
        }

        // With the search-here flag on, search_items is hidden in the drawer; without it, it stays
        // visible but disabled.
        final boolean searchPanel =
                Prefs.FeatureFlag.RSS_ITEMS_SEARCH_HERE.isEnabled(this);

        if (!searchPanel) {
            menu.findItem(R.id.search_items).setEnabled(!inItem);
        } else {
            menu.findItem(R.id.search_items).setVisible(!inItem);
        }

        // Unless the search-button flag is on, search_start and search_icon swap. For example,
        // with search-here on and the drawer open, search_start is shown and search_icon is
        // hidden; in every other case search_icon shows.
        if (!Prefs.FeatureFlag.RSS_ITEMS_SEARCH_BUTTON.isEnabled(this)) {
            final boolean itemSearch = searchPanel && inItem;
            menu.findItem(R.id.search_start).setVisible(itemSearch);
            menu.findItem(R.id.search_icon).setVisible(!itemSearch);
        } else {
            menu.findItem(R.id.search_start).setVisible(false);
            menu.findItem(R.id.search_icon).setVisible(true);
        }
    }

    private void updateSortLabels(final Menu menu) {
        // Passes the current filter state, so the sort entry's title follows the tabs without
        // touching its visibility.
        setTitleItemState(menu, isFilterShown(null), null);
    }

    private void setTitleItemState(
            Menu menu, final Boolean alphaOrder, final Boolean inItem) {
        if (menu == null) {
            menu = toolbar.getMenu();
        }
        if (menu == null) {
            return;
        }
        if (menu.size() == 0) {
            onPrepareOptionsMenu(menu);
            return;
        }

        final MenuItem alphaItem = menu.findItem(R.id.sort_alpha);

        // A null alphaOrder leaves the title as is. true means the filter tabs are shown, so the
        // entry offers to hide them.
        if (alphaOrder != null) {
            if (alphaOrder) {
                alphaItem.setTitle(R.string.sort_default);
            } else {
                alphaItem.setTitle(R.string.sort_alpha);
            }
        }

        if (inItem != null) {
            alphaItem.setVisible(!inItem);
        }
    }

    private void updateStoreItemTitle(Menu menu) {
        if (menu == null) {
            menu = toolbar.getMenu();
        }
        if (menu == null) {
            return;
        }
        if (menu.size() == 0) {
            onPrepareOptionsMenu(menu);
            return;
        }

        final MenuItem saveItem = menu.findItem(R.id.save_item);

        // The [type] placeholder is replaced with the description of the newest undo record, so
        // the entry names what an undo would revert; with nothing to undo the plain title is used.
        if ((undoManager != null) && undoManager.canUndo()) {
            saveItem.setTitle((getString(R.string.save_type)).replace("[type]",
                    undoManager.getTopDescription(this)));
        } else {
            saveItem.setTitle(getString(R.string.save_item));
        }
    }

    /**
     * With confirmLabel, ItemUpdate is opened so the user can pick or create an item for the
     * pending barcode, and the result comes back in onItemPicked. Without it, the barcode is
     * attached directly to itemId or to a new item.
     */
    private void openItemEditor(final int messageId, final boolean confirmLabel) {
        if (confirmLabel) {
            final Intent intent = new Intent();
            intent.setClass(this, ItemUpdate.class);
            intent.putExtra("IUI_BARCODE", barcode);
            intent.setAction(Intent.ACTION_INSERT_OR_EDIT);
            intent.putExtra("IUI_MESSAGE", messageId);
            launchIntent(intent, itemPickedLauncher);
        } else {
            if (barcode == null) {
                return;
            }
            barcode = barcode.trim();
            if (barcode.isEmpty()) {
                return;
            }
            // While the editor is open the code goes into the form instead of being saved, so it
            // follows whatever the user saves there.
            if (isDrawerOpen()) {
                itemListFragment.appendCode(barcode);
            }
            else {
                ShoppingItem item;
                if (itemId == 0) {
                    // The store is taken from the editor, then this screen's store, then the top
                    // store. If all three are 0 it returns and leaves barcode set.
                    long storeId = itemListFragment != null ? itemListFragment.getStoreId() : 0;
                    if (storeId == 0) {
                        storeId = this.storeId != 0 ? this.storeId :
                                StoreRecord.getTopStoreId(session);
                    }
                    if (storeId == 0) {
                        return;
                    }
                    item = new ShoppingItem(session, storeId, barcode);
                } else {
                    // Reopens the selected item under the store found for it from this screen's
                    // store, so the code change lands on the right item-store pair.
                    item = new ShoppingItem(session, itemId, new ShoppingItem(session, itemId, 0)
                            .findStoreId(storeId));
                }
                applyItemBarcodes(item);
            }
        }
    }

    /**
     * Fixed priority order for back handling. onCreate registers them from 2 down to 0, and
     * OnBackPressedDispatcher tries the latest added enabled callback first, so system back
     * follows the same order as the navigation click.
     */
    private OnBackPressedCallback getBackCallback(int index) {
        switch (index) {
            case 0:
                return slidingPanel;

            case 1:
                return backCallback;

            case 2:
                return itemsPanel;

            default:
                return null;
        }
    }

    /**
     * Adds the pending barcode to the item's comma-separated codes unless it is already there, as
     * an undoable change. For example, "111, 222" plus "333" gives "111, 222, 333", and a blank
     * list gives "333". It expects barcode to be set and clears it in every case.
     */
    private void applyItemBarcodes(ShoppingItem item) {
        String originalBarcodes = item.getCodes();
        if ((originalBarcodes == null) || (!containsCode(originalBarcodes, barcode))) {
            if ((originalBarcodes != null) && !(originalBarcodes = originalBarcodes.trim()).isEmpty()) {
                originalBarcodes = originalBarcodes.concat(", ").concat(barcode);
            } else {
                originalBarcodes = barcode;
            }

            undoManager.push(this, item, false, ItemUndoRecord.ChangeType.ICUET_CODES,
                    originalBarcodes);
        }
        barcode = null;
    }

    /**
     * Splits on commas and compares trimmed parts, so "111, 222" contains " 222 " but not "22".
     * Both arguments must be non-null.
     */
    static boolean containsCode(final String codes, final String code) {
        for (final String part : codes.split(",")) {
            if (part.trim().equals(code.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles the result of ItemUpdate when no existing item was picked.
     */
    private void handleItemUpdateResult(final int resultCode, final Intent data) {
        // Result 4 turns the pending barcode into a new item, through the online lookup dialog 9
        // when that flag is on or directly otherwise. Result 5 scans again with the same result
        // handler.
        if (resultCode == 4) {
            if (Prefs.FeatureFlag.RSS_BARCODE_SEARCH_ONLINE.isEnabled(this)) {
                showFragmentDialog(UpcLookupFragment.newInstance(barcode,
                        data != null ? data.getStringExtra("IUI_ITEM_NAME") : null), 9);
            } else {
                onLookupResult(barcode, data != null ? data.getStringExtra("IUI_ITEM_NAME") : null, null);
            }
        } else if (resultCode == 5) {
            pendingResultLauncher = itemPickedLauncher;
            BarcodeScanLauncher.launchScanner(this);
        } else if (data != null) {
            itemId = data.getLongExtra("IUI_ITEM_ID", 0);
            onConfirmed(false);
        }
    }

    private void selectItem(final long id, final boolean openDrawer) {
        // Place the item's edit UI on top.
        itemId = itemListFragment.switchItem(id);
        if (openDrawer) {
            setDrawerOpen(true, false);
        }

        if (itemId != 0) {
            showToastRes(R.string.set_main_item_toast);
        }
    }

    private void clearSelectedItem(final long id) {
        // Drops the deleted item from the undo records so that onDrawerClosed and onActionApplied
        // do not reopen it.
        itemId = 0;
        final UndoManager presenter = undoManager;

        if (presenter != null) {
            presenter.removeById(id);
        }

        setPriceItemStateFor(null, Boolean.FALSE);
    }

    /**
     * moveKeyboard true keeps the keyboard up. Otherwise, and only while the drawer is still
     * closed, the keyboard is hidden after a short delay.
     */
    private void setDrawerOpen(boolean open, boolean moveKeyboard) {
        if (open) {
            // Opening the editor ends any active section search first.
            SearchViews.deactivateAll(slidingPanel);
        }
        if ((!moveKeyboard) && (!isDrawerOpen())) {
            scheduleRefresh();
        }
        if (open && !isDrawerOpen()) {
            if (drawerLayout != null) {
                drawerLayout.openDrawer(GravityCompat.END);
            }

            final ScrollView scrollView = findViewById(R.id.scroll_view);

            if (scrollView != null) {
                // Each opening starts the editor form from the top.
                scrollView.scrollTo(0, 0);
            }
        } else if ((!open) && isDrawerOpen()) {
            if (drawerLayout != null) {
                drawerLayout.closeDrawer(GravityCompat.END);
            }
        }
    }

    private void scheduleRefresh() {
        // handler is created in onCreate, so calls made before it exists are ignored. The 120 ms
        // delay lets the current view change finish first.
        if (handler != null) {
            handler.postDelayed(() -> hideKeyboard(), 120);
        }
    }

    /**
     * Restarts through StoreLabelChoose when the intent names another database.
     */
    private boolean redirectToStoreIfNeeded(final Intent intent) {
        final String originalUuid = intent.getStringExtra("DB_UUID");
        if (originalUuid != null) {
            // The extra is removed before comparing, so a redirected intent does not redirect
            // again.
            intent.removeExtra("DB_UUID");

            // When the UUID differs from the current database, the screen is restarted through
            // StoreLabelChoose. It returns true so the caller skips its own setup.
            if (!originalUuid.equals(Prefs.FeatureFlag.RSS_DB_UUID.getString(this))) {
                session = new DatabaseSession(this, originalUuid);
                final Intent redirect = StoreLabelChoose.createRestartIntent(this, originalUuid, intent);

                finish();
                startActivity(redirect);
                return true;
            }
        }

        return false;
    }

    private void hideKeyboard() {
        KeyboardUtils.hideKeyboard(this, rootLayout);
    }

    private void setToolbarItemEnabled(final int menuItemId, final boolean enabled) {
        setMenuItemEnabled(toolbar, menuItemId, enabled);
    }

    private void updateFilterMenu(final boolean filterShown) {
        // Called 500 ms after toggleFilterTabs with the state from before the toggle, so negating
        // it gives the new state.
        setTitleItemState(null, isFilterShown(!filterShown), null);
    }

    /**
     * Does nothing when the menu or the entry is missing, so it can run before the menu is filled.
     */
    private static void setMenuItemEnabled(final Toolbar toolbar, final int menuItemId, final boolean enabled) {
        final Menu menu = toolbar.getMenu();
        if (menu == null) {
            return;
        }
        final MenuItem item = menu.findItem(menuItemId);
        if (item == null) {
            return;
        }
        item.setEnabled(enabled);
    }

    private boolean onMenuItemClick(MenuItem item) {
        // Window feature 0 is the options panel, so this reaches onOptionsItemSelected. Returning
        // false leaves the click unconsumed here.
        onMenuItemSelected(0, item);
        return false;
    }

    /**
     * Watches the info record of the current store or label.
     *
     * @param newInfoId ID of the info record.
     * @return the given ID.
     */
    private long observeItemInfo(final long newInfoId) {
        // Re-registers only when the ID changes. The old registration is dropped, and the observer
        // is created once, for the store or the label. On a change it re-reads the info ID and
        // comes back here. The ID is returned so callers can assign it.
        if (infoId != newInfoId) {
            if (labelObserver != null) {
                session.resolver.unregisterContentObserver(labelObserver);
            }

            if (newInfoId != 0) {
                if (labelObserver == null) {
                    if (storeId != 0) {
                        labelObserver = new BackoffContentObserver() {
                            @Override
                            void onThrottledChange() {
                                observeItemInfo(store.getInfoId());
                            }
                        };
                    } else if (labelId != 0) {
                        labelObserver = new BackoffContentObserver() {
                            @Override
                            void onThrottledChange() {
                                observeItemInfo(label.getInfoId());
                            }
                        };
                    }
                }

                // Watches the info record's URI and its descendants, so changes under it also
                // reach onThrottledChange.
                session.resolver.registerContentObserver(InfoTableHandler.buildInfoUri(session.uuid, newInfoId),
                        true, labelObserver);
            }

            infoId = newInfoId;
            // A changed info record can change move_item's visibility, and inItem follows the
            // drawer.
            setMoveItemState(null, isDrawerOpen());
        }

        return newInfoId;
    }

    void afterItemUpdate(boolean moveKeyboard, boolean moreIcon, long updatedItemId, String query) {
        // Runs once the editor has loaded an item opened with pushStack; the keyboard is kept when
        // the open came from a button or a tap.
        setDrawerOpen(true, moveKeyboard || moreIcon);

        if (updatedItemId == 0) {
            // For a new item the current search text becomes its name, and the search field is
            // cleared.
            itemListFragment.prefillName(query);
            itemsPanel.clearText();
        }
    }

    /**
     * Load the store or label and watch it for changes.
     */
    private void loadItemData() {
        // Reloads the store or label and finishes when its record is gone. It then registers a
        // store or label observer that repeats this check on change, watches the info record, and
        // rebinds the tabs, pager, summary bar, title and toolbar.
        if (storeId != 0) {
            store = new StoreRecord(session, storeId);

            if (store.getStoreId() == 0) {
                finish();
            }
        } else if (labelId != 0) {
            label = new ShoppingLabel(session, labelId);

            if (label.getId2() == 0) {
                finish();
            }
        }

        undoManager.setListener(this);

        if (storeId != 0) {
            // The observer object is reused across onStart calls; onNewIntent nulls it so a new
            // store or label gets a fresh one.
            if (storeObserver == null) {
                storeObserver = new BackoffContentObserver() {
                    @Override
                    void onThrottledChange() {
                        store = new StoreRecord(session, storeId);

                        if (store.getStoreId() == 0) {
                            finish();
                            return;
                        }

                        infoId = observeItemInfo(store.getInfoId());
                        updateTitle();
                    }
                };
            }

            session.resolver.registerContentObserver(StoreTableHandler.storeUriWithId(session.uuid, storeId),
                    true, storeObserver);
            // Assigning the return value keeps infoId equal to the ID that is now watched.
            infoId = observeItemInfo(store.getInfoId());
        } else if (labelId != 0) {
            if (storeObserver == null) {
                storeObserver = new BackoffContentObserver() {
                    @Override
                    void onThrottledChange() {
                        label = new ShoppingLabel(session, labelId);

                        if (label.getId2() == 0) {
                            finish();
                            return;
                        }

                        infoId = observeItemInfo(label.getInfoId());
                        updateTitle();
                    }
                };
            }

            session.resolver.registerContentObserver(LabelTable.labelUriWithId(session.uuid, labelId),
                    true, storeObserver);
            infoId = observeItemInfo(label.getInfoId());
        }

        ItemDisplayPrefs.load(this);
        filterTabs.bindData(labelId, storeId, searchQuery);
        viewPager.setUserInputEnabled(Prefs.FeatureFlag.RSS_HORIZONTAL_SCROLLING.isEnabled(this));
        searchBar.bind(storeId, labelId);
        updateTitle();
        updateToolbar();
        final Intent intent = getIntent();

        if (intent.getBooleanExtra("ICAI_NAVIGATE_TO", false)) {
            // The navigation extras are removed so that later onStart calls do not repeat the
            // navigation.
            intent.removeExtra("ICAI_NAVIGATE_TO");
            intent.removeExtra("ICAI_NAVIGATE_FROM_WATCH");
            final Intent navIntent = (store != null) ? store.getNavigationIntent() : null;

            if (navIntent != null) {
                final PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);

                if (manager != null) {
                    // When the screen is not interactive, share dialog 15 is shown instead of
                    // launching a chooser.
                    if (!manager.isInteractive()) {
                        showChooseDialog(15);
                    } else {
                        try {
                            startActivity(Intent.createChooser(navIntent, getString(R.string.show_where)));
                        } catch (final ActivityNotFoundException e) {
                            // No navigation app available.
                        }
                    }
                }
            }
        }
    }

    /**
     * A non-null afterShow marks a pushStack open, which is passed as the drawer state for the
     * current-item entry. The editor shows the new-item form only for id 0 with showNew.
     */
    private void showItemDetails(final long id, final long itemStoreId, final Runnable afterShow,
                                 final boolean moveKeyboard, final boolean moreIcon, final boolean showNew) {
        final DatabaseSession databaseSession = session;
        itemId = id;
        final ShoppingItem item = new ShoppingItem(databaseSession, id, itemStoreId);
        setPriceItemState(null, item, afterShow != null);
        itemListFragment.loadItem(item, moveKeyboard, moreIcon, showNew && id == 0, afterShow);
    }

    private void onPriceMenu() {
        // With the editor open, the price dialog is for the edited item; otherwise dialog 2 enters
        // a price with no item, which onPriceEntered copies to the clipboard.
        if (isDrawerOpen()) {
            itemListFragment.openPriceDialog();
        } else {
            showChooseDialog(2);
        }
    }

    void setAddItemEnabled(final boolean enabled) {
        setToolbarItemEnabled(R.id.save_item, enabled);
    }

    /**
     * Reads the store or label from the intent extras.
     *
     * @return the store ID, 0 for a label, or -1 if the intent is unusable.
     */
    private long readIntentStoreLabel(final Intent intent) {
        // Returns -1 when there are no extras, when ICI_TITLE is present, or when a given store or
        // label UUID resolves to no record. A store is looked up first by UUID and then by ID;
        // only when there is none is a label looked up the same way.
        final Bundle extras = intent.getExtras();
        if (extras == null) {
            return -1;
        }
        if (extras.getString("ICI_TITLE") != null) {
            showToastRes(R.string.bad_intent_data);
            return -1;
        }
        // The previous store and label are cleared first so that a label intent does not keep an
        // old store.
        store = null;
        labelId = 0;
        label = null;
        final String storeUuid = extras.getString("ICAI_STORE_UUID");
        long id = 0;
        if (storeUuid != null) {
            store = new StoreRecord(session, UUID.fromString(storeUuid));
            storeId = store.getStoreId();

            if (storeId == 0) {
                showToastRes(R.string.bad_intent_data);
                return -1;
            }
        } else if ((storeId = extras.getLong("ICAI_STORE_ID")) != 0) {
            store = new StoreRecord(session, storeId);
        }

        if (store != null) {
            labelSelector = true;
            id = storeId;

            if (extras.getBoolean("ICAI_FROM_NOTIFICATION", false)) {
                // Dismiss store notification.
                new StoreNotifier(store.getColumn(), store.getTable()).cancelNotification(this, false);
            }
        } else {
            final String labelUuid = extras.getString("ICAI_LABEL_UUID");
            if (labelUuid != null) {
                label = new ShoppingLabel(session, UUID.fromString(labelUuid));
                labelId = label.getId2();

                if (labelId == 0) {
                    showToastRes(R.string.bad_intent_data);
                    return -1;
                }
            } else if ((labelId = extras.getLong("ICAI_LABEL_ID")) > 0) {
                label = new ShoppingLabel(session, labelId);
            }

            // labelSelector is true when a store was found or when no label could be resolved.
            labelSelector = (label == null);
        }

        searchQuery = null;
        return id;
    }

    private void onBarcodeScanned(final ActivityResult result) {
        // A non-empty code opens BarcodeDialog, dialog 10; other results are dropped.
        if (result.getResultCode() == RESULT_OK) {
            barcode = BarcodeScanLauncher.extractScanResult(result.getData());

            if ((barcode != null) && (!barcode.isEmpty())) {
                showChooseDialog(10);
            }
        }
    }

    /**
     * Reads the intent; fills the item editor arguments when given.
     * Returns true if the intent cannot be used.
     */
    private boolean readIntentExtras(final Intent intent, final Bundle extras) {
        // Returns true when the intent cannot be used. When extras is non-null (only from
        // onCreate), it also fills the editor fragment's arguments. The fallback store is the
        // saved one if it still exists, else the top store.
        final String action = intent.getAction();
        long paramId = Prefs.FeatureFlag.RSS_STORE_ID.getLong(this);
        paramId = new StoreRecord(session, paramId).getStoreId();

        if (paramId == 0) {
            paramId = StoreRecord.getTopStoreId(session);
        }

        if (Intent.ACTION_EDIT.equals(action)) {
            paramId = readIntentStoreLabel(intent);

            if (paramId == -1) {
                return true;
            }
        } else if (Intent.ACTION_VIEW.equals(action)) {
            final Uri itemUri = intent.getData();
            final Bundle intentExtras = intent.getExtras();

            if (itemUri != null) {
                try {
                    // For a data URI, the last segment is the item ID and the text after the first
                    // six path characters up to the next slash is the store ID. For example,
                    // "/abcde/12/34" gives store 12 and item 34. A parse failure makes the intent
                    // unusable.
                    itemId = Long.parseLong(itemUri.getLastPathSegment());
                    final String tempEntry = itemUri.getPath().substring(6);
                    paramId = Long.parseLong(tempEntry.substring(0, tempEntry.indexOf('/')));
                } catch (final NumberFormatException | StringIndexOutOfBoundsException exception) {
                    return true;
                }

                if (extras != null) {
                    labelSelector = true;
                }
            } else {
                paramId = readIntentStoreLabel(intent);

                if (paramId == -1) {
                    return true;
                }

                // Safe to read here because readIntentStoreLabel returns -1 whenever the extras
                // are null.
                itemId = intentExtras.getLong("ICAI_ITEM_ID");
            }

            if (extras != null) {
                // When the intent named no store, the fallback store from above is used.
                if (store == null) {
                    storeId = paramId;
                    store = new StoreRecord(session, paramId);
                }

                extras.putLong("ItemEdit.item_id", itemId);

                if (itemId == 0) {
                    showError(R.string.item_not_found);
                }

                if (intentExtras != null) {
                    if (intentExtras.containsKey("ICAI_ITEM_NAME")) {
                        extras.putString("ItemEdit.item_name",
                                intentExtras.getString("ICAI_ITEM_NAME"));
                    }
                    if (intentExtras.containsKey("ICAI_BARCODE")) {
                        extras.putString("ItemEdit.barcode",
                                intentExtras.getString("ICAI_BARCODE"));
                    }
                    if (intentExtras.containsKey("ItemEdit.new_image")) {
                        extras.putBundle("ItemEdit.new_image",
                                intentExtras.getBundle("ItemEdit.new_image"));
                    }
                }
            } else {
                final ItemEditFragment fragment = itemListFragment;
                // On a new intent (extras null) the running editor shows the item directly instead
                // of reading arguments.
                if (fragment != null) {
                    fragment.showItem(new ShoppingItem(session, itemId, paramId), false);
                }
            }
        } else if (Intent.ACTION_SEARCH.equals(action)) {
            // A search spans every list, so store, label and selector state are reset.
            storeId = 0;
            store = null;
            labelId = 0;
            label = null;
            labelSelector = false;
            searchQuery = intent.getStringExtra(SearchManager.QUERY);
        }

        // The arguments always get the resolved store and the default store and label arrays,
        // which may be null.
        if (extras != null) {
            extras.putLong("ItemEdit.store_id", paramId);
            extras.putLongArray("ItemEdit.default_stores",
                    intent.getLongArrayExtra("ICAI_DEFAULT_STORES"));
            extras.putLongArray("ItemEdit.default_labels",
                    intent.getLongArrayExtra("ICAI_DEFAULT_LABELS"));
        }

        return false;
    }

    private void onItemPicked(final ActivityResult result) {
        final int resultCode = result.getResultCode();
        final Intent data = result.getData();

        // A picked existing item gets the pending barcode and is shown in the open editor.
        if (resultCode == RESULT_OK && data != null && data.getLongExtra("IUI_ITEM_ID", 0) != 0) {
            itemId = data.getLongExtra("IUI_ITEM_ID", 0);
            final ShoppingItem item = new ShoppingItem(session, itemId,
                    new ShoppingItem(session, itemId, 0).findStoreId(storeId));
            applyItemBarcodes(item);
            final ItemEditFragment fragment = itemListFragment;

            if (fragment != null) {
                fragment.showItem(item, false);
                setDrawerOpen(true, false);
            }

            return;
        }

        // Covers cancel, the special codes and results without an item ID.
        handleItemUpdateResult(resultCode, data);
    }

    private void handleIntentAction(Intent intent) {
        final String action = intent.getAction();

        if (Intent.ACTION_VIEW.equals(action)) {
            // For a VIEW intent without an item, moveKeyboard true keeps the keyboard for typing
            // the new item's name.
            setDrawerOpen(true, itemId == 0);
        } else if (Intent.ACTION_SEARCH.equals(action)) {
            final ItemChooseFilterTabs tabs = filterTabs;

            if (tabs != null) {
                tabs.ensureSelected();
            }

            if (searchBar != null) {
                // Binding 0, 0 detaches the summary bar from any store or label while search
                // results are shown.
                searchBar.bind(0, 0);
            }

            setDrawerOpen(false, false);
        }
    }

    private void onBarcodeLookup(final ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            barcode = BarcodeScanLauncher.extractScanResult(result.getData());

            if ((barcode != null) && (!barcode.isEmpty())) {
                // One match opens that item. Several matches open ItemUpdate to pick one. An empty
                // array offers to add the code through openItemEditor. A null array does nothing.
                final long[] ids = ShoppingItem.getIdsByCode(session, barcode);

                if (ids != null) {
                    if (ids.length == 1) {
                        showItem(ids[0], true, false, false);
                    } else if (ids.length > 1) {
                        final Intent intent = new Intent();
                        intent.setClass(this, ItemUpdate.class);
                        intent.putExtra("IUI_BARCODE", barcode);
                        intent.setAction(Intent.ACTION_PICK);
                        intent.putExtra("IUI_MESSAGE", R.string.barcode_multiple);
                        launchIntent(intent, itemPickedLauncher);
                    } else {
                        openItemEditor(R.string.barcode_not_found, true);
                    }
                }
            }
        }
    }

    private void openPreferences() {
        final Intent intent = new Intent(this, PreferencesActivity.class);
        intent.putExtra("PA_EXTRA_ITEMS_PAGE", true);
        // Any return from settings rebuilds the pager through initPager, whatever the result code.
        launchIntent(intent, pagerInitLauncher);
    }

    /**
     * Uses the itemId set by onItemMenuClick. The merge matches applyItemBarcodes: "111" plus
     * "222" gives "111, 222". When the code is already present the unchanged list is still pushed.
     */
    private void onStoreCodeAdded(final ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            String code = BarcodeScanLauncher.extractScanResult(result.getData());

            if (code != null && !code.isEmpty()) {
                final ShoppingItem item = new ShoppingItem(session, itemId, storeId);
                String itemBarcode = item.getCodes();

                if (itemBarcode == null) {
                    itemBarcode = "";
                }

                if (!itemBarcode.isEmpty()) {
                    if (!containsCode(itemBarcode, code)) {
                        code = itemBarcode.concat(", ").concat(code);
                    } else {
                        code = itemBarcode;
                    }
                }

                undoManager.push(this, item, false, ItemUndoRecord.ChangeType.ICUET_CODES,
                        code);
            }
        }
    }

    /**
     * Maps a dialog ID to its fragment, and the ID becomes the fragment's tag suffix and request
     * code. IDs not listed here, such as 9 and 12, show nothing from this method; those dialogs go
     * straight to showFragmentDialog.
     */
    private void showChooseDialog(final int dialogId) {
        final long none = 0;
        final DialogFragment dialog;

        switch (dialogId) {
            case 1:
                dialog = ItemDetailFragment.newInstance(dialogId, 0, storeId, labelId);
                break;

            case 2:
                dialog = PriceEntryFragment.newInstance(0, null,
                        0, null, false,
                        null, null);
                // The price dialog brings its own input, so the focused field's keyboard is
                // hidden.
                KeyboardUtils.hideKeyboard(this, getCurrentFocus());
                break;

            case 3:
            case 4:
                dialog = CouponDialogFragment.newInstance(this, dialogId, storeId);
                break;

            case 5:
            case 6:
                // Dialog 5 works on this store and dialog 6 on store 0; onCouponSelected picks
                // between them.
                dialog = ItemStateChangeDialog.newInstance(this, dialogId,
                        (dialogId == 5) ? storeId : none, true,
                        2, 0);
                break;

            case 7:
                dialog = ItemDetailFragment.newInstance(dialogId, itemId, storeId, labelId);
                break;

            case 8:
                // A label is passed only when the screen shows a chosen label, not in selector
                // mode.
                dialog = ArrangeDialogFragment.newInstance(session, true,
                        storeId,
                        !labelSelector ? labelId : none);
                break;

            case 10:
                dialog = BarcodeDialog.newBarcodeDialog(this, dialogId, barcode);
                break;

            case 11: {
                final ShoppingLabel currentLabel = label;
                dialog = ShareListDialog.newInstance(this, dialogId,
                        storeId,
                        currentLabel != null
                                ? currentLabel.getId2() : none);
                break;
            }

            case 15:
                dialog = StoreShareFragment.newInstance(
                        store.getNavigationIntent(),
                        store.getName());
                break;

            case 16:
                dialog = ScannerChooserDialog.newInstance(this, dialogId, true);
                break;

            case 17:
                dialog = ScannerAppsDialog.newInstance(this, dialogId);
                break;

            case 18: {
                final ShoppingItem item = itemListFragment.getItem();
                // The assignment sets itemId to the editor item's resolved ID, so the delete
                // result refers to it.
                dialog = ConfirmAndDeleteItemDialog.newInstance(this, dialogId,
                        itemId = item.resolveId(), item.getName());
                break;
            }

            default:
                dialog = null;
                break;
        }

        if (dialog != null) {
            showFragmentDialog(dialog, dialogId);
        }
    }

    private void initPager(final ActivityResult result) {
        // Replaces the adapter with a new one built without saved state, then loads the current
        // store, label or search.
        viewPager.setAdapter(pagerAdapter = new ChooserPagerAdapter(this, null,
                findViewById(R.id.store_and_items), emptyView,
                emptyImage));

        pagerAdapter.loadLabel(true, storeId,
                labelId, searchQuery);
    }

    private void openArrangeScreen() {
        final Configuration config = getResources().getConfiguration();
        final int sizeClass = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // Large and extra-large screens use dialog 8; normal, small and undefined sizes launch the
        // arrange activity.
        if (sizeClass != Configuration.SCREENLAYOUT_SIZE_NORMAL
                && sizeClass != Configuration.SCREENLAYOUT_SIZE_SMALL
                && sizeClass != Configuration.SCREENLAYOUT_SIZE_UNDEFINED) {
            showChooseDialog(8);
        } else {
            final Intent intent = new Intent();
            intent.setClass(this, ItemArrangeActivity.class);
            intent.putExtra("IAA.store_id", storeId);
            intent.putExtra("IAA.label_id",
                    labelSelector ? 0L : labelId);
            launchIntent(intent, arrangeLauncher);
        }
    }

    private void reloadAfterEdit(final ActivityResult result) {
        if (storeId != 0) {
            store = new StoreRecord(session, storeId);

            // A different ID after reloading means the store no longer exists.
            if (storeId != store.getStoreId()) {
                // The store was deleted.
                finish();
                return;
            }

            // A change in basket mode since the editor was launched needs a pager update.
            if (inBasket != store.isLabelsInStore()) {
                pagerAdapter.scheduleUpdate();
            }
        }

        if (labelId > 0) {
            label = new ShoppingLabel(session, labelId);

            // A missing label ends the screen unless in selector mode, where labelId simply falls
            // back to 0.
            if (label.getId2() != labelId) {
                if (!labelSelector) {
                    finish();
                    return;
                }

                labelId = 0;
            }
        }
    }

    private void launchIntent(Intent intent, ActivityResultLauncher<Intent> launcher) {
        // Every launch from this screen ends the active searches first.
        SearchViews.deactivateAll(slidingPanel, itemsPanel);
        try {
            if (launcher != null) {
                launcher.launch(intent);
            }
            else {
                // The superclass is called directly because this class's startActivity calls back
                // into this method.
                super.startActivity(intent);
            }

            // The slci_start_activity extra opts out of the forward animation.
            if (!intent.hasExtra("slci_start_activity")) {
                overridePendingTransition(R.anim.forward_in, R.anim.forward_out);
            }
        } catch (final ActivityNotFoundException exception) {
            // Ignored.
        }
    }

    private void onArrangeDone(final ActivityResult result) {
        onArrangeResult(result.getResultCode());
    }

    private ActivityResultLauncher<Intent> getStoreResultLauncher() {
        // Records the basket mode before the store editor opens, for reloadAfterEdit to compare
        // against.
        inBasket = (store != null)
                && (store.getStoreId() != 0)
                && store.isLabelsInStore();
        return reloadLauncher;
    }

    private void onItemInfoResult(final ActivityResult result) {
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            final Bundle extras = result.getData().getExtras();

            if (extras != null) {
                final StoreItemList stores = (StoreItemList) extras.getParcelable("SCIE_STORES");
                // In the all-lists view (storeId 0) the item is rebuilt with its resolved ID and
                // the store found for it.
                ShoppingItem item = new ShoppingItem(session, extras.getLong("SCI_ITEM_ID"), storeId);

                if (storeId == 0) {
                    item = new ShoppingItem(session, item.resolveId(), item.findStoreId(0));
                }

                if (stores != null) {
                    item.saveStores(stores);
                }

                final double quantity = extras.getDouble("SCIE_QUANTITY");
                final String units = extras.getString("SCI_UNITS");

                // Quantity and units are applied together or alone. For example, 2.0 and "kg" call
                // setQuantityUnits, while 0.0 and "kg" only set the units.
                if (quantity != 0.0 && units != null) {
                    item.setQuantityUnits(quantity, units);
                } else if (quantity != 0.0) {
                    item.setQuantity(quantity);
                } else if (units != null) {
                    item.setUnits(units);
                }

                final ItemEditFragment fragment = itemListFragment;

                if (fragment != null) {
                    fragment.refreshStore();
                }
            }
        }
    }

    private void toggleFilterTabs() {
        // Slides the tabs to the opposite state and locks them closed when hiding. The menu title
        // follows 500 ms later with the state from before.
        final boolean filterShown = isFilterShown(null);
        final ItemChooseFilterTabs tabs = filterTabs;

        if (tabs != null) {
            tabs.animateSlide(!filterShown);
            tabs.setLockedClosed(filterShown);
            handler.postDelayed(() -> updateFilterMenu(filterShown), 500);
        }
    }

    private static void setBackIconEnabled(final Toolbar toolbar, final boolean enabled) {
        setMenuItemEnabled(toolbar, R.id.checkout, enabled);
    }

    /**
     * Set the title on the toolbar.
     */
    private void updateTitle() {
        if (storeId != 0) {
            infoId = store.getInfoId();

            // -1 marks a store with an address but no info record, so move_item still shows.
            if ((infoId == 0) && (store.getAddress() != null) && (!store.getAddress().isEmpty())) {
                infoId = -1;
            }

            toolbar.setTitle(store.getName());
        } else {
            if ((searchQuery != null) && (!searchQuery.isEmpty())) {
                // The [query] placeholder in the search title is replaced with the search text.
                toolbar.setTitle(getString(R.string.search_label).replace("[query]", searchQuery));
            } else if (labelId > 0) {
                infoId = label.getInfoId();

                if (!labelSelector) {
                    toolbar.setTitle(label.getName());
                } else {
                    toolbar.setTitle(R.string.select);
                }
            } else if (labelId < 0) {
                if (!labelSelector) {
                    toolbar.setTitle(R.string.outside_label_not_selected);
                } else {
                    toolbar.setTitle(R.string.select);
                }
            } else {
                toolbar.setTitle(R.string.select);
            }
        }

        // The subtitle is the current list name from preferences.
        toolbar.setSubtitle(Prefs.getListName(this, null));
    }

    private static void updateBackIcon(final StoreRecord store, final Toolbar toolbar) {
        // This runs off the main thread via HandlerThreads.post2. Only the enable change is sent
        // back to the main handler.
        final boolean hasBasketItems = (store.countMatchingItems(2, 0) > 0);

        HandlerThreads.mainHandler.post(() -> setBackIconEnabled(toolbar, hasBasketItems));
    }

    /**
     * Applies theme colours and the navigation listener, fills the menu, then gives each entry it
     * holds the same click route to onOptionsItemSelected.
     */
    private void updateToolbar() {
        final ThemeColors colors = ThemeColors.getOrCreate(this);
        toolbar.setTitleTextColor(colors.primaryTextColor);
        toolbar.setSubtitleTextColor(colors.secondaryTextColor);
        toolbar.setNavigationOnClickListener(navClickListener);
        final Menu menu = toolbar.getMenu();

        if (menu == null) {
            return;
        }

        onPrepareOptionsMenu(menu);
        final MenuItem.OnMenuItemClickListener listener = this::onMenuItemClick;

        for (int i = 0; i < menu.size(); ++i) {
            menu.getItem(i).setOnMenuItemClickListener(listener);
        }
    }

    private static void updateDivideTitle(final MenuItem turnRowHeaders) {
        turnRowHeaders.setTitle(ItemDisplayPrefs.showDividers ?
                R.string.headers_off_top : R.string.headers_top);
    }

    /**
     * Returns true whenever the tabs are missing or not locked closed. Otherwise it returns the
     * given value, or the tabs' visibility when none is given. For example, locked closed with
     * false gives false.
     */
    private boolean isFilterShown(Boolean showFilter) {
        if ((showFilter == null) && (filterTabs != null)) {
            showFilter = filterTabs.isShown();
        }

        if ((filterTabs == null) || (!filterTabs.isLockedClosed())) {
            return true;
        }

        return showFilter;
    }

    /*
     * Update menu items while the item editor drawer is open.
     */
    void updateMenuIfActive(Menu menu) {
        // Posted from onPrepareOptionsMenu, which runs the updaters with inItem false; this
        // reapplies the drawer state afterwards.
        if (isDrawerOpen()) {
            updateMenuItems(menu, true);
        }
    }

    private static void setItemVisible(MenuItem item, final boolean show) {
        item.setVisible(show);
    }

    /**
     * Runs on a worker thread. It counts matches for the label, for the store with the saved
     * label, or for store 0, and posts only the visibility change to the main handler.
     */
    private static void setLabelItemVisible(final long labelId, final long storeId,
                                            final ShoppingLabel label, final StoreRecord store,
                                            final DatabaseSession session, final MenuItem item) {
        final boolean visible;

        if ((labelId > 0) && (storeId == 0)) {
            visible = (label.countMatches(1) > 0);
        } else if (storeId != 0) {
            visible = (store.countMatchingItems(1,
                    Prefs.FeatureFlag.RSS_LABEL_ID.getLong(session.context)) > 0);
        } else {
            visible = (new StoreRecord(session, 0).countMatchingItems(1, 0) > 0);
        }

        HandlerThreads.mainHandler.post(() -> setItemVisible(item, visible));
    }

    private void showSecondaryAddButton() {
        secondaryAddButton.animateVisibility(true);
    }

    /**
     * The arrange entry is hidden while the editor is open.
     */
    private void setEditItemVisible(Menu menu, final boolean inItem) {
        if (menu == null) {
            menu = toolbar.getMenu();
        }
        if (menu == null) {
            return;
        }
        if (menu.size() == 0) {
            onPrepareOptionsMenu(menu);
            return;
        }

        menu.findItem(R.id.arrange).setVisible(!inItem);
    }

    @Override
    public void onPriorityChosen(final int priority, boolean applyEverywhere) {
        // -1 reports a failure. The priority applies to every store when asked, or whenever the
        // screen is the all-lists view.
        if (priority != -1) {
            final ShoppingItem currentItem = new ShoppingItem(session, itemId, storeId);
            undoManager.push(this, currentItem, false, ItemUndoRecord.ChangeType.ICUET_PRIORITIES,
                    priority, applyEverywhere || (storeId == 0));
        } else {
            showError(R.string.operation_failed);
        }
    }

    /**
     * Despite its name, this sets the checkout entry. It is shown when the basket is allowed, and
     * its enabled state is computed on a worker thread from the captured store and toolbar.
     */
    void updateSearchItem(Menu menu) {
        if (menu == null) {
            menu = toolbar.getMenu();
        }
        if (menu == null) {
            return;
        }
        if (menu.size() == 0) {
            onPrepareOptionsMenu(menu);
            return;
        }

        final MenuItem checkoutItem = menu.findItem(R.id.checkout);

        if (isBasketAllowed()) {
            checkoutItem.setVisible(true);
            final Toolbar currentToolbar = toolbar;
            final StoreRecord currentStore = store;
            HandlerThreads.post2("grimace carpet origin", () -> updateBackIcon(currentStore, currentToolbar));
        } else {
            checkoutItem.setVisible(false);
        }
    }

    @Override
    public void onStateLongClicked() {
        showInfoDialog();
    }

    /**
     * Creates a new item for the looked-up code. With details present and the name-in-note flag
     * on, the name goes into the info note and the item gets no name; details become the units.
     */
    @Override
    public void onLookupResult(final String lookupBarcode, final String name, final String details) {
        String shownName;

        if ((details != null) && Prefs.FeatureFlag.RSS_CLOUD_NAME_IN_NOTE.isEnabled(this)) {
            shownName = null;
        } else {
            shownName = name;
        }

        final Prefs.FeatureFlag flag = Prefs.FeatureFlag.RSS_LABEL_ID;
        // The new item gets the saved default label's name, or an empty name when none is saved.
        final String labelName = flag.getLong(this) > 0
                ? new ShoppingLabel(session, flag.getLong(this)).getName() : "";
        final long[] defaultStores = getIntent().getLongArrayExtra("ICAI_DEFAULT_STORES");
        final ShoppingItem item = new ShoppingItem(session, 0, storeId);
        // Default stores from the intent win; otherwise the single store found for this screen.
        final long[] stores = ((defaultStores != null) && (defaultStores.length != 0)) ?
                defaultStores : new long[]{ item.findStoreId(storeId) };
        final ShoppingItem newItem = new ShoppingItem(session, shownName, stores, storeId, 0.0F,
                null, null, 0, labelName,
                lookupBarcode);
        if (details != null) {
            newItem.setUnits(details);
            if (shownName == null) {
                newItem.setInfoNote(name);
            }
        }
        barcode = null;
        // itemId becomes the new item's ID before it is opened in the editor with pushStack.
        showItem(itemId = newItem.resolveId(), true, false, false);
    }

    @Override
    public void onCouponSelected(int selection) {
        // Selection 4 picks the store-less dialog 6; any other picks dialog 5 for this store.
        showChooseDialog((selection == 4) ? 6 : 5);
    }

    @Override
    public boolean matchesFilter(int index, DatabaseSession databaseSession, String uuid,
                                 CharSequence item, StringMatcher.MatchPredicate matchPredicate) {
        return false;
    }

    /**
     * Applies the row action through ItemRowHolder.create, loads the item into the editor without
     * pushing it, and then follows up based on the returned state.
     */
    @Override
    public void onItemAction(long id, int action) {
        itemId = id;
        final ShoppingItem item = new ShoppingItem(session, itemId, storeId);
        final ItemRowHolder.IsbdInfo info = ItemRowHolder.create(this, item, action, undoManager);
        itemId = id;
        openItem(id, storeId, false, false, false);

        switch (info.state) {
            case ISBD_NONE: {
                final Prefs.FeatureFlag neededTipShown = Prefs.FeatureFlag.RSS_NEEDED_TIP_SHOWN;

                // The needed tip flashes once, only for action 1 while the purchased filter is on.
                if ((!neededTipShown.isEnabled(this)) &&
                        (action == 1) &&
                        Prefs.FeatureFlag.RSS_FILTER_PURCHASED.isEnabled(this)) {
                    dialogHelper.showTabFlash(filterTabs, R.string.needed_tip,
                            neededTipShown, Boolean.TRUE);
                }

                break;
            }

            case ISBD_COUPON:
                showFragmentDialog(ItemDeleteDialog.newInstance(this, 12, id,
                        item.getName(), item.getState()), 12);
                break;

            case ISBD_WARNING:
            case ISBD_WARNING_COUPON: {
                // A plain warning uses dialog 13 and a warning with coupon uses 14; both pass the
                // priority and cheapest store from the action result.
                final int dialogId = info.state ==
                        ItemRowHolder.IsbdState.ISBD_WARNING ? 13 : 14;
                showFragmentDialog(ItemPriceDialog.newInstance(this, dialogId, id,
                        info.priorityId, info.cheapStoreId), dialogId);
                break;
            }

            default:
                break;
        }

        // Reselects the item search text so the next typing replaces it.
        SearchViews.selectAllActive(itemsPanel);
    }

    /**
     * Despite its name, this sets the share_list visibility. The fields are captured first because
     * the count runs on a worker thread.
     */
    void updateRefreshMenu(Menu menu) {
        if (menu == null) {
            menu = toolbar.getMenu();
        }
        if (menu == null) {
            return;
        }
        if (menu.size() == 0) {
            onPrepareOptionsMenu(menu);
            return;
        }

        final DatabaseSession currentSession = session;
        final long currentLabelId = labelId;
        final ShoppingLabel currentLabel = label;
        final long currentStoreId = storeId;
        final StoreRecord currentStore = store;
        final MenuItem shareItem = menu.findItem(R.id.share_list);
        HandlerThreads.post2("grimace carpet origin", () -> setLabelItemVisible(
                currentLabelId, currentStoreId, currentLabel, currentStore,
                currentSession, shareItem));
    }

    @Override
    public void onScanItemCode(final long id) {
        itemId = id;
        // The scan result goes to onBarcodeScanned, which offers dialog 10 for this item.
        pendingResultLauncher = barcodeScanLauncher;
        BarcodeScanLauncher.launchScanner(this);
    }

    void refreshMenu() {
        // Updates only the checkout and share entries; an empty menu is filled instead.
        final Menu menu = toolbar.getMenu();
        if (menu == null) {
            return;
        }
        if (menu.size() == 0) {
            onPrepareOptionsMenu(menu);
            return;
        }
        updateSearchItem(menu);
        updateRefreshMenu(menu);
    }

    @Override
    public int[] getSelectedIndices(int index) {
        return null;
    }

    @Override
    public void onPriceEntered(long id, Amount price, Amount quantity, String units) {
        // ID 0 comes from dialog 2 with no item, and the price is copied instead of saved. With
        // the editor open, its item is updated.
        if (id != 0) {
            final ShoppingItem item;

            if (isDrawerOpen() && (itemListFragment != null)) {
                item = itemListFragment.getItem();
            } else {
                item = new ShoppingItem(session, id, new ShoppingItem(session, id, storeId).findStoreId(storeId));
            }

            // The change type follows what was entered. For example, a quantity with empty units
            // pushes ICUET_PRICE_QUANTITY. The price is narrowed to float in every case.
            if (quantity != null) {
                if ((units != null) && (!units.isEmpty())) {
                    undoManager.push(this, item, false, ItemUndoRecord.ChangeType.ICUET_PRICE_QUANTITY_UNITS,
                            (float) price.getValue(), quantity.getValue(),
                            units);
                } else {
                    undoManager.push(this, item, false, ItemUndoRecord.ChangeType.ICUET_PRICE_QUANTITY,
                            (float) price.getValue(), quantity.getValue());
                }
            } else if ((units != null) && (!units.isEmpty())) {
                undoManager.push(this, item, false, ItemUndoRecord.ChangeType.ICUET_PRICE_UNITS,
                        (float) price.getValue(), units);
            } else {
                undoManager.push(this, item, false, ItemUndoRecord.ChangeType.ICUET_PRICE, (float) price.getValue());
            }
        } else {
            PriceEntryFragment.copyToClipboard(this, price, quantity);
        }
    }

    public void onAboutRequested() {
        showInfoDialog();
    }

    @Override
    public void onUndoStackChanged(final boolean confirmed) {
        // Posted to the toolbar so the save entry changes on the UI thread.
        toolbar.post(() -> setAddItemEnabled(confirmed));
    }

    void showInfoDialog() {
        showChooseDialog(7);
    }

    @Override
    public void onDialogDismissed(final int dialogId) {
        // Closing the aisle dialog (20) opens the item in the editor with the stack pushed.
        if (dialogId == 20) {
            openItem(itemId, storeId, true, true, false);
        }
    }

    void setFloatingButtonVisible(boolean floatingRowVisible) {
        final BobbingActionButton button = addButton;
        if (button != null) {
            button.updateVisibility(Prefs.FeatureFlag.RSS_ITEMS_FLOATING_ADD_BUTTON,
                    floatingRowVisible);
        }
    }

    @Override
    public void onPriorityChosen(long selectedItem, int action) {
        // Action 14 leads on to delete dialog 12. Any other action pushes a state change, basket
        // state 2 when the basket is allowed and 0 otherwise, keeping the item's coupon flag.
        if (action == 14) {
            itemId = selectedItem;
            final ShoppingItem item = new ShoppingItem(session, selectedItem, storeId);
            showFragmentDialog(ItemDeleteDialog.newInstance(this, 12,
                    selectedItem, item.getName(), item.getState()),
                    12);
        } else {
            itemId = selectedItem;
            final ShoppingItem item = new ShoppingItem(session, selectedItem, storeId);
            final int basketStateAction = Prefs.FeatureFlag.RSS_IN_BASKET_ALLOWED
                    .isEnabled(session.context) ? 2 : 0;
            undoManager.push(this, item, false, ItemUndoRecord.ChangeType.ICUET_STATE_COUPON,
                    basketStateAction, item.isCoupon());
        }
    }

    boolean isBasketAllowed() {
        return Prefs.FeatureFlag.RSS_IN_BASKET_ALLOWED.isEnabled(this) && storeId != 0 && store != null;
    }

    void showStateDialog(final int basketCount) {
        // With a store and basket items, dialog 4 is shown; otherwise dialog 6.
        if (storeId != 0 && basketCount > 0) {
            showChooseDialog(4);
        } else {
            showChooseDialog(6);
        }
    }

    /**
     * Ignores ID 0. It loads the item into the editor first and then shows the dialog for the
     * type: 2 is price, and 18 to 23 are delete, labels, aisle, quantity, details and priority.
     */
    void openItemDialog(int dialogType, long id) {
        if (id == 0) {
            return;
        }

        itemId = id;
        openItem(id, storeId, false, false, false);
        final BaseFragment dialog;

        if (dialogType != 2) {
            switch (dialogType) {
                case 18:
                    dialog = ConfirmAndDeleteItemDialog.newInstance(this, dialogType, id, null);
                    break;

                case 19:
                    dialog = LabelPickerFragment.newInstance(id, null, null);
                    break;

                case 20:
                    dialog = AisleListFragment.newInstance(dialogType, session, storeId,
                            new ShoppingItem(session, id, storeId).getName());
                    break;

                case 21: {
                    // The item is reopened under its found store so the quantity and price shown
                    // belong to that store.
                    final ShoppingItem item = new ShoppingItem(session, id, new ShoppingItem(session, id, storeId).findStoreId(storeId));
                    dialog = QuantityEditFragment.newInstance(id, storeId,
                            item.getName(), new Amount(item.getQuantity()).getValue(),
                            new Amount(item.getPrice()).getValue(), item.getUnits());
                    break;
                }

                case 22:
                    dialog = ItemDetailFragment.newInstance(dialogType, id, storeId, 0);
                    break;

                case 23: {
                    final ShoppingItem item = new ShoppingItem(session, id, new ShoppingItem(session, id, storeId).findStoreId(storeId));
                    dialog = PriorityPickerFragment.newInstance(this, item.getName(), item.hasMultipleStores(),
                            storeId == 0, item.getPriority());
                    break;
                }

                default:
                    dialog = null;
                    break;
            }
        } else {
            final ShoppingItem item = new ShoppingItem(session, id, new ShoppingItem(session, id, storeId).findStoreId(storeId));
            // The price dialog is prefilled with the item's price, units and formatted quantity.
            dialog = PriceEntryFragment.newInstance(id, item.getName(), storeId,
                    (double) item.getPrice(),
                    true, item.getUnits(), new Amount(item.getQuantity()).formatNumber(this, true));
            KeyboardUtils.hideKeyboard(this, getCurrentFocus());
        }

        if (dialog != null) {
            showFragmentDialog(dialog, dialogType);
        }
    }

    void openItem(long id, long listStoreId, boolean pushStack, boolean fromButton, boolean isTap) {
        // Needs the editor and at least one store. For a new item (id 0) the editor resolves the
        // store. It gives up when no store is found for the item.
        if (itemListFragment != null && StoreRecord.countStores(session) != 0) {
            itemId = id;
            if (listStoreId == 0) {
                listStoreId = storeId;
            }
            final long resolvedStoreId = id == 0 ? itemListFragment.resolveStoreId(listStoreId) : listStoreId;
            final long itemStoreId = new ShoppingItem(session, id, resolvedStoreId).findStoreId(resolvedStoreId);
            if (itemStoreId == 0) {
                return;
            }
            final Runnable afterShow;
            if (pushStack) {
                // The search text is captured now so afterItemUpdate can prefill a new item's name
                // with it.
                final String query = itemsPanel.getText();
                afterShow = () -> afterItemUpdate(fromButton, isTap, id, query);
            } else {
                afterShow = null;
            }
            // Posted to the drawer so the load runs after the current event completes.
            drawerLayout.post(() -> showItemDetails(id, itemStoreId, afterShow, fromButton, isTap, pushStack));
        }
    }

    /**
     * Handle long-press options menu.
     */
    void onItemMenuClick(long selectedItemId, MenuItem item) {
        // An ID of 0 keeps the previously selected item for the actions that read itemId.
        if (selectedItemId != 0) {
            itemId = selectedItemId;
        }

        final int menuItemId = item.getItemId();

        if (menuItemId == R.id.move_left) {
            onItemAction(selectedItemId, 0);
        } else if (menuItemId == R.id.move_right) {
            onItemAction(selectedItemId, 1);
        } else if (menuItemId == R.id.basket) {
            onItemAction(selectedItemId, 2);
        } else if (menuItemId == R.id.item_details) {
            openItemDialog(22, selectedItemId);
        } else if (menuItemId == R.id.choose_stores) {
            onItemRenamed(selectedItemId, null);
        } else if (menuItemId == R.id.scan_item_code) {
            // The scanned code is merged into this item's codes by onStoreCodeAdded.
            pendingResultLauncher = storeCodeLauncher;
            BarcodeScanLauncher.launchScanner(this);
        } else if (menuItemId == R.id.edit_item) {
            openItem(selectedItemId, storeId, true, false, false);
        } else if (menuItemId == R.id.set_main_item) {
            selectItem(selectedItemId, true);
        } else if (menuItemId == R.id.delete_item) {
            openItemDialog(18, selectedItemId);
        } else if (menuItemId == R.id.edit_labels) {
            openItemDialog(19, selectedItemId);
        } else if (menuItemId == R.id.enter_price) {
            openItemDialog(2, selectedItemId);
        } else if (menuItemId == R.id.coupon_item) {
            undoManager.push(this, new ShoppingItem(session, selectedItemId, 0),
                    false, ItemUndoRecord.ChangeType.ICUET_COUPON, Boolean.TRUE);
        } else if (menuItemId == R.id.done_coupon) {
            undoManager.push(this, new ShoppingItem(session, selectedItemId, 0),
                    false, ItemUndoRecord.ChangeType.ICUET_COUPON, Boolean.FALSE);
        } else if (menuItemId == R.id.set_priority) {
            openItemDialog(23, selectedItemId);
        } else if (menuItemId == R.id.move_item_label) {
            // The aisle dialog is used only when the store has aisles; otherwise the item opens in
            // the editor.
            final List<?> aisles = new StoreRecord(session, storeId)
                    .getAisles(true);
            if ((aisles != null) && !aisles.isEmpty()) {
                openItemDialog(20, selectedItemId);
            } else {
                openItem(selectedItemId, storeId, true, true, false);
            }
        } else if (menuItemId == R.id.edit_quantity) {
            openItemDialog(21, selectedItemId);
        }
    }

    @Override
    public void onConfirmed(boolean labelSelectionRequired) {
        // labelSelectionRequired true opens ItemUpdate; false attaches the pending barcode
        // directly.
        openItemEditor(R.string.add_title, labelSelectionRequired);
    }

    /**
     * Removes every dialog tagged with IDs 1 to 23 so that only one dialog of this screen is open
     * at a time. IDs outside that range would not be removed by later calls.
     */
    void showFragmentDialog(final DialogFragment dialogFragment, final int dialogId) {
        final FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = null;

        // Remove any other dialog of this screen first.
        for (int i = 1; i < 24; ++i) {
            final Fragment dialog = manager.findFragmentByTag("ItemChooseDialog".concat(Integer.toString(i)));

            if (dialog != null) {
                if (transaction == null) {
                    transaction = manager.beginTransaction();
                }

                transaction.remove(dialog);
            }
        }

        if (transaction != null) {
            transaction.commit();
        }

        if (dialogFragment != null) {
            try {
                // An IllegalStateException, such as after the state is saved, is swallowed, and
                // the dialog is not shown.
                dialogFragment.show(manager, "ItemChooseDialog".concat(Integer.toString(dialogId)));
            } catch (final IllegalStateException exception) {
                // Ignored.
            }
        }
    }

    @Override
    public void onDialogResult(final int dialogId, final int choice, final String value) {
        // Only a non-null choice from the aisle dialog (20) is saved, as an undoable aisle change
        // for itemId.
        if ((value != null) && (dialogId == 20)) {
            final ShoppingItem item = new ShoppingItem(session, itemId, storeId);
            undoManager.push(this, item, false, ItemUndoRecord.ChangeType.ICUET_AISLE, value);
        }
    }

    public void refreshListAfterChange() {
        // The filter is re-applied only once a pager adapter exists.
        if (pagerAdapter != null) {
            itemsPanel.applyFilter();
        }

        itemListFragment.refreshStore();
    }

    @Override
    public void onActionChosen(final int action, long id, long actionStoreId, long actionLabelId) {
        Intent intent = null;

        // An item ID opens the editor; otherwise the store or label editor is launched, and
        // reloadAfterEdit handles its result.
        if (id != 0) {
            openItem(id, actionStoreId, true, false, false);
        } else if (actionStoreId != 0) {
            intent = new Intent(this, StoreEdit.class);
            intent.putExtra("store_id", actionStoreId);
        } else {
            intent = new Intent(this, LabelEdit.class);
            intent.putExtra("label_id", actionLabelId);
        }

        if (intent != null) {
            intent.setAction(Intent.ACTION_EDIT);
            launchIntent(intent, getStoreResultLauncher());
        }
    }

    /**
     * Always opens under this screen's store.
     */
    public void showItem(final long id, boolean pushStack, boolean fromButton, boolean isTap) {
        openItem(id, storeId, pushStack, fromButton, isTap);
    }

    public boolean isDrawerOpen() {
        final DrawerLayout drawer = drawerLayout;
        // False until the layout is set in onCreate.
        return drawer != null && drawer.isDrawerOpen(GravityCompat.END);
    }

    @Override
    public void onSlide(float slideOffset) {
        // Intentionally empty.
    }

    public void showToast(String text, int length) {
        // Cancels the previous toast so messages replace each other instead of queuing.
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(this, text, length);
        toast.show();
    }

    @Override
    public void onCheapChosen(long id, int selectStartId) {
        itemId = id;
        // Re-applies the filter so the list reflects the chosen store.
        itemsPanel.applyFilter();
    }

    public void showToastRes(int stringId) {
        showToast(getString(stringId), Toast.LENGTH_LONG);
    }

    @Override
    public UndoBar getPresenter() {
        return undoManager;
    }

    @Override
    public void onSwipe(boolean swipeLeft) {
        final ItemChooseFilterTabs tabs = filterTabs;

        // Swiping one way always slides the tabs; swiping left slides them only when they are not
        // locked closed. The sort title follows.
        if ((tabs != null) &&
                ((!swipeLeft) || (!tabs.isLockedClosed()))) {
            tabs.animateSlide(swipeLeft);
            setTitleItemState(null, isFilterShown(swipeLeft), null);
        }
    }

    @Override
    public void onMenuItem(final int originalTab, final String term,
                                   final MenuItem item) {
        // Intentionally empty.
    }

    @Override
    public String getLabel(int index, DatabaseSession databaseSession, String uuid, CharSequence tag) {
        return null;
    }

    @Override
    public void onLabelsChanged(final long id, final ItemLabelSet labels) {
        // Pushes an undo record only when the labels differ from the stored ones.
        if (!new ItemLabelSet(session, id).hasSameLabels(labels)) {
            undoManager.push(this, new ShoppingItem(session, id, 0), false,
                    ItemUndoRecord.ChangeType.ICUET_LABELS, labels);
        }
    }

    /**
     * Item was deleted. Remove from detail panel.
     */
    @Override
    public void onItemDeleted(long deletedItemId) {
        clearSelectedItem(deletedItemId);
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Opens StoresChoose with the item's current stores, name, quantity and units;
     * onItemInfoResult applies the result. A null title falls back to the item's name.
     */
    @Override
    public void onItemRenamed(final long id, final String title) {
        final Intent intent = new Intent();
        intent.setClass(this, StoresChoose.class);
        final ShoppingItem nameItem = new ShoppingItem(session, id, storeId);
        intent.putExtra("SCI_DEFAULT_SELECTED",
                ShoppingItem.getIdsForStore(session, id));
        intent.putExtra("SCI_HELP_TEXT", R.string.move_to_list_help);
        intent.putExtra("SCI_TITLE",
                (title == null) ? nameItem.getName() : title);
        intent.putExtra("SCI_ITEM_ID", id);
        intent.putExtra("SCI_QUANTITY", nameItem.getQuantity());
        intent.putExtra("SCI_UNITS", nameItem.getUnits());
        launchIntent(intent, storesLauncher);
    }

    @Override
    public void onMultipleScanners() {
        showChooseDialog(16);
    }

    @Override
    public void onItemChosen(final long id) {
        showItem(id, true, false, false);
    }

    @Override
    public void onArrangeResult(final int resultCode) {
        // A successful arrange turns row dividers on and refreshes the list. Either way a done or
        // failed toast is shown.
        if (resultCode == RESULT_OK) {
            updateDivideItemState(null, false, true);
            itemsPanel.applyFilter();
        }
        showError(resultCode == RESULT_OK ? R.string.operation_done : R.string.operation_failed);
    }

    @Override
    public void onToggled(final boolean opened, final boolean itemsSearch, final int mode) {
        // Opening the item search saves the tab flags (0 if all are selected), selects every tab,
        // and slides the tabs.
        if (opened) {
            if (!itemsSearch) {
                itemsPanel.container.bringToFront();
            } else {
                if (!filterTabs.allSelected()) {
                    filterTabsState = filterTabs.getFilterFlags();
                } else {
                    filterTabsState = 0;
                }
                filterTabs.ensureSelected();
                onSwipe(false);
            }
        } else if (itemsSearch) {
            // Closing puts the pager and empty views back on top and restores the saved flags if
            // all tabs are still selected.
            viewPager.bringToFront();
            emptyView.bringToFront();
            emptyImage.bringToFront();
            if (filterTabsState != 0 && filterTabs.allSelected()) {
                filterTabsState = filterTabs.setFilterFlags(filterTabsState);
            }
            onSwipe(true);
        }
    }

    @Override
    public void onNewLabelRequested() {
        showError(R.string.operation_failed);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        final Window window = getWindow();
        final Intent intent = getIntent();
        final boolean fromWatch = intent.getBooleanExtra("ICAI_NAVIGATE_FROM_WATCH", false);
        final boolean lockscreenOverride = Prefs.FeatureFlag.RSS_LOCKSCREEN_OVERRIDE.isEnabled(this);

        // Shows over the lock screen when the override preference is on or the intent came from a
        // watch. setShowWhenLocked exists only from API 27.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(lockscreenOverride || fromWatch);
        }

        // The screen is turned on only when both conditions hold.
        if (fromWatch && lockscreenOverride) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A redirect still calls super.onCreate, as the framework requires, and skips everything
        // else.
        if (redirectToStoreIfNeeded(getIntent())) {
            super.onCreate(savedInstanceState);
            return;
        }

        // The session and handler exist before super.onCreate restores fragments.
        session = new DatabaseSession(this);
        handler = new Handler();
        ThemeColors.apply(this);
        super.onCreate(savedInstanceState);

        // On recreation no ItemEditFragment is created here; the restored one reaches
        // handleRequest, which stores it.
        if (savedInstanceState != null) {
            barcode = savedInstanceState.getString("ItemChoose.barcode");
            itemId = savedInstanceState.getLong("ItemChoose.item_id");
            filterTabsState = savedInstanceState.getInt("ItemChoose.filter_tabs_saved_state");

            if ((storeId = savedInstanceState.getLong("ItemChoose.store_id")) != 0) {
                store = new StoreRecord(session, storeId);
            }

            if ((labelId = savedInstanceState.getLong("ItemChoose.initial_label")) != 0) {
                label = new ShoppingLabel(session, labelId);
            }

            labelSelector = savedInstanceState.getBoolean("ItemChoose.label_selector");
            infoId = savedInstanceState.getLong("ItemChoose.info_id");
            searchQuery = savedInstanceState.getString("ItemChoose.search_query");
            backCallback.setEnabled(savedInstanceState.getBoolean("ItemChoose.OnBackItemEdit"));
        } else {
            itemListFragment = new ItemEditFragment();
            final Intent intent = getIntent();
            final Bundle arguments = new Bundle();
            final boolean unusable = readIntentExtras(intent, arguments);
            itemListFragment.setArguments(arguments);

            if (unusable) {
                // finish() only schedules the end, so the layout setup below still runs.
                finish();
            }
        }

        ItemDisplayPrefs.load(this);
        final LayoutInflater layoutInflater = getLayoutInflater();
        final FrameLayout layout = rootLayout = (FrameLayout) layoutInflater.inflate(R.layout.item_choose, null);
        dialogHelper = new ItemFlashHelper(layoutInflater, layout);
        filterTabs = new ItemChooseFilterTabs(this, rootLayout.findViewById(R.id.filter_tabs), dialogHelper);
        final Prefs.FeatureFlag firstItemChoose = Prefs.FeatureFlag.RSS_FIRST_ITEMCHOOSE;

        // Show the filter tip once when the list has items.
        if (firstItemChoose.isEnabled(session.context)
                && !Intent.ACTION_VIEW.equals(getIntent().getAction())
                && ((storeId == 0 && labelId != 0)
                        ? new ShoppingLabel(session, labelId).countMatches(1)
                        : new StoreRecord(session, storeId).countMatchingItems(1, labelId)) != 0
                && Prefs.FeatureFlag.RSS_FILTER_PURCHASED.isEnabled(this)) {
            // The first-visit tip is flashed only when the list has matching items, the purchased
            // filter is on, and the screen was not opened to view an item.
            dialogHelper.showTabFlash(filterTabs, R.string.first_itemchoose_tip, firstItemChoose, Boolean.FALSE);
        }

        setContentView(rootLayout);
        toolbar = findViewById(R.id.toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // While the editor is open the pager toggle is off and back closes the drawer.
                updateMenuItems(null, true);
                pagerAdapter.setToggleEnabled(false);
                backCallback.setEnabled(true);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // If the newest undo record belongs to another item, that item is loaded so the
                // editor follows the latest change.
                final long currentId = undoManager.getTopId();

                if (currentId != 0 && currentId != itemId) {
                    showItem(currentId, false, false, false);
                }

                updateMenuItems(null, false);
                scheduleRefresh();
                pagerAdapter.setToggleEnabled(true);
                backCallback.setEnabled(false);
            }
        });
        viewPager = findViewById(R.id.container);
        // Keeps one page on each side of the current one in memory.
        viewPager.setOffscreenPageLimit(1);
        emptyView = findViewById(R.id.empty_view);
        emptyImage = findViewById(R.id.empty_image);
        itemsPanel = new ListController(findViewById(R.id.search_panel), SearchViews.SearchScope.ST_ITEMS,
                true, savedInstanceState, this);
        pagerAdapter = new ChooserPagerAdapter(this, savedInstanceState, findViewById(R.id.store_and_items),
                emptyView, emptyImage);
        // Both add buttons open an empty new item with the stack pushed.
        final DebouncedClickListener addClickListener = new DebouncedClickListener() {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                showItem(0, true, false, false);
            }
        };
        addButton = findViewById(R.id.add_button);
        addButton.setOnClickListener(addClickListener);
        secondaryAddButton = findViewById(R.id.add_button_secondary);
        secondaryAddButton.setOnClickListener(addClickListener);

        // A fresh start creates the undo bar, attaches the editor fragment and acts on the intent;
        // a recreation restores the undo bar from the saved state.
        if (savedInstanceState == null) {
            undoManager = new UndoBar(session, findViewById(R.id.item_edit_panel));
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.item_edit_container, itemListFragment);
            transaction.commit();
            handleIntentAction(getIntent());
        } else {
            undoManager = new UndoBar(session, findViewById(R.id.item_edit_panel), savedInstanceState);
        }

        slidingPanel = new ItemsSectionFragment(session, findViewById(R.id.section_list),
                findViewById(R.id.section_header), this, savedInstanceState);
        searchBar = new LabelSummaryView(session, findViewById(R.id.label_summary));
        final OnBackPressedDispatcher dispatcher = getOnBackPressedDispatcher();

        // Registered from index 2 down to 0 so that the dispatcher tries slidingPanel first,
        // matching the order in navClickListener.
        for (int i = 2; i >= 0; --i) {
            final OnBackPressedCallback callback = getBackCallback(i);

            if (callback != null) {
                dispatcher.addCallback(this, callback);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A redirect finishes this screen, so nothing else runs.
        if (redirectToStoreIfNeeded(intent)) {
            return;
        }

        final long previousStoreId = storeId;

        // A null bundle means only this activity's fields are updated, not fragment arguments.
        if (readIntentExtras(intent, null)) {
            finish();
            return;
        }

        setIntent(intent);
        final String action = intent.getAction();

        if (!Intent.ACTION_VIEW.equals(action) && !Intent.ACTION_SEARCH.equals(action)) {
            // Other actions close the editor and show the intent's item, or a new one for ID 0.
            if (drawerLayout != null) {
                drawerLayout.closeDrawers();
            }

            scheduleRefresh();
            final ItemEditFragment fragment = itemListFragment;

            if (fragment != null) {
                fragment.showItem(new ShoppingItem(session, intent.getLongExtra("ICAI_ITEM_ID", 0), storeId), false);
            }
        } else {
            handleIntentAction(intent);
        }

        // Undo records belong to one store, so they are dropped when the store changes.
        if (undoManager != null && storeId != previousStoreId) {
            undoManager.clear();
        }

        // Both observers are dropped and nulled so loadItemData builds new ones. infoId 0 forces
        // observeItemInfo to register again.
        if (storeObserver != null) {
            session.resolver.unregisterContentObserver(storeObserver);
            storeObserver = null;
        }

        if (labelObserver != null) {
            session.resolver.unregisterContentObserver(labelObserver);
            labelObserver = null;
            infoId = 0;
        }

        super.onNewIntent(intent);
        loadItemData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int menuItemId = item.getItemId();
        boolean handled = true;

        if (menuItemId == R.id.price_entry) {
            onPriceMenu();
        } else if (menuItemId == R.id.checkout) {
            showChooseDialog(3);
        } else if (menuItemId == R.id.new_item) {
            showItem(0, true, false, false);
        } else if (menuItemId == R.id.scan_item) {
            // Scanned codes go to onBarcodeLookup, which finds, picks or adds the matching item.
            pendingResultLauncher = barcodeLookupLauncher;
            BarcodeScanLauncher.launchScanner(this);
        } else if (menuItemId == R.id.arrange) {
            openArrangeScreen();
        } else if (menuItemId == R.id.sort_alpha) {
            toggleFilterTabs();
        } else if (menuItemId == R.id.move_item) {
            showChooseDialog(1);
        } else if (menuItemId == R.id.turn_row_headers) {
            // Flips the shared dividers setting and redraws the list with it.
            updateDivideItemState(null, false, !ItemDisplayPrefs.showDividers);
            itemsPanel.applyFilter();
        } else if (menuItemId == R.id.save_item) {
            // The save entry undoes the newest change; its title names it.
            undoManager.undo(this);
        } else if (menuItemId == R.id.current_item) {
            setDrawerOpen(true, false);
        } else if (menuItemId == R.id.search_icon || menuItemId == R.id.search_start) {
            onSearchRequested();
        } else if (menuItemId == R.id.search_items) {
            SearchViews.activateExclusively(itemsPanel, true, false, slidingPanel);
        } else if (menuItemId == R.id.share_list) {
            showChooseDialog(11);
        } else if (menuItemId == R.id.settings) {
            openPreferences();
        } else if (menuItemId == R.id.make_main_item) {
            // Clears the main item.
            selectItem(0, false);
        } else if (menuItemId == R.id.remove_item) {
            showChooseDialog(18);
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        ShortcutRefresher.markBusy(this, false);
        final ChooserPagerAdapter adapter = pagerAdapter;

        if (adapter != null) {
            // isFinishing tells the adapter whether this pause is final.
            adapter.unbindLabel(isFinishing());
        }

        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The decorator bracket populates and styles the menu from MenuItemSpecs.items. Every
        // updater called between begin and end relies on the items existing afterwards.
        if (menu == null) {
            menu = toolbar.getMenu();
        }
        if (menu == null) {
            return false;
        }

        final MenuEntry[] menuSpecs = MenuItemSpecs.items;
        MenuHelper.addMenuItems(this, menu, menuSpecs);
        updateMenuItems(menu, false);
        updateSearchItem(menu);
        updateStoreItemTitle(menu);
        updateSortLabels(menu);
        final MenuItem newItem = menu.findItem(R.id.new_item);

        // With the floating add button enabled, the new_item menu entry is hidden, and otherwise
        // the reverse.
        if (Prefs.FeatureFlag.RSS_ITEMS_FLOATING_ADD_BUTTON.isEnabled(this)) {
            addButton.setVisibility(View.VISIBLE);
            newItem.setVisible(false);
        } else {
            addButton.setVisibility(View.INVISIBLE);
            newItem.setVisible(true);
        }

        MenuHelper.markFittingActions(this, menu, menuSpecs);
        final Menu preparedMenu = menu;
        // Posted so the drawer state is reapplied after the updaters above ran with inItem false.
        drawerLayout.post(() -> updateMenuIfActive(preparedMenu));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        ShortcutRefresher.markBusy(this, true);
        // A full reload is requested except on the first resume after a state save.
        pagerAdapter.loadLabel(!returningFromPause, storeId, labelId, searchQuery);
        returningFromPause = false;
        super.onResume();
    }

    /**
     * Zero and empty values are left out; onCreate reads them back as 0 or null, which gives the
     * same state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        final UndoBar manager = undoManager;

        if (manager != null) {
            manager.saveState(outState);
        }

        if (barcode != null && !barcode.isEmpty()) {
            outState.putString("ItemChoose.barcode", barcode);
        }

        outState.putLong("ItemChoose.item_id", itemId);

        if (filterTabsState != 0) {
            outState.putInt("ItemChoose.filter_tabs_saved_state", filterTabsState);
        }

        if (storeId != 0) {
            outState.putLong("ItemChoose.store_id", storeId);
        }

        if (infoId != 0) {
            outState.putLong("ItemChoose.info_id", infoId);
        }

        outState.putBoolean("ItemChoose.label_selector", labelSelector);

        if (searchQuery != null && !searchQuery.isEmpty()) {
            outState.putString("ItemChoose.search_query", searchQuery);
        }

        if (labelId != 0) {
            outState.putLong("ItemChoose.initial_label", labelId);
        }

        final ChooserPagerAdapter adapter = pagerAdapter;

        if (adapter != null) {
            adapter.saveState(outState);
        }

        SearchViews.saveState(outState, slidingPanel, itemsPanel);

        // The drawer back state is saved only when enabled; a missing key restores it as disabled.
        if (backCallback.isEnabled()) {
            outState.putBoolean("ItemChoose.OnBackItemEdit", true);
        }

        returningFromPause = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onSearchRequested() {
        // Activates the section search and deactivates the item search.
        SearchViews.activateExclusively(slidingPanel, true, false, itemsPanel);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads records and observers each time the screen becomes visible.
        loadItemData();

        if (reloadOnStart) {
            itemsPanel.applyFilter();
            reloadOnStart = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        final ItemChooseFilterTabs tabs = filterTabs;

        if (tabs != null) {
            tabs.unregister();
        }

        // Observers are unregistered but kept for the next onStart. infoId 0 makes observeItemInfo
        // register labelObserver again there.
        if (labelObserver != null) {
            session.resolver.unregisterContentObserver(labelObserver);
            infoId = 0;
        }

        if (storeObserver != null) {
            session.resolver.unregisterContentObserver(storeObserver);
        }

        final LabelSummaryView summary = searchBar;

        if (summary != null) {
            summary.unbind();
        }

        // Makes the next onStart re-apply the filter.
        reloadOnStart = true;
    }

    @Override
    public void onBasketChanged() {
        // The remove entry follows the drawer state.
        setBasketItemVisible(null, isDrawerOpen());
    }

    @Override
    public void onItemQuantitySaved(long id, Amount quantity, String units, Amount price) {
        // A positive ID saves price, quantity and units as one undoable change; otherwise a
        // failure toast is shown.
        if (id > 0) {
            itemId = id;
            final ShoppingItem item = new ShoppingItem(session, id, storeId);
            undoManager.push(this, item, false, ItemUndoRecord.ChangeType.ICUET_PRICE_QUANTITY_UNITS,
                    (float) price.getValue(), quantity.getValue(), units);
        } else {
            showError(R.string.operation_failed);
        }
    }

    @Override
    public void showError(int stringId) {
        showToast(getString(stringId), Toast.LENGTH_SHORT);
    }

    @Override
    public void onVisibilityChanged(boolean editing) {
        // With the floating add button on, editing hides the main button and shows the secondary
        // one after 150 ms.
        final boolean floatingButton = Prefs.FeatureFlag.RSS_ITEMS_FLOATING_ADD_BUTTON.isEnabled(this);

        if (floatingButton) {
            addButton.applyVisibility(!editing);

            if (editing) {
                secondaryAddButton.postDelayed(this::showSecondaryAddButton, 150);
                addButton.animateVisibility(false);
            } else {
                secondaryAddButton.applyVisibility(false);
            }
        }

        // While editing, the drawer is locked in its current open or closed state; otherwise it is
        // unlocked.
        drawerLayout.setDrawerLockMode(editing
                ? (isDrawerOpen() ? DrawerLayout.LOCK_MODE_LOCKED_OPEN : DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onStateChanged(int pressedButton) {
        // A state change clears the undo history; button 6 also turns the basket preference off.
        undoManager.clear();

        if (pressedButton == 6) {
            Prefs.FeatureFlag.RSS_IN_BASKET_ALLOWED.put(this, Boolean.FALSE).commit();
        }
    }

    @Override
    public boolean handleRequest(final ItemEditFragment fragment) {
        // Keeps the editor fragment, including one restored by the framework; returning false
        // leaves the request unhandled.
        this.itemListFragment = fragment;
        return false;
    }

    @Override
    public void startActivity(Intent intent) {
        // Every startActivity from this activity goes through launchIntent, which deactivates
        // search and plays the forward animation.
        launchIntent(intent, null);
    }

    @Override
    public void onItemClicked(final long id) {
        itemId = id;
        // A tap opens the item with the stack pushed and isTap set.
        openItem(id, storeId, true, false, true);
    }

    @Override
    public void onDeleteResult(final long id, final int stateAndCoupon, final boolean uprightAction) {
        itemId = id;
        final ShoppingItem item = new ShoppingItem(session, id, storeId);

        // A concrete state is set directly, without an undo record; -1 pushes an undoable state
        // change with state 0 and the negated action flag.
        if (stateAndCoupon != -1) {
            item.setState(stateAndCoupon);
        } else {
            undoManager.push(this, item, false, ItemUndoRecord.ChangeType.ICUET_STATE_COUPON,
                    0, !uprightAction);
        }
    }

    @Override
    public void onNoScanner() {
        showChooseDialog(17);
    }

    @Override
    public void onActionApplied(final Object extra, final ShoppingItem item,
                                final ItemUndoRecord.ChangeType changeType, final boolean updateTitle) {
        // With the drawer closed, the editor is moved to the item of the newest undo record; the
        // save entry's title is refreshed in every case.
        if (!isDrawerOpen()) {
            final UndoManager manager = undoManager;
            final long currentId = manager != null ? manager.getTopId() : 0;

            if ((currentId != 0) && (currentId != itemId)) {
                showItem(currentId, false, false, false);
            }
        }

        updateStoreItemTitle(null);
    }

    @Override
    public void startScan(Intent scanIntent) {
        // Uses the launcher chosen just before launchScanner, so the result reaches the right
        // handler.
        final ActivityResultLauncher<Intent> launcher = pendingResultLauncher;

        if (launcher != null) {
            launchIntent(scanIntent, launcher);
        }
    }

    @Override
    public void onStateClicked(long id, int action) {
        // A state click runs the same row action path as the list buttons.
        onItemAction(id, action);
    }

    @Override
    public void onEditorDone() {
    }
}
