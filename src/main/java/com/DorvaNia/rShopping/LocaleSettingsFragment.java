/*
 * Shows the general preferences as a paged list in a RecyclerView and reacts when any of them
 * changes. On onStart, when hosted by PreferencesActivity with arguments, it builds a
 * LocaleSettingsAdapter and starts a background load that keeps one locale per distinct currency
 * format; the result goes into static fields shared by every instance, then the locale row is
 * checked. Tapping the locale row opens a SearchDialog over those formats, and onDialogResult
 * stores the chosen country and language and restarts the activity. onSharedPreferenceChanged
 * resets format, unit or theme caches and schedules widget updates or restarts, depending on which
 * flag changed.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * Preferences page with the general settings.  The currency locale can be picked from a list of locales that is
 * built in the background, one locale per distinct currency format.
 */
public class LocaleSettingsFragment extends PagedPreferenceFragment implements SearchDialog.DialogListener,
                                                                               SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Choices for devices below Android Q: the same entries as settingsWithSystemTheme, minus
     * RSS_APPLICATION_THEME_DARK_SYSTEM.
     */
    private static final Prefs.FeatureFlag[] settingsWithoutSystemTheme = new Prefs.FeatureFlag[]{
        Prefs.FeatureFlag.RSS_APPLICATION_THEME,
        Prefs.FeatureFlag.RSS_APPLICATION_THEME_LIGHT,
        Prefs.FeatureFlag.RSS_ACTION_BUTTONS,
        Prefs.FeatureFlag.RSS_STATE_BUTTON_RED_X,
        Prefs.FeatureFlag.RSS_HORIZONTAL_SCROLLING,
        Prefs.FeatureFlag.RSS_TAX_PERCENTAGE_BASE,
        Prefs.FeatureFlag.RSS_TAX_PERCENTAGE,
        Prefs.FeatureFlag.RSS_LOCKSCREEN_OVERRIDE,
        Prefs.FeatureFlag.RSS_LOCALE,
        Prefs.FeatureFlag.RSS_ENGLISH_UNITS,
        Prefs.FeatureFlag.RSS_DECIMAL_PRICES,
        Prefs.FeatureFlag.RSS_CAPITALIZE_NAMES,
        Prefs.FeatureFlag.RSS_HAPTIC_FEEDBACK
    };
    /**
     * Choices from Android Q on, where the dark-system theme entry is offered; getChoices picks
     * between the two arrays.
     */
    private static final Prefs.FeatureFlag[] settingsWithSystemTheme = new Prefs.FeatureFlag[]{
        Prefs.FeatureFlag.RSS_APPLICATION_THEME,
        Prefs.FeatureFlag.RSS_APPLICATION_THEME_DARK_SYSTEM,
        Prefs.FeatureFlag.RSS_APPLICATION_THEME_LIGHT,
        Prefs.FeatureFlag.RSS_ACTION_BUTTONS,
        Prefs.FeatureFlag.RSS_STATE_BUTTON_RED_X,
        Prefs.FeatureFlag.RSS_HORIZONTAL_SCROLLING,
        Prefs.FeatureFlag.RSS_TAX_PERCENTAGE_BASE,
        Prefs.FeatureFlag.RSS_TAX_PERCENTAGE,
        Prefs.FeatureFlag.RSS_LOCKSCREEN_OVERRIDE,
        Prefs.FeatureFlag.RSS_LOCALE,
        Prefs.FeatureFlag.RSS_ENGLISH_UNITS,
        Prefs.FeatureFlag.RSS_DECIMAL_PRICES,
        Prefs.FeatureFlag.RSS_CAPITALIZE_NAMES,
        Prefs.FeatureFlag.RSS_HAPTIC_FEEDBACK
    };
    /**
     * Labels for the locale dialog: index 0 is the default-locale string, followed by one
     * formatted sample of 1234 per currency format. Being static, it outlives the fragment; it
     * stays null until loading finishes, and the adapter treats non-null as "loaded".
     */
    private static List availableLocales = null;
    /**
     * "country,language" values kept in step with availableLocales, so index i in one matches
     * index i in the other; index 0 holds Locale.getDefault().
     */
    private static String[] localeLabels;
    /**
     * Position of the current locale in availableLocales. loadLocales sets it to cnt + 1 when a
     * format matches the current one, and onDialogResult sets it from the user's pick.
     */
    private static int selectedLocaleIndex = 0;

    private PreferenceListAdapter adapter;

    /**
     * Non-null only while a load is running, so a second onStart does not start another load.
     */
    private static BackgroundJob localeLoader = null;

    private void startLocaleLoading(Context context) {
        // A load starts only when none is running and no result is held yet.
        if (localeLoader == null && availableLocales == null) {
            localeLoader = new BackgroundJob((handler) -> loadLocales(context, handler)).execute();
        }
    }

    public LocaleSettingsFragment() {
        super();
    }

    LocaleSettingsFragment(int pages) {
        super(pages);
    }

    private void openSubPage(int whichSubPage) {
        androidx.fragment.app.DialogFragment fragment = null;
        // Id 100 is the locale dialog; onDialogResult only acts on results carrying this same id.
        if (whichSubPage == 100) {
            fragment = SearchDialog.newInstanceWithSelection(100, SearchViews.SearchScope.ST_PREFERENCES,
                                                             getString(Prefs.FeatureFlag.RSS_LOCALE.titleRes), availableLocales,
                                                             (String) availableLocales.get(selectedLocaleIndex));
        } else if (whichSubPage == 101) {
            fragment = new ActionButtonsFragment();
        }
        if (fragment != null) {
            // The tag is "General" plus the id, e.g. "General100" for the locale dialog.
            fragment.show(getChildFragmentManager(), "General" + Integer.toString(whichSubPage));
        }
    }

    /**
     * Runs on the thread behind responseHandler; clearing localeLoader before storing the lists
     * marks the load as finished.
     */
    private void onLocalesLoaded(List localesFound, String[] localeValuesFound) {
        localeLoader = null;
        availableLocales = localesFound;
        localeLabels = localeValuesFound;
        if (adapter != null) {
            adapter.setChecked(Prefs.FeatureFlag.RSS_LOCALE, true);
        }
    }

    /**
     * Formats 1234 in every available locale and keeps only the first locale that yields each
     * distinct string. For example, if two locales both give the same text, only the earlier one
     * enters the list. The current format comes from Amount.getCurrencyFormat and falls back to
     * the default currency instance; if both throw, currentFormat stays "" and no locale is marked
     * as selected.
     */
    private void loadLocales(Context context, Handler responseHandler) {
        int indx;
        Locale[] availableLocales = NumberFormat.getAvailableLocales();
        String[] currFormatTmp = new String[availableLocales.length];
        CharSequence[] localeValuesTmp = new CharSequence[availableLocales.length];
        int cnt = 0, found;
        String currentFormat = "";
        NumberFormat numberFormat;
        try {
            numberFormat = Amount.getCurrencyFormat(context);
            currentFormat = numberFormat.format(1234).trim();
        } catch (Throwable ignored) {
            try {
                numberFormat = NumberFormat.getCurrencyInstance();
                currentFormat = numberFormat.format(1234).trim();
            } catch (Throwable ignored2) {}
        }
        for (Locale locale : availableLocales) {
            String currencyFormat;
            try {
                // Locales without a currency, country or language are skipped, and so is any
                // locale whose formatting throws.
                if (Currency.getInstance(locale) == null || locale.getCountry() == null || locale.getCountry().isEmpty() ||
                    locale.getLanguage() == null || locale.getLanguage().isEmpty()) {
                    continue;
                }
                currencyFormat = NumberFormat.getCurrencyInstance(locale).format(1234).trim();
            } catch (Throwable e) {
                continue;
            }
            // Keep only the first locale for each distinct currency format
            for (found = 0; found < cnt && !currFormatTmp[found].equals(currencyFormat); found++) {}
            if (found == cnt) {
                localeValuesTmp[cnt] = locale.getCountry().concat(",").concat(locale.getLanguage());
                if (currentFormat.equals(currencyFormat)) {
                    // The +1 accounts for the default entry placed at index 0 of the final list,
                    // so the third kept format (cnt 2) becomes index 3.
                    selectedLocaleIndex = cnt + 1;
                    // The country put returns an editor that the language put extends, so both
                    // values are written in a single apply.
                    Prefs.FeatureFlag.RSS_LOCALE_LANGUAGE.put(Prefs.FeatureFlag.RSS_LOCALE_COUNTRY.put(context, locale.getCountry()),
                                                              locale.getLanguage()).apply();
                }
                currFormatTmp[cnt] = currencyFormat;
                cnt++;
            }
        }
        // Final lists are one longer than cnt, because slot 0 is the default locale.
        List locales = new ArrayList(cnt + 1);
        locales.add(context.getString(R.string.PF_ST_DEFAULT_LOCALE));
        String[] localeValues = new String[cnt + 1];
        Locale locale = Locale.getDefault();
        localeValues[0] = locale.getCountry().concat(",").concat(locale.getLanguage());
        for (indx = 0; indx < cnt; indx++) {
            locales.add(currFormatTmp[indx]);
            localeValues[indx + 1] = localeValuesTmp[indx].toString();
        }
        // The results are handed back through the handler so that onLocalesLoaded updates state on
        // the handler's thread.
        responseHandler.post(() -> onLocalesLoaded(locales, localeValues));
    }

    /**
     * This and the next two SearchDialog.DialogListener callbacks return fixed null or false
     * values; the locale dialog here needs no preselected indices, filtering or custom labels.
     */
    @Override
    public int[] getSelectedIndices(int type) {
        return null;
    }

    @Override
    public boolean matchesFilter(int dialogId, DatabaseSession databaseSession, String itemKey, CharSequence itemDisplay,
                                 StringMatcher.MatchPredicate matchPredicate) {
        return false;
    }

    @Override
    public String getLabel(int type, DatabaseSession databaseSession, String itemKey, CharSequence itemDisplay) {
        return null;
    }

    @Override
    public Prefs.FeatureFlag[] getChoices() {
        // Android Q and above get the list with the dark-system theme option.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? settingsWithSystemTheme : settingsWithoutSystemTheme;
    }

    @Override
    public void onDialogDismissed(int dialogId) {
    }

    // This is called when the user selects an item in the "Locale" dialog
    @Override
    public void onDialogResult(int dialogId, int searchButtonId, String itemValue) {
        // A searchButtonId of -1 means nothing was picked; results from dialogs other than 100 are
        // ignored.
        if (itemValue != null && searchButtonId != -1 && dialogId == 100) {
            SharedPreferences.Editor prefEdit;
            PreferencesActivity activity = (PreferencesActivity) getActivity();
            // The default row is recognised by its label text, and the device default country and
            // language are stored for it.
            if (itemValue.equals(getString(R.string.PF_ST_DEFAULT_LOCALE))) {
                selectedLocaleIndex = 0;
                prefEdit = Prefs.FeatureFlag.RSS_LOCALE_COUNTRY.put(activity, Locale.getDefault().getCountry());
                Prefs.FeatureFlag.RSS_LOCALE_LANGUAGE.put(prefEdit, Locale.getDefault().getLanguage());
                Prefs.FeatureFlag.RSS_LOCALE.put(prefEdit, Locale.getDefault().getCountry().concat(",").concat(Locale.getDefault().getLanguage()));
            } else {
                // searchButtonId is used as the list position, so picking position 3 reads
                // localeLabels[3], a "country,language" string.
                selectedLocaleIndex = searchButtonId;
                String localeValue = localeLabels[searchButtonId];
                prefEdit = Prefs.FeatureFlag.RSS_LOCALE.put(activity, localeValue);
                // The value was built as country + "," + language, so the split yields the country
                // in [0] and the language in [1].
                String[] locales = localeValue.split("[,]+");
                Prefs.FeatureFlag.RSS_LOCALE_COUNTRY.put(prefEdit, locales[0]);
                Prefs.FeatureFlag.RSS_LOCALE_LANGUAGE.put(prefEdit, locales[1]);
            }
            prefEdit.apply();
            // Cached formats are dropped so that later formatting picks up the new locale before
            // the list refreshes and the activity restarts.
            Amount.resetFormats();
            adapter.notifyDataSetChanged();
            if (activity != null) {
                activity.restartActivity(false, false);
            }
        }
    }

    @Override
    public void onMenuItem(int menuItemId, String itemKey, MenuItem menuItem) {
        // Ignore any menu items
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the signed_ins layout and its list, laid out vertically.
        View view = inflater.inflate(R.layout.signed_ins_fragment, container, false);
        recyclerView = view.findViewById(R.id.signed_ins_list);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        // Listens on both preference files. onDetach unregisters from the same two.
        Prefs.getPrefs(context).registerOnSharedPreferenceChangeListener(this);
        // The second preference file, from getPrefs(context, true), is watched as well.
        Prefs.getPrefs(context, true).registerOnSharedPreferenceChangeListener(this);
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Unregistering needs a context; when getContext() is null this step is skipped.
        if (getContext() != null) {
            Prefs.getPrefs(getContext()).unregisterOnSharedPreferenceChangeListener(this);
            Prefs.getPrefs(getContext(), true).unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onDetach();
    }

    @Override
    public void onStart() {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        android.os.BaseBundle bundle = getArguments();
        if (activity instanceof PreferencesActivity && bundle != null) {
            // A new adapter is created on every onStart. The locale load starts only when hosted by
            // PreferencesActivity with arguments.
            recyclerView.setAdapter(adapter = new LocaleSettingsAdapter(bundle.getInt("PFA_page")));
            // The activity is the context that loadLocales uses to read the current format and to
            // write the locale preferences.
            startLocaleLoading(activity);
        }
        super.onStart();
    }

    /**
     * When the item is RSS_APPLICATION_THEME_LIGHT and the dark-system flag is set,
     * RSS_APPLICATION_THEME_DARK_SYSTEM is highlighted instead; every other item is passed through
     * unchanged.
     */
    @Override
    boolean highlightPage(int pageNbr, Prefs.FeatureFlag item) {
        // Prefs.FeatureFlag.RSS_APPLICATION_THEME_DARK_SYSTEM is secondary to Prefs.FeatureFlag.RSS_APPLICATION_THEME_LIGHT
        return super.highlightPage(pageNbr,
                                   item != Prefs.FeatureFlag.RSS_APPLICATION_THEME_LIGHT || !Prefs.FeatureFlag.RSS_APPLICATION_THEME_DARK_SYSTEM.isSet(getContext())
                                   ? item : Prefs.FeatureFlag.RSS_APPLICATION_THEME_DARK_SYSTEM);
    }

    // Adapter whose "Locale" row opens the SearchDialog with all the available Locales
    // and whose "Action Buttons" row opens the "Action Buttons" page.
    private class LocaleSettingsAdapter extends PreferenceListAdapter {

        /**
         * pages is the "PFA_page" argument read in onStart.
         */
        LocaleSettingsAdapter(int pages) {
            super((PreferencesActivity) getActivity(), pages, getChoices());
        }

        @Override
        Runnable createAction(Prefs.FeatureFlag item) {
            // Only the locale and action-button rows get their own actions; every other row uses
            // the base action.
            if (item == Prefs.FeatureFlag.RSS_LOCALE) {
                return this::openLocalePage;
            }
            if (item == Prefs.FeatureFlag.RSS_ACTION_BUTTONS) {
                return this::openGeneralPage;
            }
            return super.createAction(item);
        }

        @Override
        boolean isInitiallyChecked(Prefs.FeatureFlag item) {
            if (item == Prefs.FeatureFlag.RSS_LOCALE) {
                // The locale row stays unchecked until the locale list exists; onLocalesLoaded
                // then checks it.
                return availableLocales != null;
            } else if (item == Prefs.FeatureFlag.RSS_APPLICATION_THEME_LIGHT) {
                // While the dark-system theme is set, the light-theme row starts unchecked.
                return !Prefs.FeatureFlag.RSS_APPLICATION_THEME_DARK_SYSTEM.isSet(getContext());
            }
            return super.isInitiallyChecked(item);
        }

        @Override
        String bindSubtitle(Prefs.FeatureFlag which, String defValue) {
            String value;
            switch (which) {
                case RSS_APPLICATION_THEME:
                    // Substitutes the theme value into the "[selected]" placeholder of the
                    // subtitle text.
                    value = getString(R.string.PF_ST_APPLICATION_THEME).replace("[selected]", defValue);
                    break;
                case RSS_LOCALE:
                    if (availableLocales == null) {
                        // No subtitle is shown until the locale list has loaded.
                        value = "";
                    } else {
                        // The subtitle shows 1234 in the current currency format in place of
                        // "[money]".
                        value = getString(R.string.PF_ST_LOCALE).replace("[money]",
                                                                  Amount.getCurrencyFormat(getContext()).format(1234).trim());
                    }
                    break;
                default:
                    return super.bindSubtitle(which, defValue);
            }
            // The subtitle is also stored in the activity's search controller for this category,
            // making it searchable; the default branch returns early and skips this step.
            this.activity.searchController.setItemValue(which, this.category, value);
            return value;
        }

        private void openLocalePage() {
            openSubPage(100);
        }

        private void openGeneralPage() {
            openSubPage(101);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String changedPref) {
        // Nothing is done before onStart has created the adapter.
        if (adapter == null || prefs == null || changedPref == null) {
            return;
        }
        Prefs.FeatureFlag item = Prefs.fromKey(changedPref);
        if (item == null) {
            return;
        }
        PreferencesActivity activity = (PreferencesActivity) getActivity();
        if (activity != null) {
            // Price formats depend on the decimal setting, so the cached formats are reset.
            if (item == Prefs.FeatureFlag.RSS_DECIMAL_PRICES) {
                Amount.resetFormats();
            } else if (item == Prefs.FeatureFlag.RSS_ACTION_BUTTONS) {
                IntentReceiver.scheduleWidgetUpdate(activity);
            } else if (item == Prefs.FeatureFlag.RSS_APPLICATION_THEME || item == Prefs.FeatureFlag.RSS_APPLICATION_THEME_LIGHT
                       || item == Prefs.FeatureFlag.RSS_APPLICATION_THEME_DARK_SYSTEM) {
                IntentReceiver.scheduleWidgetUpdate(activity);
                // Theme colours are reset here and again just before the restart in
                // restartActivity.
                ThemeColors.reset();
                if (item == Prefs.FeatureFlag.RSS_APPLICATION_THEME_DARK_SYSTEM) {
                    // Keeps the light-theme row consistent with the rule used in
                    // isInitiallyChecked.
                    adapter.setChecked(Prefs.FeatureFlag.RSS_APPLICATION_THEME_LIGHT, !Prefs.FeatureFlag.RSS_APPLICATION_THEME_DARK_SYSTEM.isSet(activity));
                }
                if (getView() != null) {
                    // The restart is delayed by 200 ms and skipped when getView() returns null.
                    getView().postDelayed(() -> restartActivity(activity), 200);
                }
            } else if (item == Prefs.FeatureFlag.RSS_STATE_BUTTON_RED_X) {
                activity.restartActivity(false, false);
            } else if (item == Prefs.FeatureFlag.RSS_ENGLISH_UNITS) {
                UnitHelper.clearCache();
            } else if (item == Prefs.FeatureFlag.RSS_HORIZONTAL_SCROLLING) {
                activity.applyScrollSetting(null);
            }
            // Rows whose display depends on the changed flag are rebound; the action-buttons
            // change also triggers this.
            if (Prefs.needsListRefresh(item) || item == Prefs.FeatureFlag.RSS_ACTION_BUTTONS) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The value returned by activity.restartActivity(true, false) is passed to startActivity.
     */
    private static void restartActivity(PreferencesActivity activity) {
        ThemeColors.reset();
        activity.startActivity(activity.restartActivity(true, false));
    }
}
