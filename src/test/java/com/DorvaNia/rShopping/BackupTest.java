/*
 * Robolectric tests of backup and restore of shopping lists. BackupRestoreActivity is opened from
 * the launcher's menu, from a share intent or from its own factory intent, then driven through its
 * numbered dialogs, tagged BackupRestoreDialog plus an id. Background copies and restores are
 * awaited by polling the dialog with real sleeps and looper idling. Outcomes are checked by
 * counting rows of the item table in the list's database, found through the RSS_DB_UUID setting.
 * The last test calls the backup agent's onBackup and onRestore directly.
 */
package com.DorvaNia.rShopping;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Backup and restore of lists: BackupRestoreActivity opened as the app opens it, and the backup agent. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** The app collects its storage folders once a process; each Robolectric test has new ones. */
    @Before
    public void forgetStorageFoldersOfEarlierTests() throws Exception {
        // Reflection clears ShopImageStore's static storageDirs so the folders of this test's new
        // environment are collected again.
        java.lang.reflect.Field dirs = ShopImageStore.class.getDeclaredField("storageDirs");
        dirs.setAccessible(true);
        dirs.set(null, null);
    }

    private static void later(long ms) {
        // First runs work due within ms of simulated time, then anything still runnable now.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
    }

    /** Starts the launcher (which makes the default list) and opens backup/restore from its menu. */
    private BackupRestoreActivity openFromLauncher() {
        ActivityController<StoreLabelChoose> launcher = startLauncher();
        // The menu click only records a start intent, which is checked here and then opened by
        // hand.
        shadowOf(launcher.get()).clickMenuItem(R.id.li_restore_start_menu_item);
        Intent started = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(BackupRestoreActivity.class.getName(), started.getComponent().getClassName());
        // As Android does, the launcher goes to the background under the screen it starts.
        launcher.pause().stop();
        return open(started);
    }

    private ActivityController<StoreLabelChoose> startLauncher() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<StoreLabelChoose> launcher = Robolectric.buildActivity(StoreLabelChoose.class, launch).setup();
        ShadowLooper.idleMainLooper();
        return launcher;
    }

    private static BackupRestoreActivity open(Intent intent) {
        BackupRestoreActivity a = Robolectric.buildActivity(BackupRestoreActivity.class, intent).setup().get();
        later(100);
        return a;
    }

    private static Fragment dialog(BackupRestoreActivity a, int id) {
        // Returns null when no dialog with that id is showing.
        return a.getSupportFragmentManager().findFragmentByTag("BackupRestoreDialog" + id);
    }

    /** Presses OK on the message dialog with that id. */
    private static void confirm(BackupRestoreActivity a, int id) {
        Fragment d = dialog(a, id);
        assertNotNull("dialog " + id, d);
        // Fails naming the dialog id when it is absent, then presses its positive button.
        d.getView().findViewById(R.id.positive_button).performClick();
        later(100);
    }

    /** Waits for the background task dialog to deliver its result. */
    private static void awaitTask(BackupRestoreActivity a, int id) {
        // Polls up to 500 times until the dialog is gone or being removed. Each round sleeps 10 ms
        // of real time so the background task can run and idles 10 ms of looper time so its result
        // is delivered. The final 300 ms lets follow-up dialogs appear.
        for (int i = 0; i < 500 && dialog(a, id) != null && !dialog(a, id).isRemoving(); i++) {
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
            later(10);
        }
        later(300);
    }

    private static RecyclerView rows(BackupRestoreActivity a) {
        return a.findViewById(R.id.recycler_view);
    }

    private BackupRestoreActivity backUpCurrentList() {
        BackupRestoreActivity a = openFromLauncher();
        a.findViewById(R.id.fab_button).performClick();
        later(100);
        // The new-backup prompt must name the current list.
        String message = ((android.widget.TextView) dialog(a, 2).requireView().findViewById(R.id.message)).getText().toString();
        assertTrue(message, message.contains(Prefs.getListName(app, null)));
        confirm(a, 2);          // BRSS_NEW_BACKUP
        awaitTask(a, 3);        // BRSS_COPY
        assertNotNull(dialog(a, 4));   // BRSS_PROMPTED_BACKUP offers to share it
        return a;
    }

    private long itemCount() {
        // Counts rows of the item table in the database of the list named by the RSS_DB_UUID
        // setting.
        SQLiteDatabase db = StoreDatabases.openStore(app, Prefs.FeatureFlag.RSS_DB_UUID.getString(app));
        return android.database.DatabaseUtils.queryNumEntries(db, "item");
    }

    @Test
    public void backupOfTheCurrentListIsListedAndRestoresTheListWithItsItems() {
        BackupRestoreActivity a = backUpCurrentList();
        RecyclerView rv = rows(a);
        assertEquals(1, rv.getAdapter().getItemCount());
        String name = Prefs.getListName(app, null);
        View row = rv.getChildAt(0);
        assertEquals(name, ((android.widget.TextView) row.findViewById(R.id.primary_text_view)).getText().toString());

        long items = itemCount();
        assertTrue(items > 0);
        // Emptying the item table makes the restore measurable: afterwards the count must return
        // to its earlier value.
        StoreDatabases.openStore(app, Prefs.FeatureFlag.RSS_DB_UUID.getString(app)).delete("item", null, null);
        assertEquals(0, itemCount());

        row.performClick();
        later(200);
        String asked = ((android.widget.TextView) dialog(a, 6).getView().findViewById(R.id.message)).getText().toString();
        assertTrue(asked, asked.contains(name));
        confirm(a, 6);          // BRSS_RESTORE
        awaitTask(a, 7);        // BRSS_GET_READ_ONLY
        assertEquals(items, itemCount());
        // After a successful restore the screen finishes and starts StoreLabelChoose for the
        // restored list, passed as DB_UUID.
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(StoreLabelChoose.class.getName(), next.getComponent().getClassName());
        assertEquals(Prefs.FeatureFlag.RSS_DB_UUID.getString(app), next.getStringExtra("DB_UUID"));
    }

    @Test
    public void sharedBackupIsReceivedBySendAndRestored() {
        BackupRestoreActivity a = backUpCurrentList();
        // Drains every intent recorded so far, so the next one read is the chooser started by the
        // share.
        while (shadowOf(a).getNextStartedActivity() != null) { }
        confirm(a, 4);          // share the new backup
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps an ACTION_SEND whose stream is a content URI with the backup's MIME
        // type.
        assertEquals("application/vnd.rshopping", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());

        long items = itemCount();
        StoreDatabases.openStore(app, Prefs.FeatureFlag.RSS_DB_UUID.getString(app)).delete("item", null, null);
        // A new activity then receives that same URI, as another app sharing it would deliver it.
        BackupRestoreActivity received = open(new Intent(Intent.ACTION_SEND).setClass(app, BackupRestoreActivity.class)
                .setType("application/vnd.rshopping").putExtra(Intent.EXTRA_STREAM, uri));
        confirm(received, 6);   // BRSS_RESTORE
        awaitTask(received, 7);
        assertEquals(items, itemCount());
        assertTrue(received.isFinishing());
    }

    @Test
    public void aFileThatIsNoBackupIsRefused() throws Exception {
        // A file of 4096 bytes, all of them zero, holds no backup; it is sent with a file URI.
        java.io.File junk = new java.io.File(app.getCacheDir(), "junk.rShopping");
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(junk)) {
            o.write(new byte[4096]);
        }
        BackupRestoreActivity a = open(new Intent(Intent.ACTION_SEND).setClass(app, BackupRestoreActivity.class)
                .setType("application/vnd.rshopping").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(junk)));
        confirm(a, 6);
        awaitTask(a, 7);
        // Dialog 1 reports the failed restore, and the screen stays open.
        assertNotNull(dialog(a, 1));    // BRSS_RESTORE_FAILED
        assertFalse(a.isFinishing());
        // The copy taken from the stream is not kept.
        assertEquals(0, app.getExternalFilesDir(null).list().length);
    }

    @Test
    public void backupAskedForByTheDrawerCanBeDeleted() {
        startLauncher();
        // The lists drawer opens the screen with the backup prompt already up.
        BackupRestoreActivity a = open(BackupRestoreActivity.newIntent(app, true));
        confirm(a, 2);          // BRSS_NEW_BACKUP
        awaitTask(a, 3);
        RecyclerView rv = rows(a);
        // The backup's file is read from the listing before deletion, so its removal can be
        // checked afterwards.
        java.io.File file = StoreDatabases.listAll(app, true)[0].file;
        assertEquals(1, rv.getAdapter().getItemCount());
        rv.getChildAt(0).findViewById(R.id.delete_button).performClick();
        later(200);
        confirm(a, 8);          // BRSS_DELETE
        // Deletion completes asynchronously; this polls up to 100 times until the adapter is
        // empty.
        for (int i = 0; i < 100 && rv.getAdapter().getItemCount() > 0; i++) {
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
            later(10);
        }
        assertFalse(file.exists());
        assertEquals(0, rv.getAdapter().getItemCount());
        // With no backups left, the empty view shows.
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void helpShowsTheHowToInAScrollableMessage() {
        BackupRestoreActivity a = openFromLauncher();
        shadowOf(a).clickMenuItem(R.id.more_info_button);
        later(100);
        android.widget.TextView message = dialog(a, 9).getView().findViewById(R.id.message);   // BRSS_HELP
        assertEquals(app.getString(R.string.brss_how_to_message), message.getText().toString());
        // The scrolling movement method lets long help text scroll inside the dialog.
        assertTrue(message.getMovementMethod() instanceof android.text.method.ScrollingMovementMethod);
    }

    @Test
    public void backupAgentBacksUpListsAndSettingsAndRestoresThem() throws Exception {
        startLauncher();
        String uuid = Prefs.FeatureFlag.RSS_DB_UUID.getString(app);
        long items = itemCount();
        rShoppingBackupAgent agent = Robolectric.buildBackupAgent(rShoppingBackupAgent.class).create().get();
        android.app.backup.BackupDataOutput out = org.robolectric.shadows.BackupDataOutputFactory.newInstance();
        // Null old and new state descriptors are passed; only the written entities are examined.
        agent.onBackup(null, out, null);
        java.util.List<org.robolectric.shadows.BackupDataEntity> entities = shadowOf(out).getEntities();
        java.util.Set<String> keys = new java.util.HashSet<>();
        for (org.robolectric.shadows.BackupDataEntity e : entities)
            keys.add(e.key());
        // The expected keys are one for the list's database file and one for the settings file.
        assertTrue(keys.toString(), keys.contains("databases/" + uuid + ".db"));
        assertTrue(keys.toString(), keys.contains("shared_prefs/" + Prefs.SETTINGS_FILE));

        StoreDatabases.openStore(app, uuid).delete("item", null, null);
        // RSS_CLOUD_RESTORE starts off, so a later change can be traced to the restore.
        assertFalse(Prefs.FeatureFlag.RSS_CLOUD_RESTORE.isEnabled(app));
        org.robolectric.shadows.BackupDataInputBuilder in = org.robolectric.shadows.BackupDataInputBuilder.newBuilder();
        for (org.robolectric.shadows.BackupDataEntity e : entities)
            in.addEntity(e);
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // A backup claiming a newer app version than the installed one is ignored, and neither the
        // flag nor the items change.
        agent.onRestore(in.build(), version + 1, null);   // made by a newer version: ignored
        assertFalse(Prefs.FeatureFlag.RSS_CLOUD_RESTORE.isEnabled(app));
        assertEquals(0, itemCount());
        // With the installed version, the restore sets the flag and brings back the items; the
        // builder is built a second time from the same entities.
        agent.onRestore(in.build(), version, null);
        assertTrue(Prefs.FeatureFlag.RSS_CLOUD_RESTORE.isEnabled(app));
        assertEquals(items, itemCount());
    }
}
