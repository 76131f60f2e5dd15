package com.DorvaNia.rShopping;

/**
 * The row data RowDataLoader computes off the main thread and ItemViewHolder.applyState shows.
 */
final class RowState {
    final long itemId;
    final int itemState;
    /** Coupon badge shown. */
    final boolean checked;
    final boolean multipleStores;
    /** Info button (icon) shown. */
    final boolean hasIcon;
    final int iconRes;
    final int priority;
    final String detail;
    /** Fade the content in. */
    final boolean animate;

    RowState(long itemId, int itemState, boolean checked, boolean multipleStores, boolean hasIcon,
             int iconRes, int priority, String detail, boolean animate) {
        this.itemId = itemId;
        this.itemState = itemState;
        this.checked = checked;
        this.multipleStores = multipleStores;
        this.hasIcon = hasIcon;
        this.iconRes = iconRes;
        this.priority = priority;
        this.detail = detail;
        this.animate = animate;
    }
}
