/*
 * Handles a tap on a row's info button by passing the store id of the bind request it was made
 * with to the page's onDeleteSelected callback.
 */
package com.DorvaNia.rShopping;

import android.view.View;

class InfoClickListener extends DebouncedClickListener {
    private final StoreRowHolder.StoreBindRequest request;
    private final StoreRowHolder owner;

    InfoClickListener(StoreRowHolder owner,
                      StoreRowHolder.StoreBindRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        owner.callbacks.onDeleteSelected(request.storeId);
    }
}
