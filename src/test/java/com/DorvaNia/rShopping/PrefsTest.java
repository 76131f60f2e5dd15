/*
 * Robolectric tests of Prefs. They check that defaults hold until a value is written, and that
 * values written through FeatureFlag editors and committed read back. A choice is stored as a
 * decimal string and parsed back to an int. Per-list settings are kept under the database UUID
 * chosen by setDatabaseUuid, while app-wide settings ignore it. A list's settings can be copied
 * into a SQLite file and restored under another UUID.
 */
package com.DorvaNia.rShopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    /**
     * Robolectric gives each test a fresh application, so preferences written in one test are not
     * seen by the next.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Two distinct UUID-shaped keys stand for two lists.
     */
    private static final String LIST_A = "11111111-1111-1111-1111-111111111111";
    private static final String LIST_B = "22222222-2222-2222-2222-222222222222";

    @Before
    public void bindApplication() {
        // setDatabaseUuid writes through the application that Prefs last saw.
        Prefs.getPrefs(context);
    }

    @Test
    public void defaultsApplyUntilWritten() {
        // New items start as needed (the upgrade in ShoppingDatabaseHelper maps the old 2 to 1).
        assertEquals(1, Prefs.FeatureFlag.RSS_NEW_ITEMS.getInt(context));
        // Only getPrefs has run, so no UUID has been set yet and the default one is returned.
        assertEquals(Prefs.DEFAULT_UUID, Prefs.FeatureFlag.RSS_DB_UUID.getString(context));
        assertFalse(Prefs.FeatureFlag.RSS_SW_ENABLED.isEnabled(context));
    }

    @Test
    public void writtenValueIsReadBack() {
        // commit writes synchronously, so the reads below already see the values.
        Prefs.FeatureFlag.RSS_LABEL_ID.put(context, 12L).commit();
        Prefs.FeatureFlag.RSS_SW_ENABLED.put(context, true).commit();
        assertEquals(12L, Prefs.FeatureFlag.RSS_LABEL_ID.getLong(context));
        assertTrue(Prefs.FeatureFlag.RSS_SW_ENABLED.isEnabled(context));
    }

    @Test
    public void choiceIsStoredAsDecimalString() {
        Prefs.FeatureFlag.RSS_APPLICATION_THEME.put(context, 3).commit();
        // Reads the raw preference by key: the int 3 is held as the string "3", and getInt parses
        // it back.
        assertEquals("3", Prefs.getPrefs(context, true).getString("ApplicationTheme", null));
        assertEquals(3, Prefs.FeatureFlag.RSS_APPLICATION_THEME.getInt(context));
    }

    @Test
    public void listSettingsStayWithTheirList() {
        // From here on, per-list writes go to the store of LIST_A.
        Prefs.setDatabaseUuid(LIST_A);
        Prefs.FeatureFlag.RSS_DB_NAME.put(context, "Groceries").commit();
        Prefs.FeatureFlag.RSS_HAPTIC_FEEDBACK.put(context, false).commit();

        Prefs.setDatabaseUuid(LIST_B);
        // LIST_B has no name, so getString gives "" and getListName falls back to the unnamed-list
        // string.
        assertEquals("", Prefs.FeatureFlag.RSS_DB_NAME.getString(context));
        assertEquals(context.getString(R.string.pref_unnamed_list_name), Prefs.getListName(context, null));
        // App-wide settings follow no list.
        assertFalse(Prefs.FeatureFlag.RSS_HAPTIC_FEEDBACK.isEnabled(context));
        // The list name lives only in the list's own store, never in the app-wide preferences.
        assertFalse(Prefs.getPrefs(context).contains("DatabaseName"));

        Prefs.setDatabaseUuid(LIST_A);
        assertEquals("Groceries", Prefs.getListName(context, null));
    }

    @Test
    public void listSettingsTravelInsideTheDatabase() {
        // openEditor writes straight into LIST_A's store without changing the current UUID.
        Prefs.openEditor(context, LIST_A).putString("DatabaseName", "Hardware").commit();
        Prefs.FeatureFlag.RSS_APPLICATION_THEME.put(Prefs.openEditor(context, LIST_A), 5).commit();
        File file = new File(context.getCacheDir(), "copy.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Writes LIST_A's settings and its UUID into the database; readStoreUuid then finds LIST_A
        // there.
        Prefs.copyStoreSettings(context, db, LIST_A);

        assertEquals(LIST_A, Prefs.readStoreUuid(db, null));
        Prefs.restoreDatabaseSettings(context, db, LIST_B);
        // The entry read back keeps the stored UUID (LIST_A) as sortKey and the list name as
        // group, even though the settings were restored under LIST_B.
        FileEntry entry = Prefs.readFileEntry(context, null, file, db, false);
        db.close();
        assertEquals("Hardware", Prefs.getListName(context, LIST_B));
        assertEquals(5, Prefs.FeatureFlag.RSS_APPLICATION_THEME.getInt(Prefs.forUuid(context, LIST_B)));
        assertEquals(LIST_A, entry.sortKey);
        assertEquals("Hardware", entry.group);
    }
}
