/*
 * Drives the launcher StoreLabelChoose under Robolectric on a fixed w411dp-h891dp screen, starting
 * it from the package launch intent or from intents it started itself, and follows the user's
 * paths through it: adding stores, labels and lists, switching and deleting lists, search, store
 * deletion, label drag order, toolbar and drawer layout, first-start help and theme colours.
 * Background threads post their results to the main looper, so waitFor idles it repeatedly until a
 * condition holds. Activities the launcher starts are read back with started() and built by hand.
 * The single controller field holds the launcher last started, so the After method can pause it
 * and let its background work end before the next test.
 */
package com.DorvaNia.rShopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The launcher StoreLabelChoose, started from the package's launch intent, doing its jobs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class LauncherTest {

    /**
     * Set by each start(); tests also drive this launcher's lifecycle by hand around the editors
     * they build, pausing and stopping it as another screen covering it would, and restarting it
     * afterwards.
     */
    private ActivityController<StoreLabelChoose> controller;

    /**
     * The launcher is paused and its background work ends within the test: a list query still
     * running after it opens the app's provider on this test's data folder, which the next test
     * would then read.
     */
    @After
    public void settleBackgroundWork() {
        // A test may leave the launcher already paused, stopped or destroyed; pause() is called
        // only from resumed, which keeps the calls in lifecycle order.
        if (controller != null && controller.get().getLifecycle().getCurrentState()
                .isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED))
            controller.pause();
        StartTest.settleBackgroundWork();
    }

    private StoreLabelChoose start(Intent intent) {
        // Waits until the pager shows more than one text, so its pages have loaded their rows
        // before any test looks at them.
        controller = Robolectric.buildActivity(StoreLabelChoose.class, intent).setup();
        waitFor(() -> texts(controller.get().findViewById(R.id.li_list_pager)).size() > 1);
        return controller.get();
    }

    private StoreLabelChoose start() {
        // The intent the home screen uses, so the manifest's launcher entry is what starts the
        // screen.
        Context app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Runs the main looper until the condition holds (background threads post their results there). */
    private static void waitFor(BooleanSupplier condition) {
        // Each round runs the queued tasks, advances the looper clock by 300 ms for delayed posts,
        // then sleeps 10 ms so background threads can post. There are at most 300 rounds (90 s of
        // looper time, about 3 s of sleep). The loop then returns without failing, and the
        // caller's asserts report the state.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early; the caller's asserts then judge what was
                // reached.
                return;
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        StartTest.collectTexts(v, out);
        return out;
    }

    private static RecyclerView page(StoreLabelChoose a, int position) {
        // FragmentStateAdapter tags its fragments "f" plus the item id, which by default is the
        // position: 0 is the stores page and 1 the labels page.
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("f" + position);
        return ((StoreLabelChoose.StoreLabelPage) f).getRecyclerView();
    }

    /** The row of the page that shows the given name. */
    private static View row(RecyclerView list, String name) {
        // A row matches when any text in it is exactly the name. It returns null rather than
        // failing, so callers can wait for a row to appear or disappear.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) return list.getChildAt(i);
        }
        return null;
    }

    /** The next intent the activity started for the given class, passing over others. */
    private static Intent started(android.app.Activity a, Class<?> target) {
        // Consumes the started-activity queue: intents for other classes are dropped as it goes,
        // so a later call no longer sees them.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) return i;
        }
        return null;
    }

    private static void fabMenu(StoreLabelChoose a, int id) {
        // Tapping the add button shows a popup menu; the assert fails when the entry id is absent
        // or its action runs nothing.
        a.findViewById(R.id.li_action_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().performIdentifierAction(id, 0));
    }

    /** Adds a store from the add button's menu through StoreEdit, as the user does. */
    private void addStore(StoreLabelChoose a, String name) {
        fabMenu(a, R.id.li_fab_add_store);
        // A store_id extra of 0 marks a new store for StoreEdit.
        Intent storeEdit = started(a, StoreEdit.class);
        assertEquals(0L, storeEdit.getLongExtra("store_id", -1));
        // The launcher is paused and stopped while StoreEdit runs, then restarted, as when the
        // editor covers it and returns; the new row is then waited for.
        controller.pause().stop();
        StoreEdit se = Robolectric.buildActivity(StoreEdit.class, storeEdit).setup().get();
        ((EditText) se.findViewById(R.id.name_edit)).setText(name);
        // Saving goes through onOptionsItemSelected with a fake menu item, with no inflated
        // toolbar menu needed.
        se.onOptionsItemSelected(new RoboMenuItem(R.id.menu_store_edit_save));
        controller.restart().start().resume();
        waitFor(() -> row(page(a, 0), name) != null);
    }

    @Test
    public void addStoreAndLabelAreListedOnThePages() {
        StoreLabelChoose a = start();
        addStore(a, "Corner Shop");
        assertNotNull(texts(page(a, 0)).toString(), row(page(a, 0), "Corner Shop"));

        // The same path for a label, through LabelEdit; labels are listed on page 1.
        fabMenu(a, R.id.li_fab_add_label);
        Intent labelEdit = started(a, LabelEdit.class);
        controller.pause().stop();
        LabelEdit le = Robolectric.buildActivity(LabelEdit.class, labelEdit).setup().get();
        ((EditText) le.findViewById(R.id.edit_label_name)).setText("Snacks");
        le.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save_label));
        controller.restart().start().resume();
        waitFor(() -> row(page(a, 1), "Snacks") != null);
        assertNotNull(texts(page(a, 1)).toString(), row(page(a, 1), "Snacks"));
    }

    @Test
    public void tapOnAStoreOpensItsList() {
        StoreLabelChoose a = start();
        // Supermarket is present without being added, from the data the first start makes; the
        // store id in the intent is checked by reading that store back.
        View supermarket = row(page(a, 0), "Supermarket");
        supermarket.performClick();
        Intent open = started(a, ItemChoose.class);
        assertEquals(Intent.ACTION_EDIT, open.getAction());
        long storeId = open.getLongExtra("ICAI_STORE_ID", 0);
        assertEquals("Supermarket", new StoreRecord(new DatabaseSession(a), storeId).getName());
    }

    /**
     * The launcher with its lists drawer showing the lists. On a first start the drawer may look
     * before the default list is made, find no list and restart the launcher as the code does.
     */
    private StoreLabelChoose startWithLists() {
        StoreLabelChoose first = start();
        ListView lists = first.findViewById(R.id.STORE_LABEL_LIST);
        // The wait ends on whichever comes first, a listed list or a started activity. When the
        // drawer is still empty, that activity is the launcher's restart, which is built and
        // waited on instead.
        waitFor(() -> lists.getCount() > 0 || shadowOf(first).peekNextStartedActivity() != null);
        StoreLabelChoose a = first;
        if (lists.getCount() == 0) {
            a = start(started(first, StoreLabelChoose.class));
            ListView restarted = a.findViewById(R.id.STORE_LABEL_LIST);
            waitFor(() -> restarted.getCount() > 0);
        }
        return a;
    }

    /** Adds a list from the drawer's add button; the drawer then lists two. */
    private ListView addList(StoreLabelChoose a, String name) {
        ListView lists = a.findViewById(R.id.STORE_LABEL_LIST);
        // Starts from exactly one list, the one the first start makes.
        assertEquals(1, lists.getCount());
        a.findViewById(R.id.STORE_ADD_BUTTON).performClick();
        ShadowLooper.idleMainLooper();
        Fragment drawer = a.getSupportFragmentManager().findFragmentById(R.id.li_list_choose);
        ConfigurableDialogFragment dialog = (ConfigurableDialogFragment)
                drawer.getChildFragmentManager().findFragmentByTag("ListChooseDialog2");
        // Typing a name and pressing menu_finish in the dialog's toolbar confirms the new list.
        dialog.getEditText().setText(name);
        dialog.toolbar.getMenu().performIdentifierAction(R.id.menu_finish, 0);
        // The drawer hears of a new list through a file watch, which Robolectric does not run:
        // the screen coming back requeries it.
        controller.pause().resume();
        waitFor(() -> lists.getCount() == 2);
        assertEquals(2, lists.getCount());
        return lists;
    }

    @Test
    public void addedListIsSwitchedTo() {
        StoreLabelChoose a = startWithLists();
        ListView lists = addList(a, "Weekend");

        // The index among the collected texts is used as the row position, which holds while each
        // earlier row contributes exactly one text.
        int position = texts(lists).indexOf("Weekend");
        assertTrue(texts(lists).toString(), position >= 0);
        View weekend = lists.getChildAt(position);
        lists.performItemClick(weekend, position, lists.getItemIdAtPosition(position));
        // Picking another list finishes this launcher and starts a new one; its DB_UUID extra
        // equals the row's tag.
        assertTrue(a.isFinishing());
        Intent restart = started(a, StoreLabelChoose.class);
        String uuid = restart.getStringExtra("DB_UUID");
        assertEquals(weekend.getTag(), uuid);

        // The new launcher stores the picked uuid as current and shows that list's name as its
        // title.
        StoreLabelChoose b = start(restart);
        assertEquals(uuid, Prefs.FeatureFlag.RSS_DB_UUID.getString(b));
        assertEquals("Weekend", ((Toolbar) b.findViewById(R.id.li_toolbar)).getTitle().toString());
    }

    /**
     * Deleting the current (default) list from its drawer menu restarts the launcher as a new
     * screen (the manifest keeps no old one on top), which shows the list current now; the deleted
     * list is not made again from the seed.
     */
    @Test
    public void deletingTheCurrentListRestartsTheLauncherWithoutIt() throws Exception {
        StoreLabelChoose a = startWithLists();
        // A second list is added first; then the current list, named by Prefs.getListName(a,
        // null), is deleted from its row menu.
        ListView lists = addList(a, "Weekend");
        ConfigurableDialogFragment ask = askToDelete(a, lists, Prefs.getListName(a, null));
        String message = ((TextView) ask.requireView().findViewById(R.id.message)).getText().toString();
        assertTrue(message, message.contains(Prefs.getListName(a, null)));
        ask.positiveView.performClick();
        Intent restart = started(a, StoreLabelChoose.class);
        // CLEAR_TOP with the standard launch mode (LAUNCH_MULTIPLE) makes the system finish the
        // old launcher and create a fresh instance, instead of handing the intent to the old one.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(android.content.pm.ActivityInfo.LAUNCH_MULTIPLE,
                a.getPackageManager().getActivityInfo(restart.getComponent(), 0).launchMode);

        StoreLabelChoose b = start(restart);
        // The first start's store Supermarket is absent from the new current list.
        assertEquals(null, row(page(b, 0), "Supermarket"));
        // The list current now starts empty and takes a new store.
        assertTrue(new StoreRecord(new DatabaseSession(b), "Corner", null, false, false, false, null, 0, 0, false, true).getStoreId() > 0);
    }

    /** The drawer's row menu entry Delete on the named list: its confirmation dialog. */
    private static ConfigurableDialogFragment askToDelete(StoreLabelChoose a, ListView lists, String name) {
        int position = texts(lists).indexOf(name);
        // The row's context menu is shown as a dialog; its ListView is found in that dialog's
        // window and the Delete entry is clicked by its item id.
        lists.showContextMenuForChild(lists.getChildAt(position));
        ListView menu = findList(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < menu.getCount(); i++)
            if (((android.view.MenuItem) menu.getItemAtPosition(i)).getItemId() == R.id.STORE_CONTEXT_MENU_ITEM_DELETE)
                menu.performItemClick(menu.getChildAt(i), i, 0);
        ShadowLooper.idleMainLooper();
        Fragment drawer = a.getSupportFragmentManager().findFragmentById(R.id.li_list_choose);
        // The confirmation is a child fragment of the drawer, tagged ListChooseDialog4.
        return (ConfigurableDialogFragment) drawer.getChildFragmentManager().findFragmentByTag("ListChooseDialog4");
    }

    /**
     * A list switched to and then deleted stays gone, though the deletion's settings writes wake
     * the drawer's requery of the lists (a file watch, which Robolectric does not run: a settings
     * listener stands for it here).
     */
    @Test
    public void deletedCurrentListIsNotMadeAgain() {
        StoreLabelChoose a = startWithLists();
        ListView lists = addList(a, "Weekend");
        int position = texts(lists).indexOf("Weekend");
        // Switching to Weekend makes it current in the new launcher b, and it is then deleted from
        // b's drawer.
        lists.performItemClick(lists.getChildAt(position), position, 0);
        StoreLabelChoose b = start(started(a, StoreLabelChoose.class));
        String uuid = Prefs.FeatureFlag.RSS_DB_UUID.getString(b);
        // Each change to that list's settings runs a list query, which is closed at once; only its
        // effect on the provider matters.
        android.content.SharedPreferences.OnSharedPreferenceChangeListener watch = (prefs, key) ->
                b.getContentResolver().query(ListCursorProvider.buildListUri(null, null), null, null, null, null).close();
        Prefs.forUuid(b, uuid).registerOnSharedPreferenceChangeListener(watch);
        ListView shown = b.findViewById(R.id.STORE_LABEL_LIST);
        waitFor(() -> shown.getCount() == 2);
        askToDelete(b, shown, "Weekend").positiveView.performClick();
        ShadowLooper.idleMainLooper();
        // The deleted list's database file must not be made again by those queries.
        assertFalse(StoreDatabases.hasDatabaseFile(b, uuid));
    }

    /** A row bind that arrives after the launcher is gone asks the labels page for its store. */
    @Test
    public void labelsPageStillAnswersAfterTheLauncherIsGone() {
        start();
        // The labels page is taken before the launcher is destroyed; afterwards it still answers
        // getStoreId with 0 instead of failing without its activity.
        LabelChooseFragment labels = (LabelChooseFragment) controller.get().getSupportFragmentManager().findFragmentByTag("f1");
        controller.pause().stop().destroy();
        assertEquals(0, labels.getStoreId());
    }

    @Test
    public void emptyListNameAddsNoList() {
        StoreLabelChoose a = startWithLists();
        ListView lists = a.findViewById(R.id.STORE_LABEL_LIST);
        assertEquals(1, lists.getCount());
        a.findViewById(R.id.STORE_ADD_BUTTON).performClick();
        ShadowLooper.idleMainLooper();
        Fragment drawer = a.getSupportFragmentManager().findFragmentById(R.id.li_list_choose);
        ConfigurableDialogFragment dialog = (ConfigurableDialogFragment)
                drawer.getChildFragmentManager().findFragmentByTag("ListChooseDialog2");
        // Spaces only: the dialog closes, but no list is added.
        dialog.getEditText().setText("   ");
        dialog.toolbar.getMenu().performIdentifierAction(R.id.menu_finish, 0);
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isAdded());
        controller.pause().resume();
        // The requery would reveal a wrongly added list, so the wait for a changed count gives it
        // time before the count of one is checked.
        waitFor(() -> lists.getCount() != 1);
        assertEquals(1, lists.getCount());
    }

    /** Opens the toolbar's search, types the text and returns the list once it shows rows. */
    private static RecyclerView search(StoreLabelChoose a, String text) {
        Toolbar toolbar = a.findViewById(R.id.li_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.li_search_menu_item, 0);
        EditText search = a.findViewById(R.id.top_search_text);
        RecyclerView found = a.findViewById(R.id.search_list);
        // The field must have focus before text is typed; the results list is filled by a
        // background query.
        waitFor(() -> search.hasFocus());
        search.setText(text);
        waitFor(() -> found.getChildCount() > 0);
        return found;
    }

    @Test
    public void searchFindsAnItemAndOpensIt() {
        StoreLabelChoose a = start();
        // The partial text "brea" finds the item Bread; tapping its row opens ItemChoose with
        // ACTION_VIEW and the item id.
        RecyclerView found = search(a, "brea");
        List<String> names = texts(found);
        assertTrue(names.toString(), names.contains("Bread"));
        row(found, "Bread").performClick();
        Intent[] opened = new Intent[1];
        // started() consumes intents, so the one it finds is kept in a one-element array that the
        // lambda can write to.
        waitFor(() -> (opened[0] = started(a, ItemChoose.class)) != null);
        Intent view = opened[0];
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("Bread", new ShoppingItem(new DatabaseSession(a), view.getLongExtra("ICAI_ITEM_ID", 0), 0L).getName());
    }

    /** The 26th move of a label drag applies the order at once; the rows keep the order they were dragged to. */
    @Test
    public void labelsKeepTheirDraggedOrderWhenALongDragIsAppliedMidway() {
        // The setting is written before the launcher starts, so the labels page is built with it
        // already on.
        Prefs.FeatureFlag.RSS_MOVE_BUTTON_LABEL.put(RuntimeEnvironment.getApplication(), true).commit();
        StoreLabelChoose a = start();
        RecyclerView labels = page(a, 1);
        waitFor(() -> labelNames(labels).size() >= 3);
        List<String> before = labelNames(labels);
        ItemCursorAdapter adapter = (ItemCursorAdapter) labels.getAdapter();
        adapter.setActive(true);
        // From [A, B, C], 25 moves of row 0 to 1 swap the top two back and forth; an odd count
        // leaves [B, A, C]. The 26th, 1 to 2, carries A on to give [B, C, A], which is before with
        // its first name moved to index 2.
        for (int i = 0; i < 25; i++) adapter.onItemMove(0, 1);
        adapter.onItemMove(1, 2);
        // Every row is rebound, so the names read back come from the adapter's data after the
        // moves, not only from views that were moved.
        adapter.notifyDataSetChanged();
        // Waits until layout has run, so the children are in their final order.
        waitFor(() -> !labels.isLayoutRequested());
        List<String> expected = new ArrayList<>(before);
        expected.add(2, expected.remove(0));
        assertEquals(expected, labelNames(labels));
    }

    /**
     * Reads the store_name view of each shown label row, in child order on screen.
     */
    private static List<String> labelNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.store_name)).getText().toString());
        return names;
    }

    /** Rows of a search that is cleared stop observing their items. */
    @Test
    public void clearedSearchLeavesNoRowObservingItsItem() {
        StoreLabelChoose a = start();
        RecyclerView found = search(a, "brea");
        DatabaseSession session = new DatabaseSession(a);
        // The row's adapter item id is used as the item's id to build its URI.
        long bread = found.getChildItemId(row(found, "Bread"));
        android.net.Uri item = ItemProviderHandler.itemUriForId(session.uuid, bread);
        // Counts only observers whose class is nested in ItemSearchRowHolder, that is, those the
        // search rows registered on this item's URI.
        java.util.function.LongSupplier rowObservers = () -> shadowOf(session.resolver).getContentObservers(item)
                .stream().filter(o -> o.getClass().getEnclosingClass() == ItemSearchRowHolder.class).count();
        // One shown row holds Bread, so exactly one such observer; clearing the search must remove
        // it.
        assertEquals(1, rowObservers.getAsLong());
        ((EditText) a.findViewById(R.id.top_search_text)).setText("");
        waitFor(() -> found.getChildCount() == 0);
        assertEquals(0, rowObservers.getAsLong());
    }

    /** The store opened last is deleted, and then the other one. */
    @Test
    public void deleteStoreFromItsRowMenu() {
        StoreLabelChoose a = start();
        addStore(a, "Corner Shop");
        // Opening Corner Shop makes it the store opened last; the lifecycle round trip brings the
        // launcher back as when returning from that list.
        row(page(a, 0), "Corner Shop").performClick();
        controller.pause().stop().restart().start().resume();
        deleteStore(a, "Corner Shop");
        deleteStore(a, "Supermarket");
        // Both deletions leave the current list with no stores.
        assertEquals(0, StoreRecord.countStores(new DatabaseSession(a)));
    }

    private void deleteStore(StoreLabelChoose a, String name) {
        RecyclerView stores = page(a, 0);
        // The row's menu button shows a popup window; its ListView holds MenuItems, searched for
        // the delete entry by id.
        row(stores, name).findViewById(R.id.context_menu_button).performClick();
        ShadowLooper.idleMainLooper();
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = findList(popup.getContentView());
        int position = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) menu.getAdapter().getItem(i)).getItemId() == R.id.menu_store_delete) position = i;
        }
        assertTrue(position >= 0);
        menu.performItemClick(null, position, 0);
        ShadowLooper.idleMainLooper();
        Fragment storesPage = a.getSupportFragmentManager().findFragmentByTag("f0");
        // The confirmation is a child of the stores page fragment; its warning names the store
        // being deleted.
        StoreDeleteDialog dialog = (StoreDeleteDialog)
                storesPage.getChildFragmentManager().findFragmentByTag("StoreChooseFragment.5");
        assertTrue(((TextView) dialog.requireView().findViewById(R.id.warning)).getText().toString().contains(name));
        dialog.positiveView.performClick();
        waitFor(() -> row(page(a, 0), name) == null);
        assertEquals(null, row(page(a, 0), name));
    }

    /** The drawer has its button, and the toolbar's actions show words that name what they do. */
    @Test
    public void toolbarOpensTheListsAndItsWordsNameTheirActions() {
        StoreLabelChoose a = start();
        Toolbar toolbar = a.findViewById(R.id.li_toolbar);
        androidx.drawerlayout.widget.DrawerLayout drawer = a.findViewById(R.id.li_chooser_drawer);
        StartTest.navigationButton(toolbar).performClick();
        // The drawer slides open by scrolling; calling computeScroll in each round moves that
        // slide on until it reports open.
        waitFor(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(android.view.Gravity.START);
        });
        assertTrue(drawer.isDrawerOpen(android.view.Gravity.START));
        // The open drawer shows the sign-out entry's text.
        assertTrue(texts(a.findViewById(R.id.li_list_choose)).contains(a.getString(R.string.STORE_SIGN_OUT_NAME)));

        List<String> words = StartTest.actionWords(toolbar);
        assertFalse(words.isEmpty());
        assertFalse(words.toString(), words.contains(""));
        // The undo bar lies left of the add button.
        assertTrue(StartTest.leftOf(a.findViewById(R.id.undo_action), a.findViewById(R.id.li_action_button)));
        // The account entry starts BackupRestoreActivity, and the stores-label entry gives the
        // search field focus.
        StartTest.tapTitled(toolbar.getMenu(), a.getString(R.string.menu_check_account));
        assertNotNull(started(a, BackupRestoreActivity.class));
        StartTest.tapTitled(toolbar.getMenu(), a.getString(R.string.menu_stores_label));
        EditText search = a.findViewById(R.id.top_search_text);
        waitFor(search::hasFocus);
        assertTrue(search.hasFocus());
    }

    /** The first start shows the help once; its pointer to the Welcome page starts a paragraph of its own. */
    @Test
    public void firstStartShowsTheHelpOnce() {
        // On the first start the help dialog StoreLabelDialog2 is shown; its text begins with the
        // help message and a line break.
        StoreLabelChoose a = start();
        androidx.fragment.app.DialogFragment help = (androidx.fragment.app.DialogFragment)
                a.getSupportFragmentManager().findFragmentByTag("StoreLabelDialog2");
        String message = ((TextView) help.requireView().findViewById(R.id.message_dialog_text)).getText().toString();
        assertTrue(message, message.startsWith(a.getString(R.string.lca_help_msg) + "\n"));
        controller.pause().stop().destroy();
        // After destroying the launcher and starting a new one, the help is absent, so the fact
        // that it was shown outlives the instance.
        assertNull(start().getSupportFragmentManager().findFragmentByTag("StoreLabelDialog2"));
    }

    /** Without sharing no sync runs, so neither page shows a progress bar. */
    @Test
    public void pagesShowNoSyncProgressWithoutSharing() {
        StoreLabelChoose a = start();
        View stores = a.getSupportFragmentManager().findFragmentByTag("f0").requireView();
        View labels = a.getSupportFragmentManager().findFragmentByTag("f1").requireView();
        // Two bars per page; INVISIBLE and GONE both pass, so only a visible bar fails.
        for (View bar : new View[]{stores.findViewById(R.id.store_progress_primary), stores.findViewById(R.id.store_progress_secondary),
                labels.findViewById(R.id.list_percent_bar), labels.findViewById(R.id.list_delta_bar)})
            assertTrue(bar.getVisibility() != View.VISIBLE);
    }

    /** With every toolbar button of the store list on, the overflow and its Settings stay on the bar. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void extraToolbarButtonsLeaveTheOverflowOnTheBar() {
        // Both extra buttons are turned on before start; NATIVE graphics mode measures views for
        // real, so widths are not zero.
        Context app = RuntimeEnvironment.getApplication();
        Prefs.FeatureFlag.RSS_STORES_SCAN_BUTTON.put(app, true).commit();
        Prefs.FeatureFlag.RSS_STORES_CALC_BUTTON.put(app, true).commit();
        Toolbar toolbar = start().findViewById(R.id.li_toolbar);
        androidx.appcompat.widget.ActionMenuView actions = null;
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof androidx.appcompat.widget.ActionMenuView)
                actions = (androidx.appcompat.widget.ActionMenuView) toolbar.getChildAt(i);
        // The overflow is the last child of the ActionMenuView; its right edge plus the menu
        // view's left must fit within the toolbar.
        View overflow = actions.getChildAt(actions.getChildCount() - 1);
        assertTrue(overflow.getWidth() > 0 && actions.getLeft() + overflow.getRight() <= toolbar.getWidth());
        assertTrue(actions.showOverflowMenu());
    }

    /** With the system light and the default settings, the launcher is light with dark text. */
    @Test
    public void lightSystemGivesALightThemeWithReadableText() {
        // Reset before getOrCreate, so the colours are worked out for this launcher.
        ThemeColors.reset();
        ThemeColors colors = ThemeColors.getOrCreate(start());
        float background = android.graphics.Color.luminance(colors.backgroundColor);
        assertTrue("background luminance " + background, background > 0.5f);
        float text = android.graphics.Color.luminance(colors.textColorState.getDefaultColor());
        // Background luminance must be above 0.5, and text must differ from it by more than 0.5;
        // with a white background of 1.0, text luminance must be under 0.5.
        assertTrue("text luminance " + text, Math.abs(background - text) > 0.5f);
    }

    /**
     * Depth-first search of the view tree, returning the first ListView found, or null when there
     * is none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
