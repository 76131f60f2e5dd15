package com.DorvaNia.rShopping;

/**
 * Fixed table of menu entries: view id, label string, then optionally a single character, a
 * background drawable and a feature flag.
 */
abstract class MenuItemSpecs {

    /**
     * add_button and adv_search_button share label, character and background; the second has a
     * null flag and an extra true. '?' and 'c' each appear twice, so the character cannot serve as
     * a unique key.
     */
    static final MenuEntry[] items = {
            new MenuEntry(R.id.add_button,         R.string.f_add, '?', R.drawable.button_plus_background, Prefs.FeatureFlag.RSS_ITEMS_SEARCH_BUTTON),
            new MenuEntry(R.id.adv_search_button,  R.string.f_add, '?', R.drawable.button_plus_background, null, true),
            new MenuEntry(R.id.search_button,      R.string.f_search, 'l', R.drawable.button_search_background, Prefs.FeatureFlag.RSS_ITEMS_SEARCH_HERE),
            new MenuEntry(R.id.clear_button,       R.string.f_clear, 'e'),

            new MenuEntry(R.id.undo_button,        R.string.f_undo, 'u', R.drawable.button_undo_background, Prefs.FeatureFlag.RSS_ITEMS_UNDO_BUTTON),
            new MenuEntry(R.id.checkin_button,     R.string.f_checkin, 'n', R.drawable.button_checkin_background, Prefs.FeatureFlag.RSS_ITEMS_ADD_BUTTON),
            new MenuEntry(R.id.scanbar_button,     R.string.f_accum, 'c', R.drawable.button_barcode_background, Prefs.FeatureFlag.RSS_ITEMS_SCAN_BUTTON),
            new MenuEntry(R.id.calc_button,        R.string.f_calc, 'p', R.drawable.button_calc_background, Prefs.FeatureFlag.RSS_ITEMS_CALC_BUTTON),
            new MenuEntry(R.id.checkout_button,    R.string.f_checkout, 'k', R.drawable.button_checkout_background, Prefs.FeatureFlag.RSS_ITEMS_CHECKOUT_BUTTON),
            new MenuEntry(R.id.sort_button,        R.string.f_sort, 'r', R.drawable.button_sort_background, Prefs.FeatureFlag.RSS_ITEMS_SORT_BUTTON),
            new MenuEntry(R.id.tablock_button,     R.string.f_tablock, 't', R.drawable.button_free_background, Prefs.FeatureFlag.RSS_ITEMS_TABLOCK_BUTTON),
            new MenuEntry(R.id.info_button,        R.string.f_info, 'i', R.drawable.button_info_background, Prefs.FeatureFlag.RSS_ITEMS_INFO_BUTTON),
            new MenuEntry(R.id.symbol_button,      R.string.f_symbol, 'x'),

            new MenuEntry(R.id.item_incr,          R.string.p_incr, '-'),
            new MenuEntry(R.id.item_decr,          R.string.p_decr, 'c'),
            new MenuEntry(R.id.item_rename,        R.string.p_rename, 'd'),
            new MenuEntry(R.id.item_style,         R.string.p_style),
    };

}
