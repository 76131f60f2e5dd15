/*
 * Attaches an image received through the launching intent's EXTRA_STREAM to a store, label or item
 * that the user picks on one of three ViewPager2 pages. Three TextHighlighter tabs and the pager
 * keep each other in step: toggling a tab moves the pager, and selecting a page cancels the
 * matching tab. Picking an entry, or pressing the floating button to pick none, shows a
 * BackgroundTaskDialogFragment. getTaskResult imports the image into a ShopImageStore, and
 * onTaskFinished either opens an editor for a new record or sets the icon path on the picked
 * entry, then finishes. The session uuid, the picked entry, the image uri and the tab states are
 * saved across recreation.
 */
package com.DorvaNia.rShopping;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.io.IOException;

public class ImageAttachActivity extends AppCompatActivity
					implements  TextHighlighter.ToggleListener, ItemThumbnailRowHolder.ItemClickListener,
								BackgroundTaskDialogFragment.TaskCallbacks,
                                BobbingActionButton.ButtonProvider, ListController.KeyboardListener {
	/**
	 * Toolbar items are routed through onMenuItemSelected with feature id 0, the options-panel id,
	 * so they reach onOptionsItemSelected like normal menu items.
	 */
	private final MenuItem.OnMenuItemClickListener menuClickListener = this::onMenuClick;
    private Toolbar toolbar;
	private TextHighlighter firstTab;
	private TextHighlighter secondTab;
	private TextHighlighter thirdTab;
	private BobbingActionButton fab;
	private DatabaseSession session;
	private SearchResultEntry attachment;
	private Uri imageUri;
    ListController listController;
	private ViewPager2 pager;
	/**
	 * Index of the last selected page, which the adapter maps to 0 stores, 1 labels and 2 items;
	 * onTaskFinished uses it to choose which editor to open.
	 */
	private int pageIndex;

	private final ViewPager2.OnPageChangeCallback pageChangeListener = new ViewPager2.OnPageChangeCallback(){
		@Override
		public void onPageSelected(int position) {
			// The assignment inside the condition records the position first; any position other
			// than 0 or 1 is treated as the third page.
			if ((pageIndex = position) == 0) {
				if (firstTab != null) {
					firstTab.cancel();
				}
			}else if (pageIndex == 1){
				if (secondTab != null) {
					secondTab.cancel();
				}
			}else if (thirdTab != null){
				thirdTab.cancel();
			}
		}
	};

	/**
	 * Re-applies the tab's current checked state, links it to the other two tabs with this
	 * activity as listener, and if it is checked, moves the pager to its page through onToggled.
	 */
	private void configureTab(TextHighlighter me, TextHighlighter first, TextHighlighter second){
		me.applyState(me.isChecked(), true);
		me.setup(first, second, this);
		if (me.isChecked()) onToggled(me);
	}

	private boolean onMenuClick(MenuItem chosenItem){
	    return onMenuItemSelected(0, chosenItem);
    }

	/**
	 * taskId is ignored. The result is null unless the uri has the content scheme, or the file
	 * scheme with a path outside the app's data directory; the store is seeded with the picked
	 * entry's detail record, or null when no entry was picked.
	 */
	@Override
    public Object getTaskResult(int taskId){
        ShopImageStore result = null;
        String scheme = imageUri != null ? imageUri.getScheme() : null;
        if ((scheme != null) && (scheme.equals("content") || (scheme.equals("file") && isOutsideDataDir(imageUri)))){
            ShopImageStore record = new ShopImageStore(getApplicationContext(),
                    attachment != null ? attachment.getDetailRecord() : null);
            record.importFromUri(getApplicationContext(), imageUri);
            result = record;
        }
        return result;
    }

    /**
     * Canonical paths resolve ".." segments and links, so a path that climbs back into the data
     * directory still counts as inside. The separator is appended so that a sibling directory
     * whose name merely starts with the data directory's name is not taken as inside. A null path
     * or an IOException returns false, which makes getTaskResult return null.
     */
    private boolean isOutsideDataDir(Uri uri){
        String path = uri.getPath();
        if (path == null){
            return false;
        }
        try {
            String target = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return !target.equals(dataDir) && !target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * item is null when called from the floating button, which onTaskFinished treats as creating a
     * new record. The dialog's task id 1 is not checked by getTaskResult or onTaskFinished.
     */
    @Override
    public void onItemClick(SearchResultEntry item){
		attachment = item;
        BackgroundTaskDialogFragment.newInstance(1, "grimace carpet origin").show(getSupportFragmentManager(), "Attaching Image");
    }

    @Override
    public BobbingActionButton getButton() {
        return fab;
    }

	@Override
	public void onToggled(TextHighlighter tab){
		// Does nothing until the pager and all three tabs exist, because onResume can reach here
		// through configureTab.
		if (pager != null && tab != null && thirdTab != null && secondTab != null && firstTab != null) {
			if (tab == thirdTab) {
				pager.setCurrentItem(2);
			}else if (tab == secondTab){
				pager.setCurrentItem(1);
			}else if (tab == firstTab){
				pager.setCurrentItem(0);
			}
		}
	}

	/**
	 * Adding 0.5 before the cast rounds a non-negative slide offset to the nearest pixel, e.g.
	 * 12.6 becomes 13.
	 */
	@Override
	public void onSlide(float value){
	    pager.setPadding(0, (int)(value+0.5), 0, 0);
	}

	@Override
	public void onEditorDone(){}

	/**
	 * Removing the task means every finish path, including the navigation button and
	 * onTaskFinished, also drops the task from recents.
	 */
	@Override
	public void finish(){
	    super.finishAndRemoveTask();
	}

	@Override
	public void onToggled(boolean isHidden, boolean animation, int size){
	    // The pager is padded by the search view's size only while it is hidden; otherwise the
	    // padding is reset to 0.
	    pager.setPadding(0, isHidden ? (int)(size+0.5) : 0, 0, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		// ThemeColors is applied before super.onCreate, and its colors are reused for the toolbar
		// text below.
		ThemeColors colors = ThemeColors.apply(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_attach_activity);
        // On recreation the session is reopened from the saved uuid, so restored fragments and the
        // picked entry refer to the same data.
        String key = savedInstanceState == null ? null : savedInstanceState.getString(listUuidKey);
		if (key == null) {
            session = new DatabaseSession(this);
		}else{
            session = new DatabaseSession(this, key);
		}

		toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.search_scope_all);
        toolbar.setSubtitle(R.string.secret_name);
        toolbar.setTitleTextColor(colors.primaryTextColor);
        toolbar.setSubtitleTextColor(colors.secondaryTextColor);
        final ImageAttachActivity activity = this;
        toolbar.setNavigationOnClickListener(new DebouncedClickListener(){
            public void onClick(View view) {
                super.onClick(view);
                Toast.makeText(ImageAttachActivity.this, R.string.remove_undo, Toast.LENGTH_SHORT).show();
                activity.finish();
            }
        });
        // A null menu makes onPrepareOptionsMenu fall back to the toolbar's own menu, attaching
        // menuClickListener to the items present now.
        onPrepareOptionsMenu(null);

        listController = new ListController(findViewById(R.id.AnimatedSearch), SearchViews.SearchScope.ST_ITEMS, true, savedInstanceState, this);
		pager = findViewById(R.id.pager);
		pager.registerOnPageChangeCallback(pageChangeListener);

		firstTab = new TextHighlighter((TextView) findViewById(R.id.store_button), savedInstanceState, false);
		secondTab = new TextHighlighter((TextView) findViewById(R.id.label_button), savedInstanceState, false);
		thirdTab = new TextHighlighter((TextView) findViewById(R.id.item_button), savedInstanceState, true);
		fab = findViewById(R.id.fab);

		fab.setOnClickListener(new DebouncedClickListener(){
			@Override
			public void onClick(View view){
				super.onClick(view);
				onItemClick(null);
			}
		});

		// The extra gives the initial image; on recreation the saved value below replaces it.
		Intent inputIntent = getIntent();
		if ((inputIntent != null) && inputIntent.hasExtra(Intent.EXTRA_STREAM)){
			imageUri = inputIntent.getParcelableExtra(Intent.EXTRA_STREAM);
		}

		if (savedInstanceState != null){
			imageUri = savedInstanceState.getParcelable("IAASS_IMAGE_URI");
		    // A restored entry is re-bound to the session created above before it is used in
		    // onTaskFinished.
		    SearchResultEntry item = savedInstanceState.getParcelable("IAASS_DB_NAME");
            if (item != null) {
                attachment = item;
                attachment.setDataSource(session);
            }
		}

		// listController is itself the back callback, so back presses go to the search list first.
		getOnBackPressedDispatcher().addCallback(this, listController);
	}

	/**
	 * Builds each page from the session uuid: position 1 labels, 2 items, anything else stores.
	 */
	private class AttachPagerAdapter extends FragmentStateAdapter{
        AttachPagerAdapter(){
			super(ImageAttachActivity.this);
		}

		@Override
		public Fragment createFragment(int position){
			Fragment fragment;
			switch (position){
			case 1:
				fragment = ItemListFragment.newLabelList(session.uuid);
				break;
			case 2:
				fragment = ItemListFragment.newItemList(session.uuid);
				break;
			default:
				fragment = ItemListFragment.newStoreList(session.uuid);
			}

			return fragment;
		}

		@Override
		public int getItemCount(){
			return 3;
		}
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		if (pager != null) {
			pager.unregisterOnPageChangeCallback(pageChangeListener);
		}
	}

	/**
	 * The search menu item toggles the search view owned by listController; other items go to the
	 * default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId() == R.id.menu_search){
            SearchViews.toggle(listController);
            return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause(){
		ShortcutRefresher.markBusy(this, false);

		super.onPause();
	}

	/**
	 * Runs again on each prepare, so items added to the menu later also get the listener. Returns
	 * false when there is neither a menu nor a toolbar.
	 */
	public boolean onPrepareOptionsMenu(Menu menuItems){
	    if ((menuItems == null) && (toolbar != null)) {
            menuItems = toolbar.getMenu();
	    }

	    if (menuItems == null) {
	        return false;
        }

		int itemCount = menuItems.size();
		for (int i = 0; i < itemCount; i++) {
			menuItems.getItem(i).setOnMenuItemClickListener(menuClickListener);
	    }

		return super.onPrepareOptionsMenu(menuItems);
	}

	@Override
	protected void onResume(){
		ShortcutRefresher.markBusy(this, true);

		super.onResume();
		if (pager != null){
			// A fresh adapter is set on every resume, so the pages are rebuilt from the current
			// session.
			pager.setAdapter(new AttachPagerAdapter());
		}
		if ((thirdTab != null) && (secondTab != null) && (firstTab != null)) {
			// Tabs are configured in the order third, second, first; each checked tab moves the
			// pager in turn, so a later checked tab wins.
			configureTab(thirdTab, secondTab, firstTab);
			configureTab(secondTab, firstTab, thirdTab);
			configureTab(firstTab, thirdTab, secondTab);
		}
	}

	private final String listUuidKey = "IAASS_LIST_UUID";

	@Override
	protected void onSaveInstanceState(Bundle outState){
	    SearchViews.saveState(outState, listController);
		// The picked entry is saved only together with the session uuid it belongs to.
		if (session.uuid != null) {
            outState.putString(listUuidKey, session.uuid);
			if (attachment != null) {
				outState.putParcelable("IAASS_DB_NAME", attachment);
			}
		}
		firstTab.saveState(outState);
		secondTab.saveState(outState);
		thirdTab.saveState(outState);
		if (imageUri != null) {
			outState.putParcelable("IAASS_IMAGE_URI", imageUri);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onTaskFinished(int taskId, Object taskResult){
		if (taskResult instanceof ShopImageStore){
			ShopImageStore imageResult = (ShopImageStore) taskResult;
		    String fileName = imageResult.getFileName();
			if (imageResult.isChanged() && (fileName != null)) {
				if (attachment == null){
					// A pageIndex outside 0–2 leaves popUp null, so nothing is started.
					Intent popUp = null;
                    switch (pageIndex){
                    case 0:
						popUp = new Intent(this, StoreEdit.class);
						popUp.putExtra("store_id", 0L);
						popUp.putExtra("SEI_NEW_IMAGE", imageResult.saveState(null));
						break;
                    case 1:
						popUp = new Intent(this, LabelEdit.class);
						popUp.putExtra("label_id", 0L);
						popUp.putExtra("LEI.INFO_ICON", imageResult.saveState(null));
                        break;
                    case 2:
						popUp = new Intent(Intent.ACTION_VIEW);
						popUp.setClass(this, ItemChoose.class);
						popUp.putExtra("ItemEdit.new_image", imageResult.saveState(null));
						break;
                    }

					if (popUp != null){
						startActivity(popUp);
					}
				}else if (session != null){
					// With no detail record yet, a new ItemInfoRecord is created for the entity
					// and its row id is stored on the entity, by type, as the info id.
					TimestampStore.KeySource mainRecord = attachment.getEntity();
				    if (mainRecord != null){
						ItemInfoRecord infoRecord = attachment.getDetailRecord();
						if (infoRecord != null){
							// The detail record already exists, so only its icon path changes.
							infoRecord.setIconPath(session, fileName, true);
						}else{
							infoRecord = new ItemInfoRecord(session, mainRecord, true);
							infoRecord.setIconPath(session, fileName, true);
							if (mainRecord instanceof ShoppingItem){
								((ShoppingItem) mainRecord).setInfoId(infoRecord.getRowId());
							}else if (mainRecord instanceof StoreRecord){
								((StoreRecord) mainRecord).setInfoId(infoRecord.getRowId());
							}else if (mainRecord instanceof ShoppingLabel){
								((ShoppingLabel) mainRecord).setInfoId(infoRecord.getRowId());
							}
						}

						Toast.makeText(this, R.string.done, Toast.LENGTH_SHORT).show();
				    }
				}
			}
		}

		// Finishing here also ends the task, because finish is overridden to remove it.
		finish();
	}
}
