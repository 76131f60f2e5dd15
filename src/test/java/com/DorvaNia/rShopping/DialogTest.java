/*
 * Opens each shared dialog in a Robolectric activity and checks the callback it delivers. The
 * dialogs covered are the confirm dialog, the input dialog shown from a fragment's child manager,
 * the search dialog (picked, filtered and cancelled) and the background task dialog. Host
 * implements the listener interfaces and records each callback's arguments in fields the tests
 * assert on, and InputHost does the same for input results. Dialogs show and dismiss through
 * posted fragment transactions, so every step idles the main looper. waitFor repeats idling and
 * short sleeps while results come from background work.
 */
package com.DorvaNia.rShopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The shared dialogs open and report their results to their listeners. */
@RunWith(RobolectricTestRunner.class)
public class DialogTest {

    /** Host activity that listens to every dialog kind under test. */
    public static class Host extends AppCompatActivity implements ConfirmDialogFragment.ConfirmListener,
            SearchDialog.DialogListener, BackgroundTaskDialogFragment.TaskCallbacks {
        Integer confirmedId;
        String searchResult;
        /**
         * The -100 starting values tell "never called" apart from the -1 position that a cancelled
         * search reports.
         */
        int searchDialogId = -100;
        int searchPosition = -100;
        /**
         * Set inside getTaskResult to record whether the task ran on a thread other than the main
         * one.
         */
        boolean taskOffMainThread;
        Integer finishedId;
        Object finishedResult;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so AppCompat widgets inflate with the app's
            // theme.
            setTheme(R.style.AppTheme_BlueBase);
            super.onCreate(savedInstanceState);
        }

        @Override public void onConfirmed(int id) { confirmedId = id; }

        @Override public void onDialogResult(int dialogId, int position, String value) {
            searchDialogId = dialogId;
            searchPosition = position;
            searchResult = value;
        }
        /**
         * The filter, label, selection, menu and dismiss callbacks are inert stubs; the tests
         * assert only on result callbacks.
         */
        @Override public boolean matchesFilter(int dialogId, DatabaseSession menu, String entry,
                CharSequence filter, StringMatcher.MatchPredicate predicate) { return false; }
        @Override public String getLabel(int dialogId, DatabaseSession menu, String entry, CharSequence filter) {
            return null;
        }
        @Override public int[] getSelectedIndices(int id) { return null; }
        @Override public void onMenuItem(int id, String item, MenuItem menuItem) { }
        @Override public void onDialogDismissed(int id) { }

