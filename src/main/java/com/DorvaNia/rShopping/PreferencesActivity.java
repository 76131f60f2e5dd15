package com.DorvaNia.rShopping;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.ArraySet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PreferencesActivity extends AppCompatActivity implements SearchDialog.DialogListener, ConfigurableDialogFragment.DialogListener {

    /**
     * Tab order of the settings pages. An index into this array is the tab and pager position used
     * by selectPage, the saved RSS_SETTINGS_UI_PAGE value and the intent extras in onCreate, so
     * reordering it shifts all of them.
     */
    final static int[] pageIds = {R.string.rss_page_rshoppinglist, R.string.rss_page_shopwith, R.string.rss_page_itemview,
            R.string.rss_page_storelabels, R.string.rss_page_actionbuttons, R.string.rss_page_rssettings, R.string.rss_page_locale};

    /**
     * Static so the code outlives this activity instance. consumeResultCode reads it once and
     * resets it to -1, which means no result is pending.
     */
    private static int pendingResultCode = -1;

    /**
     * Static entry point for the launcher callback; it only forwards the result to the given
     * instance.
     */
    public static void onLauncherResult(PreferencesActivity activity, ActivityResult result) {
        activity.handleLauncherResult(result);
    }

    /**
     * Page fragments currently registered. A fragment added twice is registered with the search
     * controller only once.
     */
    private final Set pageFragments = new ArraySet(PreferencesActivity.pageIds.length);
    private TabLayout tabLayout;
    /**
     * Tab and page waiting to be highlighted once a fragment that can show them registers; -1
     * means nothing is pending.
     */
    private int pendingTab = -1;
    private Prefs.FeatureFlag pendingPage;
    private Intent restartIntent;
    private String selectedPageKey;
    PreferenceSearchController searchController;

    /**
     * Registered as a field initializer so the launcher exists before the activity is started, as
     * the Activity Result API requires.
     */
    final ActivityResultLauncher resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onLauncherResult(this, result));

    @Override // SearchDialogListener
    public int[] getSelectedIndices(int op) { return null; } // Not used here
    /**
     * Shows a text input dialog for a setting that requires free-form entry.
     *
     * @param page the setting to edit
     */
    void showTextDialog(Prefs.FeatureFlag page) {
        // op 2 marks a text entry. The result arrives in onDialogResult(int, boolean,
        // ConfigurableDialogFragment), which reads the page key back from the dialog arguments.
        int op = 2;
        selectedPageKey = page.key;
        final ShortInputDialog inputDialog = ShortInputDialog.newInstance(this, op, page.titleRes, page.hintRes, page.getFloat(this));
        // The key is also stored in the dialog arguments, so the result can still find its page
        // after this activity has been recreated. If the arguments are null, only the field holds
        // the key.
        Bundle args = inputDialog.getArguments();
        if (args != null)
            args.putString("PASS_SPINNER_KEY", selectedPageKey = page.key);
        inputDialog.show(getSupportFragmentManager(), "PreferencesActivity".concat(Integer.toString(op)));
    }
    /**
     * Shows a choice dialog listing all available options for this setting.
     *
     * @param page the setting to edit
     */
    void showChoiceDialog(Prefs.FeatureFlag page) {
        // op 1 routes the selection to onDialogResult(int, int, String), which maps the chosen
        // index to page.values.
        final int op = 1;
        List<String> choices = new ArrayList<>(page.values.length);
        String selectedString = null;
        selectedPageKey = page.key;

        // Entries and page.values are walked in parallel, so entry i stands for values[i]. The
        // string array must not be longer than values.
        String[] entries = getResources().getStringArray(page.entriesRes);
        int i = 0;
        for (String entry : entries) {
            choices.add(entry);
            // Every entry whose value equals the current one overwrites selectedString, so the
            // last match is preselected. If no value matches, nothing is preselected.
            if (page.values[i] == page.getInt(this))
                selectedString = entry;
            ++i;
        }

        final SearchDialog selectionDialog = SearchDialog.newInstanceWithSelection(op,
                SearchViews.SearchScope.ST_PREFERENCES, getString(page.titleRes), choices, selectedString);
        selectionDialog.show(getSupportFragmentManager(), "PreferencesActivity".concat(Integer.toString(op)));
    }

    /**
     * Sets up the popup menu listing all pages, which is opened from the overflow icon.
     */
    private void setupOverflowMenu() {
        View overflowIcon = findViewById(R.id.prefs_overflow_menu);
        // Create a PopupMenu
        final PopupMenu popup = new PopupMenu(this, overflowIcon);

        Menu menu = popup.getMenu();

        // Item IDs and orders are the page indices, so selectTabFromMenu can use the item ID
        // directly as the tab position.
        int i = 0;
        for (i = 0; i < pageIds.length; ++i)
            menu.add(Menu.NONE, i, i, pageIds[i]);

        popup.setOnMenuItemClickListener(item -> selectTabFromMenu(item));

        // Set up the overflow icon's click listener
        overflowIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                popup.show();
            }
        });
    }

    /**
     * Called when the search UI menu item needs to be activated.
     *
     * @param searchMenuItem The menu item for search.
     * @return Returns true.
     */
    private boolean onSearchMenuItem(MenuItem searchMenuItem) {
        return onSearchRequested();
    }

    /**
     * Returns true only when a saved state exists. onCreate then skips its intent-based tab
     * selection.
     */
    private boolean restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            restartIntent = savedInstanceState.getParcelable("PASS_RESTART");
            selectedPageKey = savedInstanceState.getString("PASS_SPINNER_KEY");
            return true;
        }
        return false;
    }

    /**
     * Finds the FeatureFlag page corresponding to the given key string.
     *
     * @param key The key string to match.
     * @return the FeatureFlag page, or {@code null} if not found
     */
    private Prefs.FeatureFlag findPageByKey(String key) {
        if (key != null)
            for (Prefs.FeatureFlag p : Prefs.FeatureFlag.values())
                if (key.equals(p.key))
                    return p;
        return null;
    }

    /**
     * A null launcher starts the intent without waiting for a result. The restart intent gets the
     * reversed animation; any other intent slides in from the right. If no activity handles the
     * intent, nothing is started and no animation is set.
     */
    private void launchIntent(Intent intent, ActivityResultLauncher resultLauncher) {
        try {
            if (resultLauncher != null)
                resultLauncher.launch(intent);
            else
                super.startActivity(intent);
            if (intent == restartIntent)
                overridePendingTransition(R.anim.show_page, R.anim.hide_page);  // reversed transition animation
            else
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } catch (ActivityNotFoundException ignore) {
        }
    }

    /**
     * Called when a tab is selected from the overflow menu.
     *
     * @param item The selected menu item.
     * @return true if the item was handled.
     */
    private boolean selectTabFromMenu(MenuItem item) {
        // The item ID is the page index assigned in setupOverflowMenu.
        tabLayout.selectTab(tabLayout.getTabAt(item.getItemId()));
        return true;
    }

    /**
     * Handles the result from an account-selection intent launch.
     *
     * @param result the result of activity launched to add an account
     */
    private void handleLauncherResult(ActivityResult result) {
        Context context = getApplicationContext();
        Prefs.FeatureFlag featureFlag = Prefs.FeatureFlag.RSS_SW_ENABLED;
        // On success, 4398 becomes this activity's result and is also kept for consumeResultCode.
        if (FirebaseAccountManager.handleSignInResult(this, result.getResultCode(), result.getData())) {
            setResultCode(4398);
            ShopWithApplication.getRepository().initBilling();
        } else {
            featureFlag.put(context, false).commit();  // shop-with turns itself off if failed
        }
    }

    private static class SettingsPagerAdapter extends FragmentStateAdapter {
        SettingsPagerAdapter(FragmentManager fm, Lifecycle lifecycle) {
            super(fm, lifecycle);
        }

        @Override
        public Fragment createFragment(int position) {
            // The fragment is chosen by the title resource stored at this position in pageIds, not
            // by the position number itself.
            final int tabTitle = PreferencesActivity.pageIds[position];

            return tabTitle == R.string.rss_page_rshoppinglist ? new AboutFragment(position) :
                    tabTitle == R.string.rss_page_shopwith ? new ShopWithPreferencesFragment(position) :
                            tabTitle == R.string.rss_page_rssettings ? new RssSettingsFragment(position) :
                                    tabTitle == R.string.rss_page_itemview ? new ActionButtonsPreferencesFragment(position, false) :
                                            tabTitle == R.string.rss_page_storelabels ? new PreferencePageFragment(position) :
                                                    tabTitle == R.string.rss_page_actionbuttons ? new ActionButtonsPreferencesFragment(position, true) :
                                                            new LocaleSettingsFragment(position);
        }

        @Override
        public int getItemCount() { return PreferencesActivity.pageIds.length; }
    }

    @Override // SearchDialogListener
    public boolean matchesFilter(int op, DatabaseSession session, String key, CharSequence filter, StringMatcher.MatchPredicate matchPredicate) { return false; } // does nothing here

    @Override // SearchDialogListener
    public void onMenuItem(int op, String key, MenuItem item) { } // does nothing here

    @Override // SearchDialogListener
    public String getLabel(int op, DatabaseSession session, String key, CharSequence filter) { return null; } // does nothing here

    /**
     * Every new tab first gets the unselected style through onTabUnselected, the deselect callback defined in
     * onCreate, before its title is set.
     */
    private static void configureTab(TabLayout.OnTabSelectedListener tabListener, TabLayout.Tab tab, int position) {
        tab.setCustomView(R.layout.page_tab_indicator);
        tabListener.onTabUnselected(tab);

        tab.setText(PreferencesActivity.pageIds[position]);
    }

    /**
     * Reads and clears in one step, so each code is returned only once; -1 when none is pending.
     */
    static int consumeResultCode() {
        final int ret = pendingResultCode;
        pendingResultCode = -1;
        return ret;
    }

    /**
     * The reversed animation is applied right after finish() so that it covers this exit
     * transition.
     */
    private void finishWithAnimation() {
        finish();
        // Apply the custom exit animation
        overridePendingTransition(R.anim.show_page, R.anim.hide_page);  // reversed transition animation
    }

    /**
     * Interface called from dialogs, initiated by calls to showChoiceDialog().
     *
     * @param op        An operation ID, previously passed to the dialog.
     * @param which     The selected item index/position, -1 if none.
     * @param itemLabel The label string of selected item,
     *                  {@code null} if nothing was selected.
     */
    @Override
    public void onDialogResult(int op, int which, String itemLabel) {
        // Dismissals without a choice change nothing.
        if (itemLabel != null && which != -1) {
            // A new option has been selected from one of the dialogs.
            // Therefore, write the new preference value to shared prefs.
            if (op == 1) {
                // selectedPageKey was set by showChoiceDialog, or restored after recreation, and
                // identifies the page being edited.
                Prefs.FeatureFlag page = findPageByKey(selectedPageKey);
                // Ignores an index beyond the values array, for example when the entries array has
                // more items than values.
                if (page != null && page.values != null && which < page.values.length) {
                    final int newValue = page.values[which];
                    // Stored as the decimal string of the int value, e.g. 3 is written as "3".
                    page.put(this, Integer.toString(newValue)).apply();
                }
            } else if (op == 3) {
                ViewPager2 tabPager = findViewById(R.id.prefs_pager);
                tabPager.setCurrentItem(which);
            }
        }
    }

    // Unused abstract methods from SearchDialogListener:
    @Override // overriding abstract Searcher method
    public void onDialogDismissed(int op) { }

    /**
     * Negative page numbers are ignored. Only the first registration of a fragment adds its
     * choices to the search and may consume the pending highlight. The pending tab stays set until
     * some fragment accepts it.
     */
    void registerFragment(int page, PagedPreferenceFragment fragment) {
        if (page > -1)
            if (pageFragments.add(fragment)) {
                searchController.registerItems(page, fragment.getChoices());
                if (pendingTab != -1)  // switch pages?
                    if (fragment.highlightPage(pendingTab, pendingPage)) {  // attempt to switch pages
                        pendingTab = -1;
                        pendingPage = null;
                    }
            }
    }

    void unregisterFragment(PagedPreferenceFragment fragment) {
        pageFragments.remove(fragment);
    }

    /**
     * Enables or disables user input scrolling based on the preference setting.
     *
     * @param tabPager the tab-pager used to page through all settings pages
     *                 {@code null} to obtain it from the current view tree (for initial set up)
     */
    void applyScrollSetting(ViewPager2 tabPager) {
        // With null the pager is looked up; if the layout has none, nothing changes.
        if (tabPager == null)
            tabPager = findViewById(R.id.prefs_pager);
        if (tabPager != null)
            tabPager.setUserInputEnabled(Prefs.FeatureFlag.RSS_HORIZONTAL_SCROLLING.isEnabled(this));
    }

    /**
     * Builds the intent that is started once this activity finishes, and optionally
     * saves the current page, starts that intent at once and kills the process.
     *
     * @param returnHere {@code true} to pass an intent for this activity on to the restart intent
     * @param killMe     {@code true} to start the intent now and kill this process.
     * @return the restart intent
     */
    Intent restartActivity(boolean returnHere, boolean killMe) {
        // With returnHere, the restart intent carries an intent that leads back to this activity.
        restartIntent = StoreLabelChoose.createRestartIntent(this, null, returnHere ? new Intent(getApplicationContext(), getClass()) : null);

        // The page is saved and the flag cleared before the process is killed, because nothing
        // after killProcess runs and onPause never gets to save the page.
        if (killMe) {
            savePageSelection();
            PreferenceStore.setFlag(false);
            // Restart, then kill this process
            startActivity(restartIntent);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        // Without killMe the intent is only stored; onPause starts it when this activity finishes.
        return restartIntent;
    }

    /**
     * Kept statically for consumeResultCode and also set as the Activity result.
     */
    void setResultCode(int resultCode) {
        pendingResultCode = resultCode;
        setResult(resultCode);
    }

    /**
     * Offers the highlight to every registered fragment until one accepts it. If none accepts, or
     * the tabs are not set up yet, the request is stored for registerFragment to retry as more
     * fragments register.
     */
    void selectPage(int tab, Prefs.FeatureFlag page) {
        boolean allowed = false;
        if (tabLayout != null) {
            tabLayout.selectTab(tabLayout.getTabAt(tab));  // switch page
            for (Iterator iterator = pageFragments.iterator(); iterator.hasNext(); ) {
                PagedPreferenceFragment fragment = (PagedPreferenceFragment) iterator.next();
                if (!allowed)
                    allowed = fragment.highlightPage(tab, page);
            }
            if (allowed)
                return;
        }

        pendingTab = tab;  // attempt to switch pages later
        pendingPage = page;
    }

    private void savePageSelection() {
        ViewPager2 tabPager = findViewById(R.id.prefs_pager);
        // Stores the current pager index so the next onCreate opens on the same page.
        Prefs.FeatureFlag.RSS_SETTINGS_UI_PAGE.put(this, tabPager.getCurrentItem()).apply();
    }

    @Override // overriding Activity method
    protected void onCreate(Bundle savedInstanceState) {
        final ThemeColors colors = ThemeColors.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_page_preferences);
        Toolbar toolbar = findViewById(R.id.prefs_toolbar);
        toolbar.setTitleTextColor(colors.primaryTextColor);
        toolbar.setSubtitleTextColor(colors.secondaryTextColor);

        String title = getString(R.string.rss_mi_preferences);
        toolbar.setTitle(title);
        toolbar.setSubtitle(Prefs.getListName(this, null));

        searchController = new PreferenceSearchController(this, findViewById(R.id.search_overlay),
                findViewById(R.id.search_box), savedInstanceState);

        Menu menu = toolbar.getMenu();
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.pref_menu, menu);

        // Find and set up the search menu item
        MenuItem searchMenuItem = menu.findItem(R.id.app_bar_search);
        searchMenuItem.setOnMenuItemClickListener(menuItem -> onSearchMenuItem(menuItem));

        // Set up the navigation icon's click listener
        toolbar.setNavigationOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                finishWithAnimation();
            }
        });

        ViewPager2 tabPager = findViewById(R.id.prefs_pager);
        FragmentManager fragmentManager = getSupportFragmentManager();
        tabPager.setAdapter(new SettingsPagerAdapter(fragmentManager, getLifecycle()));

        tabLayout = findViewById(R.id.prefs_tabs);
        tabLayout.setSelectedTabIndicatorColor(colors.primaryTextColor);
        tabLayout.removeAllTabs();
        TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) { }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { // "deselect"
                applyTabStyle(colors, tab.getCustomView(), false);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) { // "select"
                applyTabStyle(colors, tab.getCustomView(), true);
            }

            void applyTabStyle(ThemeColors colors, View tabView, boolean isSelected) {
                if (tabView == null)
                    return;
                TextView tab_text = tabView.findViewById(android.R.id.text1);
                if (tab_text == null)
                    return;
                if (isSelected) {
                    tab_text.setTypeface(null, Typeface.BOLD);
                    tab_text.setTextColor(colors.primaryTextColor);
                } else {
                    tab_text.setTypeface(null, Typeface.NORMAL);
                    tab_text.setTextColor(colors.secondaryTextColor);
                }
            }
        };
        tabLayout.addOnTabSelectedListener(tabListener);

        new TabLayoutMediator(tabLayout, tabPager, (tab, position) -> configureTab(tabListener, tab, position)).attach();
        // The limit equals the page count, so once a page is created it is never dropped while
        // this activity lives.
        tabPager.setOffscreenPageLimit(pageIds.length);
        applyScrollSetting(tabPager);

        // Initial page selection only happens on a fresh start; with saved state the intent extras
        // are not applied again.
        if (!restoreState(savedInstanceState)) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            if (extras == null)
                extras = new Bundle();

            // Starts from the last saved page, which the extras may override. The store-label and
            // items extras apply only when the saved page is one of those listed. For example, a
            // saved tab 4 with PA_EXTRA_STORE_LABEL_PAGE stays on tab 4.
            int tab = Prefs.FeatureFlag.RSS_SETTINGS_UI_PAGE.getInt(this);
            if (extras.getBoolean("PA_EXTRA_ABOUT_PAGE")) {
                tab = 0;
                // The about page also asks for RSS_ABOUT_RSHOPPING_LIST to be highlighted; if no
                // fragment can do it yet, the request stays pending.
                selectPage(tab, Prefs.FeatureFlag.RSS_ABOUT_RSHOPPING_LIST);
            }
            else if (extras.getBoolean("PA_EXTRA_SHOP_WITH_PAGE"))
                tab = 1;
            else if (extras.getBoolean("PA_EXTRA_STORE_LABEL_PAGE") && (tab == 0 || tab == 5 || tab == 6))
                tab = 3;
            else if (extras.getBoolean("PA_EXTRA_ITEMS_PAGE") && (tab == 0 || tab == 1 || tab == 3 || tab == 4))
                tab = 5;
            tabPager.setCurrentItem(tab);
        }
        setupOverflowMenu();

        getOnBackPressedDispatcher().addCallback(this, searchController);
    }

    @Override // overriding Activity method
    protected void onSaveInstanceState(Bundle outState) {
        // Both values are read back by restoreState, from onCreate as well as from
        // onRestoreInstanceState.
        if (restartIntent != null)
            outState.putParcelable("PASS_RESTART", restartIntent);
        if (selectedPageKey != null)
            outState.putString("PASS_SPINNER_KEY", selectedPageKey);
        super.onSaveInstanceState(outState);
    }

    @Override // overriding Activity method
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreState(savedInstanceState);
    }

    @Override // overriding Activity method
    public void finish() {
        Prefs.FeatureFlag flag = Prefs.FeatureFlag.RSS_SW_ENABLED;
        if (flag.isEnabled(this) && !Prefs.FeatureFlag.RSS_SW_ACCOUNT.isSet(this))
            flag.put(this, false).apply();
        // The keyboard is hidden before super.finish(), while the focused view is still attached.
        KeyboardUtils.hideKeyboard(this, getCurrentFocus());
        super.finish();
    }

    @Override // overriding Activity method
    protected void onResume() {
        // Marked busy only while this activity is in the foreground; onPause clears the mark.
        ShortcutRefresher.markBusy(this, true);
        super.onResume();
    }

    @Override // overriding Activity method
    protected void onPause() {
        ShortcutRefresher.markBusy(this, false);
        // Only when leaving for good: the page is saved and the restart intent is started through
        // launchIntent, which gives it the reversed animation.
        if (isFinishing()) {
            savePageSelection();
            if (restartIntent != null)
                startActivity(restartIntent);
        }

        super.onPause();
    }

    @Override // overriding Activity method
    public boolean onSearchRequested() {
        SearchViews.toggleExclusive(searchController, null);
        return true;
    }

    /**
     * All starts go through launchIntent, so a missing target is ignored instead of thrown and
     * every start gets a transition.
     */
    @Override // overriding Activity method
    public void startActivity(Intent intent) {
        launchIntent(intent, null);
    }

    @Override // ConfigurableDialogFragment.DialogListener
    public void onDialogResult(int op, boolean listLike, ConfigurableDialogFragment dialog) {
        Bundle args = dialog.getArguments();
        if (args == null)
            return;
        // The page key comes from the dialog arguments set in showTextDialog, not from
        // selectedPageKey.
        Prefs.FeatureFlag page = findPageByKey(args.getString("PASS_SPINNER_KEY"));
        if (page != null)
            if (listLike) {
                // Only op 2 text results are stored; the text is read through Amount and its
                // string form is saved.
                if (op == 2) {
                    AutoCompleteTextView textView = dialog.getEditText();
                    Amount quantity = new Amount(this, textView);
                    page.put(this, quantity.toString()).apply();
                }
            }
    }
}
