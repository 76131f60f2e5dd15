/*
 * Robolectric tests that drive the item editor inside ItemChoose through its views, menus and
 * child dialogs, then read the stored result back through the content provider. setUp registers
 * the provider, opens a DatabaseSession and seeds one store with a "Feta" item, whose aisle and
 * label give the later tests rows to pick. Each test opens ItemChoose with either an edit intent
 * for the whole list or a view intent for one item, finds the ItemEditFragment in its container,
 * and reaches each dialog by its tag in the parent fragment's child manager. Each interaction is
 * followed by settle(), which advances the paused main looper so delayed work lands before the
 * asserts; tearDown drains the background list queue.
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
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

/** The item editor pane and the item dialogs, started from ItemChoose as the app does. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * Set anew in setUp before each test; storeId and fetaId are the rows the intents open and the
     * asserts read back.
     */
    private Context context;
    private DatabaseSession session;
    private long storeId;
    private long fetaId;

    /** The background queue ends its tasks within the test, as ItemChooseTest's does. */
    @org.junit.After
    public void tearDown() throws InterruptedException {
        StartTest.endListQueue();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The provider is registered before any record is built, so the resolver queries in item()
        // and the records' own writes reach rShoppingProvider under this authority.
        Robolectric.setupContentProvider(rShoppingProvider.class, "com.DorvaNia.rShopping.content");
        session = new DatabaseSession(context);
        // getStoreId gives the new row's id, which every intent below passes as ICAI_STORE_ID and
        // which item() uses to load per-store values.
        storeId = new StoreRecord(session, "Market", null, false, false, false, null, 0, 0, false, true).getStoreId();
        // An item that brings the aisle "Dairy" and the label "Fresh" into the store.
        fetaId = new ShoppingItem(session, "Feta", new long[]{storeId}, storeId, 4f, "Dairy", "", 0, "Fresh", "").resolveId();
    }

    /** As StoreLabelChoose opens a store's list. */
    private ItemChoose startList() {
        // ACTION_EDIT with only a store id opens the list with no item chosen; the add test
        // reaches the editor from here through the add button.
        Intent intent = new Intent(Intent.ACTION_EDIT).setClass(context, ItemChoose.class)
                .putExtra("ICAI_STORE_ID", storeId);
        // setup() takes the activity through create, start and resume and makes it visible, so
        // views exist before settle lets posted loads finish.
        ItemChoose activity = Robolectric.buildActivity(ItemChoose.class, intent).setup().get();
        settle();
        return activity;
    }

    /** As a row tap, a widget or a notification opens one item. */
    private ItemChoose viewItem(long itemId) {
        // ACTION_VIEW with an item id opens the editor on that item directly, so editor(a) is
        // present as soon as this returns.
        Intent intent = new Intent(Intent.ACTION_VIEW).setClass(context, ItemChoose.class)
                .putExtra("ICAI_STORE_ID", storeId).putExtra("ICAI_ITEM_ID", itemId);
        ItemChoose activity = Robolectric.buildActivity(ItemChoose.class, intent).setup().get();
        settle();
        return activity;
    }

    /** Lets the debounced watchers, posted loads and click locks run out. */
    private static void settle() {
        // Five rounds of 1.2 s advance the clock by 6 s in all; each round also runs what the
        // round before posted, so chains of delayed posts finish too.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        }
    }

    private static void click(View parent, int id) {
        // performClick returns true only when a click listener ran, so a button with no handler
        // fails here rather than silently doing nothing.
        assertTrue(parent.findViewById(id).performClick());
        settle();
    }

    private static void finish(Fragment dialog) {
        Toolbar toolbar = dialog.requireView().findViewById(R.id.toolbar);
        // Dialogs close through their toolbar's menu_finish item; performIdentifierAction returns
        // false if the menu lacks that item, which fails the assert.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_finish, 0));
        settle();
    }

    /** The row of a list that shows that text (the view holding it, for a check box the box). */
    private static View row(RecyclerView list, String text) {
        // Only rows currently attached as children are searched, so the text must be in the
        // laid-out part of the list; a match inside a CheckBox returns the box so a click toggles
        // it, any other match returns the whole row.
        for (int i = 0; i < list.getChildCount(); i++) {
            View found = find(list.getChildAt(i), text);
            if (found != null) return found instanceof android.widget.CheckBox ? found : list.getChildAt(i);
        }
        // The child count in the message shows how many rows were laid out when the text was not
        // found.
        throw new AssertionError("no row " + text + " among " + list.getChildCount());
    }

    /**
     * Depth-first search for a TextView with exactly this text; Button and CheckBox extend
     * TextView, so their captions match as well.
     */
    private static View find(View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    private static ItemEditFragment editor(ItemChoose a) {
        // A cast failure here means another fragment type sits in the container; null means none
        // is there yet.
        return (ItemEditFragment) a.getSupportFragmentManager().findFragmentById(R.id.item_edit_container);
    }

    private static Fragment dialog(Fragment parent, String tag) {
        // Editor dialogs live in the editor's child fragment manager, not the activity's, so the
        // lookup goes through the parent fragment; the tag names the failure.
        Fragment f = parent.getChildFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return f;
    }

    /** The item of that name as the provider holds it, with its values in the store. */
    private ShoppingItem item(String name) {
        // Matches the exact name; no row gives null, which the delete test relies on, otherwise
        // the item is rebuilt from its id with this store's values.
        try (Cursor c = context.getContentResolver().query(ItemProviderHandler.itemUri(session.uuid),
                new String[]{"item_id"}, "item_name=?", new String[]{name}, null)) {
            return c.moveToFirst() ? new ShoppingItem(session, c.getLong(0), storeId) : null;
        }
    }

    @Test
    public void addItemWithQuantityPriceLabelsAndAisle() {
        ItemChoose a = startList();
        // The add button is in the activity window, not in the editor, so the click goes through
        // the decor view.
        click(a.getWindow().getDecorView(), R.id.add_button);
        ItemEditFragment ed = editor(a);
        View v = ed.requireView();
        ((EditText) v.findViewById(R.id.item_edit_name)).setText("Almond milk");
        // Typing a name alone creates the item: after settle the provider already holds a row with
        // that name.
        settle();
        assertNotNull(item("Almond milk"));

        click(v, R.id.item_edit_quantity_button);
        // The quantity dialog takes a value and a unit; finish saves both through the toolbar.
        Fragment q = dialog(ed, "ItemEditDialog1");
        View qv = q.requireView();
        ((EditText) qv.findViewById(R.id.quantity_value)).setText("3");
        ((EditText) qv.findViewById(R.id.item_input)).setText("l");
        finish(q);

        click(v, R.id.item_edit_total_button);
        Fragment p = dialog(ed, "ItemEditDialog3");
        View pv = p.requireView();
        // Clear first so the keys start from empty rather than the current price; then 1, dot, 5
        // give 1.50 and add_to_cart saves it.
        click(pv, R.id.clear);
        click(pv, R.id.number_one);
        click(pv, R.id.number_dot);
        click(pv, R.id.number_five);
        click(pv, R.id.add_to_cart);

        click(v, R.id.item_edit_labels_button);
        Fragment l = dialog(ed, "ItemEditDialog6");
        RecyclerView labels = l.requireView().findViewById(R.id.l_options_list);
        settle();
        // Tapping the Fresh check box marks the label; the done caption is checked before the tap
        // so the button found is the one that closes the dialog.
        row(labels, "Fresh").performClick();
        assertEquals(context.getString(R.string.done), ((android.widget.TextView) l.requireView().findViewById(R.id.done)).getText().toString());
        click(l.requireView(), R.id.done);

        click(v, R.id.item_edit_aisle_button);
        Fragment s = dialog(ed, "ItemEditDialog4");
        RecyclerView aisles = s.requireView().findViewById(R.id.list_view);
        settle();
        // A tap on an aisle row picks it with no separate confirm; the following settle lets the
        // save land.
        row(aisles, "Dairy").performClick();
        settle();

        ShoppingItem milk = item("Almond milk");
        assertEquals(3, milk.getQuantity(), 0.001);
        // the calculator hands the units back under the unit's full name
        assertEquals("liter", milk.getUnits());
        // 1.50 typed for the quantity of 3 is stored as 0.50 each
        assertEquals(0.5f, milk.getPrice(), 0.001f);
        assertEquals("Dairy", milk.getAisle());
        assertTrue(new ItemLabelSet(session, milk.resolveId(), true).containsLabel("Fresh"));
    }

    /**
     * Collects visible views that show no words: buttons with empty text and empty edit fields
     * with no hint; a hidden view returns at once, so its children are skipped too.
     */
    private static void blankButtons(View v, java.util.List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof android.widget.Button && ((android.widget.Button) v).getText().length() == 0) out.add(v);
        if (v instanceof EditText && ((EditText) v).getText().length() == 0 && ((EditText) v).getHint() == null) out.add(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) blankButtons(((android.view.ViewGroup) v).getChildAt(i), out);
    }

    /** The editor's buttons and its dialogs' toolbar buttons show words; its empty fields show hints. */
    @Test
    public void editorAndItsDialogsShowWordsOnTheirButtons() {
        ItemEditFragment ed = editor(viewItem(fetaId));
        java.util.List<View> blank = new java.util.ArrayList<>();
        blankButtons(ed.requireView(), blank);
        // Passing the list as the message prints the offending views when any are found.
        assertTrue(blank.toString(), blank.isEmpty());
        click(ed.requireView(), R.id.item_edit_quantity_button);
        View toolbar = dialog(ed, "ItemEditDialog1").requireView().findViewById(R.id.toolbar);
        // The quantity dialog's toolbar actions must read cancel then done, in that order.
        assertEquals(java.util.Arrays.asList(context.getString(R.string.cancel), context.getString(R.string.done)),
                StartTest.actionWords(toolbar));
    }

    /** Add, after an item with a price: the blank item shows no price line of the item before. */
    @Test
    public void aNewItemShowsNoPriceLineOfTheItemBefore() {
        ShoppingItem milk = new ShoppingItem(session, "Oat milk", new long[]{storeId}, storeId, 0.99f, "", "", 0, "", "");
        // Price 0.99 and quantity 2 give the item a line in item_edit_total before the add.
        milk.setQuantityUnits(2, "liter");
        ItemChoose a = viewItem(milk.resolveId());
        View v = editor(a).requireView();
        assertFalse(((android.widget.TextView) v.findViewById(R.id.item_edit_total)).getText().toString().isEmpty());
        click(a.getWindow().getDecorView(), R.id.add_button);
        // The old view v is read again after the add, so the cleared total must reach that same
        // view.
        assertEquals("", ((android.widget.TextView) v.findViewById(R.id.item_edit_total)).getText().toString());
    }

    @Test
    public void editAnItemOpenedByItsId() {
        ItemChoose a = viewItem(fetaId);
        EditText name = editor(a).requireView().findViewById(R.id.item_edit_name);
        assertEquals("Feta", name.getText().toString());
        name.setText("Sheep feta");
        // Name edits save without any finish action: after settle the stored item already carries
        // the new name.
        settle();
        assertEquals("Sheep feta", new ShoppingItem(session, fetaId, storeId).getName());
    }

    @Test
    public void deleteTheOpenItemAfterConfirming() {
        ItemChoose a = viewItem(fetaId);
        // The remove action is fed straight to onOptionsItemSelected, so no toolbar menu needs to
        // be inflated or shown.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.remove_item));
        settle();
        // The confirmation sits in the activity's fragment manager, unlike the editor's dialogs.
        Fragment confirm = a.getSupportFragmentManager().findFragmentByTag("ItemChooseDialog18");
        assertNotNull(confirm);
        click(confirm.requireView(), R.id.positive_button);
        assertNull(item("Feta"));
    }

    @Test
    public void renameAnAisleFromTheAisleList() {
        ItemChoose a = viewItem(fetaId);
        ItemEditFragment ed = editor(a);
        click(ed.requireView(), R.id.item_edit_aisle_button);
        Fragment list = dialog(ed, "ItemEditDialog4");
        settle();
        View dairy = row((RecyclerView) list.requireView().findViewById(R.id.list_view), "Dairy");
        // A width above zero shows the row's menu button was laid out, not just inflated.
        assertTrue(dairy.findViewById(R.id.labelMenu).getWidth() > 0);
        dairy.findViewById(R.id.labelMenu).performClick();
        // The popup's edit entry uses the string resource id R.string.option_edit as its menu item
        // id.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.string.option_edit, 0));
        settle();
        // The rename dialog is a child of the aisle list dialog, two levels below the editor.
        Fragment rename = dialog(list, "DialogAisles2");
        EditText entry = rename.requireView().findViewById(R.id.edit_text);
        assertEquals("Dairy", entry.getText().toString());
        String hint = entry.getHint().toString();
        assertTrue(hint, hint.contains("Dairy") && hint.contains("Market"));
        entry.setText("Cheese counter");
        // The IME done action on the entry commits the rename without a button tap.
        entry.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        assertEquals("Cheese counter", new ShoppingItem(session, fetaId, storeId).getAisle());
    }

    /** The group list renames a group on its items, and deleting the group clears it from them. */
    @Test
    public void renameThenDeleteAGroupFromTheGroupList() {
        // The group button shows only with this flag on (the taxable test finds it hidden by
        // default); commit writes it before the activity starts.
        Prefs.FeatureFlag.RSS_ITEMEDIT_GROUP.put(context, true).commit();
        long brie = new ShoppingItem(session, "Brie", new long[]{storeId}, storeId, 3f, "", "Cheese", 0, "", "").resolveId();
        ItemEditFragment ed = editor(viewItem(brie));
        click(ed.requireView(), R.id.item_edit_group_button);
        Fragment groups = dialog(ed, "ItemEditDialog5");
        RecyclerView list = groups.requireView().findViewById(R.id.list_view);
        settle();
        // Brie's group "Cheese" appears as a row whose menu offers rename and delete.
        row(list, "Cheese").findViewById(R.id.labelMenu).performClick();
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.string.group_rename, 0));
        settle();
        EditText entry = dialog(groups, "DialogGroups1").requireView().findViewById(R.id.edit_text);
        entry.setText("Soft cheese");
        entry.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        assertEquals("Soft cheese", new ShoppingItem(session, brie, storeId).getGroup());

        // The same list, still open, now shows the renamed group, so it is searched again without
        // reopening the dialog.
        row(list, "Soft cheese").findViewById(R.id.labelMenu).performClick();
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.string.group_delete, 0));
        settle();
        click(dialog(groups, "DialogGroups2").requireView(), R.id.positive_button);
        // Deleting the group leaves the item's group as an empty string, not null.
        assertEquals("", new ShoppingItem(session, brie, storeId).getGroup());
    }

    /** OK tapped within half a second of the last key saves the price (the pending update is dropped). */
    @Test
    public void okRightAfterAKeySavesThePrice() {
        ItemChoose a = viewItem(fetaId);
        ItemEditFragment ed = editor(a);
        click(ed.requireView(), R.id.item_edit_total_button);
        View pv = dialog(ed, "ItemEditDialog3").requireView();
        click(pv, R.id.clear);
        // This key is pressed with no settle after it, so add_to_cart comes within the same looper
        // moment as the key.
        pv.findViewById(R.id.number_five).performClick();
        click(pv, R.id.add_to_cart);
        assertEquals(5f, new ShoppingItem(session, fetaId, storeId).getPrice(), 0.001f);
    }

    /** 1234.56 keyed into the price calculator and "=": the display shows 1234.56. */
    @Test
    public void aPriceKeyedIntoTheCalculatorShowsAsKeyed() {
        ItemEditFragment ed = editor(viewItem(fetaId));
        click(ed.requireView(), R.id.item_edit_total_button);
        View pv = dialog(ed, "ItemEditDialog3").requireView();
        click(pv, R.id.clear);
        // Keys for 1234.56, each followed by a settle so the calculator takes them one at a time.
        for (int key : new int[]{R.id.number_one, R.id.number_two, R.id.number_three, R.id.number_four,
                R.id.number_dot, R.id.number_five, R.id.number_six})
            click(pv, key);
        click(pv, R.id.assign);
        // The display field sits inside the master edit container, so it is found through that
        // view.
        EditText display = pv.findViewById(R.id.shopping_list_master_edit).findViewById(R.id.shopping_list_quantity);
        assertEquals("1234.56", display.getText().toString());
    }

    /** Plus in the quantity dialog on a quantity of 1.5 steps by a tenth, to 1.6. */
    @Test
    public void plusStepsAQuantityByItsLastDecimal() {
        ItemEditFragment ed = editor(viewItem(fetaId));
        click(ed.requireView(), R.id.item_edit_quantity_button);
        View qv = dialog(ed, "ItemEditDialog1").requireView();
        EditText quantity = qv.findViewById(R.id.quantity_value);
        quantity.setText("1.5");
        View plus = qv.findViewById(R.id.btn_plus);
        // A real touch down and an up 50 ms later go through the button's touch handling rather
        // than performClick; 1.5 has one decimal, so the step is 0.1.
        long now = android.os.SystemClock.uptimeMillis();
        plus.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        plus.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("1.6", quantity.getText().toString());
    }

    /** The editor's priority button opens the picker; for an item in two stores Done sets this store's. */
    @Test
    public void priorityButtonSetsThePriorityInThisStore() {
        long corner = new StoreRecord(session, "Corner", null, false, false, false, null, 0, 0, false, true).getStoreId();
        // The item is listed in both stores, with the Market store as the one it is opened in.
        long olives = new ShoppingItem(session, "Olives", new long[]{storeId, corner}, storeId, 1f, "", "", 0, "", "").resolveId();
        ItemEditFragment ed = editor(viewItem(olives));
        click(ed.requireView(), R.id.item_edit_priority_button);
        Fragment picker = dialog(ed, "ItemEditDialog7");
        // button4 picks priority 4, as the assert below reads back.
        click(picker.requireView(), R.id.button4);
        finish(picker);
        assertEquals(4, new ShoppingItem(session, olives, storeId).getPriority());
        // The Corner store keeps its priority at 0, so Done changed only the store the editor was
        // opened for.
        assertEquals(0, new ShoppingItem(session, olives, corner).getPriority());
    }

    /** The item's photo opens zoomed, under the item's name. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void photoOpensZoomedUnderTheItemsName() {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // Encodes a blank 40 by 30 bitmap as PNG bytes for the content resolver to return.
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        android.net.Uri image = android.net.Uri.parse("content://org.example.gallery/images/feta.png");
        // The shadow resolver hands these bytes back when the uri is opened, so importFromUri
        // reads them as it would a gallery image.
        shadowOf(context.getContentResolver()).registerInputStream(image, new java.io.ByteArrayInputStream(png.toByteArray()));
        ShopImageStore photo = new ShopImageStore(context);
        photo.importFromUri(context, image);
        ShoppingItem feta = new ShoppingItem(session, fetaId, storeId);
        // The photo reaches the item through an info record: the record's icon path takes the
        // imported file's name and the item points at the record's row id.
        ItemInfoRecord info = new ItemInfoRecord(session, feta, true);
        info.setIconPath(session, photo.getFileName(), true);
        feta.setInfoId(info.getRowId());

        ItemEditFragment ed = editor(viewItem(fetaId));
        click(ed.requireView(), R.id.item_edit_image);
        View zoom = dialog(ed, "ItemEditDialog12").requireView();
        assertEquals("Feta", ((Toolbar) zoom.findViewById(R.id.toolbar)).getTitle().toString());
        // A non-null drawable shows the stored file was read and decoded into the zoom view.
        assertNotNull(((android.widget.ImageView) zoom.findViewById(R.id.zoom_image)).getDrawable());
    }

    /** With a tax rate set the taxable box shows; with the group setting off (the default) the group hides. */
    @Test
    public void taxableBoxShowsWithATaxRateAndGroupOnlyWithItsSetting() {
        // A tax rate of 8 is written and committed before the item view opens.
        Prefs.FeatureFlag.RSS_TAX_PERCENTAGE.put(context, 8f).commit();
        View v = editor(viewItem(fetaId)).requireView();
        // isShown checks this view and all its ancestors, so a hidden parent would also fail it.
        assertTrue(v.findViewById(R.id.item_edit_taxable).isShown());
        assertFalse(v.findViewById(R.id.item_edit_group_button).isShown());
    }

    /**
     * A division by zero in the calculator shows "not applicable" and leaves the price as it was. On
     * a phone its keys lie in a grid, all on screen.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void divisionByZeroInTheCalculatorChangesNoPrice() {
        ItemChoose a = viewItem(fetaId);
        ItemEditFragment ed = editor(a);
        click(ed.requireView(), R.id.item_edit_total_button);
        View pv = dialog(ed, "ItemEditDialog3").requireView();
        // On this phone size the keys from several parts of the pad must each lie fully on screen.
        for (int key : new int[]{R.id.number_seven, R.id.clear, R.id.delete, R.id.add_to_cart})
            assertTrue(StartTest.fullyShown(pv.findViewById(key)));
        click(pv, R.id.clear);
        click(pv, R.id.number_five);
        click(pv, R.id.divide);
        // Five divided by zero, then assign evaluates the expression.
        click(pv, R.id.number_zero);
        click(pv, R.id.assign);
        EditText display = pv.findViewById(R.id.shopping_list_master_edit).findViewById(R.id.shopping_list_quantity);
        assertEquals(context.getString(R.string.not_applicable_title), display.getText().toString());
        click(pv, R.id.add_to_cart);
        // The price is still the 4 from setUp, so add_to_cart saved nothing after the failed
        // division.
        assertEquals(4f, new ShoppingItem(session, fetaId, storeId).getPrice(), 0.001f);
    }
}
