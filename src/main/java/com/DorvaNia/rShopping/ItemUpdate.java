/*
 * Lists the items of a shopping database, filtered by the search field, and returns a choice to
 * the caller. The result depends on the intent action: a tapped item's id, the typed name on save,
 * or a home-screen shortcut intent when the action is ACTION_CREATE_SHORTCUT. ItemListAdapter owns
 * a Cursor that its ItemFilter replaces whenever the ListController filters. refreshList swaps in
 * a new adapter when the selected database changes. The action also decides the toolbar title,
 * which menu entries are visible and whether the bottom button is shown.
 */
package com.DorvaNia.rShopping;

import static android.content.Intent.ACTION_CREATE_SHORTCUT;
import static android.content.Intent.ACTION_INSERT_OR_EDIT;
import static android.content.Intent.ACTION_PICK;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.IconCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ItemUpdate extends AppCompatActivity implements ItemThumbnailRowHolder.ItemClickListener {
	/**
	 * These are bundle keys for the selected database uuid and for the initial search text, kept
	 * across recreation.
	 */
	private static final String LIST_UUID_KEY = "IU".concat(".list_uuid");
	private static final String GLOBAL_SEARCH_KEY = "IU".concat(".global_search");

	private ListController listHelper;
	private RecyclerView recyclerView;
	private View emptyView;
	private String storeUuid, action, barcode, itemName;
	private Toolbar toolbar;
	private ItemListAdapter adapter;
	private long itemId;

	/**
	 * The live search text is preferred, then the name captured at first creation. With neither,
	 * result code 4 is sent with no data intent.
	 */
	private void returnItemName() {
		Intent data = null;

		if (this.listHelper.getText().length() != 0) {
			data = new Intent();
			data.putExtra("IUI_ITEM_NAME", this.listHelper.getText());
		} else if (this.itemName != null) { // Detect global search
			data = new Intent();
			data.putExtra("IUI_ITEM_NAME", this.itemName);
		}

		setResult(4, data);
		finish();
	}

	private void returnItemId() {
		Intent intent = new Intent();

		intent.putExtra("IUI_ITEM_ID", this.itemId);

		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * A null item makes a shortcut with zero store and label ids and the generic shortcut name.
	 * For an item, its info text becomes the shortcut id and is also passed as an extra, keyed as
	 * a label when the type is 2 and as a store otherwise. A null info text sets RESULT_CANCELED
	 * and returns before finish.
	 */
	private void returnShortcut(SearchResultEntry item) {
		String name = null;
		Intent shortcutIntent = Intent.makeRestartActivityTask(new ComponentName(this, ItemChoose.class));

		shortcutIntent.setAction(Intent.ACTION_EDIT);
		shortcutIntent.putExtra("DB_UUID", this.storeUuid);

		int dimension = (int)getResources().getDimension(R.dimen.shortcut_icon_px);
		Bitmap shortcutIcon = null;

		if (item != null) {
			name = item.getInfoText();

			if (name == null) {
				setResult(RESULT_CANCELED);
				return;
			}

			ShopImageStore imageStore = new ShopImageStore(this, item.getDetailRecord());

			shortcutIcon = imageStore.createThumbnail(dimension, dimension);

			if (item.getType() == 2) {
				shortcutIntent.putExtra("ICAI_LABEL_UUID", name);
			} else {
				shortcutIntent.putExtra("ICAI_STORE_UUID", name);
			}
		} else {
			shortcutIntent.putExtra("ICAI_STORE_ID", 0L);
			shortcutIntent.putExtra("ICAI_LABEL_ID", 0L);
		}

		// This path runs when no item was given or createThumbnail returned null; it decodes the
		// database's theme drawable instead.
		if (shortcutIcon == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();

			options.outWidth = dimension;
			options.outHeight = dimension;

			int theme = ListCursorProvider.themeResourceFromContext(this, this.storeUuid);
			shortcutIcon = BitmapFactory.decodeResource(getResources(), theme, options);
		}

		// For the generic shortcut, the shortcut id falls back to the database uuid.
		String label = name == null ? this.storeUuid : name;
		androidx.core.content.pm.ShortcutInfoCompat shortcutInfo = new androidx.core.content.pm.ShortcutInfoCompat.Builder(this, label).setIntent(shortcutIntent)
			.setShortLabel(item != null ? item.getDisplayName() : this.getString(R.string.shortcut_name))
			.setIcon(IconCompat.createWithBitmap(shortcutIcon)).build();

		setResult(RESULT_OK, androidx.core.content.pm.ShortcutManagerCompat.createShortcutResultIntent(this, shortcutInfo));
		finish();
	}

	private void onStoreSelected(String uuid) {
		storeUuid = uuid;
		refreshList();
	}

	private boolean onDiscardClick(MenuItem item) {
		setResult(5);
		finish();
		return true;
	}

	private boolean onSaveClick(MenuItem item) {
		returnItemName();
		return true;
	}

	private boolean onSearchClick(MenuItem item) {
		onSearchRequested();
		return true;
	}

	private boolean onShortcutClick(MenuItem item) {
		returnShortcut(null);
		return true;
	}

	/**
	 * The id is stored first because returnItemId reads it from the field.
	 */
	@Override public void onItemClick(SearchResultEntry item) {
		itemId = item.getItemId();

		if (ACTION_CREATE_SHORTCUT.equals(action)) {
			returnShortcut(item);
		} else {
			returnItemId();
		}
	}

	/**
	 * The old cursor is closed and the old adapter unregistered before the field is reassigned
	 * inline. The new adapter's constructor starts an unfiltered query, and registering it lets
	 * later search text reach its filter.
	 */
	void refreshList() {
		if (adapter != null) {
			adapter.closeCursor();
		}

		listHelper.removeFilterable(adapter);
		recyclerView.setAdapter(adapter = new ItemListAdapter(storeUuid));
		listHelper.addFilterable(adapter);
	}

	@Override public void finish() {
		super.finish();

		if (!ACTION_CREATE_SHORTCUT.equals(action)) {
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ThemeColors colors = ThemeColors.apply(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_update);

		View layout = findViewById(R.id.top);
		listHelper = new ListController(layout, SearchViews.SearchScope.ST_ITEMS, true, savedInstanceState);

		// On recreation both values come from the bundle. On first start, itemName takes the
		// ListController's sticky text, so returnItemName can still return it after the search
		// field is cleared.
		if (savedInstanceState != null) {
			storeUuid = savedInstanceState.getString(LIST_UUID_KEY);
			itemName = savedInstanceState.getString(GLOBAL_SEARCH_KEY);
		} else {
			storeUuid = Prefs.FeatureFlag.RSS_DB_UUID.getString(this);
			// Initial global search value, restored on recreation
			itemName = listHelper.getStickyText();
		}

		Intent intent = getIntent();

		action = intent.getAction();
		Bundle bundle = intent.getExtras();
		int message = 0;

		if (bundle != null) {
			barcode = bundle.getString("IUI_BARCODE");
			message = bundle.getInt("IUI_MESSAGE");
		}

		TextView textView = findViewById(R.id.text_2);

		// IUI_MESSAGE carries a string resource id; its "[barcode]" placeholder is filled with the
		// IUI_BARCODE extra.
		if (message != 0) {
			textView.setVisibility(View.VISIBLE);
			String s = getString(message);
			textView.setText(s.replace("[barcode]", barcode));
		} else {
			textView.setVisibility(View.GONE);
		}

		recyclerView = findViewById(android.R.id.list);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		emptyView = findViewById(R.id.include_4); // Empty view

		// Only the shortcut flow lets the user pick a database, and the activity finishes if the
		// spinner cannot be bound. Every other action resets storeUuid from preferences,
		// overriding any value restored from the bundle.
		if (ACTION_CREATE_SHORTCUT.equals(action)) {
			ShoppingDBListSpinner dblist = findViewById(R.id.spinner_1);
			ImageView icon = findViewById(R.id.icon_3);

			if (!dblist.bindList(this, storeUuid, icon, this::onStoreSelected)) {
				finish();
			}

			if (dblist.itemCount() > 1) {
				findViewById(R.id.space_5).setVisibility(View.VISIBLE);
			}
		} else {
			storeUuid = Prefs.FeatureFlag.RSS_DB_UUID.getString(this);
		}
		refreshList();

		toolbar = findViewById(R.id.toolbar_2);
		toolbar.setTitleTextColor(colors.primaryTextColor);
		toolbar.setSubtitleTextColor(colors.secondaryTextColor);
		toolbar.setTitle((CharSequence)getString(R.string.iu_title));

		int message_resource = 0;
		DebouncedClickListener listener = null;

		// The bottom button exists only for edit and pick, and it returns the name only when the
		// database has at least one store. Its label becomes save_search when online barcode
		// search is enabled and the barcode has a valid length.
		if (ACTION_INSERT_OR_EDIT.equals(action) || ACTION_PICK.equals(action)) {
			listener = new DebouncedClickListener() {
				@Override public void onClick(View v) {
					super.onClick(v);

					DatabaseSession session = new DatabaseSession(ItemUpdate.this, storeUuid);

					if (StoreRecord.countStores(session) > 0) {
						returnItemName();
					}
				}
			};

			if (Prefs.FeatureFlag.RSS_BARCODE_SEARCH_ONLINE.isEnabled(this)
				&& BarcodeValidator.isBarcodeLength(barcode)) {
				message_resource = R.string.save_search;
			} else {
				message_resource = R.string.save;
			}
		}

		if (ACTION_PICK.equals(action)) {
			toolbar.setTitle(R.string.iu_pick);
		} else if (ACTION_INSERT_OR_EDIT.equals(action)) {
			toolbar.setTitle(R.string.iu_edit);
		} else {
			toolbar.setTitle(R.string.iu_create);
		}

		View barview = findViewById(R.id.frame_2);
		if (message_resource != 0) {
			ButtonBarHelper.showButtonRes(this, barview, message_resource, listener);
		} else {
			barview.setVisibility(View.GONE);
		}
		// The callback is bound to this activity's lifecycle, so listHelper receives back presses
		// only while the activity is started.
		getOnBackPressedDispatcher().addCallback(this, listHelper);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.menu_save) {
			returnItemName();
		} else if (id == R.id.menu_shortcut) {
			returnShortcut(null);
		} else {
			return false;
		}
		return true;
	}

	@Override protected void onPause() {
		ShortcutRefresher.markBusy(this, false);
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// onStart calls this with null to configure the toolbar's menu. blank_menu is inflated
		// only while the menu is empty, so repeated calls do not add duplicate entries.
		if (menu == null) {
			menu = toolbar.getMenu();
		}

		if (menu == null) {
			return false;
		}

		if (menu.size() == 0) {
			getMenuInflater().inflate(R.menu.blank_menu, menu);
		}
		MenuItem save = menu.findItem(R.id.menu_save);
		MenuItem shortcut = menu.findItem(R.id.menu_shortcut);
		MenuItem discard = menu.findItem(R.id.menu_discard);

		if (ACTION_INSERT_OR_EDIT.equals(action) || ACTION_PICK.equals(action)) {
			discard.setVisible(true);
			discard.setOnMenuItemClickListener(this::onDiscardClick);
		} else {
			discard.setVisible(false);
		}

		if (ACTION_INSERT_OR_EDIT.equals(action)) {
			save.setVisible(true);
			save.setOnMenuItemClickListener(this::onSaveClick);
		} else {
			save.setVisible(false);
		}
		menu.findItem(R.id.menu_search).setOnMenuItemClickListener(this::onSearchClick);

		// Because this runs last, the shortcut flow always ends with save hidden and the shortcut
		// entry shown.
		if (ACTION_CREATE_SHORTCUT.equals(action)) {
			save.setVisible(false);
			shortcut.setVisible(true);
			shortcut.setOnMenuItemClickListener(this::onShortcutClick);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override protected void onResume() {
		ShortcutRefresher.markBusy(this, true);
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		KeyboardUtils.hideKeyboard(this, getCurrentFocus());

		// The cursor is closed only when the activity is finishing; on a configuration change it
		// stays open.
		if (adapter != null && isFinishing()) {
			adapter.closeCursor();
		}
		SearchViews.saveState(savedInstanceState, this.listHelper);
		savedInstanceState.putString(LIST_UUID_KEY, this.storeUuid);
		if (this.itemName != null) {
			savedInstanceState.putString(GLOBAL_SEARCH_KEY, this.itemName);
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Toggles the in-page search field. Returning false reports that no system search was
	 * launched.
	 */
	@Override public boolean onSearchRequested() {
		SearchViews.toggle(listHelper);
		return false;
	}

	@Override
	protected void onStart() {
		// Configures the toolbar menu directly by passing null, then makes the navigation icon
		// finish the activity.
		onPrepareOptionsMenu(null);
		toolbar.setNavigationOnClickListener(new DebouncedClickListener() {
			@Override public void onClick(View v) {
				super.onClick(v);

				finish();
			}
		});
		super.onStart();
	}

	private class ItemListAdapter extends RecyclerView.Adapter
		implements Filterable {
		private Cursor cursor;
		final ItemFilter filter;
		final DatabaseSession session;

		ItemListAdapter(String uuid) {
			this.filter = new ItemFilter();
			this.session = new DatabaseSession(ItemUpdate.this, uuid);
			// Stable ids come from getItemId. Filtering with null runs an initial query with empty
			// text.
			setHasStableIds(true);

			filter.filter(null);
		}

		void closeCursor() {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		public void bindItem(final ItemThumbnailRowHolder holder, int position) {
			SearchResultEntry item;

			// A missing cursor or an out-of-range position yields a placeholder entry, so the
			// holder is always bound.
			if (this.cursor == null || !this.cursor.moveToPosition(position)) {
				// Create a dummy item
				item = new SearchResultEntry(this.session);
			} else {
				item = new SearchResultEntry(this.session, this.cursor);
			}
			holder.bind(ItemUpdate.this, item, listHelper.getText());
		}

		@Override public ItemThumbnailRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = getLayoutInflater()
				.inflate(R.layout.item_row_2, parent, false);

			return new ItemThumbnailRowHolder(view);
		}

		@Override public Filter getFilter() {
			return filter;
		}

		@Override public int getItemCount() {
			// The count is zero until the first filter result is published.
			if (cursor != null) {
				return cursor.getCount();
			}
			return 0;
		}

		@Override public long getItemId(int position) {
			if (cursor != null && cursor.moveToPosition(position)) {
				// Column 3 is shifted above bit 24 and column 0 is added. For example, 2 and 5
				// give 2 × 16777216 + 5 = 33554437. Ids stay distinct while column 0 is
				// non-negative and below 16777216.
				return (cursor.getLong(3) << 24) + cursor.getLong(0);
			}
			return 0; // Dummy ID
		}

		@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItem((ItemThumbnailRowHolder)holder, position);
		}

		private class ItemFilter extends Filter {
			ItemFilter() {
			}

			/**
			 * This runs on the Filter's worker thread, and a null constraint means empty text.
			 * Edit searches by code without a barcode, pick passes the intent's barcode, and any
			 * other action uses queryByFilter with 3.
			 */
			@Override protected FilterResults performFiltering(CharSequence constraint) {
				Cursor cursor;
				String text = constraint == null ? "" : constraint.toString();

				if (ACTION_INSERT_OR_EDIT.equals(action)) {
					cursor = SearchResultEntry.queryByCode(session, text, null);
				} else if (ACTION_PICK.equals(action)) {
					cursor = SearchResultEntry.queryByCode(session, text, barcode);
				} else {
					cursor = SearchResultEntry.queryByFilter(session, text, 3, null);
				}
				Filter.FilterResults results = new Filter.FilterResults();
				results.values = cursor;
				results.count = cursor.getCount();
				return results;
			}

			@Override protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
				// Cursors are swapped on the UI thread, closing the previous one first. The empty
				// view is shown for zero rows and is hidden only if it is currently on screen.
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				cursor = (Cursor)results.values;
				notifyDataSetChanged();

				if (emptyView != null) {
					if (results.count == 0) {
						emptyView.setVisibility(View.VISIBLE);
					} else if (emptyView.isShown()) {
						emptyView.setVisibility(View.GONE);
					}
				}
			}
		}
	}
}
