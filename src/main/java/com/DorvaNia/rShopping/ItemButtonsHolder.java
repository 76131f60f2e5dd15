/*
 * Wraps a row of five image buttons and a store-name label found in an inflated view. Tapping
 * button n gives haptic feedback, lights buttons 1 through n and dims the rest, records n as the
 * selection, and then reports n to the optional listener. bindStoreName fills the label from a
 * string resource and chooses a priority variant for some items.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class ItemButtonsHolder {
    private final ImageView button1, button2, button3, button4, button5;
    private final TextView storeNameView;
    /**
     * Lit buttons show the theme's splash icon; dimmed ones show a fixed drawable.
     */
    private final int onImageRes, offImageRes;

    /**
     * Starts at 0, but the constructor sets no images, so the buttons show what the layout gives
     * until setSelected is called.
     */
    private int selected;
    private OnIndexSelectedListener listener;

    ItemButtonsHolder(View v, OnIndexSelectedListener listener) {
        ThemeColors colors = ThemeColors.getOrCreate(v.getContext());
        this.listener = listener;

        button1 = (ImageView)v.findViewById(R.id.button1);
        button2 = (ImageView)v.findViewById(R.id.button2);
        button3 = (ImageView)v.findViewById(R.id.button3);
        button4 = (ImageView)v.findViewById(R.id.button4);
        button5 = (ImageView)v.findViewById(R.id.button5);
        storeNameView = (TextView)v.findViewById(R.id.store_name);

        button1.setOnClickListener(new IndexClickListener(1));
        button2.setOnClickListener(new IndexClickListener(2));
        button3.setOnClickListener(new IndexClickListener(3));
        button4.setOnClickListener(new IndexClickListener(4));
        button5.setOnClickListener(new IndexClickListener(5));

        onImageRes = colors.splashIconRes;
        offImageRes = R.drawable.location_unknown;
    }

    int getSelected() { return selected; }

    void setSelected(int p) {
        // Buttons up to and including p are switched on, the rest off
        switch (p) {
        case 5:
            button5.setImageResource(onImageRes);
        case 4:
            button4.setImageResource(onImageRes);
        case 3:
            button3.setImageResource(onImageRes);
        case 2:
            button2.setImageResource(onImageRes);
        case 1:
            button1.setImageResource(onImageRes);
        }
        // For p = 3, the first switch lit 3, 2 and 1, and this one dims 4 and 5; p = 5 has no case
        // here, so all five stay lit, and values outside 0..5 change no image but are still stored
        // below.
        switch (p) {
        case 0:
            button1.setImageResource(offImageRes);
            button2.setImageResource(offImageRes);
            button3.setImageResource(offImageRes);
            button4.setImageResource(offImageRes);
            button5.setImageResource(offImageRes);
            break;
        case 1:
            button2.setImageResource(offImageRes);
            button3.setImageResource(offImageRes);
            button4.setImageResource(offImageRes);
            button5.setImageResource(offImageRes);
            break;
        case 2:
            button3.setImageResource(offImageRes);
            button4.setImageResource(offImageRes);
            button5.setImageResource(offImageRes);
            break;
        case 3:
            button4.setImageResource(offImageRes);
            button5.setImageResource(offImageRes);
            break;
        case 4:
            button5.setImageResource(offImageRes);
            break;
        }

        selected = p;
    }

    void bindStoreName(Context c, ShoppingItem item, String name) {
        String format = c.getString(R.string.store_name_dynamic);
        if (item != null) {
            boolean one_tap_priority = Prefs.FeatureFlag.RSS_ONE_TAP_PRIORITY.isEnabled(c);
            // The priority format is used only for items with a priority order of 0 or more, and
            // then only when one-tap priority is on or the item has several stores; a null item
            // keeps the plain format.
            if (item.getPriorityOrder() >= 0 && (one_tap_priority || item.hasMultipleStores())) {
                format = c.getString(R.string.store_name_dynamic_priority);
            }
        }
        // Every "[store]" token in the format is replaced by the name.
        String sname = format.replace("[store]", name);
        storeNameView.setText(sname);
    }

    private class IndexClickListener  implements View.OnClickListener {
        private final int index;

        IndexClickListener(int i) {
            index = i;
        }

        @Override public void onClick(View v) {
            HapticHelper.performHaptic(v);
            // Images update before the listener runs, so getSelected already returns the tapped
            // index inside the callback.
            setSelected(index);
            if (listener != null) listener.onIndexSelected(index);
        }
    }

    interface OnIndexSelectedListener {
        void onIndexSelected(int index);
    }
}
