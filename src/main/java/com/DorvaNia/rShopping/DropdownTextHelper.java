/*
 * Turns a single-line TextView into a dropdown: tapping it opens a modal ListPopupWindow anchored
 * to the view and listing an ArrayAdapter's items, and picking a row writes that item's text into
 * the view. One index, selectedPosition, is shared by setAdapter, showPopup, setSelectedPosition
 * and the pick handler, so the shown text and the popup's scrolled-to row follow the same item.
 * Row clicks reach onItemPicked only after setSelectionListener has run, because that call is what
 * installs the popup's item click listener.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

class DropdownTextHelper {
    private final TextView textView;
    private final ListPopupWindow popup;
    private ArrayAdapter adapter;
    private int selectedPosition;
    private SelectionListener selectionListener;

    DropdownTextHelper (TextView textView, final int maxHeight)
    {
        final Context context = textView.getContext();
        this.textView = textView;

        textView.setSingleLine();
        textView.setClickable (true);
        TypedValue tv = new TypedValue();
        // The theme attribute is resolved to a drawable resource id so the text view gets the
        // theme's borderless touch feedback.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, tv, true);
        textView.setBackgroundResource(tv.resourceId);

        popup = new ListPopupWindow (context);
        popup.setAnchorView (textView);
        popup.setModal (true);
        ThemeColors settings = ThemeColors.getOrCreate (context);
        popup.setBackgroundDrawable (new ColorDrawable (settings.backgroundColor));
        // The width is only known once the text view has been measured.
        textView.post (()->{
            popup.setWidth (textView.getMeasuredWidth());
            // maxHeight is a dimension resource id; passing 0 leaves the popup at its default
            // height.
            if (maxHeight != 0) {
                Resources resources = context.getResources();
                popup.setHeight (resources.getDimensionPixelSize(maxHeight));
            }
        });

        textView.setOnClickListener (new DebouncedClickListener() {
            @Override
            public void onClick(View view)
            {
                super.onClick(view);
                showPopup();
            }
        });
    }

    /**
     * Does nothing while there is no adapter or the row's item is null; otherwise it records the
     * index, shows the item's text, closes the popup and calls the listener captured by
     * setSelectionListener, not the field.
     */
    private void onItemPicked (SelectionListener listener, AdapterView<?> parent, View view,
                               int position, long id)
    {
        if (adapter != null) {
            selectedPosition = position;
            Object item = adapter.getItem (position);
            if (item != null) {
                HapticHelper.performHaptic (view);
                textView.setText (item.toString());
                popup.dismiss();
                if (listener != null)
                    listener.onSelected (position);
            }
        }
    }

    ArrayAdapter getAdapter ()
    { return adapter; }
    void setAdapter (ArrayAdapter adapter)
    {
        this.adapter = adapter;
        popup.setAdapter (adapter);
        if (adapter != null) {
            // The index kept from before is reused, so after swapping adapters with
            // selectedPosition 2 the view shows item 2 of the new adapter.
            Object item = adapter.getItem (selectedPosition);
            if (item != null)
                textView.setText (item.toString());
        }
    }
    Object getItem (int position)
    {
        if (adapter != null)
            return adapter.getItem(position);
        return null;
    }

    SelectionListener getSelectionListener () { return selectionListener; }
    void setSelectionListener (SelectionListener listener)
    {
        selectionListener = listener;
        // Each call replaces the popup's click listener, and the lambda keeps the listener passed
        // here even if the field changes later.
        popup.setOnItemClickListener ((parent, view, position, id)->{
            onItemPicked (listener, parent, view, position, id);
        });
    }
    void showPopup ()
    {
        // The adapter is given the current index before the popup is built, so its rows are bound
        // knowing which one is selected.
        if (adapter instanceof BoldSelectionAdapter)
            ((BoldSelectionAdapter)adapter).setSelectedPosition (selectedPosition);
        popup.show();
        // The popup's list exists only after show(), so scrolling to the selected row has to come
        // second.
        popup.setSelection (selectedPosition);
    }
    int getSelectedPosition () { return selectedPosition; }
    /**
     * Unlike a pick from the popup, this neither plays haptic feedback nor dismisses the popup,
     * but it still notifies the stored listener.
     */
    void setSelectedPosition (int position)
    {
        if (adapter != null) {
            selectedPosition = position;
            Object item = adapter.getItem (position);
            if (item != null) {
                textView.setText (item.toString());
                if (selectionListener != null)
                    selectionListener.onSelected (position);
            }
        }
    }

    interface SelectionListener {
        void onSelected (int position);
    }
}
