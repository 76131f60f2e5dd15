/*
 * Binds a row view to a store or label id and shows one of three states, 0, 1 or 2. The state
 * comes either from summary counts passed in or from counts read from the database. Each bind path
 * records the id and mode, wires click and long-click listeners to an ItemActionListener, then
 * applies the state. applyState's second flag is false only in store mode when showAll is off.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.view.View;

class StoreLabelStateButton extends ItemStateButton {
    private boolean storeMode;
    private boolean showAll;

    StoreLabelStateButton(View itemLayout) {
        super(itemLayout);
    }

    void bindWithCounts(long id, boolean viewingStore, boolean displayAll, PerStoreRecords.StoreSummary inBasket, PerStoreRecords.StoreSummary inStock, ItemActionListener actionListener) {
        int position = 0;

        // Stock wins over basket: with 3 in stock and 5 in basket the state is 2, and with both
        // counts zero it stays 0.
        if(inStock.itemCount>0)
        {position=2;}
        else if(inBasket.itemCount>0)
        {position=1;}

        bind(id, viewingStore, displayAll, actionListener);
        applyState(position);
    }

    void bindSimple(Context source, long id, boolean viewingStore, ItemActionListener actionListener) {
        // showAll is forced true here, so applyState's flag works out to true whatever the mode.
        bind(id, viewingStore, true, actionListener);
        refreshState(source);
    }


    private void bind(final long id, boolean viewingStore, boolean displayAll, final ItemActionListener actionListener) {
        itemId = id;
        this.storeMode = viewingStore;
        showAll = displayAll;

        // The click reads state when it happens, so a later applyState changes the reported state
        // while the id stays the one captured at bind time.
        rootView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                if (actionListener != null)
                    actionListener.onItemClicked(StoreLabelStateButton.this, id, StoreLabelStateButton.this.state);
            }
        });
    rootView.setOnLongClickListener(view ->  handleLongClick(actionListener, view));
    }

    /**
     * Returns true, consuming the long press, only when a listener exists; with none, false leaves
     * the press to the view's default handling.
     */
    private boolean handleLongClick(ItemActionListener actionListener, View view)
    {
        if(actionListener != null) {
            actionListener.onItemLongClicked(StoreLabelStateButton.this);

            return true;
        } else {
            return false;
        }//if..else
    }

    int getPosition() {
        return state;
    }

    void applyState(int newState) {
        applyState(newState, ! storeMode || showAll );
    }

    void refreshState(Context source) {
        // Id 0 skips the database entirely and shows state 0.
        if(itemId != 0) {
            int newState;
            DatabaseSession dataSource = new DatabaseSession(source);

            // Count 2 is checked before count 1, so any match at 2 wins; a new DatabaseSession is
            // made on every refresh.
            if(storeMode) {
                StoreRecord record = new StoreRecord(dataSource, itemId);

                if(record.countMatchingItems(2, 0L) > 0) {
                    newState = 2;
                } else if(record.countMatchingItems(1, 0L) > 0) {
                    newState = 1;
                } else {
                    newState = 0;
                }//if..else
            } else {
                ShoppingLabel label = new ShoppingLabel(dataSource, itemId);

                if(label.countMatches(2) > 0) {
                    newState = 2;
                } else if(label.countMatches(1) > 0) {
                    newState = 1;
                } else {
                    newState = 0;
                }//if..else
            }//if..else

            applyState(newState);
        } else {
            applyState(0);
        }//if..else
    }

    interface ItemActionListener {
        void onItemClicked(StoreLabelStateButton viewHolder, long itemId, int position);
        void onItemLongClicked(StoreLabelStateButton viewHolder);
    }
}
