/*
 * A RecyclerView page shows the items of one tab, chosen by positionState's from and to ids, and
 * tells the user why the page is empty. rebind swaps in a database session and tab key, calling
 * unbind first to undo the previous bind. bind then adds scroll listeners, sets up or reuses the
 * adapter, installs a vertical layout manager and, for label tabs, watches a content uri so that
 * changes schedule a pager update. The attached flag makes unbind undo this only once per bind.
 * Scroll positions move between savedListState and a Bundle under the ICLSS_BASE and
 * ICLSS_SEARCHING keys, and the search position is kept apart from the base list position.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds an item list page of the ViewPager
 */
class ShopListHolder extends RecyclerView.ViewHolder implements ListController.KeyboardListener,
        ChooserContract.ChooserListener {

    final ChooserPagerAdapter callbacks;
    final ItemChoose chooser;
    private final View itemView;

    /**
     * Base list position, captured when the editor opens or state is saved, and restored when it
     * closes.
     */
    private Parcelable savedListState;           // Saved scroll state of the list

    // The database associated with the page
    private DatabaseSession shoppingDb;

    private ShoppingListAdapter adapter;

    private ChooserContract moveHelper;
    final rShoppingRecyclerView recyclerView;
    private final TextView emptyText;

    /**
     * Set by bind and cleared by unbind; it guards unbind so listeners are removed only once.
     */
    private boolean attached;

    /**
     * Tab key for the page; fromId 0 marks the all-items tab, a non-zero fromId a store, toId -1
     * the newly added view and any other non-zero toId a label.
     */
    ItemKey positionState;

    private PairHolder progressController;

    private final BackoffContentObserver contentObserver;

    ShopListHolder(final View view, final ItemChoose choose, final ChooserPagerAdapter pagerAdapter) {

        super(view);

        chooser = choose;
        callbacks = pagerAdapter;

        itemView = view;
        recyclerView = view.findViewById(R.id.package_picker_list);
        recyclerView.invalidateItemDecorations();
        emptyText = view.findViewById(R.id.list_empty_text);

        // Throttled change notifications are ignored until setupAdapter has created an adapter.
        contentObserver = new BackoffContentObserver() {
            @Override
            void onThrottledChange() {
                if (ShopListHolder.this.adapter != null) {
                    pagerAdapter.scheduleUpdate();
                }
            }
        };
    }

    private void setupAdapter(final Bundle savedState) {

        // The restore is wrapped so it can run later, either after the adapter's filter or after
        // the scroll delay.
        Runnable listState = null;
        if (savedState!=null) {
            listState = () -> restoreState(savedState);
        }

        if (adapter !=null) {
            // A reused adapter restores the position once filtering finishes; it gets null when
            // there is no saved state.
            adapter.runAfterFilter(listState, callbacks.getScrollDelay());
        } else {
            adapter = new ShoppingListAdapter(shoppingDb, this);

            moveHelper = null;

            // No move helper on the "All Items" tab
            if (Prefs.FeatureFlag.RSS_MOVE_BUTTON_ITEM.isEnabled(shoppingDb.context) && positionState.fromId !=0) {
                // Drag-to-move is offered only on store tabs and only with the feature flag on;
                // otherwise moveHelper stays null, and getMoveHelper returns that null.
                moveHelper = new ChooserContract(this, adapter);
            }

            if (moveHelper!=null) {
                moveHelper.attachToRecyclerView(recyclerView);
            }

            recyclerView.setAdapter(adapter);
            recyclerView.attachSwipeListener(chooser, chooser);

            if (listState!=null) {
                // The restore is posted with the pager's scroll delay instead of running right
                // after the adapter is set.
                recyclerView.postDelayed(listState,callbacks.getScrollDelay());
            }
        }
    }

    /**
     * Changes and closes the given query: ordering is dropped and the projection emptied, so only
     * the presence of a first row is read. Each caller passes a fresh query.
     */
    private boolean queryIsEmpty(final ItemQuery q) {
        q.orderBy = null;
        q.projection = new String[0];
        boolean empty = !q.query(shoppingDb.resolver).moveToFirst();
        q.close();
        return empty;
    }

    /**
     * Checks run in order: all tab, store tab, label tab, then the filter flags, and the first
     * empty query picks the text. Example: fromId 0 and toId -1 with items in the list skips the
     * all-tab text and the store check, then returns the newly added text if that view has no
     * rows. A null result means no text is shown.
     */
    private String buildEmptyMessage() {
        final Context c = shoppingDb.context;
        final String dbUuid = shoppingDb.uuid;

        final long fromId = positionState.fromId;
        final long toId = positionState.toId;

        // Handle the ALL tab directly
        if (fromId == 0 && (toId == 0 || toId == -1)) {
            // toId -1 counts as part of the all tab for this first check.
            if (queryIsEmpty(new ItemQuery(shoppingDb,null))) {
                return c.getString(R.string.plain_list_empty).replace("[list]", Prefs.getListName(c, null));
            }
        }

        if (fromId != 0) {
            // Handle a store tab
            if (queryIsEmpty(new ItemQuery(c, dbUuid, fromId, 0, true, true, true, null, null))) {
                String name = new StoreRecord(shoppingDb, fromId).getName();
                // A blank or missing store name falls back to the generic any-store text.
                if (name == null || name.trim().length() == 0) {
                    name = c.getString(R.string.any_store);
                }
                return c.getString(R.string.list_store_empty).replace("[store]", name);
            }
        }

        if (toId != 0) {
            // Handle a label tab
            if (queryIsEmpty(new ItemQuery(c, dbUuid, fromId, toId, true, true, true, null, null))) {

                if (toId == -1) {
                    return c.getString(R.string.list_newly_added_empty);
                }

                final ShoppingLabel labelRec = new ShoppingLabel(shoppingDb, toId);
                // A label record whose getId2 is 0 yields null, so showTextRunnable leaves the
                // empty text as it is.
                if (labelRec.getId2()==0) {
                    return null;
                }

                return c.getString(R.string.list_label_empty)
                        .replace("[label]", labelRec.getName());
            }
        }

        // No tab-specific message, check each of the filters
        final boolean needed = Prefs.FeatureFlag.RSS_FILTER_NEEDED.isEnabled(c);
        final boolean inBasket = Prefs.FeatureFlag.RSS_FILTER_IN_BASKET.isEnabled(c);
        final boolean purchased = Prefs.FeatureFlag.RSS_FILTER_PURCHASED.isEnabled(c);

        // Example: with needed and purchased on, the count is 2; an empty query then returns the
        // combo text, otherwise the all-filtered text.
        final int filterCount = (needed ? 1 : 0) + (inBasket ? 1 : 0)+ (purchased ? 1 : 0);

        if (filterCount == 0) {
            // With no filter enabled the text is returned without running a query.
            return c.getString(R.string.list_filter_empty);
        }

        if (queryIsEmpty(new ItemQuery(c, dbUuid, fromId, toId, needed, inBasket, purchased, null, null))) {

            if (filterCount == 1) {
                if (needed) {
                    return c.getString(R.string.list_filter_needed_empty);
                } else if (inBasket) {
                    return c.getString(R.string.list_filter_in_basket_empty);
                }
                return c.getString(R.string.list_filter_purchased_empty);
            }

            return c.getString(R.string.list_filter_combo_empty);
        }

        return c.getString(R.string.list_filter_all_empty);
    }

    private void restoreState(Bundle savedInstanceState) {
        // The base position is loaded even when a search position exists, so closing search can
        // still go back to it.
        savedListState = savedInstanceState.getParcelable("ICLSS_BASE");

        if (savedInstanceState.containsKey("ICLSS_SEARCHING")) {
            // A saved search position takes precedence over the base one.
            recyclerView.restoreState(savedInstanceState.getParcelable("ICLSS_SEARCHING"));
        } else if (savedListState != null) {
            recyclerView.restoreState(savedListState);
        }
    }

    @Override
    public void setActive(boolean value) {
        // The floating button is shown only while the page is not active.
        chooser.setFloatingButtonVisible(!value);
        recyclerView.setActive(value);
        callbacks.setActive(value);
    }

    void bind(final Bundle savedState) {
        attached = true;

        // Scroll listeners come from the tab key, with the to-holder added only when present;
        // unbind removes the same ones.
        recyclerView.addOnScrollListener(positionState.fromHolder);

        if (positionState.toHolder!=null) {
            recyclerView.addOnScrollListener(positionState.toHolder);
        }

        setupAdapter(savedState);

        updateLayoutManager();

        // Only tabs with a to id observe content: -1 watches the whole list uri and other ids the
        // label's item uri, with descendant changes included.
        if (positionState.toId !=0) {

            final Uri uri;
            if (positionState.toId ==-1) {
                uri = LabelItemTable.listUri(shoppingDb.uuid);
            } else {
                uri = LabelItemTable.labelItemUri(shoppingDb.uuid, 0, positionState.toId);
            }

            final boolean listenSubChanges = true;
            shoppingDb.resolver.registerContentObserver(uri, listenSubChanges, contentObserver);
        }

        // Registers this holder with the tab's source; unbind removes it.
        positionState.source.addListener(this);

        // Progress bars start only when the sw feature flag is on.
        if (Prefs.FeatureFlag.RSS_SW_ENABLED.isEnabled(shoppingDb.context)) {
            startProgress();
        }
    }

    @Override
    public void onSlide(final float height) {
        // Adding 0.5 before the int cast rounds positive heights to the nearest pixel, so 12.6
        // becomes 13.
        itemView.setPadding(0, (int) (0.5 + height), 0, 0);
    }

    @Override
    public void onEditorDone() {
        // Nothing to do in the ShopListHolder
    }

    boolean isBound() {
        return attached;
    }

    /**
     * This completely rebinds the holder with new state
     * @param makeDb --> database to use
     * @param newState --> "from/to" information for the page
     * @param savedState --> state to restore to
     */
    void rebind(final DatabaseSession makeDb, final ItemKey newState, final Bundle savedState) {
        // unbind must run before the fields change, because it removes listeners through the old
        // session and tab key.
        unbind();

        shoppingDb = makeDb;
        positionState = newState;

        bind(savedState);
    }

    void unbind() {
        // Later calls do nothing until bind runs again.
        if (attached) {
            attached = false;

            recyclerView.detachSwipeListener();

            if (contentObserver != null) {
                shoppingDb.resolver.unregisterContentObserver(contentObserver);
            }

            recyclerView.removeOnScrollListener(positionState.fromHolder);

            if (positionState.toHolder!=null) {
                recyclerView.removeOnScrollListener(positionState.toHolder);
            }

            positionState.source.removeListener(this);
        }
    }

    void onRowClick(long itemId, int filter) {
        chooser.openItemDialog(filter, itemId);
    }

    ChooserContract getMoveHelper() {
        return moveHelper;
    }

    void onRowSelect(long itemId, boolean state) {
        chooser.openItem( itemId, positionState.fromId, state, false, false);
    }

    void updateLayoutManager() {
        // A new layout manager is made only when the current one is not a LinearLayoutManager, so
        // rebinding keeps the existing one.
        if (!(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            final LinearLayoutManager llm = new LinearLayoutManager(recyclerView.getContext());
            llm.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(llm);
            recyclerView.setVerticalFadingEdgeEnabled(true);
        }
    }

    MenuInflater inflaterForMenu() {
        return chooser.getMenuInflater();
    }

    void onRowMenu(long itemId, MenuItem menuItem) {
        chooser.onItemMenuClick(itemId,menuItem);
    }

    /**
     * Builds the message when run and fades the text in only when it is hidden or the message
     * changed. Example: a visible label message posted again unchanged does nothing.
     */
    private final Runnable showTextRunnable =  new Runnable() {
        @Override
        public void run() {
            final String message = buildEmptyMessage();
            // A null message leaves the view as it was.
            if (message != null) {
                if (emptyText.getVisibility() != View.VISIBLE || !message.equals(emptyText.getText().toString())) {
                    emptyText.setAlpha(0);
                    emptyText.setText(message);
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.animate().alpha(1).start();
                }
            }
        }
    };
    private final Runnable hideTextRunnable =  new Runnable() {
        @Override
        public void run() {
            emptyText.setVisibility(View.GONE);
        }
    };

    void setEmptyVisible(final int item_count) {
        // Both cases post to the text view, so show and hide run on its thread in the order they
        // were posted; a count of 0 shows the text and any other count hides it.
        emptyText.post(item_count==0 ? showTextRunnable : hideTextRunnable);
    }

    @Override
    public void onToggled(final boolean opening, final boolean animate, final int animateHeight) {

        // A zero height leaves the padding unchanged.
        if (animateHeight!=0) {
            itemView.setPadding(0, opening ? animateHeight : 0, 0, 0);
        }

        if (opening) {
            // Opening the editor saves the base list position; closing it restores that position
            // when one exists.
            savedListState = recyclerView.saveState();
        } else if (savedListState != null) {
            recyclerView.restoreState(savedListState);
        }
    }

    void startProgress() {
        // Built once and then reused; each call registers it again under the current database uuid
        // preference.
        if (progressController==null) {
            progressController = new PairHolder(new ProgressBarController((ProgressBar) itemView.findViewById(R.id.sw_progressbar_top)),
                    new TrackingProgressBarController((ProgressBar) itemView.findViewById(R.id.sw_progressbar)));
        }
        ObserverRegistry.registerPair(progressController, Prefs.FeatureFlag.RSS_DB_UUID.getString(shoppingDb.context));
    }

    void stopProgress() {
        // Does nothing if startProgress never built the controller.
        if (progressController!=null) {
            ObserverRegistry.unregisterPair(progressController);
        }
    }

    void saveState(Bundle outState) {
        // While a search is active, the search position goes under its own key and the base key
        // keeps the position saved before the search. Otherwise the current position becomes both
        // the base key and savedListState.
        if (SearchViews.anyActive(positionState.source)) {
            outState.putParcelable("ICLSS_SEARCHING", recyclerView.saveState());
            if (savedListState != null) {
                outState.putParcelable("ICLSS_BASE", savedListState);
            }
        } else {
            outState.putParcelable("ICLSS_BASE", savedListState = recyclerView.saveState());
        }
    }
}
