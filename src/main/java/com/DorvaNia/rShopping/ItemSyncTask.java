package com.DorvaNia.rShopping;

import android.content.SharedPreferences;

/**
 * Preference write step that loads an item, with this task as callback.
 */
class ItemSyncTask
    extends ChainedPreferenceWrite
{
    private final ShoppingItem item;

    /**
     * Creates a new Item sync task from the given editor and item.
     * @param editor Editor to write into.
     * @param item Item to load data from.
     */
    ItemSyncTask( SharedPreferences.Editor editor, ShoppingItem item )
    {
        // The item's table is passed to the chained write, and the item itself is kept for
        // runStep.
        super( editor, item.getTable() );
        this.item = item;
    }

    /**
     * Loads the item with this task as the callback object.
     */
    @Override
    void runStep()
    {
        this.item.loadAsync( this );
    }
}
