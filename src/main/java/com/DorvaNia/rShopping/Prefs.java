/*
 * Reads and writes every setting through the FeatureFlag enum. Each constant carries its key, its
 * default (whose type decides how the value is stored and read back), whether it belongs to the
 * current list, and its settings-row resources. A per-list flag is found in two steps: RSS_DB_UUID
 * is read from the app-wide store, then the file named by that uuid is opened. The static
 * appContext and store are set by getPrefs(Context) and later read by setDatabaseUuid and
 * shouldShowWhatsNew, so getPrefs must run first. The remaining methods move list settings as text
 * between these files and the list_settings table of a list database, and fromText turns them back
 * into typed values.
 */
package com.DorvaNia.rShopping;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.InputType;
import android.widget.TextView;

import java.io.File;
import java.util.EnumSet;
import java.util.Map;

/**
 * The settings of the app. App-wide settings live in SETTINGS_FILE; the settings of a list
 * (flags with perDatabase) live in a file of their own named by the list's uuid, so that each
 * list keeps its name, theme and the like. A list database carries a copy of its settings in the
 * table list_settings for backups and exports.
 */
class Prefs {
    /** The uuid of the list that is current until another list is chosen. */
    static final String DEFAULT_UUID = "00000000-0000-0000-0000-000000000000";
    /**
     * Passed to getSharedPreferences, which adds the .xml extension itself, so SETTINGS_FILE is
     * the name of the resulting file.
     */
    private static final String SETTINGS_NAME = "com.DorvaNia.rShopping_preferences";
    /** The file of the app-wide settings in the shared_prefs folder. */
    static final String SETTINGS_FILE = SETTINGS_NAME + ".xml";
    /**
     * Holds two text columns: setting_key, the primary key, and setting_value. Every value is kept
     * in its String.valueOf form.
     */
    private static final String SETTINGS_TABLE = "list_settings";

    /**
     * The stored values of a text size choice. They match the ordinals of TextSize, because
     * getTextSize indexes TextSize.values() with the stored number, so 2 gives RSS_LARGE.
     */
    static final int[] SIZE_VALUES = { 0, 1, 2, 3 };
    /**
     * The stored values of the theme choice; readFileEntry reads the chosen one back as an int.
     */
    static final int[] THEME_VALUES = { 0, 1, 2, 3, 4, 5, 6 };
    /**
     * The new-items choice stores one of these values; its default, 1, is listed first.
     */
    static final int[] NEW_ITEM_VALUES = { 1, 0 };

    /**
     * Set together with store by getPrefs(Context). The methods that take no Context read this
     * field, so getPrefs must have been called before them.
     */
    private static Context appContext;
    /**
     * The cached app-wide store, rebuilt whenever getPrefs sees a different application context.
     */
    private static PreferenceStore store;

    /** Text sizes in sp of a name and of a description line. */
    enum TextSize {
        /**
         * A stored size value picks a constant by its ordinal: 0 is this one, 1 is medium, 2 is
         * large and 3 is huge.
         */
        RSTS_SMALL(15f, 12f),
        RSTS_MEDIUM(18f, 14f),
        RSTS_LARGE(22f, 17f),
        RSTS_HUGE(26f, 20f);

        final float nameSize;
        final float descriptionSize;

        TextSize(float nameSize, float descriptionSize) {
            this.nameSize = nameSize;
            this.descriptionSize = descriptionSize;
        }
    }

