/*
 * Tracks the tap state of one item row and turns taps into state changes for a listener. The
 * constructor builds one click handler and one long-click handler, which bind installs on the row
 * each time it is reused; clearListeners removes them along with the listener. A tap steps the
 * state through resolveState, applies it, then reports the item id and state. The static create
 * works on its own, turning a state and an item into the row's coupon or warning badge.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.view.View;

/**
 * Handles all of the state button manipulation for a single row
 */
class ItemRowHolder extends ItemStateButton {
    /**
     * Which badge a row shows: none, a coupon, a price or priority warning, or both a warning and
     * a coupon.
     */
    enum IsbdState {
        ISBD_NONE,
        ISBD_COUPON,
        ISBD_WARNING,
        ISBD_WARNING_COUPON
    }

    /**
     * Result of create: the store and priority ids behind a warning, each zero when there is none,
     * plus the chosen badge state.
     */
    static final class IsbdInfo {
        final long cheapStoreId;
        final long priorityId;
        final IsbdState state;

        IsbdInfo(final long store, final long priority, final IsbdState next) {
            cheapStoreId = store;
            priorityId = priority;
            state = next;
        }
    }

    interface ItemActionListener {
        void onStateClicked(long itemId, int state);
        void onStateLongClicked();
    }

    private ItemActionListener listener;

    private final View.OnClickListener clickHandler;

    private final View.OnLongClickListener longClickHandler;

    ItemRowHolder(final View container) {
        super(container);
        // Built once here, so every bind installs these same handler instances instead of
        // allocating new lambdas.
        clickHandler = (v) -> onClick(container, v);
        longClickHandler = (v) -> onLongClick(v);
    }

    // Next button state: 1 goes to 2 only when in-basket is allowed (else 0), 2 goes to 0, others to 1
    private int resolveState(final Context context) {

        int newState = 0;

        if (state == 1)
        {
            if (Prefs.FeatureFlag.RSS_IN_BASKET_ALLOWED.isEnabled(context)) {
                newState = 2;
            }

        } else if (state != 2) {
            newState = 1;
        }
        return newState;
    }

    /**
     * The coupon badge is only set in state 0. Warnings are checked in state 2, or in state 0 when
     * in-basket is not allowed. Example: state 2 with price warnings on, a price above 0, cheapest
     * store 7 and priority warnings off gives store 7, priority 0 and ISBD_WARNING. A coupon item
     * in state 0 that also gets a warning ends as ISBD_WARNING_COUPON.
     */
    static IsbdInfo create(final Context context, final ShoppingItem item, final int state,
                           final UndoManager queue) {

        IsbdState next = IsbdState.ISBD_NONE;

        if (state == 0
                && item.isCoupon()) {
            next = IsbdState.ISBD_COUPON;
        }

        long store = 0;
        long priority = 0;
        if (state == 2 ||
                (state == 0 && !Prefs.FeatureFlag.RSS_IN_BASKET_ALLOWED.isEnabled(context))) {
            if (Prefs.FeatureFlag.RSS_WARN_PRICE.isEnabled(context)
                    && item.getPrice() > 0) {
                store = item.getCheapestStoreId();
            }

            if (Prefs.FeatureFlag.RSS_WARN_PRIORITY.isEnabled(context)) {
                priority = item.getHighestPriorityId();
            }

            if (store != 0 || priority != 0) {
                if (ItemRowHolder.IsbdState.ISBD_NONE == next) {
                    next = ItemRowHolder.IsbdState.ISBD_WARNING;
                } else {
                    next = ItemRowHolder.IsbdState.ISBD_WARNING_COUPON;
                }
            }
        }

        // Only a row left with no badge records an undo entry, holding the state and coupon flag;
        // a null queue skips it.
        if (next == ItemRowHolder.IsbdState.ISBD_NONE && queue != null) {
            queue.push(null, item, false, ItemUndoRecord.ChangeType.ICUET_STATE_COUPON,
                    state,item.isCoupon());
        }

        return new ItemRowHolder.IsbdInfo(store,priority,next);
    }

    private void onClick(final View row,final View view) {
        HapticHelper.performHaptic(view);
        setState(resolveState(row.getContext()));

        if (listener != null) {
            // Reports the state field as read after setState has run.
            listener.onStateClicked(itemId, state);
        }
    }

    private boolean onLongClick(View view) {
        if (listener != null) {
            listener.onStateLongClicked();
            // The long press is consumed only when a listener took it; otherwise false lets the
            // view's default handling continue.
            return true;
        }
        return false;
    }

    void bind(final long itemId, final int state, ItemActionListener l) {

        // No callback fires here, so rebinding a recycled row only shows the stored state.
        setState(state);

        this.itemId = itemId;

        listener = l;

        rootView.setOnClickListener(clickHandler);
        rootView.setOnLongClickListener(longClickHandler);
    }

    void setState(int state) {
        applyState(state, true);
    }

    /**
     * After this, taps on the row do nothing until bind is called again.
     */
    public void clearListeners() {
        rootView.setOnClickListener(null);
        rootView.setOnLongClickListener(null);
        listener = null;
    }
}
