/*
 * Handles a tap on a row's context menu button by asking the row's page to open the context menu
 * for that row.
 */
package com.DorvaNia.rShopping;

import android.view.View;

class ContextButtonListener extends DebouncedClickListener {
    private final StoreRowHolder owner;

    ContextButtonListener(StoreRowHolder owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        owner.callbacks.onCreateContextMenu(owner);
    }
}