    /**
     * One setting. The type of defaultValue gives the row and the stored type: a Boolean is a
     * checkbox, a Float a text row (stored as text), entries with values a choice row (the chosen
     * value stored as a decimal string); Long, Integer and String are stored as they are.
     */
    enum FeatureFlag {
        /**
         * A choice flag with SIZE_VALUES, so its value is kept as a decimal string such as "1".
         * That string is read back as Integer 1, which getTextSize turns into RSS_MEDIUM, 18sp for
         * a name.
         */
        RSS_ITEM_NAME_SIZE("ItemNameSize", 1, false, R.string.pref_item_name_size_title, R.string.pref_item_name_size_summary, R.string.pref_item_name_size_summary, R.array.pref_text_size_entries, SIZE_VALUES),
        RSS_ITEM_DESCRIPTION_SIZE("ItemDescriptionSize", 1, false, R.string.pref_item_description_size_title, R.string.pref_item_description_size_summary, R.string.pref_item_description_size_summary, R.array.pref_text_size_entries, SIZE_VALUES),
        RSS_ITEMS_TABS_TOGGLE("ItemsTabsToggle", true, false, R.string.pref_items_tabs_toggle_title, R.string.pref_items_tabs_toggle_summary, R.string.pref_items_tabs_toggle_summary, 0, null),
        /**
         * The only flag whose checked and unchecked titles differ, so its two states get different
         * texts.
         */
        RSS_ITEM_TOUCH_TO_EDIT("ItemTouchToEdit", false, false, R.string.pref_item_touch_to_edit_title, R.string.pref_item_touch_to_edit_summary_on, R.string.pref_item_touch_to_edit_summary, 0, null),
        /**
         * A per-list choice flag, so it is written to the current list's file, not to the app-wide
         * one.
         */
        RSS_NEW_ITEMS("NewItems", 1, true, R.string.pref_new_items_title, R.string.pref_new_items_summary, R.string.pref_new_items_summary, R.array.pref_new_items_entries, NEW_ITEM_VALUES),
        RSS_INFO_BUTTONS_ITEM("InfoButtonsItem", true, false, R.string.pref_info_buttons_item_title, R.string.pref_info_buttons_item_summary, R.string.pref_info_buttons_item_summary, 0, null),
        RSS_INFO_BUTTONS_MULTIPLE("InfoButtonsMultiple", false, false, R.string.pref_info_buttons_multiple_title, R.string.pref_info_buttons_multiple_summary, R.string.pref_info_buttons_multiple_summary, 0, null),
        RSS_WARN_PRICE("WarnPrice", false, true, R.string.pref_warn_price_title, R.string.pref_warn_price_summary, R.string.pref_warn_price_summary, 0, null),
        RSS_WARN_PRIORITY("WarnPriority", false, true, R.string.pref_warn_priority_title, R.string.pref_warn_priority_summary, R.string.pref_warn_priority_summary, 0, null),
        RSS_ONE_TAP_PRIORITY("OneTapPriority", false, true, R.string.pref_one_tap_priority_title, R.string.pref_one_tap_priority_summary, R.string.pref_one_tap_priority_summary, 0, null),
        RSS_ITEMCHOOSE_STATUS("ItemChooseStatus", true, false, R.string.pref_itemchoose_status_title, R.string.pref_itemchoose_status_summary, R.string.pref_itemchoose_status_summary, 0, null),
        /**
         * The default, 0, gives RSS_SMALL: 15sp for names and 12sp for descriptions.
         */
        RSS_ITEMCHOOSE_STATUS_SIZE("ItemChooseStatusSize", 0, false, R.string.pref_itemchoose_status_size_title, R.string.pref_itemchoose_status_size_summary, R.string.pref_itemchoose_status_size_summary, R.array.pref_text_size_entries, SIZE_VALUES),
        RSS_ITEMCHOOSE_PRIORITY("ItemChoosePriority", true, false, R.string.pref_itemchoose_priority_title, R.string.pref_itemchoose_priority_summary, R.string.pref_itemchoose_priority_summary, 0, null),
        RSS_ITEMCHOOSE_NO_AISLE_FIRST("ItemChooseNoAisleFirst", false, true, R.string.pref_itemchoose_no_aisle_first_title, R.string.pref_itemchoose_no_aisle_first_summary, R.string.pref_itemchoose_no_aisle_first_summary, 0, null),
        RSS_ITEMEDIT_GROUP("ItemEditGroup", false, true, R.string.pref_itemedit_group_title, R.string.pref_itemedit_group_summary, R.string.pref_itemedit_group_summary, 0, null),
        /**
         * The default is "", so read returns "" while the setting is unset, and isSet stays false
         * until a non-empty name is stored.
         */
        RSS_BARCODE_SCANNER_NAME("BarcodeScannerName", "", false, R.string.pref_barcode_scanner_name_title, R.string.pref_barcode_scanner_name_summary, R.string.pref_barcode_scanner_name_summary, 0, null),
        RSS_BARCODE_SEARCH_ONLINE("BarcodeSearchOnline", false, true, R.string.pref_barcode_search_online_title, R.string.pref_barcode_search_online_summary, R.string.pref_barcode_search_online_summary, 0, null),
        RSS_CLOUD_NAME_IN_NOTE("CloudNameInNote", false, true, R.string.pref_cloud_name_in_note_title, R.string.pref_cloud_name_in_note_summary, R.string.pref_cloud_name_in_note_summary, 0, null),
        RSS_ITEMCHOOSE_QUANTITY("ItemChooseQuantity", true, false, R.string.pref_itemchoose_quantity_title, R.string.pref_itemchoose_quantity_summary, R.string.pref_itemchoose_quantity_summary, 0, null),
        RSS_COUPON_INDICATOR("CouponIndicator", true, false, R.string.pref_coupon_indicator_title, R.string.pref_coupon_indicator_summary, R.string.pref_coupon_indicator_summary, 0, null),
        RSS_CONTEXT_BUTTON_ITEM("ContextButtonItem", true, false, R.string.pref_context_button_item_title, R.string.pref_context_button_item_summary, R.string.pref_context_button_item_summary, 0, null),
        RSS_MOVE_BUTTON_ITEM("MoveButtonItem", false, true, R.string.pref_move_button_item_title, R.string.pref_move_button_item_summary, R.string.pref_move_button_item_summary, 0, null),
        RSS_STORE_LABEL_NAME_SIZE("StoreLabelNameSize", 1, false, R.string.pref_store_label_name_size_title, R.string.pref_store_label_name_size_summary, R.string.pref_store_label_name_size_summary, R.array.pref_text_size_entries, SIZE_VALUES),
        RSS_STORE_LABEL_DESCRIPTION_SIZE("StoreLabelDescriptionSize", 1, false, R.string.pref_store_label_description_size_title, R.string.pref_store_label_description_size_summary, R.string.pref_store_label_description_size_summary, R.array.pref_text_size_entries, SIZE_VALUES),
        RSS_CONTEXT_BUTTON_STORE("ContextButtonStore", true, false, R.string.pref_context_button_store_title, R.string.pref_context_button_store_summary, R.string.pref_context_button_store_summary, 0, null),
        RSS_MOVE_BUTTON_STORE("MoveButtonStore", false, true, R.string.pref_move_button_store_title, R.string.pref_move_button_store_summary, R.string.pref_move_button_store_summary, 0, null),
        RSS_INFO_BUTTONS_STORE("InfoButtonsStore", true, false, R.string.pref_info_buttons_store_title, R.string.pref_info_buttons_store_summary, R.string.pref_info_buttons_store_summary, 0, null),
        RSS_NAVIGATE_BUTTONS_STORE("NavigateButtonsStore", true, false, R.string.pref_navigate_buttons_store_title, R.string.pref_navigate_buttons_store_summary, R.string.pref_navigate_buttons_store_summary, 0, null),
        RSS_PRIORITY_STORE("PriorityStore", false, false, R.string.pref_priority_store_title, R.string.pref_priority_store_summary, R.string.pref_priority_store_summary, 0, null),
        /**
         * A per-list choice flag. readFileEntry reads it from a list's file or, for a database,
         * parses its stored text back into an int.
         */
        RSS_APPLICATION_THEME("ApplicationTheme", 0, true, R.string.pref_application_theme_title, R.string.pref_application_theme_summary, R.string.pref_application_theme_summary, R.array.pref_theme_entries, THEME_VALUES),
        RSS_APPLICATION_THEME_DARK_SYSTEM("ApplicationThemeDarkSystem", true, true, R.string.pref_application_theme_dark_system_title, R.string.pref_application_theme_dark_system_summary, R.string.pref_application_theme_dark_system_summary, 0, null),
        RSS_APPLICATION_THEME_LIGHT("ApplicationThemeLight", true, true, R.string.pref_application_theme_light_title, R.string.pref_application_theme_light_summary, R.string.pref_application_theme_light_summary, 0, null),
        RSS_ACTION_BUTTONS("ActionButtons", true, false, R.string.pref_action_buttons_title, R.string.pref_action_buttons_summary, R.string.pref_action_buttons_summary, 0, null),
        RSS_STATE_BUTTON_RED_X("StateButtonRedX", false, false, R.string.pref_state_button_red_x_title, R.string.pref_state_button_red_x_summary, R.string.pref_state_button_red_x_summary, 0, null),
        RSS_HORIZONTAL_SCROLLING("HorizontalScrolling", true, false, R.string.pref_horizontal_scrolling_title, R.string.pref_horizontal_scrolling_summary, R.string.pref_horizontal_scrolling_summary, 0, null),
        /**
         * A Float flag goes through the text branch: it is stored as a string such as "8.5" and
         * read back with Float.valueOf. The stored text must therefore be a valid float, or read
         * throws NumberFormatException.
         */
        RSS_TAX_PERCENTAGE_BASE("TaxPercentageBase", 0.0f, true, R.string.pref_tax_percentage_base_title, R.string.pref_tax_percentage_base_summary, R.string.pref_tax_percentage_base_summary, 0, null),
        RSS_TAX_PERCENTAGE("TaxPercentage", 0.0f, true, R.string.pref_tax_percentage_title, R.string.pref_tax_percentage_summary, R.string.pref_tax_percentage_summary, 0, null),
        RSS_LOCKSCREEN_OVERRIDE("LockscreenOverride", false, false, R.string.pref_lockscreen_override_title, R.string.pref_lockscreen_override_summary, R.string.pref_lockscreen_override_summary, 0, null),
        RSS_LOCALE("Locale", "", false, R.string.pref_locale_title, R.string.pref_locale_summary, R.string.pref_locale_summary, 0, null),
        RSS_ENGLISH_UNITS("EnglishUnits", false, false, R.string.pref_english_units_title, R.string.pref_english_units_summary, R.string.pref_english_units_summary, 0, null),
        RSS_DECIMAL_PRICES("DecimalPrices", true, true, R.string.pref_decimal_prices_title, R.string.pref_decimal_prices_summary, R.string.pref_decimal_prices_summary, 0, null),
        RSS_CAPITALIZE_NAMES("CapitalizeNames", true, false, R.string.pref_capitalize_names_title, R.string.pref_capitalize_names_summary, R.string.pref_capitalize_names_summary, 0, null),
        RSS_HAPTIC_FEEDBACK("HapticFeedback", true, false, R.string.pref_haptic_feedback_title, R.string.pref_haptic_feedback_summary, R.string.pref_haptic_feedback_summary, 0, null),
        RSS_ITEMS_SEARCH_HERE("ItemsSearchHere", true, false, R.string.pref_items_search_here_title, R.string.pref_items_search_here_summary, R.string.pref_items_search_here_summary, 0, null),
        RSS_ITEMS_SEARCH_BUTTON("ItemsSearchButton", true, false, R.string.pref_items_search_button_title, R.string.pref_items_search_button_summary, R.string.pref_items_search_button_summary, 0, null),
        RSS_ITEMS_FLOATING_ADD_BUTTON("ItemsFloatingAddButton", true, false, R.string.pref_items_floating_add_button_title, R.string.pref_items_floating_add_button_summary, R.string.pref_items_floating_add_button_summary, 0, null),
        RSS_ITEMS_ADD_BUTTON("ItemsAddButton", false, false, R.string.pref_items_add_button_title, R.string.pref_items_add_button_summary, R.string.pref_items_add_button_summary, 0, null),
        RSS_ITEMS_SCAN_BUTTON("ItemsScanButton", false, false, R.string.pref_items_scan_button_title, R.string.pref_items_scan_button_summary, R.string.pref_items_scan_button_summary, 0, null),
        RSS_ITEMS_CALC_BUTTON("ItemsCalcButton", false, false, R.string.pref_items_calc_button_title, R.string.pref_items_calc_button_summary, R.string.pref_items_calc_button_summary, 0, null),
        RSS_ITEMS_UNDO_BUTTON("ItemsUndoButton", false, false, R.string.pref_items_undo_button_title, R.string.pref_items_undo_button_summary, R.string.pref_items_undo_button_summary, 0, null),
        RSS_ITEMS_FLOATING_UNDO_BUTTON("ItemsFloatingUndoButton", true, false, R.string.pref_items_floating_undo_button_title, R.string.pref_items_floating_undo_button_summary, R.string.pref_items_floating_undo_button_summary, 0, null),
        RSS_ITEMS_CHECKOUT_BUTTON("ItemsCheckoutButton", false, false, R.string.pref_items_checkout_button_title, R.string.pref_items_checkout_button_summary, R.string.pref_items_checkout_button_summary, 0, null),
        RSS_ITEMS_SORT_BUTTON("ItemsSortButton", false, false, R.string.pref_items_sort_button_title, R.string.pref_items_sort_button_summary, R.string.pref_items_sort_button_summary, 0, null),
        RSS_ITEMS_TABLOCK_BUTTON("ItemsTablockButton", false, false, R.string.pref_items_tablock_button_title, R.string.pref_items_tablock_button_summary, R.string.pref_items_tablock_button_summary, 0, null),
        RSS_ITEMS_INFO_BUTTON("ItemsInfoButton", false, false, R.string.pref_items_info_button_title, R.string.pref_items_info_button_summary, R.string.pref_items_info_button_summary, 0, null),
        RSS_STORES_SEARCH_HERE("StoresSearchHere", true, false, R.string.pref_stores_search_here_title, R.string.pref_stores_search_here_summary, R.string.pref_stores_search_here_summary, 0, null),
        RSS_STORES_SEARCH_BUTTON("StoresSearchButton", true, false, R.string.pref_stores_search_button_title, R.string.pref_stores_search_button_summary, R.string.pref_stores_search_button_summary, 0, null),
        RSS_STORES_FLOATING_ADD_BUTTON("StoresFloatingAddButton", true, false, R.string.pref_stores_floating_add_button_title, R.string.pref_stores_floating_add_button_summary, R.string.pref_stores_floating_add_button_summary, 0, null),
        RSS_STORES_SCAN_BUTTON("StoresScanButton", false, false, R.string.pref_stores_scan_button_title, R.string.pref_stores_scan_button_summary, R.string.pref_stores_scan_button_summary, 0, null),
        RSS_STORES_CALC_BUTTON("StoresCalcButton", false, false, R.string.pref_stores_calc_button_title, R.string.pref_stores_calc_button_summary, R.string.pref_stores_calc_button_summary, 0, null),
        /**
         * The default is null, so read gives null unless a string is stored under the key, and
         * isSet is then false.
         */
        RSS_SW_ABOUT("ShopWithAbout", null, false, R.string.pref_sw_about_title, R.string.pref_sw_about_summary, R.string.pref_sw_about_summary, 0, null),
        RSS_SW_ENABLED("ShopWithEnabled", false, false, R.string.pref_sw_enabled_title, R.string.pref_sw_enabled_summary, R.string.pref_sw_enabled_summary, 0, null),
        RSS_SW_ACCOUNT("ShopWithAccount", "", false, R.string.pref_sw_account_title, R.string.pref_sw_account_summary, R.string.pref_sw_account_summary, 0, null),
        RSS_SW_BILLING_STATUS("ShopWithBillingStatus", null, false, R.string.pref_sw_billing_status_title, R.string.pref_sw_billing_status_summary, R.string.pref_sw_billing_status_summary, 0, null),
        RSS_SW_PRIMARY_UID("ShopWithPrimaryUid", "", false, R.string.pref_sw_primary_uid_title, R.string.pref_sw_primary_uid_summary, R.string.pref_sw_primary_uid_summary, 0, null),
        RSS_ABOUT_RSHOPPING_LIST("AboutList", null, false, R.string.pref_about_rshopping_list_title, R.string.pref_about_rshopping_list_summary, R.string.pref_about_rshopping_list_summary, 0, null),
        RSS_EVANGELIZE("Evangelize", null, false, R.string.pref_evangelize_title, R.string.pref_evangelize_summary, R.string.pref_evangelize_summary, 0, null),
        RSS_RATE_THIS_APP("RateThisApp", null, false, R.string.pref_rate_this_app_title, R.string.pref_rate_this_app_summary, R.string.pref_rate_this_app_summary, 0, null),
        RSS_CONTACT("Contact", null, false, R.string.pref_contact_title, R.string.pref_contact_summary, R.string.pref_contact_summary, 0, null),
        /**
         * The default is Long 0, which shouldShowWhatsNew takes to mean that no version has been
         * seen yet.
         */
        RSS_UPDATE_MESSAGE("UpdateMessage", 0L, false, R.string.pref_update_message_title, R.string.pref_update_message_summary, R.string.pref_update_message_summary, 0, null),
        RSS_WELCOME_MESSAGE("WelcomeMessage", null, false, R.string.pref_welcome_message_title, R.string.pref_welcome_message_summary, R.string.pref_welcome_message_summary, 0, null),
        RSS_PRIVACY_POLICY("PrivacyPolicy", null, false, R.string.pref_privacy_policy_title, R.string.pref_privacy_policy_summary, R.string.pref_privacy_policy_summary, 0, null),
        /**
         * Not per-list, and it must stay that way: getPrefs(context, true) reads this flag to find
         * the list's file, and a per-list RSS_DB_UUID would send that lookup back into itself
         * without end.
         */
        RSS_DB_UUID("DatabaseUuid", DEFAULT_UUID, false),
        RS_DB_DEFAULT_UUID("DatabaseDefaultUuid", null, false),
        /**
         * Empty by default, in which case getListName and readFileEntry fall back to
         * getDefaultListName.
         */
        RSS_DB_NAME("DatabaseName", "", true),
        /**
         * Long flags are written with putLong and read with getLong, not as text, even when they
         * are per-list.
         */
        RSS_LABEL_ID("LabelId", 0L, true),
        RSS_STORE_ID("StoreId", 0L, true),
        RSS_IN_BASKET_ALLOWED("InBasketAllowed", true, true),
        RSS_FILTER_NEEDED("FilterNeeded", true, false),
        RSS_FILTER_IN_BASKET("FilterInBasket", true, false),
        RSS_FILTER_PURCHASED("FilterPurchased", true, false),
        RSS_ITEM_PRICE_EACH("ItemPriceEach", false, false),
        RSS_ITEM_DIVIDERS("ItemDividers", true, false),
        RSS_PER_STORE_FOCUS_AISLE("PerStoreFocusAisle", false, false),
        RSS_NEW_STORE_LABELS_IN_STORE("NewStoreLabelsInStore", true, true),
        RSS_NEW_STORE_TAXABLE_DEFAULT("NewStoreTaxableDefault", true, true),
        RSS_STORELABEL_STORES("StoreLabelStores", true, false),
        RSS_MOVE_BUTTON_LABEL("MoveButtonLabel", false, false),
        RSS_LOCALE_LANGUAGE("LocaleLanguage", "", false),
        RSS_LOCALE_COUNTRY("LocaleCountry", "", false),
        RSS_BARCODE_SCANNER_PACKAGE("BarcodeScannerPackage", "", false),
        RSS_BARCODE_SCANNER_CLASS("BarcodeScannerClass", "", false),
        RSS_BARCODE_SCANNER_ACTION("BarcodeScannerAction", "", false),
        RSS_SW_ID_TOKEN("ShopWithIdToken", "", false),
        RSS_SW_PRIMARY_NAME("ShopWithPrimaryName", "", false),
        RSS_SW_PRIMARY_EMAIL("ShopWithPrimaryEmail", "", false),
        RSS_FIRST_BASKET_SHOW("FirstBasketShow", true, true),
        RSS_FIRST_BASKET_HIDE("FirstBasketHide", true, true),
        RSS_NEEDED_TIP_SHOWN("NeededTipShown", false, true),
        RSS_FIRST_ITEMCHOOSE("FirstItemChoose", true, false),
        RSS_SUBSEQUENT_RUN("SubsequentRun", false, false),
        RSS_CLOUD_RESTORE("CloudRestore", false, false),
        RSS_CLOUD_BACKUP_DATE("CloudBackupDate", 0L, false),
        /**
         * An Integer default with no values, so it is stored with putInt and read with getInt,
         * unlike the choice flags.
         */
        RSS_SETTINGS_UI_PAGE("SettingsUiPage", 0, false),
        TABS_LOCKED_CLOSED("TabsLockedClosed", false, false),
        _RSS_ITEM_SELECT_TO_EDIT("ItemSelectToEdit", false, false);

