/*
 * Feeds a ViewPager2 with one page per RecordKey in items, binding each page's ShopListHolder to
 * an ItemKey for that label, and keeps a TabLayout, a toggle image and a popup section menu in
 * step with the pages. Content changes seen by three BackoffContentObserver instances all end in
 * scheduleUpdate, which after a 100 ms debounce reapplies the panel filter and posts a ListLoader;
 * the new tab list comes back through setItems. Per-label holder state lives in savedStates
 * Bundles keyed by label rowId, filled by saveState and bindItem and rebuilt by restoreState.
 * loadLabel with firstTime true starts the first load and registers the observers, and unbindLabel
 * with firstTime true unregisters them.
 */
package com.DorvaNia.rShopping;

import android.content.ContentResolver;
import android.graphics.Typeface;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Vector;

class ChooserPagerAdapter extends RecyclerView.Adapter implements ChooserContract.ChooserListener {

    private final View backgroundView;
    private final View bottomView;
    private final ImageView toggleImage;
    /**
     * Kept as a single instance so scheduleUpdate can remove a pending post before posting again.
     */
    final Runnable refreshTask = this::onDelayedRefresh;
    ItemChoose chooser;
    final DatabaseSession contextHolder;
    final ViewPager2.OnPageChangeCallback pageChangeListener;
    final ViewPager2 viewPager;
    private final TabLayout tabLayout;
    /**
     * Holds the scroll listener taken from the bobbing button; bindItem passes it into every
     * ItemKey.
     */
    private final RecyclerView.OnScrollListener recycledViewPool;
    /**
     * Position n in the pager, the tabs and the popup menu all map to element n here; setItems
     * replaces the whole list.
     */
    private final ArrayList items = new ArrayList(50);
    /**
     * Every holder bound so far, each added once, so loadLabel, unbindLabel and saveState also
     * reach pages that are off screen.
     */
    private final Vector holders = new Vector(20);
    /**
     * Each Bundle carries its own key under ICPASS_LABEL_ID, which lets restoreState rebuild this
     * map from a flat array.
     */
    private final LongSparseArray savedStates = new LongSparseArray(20);
    /**
     * toggleLabelId is the label of the last page other than page 0 that was selected; zero hides
     * the toggle image.
     */
    private long labelId, rootLabelId, toggleLabelId;
    private String filterText;
    private boolean isFavorite;
    private View.OnClickListener menuClickListener;
    private TabLayout.OnTabSelectedListener tabListener;
    private Runnable pendingAction;
    /**
     * Returned by getScrollDelay: 0 when idle or after loadLabel, 400 while the user drags, 200
     * after a tab change made in code.
     */
    private int scrollDelay = 0;

    /**
     * Debounces into scheduleUpdate; the two observers below forward here, so every observed URI
     * ends in the same delayed refresh.
     */
    private final BackoffContentObserver refreshObserver = new BackoffContentObserver() {
        @Override
        void onThrottledChange() {
            scheduleUpdate();
        }
    };
    private final BackoffContentObserver labelObserver = new BackoffContentObserver(3) {
        @Override
        void onThrottledChange() {
            refreshObserver.onThrottledChange();
        }
    };
    /**
     * setActive(true) pauses this observer; setActive(false) resumes it through a posted task.
     */
    private final BackoffContentObserver favoriteObserver = new BackoffContentObserver(2) {
        @Override
        void onThrottledChange() {
            refreshObserver.onThrottledChange();
        }
    };

