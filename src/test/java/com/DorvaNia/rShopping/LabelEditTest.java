/*
 * Drives the label editor LabelEdit under Robolectric, starting it with intents built like the
 * app's own, and checks the results by querying the content provider directly rather than through
 * the editor. setUp takes the application context and resolver and runs one label query, so the
 * current list exists before any test inserts rows of its own. Helpers insert labels and
 * item-label links through the resolver, look a label up by its exact name (0 when absent) and
 * count a label's links. Tests type a name, press toolbar menu entries, idle the main looper so
 * posted work runs, and then check three things: whether the activity is finishing, which dialog
 * it shows under the tag "LabelEditDialog" plus a number, and the stored rows.
 */
package com.DorvaNia.rShopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;

/** The label editor and the action-buttons dialog, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class LabelEditTest {
    /**
     * Application context, shared by every helper; set afresh in setUp for each test.
     */
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Every insert, query and count below goes through this resolver, so the tests see exactly
        // what the provider stores.
        resolver = context.getContentResolver();
        // As on the app's first start: the current list is seeded on first use.
        resolver.query(LabelTable.labelUri(null), null, null, null, null).close();
    }

    /** As StoreLabelChoose.openNewLabel (id 0) and openEditor (an existing id) start the editor. */
    private LabelEdit start(long labelId) {
        // An id of 0 opens an empty editor for a new label; setup() runs create, start and resume,
        // so the returned activity's views and toolbar menu are ready to use.
        Intent intent = new Intent(context, LabelEdit.class);
        intent.putExtra("label_id", labelId);
        if (labelId != 0) {
            intent.putExtra("itemchoose_allowed", true);
            intent.setAction(Intent.ACTION_EDIT);
        }
        return Robolectric.buildActivity(LabelEdit.class, intent).setup().get();
    }

    /**
     * Performing the action may only post its effects, such as a dialog fragment commit; idling
     * the main looper runs them before the caller checks.
     */
    private static void clickMenu(Toolbar toolbar, int id) {
        toolbar.getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    private static void setName(LabelEdit a, String name) {
        ((CloudEditText) a.findViewById(R.id.edit_label_name)).setText(name);
    }

    /**
     * Returns the first matching row's id, or 0 when no row has that exact name; tests use 0 to
     * mean the label is gone.
     */
    private long labelId(String name) {
        try (Cursor c = resolver.query(LabelTable.labelUri(null), new String[]{"label_id"},
                "label_name=?", new String[]{name}, null)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /**
     * Writes the label straight through the provider with a fresh random UUID, bypassing the
     * editor; the new row id is parsed from the returned URI.
     */
    private long insertLabel(String name) {
        ContentValues v = new ContentValues();
        v.put("label_name", name);
        v.put("UUID", UUID.randomUUID().toString());
        return ContentUris.parseId(resolver.insert(LabelTable.labelUri(null), v));
    }

    /**
     * Makes two rows: the item, then a link row in the label-item table pairing the new item id
     * with the label.
     */
    private long insertLabelledItem(String name, long labelId) {
        ContentValues v = new ContentValues();
        v.put("item_name", name);
        v.put("UUID", UUID.randomUUID().toString());
        long itemId = ContentUris.parseId(resolver.insert(ItemProviderHandler.itemUri(null), v));
        // The same ContentValues is reused, so it is cleared first; otherwise the item's name and
        // UUID would go into the link row too.
        v.clear();
        v.put("item_id", itemId);
        v.put("label_id", labelId);
        resolver.insert(LabelItemTable.listUri(null), v);
        return itemId;
    }

    /**
     * The number of link rows for the label, that is, how many items it holds.
     */
    private int labelItems(long labelId) {
        try (Cursor c = resolver.query(LabelItemTable.listUri(null), null, "label_id=?",
                new String[]{String.valueOf(labelId)}, null)) {
            return c.getCount();
        }
    }

    /**
     * Returns null when no dialog with that number is shown; a cast of null passes, so
     * assertNotNull or assertNull reports the result.
     */
    private static ConfigurableDialogFragment dialog(LabelEdit a, int id) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("LabelEditDialog" + id);
        return (ConfigurableDialogFragment) f;
    }

    @Test
    public void saveNewLabelThenRenameIt() {
        // Id 0 makes a new label; saving finishes the editor, and the stored row is then found by
        // its name.
        LabelEdit a = start(0);
        setName(a, "Snacks");
        clickMenu(a.findViewById(R.id.edit_list_toolbar), R.id.menu_save_label);
        assertTrue(a.isFinishing());
        long id = labelId("Snacks");
        assertTrue(id != 0);

        // Reopening with the saved id shows the stored name, so the rename below edits that same
        // row.
        LabelEdit b = start(id);
        CloudEditText name = b.findViewById(R.id.edit_label_name);
        assertEquals("Snacks", name.getText().toString());
        // Commas are taken out of a label name.
        name.setText("Sweet, Snacks");
        clickMenu(b.findViewById(R.id.edit_list_toolbar), R.id.menu_save_label);
        assertTrue(b.isFinishing());
        // "Sweet, Snacks" is stored as "Sweet Snacks": the comma goes and the space after it
        // stays, and the id is unchanged.
        assertEquals(id, labelId("Sweet Snacks"));
        assertEquals(0, labelId("Snacks"));
    }

    @Test
    public void renamingToAnExistingNameMergesAfterAsking() {
        // Two labels, each holding one item; the editor opens on the second and is given the
        // first's name in another case.
        long dairy = insertLabel("Chilled");
        insertLabelledItem("Milk", dairy);
        long other = insertLabel("Cold box");
        insertLabelledItem("Cheese", other);

        LabelEdit a = start(other);
        setName(a, "chilled");
        clickMenu(a.findViewById(R.id.edit_list_toolbar), R.id.menu_save_label);
        // A name clash does not save at once: dialog 4 asks first and the editor stays open.
        assertFalse(a.isFinishing());
        ConfigurableDialogFragment ask = dialog(a, 4);
        assertNotNull(ask);
        // Confirming runs the merge; idling lets its posted work end before the rows are checked.
        ask.positiveView.performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(a.isFinishing());
        // The name matched regardless of case. One label is left, the edited one under the typed
        // name, holding the items of both.
        assertEquals(other, labelId("chilled"));
        assertEquals(0, labelId("Chilled"));
        assertEquals(0, labelId("Cold box"));
        // Both links now belong to the edited label, and the other label holds none.
        assertEquals(2, labelItems(other));
        assertEquals(0, labelItems(dairy));
    }

    @Test
    public void deleteLabel() {
        long id = insertLabel("Old stuff");
        LabelEdit a = start(id);
        // The delete entry only asks (dialog 5); the row stays until the positive button is
        // pressed.
        clickMenu(a.findViewById(R.id.edit_list_toolbar), R.id.menu_delete_label);
        ConfigurableDialogFragment confirm = dialog(a, 5);
        assertNotNull(confirm);
        confirm.positiveView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, labelId("Old stuff"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void actionButtonsDialogTogglesTheSetting() {
        // The current value is read first, so the test flips it whichever way it starts.
        boolean before = Prefs.FeatureFlag.RSS_ACTION_BUTTONS.isEnabled(context);
        LabelEdit a = start(insertLabel("Tools"));
        // A long press on the state button opens the action-buttons dialog.
        a.findViewById(R.id.edit_label_top).performLongClick();
        ShadowLooper.idleMainLooper();
        ActionButtonsFragment f = (ActionButtonsFragment) a.getSupportFragmentManager().findFragmentByTag("LabelEditDialog2");
        assertNotNull(f);
        // Picks the button that sets the opposite of the current value.
        f.requireView().findViewById(before ? R.id.DAB_BUTTON_DISABLE : R.id.DAB_BUTTON_ENABLE).performClick();
        // Nothing is stored until the dialog is confirmed.
        assertEquals(before, Prefs.FeatureFlag.RSS_ACTION_BUTTONS.isEnabled(context));
        // menu_finish in the dialog's own toolbar confirms: the flag is stored flipped and the
        // fragment is removed.
        clickMenu(f.requireView().findViewById(R.id.toolbar), R.id.menu_finish);
        assertEquals(!before, Prefs.FeatureFlag.RSS_ACTION_BUTTONS.isEnabled(context));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("LabelEditDialog2"));
    }

    /** The back button asks before a typed name is dropped. */
    @Test
    public void backButtonAsksBeforeDroppingATypedName() {
        LabelEdit a = start(0);
        setName(a, "Snacks");
        // With a name typed into a new label, the toolbar's Up shows dialog 8 instead of
        // finishing.
        StartTest.navigationButton(a.findViewById(R.id.edit_list_toolbar)).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(dialog(a, 8));
        assertFalse(a.isFinishing());
    }

    @Test
    public void anEmptyNameIsNotSaved() {
        LabelEdit a = start(0);
        // Only spaces and a comma: with the comma taken out, nothing is left, so the save shows
        // dialog 3, the editor stays open and neither text is stored as a label.
        setName(a, " , ");
        clickMenu(a.findViewById(R.id.edit_list_toolbar), R.id.menu_save_label);
        assertFalse(a.isFinishing());
        assertNotNull(dialog(a, 3));
        assertEquals(0, labelId(""));
        assertEquals(0, labelId(","));
    }
}