        /** Settings that change how the lists look, so that a change redraws them. */
        static final EnumSet<FeatureFlag> LIST_FLAGS = EnumSet.of(
                FeatureFlag.RSS_ITEM_NAME_SIZE, FeatureFlag.RSS_ITEM_DESCRIPTION_SIZE,
                FeatureFlag.RSS_INFO_BUTTONS_ITEM, FeatureFlag.RSS_INFO_BUTTONS_MULTIPLE,
                FeatureFlag.RSS_WARN_PRICE, FeatureFlag.RSS_WARN_PRIORITY,
                FeatureFlag.RSS_ITEMCHOOSE_STATUS, FeatureFlag.RSS_ITEMCHOOSE_STATUS_SIZE,
                FeatureFlag.RSS_ITEMCHOOSE_PRIORITY, FeatureFlag.RSS_ITEMCHOOSE_NO_AISLE_FIRST,
                FeatureFlag.RSS_ITEMCHOOSE_QUANTITY, FeatureFlag.RSS_COUPON_INDICATOR,
                FeatureFlag.RSS_CONTEXT_BUTTON_ITEM, FeatureFlag.RSS_MOVE_BUTTON_ITEM,
                FeatureFlag.RSS_ITEMEDIT_GROUP, FeatureFlag.RSS_STORE_LABEL_NAME_SIZE,
                FeatureFlag.RSS_STORE_LABEL_DESCRIPTION_SIZE, FeatureFlag.RSS_CONTEXT_BUTTON_STORE,
                FeatureFlag.RSS_MOVE_BUTTON_STORE, FeatureFlag.RSS_INFO_BUTTONS_STORE,
                FeatureFlag.RSS_NAVIGATE_BUTTONS_STORE, FeatureFlag.RSS_PRIORITY_STORE,
                FeatureFlag.RSS_STATE_BUTTON_RED_X, FeatureFlag.RSS_TAX_PERCENTAGE_BASE,
                FeatureFlag.RSS_TAX_PERCENTAGE, FeatureFlag.RSS_LOCALE,
                FeatureFlag.RSS_ENGLISH_UNITS, FeatureFlag.RSS_DECIMAL_PRICES);

