/*
 * Process-wide static cache of item display, warning and editing options read from feature flags.
 * Fields hold Java defaults (false and 0) until load is called, and load refreshes them from the
 * given context.
 */
package com.DorvaNia.rShopping;

import android.content.Context;

abstract class ItemDisplayPrefs {
    // Display prefs
    static boolean showInfoButtons;
    static boolean showMultipleInfoButtons;
    static boolean showCouponIndicator;
    static boolean showContextButton;
    static boolean noAisleFirst;

    static float itemNameSize;
    static float itemDescriptionSize;

    static boolean showPriorityChoice;
    static boolean showQuantityChoice;

    // Warning prefs
    static boolean warnPrice;
    static boolean warnPriority;

    // Editing features
    static boolean touchToEdit;
    static boolean showDividers;

    static void load(Context c) {
        // Display prefs
        showInfoButtons = Prefs.FeatureFlag.RSS_INFO_BUTTONS_ITEM.isEnabled(c);
        // When info buttons are off, showMultipleInfoButtons is not read and keeps its earlier
        // value, which is false unless a previous load set it.
        if (showInfoButtons) {
            showMultipleInfoButtons = Prefs.FeatureFlag.RSS_INFO_BUTTONS_MULTIPLE.isEnabled(c);
        }
        showCouponIndicator = Prefs.FeatureFlag.RSS_COUPON_INDICATOR.isEnabled(c);
        // Name and description sizes come from the same getTextSize call with a different boolean
        // argument.
        itemNameSize = Prefs.FeatureFlag.RSS_ITEM_NAME_SIZE.getTextSize(c, true);
        showContextButton = Prefs.FeatureFlag.RSS_CONTEXT_BUTTON_ITEM.isEnabled(c);
        noAisleFirst = Prefs.FeatureFlag.RSS_ITEMCHOOSE_NO_AISLE_FIRST.isEnabled(c);
        itemDescriptionSize = Prefs.FeatureFlag.RSS_ITEM_DESCRIPTION_SIZE.getTextSize(c, false);
        showPriorityChoice = Prefs.FeatureFlag.RSS_ITEMCHOOSE_PRIORITY.isEnabled(c);
        showQuantityChoice = Prefs.FeatureFlag.RSS_ITEMCHOOSE_QUANTITY.isEnabled(c);

        // Warning prefs
        warnPrice = Prefs.FeatureFlag.RSS_WARN_PRICE.isEnabled(c);
        warnPriority = Prefs.FeatureFlag.RSS_WARN_PRIORITY.isEnabled(c);

        // Edit features
        touchToEdit = Prefs.FeatureFlag.RSS_ITEM_TOUCH_TO_EDIT.isEnabled(c);
        showDividers = Prefs.FeatureFlag.RSS_ITEM_DIVIDERS.isEnabled(c);
    }
}
