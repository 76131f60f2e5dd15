/*
 * Robolectric tests that drive the sort-arrangement screen the way a user reaches it. Each test
 * opens ItemChoose for one store, picks arrange from its toolbar, then works ItemArrangeActivity's
 * dialog fragment through its dropdowns, favourite buttons, toolbar and back button. Every test
 * starts from a fresh store named Market with three items. Results are checked both in
 * SortOrderStore's saved keys and in the name order that ItemPageSource returns for the store's
 * items.
 */
package com.DorvaNia.rShopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The sort arrangement, opened from ItemChoose's arrange as the app does. */
@RunWith(RobolectricTestRunner.class)
public class ArrangeTest {

    @org.junit.After
    public void tearDown() throws InterruptedException {
        // StartTest.endListQueue runs after every test.
        StartTest.endListQueue();
    }

    private Context context;
    private DatabaseSession session;
    private long storeId;
    private int itemState;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registers the provider under the content authority so the resolver used by
        // DatabaseSession reaches it.
        Robolectric.setupContentProvider(rShoppingProvider.class, "com.DorvaNia.rShopping.content");
        session = new DatabaseSession(context);
        SortOrderStore.clearCaches();
        storeId = new StoreRecord(session, "Market", null, false, false, false, null, 0, 0, false, true).getStoreId();
        for (String name : new String[]{"Apricots", "Mangoes", "Zucchini"}) {
            // Every item is placed in the one store.
            ShoppingItem item = new ShoppingItem(session, name, new long[]{storeId}, storeId, 1f, "", "", 0, "", "");
            item.resolveId();
            // itemState ends up holding the last item's state; listOrder uses it to select the
            // store's items.
            itemState = item.getState();
        }
    }

    private static void settle() {
        // Five rounds of 1200 ms move the simulated clock 6 seconds in steps, so work posted by
        // earlier posted work also runs before the next assertion.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        }
    }

    /** ItemChoose for the store, then its toolbar's arrange, which on a phone starts ItemArrangeActivity. */
    private ItemArrangeActivity openArrangement() {
        Intent intent = new Intent(Intent.ACTION_EDIT).setClass(context, ItemChoose.class)
                .putExtra("ICAI_STORE_ID", storeId);
        ItemChoose list = Robolectric.buildActivity(ItemChoose.class, intent).setup().get();
        settle();
        assertTrue(list.onOptionsItemSelected(new RoboMenuItem(R.id.arrange)));
        // The arrange action only records a start intent. That intent's IAA.store_id must match
        // the store, and the activity is then built from it by hand.
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(ItemArrangeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(storeId, started.getLongExtra("IAA.store_id", 0));
        ItemArrangeActivity arrange = Robolectric.buildActivity(ItemArrangeActivity.class, started).setup().get();
        settle();
        return arrange;
    }

    private static Fragment arrangement(ItemArrangeActivity a) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("ItemArrangeDialog");
        assertNotNull(f);
        return f;
    }

    /** Taps a dropdown and picks the entry with that text from its popup. */
    private static void choose(View dropdown, String entry) {
        dropdown.performClick();
        settle();
        // The dropdown's entries appear in the latest popup window, whose content is searched for
        // its first AdapterView.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        AdapterView<?> list = findList(popup.getContentView());
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Entries are matched on toString and the first match is clicked; if none matches, the
            // test fails.
            if (entry.equals(adapter.getItem(i).toString())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    private static AdapterView<?> findList(View v) {
        // Searches depth-first and returns the first AdapterView among v and its descendants, or
        // null when there is none.
        if (v instanceof AdapterView) return (AdapterView<?>) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                AdapterView<?> f = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        return null;
    }

    private static void apply(Fragment arrangement) {
        Toolbar toolbar = arrangement.requireView().findViewById(R.id.toolbar);
        // The menu_finish action on the fragment's own toolbar is what applies the arrangement.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_finish, 0));
        settle();
    }

    /** The names in the order of the list page ItemChoose shows for the store's needed items. */
    private List<String> listOrder() {
        List<String> names = new ArrayList<>();
        // Runs the same paged query ItemChoose uses and collects column 0, the names, in cursor
        // order; the try closes the cursor.
        try (Cursor c = new ItemPageSource(session, storeId, itemState, false).query(session.resolver)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    private static final List<String> UP = List.of("Apricots", "Mangoes", "Zucchini");
    private static final List<String> DOWN = List.of("Zucchini", "Mangoes", "Apricots");

    @Test
    public void sortByNameDescendingChangesTheListOrder() {
        // Before any arrangement the three names come back in A to Z order.
        assertEquals(UP, listOrder());
        ItemArrangeActivity a = openArrangement();
        View v = arrangement(a).requireView();
        choose(v.findViewById(R.id.sort_slot_one_item), "Name");
        choose(v.findViewById(R.id.sort_slot_one_direction), "Z to A");
        apply(arrangement(a));
        assertTrue(a.isFinishing());
        // -1 is Activity.RESULT_OK.
        assertEquals(-1, shadowOf(a).getResultCode());
        SortOrderStore.SortKey first = new SortOrderStore(session).getSortKeys(storeId, 0)[0];
        // After choosing Name, the first key saved for the store is expected to carry sortType 6
        // and the descending flag set by Z to A.
        assertEquals(6, first.sortType);
        assertTrue(first.descending);
        assertEquals(DOWN, listOrder());
    }

    /** The move button keeps a manual order: applying renumbers the store's rows in the background. */
    @Test
    public void applyingRenumbersTheStoreOrder() throws Exception {
        // With the move-button flag set, the default order starts reversed, so applying A to Z
        // must visibly change it.
        Prefs.FeatureFlag.RSS_MOVE_BUTTON_ITEM.put(context, true).commit();
        assertEquals(DOWN, listOrder()); // newest row first
        ItemArrangeActivity a = openArrangement();
        Fragment f = arrangement(a);
        choose(f.requireView().findViewById(R.id.sort_slot_one_item), "Name");
        choose(f.requireView().findViewById(R.id.sort_slot_one_direction), "A to Z");
        Toolbar toolbar = f.requireView().findViewById(R.id.toolbar);
        // apply is not used because the renumbering runs on another thread, and settle only moves
        // simulated time. This loop instead sleeps real time and idles the looper, up to 100
        // rounds of 20 ms, until the activity finishes.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_finish, 0));
        for (int i = 0; i < 100 && !a.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(a.isFinishing());
        assertEquals(UP, listOrder());
    }

    private EditText nameDialog(Fragment arrangement, int favorite) {
        // A long click on a favourite button opens the name dialog as a child fragment tagged
        // DialogArrange2; its edit text is returned for typing.
        arrangement.requireView().findViewById(favorite).performLongClick();
        settle();
        Fragment input = arrangement.getChildFragmentManager().findFragmentByTag("DialogArrange2");
        assertNotNull(input);
        return input.requireView().findViewById(R.id.edit_text);
    }

    @Test
    public void nameAFavoriteAndApplyIt() {
        ItemArrangeActivity a = openArrangement();
        Fragment f = arrangement(a);
        choose(f.requireView().findViewById(R.id.sort_slot_one_item), "Name");
        choose(f.requireView().findViewById(R.id.sort_slot_one_direction), "Z to A");
        EditText name = nameDialog(f, R.id.sort_favorite_two);
        name.setText("Backwards");
        // IME_ACTION_DONE confirms the name the way the keyboard's done key does.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        Button favorite = f.requireView().findViewById(R.id.sort_favorite_two);
        assertEquals("Backwards", favorite.getText().toString());
        a.finish();

        // A new arrangement screen must read the name back from storage, and a plain click on the
        // named favourite applies its sort and finishes.
        ItemArrangeActivity again = openArrangement();
        Button kept = arrangement(again).requireView().findViewById(R.id.sort_favorite_two);
        assertEquals("Backwards", kept.getText().toString());
        assertTrue(kept.performClick());
        settle();
        assertTrue(again.isFinishing());
        assertEquals(DOWN, listOrder());
    }

    /** A real long press on an empty favourite names it and applies nothing (no click follows). */
    @Test
    public void longPressOnAFavoriteOnlyAsksForItsName() {
        ItemArrangeActivity a = openArrangement();
        Fragment f = arrangement(a);
        choose(f.requireView().findViewById(R.id.sort_slot_one_item), "Name");
        // The first apply saves Name, so the later check of sortType has a known value.
        apply(f);
        ItemArrangeActivity again = openArrangement();
        Fragment g = arrangement(again);
        View favorite = g.requireView().findViewById(R.id.sort_favorite_three);
        long t = android.os.SystemClock.uptimeMillis();
        // A real press: ACTION_DOWN, then the clock moves 100 ms past the long-press timeout so
        // the long press fires, then ACTION_UP. The release must not also count as a click.
        favorite.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 100));
        favorite.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 900, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        settle();
        assertNotNull(g.getChildFragmentManager().findFragmentByTag("DialogArrange2"));
        assertFalse(again.isFinishing());
        // The saved key is unchanged, showing nothing was applied.
        assertEquals(6, new SortOrderStore(session).getSortKeys(storeId, 0)[0].sortType);
    }

    /** Back asks first (confirm dialog, action 3); confirming leaves without applying. */
    @Test
    public void backAsksBeforeLeaving() {
        ItemArrangeActivity a = openArrangement();
        a.getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertFalse(a.isFinishing());
        // The confirm dialog is tagged DialogArrange3; its positive button leaves with result code
        // 0, Activity.RESULT_CANCELED.
        Fragment confirm = arrangement(a).getChildFragmentManager().findFragmentByTag("DialogArrange3");
        confirm.requireView().findViewById(R.id.positive_button).performClick();
        settle();
        assertTrue(a.isFinishing());
        assertEquals(0, shadowOf(a).getResultCode());
    }

    /** A favourite confirmed with an empty name is offered the name made from its sort next time. */
    @Test
    public void anEmptyFavoriteNameFallsBackToTheMadeUpName() {
        ItemArrangeActivity a = openArrangement();
        Fragment f = arrangement(a);
        choose(f.requireView().findViewById(R.id.sort_slot_one_item), "Name");
        EditText name = nameDialog(f, R.id.sort_favorite_one);
        // A name made only of spaces counts as empty.
        name.setText("   ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        // Opening the dialog again shows the offered name, which must contain both the store name
        // and the sort item.
        String offered = nameDialog(f, R.id.sort_favorite_one).getText().toString();
        assertTrue(offered, offered.contains("Market") && offered.contains("Name"));
    }
}
