/*
 * A ChainedPreferenceWrite step for a store's table whose runStep starts loading the store's info
 * asynchronously, passing itself to loadInfoAsync.
 */
package com.DorvaNia.rShopping;

import android.content.SharedPreferences;

class StorePreferenceEditor extends ChainedPreferenceWrite {
    private final StoreRecord store;

    StorePreferenceEditor(SharedPreferences.Editor editor, StoreRecord record) {
        super(editor, record.getTable());
        this.store = record;
    }

    @Override
    void runStep() {
        store.loadInfoAsync(this);
    }
}
