package com.DorvaNia.rShopping;

import android.os.Handler;

/**
 * Static helpers that load the per-row data ({@link RowState}) for an
 * {@link ItemViewHolder} off the main thread and post the result back via the
 * {@link Handler}.
 */
abstract class RowDataLoader {

    /**
     * Creates a {@link BackgroundJob.HandlerCallback} that loads the row state for the held item and
     * notifies the holder only if its item id still matches the one the task was created for.
     */
    static BackgroundJob.HandlerCallback createTask(final ItemViewHolder holder,
                                                    final RowRequest request,
                                                    final DatabaseSession session,
                                                    final boolean updateSelected) {
        // The load runs when the job invokes this callback with its handler. The holder's current
        // item is checked only later, on the main thread.
        return handler ->
                loadAndPost(session, request, holder, updateSelected, handler);
    }

    /**
     * Applies the loaded state, but only if the holder is still bound to the item this request
     * was loaded for.
     */
    private static void notifyIfCurrent(ItemViewHolder holder, RowRequest request, ShoppingItem item,
                                        boolean showCoupon, boolean hasMultiStores,
                                        boolean needsInfoButton, int priorityIconLevel,
                                        int priority, String descriptionText,
                                        boolean updateSelected) {
        // Holders are recycled, so a result for an item the holder no longer shows is dropped.
        if (holder.itemId == request.itemId) {
            holder.applyState(new RowState(request.itemId, item.getState(), showCoupon, hasMultiStores,
                    needsInfoButton, priorityIconLevel, priority, descriptionText, updateSelected));
        }
    }

    /**
     * Loads the {@link ShoppingItem} for the requested identity and posts the computed row state
     * back to the main thread.
     */
    private static void loadAndPost(DatabaseSession session,
                                    RowRequest request,
                                    ItemViewHolder holder,
                                    boolean updateSelected,
                                    Handler handler) {
        // Load the item first — every read below depends on it.
        ShoppingItem item = new ShoppingItem(session, request.itemId, request.storeId);

        // Coupon badge: shown only when the user opted in and the item is a coupon.
        boolean showCoupon = ItemDisplayPrefs.showCouponIndicator && item.isCoupon();

        String description = item.describe(request.describeId);

        // Priority icon resource; 2131231032 is the default icon.
        boolean hasMultiStores = item.hasMultipleStores();
        // Starts at the default. When both warnings are on and both ids are set, the price icon
        // wins over the priority icon.
        int priorityIconLevel = 2131231032;
        if (hasMultiStores && (ItemDisplayPrefs.warnPriority || ItemDisplayPrefs.warnPrice)) {
            if (ItemDisplayPrefs.warnPrice && item.getCheapestStoreId() != 0L) {
                priorityIconLevel = R.drawable.ic_price_tag;
            } else if (ItemDisplayPrefs.warnPriority
                    && item.getHighestPriorityId() != 0L) {
                priorityIconLevel = R.drawable.ic_priority_2;
            }
        }

        // Whether this item row needs the info button drawn.
        long infoId = item.getInfoId();
        // With info buttons on, any one of these needs the button, including a non-default
        // priority icon. With them off, only an info id counts.
        boolean needsInfoButton = ItemDisplayPrefs.showInfoButtons ?
                (infoId != 0L
                        || (ItemDisplayPrefs.showMultipleInfoButtons && hasMultiStores)
                        || (item.getCodes() != null && item.getCodes().trim().length() != 0)
                        || priorityIconLevel != 2131231032) :
                (infoId != 0L);

        // Zero when the priority display is off. Without a store id the priority
        // order is used, clamped so that a negative order gives 0.
        int priority = !ItemDisplayPrefs.showPriorityChoice ? 0 :
                (item.getStoreId() != 0L
                        ? item.getPriority()
                        : Math.max(item.getPriorityOrder(), 0));

        // Hand the fully-computed state back to the main thread.
        final int finalPriorityIconLevel = priorityIconLevel;
        // priorityIconLevel is reassigned above, so the lambda captures the final copy. The holder
        // check runs when the post executes.
        handler.post(() -> notifyIfCurrent(holder, request, item,
                showCoupon, hasMultiStores, needsInfoButton, finalPriorityIconLevel,
                priority, description, updateSelected));
    }
}
