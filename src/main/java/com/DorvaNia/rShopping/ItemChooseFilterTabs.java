/*
 * Drives a collapsible strip of three filter tabs above an item list. It loads per-tab counts,
 * shows or hides the basket tab when a preference flips, and slides the strip in and out by
 * animating its top margin. bindData must run first: it applies the basket state without
 * animation, registers the preference listener and a content observer, and schedules the first
 * count load. unregister removes those registrations again. Counts are computed off the main
 * thread after a 300 ms pause and posted back before any tab is touched. Selection is packed into
 * a three-bit mask through getFilterFlags and setFilterFlags.
 */
package com.DorvaNia.rShopping;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

class ItemChooseFilterTabs {

    private final View rootView;
    private final View basketToggle;
    private final View basketTabs;
    private final DatabaseSession databaseSession;
    private final FilterTab labelTab;
    private final FilterTab storeTab;
    private final FilterTab itemTab;
    private final ItemChoose itemChoose;
    private final ItemFlashHelper flashHelper;
    /**
     * True while the strip is shown or sliding in. It flips when hideRunnable or showRunnable
     * actually runs, not when animateSlide posts it.
     */
    private boolean visible = true;
    private final TimeInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
    /**
     * Slides the strip up until it is fully off screen by animating the top margin from its
     * current value to minus the cached height, e.g. from 0 to -120 for a 120-pixel strip. It
     * relies on layoutParams and cachedHeight, which getCachedHeight fills before animateSlide
     * posts it.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            visible = false;
            ObjectAnimator collapse = ObjectAnimator.ofInt(marginProxy, "TopMargin", layoutParams.topMargin, -cachedHeight);
            collapse.setInterpolator(accelerateDecelerateInterpolator);
            collapse.start();
        }
    };
    private final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();
    /**
     * Slides the strip back to a top margin of 0, decelerating so it settles gently.
     */
    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            visible = true;
            ObjectAnimator collapse = ObjectAnimator.ofInt(marginProxy, "TopMargin", layoutParams.topMargin, 0);
            collapse.setInterpolator(decelerateInterpolator);
            collapse.start();
        }
    };
    /**
     * Zero until the strip has been laid out. getCachedHeight keeps retrying until it reads a
     * non-zero height, then keeps that value.
     */
    private int cachedHeight;
    private LinearLayout.LayoutParams layoutParams;
    /**
     * Static, so the last applied basket state is shared by every instance. updateBasketVisibility
     * compares against it to skip animating when nothing changed.
     */
    private static boolean lastBasketAllowed;
    private ContentObserver contentObserver;
    private ValueAnimator tabAnimator;
    /**
     * Animation target that turns the TopMargin property into layout updates on rootView.
     */
    private final _ICFT_MARGIN_PROXY marginProxy = new _ICFT_MARGIN_PROXY();
    /**
     * Coalesces bursts of basket-flag changes into one refreshBasket call.
     */
    private final Runnable deferredRefresh = () -> refreshBasket();
    /**
     * Held in a field because SharedPreferences keeps only weak references to registered
     * listeners, so an inline listener could be collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (Prefs.FeatureFlag.RSS_IN_BASKET_ALLOWED.key.equalsIgnoreCase(key)) {
                // Removing any pending refresh first means several changes within 250 ms produce
                // only one animated update.
                rootView.removeCallbacks(deferredRefresh);
                rootView.postDelayed(deferredRefresh, 250L);
                return;
            }

            // The action-button flag changes how rows and tab icons look, so the list and all
            // three icons are redrawn.
            if (Prefs.FeatureFlag.RSS_ACTION_BUTTONS.key.equalsIgnoreCase(key)) {
                itemChoose.refreshListAfterChange();
                labelTab.refreshIcon();
                storeTab.refreshIcon();
                itemTab.refreshIcon();
            }
        }
    };

    public class _ICFT_MARGIN_PROXY {

        @SuppressWarnings("unused")
        @Keep
        public int getTopMargin() {
            return layoutParams.topMargin;
        }

        @SuppressWarnings("unused")
        @Keep
        public void setTopMargin(int topMargin) {
            // setMargins also writes 0 for left, right and bottom, so only the top margin
            // survives.
            layoutParams.setMargins(0, topMargin, 0, 0);
            rootView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Wraps views under rootParent into the three tabs, passing 1, 2 and 0 as their tab numbers.
     * The store tab is built on the basket container view itself.
     */
    ItemChooseFilterTabs(ItemChoose itemChoose, View rootParent, ItemFlashHelper flashHelper) {
        rootView = rootParent;
        this.flashHelper = flashHelper;
        this.itemChoose = itemChoose;
        databaseSession = new DatabaseSession(itemChoose);
        // Configure tabs
        itemTab = new FilterTab(this, itemChoose, rootView.findViewById(R.id.filterItemTab), 1);
        basketTabs = rootParent.findViewById(R.id.rootTabBasket);
        storeTab = new FilterTab(this, itemChoose, basketTabs, 2);
        basketToggle = rootParent.findViewById(R.id.rootTabBasketToggle);
        // Tapping the toggle turns the basket flag on with a synchronous commit. The preference
        // listener then schedules the animated refresh, so the click does not touch the views
        // itself.
        basketToggle.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                Prefs.FeatureFlag.RSS_IN_BASKET_ALLOWED.put(v.getContext(), true).commit();
            }
        });
        rootParent.findViewById(R.id.rootTabAddStore).setOnClickListener(view -> onStoreTabClick(itemChoose, view));
        labelTab = new FilterTab(this, itemChoose, rootParent.findViewById(R.id.filterLabelTab), 0);
    }

    /**
     * A null state, which loadCounts produces when labelId is 0 and storeId is negative, leaves
     * the current counts untouched.
     */
    private void applyCounts(TabState state) {
        if (state == null) {
            return;
        }
        itemTab.setCount(state.itemCount);
        storeTab.setCount(state.storeCount);
        labelTab.setCount(state.labelCount);
    }

    /**
     * Skips the count load entirely while a text filter is set. Otherwise it picks one source: a
     * non-zero labelId counts that label's pager sources 1 and 2, storeId 0 counts across store
     * record 0, and a positive storeId counts within that store. For example, labelId 0 and
     * storeId 7 takes the third branch. The third TabState argument is 0 in every branch.
     */
    private void loadCounts(String filter, long labelId, long storeId) {
        if (filter != null) {
            return;
        }
        try {
            // Runs on a background thread via HandlerThreads.post2; an interrupt just ends the
            // wait early.
            Thread.sleep(300L);
        } catch (InterruptedException ignored) {
        }
        TabState result = null;
        if (labelId != 0) {
            ShoppingLabel storeAlert = new ShoppingLabel(databaseSession, labelId);
            PerStoreRecords.StoreSummary inPager = storeAlert.createPagerSource(1);
            PerStoreRecords.StoreSummary outPager = storeAlert.createPagerSource(2);
            result = new TabState(inPager.itemCount, outPager.itemCount, 0);
        } else if (storeId == 0) {
            StoreRecord storeAlert = new StoreRecord(databaseSession, 0L);
            int itemCount = storeAlert.countMatchingItems(1, 0L);
            int storeCount = storeAlert.countMatchingItems(2, 0L);
            result = new TabState(itemCount, storeCount, 0);
        } else if (storeId > 0L) {
            StoreRecord counter = new StoreRecord(databaseSession, storeId);
            int labelCount = counter.countMatchingItems(1, 0L);
            int basketCount = counter.countMatchingItems(2, 0L);
            result = new TabState(labelCount, basketCount, 0);
        }
        TabState finalState = result;
        // Views may only be changed on the main thread, so the result is posted back there.
        // finalState exists because the lambda needs an effectively final variable.
        HandlerThreads.mainHandler.post(() -> applyCounts(finalState));
    }

    /**
     * bindData calls this after a 650 ms delay when the tabs are locked closed.
     */
    private void disableSwipe() {
        if (itemChoose != null) {
            itemChoose.onSwipe(false);
        }
    }

    /**
     * Grows the basket container's layout weight from 0 to 1 when the basket is being shown, or
     * shrinks it from 1 to 0 when hidden. At fraction 0.25 the hide case gives weight 0.75. It
     * reads the fraction from tabAnimator rather than the passed animator, which are the same
     * object here.
     */
    private void updateBasketWeight(boolean animateIn, ValueAnimator valueAnimator) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) basketTabs.getLayoutParams();
        params.weight = animateIn
                ? tabAnimator.getAnimatedFraction()
                : 1.0f - tabAnimator.getAnimatedFraction();
        basketTabs.setLayoutParams(params);
    }

    /**
     * Runs through deferredRefresh. Because it animates, an unchanged flag is ignored.
     */
    private void refreshBasket() {
        updateBasketVisibility(true);
    }

    /**
     * Opens the state dialog with the store tab's current count after haptic feedback.
     */
    private void onStoreTabClick(ItemChoose itemChoose, View v) {
        HapticHelper.performHaptic(v);
        itemChoose.showStateDialog(storeTab.getCount());
    }

    private Runnable loadRunnable(long label, long store, String filterValue){
        return () -> loadCounts(filterValue, label, store);
    }

    /**
     * Reads the strip height and its layout params lazily, because before the first layout pass
     * getHeight returns 0. layoutParams is re-read on each call until a non-zero height is cached.
     */
    private int getCachedHeight() {
        if (cachedHeight == 0) {
            cachedHeight = rootView.getHeight();
            layoutParams = (LinearLayout.LayoutParams) rootView.getLayoutParams();
        }
        return cachedHeight;
    }

    private void scheduleLoad(long labelId, long storeId, String filter) {
        // Hands the count load to a named background worker, and loadCounts later posts its result
        // back to the main handler.
        HandlerThreads.post2("grimace carpet origin", loadRunnable(labelId, storeId, filter));
    }

    /**
     * Can be called again for new ids, because the previous content observer is unregistered
     * before a new one is made.
     */
    void bindData(long labelId, long storeId, String filter) {
        updateBasketVisibility(false);
        // Listen for preference changes
        Prefs.getPrefs(databaseSession.context).registerOnSharedPreferenceChangeListener(prefsListener);
        // Registered on both preference objects Prefs.getPrefs returns, with and without the
        // second argument, so a flag change in either reaches prefsListener.
        Prefs.getPrefs(databaseSession.context, true).registerOnSharedPreferenceChangeListener(prefsListener);
        scheduleLoad(labelId, storeId, filter);
        // Reload option icons
        itemTab.refreshIcon();
        storeTab.refreshIcon();
        labelTab.refreshIcon();
        // Observe item changes
        ContentObserver existing = contentObserver;
        if (existing != null) {
            databaseSession.resolver.unregisterContentObserver(existing);
        }
        // The observer captures this call's labelId, storeId and filter. Later item changes
        // therefore reload counts for the same selection until bindData is called again.
        contentObserver = new BackoffContentObserver() {
            @Override
            void onThrottledChange() {
                scheduleLoad(labelId, storeId, filter);
                if (itemChoose != null) {
                    itemChoose.refreshMenu();
                }
            }
        };
        // Passing true also delivers changes to URIs below the item URI.
        databaseSession.resolver.registerContentObserver(ItemProviderHandler.itemUri(databaseSession.uuid), true, contentObserver);
        if (isLockedClosed()) {
            rootView.postDelayed(() -> disableSwipe(), 650L);
        }
    }

    /**
     * With animate false, the current flag is applied at once and lastBasketAllowed is updated to
     * match. With animate true, nothing happens unless the flag differs from lastBasketAllowed. In
     * that case the basket container is made visible, its weight animates over 300 ms, and the end
     * listener settles visibility and selection. Both paths finish by clearing the search item and
     * sliding the strip into view, but the early return skips that.
     */
    void updateBasketVisibility(boolean animate) {
        Context context = databaseSession.context;
        ValueAnimator existingAnimator = tabAnimator;
        // Ending a running animation jumps it to its final values and runs its end listener, so
        // the layout is settled before a new one starts.
        if (existingAnimator != null && existingAnimator.isRunning()) {
            tabAnimator.end();
        }
        boolean basketAllowed = Prefs.FeatureFlag.RSS_IN_BASKET_ALLOWED.isEnabled(context);
        if (animate) {
            if (lastBasketAllowed == basketAllowed) {
                return;
            }
            lastBasketAllowed = basketAllowed;
            basketTabs.setVisibility(View.VISIBLE);
            // The store tab's label stays hidden while the container's width changes, and is shown
            // again when the animation ends.
            storeTab.label.setVisibility(View.GONE);
            tabAnimator = ValueAnimator.ofFloat(0f, 1f);
            tabAnimator.setDuration(300L);
            tabAnimator.setInterpolator(decelerateInterpolator);
            tabAnimator.addUpdateListener(valueAnimator -> updateBasketWeight(basketAllowed, valueAnimator));
            tabAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    if (basketAllowed) {
                        basketToggle.setVisibility(View.GONE);
                    }
                    itemTab.refreshIcon();
                    // Picks which first-time notice to flash. Showing the basket with
                    // RSS_FIRST_BASKET_SHOW enabled flashes the activated text, hiding it with
                    // RSS_FIRST_BASKET_HIDE enabled flashes the deactivated text, and otherwise
                    // nothing is flashed.
                    Prefs.FeatureFlag shownFirst = basketAllowed && Prefs.FeatureFlag.RSS_FIRST_BASKET_SHOW.isEnabled(context)
                            ? Prefs.FeatureFlag.RSS_FIRST_BASKET_SHOW
                            : (!basketAllowed && Prefs.FeatureFlag.RSS_FIRST_BASKET_HIDE.isEnabled(context)
                            ? Prefs.FeatureFlag.RSS_FIRST_BASKET_HIDE
                            : null);
                    if (shownFirst != null) {
                        flashHelper.showTabFlash(ItemChooseFilterTabs.this, basketAllowed ? R.string.activated : R.string.deactivated, shownFirst, false);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    storeTab.updateSelected(basketAllowed, animate);
                    // When hiding, the container is removed and the toggle fades from alpha 0 to 1
                    // over 300 ms in its place.
                    if (!basketAllowed) {
                        basketTabs.setVisibility(View.GONE);
                        basketToggle.setAlpha(0f);
                        basketToggle.setVisibility(View.VISIBLE);
                        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
                        animator.setDuration(300L);
                        animator.setInterpolator(decelerateInterpolator);
                        animator.addUpdateListener(a -> updateAlpha(animator, a));
                        animator.start();
                    }
                    storeTab.label.setVisibility(View.VISIBLE);
                    itemChoose.refreshListAfterChange();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }

                private void updateAlpha(ValueAnimator animator, ValueAnimator valueAnimator) {
                    basketToggle.setAlpha(animator.getAnimatedFraction());
                }
            });
            tabAnimator.start();
        } else {
            lastBasketAllowed = basketAllowed;
            basketTabs.setVisibility(basketAllowed ? View.VISIBLE : View.GONE);
            basketToggle.setVisibility(basketAllowed ? View.GONE : View.VISIBLE);
            // Without animation, the store tab is selected only when the basket is allowed and
            // RSS_FILTER_IN_BASKET is also on.
            storeTab.updateSelected(
                    basketAllowed && Prefs.FeatureFlag.RSS_FILTER_IN_BASKET.isEnabled(context), false);
        }
        if (itemChoose != null) {
            itemChoose.updateSearchItem(null);
        }
        animateSlide(true);
    }

    /**
     * Undoes the observer and listener registrations made in bindData.
     */
    void unregister() {
        if (contentObserver != null) {
            databaseSession.resolver.unregisterContentObserver(contentObserver);
        }
        Prefs.getPrefs(databaseSession.context).unregisterOnSharedPreferenceChangeListener(prefsListener);
        Prefs.getPrefs(databaseSession.context, true).unregisterOnSharedPreferenceChangeListener(prefsListener);
    }

    /**
     * Acts only when the toggle flag is on and no tab is selected at all. It then selects the
     * partner of the given tab: label leads to item, item to label, and the store tab or any other
     * tab falls back to item. Returns true only when it selected a tab.
     */
    boolean toggleTabIfNoneSelected(FilterTab tab) {
        Context context = databaseSession.context;
        if (!Prefs.FeatureFlag.RSS_ITEMS_TABS_TOGGLE.isEnabled(context)) {
            return false;
        }
        if (itemTab.isSelected() || labelTab.isSelected() || storeTab.isSelected()) {
            return false;
        }
        FilterTab selectNext = tab == labelTab ? itemTab : (tab == itemTab ? labelTab : itemTab);
        selectNext.toggleSelected(true, this);
        return true;
    }

    /**
     * Packs the selection into bits: label 4, item 2, store 1. Label and store selected gives 5.
     */
    int getFilterFlags() {
        int flagValue = 0;
        if (labelTab.isSelected()) {
            flagValue = 4;
        }
        if (itemTab.isSelected()) {
            flagValue = flagValue | 2;
        }
        if (storeTab.isSelected()) {
            flagValue = flagValue | 1;
        }
        return flagValue;
    }

    /**
     * Changes only the tabs whose bit differs from the current state and refreshes the list once,
     * doing nothing when the mask already matches. For example, going from 6 to 3 deselects label,
     * keeps item and selects store. It returns 0 in every case.
     */
    int setFilterFlags(int filterFlags) {
        int oldFilterFlags = getFilterFlags();
        if (filterFlags != oldFilterFlags) {
            boolean selectLabel = (filterFlags & 4) == 4;
            if (selectLabel != labelTab.isSelected()) {
                labelTab.updateSelected(selectLabel, true);
            }
            boolean selectItem = (filterFlags & 2) == 2;
            if (selectItem != itemTab.isSelected()) {
                itemTab.updateSelected(selectItem, true);
            }
            boolean selectStore = (filterFlags & 1) == 1;
            if (selectStore != storeTab.isSelected()) {
                storeTab.updateSelected(selectStore, true);
            }
            itemChoose.refreshListAfterChange();
        }
        return 0;
    }

    void setLockedClosed(boolean closed) {
        // apply writes to disk asynchronously, but isLockedClosed reads the new value at once from
        // the in-memory preferences.
        Prefs.FeatureFlag.TABS_LOCKED_CLOSED.put(databaseSession.context, closed).apply();
    }

    boolean isLockedClosed() {
        return Prefs.FeatureFlag.TABS_LOCKED_CLOSED.isEnabled(databaseSession.context);
    }

    void openNewItemFor(FilterTab tab) {
        // The tab argument is not read, so the same call is made for every tab.
        itemChoose.showItem(0, true, false, false);
    }

    /**
     * Does nothing before the strip has a measured height, or when it is already in the requested
     * state. Pending slide runnables are removed first so only the latest request runs.
     */
    void animateSlide(boolean show) {
        if (getCachedHeight() == 0) {
            return;
        }
        if (show == visible) {
            return;
        }
        rootView.removeCallbacks(hideRunnable);
        rootView.removeCallbacks(showRunnable);
        rootView.post(show ? showRunnable : hideRunnable);
    }

    boolean isShown() {
        return visible;
    }

    void refreshList() {
        itemChoose.refreshListAfterChange();
    }

    void reportError(int error) {
        itemChoose.showError(error);
    }

    /**
     * Selects label and item, plus the store tab when the basket is allowed, then refreshes the
     * list once if any tab changed. Selecting only the store tab also ends in a refresh, because
     * its branch skips the early return when it selects.
     */
    void ensureSelected() {
        boolean needsRefresh = false;
        if (!labelTab.isSelected()) {
            labelTab.updateSelected(true, true);
            needsRefresh = true;
        }
        if (!itemTab.isSelected()) {
            itemTab.updateSelected(true, true);
            needsRefresh = true;
        }
        if (Prefs.FeatureFlag.RSS_IN_BASKET_ALLOWED.isEnabled(databaseSession.context)) {
            if (!storeTab.isSelected()) {
                storeTab.updateSelected(true, true);
            } else if (!needsRefresh) {
                return;
            }
        } else if (!needsRefresh) {
            return;
        }
        itemChoose.refreshListAfterChange();
    }

    /**
     * The store tab counts only while the basket is allowed; otherwise label and item being
     * selected is enough.
     */
    boolean allSelected() {
        if (!labelTab.isSelected() || !itemTab.isSelected()) {
            return false;
        }
        if (Prefs.FeatureFlag.RSS_IN_BASKET_ALLOWED.isEnabled(databaseSession.context)) {
            return storeTab.isSelected();
        }
        return true;
    }
}
