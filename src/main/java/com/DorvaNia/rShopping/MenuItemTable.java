/*
 * Fixed table of menu entries, each pairing a menu item id with a string resource. Some entries
 * also pass a character, and some of those add a drawable and a feature flag, through MenuEntry's
 * constructor overloads.
 */
package com.DorvaNia.rShopping;

public abstract class MenuItemTable {
    /**
     * Entries keep their array order; five of them name a feature flag and the rest are built
     * without one, and two entries share the character 'b'.
     */
    static final MenuEntry[] MENU_ITEMS = {
        new MenuEntry(R.id.li_search_menu_item, R.string.menu_stores_label,
                '?', R.drawable.stores, Prefs.FeatureFlag.RSS_STORES_SEARCH_BUTTON),
        new MenuEntry(R.id.li_both_search_menu_item, R.string.menu_near_label,
                'l', R.drawable.menu_near_stores, Prefs.FeatureFlag.RSS_STORES_SEARCH_HERE),
        new MenuEntry(R.id.li_add_store_menu_item, R.string.menu_labels_select),
        new MenuEntry(R.id.li_add_label_menu_item, R.string.menu_labels_add),
        new MenuEntry(R.id.li_add_item_menu_item, R.string.menu_manage_labels),
        new MenuEntry(R.id.li_camera_menu_item, R.string.stores_label_add, 'c',
                R.drawable.add_store, Prefs.FeatureFlag.RSS_STORES_SCAN_BUTTON),
        new MenuEntry(R.id.li_add_item_to_cart_menu_item, R.string.stores_label_compare,
                'p', R.drawable.compare, Prefs.FeatureFlag.RSS_STORES_CALC_BUTTON),
        new MenuEntry(R.id.li_in_basket_menu_item, R.string.menu_sort_stores, 'b'),
        new MenuEntry(R.id.li_in_cart_menu_item, R.string.menu_run_drive_queries, 'b'),
        new MenuEntry(R.id.li_rate_menu_item, R.string.menu_show_unknown_locations),
        new MenuEntry(R.id.li_restore_start_menu_item, R.string.menu_check_account),
        new MenuEntry(R.id.li_about_menu_item, R.string.menu_software_license, 'w',
                R.drawable.menu_about, Prefs.FeatureFlag.RSS_SW_ENABLED),
        new MenuEntry(R.id.li_shop_with_menu_item, R.string.menu_sign_up),
        new MenuEntry(R.id.li_preferences_menu_item, R.string.menu_settings),
    };
}
