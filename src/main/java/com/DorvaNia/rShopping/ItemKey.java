/*
 * Identifies a list by its from and to ids and carries the scroll listeners, title and controller
 * that belong with it.
 */
package com.DorvaNia.rShopping;

import androidx.recyclerview.widget.RecyclerView;

class ItemKey {
    final long fromId;
    final long toId;
    final RecyclerView.OnScrollListener fromHolder;
    final RecyclerView.OnScrollListener toHolder;
    final String title;
    final ListController source;

    ItemKey(RecyclerView.OnScrollListener fromHolder, long fromId, long toId, String title,
            ListController source, RecyclerView.OnScrollListener toHolder) {
        this.fromHolder = fromHolder;
        this.fromId = fromId;
        this.toId = toId;
        this.title = title;
        this.source = source;
        this.toHolder = toHolder;
    }

    /**
     * Compares only fromId and toId, so keys with the same ids but a different title, source or
     * listeners are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ItemKey)) {
            return false;
        }
        ItemKey key = (ItemKey) obj;
        return fromId == key.fromId && toId == key.toId;
    }
}