        /**
         * The key used both in the settings file and in the list_settings table; fromKey looks
         * flags up by it.
         */
        final String key;
        /**
         * Its runtime type picks the branch in read, put and fromText. The order of those checks
         * matters, because an Integer flag is stored as a plain int when it has no values and as a
         * decimal string when it has them.
         */
        final Object defaultValue;
        /**
         * True means the value is kept in the file named by the current list's uuid and is copied
         * into list databases; false means it is kept in the app-wide file.
         */
        final boolean perDatabase;
        final int titleRes;
        /**
         * The string resources for the row's text when the setting is on and when it is off; both
         * are 0 for flags made with the short constructor.
         */
        final int checkedTitle;
        final int uncheckedTitle;
        final int hintRes;
        final int iconRes = 0;
        /**
         * The entries array resource. Together with a non-null values array, it makes the flag a
         * choice (see hasChoices).
         */
        final int entriesRes;
        final int[] values;
        /** The value last loaded or written here; read by the settings rows. */
        Object value;

        /**
         * For flags with no settings row: every resource is 0 and values is null, so hasChoices is
         * false and an Integer default is stored as a plain int.
         */
        FeatureFlag(String key, Object defaultValue, boolean perDatabase) {
            this(key, defaultValue, perDatabase, 0, 0, 0, 0, null);
        }

