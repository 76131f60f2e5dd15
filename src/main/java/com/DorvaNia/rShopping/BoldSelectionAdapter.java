/*
 * Array adapter that draws the row at one chosen position in bold and every other row in the
 * default typeface. Rows already on screen keep their typeface until getView runs for them again.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class BoldSelectionAdapter extends ArrayAdapter {
    /**
     * INVALID_POSITION matches no row, so nothing is bold until a position is set.
     */
    private int selectedPosition = AdapterView.INVALID_POSITION;

    public BoldSelectionAdapter(Context context, int i, Object[] objects) {
        super(context, i, objects);
    }

    void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView text = view.findViewById(android.R.id.text1);
        text.setTypeface(position == selectedPosition ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return view;
    }
}
