package com.DorvaNia.rShopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The shopping list screen, started as its callers start it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ItemChooseTest {
    private Context context;
    private DatabaseSession session;
    private long storeId;

    /**
     * The background queue is static; each test starts it afresh. quitSafely still runs the tasks
     * already queued: they must end within this test, or their provider calls open this test's
     * database for the next one.
     */
    @org.junit.After
    public void tearDown() throws InterruptedException {
        StartTest.endListQueue();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        session = new DatabaseSession(context, null);
        SortOrderStore.clearCaches();
        // A store of the current list with three items of the label "Picnic", one in each state
        // (1 needed, 2 in basket, 0 bought), made through the models as the editors make them.
        ContentValues v = new ContentValues();
        v.put("store_name", "Corner shop");
        storeId = ContentUris.parseId(context.getContentResolver().insert(StoreTableHandler.storeUri(null), v));
        long[] stores = {storeId};
        new ShoppingItem(session, "Picnic apples", stores, storeId, 0f, "", "", 0, "Picnic", "");
        new ShoppingItem(session, "Picnic bread", stores, storeId, 0f, "", "", 0, "Picnic", "").setState(2);
        new ShoppingItem(session, "Picnic milk", stores, storeId, 0f, "", "", 0, "Picnic", "").setState(0);
    }

    /** As StoreLabelChoose.createStoreItemsIntent builds it for a tap on a store row. */
    private ItemChoose startFromStoreRow() {
        Intent intent = new Intent(Intent.ACTION_EDIT).setClass(context, ItemChoose.class);
        intent.putExtra("ICAI_STORE_ID", storeId);
        intent.putExtra("ICAI_DEFAULT_STORES", new long[]{storeId});
        return start(intent);
    }

    /** As StoreLabelChoose.createLabelItemsIntent builds it for a tap on a label row. */
    private ItemChoose startFromLabelRow() {
        Intent intent = new Intent(Intent.ACTION_EDIT).setClass(context, ItemChoose.class);
        intent.putExtra("ICAI_LABEL_ID", ShoppingLabel.findIdByName(session, "Picnic"));
        return start(intent);
    }

    private ItemChoose start(Intent intent) {
        ItemChoose a = Robolectric.buildActivity(ItemChoose.class, intent).setup().get();
        settle(() -> !rows(a).isEmpty());
        return a;
    }

    /** Runs the main looper (and its clock) until the background loaders have delivered. */
    private static void settle(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** The page of the list that is shown. */
    private static ShopListHolder page(ItemChoose a) {
        ViewPager2 pager = a.findViewById(R.id.container);
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        return (ShopListHolder) pages.findViewHolderForAdapterPosition(pager.getCurrentItem());
    }

    /** The item names shown in the current page. */
    private static Set<String> rows(ItemChoose a) {
        Set<String> names = new TreeSet<>();
        ShopListHolder page = page(a);
        if (page == null) return names;
        for (int i = 0; i < page.recyclerView.getChildCount(); i++) {
            TextView name = page.recyclerView.getChildAt(i).findViewById(R.id._name_text_view);
            if (name != null && name.getVisibility() == View.VISIBLE) names.add(name.getText().toString());
        }
        return names;
    }

    private static View row(ItemChoose a, String name) {
        RecyclerView list = page(a).recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id._name_text_view);
            if (t != null && name.contentEquals(t.getText())) return list.getChildAt(i);
        }
        throw new AssertionError(name + " not listed");
    }

    private static String tab(ItemChoose a, int tabId) {
        return ((TextView) a.findViewById(tabId).findViewById(R.id.label)).getText().toString();
    }

    private long id(String name) {
        try (android.database.Cursor c = context.getContentResolver().query(ItemProviderHandler.itemUri(null),
                new String[]{"item_id"}, "item_name=?", new String[]{name}, null)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    private int state(String name) {
        return new ShoppingItem(session, id(name), storeId).getState();
    }

    private static Set<String> set(String... names) {
        return new TreeSet<>(java.util.Arrays.asList(names));
    }

    @Test
    public void storeRowListsItemsUnderTheirFilterTabs() {
        ItemChoose a = startFromStoreRow();
        settle(() -> tab(a, R.id.filterItemTab).equals("Needed: 1"));
        assertEquals("Needed: 1", tab(a, R.id.filterItemTab));
        assertEquals("In basket: 1", tab(a, R.id.rootTabBasket));
        assertEquals(set("Picnic apples", "Picnic bread", "Picnic milk"), rows(a));

        // Turning the bought and in-basket tabs off leaves the needed item.
        a.findViewById(R.id.filterLabelTab).performClick();
        a.findViewById(R.id.rootTabBasket).performClick();
        settle(() -> rows(a).size() == 1);
        assertEquals(set("Picnic apples"), rows(a));

        // Bought on, needed off: only the bought item.
        a.findViewById(R.id.filterLabelTab).performClick();
        a.findViewById(R.id.filterItemTab).performClick();
        settle(() -> rows(a).equals(set("Picnic milk")));
        assertEquals(set("Picnic milk"), rows(a));
    }

    private static void menu(ItemChoose a, int id) {
        ((androidx.appcompat.widget.Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void stateButtonMovesAnItemBetweenTabsAndUndoBringsItBack() {
        ItemChoose a = startFromStoreRow();
        a.findViewById(R.id.rootTabBasket).performClick();
        settle(() -> rows(a).size() == 2);
        assertEquals(set("Picnic apples", "Picnic milk"), rows(a));

        // needed -> in basket: the row leaves the list, which hides the basket.
        row(a, "Picnic apples").findViewById(R.id._check_button).performClick();
        settle(() -> rows(a).size() == 1 && state("Picnic apples") == 2);
        assertEquals(2, state("Picnic apples"));
        assertEquals(set("Picnic milk"), rows(a));
        settle(() -> tab(a, R.id.rootTabBasket).equals("In basket: 2"));
        assertEquals("In basket: 2", tab(a, R.id.rootTabBasket));
        // The toolbar's undo entry says what it undoes.
        String undo = ((androidx.appcompat.widget.Toolbar) a.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.save_item).getTitle().toString();
        assertTrue(undo, undo.contains(context.getString(R.string.undo_done_coupon)));

        menu(a, R.id.save_item);
        settle(() -> rows(a).size() == 2 && state("Picnic apples") == 1);
        assertEquals(1, state("Picnic apples"));
        assertEquals(set("Picnic apples", "Picnic milk"), rows(a));
    }

    /** Confirming the coupon dialog of an item with a coupon tapped to bought uses up the coupon. */
    @Test
    public void confirmedCouponDialogMarksTheItemBoughtWithoutItsCoupon() {
        new ShoppingItem(session, id("Picnic bread"), storeId).setStateAndCoupon(2, true);
        ItemChoose a = startFromStoreRow();
        row(a, "Picnic bread").findViewById(R.id._check_button).performClick();
        settle(() -> a.getSupportFragmentManager().findFragmentByTag("ItemChooseDialog12") != null);
        ItemDeleteDialog dialog = (ItemDeleteDialog) a.getSupportFragmentManager().findFragmentByTag("ItemChooseDialog12");
        dialog.requireView().findViewById(R.id.positive_button).performClick();
        settle(() -> state("Picnic bread") == 0);
        assertEquals(0, state("Picnic bread"));
        assertFalse(new ShoppingItem(session, id("Picnic bread"), storeId).isCoupon());
    }

    /** With more than two pages (label tabs), the page chooser lists them to pick from. */
    @Test
    public void pageChooserListsThePages() {
        ItemChoose a = startFromStoreRow();
        View chooser = a.findViewById(R.id.empty_view);
        settle(() -> chooser.getVisibility() == View.VISIBLE);
        assertTrue(StartTest.fullyShown(chooser));
        assertEquals(context.getString(R.string.slc_tab_labels), ((TextView) chooser).getText().toString());
        assertTrue(chooser.performClick());
        assertEquals(((com.google.android.material.tabs.TabLayout) a.findViewById(R.id.tabs_layout)).getTabCount(),
                org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
    }

    @Test
    public void searchInTheListNarrowsALabelsItems() {
        ItemChoose a = startFromLabelRow();
        assertEquals(set("Picnic apples", "Picnic bread", "Picnic milk"), rows(a));
        menu(a, R.id.search_items);
        settle(() -> a.findViewById(R.id.search_panel).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_panel).getVisibility());
        ((EditText) a.findViewById(R.id.search_edit)).setText("mil");
        settle(() -> rows(a).size() == 1);
        assertEquals(set("Picnic milk"), rows(a));
    }

    @Test
    public void deleteFromTheRowMenuRemovesTheItem() {
        ItemChoose a = startFromStoreRow();
        row(a, "Picnic bread").findViewById(R.id.context_icon).performClick();
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.delete_item, 0);
        ShadowLooper.idleMainLooper();
        ConfirmAndDeleteItemDialog dialog = (ConfirmAndDeleteItemDialog) a.getSupportFragmentManager().findFragmentByTag("ItemChooseDialog18");
        dialog.requireView().findViewById(R.id.positive_button).performClick();
        settle(() -> rows(a).size() == 2);
        assertEquals(0, id("Picnic bread"));
        assertEquals(set("Picnic apples", "Picnic milk"), rows(a));
    }

    /** The toolbar's actions and the undo bar show words, and the navigation button leads back. */
    @Test
    public void toolbarShowsWordsAndLeadsBack() {
        ItemChoose a = startFromStoreRow();
        androidx.appcompat.widget.Toolbar toolbar = a.findViewById(R.id.toolbar);
        java.util.List<String> words = StartTest.actionWords(toolbar);
        assertFalse(words.isEmpty());
        assertFalse(words.toString(), words.contains(""));
        assertEquals(context.getString(R.string.slc_undo), ((TextView) a.findViewById(R.id.undo_action)).getText().toString());
        assertTrue(StartTest.leftOf(a.findViewById(R.id.undo_action), a.findViewById(R.id.add_button)));
        // Hidden, the filter tabs slide up under the toolbar: a tap on its Up still reaches it, and
        // the closed all-items search stays wholly above the label tabs.
        StartTest.tapTitled(toolbar.getMenu(), context.getString(R.string.sort_default));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View search = a.findViewById(R.id.section_list);
        int[] panel = new int[2], tabs = new int[2];
        search.getLocationInWindow(panel);
        a.findViewById(R.id.tabs_layout).getLocationInWindow(tabs);
        assertTrue(panel[1] + search.getHeight() <= tabs[1]);
        View up = StartTest.navigationButton(toolbar);
        int[] at = new int[2];
        up.getLocationInWindow(at);
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP})
            a.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action,
                    at[0] + up.getWidth() / 2f, at[1] + up.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }

    /** A row holds only the views its holder binds, and its menu's words name what they do. */
    @Test
    public void rowMenuWordsSetTheStateTheyName() {
        ItemChoose a = startFromStoreRow();
        View apples = row(a, "Picnic apples");
        for (int unbound : new int[]{R.id.checkBox, R.id.flagBox, R.id.item_image, R.id.item_name})
            assertEquals(null, apples.findViewById(unbound));
        // Its menu button and the in-basket tab's check-out button show, the latter with its word.
        assertTrue(((android.widget.ImageView) apples.findViewById(R.id.context_icon)).getDrawable() != null
                && StartTest.fullyShown(apples.findViewById(R.id.context_icon)));
        View checkout = a.findViewById(R.id.rootTabAddStore);
        assertTrue(((TextView) checkout).getText().length() > 0 && StartTest.fullyShown(checkout));
        apples.findViewById(R.id.context_icon).performClick();
        StartTest.tapTitled(org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu(),
                context.getString(R.string.icm_needed));
        settle(() -> state("Picnic apples") == 0);
        assertEquals(0, state("Picnic apples"));
        row(a, "Picnic bread").findViewById(R.id.context_icon).performClick();
        StartTest.tapTitled(org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu(),
                context.getString(R.string.rl_ctxt_gotit));
        settle(() -> state("Picnic bread") == 1);
        assertEquals(1, state("Picnic bread"));
    }

    /** Robolectric draws no frames: the drawer's slide is moved on here as each drawn frame would. */
    private static boolean editorOpen(androidx.drawerlayout.widget.DrawerLayout drawer) {
        drawer.computeScroll();
        return drawer.isDrawerOpen(androidx.core.view.GravityCompat.END);
    }

    @Test
    public void backClosesTheEditorThenTheSearchThenTheScreen() {
        ItemChoose a = startFromStoreRow();
        a.findViewById(R.id.add_button).performClick();
        androidx.drawerlayout.widget.DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        settle(() -> editorOpen(drawer));
        assertTrue(editorOpen(drawer));
        a.getOnBackPressedDispatcher().onBackPressed();
        settle(() -> !editorOpen(drawer));
        assertFalse(editorOpen(drawer));
        assertFalse(a.isFinishing());

        menu(a, R.id.search_items);
        settle(() -> a.findViewById(R.id.search_panel).getVisibility() == View.VISIBLE);
        a.getOnBackPressedDispatcher().onBackPressed();
        settle(() -> false);
        assertEquals(View.GONE, a.findViewById(R.id.search_panel).getVisibility());
        assertFalse(a.isFinishing());

        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }

    /** Row menu, Details: the item's name and stores, and Edit opens it in the editor. */
    @Test
    public void rowDetailsShowTheItemAndEditOpensIt() {
        ItemChoose a = startFromStoreRow();
        row(a, "Picnic bread").findViewById(R.id.context_icon).performClick();
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.item_details, 0);
        ShadowLooper.idleMainLooper();
        View details = a.getSupportFragmentManager().findFragmentByTag("ItemChooseDialog22").requireView();
        androidx.appcompat.widget.Toolbar bar = details.findViewById(R.id.toolbar);
        assertEquals("Picnic bread", bar.getTitle().toString());
        assertTrue(((TextView) details.findViewById(R.id.item_info)).getText().toString().contains("Corner shop"));
        assertFalse(bar.getMenu().findItem(R.id.button_navigation).isVisible());
        assertTrue(bar.getMenu().performIdentifierAction(R.id.button_edit, 0));
        androidx.drawerlayout.widget.DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        settle(() -> editorOpen(drawer));
        assertEquals("Picnic bread", ((TextView) a.findViewById(R.id.item_edit_name)).getText().toString());
    }

    /** Sorted by state (as the arrangement saves it) with row headers on, the list draws its headers. */
    @Test
    public void rowHeadersDrawOverAListSortedByState() {
        new SortOrderStore(session).saveSortKeys(storeId, 0, new SortOrderStore.SortKey[]{new SortOrderStore.SortKey(1, false)});
        ItemChoose a = startFromStoreRow();
        RecyclerView list = page(a).recyclerView;
        assertEquals(1, list.getItemDecorationCount());
        list.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(list.getWidth(), list.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));
    }

    /** Each sort that has row headers heads its rows by what it sorts by: coupon, group, priority, aisle. */
    @Test
    public void rowHeadersNameWhatTheListIsSortedBy() {
        ContentValues v = new ContentValues();
        v.put("item_coupon", 1);
        v.put("item_group", "Bakery");
        context.getContentResolver().update(ItemProviderHandler.itemUri(null), v, "item_name=?", new String[]{"Picnic bread"});
        String[][] sorts = {{"5", "Without coupon", "With coupon"}, {"7", "Bakery", "No group"},
                {"101", "Priority 0 (none)"}, {"102", "No aisle"}};
        for (String[] sort : sorts) {
            SortOrderStore.clearCaches();
            new SortOrderStore(session).saveSortKeys(storeId, 0,
                    new SortOrderStore.SortKey[]{new SortOrderStore.SortKey(Integer.parseInt(sort[0]), false)});
            RecyclerView list = page(startFromStoreRow()).recyclerView;
            List<String> headers = new ArrayList<>();
            for (int i = 0; i < list.getChildCount(); i++)
                if (list.getChildAt(i).findViewById(R.id._name_text_view) == null)
                    StartTest.collectTexts(list.getChildAt(i), headers);
            assertEquals(sort[0], java.util.Arrays.asList(sort).subList(1, sort.length), headers);
            // the first row is a header
            assertEquals(null, list.getChildAt(0).findViewById(R.id._name_text_view));
        }
    }

    /** The all-items search slides in over the list, finds an item and opens the one tapped. */
    @Test
    public void allItemsSearchSlidesInAndOpensTheTappedItem() {
        ItemChoose a = startFromStoreRow();
        View panel = a.findViewById(R.id.section_list);
        // Closed, it lies wholly above the list, so the label tabs show.
        assertEquals(-panel.getHeight(), panel.getTranslationY(), 0f);
        menu(a, R.id.search_icon);
        settle(() -> panel.getTranslationY() == 0);
        assertEquals(0f, panel.getTranslationY(), 0f);
        ((EditText) a.findViewById(R.id.top_search_text)).setText("picnic b");
        RecyclerView found = a.findViewById(R.id.search_list);
        settle(() -> found.getChildCount() == 1);
        found.getChildAt(0).performClick();
        androidx.drawerlayout.widget.DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        settle(() -> editorOpen(drawer));
        assertEquals("Picnic bread", ((TextView) a.findViewById(R.id.item_edit_name)).getText().toString());
    }

    /** The first tip leaves most of the screen to the list; its button puts it away for good. */
    @Test
    public void firstTipShowsItsButtonAndIsPutAway() {
        ItemChoose a = startFromStoreRow();
        settle(() -> a.findViewById(R.id.filterDismissButton) != null);
        View button = a.findViewById(R.id.filterDismissButton);
        View tip = (View) button.getParent();
        assertTrue(StartTest.fullyShown(button));
        assertTrue(tip.getHeight() < a.getWindow().getDecorView().getHeight() / 3);
        button.performClick();
        assertFalse(Prefs.FeatureFlag.RSS_FIRST_ITEMCHOOSE.isEnabled(context));
    }

    /** A store notification or shortcut naming a store that was deleted since. */
    @Test
    public void unknownStoreUuidIsRefused() {
        Intent intent = new Intent(Intent.ACTION_EDIT).setClass(context, ItemChoose.class);
        intent.putExtra("ICAI_STORE_UUID", java.util.UUID.randomUUID().toString());
        ItemChoose a = Robolectric.buildActivity(ItemChoose.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
        assertEquals(context.getString(R.string.bad_intent_data), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** An intent for another list restarts through the launcher, which hands the same intent on. */
    @Test
    public void intentForAnotherListIsRedirectedWithItsActionAndExtras() {
        Intent intent = new Intent(Intent.ACTION_EDIT).setClass(context, ItemChoose.class);
        intent.putExtra("ICAI_STORE_ID", storeId);
        intent.putExtra("DB_UUID", java.util.UUID.randomUUID().toString());
        // Android runs no onStart after a finish() in onCreate.
        ItemChoose a = Robolectric.buildActivity(ItemChoose.class, intent).create().get();
        assertTrue(a.isFinishing());
        Intent restart = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();

        StoreLabelChoose launcher = Robolectric.buildActivity(StoreLabelChoose.class, restart).setup().get();
        ShadowLooper.idleMainLooper();
        Intent handedOn = org.robolectric.Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(ItemChoose.class.getName(), handedOn.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, handedOn.getAction());
        assertEquals(storeId, handedOn.getLongExtra("ICAI_STORE_ID", 0));
    }
}