        @Override public Object getTaskResult(int dialogId) {
            taskOffMainThread = Looper.myLooper() != Looper.getMainLooper();
            // Putting the dialog id in the result lets the test match it: id 9 gives "result 9".
            return "result " + dialogId;
        }
        @Override public void onTaskFinished(int dialogId, Object results) {
            finishedId = dialogId;
            finishedResult = results;
        }
    }

    /** A screen fragment that shows the input dialog in its child manager, as the app's screens do. */
    public static class InputHost extends Fragment implements InputDialogFragment.InputListener {
        /**
         * The flag is kept apart from input because a cancel reports a null input, which an unset
         * field could not be told apart from.
         */
        boolean called;
        String input;

        @Override public void onInputConfirmed(String input) {
            called = true;
            this.input = input;
        }
    }

    private static void idle() {
        // Runs every task already due on the main looper, including posted fragment transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background threads run meanwhile. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms give background work about five seconds; the sleep lets
        // other threads progress while the main looper is paused.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // A last idle delivers anything posted after the final check, before the assertion fails
        // the test if the condition still does not hold.
        idle();
        assertTrue(condition.getAsBoolean());
    }

    private static Host startHost() {
        // setup drives the activity to resumed, so its fragment manager can commit the dialogs.
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    @Test
    public void confirmDialogReportsOnlyThePositiveButton() {
        Host host = startHost();
        FragmentManager fm = host.getSupportFragmentManager();

        ConfirmDialogFragment.newInstance(host, 7).show(fm, "no");
        idle();
        // Its words say that the unsaved changes go.
        java.util.List<String> texts = new java.util.ArrayList<>();
        // The dialog's visible texts are gathered from its view tree, and the assert message shows
        // them if the wording check fails.
        StartTest.collectTexts(((ConfirmDialogFragment) fm.findFragmentByTag("no")).requireView(), texts);
        String words = texts.toString().toLowerCase();
        assertTrue(words, words.contains("unsaved changes") && words.contains("discard"));
        View no = ((ConfirmDialogFragment) fm.findFragmentByTag("no")).requireView()
                .findViewById(R.id.negative_button);
        assertEquals(View.VISIBLE, no.getVisibility());
        // The negative button must close the dialog without calling onConfirmed.
        no.performClick();
        idle();
        assertNull(host.confirmedId);
        assertNull(fm.findFragmentByTag("no"));

        ConfirmDialogFragment.newInstance(host, 7).show(fm, "yes");
        idle();
        View yes = ((ConfirmDialogFragment) fm.findFragmentByTag("yes")).requireView()
                .findViewById(R.id.positive_button);
        // Only the positive button reports, and it reports the id 7 given at creation.
        yes.performClick();
        idle();
        assertEquals(Integer.valueOf(7), host.confirmedId);
        assertNull(fm.findFragmentByTag("yes"));
    }

    @Test
    public void inputDialogReportsAnEmptyEntryAsEmptyAndCancelAsNull() {
        Host host = startHost();
        InputHost screen = new InputHost();
        // commitNow attaches the screen at once, so its child fragment manager is ready to show
        // the dialog.
        host.getSupportFragmentManager().beginTransaction().add(screen, "screen").commitNow();

        InputDialogFragment.newInstance(host, 3, "Milk").show(screen.getChildFragmentManager(), "in");
        idle();
        InputDialogFragment dialog =
                (InputDialogFragment) screen.getChildFragmentManager().findFragmentByTag("in");
        AutoCompleteTextView edit = dialog.getEditText();
        assertEquals("Milk", edit.getText().toString());
        // Only blanks typed: the done key confirms, and the trimmed entry arrives empty, not null.
        edit.setText("   ");
        // The done key takes the confirm path; three blanks arrive trimmed to "", not null.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertTrue(screen.called);
        assertEquals("", screen.input);

        // called is reset, so the next check sees only the cancel callback.
        screen.called = false;
        InputDialogFragment.newInstance(host, 3, "Milk").show(screen.getChildFragmentManager(), "in2");
        idle();
        InputDialogFragment second =
                (InputDialogFragment) screen.getChildFragmentManager().findFragmentByTag("in2");
        // Cancelling from the toolbar menu still calls the listener, but with a null input.
        second.toolbar.getMenu().performIdentifierAction(R.id.menu_cancel, 0);
        idle();
        assertTrue(screen.called);
        assertNull(screen.input);
    }

    @Test
    public void searchDialogReportsThePickedRow() throws InterruptedException {
        Host host = startHost();
        FragmentManager fm = host.getSupportFragmentManager();
        // Dialog id 5 with three rows; "banana" sits at position 1, which the pick must report.
        SearchDialog.newInstance(5, SearchViews.SearchScope.ST_MISC, "Pick", null, null,
                Arrays.asList("apple", "banana", "grape")).show(fm, "search");
        idle();
        RecyclerView list = fm.findFragmentByTag("search").requireView().findViewById(R.id.list_view);

        // The row gets its title and click handling from a background load.
        View[] row = new View[1];
        // Rows get their text and click listener later, so the wait polls until a row shows
        // "banana" and has a listener.
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                TextView name = child.findViewById(R.id.labelName);
                if ("banana".contentEquals(name.getText()) && child.hasOnClickListeners())
                    row[0] = child;
            }
            return row[0] != null;
        });
        row[0].performClick();
        // Idling for 200 ms runs the delayed posts that deliver the result and dismiss the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals(5, host.searchDialogId);
        assertEquals(1, host.searchPosition);
        assertEquals("banana", host.searchResult);
        assertNull(fm.findFragmentByTag("search"));
    }

    /** Typing "mus" in a search dialog's bar, without the umlaut, leaves "Müsli" listed. */
    @Test
    public void searchDialogFindsAnAccentedRowTypedWithoutItsAccent() throws InterruptedException {
        Host host = startHost();
        FragmentManager fm = host.getSupportFragmentManager();
        SearchDialog.newInstance(5, SearchViews.SearchScope.ST_MISC, "Pick", null, null,
                Arrays.asList("M\u00fcsli", "Brot")).show(fm, "search");
        idle();
        View dialog = fm.findFragmentByTag("search").requireView();
        RecyclerView list = dialog.findViewById(R.id.list_view);
        ((TextView) dialog.findViewById(R.id.search_edit)).setText("mus");
        // The bar filters a moment after the last key.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The wait lasts until the two unfiltered rows are no longer both listed, and then exactly
        // one must remain.
        waitFor(() -> list.getAdapter().getItemCount() != 2);

        assertEquals(1, list.getAdapter().getItemCount());
        // The adapter count can change before the row is bound, so this waits for the bound child
        // to show "Müsli".
        waitFor(() -> list.getChildCount() == 1 && "M\u00fcsli".contentEquals(
                ((TextView) list.getChildAt(0).findViewById(R.id.labelName)).getText()));
    }

    @Test
    public void searchDialogCancelledFromItsToolbarReportsNoPick() {
        Host host = startHost();
        FragmentManager fm = host.getSupportFragmentManager();
        SearchDialog.newInstance(5, SearchViews.SearchScope.ST_MISC, "Pick", null, null,
                Arrays.asList("apple", "banana")).show(fm, "search");
        idle();
        ((SearchDialog) fm.findFragmentByTag("search")).toolbar.getMenu()
                .performIdentifierAction(R.id.menu_cancel, 0);
        idle();

        assertEquals(5, host.searchDialogId);
        assertEquals(-1, host.searchPosition);
        assertNull(host.searchResult);
        assertNull(fm.findFragmentByTag("search"));
    }

    @Test
    public void backgroundTaskDialogRunsItsTaskAndCloses() throws InterruptedException {
        Host host = startHost();
        FragmentManager fm = host.getSupportFragmentManager();
        BackgroundTaskDialogFragment.newInstance(9, "dialog test task").show(fm, "task");
        // Executing the pending transaction makes the show happen now, so getDialog is available
        // to check.
        fm.executePendingTransactions();
        assertTrue(((BackgroundTaskDialogFragment) fm.findFragmentByTag("task")).getDialog().isShowing());

        // The task runs off the main thread, so the test waits for onTaskFinished, then checks the
        // id, the result, the thread and that the dialog is gone.
        waitFor(() -> host.finishedId != null);
        assertEquals(Integer.valueOf(9), host.finishedId);
        assertEquals("result 9", host.finishedResult);
        assertTrue(host.taskOffMainThread);
        assertNull(fm.findFragmentByTag("task"));
    }
}
