/*
 * Handles a tap on a row's navigate button by passing the row data's title, navigation flag,
 * target and shared flag to the page's openNavigation callback.
 */
package com.DorvaNia.rShopping;

import android.view.View;

class LabelClickListener extends DebouncedClickListener {
    private final StoreRowHolder.StoreRowData rd;
    private final StoreRowHolder owner;

    LabelClickListener(StoreRowHolder owner,
                       StoreRowHolder.StoreRowData rd) {
        this.owner = owner;
        this.rd = rd;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        owner.callbacks.openNavigation(rd.title, rd.hasNavigation,
                rd.navigationTarget, rd.isShared);
    }
}
