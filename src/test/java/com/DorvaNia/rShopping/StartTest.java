package com.DorvaNia.rShopping;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command: starts the app as Android does (its launch intent, the real Application,
 * StoreLabelChoose), prints the visible texts of the window and writes target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartTest {

    @Test
    public void launcherShowsTheDefaultList() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        StoreLabelChoose activity = Robolectric.buildActivity(StoreLabelChoose.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("VISIBLE TEXTS: " + texts);
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/launcher.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        assertTrue(texts.toString(), texts.contains(Prefs.getListName(activity, null)));
    }

    /**
     * Ends the app's list queue after a test: ItemChoose's loads still queued there would run into
     * the next test and, finding no provider, end the thread that test needs.
     */
    static void endListQueue() throws InterruptedException {
        Thread queue = HandlerThreads.getHandler("grimace carpet origin").getLooper().getThread();
        HandlerThreads.quitHandler("grimace carpet origin");
        queue.join();
    }

    /** Lets the work the screens posted to the app's background threads end within the test. */
    static void settleBackgroundWork() {
        for (android.os.Looper looper : ShadowLooper.getAllLoopers())
            if (looper != android.os.Looper.getMainLooper() && looper.getThread().isAlive())
                org.robolectric.Shadows.shadowOf(looper).idle();
    }

    /** Shown in full in its window: laid out, nothing of it cut off by a parent or the screen. */
    static boolean fullyShown(View v) {
        android.graphics.Rect r = new android.graphics.Rect();
        return v.isShown() && v.getHeight() > 0 && v.getGlobalVisibleRect(r)
                && r.width() == v.getWidth() && r.height() == v.getHeight();
    }

    /** a ends on screen before b starts, so b covers none of it. */
    static boolean leftOf(View a, View b) {
        int[] p = new int[2], q = new int[2];
        a.getLocationOnScreen(p);
        b.getLocationOnScreen(q);
        return a.getWidth() > 0 && p[0] + a.getWidth() <= q[0];
    }

    /** The toolbar's navigation button (the button that shows its navigation icon), or null. */
    static View navigationButton(androidx.appcompat.widget.Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (toolbar.getNavigationIcon() != null && child instanceof android.widget.ImageButton
                    && ((android.widget.ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) return child;
        }
        return null;
    }

    /** Runs the menu entry that bears that title, as a tap on it does. */
    static void tapTitled(android.view.Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible() && title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                ShadowLooper.idleMainLooper();
                return;
            }
        throw new AssertionError("no entry " + title);
    }

    /** The words the action buttons under v show; a button that shows only an icon gives "". */
    static List<String> actionWords(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof androidx.appcompat.view.menu.ActionMenuItemView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(actionWords(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static void collectTexts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
    }
}
