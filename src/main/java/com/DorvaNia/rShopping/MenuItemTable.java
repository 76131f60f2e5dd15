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
        new MenuEntry(R.id.dashboard_menu_stores, R.string.menu_stores_label,
                '?', R.drawable.stores, Prefs.FeatureFlag.RSS_STORES_SEARCH_BUTTON),
        new MenuEntry(R.id.dashboard_menu_near, R.string.menu_near_label,
                'l', R.drawable.menu_near_stores, Prefs.FeatureFlag.RSS_STORES_SEARCH_HERE),
        new MenuEntry(R.id.menu_labels_select, R.string.menu_labels_select),
        new MenuEntry(R.id.menu_labels_add, R.string.menu_labels_add),
        new MenuEntry(R.id.menu_manage_labels, R.string.menu_manage_labels),
        new MenuEntry(R.id.dashboard_add_store, R.string.stores_label_add, 'c',
                R.drawable.add_store, Prefs.FeatureFlag.RSS_STORES_SCAN_BUTTON),
        new MenuEntry(R.id.dashboard_compare_prices, R.string.stores_label_compare,
                'p', R.drawable.compare, Prefs.FeatureFlag.RSS_STORES_CALC_BUTTON),
        new MenuEntry(R.id.menu_sort_store, R.string.menu_sort_stores, 'b'),
        new MenuEntry(R.id.menu_run_queries, R.string.menu_run_drive_queries, 'b'),
        new MenuEntry(R.id.menu_show_unknown_locations, R.string.menu_show_unknown_locations),
        new MenuEntry(R.id.menu_check_account, R.string.menu_check_account),
        new MenuEntry(R.id.menu_software_license, R.string.menu_software_license, 'w',
                R.drawable.menu_about, Prefs.FeatureFlag.RSS_SW_ENABLED),
        new MenuEntry(R.id.menu_sign_up, R.string.menu_sign_up),
        new MenuEntry(R.id.menu_settings, R.string.menu_settings),
    };
}