        FeatureFlag(String key, Object defaultValue, boolean perDatabase, int titleRes,
                    int checkedTitle, int uncheckedTitle, int entriesRes, int[] values) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.perDatabase = perDatabase;
            this.titleRes = titleRes;
            this.checkedTitle = checkedTitle;
            this.uncheckedTitle = uncheckedTitle;
            this.hintRes = titleRes;
            this.entriesRes = entriesRes;
            this.values = values;
        }

        /**
         * Picks the app-wide store or the current list's file at each call, so a per-list flag
         * follows a change of RSS_DB_UUID at once.
         */
        private SharedPreferences prefs(Context context) {
            return getPrefs(context, perDatabase);
        }

        /** The stored value, or the default, in the type of the default. */
        private Object read(SharedPreferences prefs) {
            // The checks are ordered: Long comes before Integer, and an Integer with values
            // reaches the string branch only after the plain-int test fails. For example,
            // RSS_SETTINGS_UI_PAGE, which has no values, is read with getInt, while
            // RSS_APPLICATION_THEME, which has values, is read with getString("ApplicationTheme",
            // "0") and then parsed.
            if (defaultValue instanceof Boolean)
                return prefs.getBoolean(key, (Boolean) defaultValue);
            if (defaultValue instanceof Long)
                return prefs.getLong(key, (Long) defaultValue);
            if (defaultValue instanceof Integer && values == null)
                return prefs.getInt(key, (Integer) defaultValue);
            if (defaultValue instanceof Integer)
                return Integer.valueOf(prefs.getString(key, defaultValue.toString()));
            if (defaultValue instanceof Float)
                return Float.valueOf(prefs.getString(key, defaultValue.toString()));
            // With a null default, a string is read only when the key exists; for a missing key
            // the getString call is skipped and null is returned.
            if (defaultValue instanceof String || defaultValue == null && prefs.contains(key))
                return prefs.getString(key, (String) defaultValue);
            return null;
        }

