/*
 * Array adapter that keeps the list it was built with, so callers can read back that same list
 * object.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

class ItemListAdapter extends ArrayAdapter {
    private final List items;

    public ItemListAdapter(Context context, int rsrc, List items) {
        super(context, rsrc, items);
        this.items = items;
    }

    public List getItems() {
        return items;
    }
}
