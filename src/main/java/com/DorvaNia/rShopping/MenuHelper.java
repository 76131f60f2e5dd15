package com.DorvaNia.rShopping;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

/**
 * Adds menu entries in an order that puts shown entries first, and picks which enabled entries
 * appear as action bar actions from the screen width. addMenuItems creates or replaces the items;
 * markFittingActions then finds them by id, so it needs them added first. An entry counts as
 * enabled when its own flag is set or its category is enabled.
 */
abstract class MenuHelper {
    static void addMenuItems(Context appContext,
                             Menu menu, MenuEntry[] menuEntries) {
        // Example with three entries where only the middle one is off: index 2 gets order 1, index
        // 1 gets order 3 (the array length), index 0 gets order 2.
        int visCount = 1, invCount = menuEntries.length;

        // Shown entries are ordered from the front, the others from the back
        for(int menuIndex = menuEntries.length - 1; menuIndex > -1; --menuIndex) {
            MenuEntry entry = menuEntries[menuIndex];
            MenuItem item;
            // Removing first means calling this again replaces items with the same id.
            menu.removeItem(entry.menuId);
            // A null category counts as disabled, so such an entry depends only on its own flag.
            if ((!entry.enabled) && ((entry.category == null) || (!entry.category.isEnabled(appContext)))) {
                item = menu.add(Menu.NONE, entry.menuId, invCount, entry.count);
                --invCount;
            } else {
                item = menu.add(Menu.NONE, entry.menuId, visCount, entry.count);
                ++visCount;
            }
            // '\0' means no shortcut. No icon is set, so an action shows its title.
            if (entry.shortcut != '\0')
                item.setAlphabeticShortcut(entry.shortcut);
        }
    }

    /**
     * Shows as many enabled entries as actions as fit beside the title and returns whether the
     * room left in the action bar is below the threshold.
     */
    static boolean markFittingActions(Context appContext,
                                      Menu menu, MenuEntry[] menuEntries) {
        boolean isCrowded = true;
        Display display = (((WindowManager)appContext.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay());
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // Sizes in dp are turned into rounded pixels. At width 1080 and density 3: action width
        // 132, threshold 240, remaining 1080 - 168 - 132 = 780, so at most 780 / 132 = 5 actions.
        final int
                ayemeeeye = (int)(44.0f * displayMetrics.density + 0.5),
                threshold = (int)(80.0f * displayMetrics.density + 0.5),
                remaining = displayMetrics.widthPixels -
                        (int)(56.0f * displayMetrics.density + 0.5) - ayemeeeye,
                shownCountMax = remaining / ayemeeeye;

        int shownCount = 0;
        // Filled from the last entry backwards, so slot 0 holds the last array entry.
        int[] shownItems = new int[menuEntries.length];
        for(int menuIndex = menuEntries.length-1; menuIndex > -1; --menuIndex) {
            MenuEntry entry = menuEntries[menuIndex];
            if ((entry.enabled) || ((entry.category != null) && (entry.category.isEnabled(appContext)))) {
                MenuItem item = menu.findItem(entry.menuId);
                if ((item != null) && (item.isVisible())) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shownItems[shownCount] = entry.menuId;
                    ++shownCount;
                }
            }
        }

        int shownIndex = 0;
        // Entries nearest the end of the array are demoted to the overflow first, until the count
        // fits.
        while(shownCount > shownCountMax) {
            MenuItem item = menu.findItem(shownItems[shownIndex]);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            --shownCount;
            ++shownIndex;
        }

        // Continuing the example with 3 actions: 780 - 396 = 384, which is at least 240, so the
        // bar is not crowded.
        int available = remaining - ayemeeeye * shownCount;
        if (available >= threshold)
            isCrowded = false;

        return isCrowded;
    }
}
