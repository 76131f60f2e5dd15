/*
 * Robolectric UI tests of PreferencesActivity, run on a tall screen so every settings row is laid
 * out. The open helpers build the activity from an intent extra, run it to resumed and drain the
 * main looper. Pages are then found by their ViewPager2 fragment tag, rows by their FeatureFlag,
 * and tapRow clicks a row and lets posted work run. The tests cover which tab each caller's extra
 * opens and how a saved page interacts with the store-label extra. They also cover Shop With being
 * switched off on leaving, checkbox, choice and text rows writing their preferences, and a theme
 * choice restarting through StoreLabelChoose. Search is tested for finding a row and switching to
 * its page, and the About rows for opening their dialogs and sharing.
 */
package com.DorvaNia.rShopping;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Settings screen: PreferencesActivity opened with the extras its callers put. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class SettingsTest {

    /**
     * Application context, used to build intents and to read preferences outside any activity.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start, resume and visible; idling the looper runs
     * the work they posted, so the pages exist before any assertion.
     */
    private static PreferencesActivity open(Intent intent) {
        PreferencesActivity a = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * Each caller extra is a boolean set to true.
     */
    private PreferencesActivity open(String extra) {
        return open(new Intent(app, PreferencesActivity.class).putExtra(extra, true));
    }

    private static int currentTab(PreferencesActivity a) {
        return ((ViewPager2) a.findViewById(R.id.prefs_pager)).getCurrentItem();
    }

    /**
     * FragmentStateAdapter tags each page "f" plus its item id, which by default is the position.
     */
    private static Fragment page(PreferencesActivity a, int position) {
        return a.getSupportFragmentManager().findFragmentByTag("f" + position);
    }

    private static void later(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
    }

    /** The row of a flag on a page (the tall screen lays out every row). */
    private static SettingViewHolder row(PreferencesActivity a, int tab, Prefs.FeatureFlag flag) {
        // Only laid-out children are scanned, so a row scrolled off screen would hit the
        // AssertionError; the tall qualifier keeps every row bound.
        RecyclerView rv = ((PagedPreferenceFragment) page(a, tab)).recyclerView;
        for (int i = 0; i < rv.getChildCount(); i++) {
            SettingViewHolder h = (SettingViewHolder) rv.getChildViewHolder(rv.getChildAt(i));
            if (h.getItem() == flag)
                return h;
        }
        throw new AssertionError(flag + " has no row on tab " + tab);
    }

    private static void tapRow(PreferencesActivity a, int tab, Prefs.FeatureFlag flag) {
        // The click goes to the SettingsLayout view inside the row; the 200 ms wait lets delayed
        // work from the click run.
        row(a, tab, flag).itemView.findViewById(R.id.SettingsLayout).performClick();
        later(200);
    }

    @Test
    public void callersOpenTheirPagesAndEachTabShowsTheFragmentOfItsTitle() {
        Class<?>[] byTitle = new Class<?>[7];
        PreferencesActivity a = open("PA_EXTRA_ABOUT_PAGE");
        assertEquals(0, currentTab(a));
        TabLayout tabs = a.findViewById(R.id.prefs_tabs);
        // Each tab's fragment is checked by its title rather than its position, so the checks hold
        // for any order of pageIds.
        for (int i = 0; i < PreferencesActivity.pageIds.length; i++) {
            assertEquals(a.getString(PreferencesActivity.pageIds[i]), tabs.getTabAt(i).getText().toString());
            int title = PreferencesActivity.pageIds[i];
            Fragment f = page(a, i);
            assertNotNull("tab " + i, f);
            if (title == R.string.rss_page_rshoppinglist) assertTrue(f instanceof AboutFragment);
            if (title == R.string.rss_page_shopwith) assertTrue(f instanceof ShopWithPreferencesFragment);
            if (title == R.string.rss_page_storelabels) assertTrue(f instanceof PreferencePageFragment);
            if (title == R.string.rss_page_rssettings) assertTrue(f instanceof RssSettingsFragment);
            if (title == R.string.rss_page_locale) assertTrue(f instanceof LocaleSettingsFragment);
            // Two tabs share ActionButtonsPreferencesFragment; only the PFA_ForStores argument
            // tells the store tab from the item-view tab.
            if (title == R.string.rss_page_actionbuttons)
                assertTrue(f instanceof ActionButtonsPreferencesFragment && f.getArguments().getBoolean("PFA_ForStores"));
            if (title == R.string.rss_page_itemview)
                assertTrue(f instanceof ActionButtonsPreferencesFragment && !f.getArguments().getBoolean("PFA_ForStores"));
        }
        // Shop With opens tab 1, store labels tab 3 and items tab 5.
        assertEquals(1, currentTab(open("PA_EXTRA_SHOP_WITH_PAGE")));
        assertEquals(3, currentTab(open("PA_EXTRA_STORE_LABEL_PAGE")));
        assertEquals(5, currentTab(open("PA_EXTRA_ITEMS_PAGE")));
    }

    @Test
    public void storeLabelExtraKeepsASavedPageThatAlreadyFits() {
        // Leaving the screen saves its page; the store-label extra then only moves off pages 0, 5 and 6.
        ActivityController<PreferencesActivity> c = Robolectric.buildActivity(PreferencesActivity.class,
                new Intent(app, PreferencesActivity.class).putExtra("PA_EXTRA_SHOP_WITH_PAGE", true)).setup();
        c.get().finish();
        // Destroying the activity stores its current page, 1, in RSS_SETTINGS_UI_PAGE.
        c.pause().stop().destroy();
        assertEquals(1, Prefs.FeatureFlag.RSS_SETTINGS_UI_PAGE.getInt(app));
        // Page 1 is not 0, 5 or 6, so the store-label extra keeps it instead of moving to tab 3.
        assertEquals(1, currentTab(open("PA_EXTRA_STORE_LABEL_PAGE")));
    }

    @Test
    public void leavingWithShopWithOnButNoAccountTurnsItOff() {
        // The test sets up no account, so finishing the Shop With page clears the flag.
        Prefs.FeatureFlag.RSS_SW_ENABLED.put(app, true).commit();
        open("PA_EXTRA_SHOP_WITH_PAGE").finish();
        assertFalse(Prefs.FeatureFlag.RSS_SW_ENABLED.isEnabled(app));
    }

    @Test
    public void checkboxRowWritesItsFlagAndHidesTheRowThatDependsOnIt() {
        PreferencesActivity a = open("PA_EXTRA_ITEMS_PAGE");
        // Touch-to-edit starts off; one tap turns it on.
        assertFalse(Prefs.FeatureFlag.RSS_ITEM_TOUCH_TO_EDIT.isEnabled(a));
        tapRow(a, 5, Prefs.FeatureFlag.RSS_ITEM_TOUCH_TO_EDIT);
        assertTrue(Prefs.FeatureFlag.RSS_ITEM_TOUCH_TO_EDIT.isEnabled(a));

        RecyclerView rv = ((PagedPreferenceFragment) page(a, 5)).recyclerView;
        // The count is taken with touch-to-edit on; turning info buttons off must drop exactly one
        // row, the one that depends on it.
        int rows = rv.getAdapter().getItemCount();
        tapRow(a, 5, Prefs.FeatureFlag.RSS_INFO_BUTTONS_ITEM);
        assertFalse(Prefs.FeatureFlag.RSS_INFO_BUTTONS_ITEM.isEnabled(a));
        assertEquals(rows - 1, rv.getAdapter().getItemCount());
    }

    @Test
    public void choiceRowWritesTheChosenValueAsADecimalString() {
        PreferencesActivity a = open("PA_EXTRA_ITEMS_PAGE");
        Prefs.FeatureFlag flag = Prefs.FeatureFlag.RSS_ITEM_NAME_SIZE;
        tapRow(a, 5, flag);
        // The choice dialog is found under the tag "PreferencesActivity1" and lists one row per
        // entry of entriesRes.
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("PreferencesActivity1");
        assertTrue(d instanceof SearchDialog);
        RecyclerView list = d.getView().findViewById(R.id.list_view);
        String[] entries = a.getResources().getStringArray(flag.entriesRes);
        assertEquals(entries.length, list.getAdapter().getItemCount());
        // Picking the last entry must store values[last] as its decimal string, which getInt
        // parses back.
        list.getChildAt(entries.length - 1).performClick();
        later(200);
        assertEquals(Integer.toString(flag.values[entries.length - 1]),
                Prefs.getPrefs(a).getString(flag.key, null));
        assertEquals(flag.values[entries.length - 1], flag.getInt(a));
    }

    @Test
    public void themeChoiceRestartsTheAppAndComesBackToSettings() {
        PreferencesActivity a = open("PA_EXTRA_ITEMS_PAGE");
        // Drains the activities started during setup, so the next one read is the restart.
        while (org.robolectric.Shadows.shadowOf(a).getNextStartedActivity() != null) { }
        tapRow(a, 6, Prefs.FeatureFlag.RSS_APPLICATION_THEME);
        SearchDialog d = (SearchDialog) a.getSupportFragmentManager().findFragmentByTag("PreferencesActivity1");
        RecyclerView list = d.getView().findViewById(R.id.list_view);
        list.getChildAt(1).performClick();
        // 500 ms lets the posted restart run.
        later(500);
        assertEquals(Prefs.FeatureFlag.RSS_APPLICATION_THEME.values[1], Prefs.FeatureFlag.RSS_APPLICATION_THEME.getInt(a));
        Intent restart = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
        // The restart goes through StoreLabelChoose, which carries an intent back to
        // PreferencesActivity in "slci_start_activity".
        assertEquals(StoreLabelChoose.class.getName(), restart.getComponent().getClassName());
        Intent back = restart.getParcelableExtra("slci_start_activity");
        assertEquals(PreferencesActivity.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void textRowStoresTheNumberAndAnUnreadableNumberAsZero() {
        PreferencesActivity a = open("PA_EXTRA_ITEMS_PAGE");
        Prefs.FeatureFlag flag = Prefs.FeatureFlag.RSS_TAX_PERCENTAGE;
        // "7,5" is read as 7.5, so a comma counts as the decimal separator; "1.2.3" cannot be
        // parsed and is stored as 0.
        assertEquals(7.5f, enterNumber(a, flag, "7,5"), 0f);
        assertEquals(0f, enterNumber(a, flag, "1.2.3"), 0f);
    }

    private static float enterNumber(PreferencesActivity a, Prefs.FeatureFlag flag, String text) {
        tapRow(a, 6, flag);
        // The text dialog sits under the tag "PreferencesActivity2"; IME DONE submits it, and
        // after 300 ms it must be gone.
        ConfigurableDialogFragment d = (ConfigurableDialogFragment) a.getSupportFragmentManager().findFragmentByTag("PreferencesActivity2");
        assertTrue(d instanceof ShortInputDialog);
        EditText edit = d.getEditText();
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        later(300);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("PreferencesActivity2"));
        return flag.getFloat(a);
    }

    @Test
    public void taxRowsShowNoPlaceholderTheyNeverFill() {
        // As the launcher's Settings entry opens the screen; the tax rows are on the last tab.
        PreferencesActivity a = open("PA_EXTRA_STORE_LABEL_PAGE");
        for (Prefs.FeatureFlag tax : new Prefs.FeatureFlag[]{Prefs.FeatureFlag.RSS_TAX_PERCENTAGE,
                Prefs.FeatureFlag.RSS_TAX_PERCENTAGE_BASE}) {
            // The subtitle must be exactly the uncheckedTitle string, with no "[" token left to
            // fill.
            String summary = ((android.widget.TextView) row(a, 6, tax).itemView.findViewById(R.id.Setting_Subtitle))
                    .getText().toString();
            assertEquals(a.getString(tax.uncheckedTitle), summary);
            assertFalse(summary, summary.contains("["));
        }
    }

    @Test
    public void searchFindsARowAndOpensItsPage() {
        PreferencesActivity a = open("PA_EXTRA_ITEMS_PAGE");
        a.onSearchRequested();
        later(100);
        EditText query = a.findViewById(R.id.top_search_text);
        query.setText(a.getString(Prefs.FeatureFlag.RSS_TAX_PERCENTAGE_BASE.titleRes));
        RecyclerView results = a.findViewById(R.id.search_list);
        // Filtering completes after the text change, so this polls up to 100 times 20 ms, 2 s in
        // all, for results.
        for (int i = 0; i < 100 && results.getChildCount() == 0; i++)
            later(20);
        // The tax-base title must match exactly one row.
        assertEquals(1, results.getAdapter().getItemCount());
        results.getChildAt(0).findViewById(R.id.CIPVH_MAIN_BGND).performClick();
        // 1500 ms lets the page switch finish before the tab is checked.
        later(1500);
        assertEquals(6, currentTab(a));
        // The query stays remembered for the scope (and would filter the next choice dialog).
        a.searchController.clearStickyText();
    }

    /** The scanner row found from the About page, its own page not yet shown, shows no [token]. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void searchShowsTheScannerRowWithoutPlaceholder() {
        // Starting from About means the scanner row's page has not been built when search runs.
        PreferencesActivity a = open("PA_EXTRA_ABOUT_PAGE");
        a.onSearchRequested();
        later(100);
        ((EditText) a.findViewById(R.id.top_search_text)).setText(a.getString(Prefs.FeatureFlag.RSS_BARCODE_SCANNER_NAME.titleRes));
        RecyclerView results = a.findViewById(R.id.search_list);
        for (int i = 0; i < 100 && results.getChildCount() == 0; i++)
            later(20);
        // The first result's detail text must be filled in and contain no "[" placeholder.
        String detail = ((android.widget.TextView) results.getChildAt(0).findViewById(R.id.CIPVH_DETAIL_TEXT)).getText().toString();
        assertFalse(detail, detail.isEmpty() || detail.contains("["));
        a.searchController.clearStickyText();
    }

    @Test
    public void aboutRowsOpenTheWelcomeTextAndFeedback() {
        PreferencesActivity a = open("PA_EXTRA_ABOUT_PAGE");
        Fragment about = page(a, 0);
        // The About page shows its dialogs in its child fragment manager: the welcome text under
        // "About1" and feedback under "About4".
        tapRow(a, 0, Prefs.FeatureFlag.RSS_WELCOME_MESSAGE);
        assertTrue(about.getChildFragmentManager().findFragmentByTag("About1") instanceof MessageDialogFragment);
        tapRow(a, 0, Prefs.FeatureFlag.RSS_ABOUT_RSHOPPING_LIST);
        assertTrue(about.getChildFragmentManager().findFragmentByTag("About4") instanceof FeedbackFragment);
    }

    /** "Tell a friend" opens the feedback page, whose share button shares the page's text. */
    @Test
    public void tellAFriendSharesATextMessage() {
        PreferencesActivity a = open("PA_EXTRA_ABOUT_PAGE");
        tapRow(a, 0, Prefs.FeatureFlag.RSS_EVANGELIZE);
        Fragment feedback = page(a, 0).getChildFragmentManager().findFragmentByTag("About4");
        feedback.requireView().findViewById(R.id.PrimaryButton).performClick();
        // The started activity is a chooser; the share intent itself is its EXTRA_INTENT, whose
        // text must equal feedback_share_text.
        Intent share = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.feedback_share_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
