/*
 * Base for a view-backed button that shows an item's state as an icon and tint. applyState reads
 * the action-buttons flag and passes it to applyStateVisuals. applyStateVisuals stores the state
 * and, when that flag is on, maps it through a fixed rotation before choosing the icon. click
 * forwards to a click on the root view.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;

abstract class ItemStateButton {
    private final int inactiveIcon;
    private final ImageView iconView;
    protected final View rootView;
    protected long itemId;
    /**
     * Stays -1 until the first applyStateVisuals call, which stores the state before any rotation.
     */
    protected int state = -1;

    ItemStateButton(View root) {
        // Icon shown for state 1. It is transparent unless the red-X flag is on, and the flag is
        // read only once, at construction.
        int icon = android.R.color.transparent;
        Context context = root.getContext();
        if (Prefs.FeatureFlag.RSS_STATE_BUTTON_RED_X.isEnabled(context))
            icon = R.drawable.ic_delete_24px;
        inactiveIcon = icon;
        rootView = root;
        iconView = root.findViewById(R.id.bareMenu);
    }

    protected void applyState(int id, boolean checkout) {
        applyStateVisuals(id, checkout, Prefs.FeatureFlag.RSS_ACTION_BUTTONS.isEnabled(iconView.getContext()));

    }

    void click() {
        rootView.performClick();
    }

    void applyStateVisuals(int id, boolean checkout, boolean rotate) {
        Context context = iconView.getContext();
        ThemeColors colors = ThemeColors.getOrCreate(context);
        // Without theme colors nothing changes, not even the stored state.
        if (colors == null)
            return;
        state = id;
        if (rotate) {
            // With rotation on, 0 is shown as 1 and 2 is shown as 0. State 1 is shown as 2 when
            // in-basket is allowed and as 0 otherwise. Other values pass through unchanged.
            switch (id) {
                case 0:
                    id = 1;
                    break;
                case 2:
                    id = 0;
                    break;
                case 1:
                    id = Prefs.FeatureFlag.RSS_IN_BASKET_ALLOWED.isEnabled(context) ? 2 : 0;
                    break;
            }
        }
        int icon = android.R.color.transparent;
        ColorStateList tint;
        switch (id) {
            case 0:
                icon = R.drawable.ic_shopping_cart_24px;
                tint = colors.checkColorState;
                break;
            case 2:
                icon = R.drawable.ic_check_circle_24px;
                tint = checkout ? colors.buttonColorState : colors.linkColorState;
                break;
            case 1:
                icon = inactiveIcon;
                tint = colors.accentColorState;
                break;
            // Any other id gets a transparent icon with the link tint.
            default:
                tint = colors.linkColorState;
                break;
        }
        iconView.setImageResource(icon);
        iconView.setImageTintList(tint);
    }
}
