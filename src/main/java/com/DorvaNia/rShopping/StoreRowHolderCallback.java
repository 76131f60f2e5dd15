/*
 * Reacts to taps on a row thumbnail. A click reports the item id to onAddStateSelected with a
 * toolbar code chosen from the two summaries, and a long click opens the row's context menu.
 */
package com.DorvaNia.rShopping;

class StoreRowHolderCallback implements StoreLabelStateButton.ItemActionListener {

    private final PerStoreRecords.StoreSummary firstSummary;
    private final PerStoreRecords.StoreSummary secondSummary;
    private final StoreRowHolder owner;

    StoreRowHolderCallback(
            StoreRowHolder owner,
            PerStoreRecords.StoreSummary first,
            PerStoreRecords.StoreSummary second) {
        this.owner = owner;
        firstSummary = first;
        secondSummary = second;
    }

    @Override
    public void onItemClicked(StoreLabelStateButton holder, long itemId, int position) {
        // Example: if the first summary has 0 items and the second has 3, the code is 1. Any items
        // in the first summary give 2.
        int toolbar = firstSummary.itemCount > 0 ? 2 :
                secondSummary.itemCount > 0 ? 1 : 0;
        owner.callbacks.onAddStateSelected(itemId, toolbar, -1);
    }

    @Override
    public void onItemLongClicked(StoreLabelStateButton holder) {
        owner.callbacks.onCreateContextMenu(owner);
    }
}