        /** Converts text, as stored in a database or sent by the cloud, to the flag's type. */
        private Object fromText(String text) {
            // Float and choice Integer flags are kept as text, so their text is returned unchanged
            // and put writes it back as a string. For example, "true" becomes Boolean.TRUE for a
            // Boolean flag, "3" becomes Long 3 for a Long flag, and "3" stays "3" for
            // RSS_APPLICATION_THEME.
            if (defaultValue instanceof Boolean)
                return Boolean.valueOf(text);
            if (defaultValue instanceof Long)
                return Long.valueOf(text);
            if (defaultValue instanceof Integer && values == null)
                return Integer.valueOf(text);
            return text;
        }

        void load(Context context) {
            // Caches the current stored value, or the default, in value, reading from whichever
            // file the flag belongs to.
            value = read(prefs(context));
        }

        boolean isEnabled(Context context) {
            return isEnabled(prefs(context));
        }

        boolean isEnabled(SharedPreferences prefs) {
            // Meant for Boolean flags only. On a String or number flag the cast throws
            // ClassCastException, and on a null-default flag with nothing stored, unboxing null
            // throws NullPointerException.
            return (Boolean) read(prefs);
        }

        /** A Boolean flag is set when on; any other when it has a non-empty value. */
        boolean isSet(Context context) {
            // For example, RSS_BARCODE_SCANNER_NAME counts as set only once its string is
            // non-empty, while RSS_SW_ABOUT, with no stored string, reads null and is not set.
            final Object current = read(prefs(context));
            if (current instanceof Boolean)
                return (Boolean) current;
            return current != null && !current.toString().isEmpty();
        }

        String getString(Context context) {
            return getString(prefs(context));
        }

        String getString(SharedPreferences prefs) {
            final Object current = read(prefs);
            // Returns null only for a null-default flag with no stored string; numbers come back
            // as their decimal text.
            return current == null ? null : current.toString();
        }

        int getInt(Context context) {
            return getInt(prefs(context));
        }

        int getInt(SharedPreferences prefs) {
            // Works for plain Integer flags and choice flags alike, because read has already
            // turned a stored "2" into Integer 2. A null or Boolean result makes the cast or the
            // call throw.
            return ((Number) read(prefs)).intValue();
        }

        long getLong(Context context) {
            // For Long flags such as RSS_UPDATE_MESSAGE; the Number cast also accepts Integer and
            // Float values.
            return ((Number) read(prefs(context))).longValue();
        }

        float getFloat(Context context) {
            // For RSS_TAX_PERCENTAGE and RSS_TAX_PERCENTAGE_BASE, whose stored text read has
            // already parsed into a Float.
            return ((Number) read(prefs(context))).floatValue();
        }

        /** The size in sp that this size setting gives a name (or else a description). */
        float getTextSize(Context context, boolean name) {
            // The stored size is used as an ordinal, so it must be between 0 and 3, or the array
            // access throws.
            return Prefs.getTextSize(TextSize.values()[getInt(context)], name);
        }

        /** Writes the value with a new editor; the caller applies or commits it. */
        SharedPreferences.Editor put(Context context, Object newValue) {
            // Text from a database, the cloud or a text row is first converted with fromText,
            // unless the flag's default is a String. For example, put(context, "false") on a
            // Boolean flag stores false with putBoolean.
            value = newValue instanceof String && !(defaultValue instanceof String)
                    ? fromText((String) newValue) : newValue;
            // The value is only written into the editor here; nothing reaches the file until the
            // returned editor is applied or committed.
            final SharedPreferences.Editor editor = put(prefs(context).edit(), value);
            // fromText leaves Float and choice text as a String, which is written as that text;
            // value is then parsed so that readers of value see a Float or an Integer. For
            // example, "8.5" is stored as "8.5" and value becomes 8.5f.
            if (value instanceof String && defaultValue instanceof Float)
                value = Float.valueOf((String) value);
            else if (value instanceof String && defaultValue instanceof Integer)
                value = Integer.valueOf((String) value);
            return editor;
        }

