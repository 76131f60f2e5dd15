/*
 * Immutable description of a menu item: id, count, shortcut, sort order, feature-flag category and
 * enabled state. The shorter constructors chain down to the full one. They default to no shortcut
 * ('\0'), sort order 0, no category and disabled, and the priority argument is stored as
 * sortOrder.
 */
package com.DorvaNia.rShopping;

class MenuEntry {
    final int menuId;
    final int count;
    final char shortcut;
    final int sortOrder;
    final Prefs.FeatureFlag category;
    final boolean enabled;

    MenuEntry(int menuId, int count, char shortcut, int priority,
              Prefs.FeatureFlag category, boolean enabled) {
        this.menuId = menuId;
        this.shortcut = shortcut;
        this.sortOrder = priority;
        this.category = category;
        this.count = count;
        this.enabled = enabled;
    }

    MenuEntry(int menuId, int count, char shortcut, int priority,
              Prefs.FeatureFlag category) {
        this(menuId, count, shortcut, priority, category, false);
    }

    MenuEntry(int menuId, int count, char shortcut) {
        this(menuId, count, shortcut, 0, null, false);
    }

    MenuEntry(int menuId, int count) {
        this(menuId, count, '\0');
    }
}
