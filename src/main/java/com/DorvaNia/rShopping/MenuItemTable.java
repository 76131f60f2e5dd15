package com.DorvaNia.rShopping;

/**
 * Abstract only so that this static table can't be instantiated directly.
 */
public abstract class MenuItemTable {
    /**
     * The array keeps entries in this order. The five-argument entries add a character, a drawable
     * and the feature flag they depend on. The two-argument entries carry only an id and a label
     * and tie to no flag.
     */
    static final MenuEntry[] MENU_ITEMS = {
        new MenuEntry(R.id.li_search_menu_item, R.string.slc_menu_search_items,
                '?', R.drawable.stores, Prefs.FeatureFlag.RSS_STORES_SEARCH_BUTTON),
        new MenuEntry(R.id.li_both_search_menu_item, R.string.f_search,
                'l', R.drawable.menu_near_stores, Prefs.FeatureFlag.RSS_STORES_SEARCH_HERE),
        new MenuEntry(R.id.li_add_store_menu_item, R.string.slc_add_store),
        new MenuEntry(R.id.li_add_label_menu_item, R.string.slc_add_label),
        new MenuEntry(R.id.li_add_item_menu_item, R.string.slc_add_item),
        new MenuEntry(R.id.li_camera_menu_item, R.string.slc_menu_scan, 'c',
                R.drawable.add_store, Prefs.FeatureFlag.RSS_STORES_SCAN_BUTTON),
        new MenuEntry(R.id.li_add_item_to_cart_menu_item, R.string.f_calc,
                'p', R.drawable.compare, Prefs.FeatureFlag.RSS_STORES_CALC_BUTTON),
        new MenuEntry(R.id.li_in_basket_menu_item, R.string.slc_menu_basket_off, 'b'),
        new MenuEntry(R.id.li_in_cart_menu_item, R.string.slc_menu_basket_on, 'b'),
        new MenuEntry(R.id.li_rate_menu_item, R.string.pref_rate_this_app_title),
        new MenuEntry(R.id.li_restore_start_menu_item, R.string.slc_menu_backups),
        new MenuEntry(R.id.li_about_menu_item, R.string.pref_about_rshopping_list_title, 'w',
                R.drawable.menu_about, Prefs.FeatureFlag.RSS_SW_ENABLED),
        new MenuEntry(R.id.li_shop_with_menu_item, R.string.slc_menu_share_lists),
        new MenuEntry(R.id.li_preferences_menu_item, R.string.menu_settings),
    };
}