        /** Writes the value into the editor: choice values and numbers in text rows as text. */
        SharedPreferences.Editor put(SharedPreferences.Editor editor, Object newValue) {
            // A null value removes the key, so the next read gives the default. Long is tested
            // before Integer, and a plain Integer goes to putInt, while Floats, choice Integers
            // and Strings all go through putString, which matches what read expects.
            if (newValue == null)
                editor.remove(key);
            else if (newValue instanceof Boolean)
                editor.putBoolean(key, (Boolean) newValue);
            else if (newValue instanceof Long)
                editor.putLong(key, (Long) newValue);
            else if (newValue instanceof Integer && values == null)
                editor.putInt(key, (Integer) newValue);
            else
                editor.putString(key, newValue.toString());
            return editor;
        }
    }

    /** The app-wide settings. */
    static PreferenceStore getPrefs(Context context) {
        // Falls back to the given context when it has no application context, so the cache is
        // keyed on the application context wherever there is one.
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The wrapper and the static appContext are replaced together, so both always come from
        // the same context.
        if (store == null || app != appContext) {
            appContext = app;
            store = new PreferenceStore(appContext.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE));
        }
        return store;
    }

    /** The settings of the current list, or the app-wide settings. */
    static SharedPreferences getPrefs(Context context, boolean perDatabase) {
        if (!perDatabase)
            return getPrefs(context);
        // Two steps: RSS_DB_UUID is read from the app-wide store, then the file named by that uuid
        // is opened.
        return forUuid(context, FeatureFlag.RSS_DB_UUID.getString(context));
    }

    /** The settings of the list with this uuid. */
    static SharedPreferences forUuid(Context context, String uuid) {
        // The file is named by the uuid itself. A uuid that was never written gives an empty
        // store, which reads only defaults.
        return context.getSharedPreferences(uuid, Context.MODE_PRIVATE);
    }

    static PreferenceStore.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }

    /** An editor of the settings of the list with this uuid. */
    static DatabasePreferences.PreferenceEditor openEditor(Context context, String uuid) {
        // Always opens the named list, not the current one; restoreDatabaseSettings writes through
        // this editor.
        return new DatabasePreferences.PreferenceEditor(forUuid(context, uuid).edit());
    }

    /** Makes the list with this uuid the current one. */
    static void setDatabaseUuid(String uuid) {
        // Uses the static appContext, so getPrefs(Context) must have been called first. The editor
        // is a PreferenceStore.Editor, so apply() is synchronous while setFlag(false) holds.
        // Per-list flags read after this come from the new uuid's file.
        FeatureFlag.RSS_DB_UUID.put(appContext, uuid).apply();
    }

    static void remove(Context context, FeatureFlag... flags) {
        for (FeatureFlag flag : flags) {
            // Each flag is removed from its own file, app-wide or current list, with its own
            // editor and apply.
            flag.prefs(context).edit().remove(flag.key).apply();
            // The cached value is cleared as well, so the removed setting no longer shows through
            // value until the flag is loaded or written again.
            flag.value = null;
        }
    }

    static FeatureFlag fromKey(String key) {
        return find(key, FeatureFlag.values());
    }

    static FeatureFlag find(String key, FeatureFlag[] flags) {
        // A linear search: the first flag with an equal key wins, and null is returned when no key
        // matches.
        for (FeatureFlag flag : flags)
            if (flag.key.equals(key))
                return flag;
        return null;
    }

    static boolean isRssKey(String key) {
        return fromKey(key) != null;
    }

    /** Whether the setting is chosen from a list of entries. */
    static boolean hasChoices(FeatureFlag flag) {
        // Both parts are needed: a flag with values but no entries array, or with entries but no
        // values, is not a choice.
        return flag.entriesRes != 0 && flag.values != null;
    }

    static boolean needsListRefresh(FeatureFlag flag) {
        // Accepts null, so the result of fromKey can be passed in directly.
        return flag != null && FeatureFlag.LIST_FLAGS.contains(flag);
    }

    /** The text of a string resource; "" for none. */
    static String resolveString(Context context, int resId) {
        return resId == 0 ? "" : context.getString(resId);
    }

    static float getTextSize(TextSize size, boolean name) {
        return name ? size.nameSize : size.descriptionSize;
    }

    /** Name fields start words with capitals while RSS_CAPITALIZE_NAMES is on. */
    static void configureField(TextView field) {
        // Only adds TYPE_TEXT_FLAG_CAP_WORDS to the existing input type. With the setting off, the
        // field's input type is left as it is, including any cap-words flag set earlier.
        if (FeatureFlag.RSS_CAPITALIZE_NAMES.isEnabled(field.getContext()))
            field.setInputType(field.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    }

    /** The name of the list with this uuid (null: the current list). */
    static String getListName(Context context, String uuid) {
        // A null uuid means the current list, whose uuid is read from RSS_DB_UUID.
        if (uuid == null)
            uuid = FeatureFlag.RSS_DB_UUID.getString(context);
        final String name = FeatureFlag.RSS_DB_NAME.getString(forUuid(context, uuid));
        // A missing name and an empty name both fall back to the default name.
        return name == null || name.isEmpty() ? getDefaultListName(context, uuid) : name;
    }

    static String getDefaultListName(Context context, String uuid) {
        // For example, DEFAULT_UUID gets pref_default_list_name, while any other uuid, null
        // included, gets pref_unnamed_list_name.
        return context.getString(DEFAULT_UUID.equals(uuid) ? R.string.pref_default_list_name
                : R.string.pref_unnamed_list_name);
    }

    /**
     * True once after the app was updated: the version last seen is kept in
     * RSS_UPDATE_MESSAGE. A first start records the version and shows nothing.
     */
    static boolean shouldShowWhatsNew() {
        long version;
        try {
            // getLongVersionCode gives the full long version code of the installed package.
            version = appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            // Without package info, nothing is recorded and no message is shown.
            return false;
        }
        final long seen = FeatureFlag.RSS_UPDATE_MESSAGE.getLong(appContext);
        // For example, with seen 41 and version 42, the version 42 is stored and true is returned;
        // the next call finds 42 <= 42 and returns false. A downgrade also returns false.
        if (version <= seen)
            return false;
        // The version is recorded before returning, so the message shows at most once per version.
        FeatureFlag.RSS_UPDATE_MESSAGE.put(appContext, version).apply();
        // A seen value of 0 is the default and means no version was recorded, so a first start
        // stores the version and returns false.
        return seen != 0;
    }

    /** The shared_prefs folder, ending with a separator. */
    static String getDataDir(Context context) {
        // The folder where getSharedPreferences keeps its .xml files, such as SETTINGS_FILE and
        // the files named by list uuids.
        return context.getApplicationInfo().dataDir + File.separator + "shared_prefs" + File.separator;
    }

    /** Copies the settings of one list to another. */
    static void copyPrefs(Context context, String fromUuid, String toUuid) {
        // Keys that the target has and the source lacks are kept; apply() queues the write.
        copyAll(forUuid(context, fromUuid), forUuid(context, toUuid).edit()).apply();
    }

    private static SharedPreferences.Editor copyAll(SharedPreferences from, SharedPreferences.Editor to) {
        // Only these five value types are copied; any other value, such as a string set, is
        // skipped.
        for (Map.Entry<String, ?> entry : from.getAll().entrySet()) {
            final Object v = entry.getValue();
            if (v instanceof Boolean)
                to.putBoolean(entry.getKey(), (Boolean) v);
            else if (v instanceof Long)
                to.putLong(entry.getKey(), (Long) v);
            else if (v instanceof Integer)
                to.putInt(entry.getKey(), (Integer) v);
            else if (v instanceof Float)
                to.putFloat(entry.getKey(), (Float) v);
            else if (v instanceof String)
                to.putString(entry.getKey(), (String) v);
        }
        return to;
    }

    /** Forgets the values loaded before a restore replaces the settings. */
    static void prepareRestore() {
        // Clears the cached value of every flag, app-wide and per-list alike.
        for (FeatureFlag flag : FeatureFlag.values())
            flag.value = null;
    }

    /** Copies the entries of a restored settings file into the app-wide settings. */
    static void restorePrefsFile(Context context, String fileName, String key) {
        // getSharedPreferences takes a name without its extension, so "backup.xml" is opened as
        // "backup"; a name without .xml is used unchanged.
        final String name = fileName.endsWith(".xml") ? fileName.substring(0, fileName.length() - 4) : fileName;
        final SharedPreferences restored = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // Uses commit, not apply, so the app-wide settings hold the restored entries before the
        // restored file is cleared. Keys absent from the restored file keep their current values.
        copyAll(restored, getPrefs(context).edit()).commit();
        // Leaves the restored file empty once its entries have been copied.
        restored.edit().clear().commit();
    }

    /** Creates the settings table of a list database. */
    static void initNewDatabase(SQLiteDatabase db) {
        // Because of IF NOT EXISTS, copyStoreSettings can call this on every backup; an existing
        // table and its rows are kept.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + SETTINGS_TABLE + " (setting_key TEXT PRIMARY KEY, setting_value TEXT)");
    }

    /** Copies the uuid and the settings of a list into its database (for a backup or an export). */
    static void copyStoreSettings(Context context, SQLiteDatabase db, String uuid) {
        initNewDatabase(db);
        // All rows are deleted first, so keys that were removed from the list's settings do not
        // linger in the database.
        db.delete(SETTINGS_TABLE, null, null);
        final ContentValues row = new ContentValues(2);
        // The uuid row is written first, under RSS_DB_UUID's key, because that flag is kept
        // app-wide and not in the list's own file.
        row.put("setting_key", FeatureFlag.RSS_DB_UUID.key);
        row.put("setting_value", uuid);
        db.insert(SETTINGS_TABLE, null, row);
        // Writes one row per entry, each value as String.valueOf, so true becomes "true" and 5L
        // becomes "5"; fromText and readFileEntry parse them back.
        for (Map.Entry<String, ?> entry : forUuid(context, uuid).getAll().entrySet()) {
            row.put("setting_key", entry.getKey());
            // The same ContentValues is reused for every row; each put replaces the earlier value
            // of its column.
            row.put("setting_value", String.valueOf(entry.getValue()));
            db.insert(SETTINGS_TABLE, null, row);
        }
    }

    /** The settings stored in a list database; empty when it has none. */
    private static ContentValues readSettings(SQLiteDatabase db) {
        final ContentValues settings = new ContentValues();
        // Querying a database that has no list_settings table throws SQLiteException, which is
        // caught, leaving the map empty.
        try (Cursor cursor = db.query(SETTINGS_TABLE, new String[]{"setting_key", "setting_value"},
                null, null, null, null, null)) {
            while (cursor.moveToNext())
                settings.put(cursor.getString(0), cursor.getString(1));
        } catch (SQLiteException noSettings) {
            // A database written before the settings table existed.
        }
        return settings;
    }

    static String readStoreUuid(SQLiteDatabase db, String defaultUuid) {
        // Also used by readFileEntry when no uuid is given.
        final String uuid = readSettings(db).getAsString(FeatureFlag.RSS_DB_UUID.key);
        return uuid != null ? uuid : defaultUuid;
    }

    /** Writes the list settings kept in a database into the settings of the list (null: the uuid stored there). */
    static void restoreDatabaseSettings(Context context, SQLiteDatabase db, String uuid) {
        final ContentValues settings = readSettings(db);
        // With no uuid passed, the one saved by copyStoreSettings is used; if there is neither,
        // nothing is written.
        if (uuid == null)
            uuid = settings.getAsString(FeatureFlag.RSS_DB_UUID.key);
        if (uuid == null)
            return;
        final DatabasePreferences.PreferenceEditor editor = openEditor(context, uuid);
        for (String key : settings.keySet()) {
            // Only the keys of per-list flags are written. The uuid row and unknown keys are
            // skipped, since RSS_DB_UUID is not perDatabase.
            final FeatureFlag flag = fromKey(key);
            // fromText turns "true" into a Boolean and "0" into a Long for Long flags, while
            // choice and Float text stays a string, which put writes back as the string form that
            // read expects.
            if (flag != null && flag.perDatabase)
                flag.put(editor, flag.fromText(settings.getAsString(key)));
        }
        editor.finish(true);
    }

    /** The backup entry of a list database: uuid, file, name, theme and light flag. */
    static FileEntry readFileEntry(Context context, String uuid, File file, SQLiteDatabase db, boolean local) {
        // Without a uuid, the one stored in the database is used. That may still be null, and then
        // the name falls back to pref_unnamed_list_name.
        if (uuid == null)
            uuid = readStoreUuid(db, null);
        String name;
        int theme;
        boolean light;
        // A local list is read from its own settings file with the typed getters; any other list
        // is read from the database table, where every value is text.
        if (local) {
            final SharedPreferences prefs = forUuid(context, uuid);
            name = FeatureFlag.RSS_DB_NAME.getString(prefs);
            theme = FeatureFlag.RSS_APPLICATION_THEME.getInt(prefs);
            light = FeatureFlag.RSS_APPLICATION_THEME_LIGHT.isEnabled(prefs);
        } else {
            final ContentValues settings = readSettings(db);
            final String themeText = settings.getAsString(FeatureFlag.RSS_APPLICATION_THEME.key);
            final String lightText = settings.getAsString(FeatureFlag.RSS_APPLICATION_THEME_LIGHT.key);
            name = settings.getAsString(FeatureFlag.RSS_DB_NAME.key);
            // A missing key falls back to the flag's default, so the theme is 0 and light is true;
            // a stored "3" gives theme 3.
            theme = themeText != null ? Integer.parseInt(themeText) : (Integer) FeatureFlag.RSS_APPLICATION_THEME.defaultValue;
            light = lightText != null ? Boolean.parseBoolean(lightText) : (Boolean) FeatureFlag.RSS_APPLICATION_THEME_LIGHT.defaultValue;
        }
        // Both branches fall back to the default name when the name is empty or missing.
        if (name == null || name.isEmpty())
            name = getDefaultListName(context, uuid);
        return new FileEntry(uuid, file, name, theme, light);
    }
}
