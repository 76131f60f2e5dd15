/*
 * Hosts a two-page pager of store and label lists beside a list drawer, a search bar, a
 * collapsible items section and a floating add button, and turns their actions into intents for
 * item, store, label and preference screens. Pages register themselves through registerPage and
 * unregisterPage, and the intent helpers read storePage, labelPage and the search text to choose
 * default store or label ids. Each startActivity call on this activity goes through
 * launchActivity, which deactivates search first and adds a slide transition. onResume does most
 * setup on every resume: it replays a stored restart intent, subscribes listeners, shows help or
 * what's-new dialogs and installs the pager adapter once, and onPause removes those listeners
 * again.
 */
package com.DorvaNia.rShopping;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.IntentSanitizer;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

public class StoreLabelChoose extends AppCompatActivity implements
		PriceEntryFragment.PriceEntryListener, BarcodeScanLauncher.ScannerHost,
		ItemStateChangeDialog.ItemStateListener, MessageDialogFragment.DialogResultListener,
		ListController.KeyboardListener,
		ItemsSectionFragment.Listener
{
	/**
	 * Contract for the two pager fragments. The activity keeps at most one of each kind in
	 * storePage and labelPage and calls back into them for matching ids, default ids, list
	 * readiness and list-saved state.
	 */
	interface StoreLabelPage
	{

		/**
		 * Callers treat a null result as "no match list" and then fall back to a single default id
		 * from getDefaultStoreId or getDefaultLabelId.
		 */
		long[] findMatchingIds(String search);

		void onListReady();

		long getStoreId();

		StoreLabelChoose getChooser();

		rShoppingRecyclerView getRecyclerView();

		ChooserContract getMoveHelper();

		void onItemSelected(long itemId);

		void onRefreshRequested();

		void onAddStateSelected(long itemId, int newState, int commandId);

		void openNavigation( String offlineAddr, boolean isOnline, String name, boolean offline);

		void onDeleteSelected(long itemId);

		void setListSaved(final boolean unordered);

		void onCreateContextMenu(StoreRowHolder row);

		void populateMenu(Menu menu, StoreRowHolder row);
	}

	/**
	 * Prefix for the Bundle keys written in onSaveInstanceState and read back in onCreate, so both
	 * sides use the same names.
	 */
	private static final String ACTIVITY_NAME = "SLC.";
	private static final String KEY_BARCODE = ACTIVITY_NAME.concat("barcode");
	private static final String KEY_LIST_CHOOSE = ACTIVITY_NAME.concat("list_choose");
	/**
	 * Extras read and removed in onResume: the first holds a nested Intent to replay after a
	 * restart, the second asks for search to be opened once.
	 */
	private static final String RECREATE_INTENT_KEY = "slci_start_activity";
	private static final String SEARCH_GLOBALLY_KEY = "slci_search_global";

	private final SubscriptionListener subscriptionListener = new SubscriptionListener();
	/**
	 * Keeps backCallback enabled exactly while the drawer is open, so Back closes the drawer
	 * instead of leaving the activity; it is added in onResume and removed in onPause.
	 */
	private final DrawerLayout.DrawerListener drawerListener = new DrawerLayout.SimpleDrawerListener() {

		@Override
		public void onDrawerOpened(View view) {
			KeyboardUtils.hideKeyboard(StoreLabelChoose.this, getCurrentFocus());
			backCallback.setEnabled(true);
		}

		@Override
		public void onDrawerClosed(View view) {
			KeyboardUtils.hideKeyboard(StoreLabelChoose.this, getCurrentFocus());
			backCallback.setEnabled(false);
		}
	};
	private final PrefChangeListener prefListener = new PrefChangeListener();
	/**
	 * Raw list whose entries onResume casts to Runnable and posts to the pager in insertion order,
	 * emptying it; anything added here must be a Runnable.
	 */
	private final List pendingActions = new ArrayList<>(5);
	/**
	 * Registered in a field initializer because registerForActivityResult must be called before
	 * the activity reaches STARTED; results from the item pick or insert screen land in
	 * handleItemResult.
	 */
	private final ActivityResultLauncher<Intent> itemLauncher =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
					(result) -> handleItemResult(result));
	/**
	 * Scanner launches go through this launcher via startScan, so their results reach
	 * handleBarcodeResult.
	 */
	private final ActivityResultLauncher<Intent> scanLauncher =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
					(result) -> handleBarcodeResult(result));
	/**
	 * Starts disabled; onCreate restores its enabled state from the saved Bundle and the drawer
	 * listener toggles it.
	 */
	private final OnBackPressedCallback backCallback = new OnBackPressedCallback(false) {
		@Override
		public void handleOnBackPressed() {
			drawerLayout.closeDrawer(Gravity.START);
		}
	};
	private DatabaseSession session;
	private Fragment currentFragment;
	private ViewPager2 pager;
	private ListChooseFragment listFragment;
	private UndoBar undoBar;
	private Toolbar toolbar;
	TextHighlighter storeTab;
	TextHighlighter labelTab;
	private StoreLabelPage storePage;
	private StoreLabelPage labelPage;
	private ListController searchBar;
	private ItemsSectionFragment itemsSection;
	private String barcode;
	private BobbingActionButton actionButton;
	private DrawerLayout drawerLayout;

	/**
	 * Builds an intent that relaunches the app's launcher entry with CLEAR_TOP. DB_UUID is read in
	 * onCreate to switch databases, and startIntent is replayed by onResume. If the package has no
	 * launch intent, an empty Intent carries the extras instead.
	 */
	static Intent createRestartIntent(Context context, String dbUuid, Intent startIntent) {
		Intent result = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if ( result == null ) {
			result = new Intent();
		}
		result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if ( dbUuid != null ) {
			result.putExtra("DB_UUID", dbUuid);
		}
		if ( startIntent != null ) {
			result.putExtra(RECREATE_INTENT_KEY, startIntent);
		}
		return result;
	}

	/**
	 * Position 1 yields the label page and any other position the store page; the count of 2
	 * matches the pager indices 0 and 1 used by the tab handlers and the page-change callback.
	 */
	private static class StorePagerAdapter extends FragmentStateAdapter {

		StorePagerAdapter(FragmentManager fm, Lifecycle lifecycle){
			super(fm, lifecycle);
		}

		@Override
		public Fragment createFragment(int position) {
			if ( position == 1 ) {
				return new LabelChooseFragment();
			}
			return new StoreItemsFragment();
		}

		@Override
		public int getItemCount() {
			return 2;
		}
	}

	/**
	 * The barcode extra is always put, even when null, while the name is added only when it is
	 * non-empty.
	 */
	private Intent buildItemIntent(long itemId, String itemName, String barcode) {
		final Intent result = createItemViewIntent(itemId);
		if ( itemName != null && !itemName.isEmpty() ) {
			result.putExtra("ICAI_ITEM_NAME", itemName);
		}
		result.putExtra("ICAI_BARCODE", barcode);
		return result;
	}

	/**
	 * On the store tab, matching ids decide the store. For example, {7} gives store 7, {3, 8}
	 * gives store 0 with both ids as defaults, and null falls back to getDefaultStoreId. On the
	 * label tab, matching ids are passed as defaults with no single-id shortcut, else the default
	 * label id is used. With neither tab checked, only the action and class are set.
	 */
	private Intent createChooseIntent(final String action) {
		final Intent result = new Intent(action);
		result.setClass(this, ItemChoose.class);
		final String search_text = searchBar.getText();
		if ( storeTab.isChecked() ) {
			final long storeId;
			final long[] default_stores;
			if ( storePage != null ) {
				default_stores = storePage.findMatchingIds(search_text);
			}
			else {
				default_stores = null;
			}
			if ( default_stores != null ) {
				result.putExtra("ICAI_DEFAULT_STORES", default_stores);
				storeId = default_stores.length == 1?default_stores[0]:0;
			}
			else {
				storeId = getDefaultStoreId();
			}
			result.putExtra("ICAI_STORE_ID", storeId);
		}
		else if ( labelTab.isChecked() ) {
			final long[] default_labels;
			if ( labelPage != null ) {
				default_labels = labelPage.findMatchingIds(search_text);
			}
			else {
				default_labels = null;
			}
			if ( default_labels != null ) {
				result.putExtra("ICAI_DEFAULT_LABELS", default_labels);
			}
			else {
				result.putExtra("ICAI_LABEL_ID", getDefaultLabelId());
			}
		}
		return result;
	}

	/**
	 * ICAI_STORE_ID set by createChooseIntent is overwritten with the store found for this item,
	 * using the default store as the fallback. startAddItem calls this with item id 0.
	 */
	private Intent createItemViewIntent(long itemId) {
		final Intent result = createChooseIntent(Intent.ACTION_VIEW);
		ShoppingItem item = new ShoppingItem(session, itemId, 0L);
		result.putExtra("ICAI_STORE_ID", item.findStoreId(getDefaultStoreId()));
		result.putExtra("ICAI_ITEM_ID", itemId);
		return result;
	}

	/**
	 * Uses the label page's getStoreId while that page is registered, otherwise the stored label
	 * preference.
	 */
	private long getDefaultLabelId() {
		final long labelId;
		if ( labelPage != null ) {
			labelId = labelPage.getStoreId();
		}
		else {
			labelId = Prefs.FeatureFlag.RSS_LABEL_ID.getLong(this);
		}
		return labelId;
	}

	/**
	 * A fresh start, or a container that lacks a ListChooseFragment, gets a new fragment after
	 * closing the drawer. On recreation the fragment the FragmentManager restored is reused, so
	 * the list keeps its state.
	 */
	private void setupListFragment(boolean finstance) {
		final FragmentManager f = getSupportFragmentManager();
		if ( finstance || !(f.findFragmentById(R.id.li_list_choose) instanceof ListChooseFragment) ) {
			closeDrawer();
			listFragment = new ListChooseFragment();
			FragmentTransaction trans = f.beginTransaction();
			trans.replace(R.id.li_list_choose, listFragment);
			trans.commit();
		} else {
			listFragment = (ListChooseFragment)
					f.findFragmentById(R.id.li_list_choose);
		}
	}

	/**
	 * Switches to the label page before opening the editor; label id 0 asks LabelEdit for a new
	 * label.
	 */
	private void openNewLabel() {
		pager.setCurrentItem(1);
		Intent intent = new Intent(this, LabelEdit.class);
		intent.putExtra("label_id", (long) 0);
		startActivity(intent);
	}

	/**
	 * Store id 0 asks StoreEdit for a new store, and the stores matching the current search are
	 * passed as default import ids when the store page returns any.
	 */
	private void openNewStore() {
		pager.setCurrentItem(0);
		Intent intent = new Intent(this, StoreEdit.class);
		intent.putExtra("store_id", (long) 0);
		final long[] import_ids;
		if ( storePage != null ) {
			import_ids = storePage.findMatchingIds(searchBar.getText());
		}
		else {
			import_ids = null;
		}
		if ( import_ids != null ) {
			intent.putExtra("default_import_ids", import_ids);
		}
		startActivity(intent);
	}

	/**
	 * Only acts while a search view is active. For example, search "milk" with store name "Corner
	 * Shop" does not match, so copyStickyText is called with the store/label and items scopes. A
	 * null name becomes empty, so any non-empty search triggers the copy.
	 */
	private void copyStickyTextIfChanged(String current_name) {
		if ( SearchViews.anyActive(searchBar) ) {
			if (current_name == null) {
				current_name = "";
			}
			current_name = current_name.toLowerCase();
			final String search_text = searchBar.getText();
			if (!search_text.isEmpty() &&
					!current_name.contains(search_text.toLowerCase())) {
				SearchViews.copyStickyText(
						SearchViews.SearchScope.ST_STORE_LABEL,
						SearchViews.SearchScope.ST_ITEMS);
			}
		}
	}

	/**
	 * Shows the dialog as cancelable.
	 */
	private void showAppDialog(final int code) {
		showAppDialog(code, true);
	}

	/**
	 * Maps dialog codes 1 to 9 to fragments; any other code shows nothing. finstance false makes
	 * the dialog non-cancelable. Each code gets its own tag, and an IllegalStateException from
	 * show, as when state is already saved, is swallowed so the dialog simply does not appear.
	 */
	private void showAppDialog(final int code, final boolean finstance) {
		final DialogFragment message;
		switch ( code ) {
			case 1:
				message = PriceEntryFragment.newInstance(0L, null, 0L, null, false, null, null);
				break;
			case 2:
				message = MessageDialogFragment.newInstance(code, R.string.lca_help_title,
						R.string.lca_help_msg, R.string.help_button);
				break;
			case 3:
				message = MessageDialogFragment.newInstance(code, R.string.lca_help_title,
						R.string.lca_new_version_msg, R.string.ok_button);
				break;
			case 4:
				message = ItemStateChangeDialog.newInstance(this, code, 0L, true, 2, 0);
				break;
			case 5:
				message = ScannerChooserDialog.newInstance(this, code, true);
				break;
			case 6:
				message = ScannerAppsDialog.newInstance(this, code);
				break;
			case 8:
				message = ShopWithDialogFragment.newInstance(Prefs.FeatureFlag.RSS_DB_UUID.getString(this));
				break;
			case 7:
				message = new ActionButtonsFragment();
				break;
			case 9:
				message = MessageDialogFragment.newInstanceWithDefaults(code);
				break;
			default:
				message = null;
				break;
		}
		if ( message != null ) {
			if ( !finstance ) {
				message.setCancelable(false);
			}
			try {
				message.show(getSupportFragmentManager(), "StoreLabelDialog".concat(Integer.toString(code)));
			}
			catch (IllegalStateException e) {
				;//NOP
			}
		}
	}

	/**
	 * Both search views are deactivated before leaving. Without a launcher, super.startActivity is
	 * used because this class overrides startActivity to call back here, which would recurse.
	 * ACTION_MAIN intents, such as launcher restart intents, skip the slide animation, and a
	 * missing target activity is ignored.
	 */
	private void launchActivity(final Intent intent, ActivityResultLauncher<Intent> launcher) {
		SearchViews.deactivateAll(itemsSection, searchBar);
		try {
			if ( launcher != null ) {
				launcher.launch(intent);
			}
			else {
				super.startActivity(intent);
			}
			if ( !Intent.ACTION_MAIN.equals(intent.getAction()) ) {
				overridePendingTransition(R.anim.slide_from_end, R.anim.slide_to_start);
			}
		} catch (ActivityNotFoundException e) {
			;//NOP
		}
	}

	/**
	 * Order of preference: the registered store page, then the stored store preference when
	 * non-zero, else the top store from the database when that preference is 0.
	 */
	private long getDefaultStoreId() {
		final long store_id;
		if ( storePage != null ) {
			store_id = storePage.getStoreId();
		}
		else if ( Prefs.FeatureFlag.RSS_STORE_ID.getLong(this) == 0 ) {
			store_id = StoreRecord.getTopStoreId(session);
		}
		else {
			store_id = Prefs.FeatureFlag.RSS_STORE_ID.getLong(this);
		}
		return store_id;
	}

	/**
	 * Runs on every resume and tab switch: the menu is built only when empty but re-prepared each
	 * time, and every item is routed through handleToolbarItem because the toolbar menu is driven
	 * directly rather than through the action bar.
	 */
	private void setupToolbar() {
		updateTitle();
		toolbar.setNavigationOnClickListener(new DebouncedClickListener() {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				if ( drawerLayout.isDrawerOpen(Gravity.START) ) {
					drawerLayout.closeDrawer(Gravity.START);
				}
				else {
					drawerLayout.openDrawer(Gravity.START);
				}
			}
		});
		ThemeColors themes = ThemeColors.getOrCreate(this);
		toolbar.setTitleTextColor(themes.primaryTextColor);
		toolbar.setSubtitleTextColor(themes.secondaryTextColor);
		final Menu menu = toolbar.getMenu();
		if ( menu.size() == 0 ) {
			onCreateOptionsMenu(menu);
		}
		onPrepareOptionsMenu(menu);
		final MenuItem.OnMenuItemClickListener listener = (item) -> handleToolbarItem(item);
		for ( int i = 0; i < menu.size(); ++ i ) {
			final MenuItem item = menu.getItem(i);
			item.setOnMenuItemClickListener(listener);
		}
	}

	/**
	 * Menu.NONE equals the options-panel feature id 0, so onMenuItemSelected passes the item on to
	 * onOptionsItemSelected; false is returned regardless.
	 */
	private boolean handleToolbarItem(MenuItem item) {
		onMenuItemSelected(Menu.NONE, item);
		return false;
	}

	/**
	 * Result code 4 starts a new item using the returned name and the last scanned barcode, 5
	 * launches the scanner again, and any other result with data views the returned item id (0
	 * when absent). A result without data and without those codes does nothing.
	 */
	private void handleItemResult(ActivityResult result) {
		final int result_code = result.getResultCode();
		final Intent intent = result.getData();
		if ( result_code == 4 ) {
			final String item_name;
			if ( intent != null ) {
				item_name = intent.getStringExtra("IUI_ITEM_NAME");
			}
			else {
				item_name = null;
			}
			startActivity(buildItemIntent(0, item_name, barcode));
		}
		else if ( result_code == 5 ) {
			BarcodeScanLauncher.launchScanner(this);
		}
		else if ( intent != null ) {
			startActivity(buildItemIntent(intent.getLongExtra("IUI_ITEM_ID",
					0), null, barcode));
		}
	}

	/**
	 * The scanned code is kept in the barcode field, which is saved across recreation, and looked
	 * up. One match opens that item. No match opens ItemUpdate to insert or edit, and two or more
	 * open it to pick, each with its own message. Null ids count as no match, and ItemUpdate's
	 * result comes back through handleItemResult.
	 */
	private void handleBarcodeResult(final ActivityResult result) {
		final int res_code = result.getResultCode();
		if ( res_code == RESULT_OK ) {
			final Intent data = result.getData();
			if ( data != null ) {
				barcode = BarcodeScanLauncher.extractScanResult(data);
				if ( barcode != null && !barcode.isEmpty() ) {
					long[] item_ids_by_code = ShoppingItem.getIdsByCode(session, barcode);
					if ( item_ids_by_code == null ) {
						item_ids_by_code = new long[0];
					}
					if ( item_ids_by_code.length == 1 ) {
						startActivity(createItemViewIntent(item_ids_by_code[0]));
					}
					else {
						final Intent intent = new Intent();
						intent.setClass(this, ItemUpdate.class);
						intent.putExtra("IUI_BARCODE", barcode);
						if ( item_ids_by_code.length < 1 ) {
							intent.setAction(Intent.ACTION_INSERT_OR_EDIT);
							intent.putExtra("IUI_MESSAGE", R.string.barcode_key_not_found_msg);
						}
						else {
							intent.setAction(Intent.ACTION_PICK);
							intent.putExtra("IUI_MESSAGE", R.string.too_many_barcodes_key_found_msg);
						}
						launchActivity(intent, itemLauncher);
					}
				}
			}
		}
	}

	/**
	 * The floating-button popup handlers return true so the popup treats the click as consumed.
	 */
	private boolean onAddItemMenu(final MenuItem item) {
		startAddItem();
		return true;
	}

	private boolean onAddStoreMenu(final MenuItem item) {
		openNewStore();
		return true;
	}

	private boolean onAddLabelMenu(MenuItem item) {
		openNewLabel();
		return true;
	}

	/**
	 * Logs at debug level under the tag ERROR; onResume passes it as the sanitizer's rejection
	 * callback.
	 */
	private static void logError(final String msg) {
		Log.d("ERROR", msg);
	}

	private void openShopWithPreferences() {
		openPreferences(false, true);
	}

	/**
	 * Registered on both the shared and private preferences in onResume. Title and basket
	 * refreshes are posted 500 ms later on the main handler, and theme keys restart the app
	 * through createRestartIntent and finish this activity. A null key, which Android reports when
	 * preferences are cleared, is ignored.
	 */
	class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

		private void refreshBasketMenu() {
			updateBasketMenu(null);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
			if ( key == null ) {
				;//NOP
			}
			else if ( key.equalsIgnoreCase(Prefs.FeatureFlag.RSS_DB_NAME.key) ) {
				HandlerThreads.mainHandler.postDelayed(StoreLabelChoose.this::updateTitle, 500);
			}
			else if ( key.equalsIgnoreCase(Prefs.FeatureFlag.RSS_APPLICATION_THEME.key) ||
					key.equalsIgnoreCase(Prefs.FeatureFlag.RSS_APPLICATION_THEME_LIGHT.key) ||
					key.equalsIgnoreCase(Prefs.FeatureFlag.RSS_APPLICATION_THEME_DARK_SYSTEM.key) ) {
				startActivity(createRestartIntent(StoreLabelChoose.this, null, null));
				finish();
			}
			else if ( key.equalsIgnoreCase(Prefs.FeatureFlag.RSS_IN_BASKET_ALLOWED.key) ) {
				HandlerThreads.mainHandler.postDelayed(this::refreshBasketMenu, 500);
			}
			else if ( key.equalsIgnoreCase(Prefs.FeatureFlag.RSS_ACTION_BUTTONS.key) ) {
				applySearchFilter();
			}
		}
	}

	/**
	 * Each tab handler stores the chosen page in RSS_STORELABEL_STORES, which onResume reads to
	 * pick the starting page and tab state.
	 */
	private void onStoreTabSelected(TextHighlighter from) {
		pager.setCurrentItem(0);
		setupToolbar();
		Prefs.FeatureFlag.RSS_STORELABEL_STORES.put(this, true).apply();
	}

	private void onLabelTabSelected(TextHighlighter from) {
		pager.setCurrentItem(1);
		setupToolbar();
		Prefs.FeatureFlag.RSS_STORELABEL_STORES.put(this, false).apply();
	}

	/**
	 * With at least one store, opens the item chooser with no store or label and the stores
	 * matching the search as defaults; with no stores, storeTab.cancel() is called instead.
	 */
	private void onItemsTabSelected(TextHighlighter from) {
		if ( StoreRecord.countStores(session) > 0 ) {
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setClass(StoreLabelChoose.this, ItemChoose.class);
			intent.putExtra("ICAI_STORE_ID", 0L);
			intent.putExtra("ICAI_LABEL_ID", 0L);
			intent.putExtra("ICAI_DEFAULT_STORES", storePage.findMatchingIds(searchBar.getText()));
			startActivity(intent);
		}
		else {
			storeTab.cancel();
		}
	}

	/**
	 * Receives the result of the price dialog (code 1) and copies price and share amount to the
	 * clipboard.
	 */
	@Override
	public void onPriceEntered(long itemId, Amount price, Amount shareAmount, String storeName) {
		PriceEntryFragment.copyToClipboard(this, price, shareAmount);
	}

	/**
	 * A differing DB_UUID extra is removed first, so a later recreation does not switch again, and
	 * the database preference changes only if the store opens. The theme is applied before
	 * super.onCreate so the layout inflates with it. Saved state restores the barcode, the undo
	 * bar and whether Back closes the drawer.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		final Intent intent = getIntent();
		final String dbUuid = intent.getStringExtra("DB_UUID");
		if ( dbUuid != null && !dbUuid.equals(Prefs.FeatureFlag.RSS_DB_UUID.getString(this)) ) {
			intent.removeExtra("DB_UUID");
			if ( StoreDatabases.openStore(this, dbUuid) != null ) {
				Prefs.setDatabaseUuid(dbUuid);
			}
		}
		ThemeColors themes = ThemeColors.apply(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.li_store_label_choose_activity);
		findViewById(R.id.li_store_label_activity_root)
				.setBackgroundColor(themes.backgroundColor);
		session = new DatabaseSession(this);
		toolbar = findViewById(R.id.li_toolbar);
		toolbar.setNavigationIcon(new androidx.appcompat.graphics.drawable.DrawerArrowDrawable(toolbar.getContext()));
		if ( savedInstanceState != null ) {
			barcode = savedInstanceState.getString(KEY_BARCODE);
			undoBar = new UndoBar(session, findViewById(R.id.li_undo_bar),
					savedInstanceState);
			backCallback.setEnabled(savedInstanceState.getBoolean(KEY_LIST_CHOOSE));
		}
		else {
			undoBar = new UndoBar(session, findViewById(R.id.li_undo_bar));
		}
		pager = findViewById(R.id.li_list_pager);
		// Keeps the one neighbouring page alive, so switching tabs does not rebuild the other
		// list.
		pager.setOffscreenPageLimit(1);
		searchBar = new ListController(findViewById(R.id.li_search_field),
				SearchViews.SearchScope.ST_STORE_LABEL,
				true,
				savedInstanceState, this);
		itemsSection = new ItemsSectionFragment(session,
				findViewById(R.id.li_sections_container), findViewById(R.id.li_section_items), this, savedInstanceState);
		storeTab = new TextHighlighter(findViewById(R.id.li_store_tab), null, true);
		labelTab = new TextHighlighter(findViewById(R.id.li_label_tab), null, false);
		drawerLayout = findViewById(R.id.li_chooser_drawer);
		setupListFragment(savedInstanceState == null);

		actionButton = findViewById(R.id.li_action_button);
		// "Add item" is enabled only when at least one store exists, re-checked on every click
		// before the popup shows.
		final PopupMenu popup = new PopupMenu(this, actionButton);
		popup.inflate(R.menu.li_store_label_fab_menu);
		final Menu menu = popup.getMenu();
		menu.findItem(R.id.li_fab_add_item).setOnMenuItemClickListener((item) -> onAddItemMenu(item));
		menu.findItem(R.id.li_fab_add_store).setOnMenuItemClickListener((item) -> onAddStoreMenu(item));
		menu.findItem(R.id.li_fab_add_label).setOnMenuItemClickListener((item) -> onAddLabelMenu(item));
		actionButton.setOnClickListener(new DebouncedClickListener() {

			@Override
			public void onClick(View v) {
				super.onClick(v);
				menu.findItem(R.id.li_fab_add_item).setEnabled(StoreRecord.countStores(session) > 0);
				popup.show();
			}
		});

		// The dispatcher tries the most recently added enabled callback first, so Back reaches
		// itemsSection, then the drawer callback, then the search bar.
		OnBackPressedDispatcher dp = getOnBackPressedDispatcher();
		dp.addCallback(this, searchBar);
		dp.addCallback(this, backCallback);
		dp.addCallback(this, itemsSection);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final boolean result = true;
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean result = false;
		if ( id == R.id.li_about_menu_item || id == R.id.li_preferences_menu_item ) {
			openPreferences(id == R.id.li_about_menu_item, false);
		} else if (id == R.id.li_add_store_menu_item) {
			openNewStore();
		} else if (id == R.id.li_add_label_menu_item) {
			openNewLabel();
		} else if ( id == R.id.li_add_item_menu_item ) {
			startAddItem();
		} else if (id == R.id.li_camera_menu_item) {
			if ( StoreRecord.countStores(session) > 0 ) {
				BarcodeScanLauncher.launchScanner(this);
			}
		}
		else if ( id == R.id.li_search_menu_item ) {
			onSearchRequested();
		}
		else if ( id == R.id.li_both_search_menu_item ) {
			SearchViews.toggleExclusive(searchBar, itemsSection);
		}
		else if ( id == R.id.li_rate_menu_item ) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.DorvaNia.rShopping"));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				;//NOP
			}
		}
		else if ( id == R.id.li_in_basket_menu_item || id == R.id.li_in_cart_menu_item ) {
			final Prefs.FeatureFlag flag = Prefs.FeatureFlag.RSS_IN_BASKET_ALLOWED;
			final boolean new_flag = !flag.isEnabled(this);
			flag.put(this, new_flag).commit();
			if (!new_flag) {
				showAppDialog(4);
			} else if (Prefs.FeatureFlag.RSS_ACTION_BUTTONS.isEnabled(this)) {
				applySearchFilter();
			}
		}
		else if ( id == R.id.li_add_item_to_cart_menu_item ) {
			showAppDialog(1);
		}
		else if ( id == R.id.li_restore_start_menu_item ) {
			final Intent intent = BackupRestoreActivity.newIntent(this, false);
			try {
				startActivity(intent);
			}
			catch (ActivityNotFoundException e) {
				;//NOP
			}
		}
		else if ( id == R.id.li_shop_with_menu_item ) {
			if ( subscriptionListener.promptShown && Prefs.FeatureFlag.RSS_SW_ENABLED.isEnabled(this) ) {
				showAppDialog(8);
			}
			else {
				openPreferences(false, true);
			}
		}
		else {
			return result;
		}
		return true;
	}

	/**
	 * Undoes the registrations made in onResume, so no callbacks reach a paused activity, and
	 * clears the busy mark for shortcuts.
	 */
	@Override
	protected void onPause() {
		ShopWithApplication.getRepository().unsubscribe(subscriptionListener);
		final SharedPreferences prefs = Prefs.getPrefs(this, false);
		prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
		final SharedPreferences private_prefs = Prefs.getPrefs(this, true);
		private_prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
		final DrawerLayout drawerLayout = this.drawerLayout;
		if ( drawerLayout != null ) {
			drawerLayout.removeDrawerListener(drawerListener);
		}
		ShortcutRefresher.markBusy(this, false);
		super.onPause();
	}

	/**
	 * A null menu falls back to the toolbar's. When the floating button is enabled, the three add
	 * entries are hidden from the menu. The rate entry is hidden unless the current_version_name
	 * string matches the checked value.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = false;
		if ( menu == null && toolbar != null ) {
			menu = toolbar.getMenu();
		}
		if ( menu != null ) {
			final MenuEntry[] entries = MenuItemTable.MENU_ITEMS;
			MenuHelper.addMenuItems(this, menu, entries);
			final boolean floating_buttons = Prefs.FeatureFlag.RSS_STORES_FLOATING_ADD_BUTTON.isEnabled(this);
			actionButton.setVisibility(floating_buttons?View.VISIBLE:View.GONE);
			menu.findItem(R.id.li_add_store_menu_item).setVisible(!floating_buttons);
			menu.findItem(R.id.li_add_label_menu_item).setVisible(!floating_buttons);
			menu.findItem(R.id.li_add_item_menu_item).setVisible(!floating_buttons);
			if ( !getString(R.string.current_version_name).equals("google") ) {
				menu.findItem(R.id.li_rate_menu_item).setVisible(false);
			}
			updateBasketMenu(menu);
			MenuHelper.markFittingActions(this, menu, entries);
			result = super.onPrepareOptionsMenu(menu);
		}
		return result;
	}

	/**
	 * Exactly one of the cart and basket entries is visible: basket when in-basket is allowed,
	 * cart otherwise.
	 */
	private void updateBasketMenu(Menu menu) {
		if ( menu == null && toolbar != null ) {
			menu = toolbar.getMenu();
		}
		if ( menu != null ) {
			final boolean in_basket = Prefs.FeatureFlag.RSS_IN_BASKET_ALLOWED.isEnabled(this);
			menu.findItem(R.id.li_in_cart_menu_item).setVisible(!in_basket);
			menu.findItem(R.id.li_in_basket_menu_item).setVisible(in_basket);
		}
	}

	@Override
	protected void onResume() {
		ShortcutRefresher.markBusy(this, true);
		ThemeColors.apply(this);
		super.onResume();
		final Intent intent = getIntent();
		// A start intent from createRestartIntent is launched once and then removed. Only
		// ACTION_VIEW, ACTION_EDIT and the three listed activities pass the sanitizer, with the
		// intent's own extras, and each rejected part is passed to logError.
		if ( intent.hasExtra(RECREATE_INTENT_KEY) ) {
			final Intent recreate_intent = (Intent) intent.getParcelableExtra(RECREATE_INTENT_KEY);
			intent.removeExtra(RECREATE_INTENT_KEY);
			final IntentSanitizer.Builder sanitizer = new IntentSanitizer.Builder();
			if ( recreate_intent.getExtras() != null )
				for ( String key : recreate_intent.getExtras().keySet() )
					sanitizer.allowExtra(key, value -> true);
			startActivity(sanitizer
					.allowAction(Intent.ACTION_VIEW)
					.allowAction(Intent.ACTION_EDIT)
					.allowComponent(new ComponentName(this, PreferencesActivity.class))
					.allowComponent(new ComponentName(this, ItemChoose.class))
					.allowComponent(new ComponentName(this, BackupRestoreActivity.class))
					.build()
					.sanitize(recreate_intent,
							(msg) ->
									logError(msg)));
		}
		// Posted to the drawer so search opens after the current layout pass, and the extra is
		// removed so it fires only once.
		if ( intent.getBooleanExtra(SEARCH_GLOBALLY_KEY, false) ) {
			intent.removeExtra(SEARCH_GLOBALLY_KEY);
			drawerLayout.post(this::onSearchRequested);
		}
		// The cloud-restore flag is consumed once. If shop-with is disabled at that point, the app
		// signs out and then opens the shop-with preference page.
		final boolean cloud_restore = Prefs.FeatureFlag.RSS_CLOUD_RESTORE.isEnabled(this);
		if ( cloud_restore ) {
			Prefs.FeatureFlag.RSS_CLOUD_RESTORE.put(this, false).apply();
		}
		if ( Prefs.FeatureFlag.RSS_SW_ENABLED.isEnabled(this) ) {
			ShopWithApplication.getRepository().subscribe(subscriptionListener);
		}
		else if ( cloud_restore ) {
			FirebaseAccountManager.signOutAndRun(this::openShopWithPreferences);
		}
		drawerLayout.addDrawerListener(drawerListener);
		// On the first run, help (dialog 2) is shown if the first-choose flag is set; otherwise
		// what's-new (dialog 3) may be shown. The subsequent-run flag is then set, so help is
		// offered only once.
		final Prefs.FeatureFlag subsequent_flag = Prefs.FeatureFlag.RSS_SUBSEQUENT_RUN;
		final boolean sub_run = subsequent_flag.isEnabled(this);
		final boolean show_whats_new = Prefs.shouldShowWhatsNew();
		if ( !sub_run && Prefs.FeatureFlag.RSS_FIRST_ITEMCHOOSE.isEnabled(this) ) {
			showAppDialog(2);
		}
		else if ( show_whats_new ) {
			showAppDialog(3);
		}
		if ( !sub_run ) {
			subsequent_flag.put(this, true).apply();
		}
		// The items tab highlighter is rebuilt on every resume and is never left selected.
		final TextHighlighter itemsTab = new TextHighlighter(findViewById(R.id.li_items_tab), null, false);
		// Position 1 is the label page and every other position the store page. The matching page
		// is told its list is ready and becomes the current fragment, and that page's tab is
		// cancelled.
		final ViewPager2.OnPageChangeCallback page_change = new ViewPager2.OnPageChangeCallback() {

			@Override
			public void onPageSelected(int position) {
				if ( position != 1 ) {
					if ( storePage != null ) {
						storePage.onListReady();
						setCurrentFragment((Fragment) storePage);
					}
					if ( storeTab != null) {
						storeTab.cancel();
					}
				}
				else {
					if ( labelPage != null ) {
						labelPage.onListReady();
						setCurrentFragment((Fragment) labelPage);
					}
					if ( labelTab != null) {
						labelTab.cancel();
					}
				}
			}
		};
		// Tab state comes from the stored page choice, so a tab selection survives restarts.
		final boolean stores = Prefs.FeatureFlag.RSS_STORELABEL_STORES.isEnabled(this);
		storeTab.applyState(stores, true);
		labelTab.applyState(!stores, true);
		itemsTab.applyState(false, true);
		pager.setUserInputEnabled(Prefs.FeatureFlag.RSS_HORIZONTAL_SCROLLING.isEnabled(this));
		setupToolbar();

		// The adapter and page callback are installed only on the first resume; later resumes keep
		// the existing pager state, and their new page_change object is not registered.
		if ( pager.getAdapter() == null ) {
			pager.setAdapter(new StorePagerAdapter(getSupportFragmentManager(), getLifecycle()));
			pager.setCurrentItem(stores?0:1);
			pager.registerOnPageChangeCallback(page_change);
		}

		storeTab.setup(labelTab, itemsTab, (from) -> onStoreTabSelected(from));
		labelTab.setup(storeTab, itemsTab, (from) -> onLabelTabSelected(from));
		itemsTab.setup(labelTab, storeTab, (from) -> onItemsTabSelected(from));

		while ( !pendingActions.isEmpty() ) {
			pager.post((Runnable) pendingActions.remove(0));
		}

		final SharedPreferences prefs = Prefs.getPrefs(this, false);
		prefs.registerOnSharedPreferenceChangeListener(prefListener);
		final SharedPreferences private_prefs = Prefs.getPrefs(this, true);
		private_prefs.registerOnSharedPreferenceChangeListener(prefListener);
	}

	/**
	 * The barcode is saved only when non-empty and the drawer flag only when true, matching
	 * onCreate, which reads both with null or false as defaults.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if ( undoBar != null ) {
			undoBar.saveState(outState);
		}
		if ( barcode != null && !barcode.isEmpty() ) {
			outState.putString(KEY_BARCODE, barcode);
		}
		SearchViews.saveState(outState, searchBar, itemsSection);
		if ( backCallback.isEnabled() ) {
			outState.putBoolean(KEY_LIST_CHOOSE, true);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Toggles search so that only one of the items section and the search bar is active.
	 */
	@Override
	public boolean onSearchRequested() {
		SearchViews.toggleExclusive(itemsSection, searchBar);
		return true;
	}

	/**
	 * Button 9 runs the market-page action, button 3 does nothing, and any other value opens the
	 * action-buttons dialog as non-cancelable.
	 */
	@Override
	public void onDialogButton(final int button) {
		if ( button == 9 ) {
			AboutFragment.marketPageAction(this).run();
		}
		else if ( button != 3 ) {
			showActionButtonsDialog(false);
		}
	}

	/**
	 * While the watched view is gone, the drawer is locked closed so it cannot be swiped open.
	 */
	@Override
	public void onVisibilityChanged(final boolean gone) {
		drawerLayout.setDrawerLockMode(gone?DrawerLayout.LOCK_MODE_LOCKED_CLOSED:DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	@Override
	public void onStateChanged(int itemState) {
		applySearchFilter();
	}

	/**
	 * The search text becomes the new item's name only when no default store or label arrays were
	 * attached. For example, "milk" that matched no store names is used as the name, while a
	 * search that matched stores acts as a store filter instead.
	 */
	void startAddItem() {
		final String search_text = searchBar.getText();
		final Intent intent = createItemViewIntent(0);
		if ( !intent.hasExtra("ICAI_DEFAULT_STORES") &&
				!intent.hasExtra("ICAI_DEFAULT_LABELS") &&
				!search_text.isEmpty() ) {
			intent.putExtra("ICAI_ITEM_NAME", search_text);
		}
		startActivity(intent);
	}

	/**
	 * Pages are told apart by concrete class; any other implementation is not stored but still
	 * gets the scroll listeners through the returned Runnable.
	 */
	Runnable registerPage(final StoreLabelPage page) {
		if ( page instanceof StoreItemsFragment ) {
			storePage = page;
		}
		else if ( page instanceof LabelChooseFragment ) {
			labelPage = page;
		}
		// attaches the button and undo bar scroll listeners to the page's list
		return () -> {
			page.getRecyclerView().addOnScrollListener(actionButton.getScrollListener());
			final RecyclerView.OnScrollListener undo_scroll_listener = undoBar.getScrollListener();
			if ( undo_scroll_listener != null ) {
				page.getRecyclerView().addOnScrollListener(undo_scroll_listener);
			}
		};
	}

	/**
	 * Shows the list name stored for the current session's database with a fixed subtitle; before
	 * the toolbar exists it does nothing.
	 */
	void updateTitle() {
		if ( toolbar != null ) {
			toolbar.setTitle(Prefs.getListName(this, session.uuid));
			toolbar.setSubtitle(R.string.label_label);
		}
	}

	/**
	 * After a page is cleared, getDefaultStoreId and getDefaultLabelId fall back to preferences.
	 */
	void unregisterPage(final StoreLabelPage page) {
		if ( page instanceof StoreItemsFragment ) {
			storePage = null;
		}
		else if ( page instanceof LabelChooseFragment ) {
			labelPage = null;
		}
	}

	/**
	 * Uses scanLauncher so the scan result comes back to handleBarcodeResult.
	 */
	@Override
	public void startScan(final Intent intent) {
		launchActivity(intent, scanLauncher);
	}

	void showActionButtonsDialog(final boolean finstance) {
		showAppDialog(7, finstance);
	}

	@Override
	public void onNoScanner() {
		showAppDialog(6);
	}

	/**
	 * about takes priority over shop_with, and with neither the store/label preference page opens.
	 */
	void openPreferences(final boolean about, final boolean shop_with) {
		final Intent intent = new Intent(this, PreferencesActivity.class);
		if ( about ) {
			intent.putExtra("PA_EXTRA_ABOUT_PAGE", true);
		}
		else if ( shop_with ) {
			intent.putExtra("PA_EXTRA_SHOP_WITH_PAGE", true);
		}
		else {
			intent.putExtra("PA_EXTRA_STORE_LABEL_PAGE", true);
		}
		startActivity(intent);
	}

	/**
	 * Routed through launchActivity, which calls super.startActivity itself, so every launch here
	 * gets the search reset and transition handling.
	 */
	@Override
	public void startActivity(final Intent intent) {
		launchActivity(intent, null);
	}

	@Override
	public void onMultipleScanners() {
		showAppDialog(5);
	}

	void applySearchFilter() {
		if ( searchBar != null ) {
			searchBar.applyFilter();
		}
	}

	void closeDrawer() {
		if ( drawerLayout != null ) {
			drawerLayout.closeDrawer(Gravity.START);
		}
	}

	SearchViews getSearchController() {
		return searchBar;
	}

	void setCurrentFragment(Fragment fragment) {
		if ( fragment != null ) {
			currentFragment = fragment;
		}
	}

	void updateFabVisibility(final boolean gone) {
		if ( actionButton != null ) {
			actionButton.updateVisibility(Prefs.FeatureFlag.RSS_STORES_FLOATING_ADD_BUTTON, gone);
		}
	}

	/**
	 * Adds 0.5 before truncating to round a non-negative offset to the nearest pixel; for example,
	 * 120.6 becomes padding 121.
	 */
	@Override
	public void onSlide(float nextTop) {
		pager.setPadding(0, (int) (nextTop + 0.5), 0, 0);
	}

	/**
	 * Top padding is the list height while shown, else 0. Only changes not caused by a click pass
	 * the shown state to both pages as their list-saved flag.
	 */
	@Override
	public void onToggled(boolean show, boolean clicked, int listHeight) {
		pager.setPadding(0, show ?(int) (listHeight + 0.5):0, 0, 0);
		if ( !clicked ) {
			final boolean unordered = show;
			StoreLabelPage page = storePage;
			if ( page != null ) {
				page.setListSaved(unordered);
			}
			page = labelPage;
			if ( page != null ) {
				page.setListSaved(unordered);
			}
		}
	}

	/**
	 * A non-zero store id wins over the label id; when both are 0, nothing opens.
	 */
	void openEditor(final long storeId, final long labelId) {
		Intent intent = null;
		if ( storeId != 0 ) {
			intent = new Intent(this, StoreEdit.class);
			intent.putExtra("store_id", storeId);
			intent.putExtra("itemchoose_allowed", true);
		}
		else if ( labelId != 0 ) {
			intent = new Intent(this, LabelEdit.class);
			intent.putExtra("label_id", labelId);
			intent.putExtra("itemchoose_allowed", true);
		}
		if ( intent != null ) {
			intent.setAction(Intent.ACTION_EDIT);
			startActivity(intent);
		}
	}

	/**
	 * Loads the label name so sticky search text is copied when the name does not match the
	 * current search.
	 */
	Intent createLabelItemsIntent(long labelId) {
		final ShoppingLabel label = new ShoppingLabel(session, labelId);
		final String current_name = label.getName();
		copyStickyTextIfChanged(current_name);
		final Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setClass(this, ItemChoose.class);
		intent.putExtra("ICAI_LABEL_ID", labelId);
		return intent;
	}

	/**
	 * Besides the store id, passes the store as the only default store for the chooser.
	 */
	Intent createStoreItemsIntent(long storeId) {
		final StoreRecord store = new StoreRecord(session, storeId);
		final String current_name = store.getName();
		copyStickyTextIfChanged(current_name);
		final Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setClass(this, ItemChoose.class);
		intent.putExtra("ICAI_STORE_ID", storeId);
		intent.putExtra("ICAI_DEFAULT_STORES", new long[]{storeId});
		return intent;
	}

	@Override
	public void onEditorDone() {
	}

	/**
	 * Records the coupon state change on the undo bar, with the item's current coupon flag, so it
	 * can be undone.
	 */
	@Override
	public void onItemAction(long itemId, int actionId) {
		ShoppingItem item = new ShoppingItem(session, itemId, 0L);
		undoBar.push(this, item, false, ItemUndoRecord.ChangeType.ICUET_STATE_COUPON, actionId, item.isCoupon());
	}

	@Override
	public void onItemChosen(long itemId) {
		startActivity(createItemViewIntent(itemId));
	}

	Fragment getCurrentFragment() {
		return currentFragment;
	}

	/**
	 * Subscribed in onResume only when shop-with is enabled. promptShown flips to true on the
	 * first state 300 and then also enables the shop-with dialog from the menu.
	 */
	class SubscriptionListener implements SubscriptionBilling.SubStateListener {

		boolean promptShown = false;

		/**
		 * Kept as one field so onState can remove any pending copy before posting it again, so
		 * error states never queue more than one preferences launch.
		 */
		final Runnable openPreferencesTask = this::openPreferences;

		private void openPreferences() {
			StoreLabelChoose.this.openPreferences(false, true);
		}

		@Override
		public String getKey() {
			return "StoreLabelChoose";
		}

		private void showDialogNine() {
			showAppDialog(9);
		}

		private void postDialogNine() {
			HandlerThreads.mainHandler.post(this::showDialogNine);
		}

		// 4396 shows the shop-with dialog, 4397 opens the list drawer
		private void handleActionCode(int actionCode) {
			if ( actionCode == 4396 ) {
				showAppDialog(8);
			}
			else if ( actionCode == 4397 ) {
				drawerLayout.openDrawer(Gravity.START);
			}
		}

		private void postActionCode(int actionCode) {
			HandlerThreads.mainHandler.post(() -> handleActionCode(actionCode));
		}

		/**
		 * 4398 becomes 4397 when the list fragment has pending rows or more than one item,
		 * otherwise 4396; for example, one item and no pending rows gives 4396. checkSynced then
		 * either posts dialog 9 or posts the chosen code to the main thread.
		 */
		private void checkSyncState(int actionCode) {
			if ( actionCode == 4398 ) {
				if ( listFragment != null
						&& (listFragment.hasPendingRows() || listFragment.getItemCount() > 1) ) {
					actionCode = 4397;
				}
				else {
					actionCode = 4396;
				}
			}
			final int code = actionCode;
			PermissionSyncListener.checkSynced(session.context, session.uuid,
					this::postDialogNine, () -> postActionCode(code));
		}

		/**
		 * The result code is consumed once, when state 300 first arrives, and checked 1000 ms
		 * later.
		 */
		@Override
		public void onState(SubscriptionBilling.SubState state) {
			if ( state.showError && state.getCode() == 50 ) {
				HandlerThreads.mainHandler.removeCallbacks(openPreferencesTask);
				HandlerThreads.mainHandler.post(openPreferencesTask);
			}
			if ( state.getCode() == 300 && !promptShown ) {
				promptShown = true;
				final int actionCode = PreferencesActivity.consumeResultCode();
				HandlerThreads.mainHandler.postDelayed(() -> checkSyncState(actionCode), 1000);
			}
		}
	}
}
