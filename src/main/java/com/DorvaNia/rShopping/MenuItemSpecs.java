/*
 * Holds a fixed, ordered table of MenuEntry specs for menu ids, in three blocks of four, nine and
 * four entries. Every entry pairs an id with a label string. All but the last add a character, and
 * some add a background drawable and a Prefs feature flag. MenuEntry is built with two, three,
 * five or six arguments here.
 */
package com.DorvaNia.rShopping;

/**
 * Declared abstract and holding only the static items array, so callers read MenuItemSpecs.items
 * directly rather than through an instance.
 */
abstract class MenuItemSpecs {

    /**
     * search_icon and search_start share label, character and background; the second has a
     * null flag and an extra true. '?' and 'c' each appear twice, so the character cannot serve as
     * a unique key.
     */
    static final MenuEntry[] items = {
            new MenuEntry(R.id.search_icon,        R.string.f_add, '?', R.drawable.button_plus_background, Prefs.FeatureFlag.RSS_ITEMS_SEARCH_BUTTON),
            new MenuEntry(R.id.search_start,       R.string.f_add, '?', R.drawable.button_plus_background, null, true),
            new MenuEntry(R.id.search_items,       R.string.f_search, 'l', R.drawable.button_search_background, Prefs.FeatureFlag.RSS_ITEMS_SEARCH_HERE),
            new MenuEntry(R.id.share_list,         R.string.f_clear, 'e'),

            new MenuEntry(R.id.save_item,          R.string.f_undo, 'u', R.drawable.button_undo_background, Prefs.FeatureFlag.RSS_ITEMS_UNDO_BUTTON),
            new MenuEntry(R.id.new_item,           R.string.f_checkin, 'n', R.drawable.button_checkin_background, Prefs.FeatureFlag.RSS_ITEMS_ADD_BUTTON),
            new MenuEntry(R.id.scan_item,          R.string.f_accum, 'c', R.drawable.button_barcode_background, Prefs.FeatureFlag.RSS_ITEMS_SCAN_BUTTON),
            new MenuEntry(R.id.price_entry,        R.string.f_calc, 'p', R.drawable.button_calc_background, Prefs.FeatureFlag.RSS_ITEMS_CALC_BUTTON),
            new MenuEntry(R.id.checkout,           R.string.f_checkout, 'k', R.drawable.button_checkout_background, Prefs.FeatureFlag.RSS_ITEMS_CHECKOUT_BUTTON),
            new MenuEntry(R.id.arrange,            R.string.f_sort, 'r', R.drawable.button_sort_background, Prefs.FeatureFlag.RSS_ITEMS_SORT_BUTTON),
            new MenuEntry(R.id.sort_alpha,         R.string.f_tablock, 't', R.drawable.button_free_background, Prefs.FeatureFlag.RSS_ITEMS_TABLOCK_BUTTON),
            new MenuEntry(R.id.move_item,          R.string.f_info, 'i', R.drawable.button_info_background, Prefs.FeatureFlag.RSS_ITEMS_INFO_BUTTON),
            new MenuEntry(R.id.settings,           R.string.f_symbol, 'x'),

            new MenuEntry(R.id.make_main_item,     R.string.p_incr, '-'),
            new MenuEntry(R.id.remove_item,        R.string.p_decr, 'c'),
            new MenuEntry(R.id.current_item,       R.string.p_rename, 'd'),
            new MenuEntry(R.id.turn_row_headers,   R.string.p_style),
    };

}