    /**
     * The pager, tabs and background are looked up inside bobbingButton's view tree, so that view
     * must contain those ids; restoreState runs last and defers its tab selection through
     * pendingAction until setItems supplies tabs.
     */
    ChooserPagerAdapter(final ItemChoose chooser, Bundle bundle,
                        View bobbingButton, View bottomView, ImageView toggleImage) {
        this.chooser = chooser;
        contextHolder = new DatabaseSession(chooser);
        setHasStableIds(true);
        BobbingActionButton button = bobbingButton.findViewById(R.id.bobbing_button);
        recycledViewPool = button.getScrollListener();
        this.bottomView = bottomView;
        this.toggleImage = toggleImage;
        viewPager = bobbingButton.findViewById(R.id.container);
        backgroundView = bobbingButton.findViewById(R.id.background);
        tabLayout = bobbingButton.findViewById(R.id.tabs_layout);
        pageChangeListener = new ViewPager2.OnPageChangeCallback() {
            // True only until the first onPageSelected, so the automatic initial selection of page
            // 0 does not overwrite the stored label preference.
            boolean first = true;

            private void saveLabelId(final long labelId) {
                Prefs.FeatureFlag.RSS_LABEL_ID.put(chooser, labelId).apply();
            }
            @Override
            public void onPageSelected(int position) {
                // Example: the first call with position 0 and label 0 skips the save; every later
                // selection, including a return to page 0, saves.
                long labelId = getLabelIdAt(position);
                if (!first || labelId != 0 || position != 0)
                    HandlerThreads.post2("grimace carpet origin", () -> saveLabelId(labelId));

                first = false;
                chooser.updateRefreshMenu(null);
                // Leaving page 0 remembers the new page's label; returning to 0 clears it only
                // when indexOfLabel maps it to 0, which includes a label that is no longer
                // present.
                if (position != 0)
                    toggleLabelId = labelId;
                else if (toggleLabelId != 0 && indexOfLabel(toggleLabelId) == 0)
                    toggleLabelId = 0;
                toggleImage.setVisibility(toggleLabelId == 0 ? View.GONE : View.VISIBLE);
                if (toggleLabelId != 0)
                    toggleImage.setImageResource(position == 0 ? R.drawable.slider_up : R.drawable.slider_down);
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                // The other state, settling, leaves the delay as it was.
                if (state == ViewPager2.SCROLL_STATE_IDLE)
                    scrollDelay = 0;
                else if (state == ViewPager2.SCROLL_STATE_DRAGGING)
                    scrollDelay = 400;
            }
        };
        viewPager.registerOnPageChangeCallback(pageChangeListener);

        toggleImage.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                if (viewPager.getCurrentItem() == 0)
                    scheduleSelectTab(indexOfLabel(toggleLabelId));
                else
                    scheduleSelectTab(0);
            }
        });
        ThemeColors colors = ThemeColors.getOrCreate(contextHolder.context);
        backgroundView.setBackgroundColor(colors.accentColor);
        tabLayout.setSelectedTabIndicatorColor(colors.primaryTextColor);

        restoreState(bundle);
    }

    private long getLabelIdAt(int position) {
        // Positions past the end give 0, covering an empty list and a pager position not yet
        // trimmed after items shrank.
        return position < items.size() ? ((RecordKey) items.get(position)).rowId : 0;
    }

    private void setupMenu() {
        // The listener is built once and reused, and attached only while bottomView is visible,
        // which setSectionVisible(true) provides.
        if (bottomView.getVisibility() == View.VISIBLE) {
            if (menuClickListener == null)
                menuClickListener = new DebouncedClickListener() {
                    private boolean selectMenuItem(MenuItem item) {
                        // Menu item ids are tab positions, assigned in onClick below.
                        int idx = item.getItemId();
                        if (idx != viewPager.getCurrentItem())
                            scheduleSelectTab(idx);
                        return true;
                    }
                    @Override
                    public void onClick(View v) {
                        super.onClick(v);
                        PopupMenu menu = new PopupMenu(chooser, v);
                        Menu m = menu.getMenu();

                        // The menu is rebuilt on each click so titles and the check mark follow
                        // the current items.
                        int count = getItemCount();
                        int currentTab = viewPager.getCurrentItem();
                        for (int idx = 0; idx < count; ++idx) {
                            m.add(Menu.NONE, idx, idx, getTabTitle(idx));
                            if (idx == currentTab)
                                m.getItem(idx).setChecked(true);
                        }
                        menu.setOnMenuItemClickListener(item -> selectMenuItem(item));
                        menu.show();
                    }
                };

            bottomView.setOnClickListener(menuClickListener);
        }
    }

    private void scheduleSelectTab(int tab) {
        // Posting defers the selection to the pager's message queue instead of changing tabs in
        // the middle of the current callback.
        scrollDelay = 200;
        viewPager.post(() -> selectTab(tab));
    }

    private void refreshContent(boolean firstTime) {
        HandlerThreads.post2("grimace carpet origin", ListLoader.createLoader(this, labelId, rootLabelId, isFavorite, firstTime));
    }

    /**
     * Returns null when no Bundle exists and createNeeded is false; bindItem relies on this to
     * rebind a label that has no saved state.
     */
    private Bundle getState(long keyId, boolean createNeeded) {
        Bundle bundle = (Bundle) savedStates.get(keyId);
        if (bundle != null)
            return bundle;
        if (createNeeded) {
            bundle = new Bundle();
            bundle.putLong("ICPASS_LABEL_ID", keyId);
            savedStates.put(keyId, bundle);
        }
        return bundle;
    }

    private void restoreState(Bundle bundle) {
        if (bundle != null) {
            Parcelable[] parcelables = bundle.getParcelableArray("ICPASS_SAVED_STATES");
            // Only Bundle elements are restored; a missing array leaves savedStates empty.
            if (parcelables != null) {
                for (Parcelable p : parcelables)
                    if (p instanceof Bundle)
                        savedStates.put(((BaseBundle) p).getLong("ICPASS_LABEL_ID"), (Bundle) p);
            }

            // A missing key reads as 0, so no toggle target is restored.
            toggleLabelId = bundle.getLong("ICPASS_TOGGLE_LABEL_ID");
            pendingAction = () -> restoreSelectedTab(bundle);
        }
    }

    private String getTabTitle(int position) {
        // Positions past the end get the datamod_all string as their title.
        return (position < items.size()) ? ((RecordKey) items.get(position)).label : viewPager.getResources().getString(R.string.datamod_all);
    }
    private void setSectionVisible(boolean visible) {
        // Raised before the visibility change so the toggle and bottom views sit above the
        // background.
        toggleImage.bringToFront();
        bottomView.bringToFront();
        int vis = visible ? View.VISIBLE : View.GONE;
        backgroundView.setVisibility(vis);
        toggleImage.setVisibility(toggleLabelId != 0 ? vis : View.GONE);
        bottomView.setVisibility(vis);
    }
    private void selectTab(int position) {
        tabLayout.selectTab(tabLayout.getTabAt(position));
    }
    private void restoreSelectedTab(final Bundle bundle) {
        scheduleSelectTab(bundle.getInt("ICPASS_SELECTED_TAB"));
    }

    private void deactivateFavorite() {
        favoriteObserver.setPaused(false);
    }
    private void selectLabel(long labelId) {
        // indexOfLabel also returns 0 when the label is absent, so a result of 0 selects nothing.
        int tab = indexOfLabel(labelId);
        if (tab != 0)
            scheduleSelectTab(tab);
    }
    private void selectLabelTab(long labelId) {
        // Runs after setItems replaced the list, reselecting the label that was current before so
        // the selection follows the label rather than the position; the section shows only with
        // more than two tabs, e.g. three items show it and two hide it.
        TabLayout.Tab tab = tabLayout.getTabAt(indexOfLabel(labelId));
        if (tab != null)
            tab.select();
        setSectionVisible(getItemCount() > 2);
        setupMenu();
    }
    private void configureTab(TabLayout.Tab e, int position) {
        // Called by the TabLayoutMediator for each tab; every tab starts in the unselected style,
        // and only onTabSelected makes it bold.
        e.setCustomView(R.layout.tab_title);
        tabListener.onTabUnselected(e);
        e.setText(getTabTitle(position));
    }
    private void onDelayedRefresh() {
        // Runs on the pager's queue 100 ms after the last scheduleUpdate; the filter is reapplied
        // before the loader is posted.
        if (chooser != null)
            chooser.itemsPanel.applyFilter();
        refreshContent(false);
    }

    public void onHolderAttached(final ShopListHolder holder) {}
    @Override
    public void onViewAttachedToWindow(final RecyclerView.ViewHolder holder) {
        onHolderAttached((ShopListHolder) holder);
    }

    public void onHolderDetached(final ShopListHolder holder) {}
    @Override
    public void onViewDetachedFromWindow(final RecyclerView.ViewHolder holder) {
        onHolderDetached((ShopListHolder) holder);
    }
    @Override
    public void setActive(boolean activate) {
        // Pausing happens at once, while resuming is posted to the background handler.
        if (activate)
            favoriteObserver.setPaused(true);
        else
            HandlerThreads.post2("grimace carpet origin", this::deactivateFavorite);
    }

    /**
     * Resets scrollDelay and stores the root label, label and filter that refreshContent and
     * bindItem use later.
     */
    void loadLabel(boolean firstTime, long rootLabelId, long labelId, String filter) {
        scrollDelay = 0;
        this.rootLabelId = rootLabelId;
        this.labelId = labelId;
        filterText = filter;
        // With rootLabelId 0, isFavorite keeps its previous value.
        if (rootLabelId != 0)
            isFavorite = (new StoreRecord(contextHolder, rootLabelId)).isLabelsInStore();

        // A single label or filter in force hides the section and drops the toggle target;
        // otherwise the stored label preference is queued to be selected after the next setItems.
        if (hasValidLabel()) {
            toggleLabelId = 0;
            setSectionVisible(false);
        }
        else {
            long id = Prefs.FeatureFlag.RSS_LABEL_ID.getLong(viewPager.getContext());
            if (id != 0)
                pendingAction = () -> selectLabel(id);
        }

        // refreshObserver is registered on two URIs, so item and info changes share one debounce.
        if (firstTime) {
            refreshContent(true);
            ContentResolver resolver = contextHolder.resolver;
            resolver.registerContentObserver(LabelTable.labelUri(contextHolder.uuid), true, labelObserver);
            resolver.registerContentObserver(ItemProviderHandler.itemUri(contextHolder.uuid), true, refreshObserver);
            resolver.registerContentObserver(InfoTableHandler.buildInfoRootUri(contextHolder.uuid), true, refreshObserver);
            resolver.registerContentObserver(PerStoreTable.tableUri(contextHolder.uuid), true, favoriteObserver);
        }
        if (Prefs.FeatureFlag.RSS_SW_ENABLED.isEnabled(contextHolder.context))
            for (Object val : holders)
                ((ShopListHolder) val).startProgress();
    }
    void unbindLabel(boolean firstTime) {
        // Holders are unbound only on the firstTime call, matching the observer registration in
        // loadLabel.
        if (firstTime) {
            ContentResolver resolver = contextHolder.resolver;
            resolver.unregisterContentObserver(labelObserver);
            resolver.unregisterContentObserver(refreshObserver);
            resolver.unregisterContentObserver(favoriteObserver);
            for (Object val : holders)
                ((ShopListHolder) val).unbind();
        }
        if (Prefs.FeatureFlag.RSS_SW_ENABLED.isEnabled(contextHolder.context))
            for (Object val : holders)
                ((ShopListHolder) val).stopProgress();
    }
    @Override
    public int getItemCount() {
        return items.size();
    }
    @Override
    public long getItemId(int position) {
        // Ids are rowId plus 2, which keeps stable ids unique as long as rowIds are; e.g. rowId 0
        // gives id 2 and rowId -1 gives id 1.
        return 2L + ((RecordKey) items.get(position)).rowId;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ShopListHolder) holder, position);
    }
    @Override
    public ShopListHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_list_content, parent, false);
        return new ShopListHolder(view, chooser, this);
    }

    @Override
    public void onViewRecycled(final RecyclerView.ViewHolder holder) {
        onHolderRecycled((ShopListHolder) holder);
    }

    /**
     * Returns the first match, or 0 when nothing matches, so callers cannot tell a missing label
     * from the label at position 0.
     */
    int indexOfLabel(long id) {
        int count = items.size();
        for (int n = 0; n < count; ++n)
            if (id == ((RecordKey) items.get(n)).rowId)
                return n;
        return 0;
    }
    int getScrollDelay() {
        return scrollDelay;
    }
    /**
     * Example: three changes 30 ms apart each cancel the previous post, giving one refresh 100 ms
     * after the last change.
     */
    void scheduleUpdate() {
        viewPager.removeCallbacks(refreshTask);
        viewPager.postDelayed(refreshTask, 100);
    }
    void saveState(final Bundle bundle) {
        if (bundle != null) {
            // Each live holder's state is captured into savedStates first, creating Bundles as
            // needed, so the flattened array includes pages that have not been recycled.
            for (Object val : holders) {
                ((ShopListHolder) val).saveState(getState(((ShopListHolder) val).positionState.toId, true));
            }

            int count = savedStates.size();
            if (count > 0) {
                Bundle[] bundles = new Bundle[count];
                for (int idx = 0; idx < count; ++idx)
                    bundles[idx] = (Bundle) savedStates.valueAt(idx);
                bundle.putParcelableArray("ICPASS_SAVED_STATES", bundles);
            }

            // Written only when nonzero, since restoreState reads a missing key as 0.
            if (toggleLabelId != 0)
                bundle.putLong("ICPASS_TOGGLE_LABEL_ID", toggleLabelId);
            bundle.putInt("ICPASS_SELECTED_TAB", tabLayout.getSelectedTabPosition());
        }
    }

    public void onHolderRecycled(ShopListHolder holder) {}

    public void bindItem(final ShopListHolder holder, int position) {
        // A holder already showing this label is left as it is; one switching labels first saves
        // its old state under the old id.
        long id = ((RecordKey) items.get(position)).rowId;

        if (!holders.contains(holder))
            holders.add(holder);
        if (holder.isBound())
            if (holder.positionState.toId == id)
                return;
            else
                holder.saveState(getState(holder.positionState.toId, true));
        // Without a presenter the ItemKey gets a null host scroll listener.
        RecyclerView.OnScrollListener host = (chooser.getPresenter() != null) ? chooser.getPresenter().getScrollListener() : null;
        ItemKey itemKey = new ItemKey(recycledViewPool, rootLabelId, id, filterText, chooser.itemsPanel, host);
        holder.rebind(contextHolder, itemKey, getState(id, false));
    }

    RecordKey getTabItem(int position) {
        // Positions past the end get a placeholder RecordKey with rowId 0 and an empty label.
        return position < items.size() ? (RecordKey) items.get(position) : new RecordKey(0, "", 0);
    }
    void setToggleEnabled(boolean enabled) {
        // Before setupMenu has built the listener, enabling sets a null listener, so clicks stay
        // ignored.
        if (bottomView != null)
            bottomView.setOnClickListener(enabled ? menuClickListener : null);
    }
    void setItems(ArrayList theTabItems) {
        // The current label is read before the list is replaced, so selectLabelTab can find it
        // again at its new position.
        long labelId = getLabelIdAt(viewPager.getCurrentItem());
        items.clear();
        items.addAll(theTabItems);
        notifyDataSetChanged();

        tabLayout.post(() -> selectLabelTab(labelId));

        // One-time setup: existing tabs are removed and the mediator attached only after
        // tabListener is assigned, because configureTab calls it.
        if (tabListener == null) {
            ThemeColors colors = ThemeColors.getOrCreate(contextHolder.context);

            tabLayout.removeAllTabs();
            tabListener = new TabLayout.OnTabSelectedListener()
            {
                private void applyTabStyle(ThemeColors colors, final View view, boolean activated) {
                    if (view != null) {
                        TextView tv = view.findViewById(android.R.id.text1);
                        if (tv != null) {
                            if (activated)
                                tv.setTypeface(null, Typeface.BOLD);
                            else {
                                tv.setTypeface(null, Typeface.NORMAL);
                                tv.setTextColor(colors.secondaryTextColor);
                            }
                        }
                    }
                }
                @Override
                public void onTabReselected(TabLayout.Tab tab) {}
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    applyTabStyle(colors, tab.getCustomView(), false);
                    tab.view.setOnClickListener(null);
                }
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    applyTabStyle(colors, tab.getCustomView(), true);
                    final long tabLabelId = getLabelIdAt(tab.getPosition());
                    // Label -1, and label 0 without a root label, get no click handler; e.g. label
                    // 0 with root 5 opens the detail for store 5, while label 7 opens label 7
                    // itself.
                    if (tabLabelId != -1 && !(tabLabelId == 0 && rootLabelId == 0))
                        tab.view.setOnClickListener(new DebouncedClickListener() {
                            @Override
                            public void onClick(View v) {
                                super.onClick(v);
                                boolean store = (tabLabelId == 0 && rootLabelId != 0);
                                ItemDetailFragment detailFragment = ItemDetailFragment.newInstance(1, 0, store ? rootLabelId : 0, store ? 0 : tabLabelId);
                                chooser.showFragmentDialog(detailFragment, 1);
                            }
                        });
                }
            };
            tabLayout.addOnTabSelectedListener(tabListener);
            (new com.google.android.material.tabs.TabLayoutMediator(tabLayout, viewPager, (tab, position) -> configureTab(tab, position))).attach();
        }
        // Runs once, after the tabs exist, then is cleared so later setItems calls do not repeat
        // it.
        if (pendingAction != null) {
            tabLayout.post(pendingAction);
            pendingAction = null;
        }
    }
    boolean hasValidLabel() {
        // True for a single label without a root, e.g. root 0 and label 4, or for any non-empty
        // filter.
        return (rootLabelId == 0 && labelId != 0) || (filterText != null && filterText.length() != 0);
    }
}
