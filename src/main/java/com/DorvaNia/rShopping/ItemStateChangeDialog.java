package com.DorvaNia.rShopping;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Busy dialog that moves items from one state to another in the background and closes
 * itself when done.
 */
public class ItemStateChangeDialog extends ConfigurableDialogFragment {

    private static final String[] UUID_COLUMNS = {"UUID"};
    /**
     * The reference is static and weak so the background task can reach whichever instance is
     * current when it finishes, without keeping a destroyed one alive.
     */
    private static WeakReference pendingInstance;

    private ItemStateListener listener7;

    /**
     * @param context     caller
     * @param requestCode dialog request code
     * @param id          store id or label id
     * @param filter      true if the id is a store id, false if it is a label id
     * @return a new instance of this dialog
     */
    static ItemStateChangeDialog newInstance(final Context context, final int requestCode,
                          final long id, final boolean filter, final int fromState, final int toState) {

        final ItemStateChangeDialog inner = new ItemStateChangeDialog();
        final Bundle params = new Builder(context, requestCode)
                .setTitleResource(R.string.dialog_title_updating_records)
                .setBusy()
                .getArgs();

        params.putLong("PSC.id", id);
        params.putBoolean("PSC.store_flag", filter);
        params.putInt("PSC.from_state", fromState);
        params.putInt("PSC.to_state", toState);

        inner.setArguments(params);
        return inner;
    }

    /**
     * A label id or store id of 0 means no filter on it.
     *
     * @return task that updates the item states
     */
    private Runnable createUpdateTask(final Context context, final long labelId, final long storeId,
                                      final int currentState, final int nextState) {

        final ContentResolver resolver = context.getContentResolver();
        final String myUuid = Prefs.FeatureFlag.RSS_DB_UUID.getString(context);

         return () -> updateItemStates(labelId, storeId, currentState, nextState,
                            resolver, myUuid, context);
    }

    /**
     * Dismisses the dialog currently shown and reports the finished update.
     */
    private void onUpdateFinished() {

        ItemStateChangeDialog dialog = null;
        // The reference is cleared even if the dialog is already gone, so onResume can see the update
        // has finished.
        final Reference reference = pendingInstance;

        if (reference != null) {
            dialog = (ItemStateChangeDialog) reference.get();
        }
        pendingInstance = null;

        if (dialog != null) {
            dialog.dismiss();

            if (dialog.listener7 != null)
                dialog.listener7.onStateChanged(dialogId);
        }
    }

    /**
     * Sets every matching item to {@code toState}. A {@code fromState} of -1 matches every item
     * not already in {@code toState}.
     */
    private void updateItemStates(final long labelId, final long storeId, final int fromState,
                                  final int toState, final ContentResolver resolver, final String uuid, final Context context) {
        int whereKey;
        final StringBuilder subQuery = new StringBuilder(1024);

        subQuery.append("item_id");
        subQuery.append(" IN (SELECT DISTINCT ");
        subQuery.append(ShoppingContract.itemIdColumn);
        subQuery.append(" FROM ");
        subQuery.append("item");

        final String[] queryArgs;
        // A label filter takes precedence; a store id is ignored when a label id is given.
        if (labelId != 0) {

            // The join string is placed directly between "item" and "WHERE ", so it must begin and
            // end with a space.
            subQuery.append(ShoppingContract.itemLabelItemJoin);
            subQuery.append("WHERE ");

            subQuery.append("label_id");
            subQuery.append("=? AND ");

            // whereKey is the index of the state argument: 1 after a label or store argument, 0
            // otherwise.
            whereKey = 1;
            queryArgs = new String[2];
            queryArgs[0] = String.valueOf(labelId);

        } else {
            subQuery.append(ShoppingContract.itemPerStoreJoin);

            subQuery.append("WHERE ");
            if (storeId != 0) {

                subQuery.append("store_id");
                subQuery.append("=? AND ");

                whereKey = 1;
                queryArgs = new String[2];
                queryArgs[0] = String.valueOf(storeId);

            } else {

                whereKey = 0;
                queryArgs = new String[1];
            }
        }

        subQuery.append("item_state");
        if (fromState != -1) {
            // Example: label 5, fromState 2 gives "label_id=? AND item_state=?)" with arguments
            // {"5", "2"}.
            subQuery.append("=?)");
            queryArgs[whereKey] = String.valueOf(fromState);

        } else {
            // Example: no filters, fromState -1, toState 3 gives "item_state!=?)" with argument
            // {"3"}.
            subQuery.append("!=?)");
            queryArgs[whereKey] = String.valueOf(toState);
        }

        final ContentValues values = new ContentValues();
        values.put("item_state", toState);

        final String subSelect = subQuery.toString();
        // The query runs before the update. Afterwards, rows selected by fromState would no longer
        // match.
        final Cursor needSync = resolver.query(ItemProviderHandler.itemUri(uuid),
                UUID_COLUMNS, subSelect, queryArgs, null);

        // Record the changed items for sync before updating them
        final DbCoupler coupler = new DbCoupler(context);
        coupler.handleCursor(ShoppingItem.createItemRecord(uuid, values), null, needSync);
        resolver.update(ItemProviderHandler.itemUri(uuid),
                values, subSelect, queryArgs);

        final ItemStateChangeDialog holder = this;
        // Posted to the main handler because dialog and listener calls must run on the UI thread.
        HandlerThreads.mainHandler.post(() -> holder.onUpdateFinished());
    }

    @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final Context context = requireContext();
        final View out = super.onCreateView(inflater, container, savedInstanceState);

        // getParentFragment() is checked before the context, and the first match is used.
        if (getParentFragment() instanceof ItemStateListener)
            listener7 = (ItemStateListener) getParentFragment();

        else if (context instanceof ItemStateListener)
            listener7 = (ItemStateListener) context;

        // The update starts only on first creation. After recreation, onResume repoints the reference to
        // the new instance instead.
        if (savedInstanceState == null) {
            final Bundle args = requireArguments();

            final boolean storeFlag = args.getBoolean("PSC.store_flag");
            final long id = args.getLong("PSC.id");
            final int fromState = args.getInt("PSC.from_state");

            final int toState = args.getInt("PSC.to_state");
            HandlerThreads.post2("grimace carpet origin", createUpdateTask(context,
                    storeFlag ? 0L : id,
                    storeFlag ? id : 0L, fromState, toState));
            // The reference is set after posting the task. The task's result reaches this instance
            // through onUpdateFinished on the main thread.
            pendingInstance = new WeakReference(this);
        }
        return out;
    }

    interface ItemStateListener {
        void onStateChanged(int dialogId);
    }

    @Override public void onResume() {
        super.onResume();

        // While the update is running, the new instance replaces the old in the reference. Once it
        // has finished, the reference is null and dismiss() runs unless isDismissed().
        if (pendingInstance != null)
            pendingInstance = new WeakReference(this);

        else if (!isDismissed()) dismiss();
    }

    /**
     * Applies the dialog window animation.
     */
    @Override public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Dialog dialog = getDialog();
        if (dialog != null) {
            final Window wp = dialog.getWindow();

            if (wp != null) {
                final WindowManager.LayoutParams lp = wp.getAttributes();
                lp.windowAnimations = R.style.DialogAnimations;
            }
        }
    }
}
