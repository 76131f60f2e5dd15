/*
 * Shows a progress dialog while a background task renumbers the display order of one store's
 * items, then dismisses it and tells its listener. The first onCreateView posts the task to a
 * HandlerThreads queue; the task writes per_store rows, posts progress and the finish to the main
 * thread, and reaches the dialog only through the static weak reference activeDialog. onResume
 * points that reference at a recreated fragment, and a null reference tells a fragment that the
 * task is over. With Shop With enabled the task also collects changed items and passes their UUIDs
 * and new orders to ShoppingItem.refreshStores.
 */
package com.DorvaNia.rShopping;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ReorderProgressDialog extends BaseFragment {

    /**
     * Reads the item ID under the alias item_id as column 0 and the current display_order as
     * column 1, which run() reads by position.
     */
    private static final String[] reorderColumns = {
            ShoppingContract.itemIdColumn + " AS " + "item_id",
            "display_order"};
    /**
     * Matches one store and one item; run() fills both selection arguments, reusing one array for
     * every row.
     */
    private static final String reorderWhere = ShoppingContract.storeIdSelection + " AND " + ShoppingContract.itemIdSelection;

    interface ReorderListener {
        public void onReorderFinished();
    }

    private ReorderListener listener;
    private ProgressBar progressBar;
    /**
     * Shared between the worker task and whichever fragment instance is current; it is written on
     * the main thread and read in posted runnables, and null means no task is running or the task
     * has ended.
     */
    private static WeakReference activeDialog;

    /**
     * Creates a Runnable that renumbers the display order of a store's items,
     * reports its progress to the active dialog and dismisses it when done.
     *
     * @param session DatabaseSession of the store's database
     * @param storeId the ID of the store to update
     * @param orderBy the ORDER BY section of a local query
     */
    private static Runnable createReorderTask(DatabaseSession session, long storeId, String orderBy) {
        return new Runnable() {

            private void postFinish() {
                HandlerThreads.mainHandler.post(() -> dismissAndNotify());
            }

            private static void dismissAndNotify() {
                ReorderProgressDialog thisDialog = (activeDialog != null) ? ((ReorderProgressDialog) activeDialog.get()) : null;
                // Cleared before dismissing, so onResume in a recreated fragment can see that the task
                // has ended.
                activeDialog = null;
                if (thisDialog != null) {
                    if (thisDialog.getDialog() != null)
                        thisDialog.getDialog().dismiss();
                    if (thisDialog.listener != null)
                        thisDialog.listener.onReorderFinished();
                }
            }

            // Runs on the main thread; does nothing when no dialog is active, the fragment was
            // collected, or its view has not set progressBar yet.
            private static void applyProgress(int n, int i) {
                ProgressBar progressBar = null;
                if (activeDialog != null) {
                    WeakReference<ReorderProgressDialog> weakReference = activeDialog;
                    if (weakReference.get() != null) {
                        ReorderProgressDialog dialogFragment = weakReference.get();
                        progressBar = dialogFragment.progressBar;
                    }
                }
                if (progressBar != null) {
                    progressBar.setMax(n);
                    progressBar.setProgress(i);
                }
            }

            void postProgress(int total, int counted) {
                HandlerThreads.mainHandler.post(() -> applyProgress(total, counted));
            }

            @Override
            public void run() {
                // Runs on the worker thread of the queue the task was posted to; a null database
                // ends it at once.
                SQLiteDatabase db = StoreDatabases.openStore(session.context, session.uuid);
                if (db == null)
                    return;
                // Rows come back in the caller's orderBy, which decides which item gets which
                // number.
                Cursor c = db.query(
                        "per_store" + ShoppingContract.perStoreItemJoin,
                        reorderColumns, ShoppingContract.qualifiedPerStoreStoreIdSelection, new String[]{Long.toString(storeId)}, null, null, orderBy);

                int nItems = c.getCount();
                // With fewer than two rows there is nothing to reorder; finish is still posted so
                // the dialog closes and the listener hears back.
                if (nItems < 2 || nItems != c.getCount()) {
                    c.close();
                    postFinish();
                    return;
                }

                ContentValues values = new ContentValues();
                // Only created when Shop With is on; maps each changed item ID to its new order as
                // a string.
                Map renamedItems = Prefs.FeatureFlag.RSS_SW_ENABLED.isEnabled(session.context) ? new HashMap<Long, String>(1000) : null;
                int counted = 0;

                if (c.moveToFirst()) {
                    String[] selectionArgs = {Long.toString(storeId), null};
                    int total = nItems;
                    int index = 0;
                    for ( ; ; ) {
                        long itemId = c.getLong(0);
                        // nItems counts down from the row count, so the first row gets the highest
                        // order and the last gets 1; for example 3 rows get 3, 2, 1. Rows already
                        // holding their number, and rows with item ID 0, are left alone.
                        if (itemId != 0 && c.getInt(1) != nItems) {
                            values.put("display_order", nItems);
                            selectionArgs[1] = Long.toString(itemId);
                            db.update("per_store", values, reorderWhere, selectionArgs);
                            if (renamedItems != null) {  // i.e., Shop With enabled?
                                renamedItems.put(itemId, Integer.toString(nItems));  // i.e. put (item-ID, order)
                                // Each changed item adds one step to the progress maximum for the
                                // second phase; for example 25 rows with 5 changed give a maximum
                                // of 30.
                                ++total;
                            }
                        }
                        counted = index + 1;
                        // Progress is posted on rows 1, 11, 21 and so on, rather than on every
                        // row.
                        if ((index % 10) == 0)
                            postProgress(total, counted);

                        --nItems;
                        if (!c.moveToNext()) {
                            // nItems is reused as the progress maximum for the second phase.
                            nItems = total;
                            break;
                        }
                        index = counted;
                    }
                }
                c.close();
                if (renamedItems != null) {
                    MatrixCursor matrixCursor = new MatrixCursor(ShoppingItem.uuidOrderProjection);
                    for (Long key : (Set<Long>) renamedItems.keySet()) {
                        long itemId = key;
                        // Items whose lookup gives null are left out of the cursor and shrink the
                        // progress maximum by one.
                        String uuid = new ShoppingItem(session, itemId, storeId).getTable();
                        if (uuid != null)
                            matrixCursor.addRow(new String[]{uuid, (String) renamedItems.get(key)});
                        else
                            --nItems;
                        int next = counted + 1;
                        // counted continues from the first phase, so the bar carries on from where
                        // it stopped, for example at 25 of 30.
                        if ((counted % 10) == 0)
                            postProgress(nItems, next);
                        counted = next;
                    }
                    if (matrixCursor.getCount() > 0)
                        new ShoppingItem(session, 0, storeId).refreshStores(matrixCursor);
                }

                // Also reached after the update loop when Shop With is off.
                postFinish();
            }
        };
    }

    /**
     * Creates a new ReorderProgressDialog instance.
     *
     * @param storeId the ID of the current store
     * @param orderBy the sort order for this store
     * @return a ReorderProgressDialog
     */
    static ReorderProgressDialog newInstance(long storeId, String orderBy) {
        ReorderProgressDialog dialog = new ReorderProgressDialog();
        Bundle args = new Bundle();
        args.putLong("PS.store_id", storeId);
        args.putString("PS.order_by", orderBy);
        dialog.setArguments(args);
        return dialog;
    }

    @Override // (overriding Fragment Method)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        // The parent fragment wins over the host activity when both implement ReorderListener;
        // with neither, the dialog closes without notifying anyone.
        if (getParentFragment() instanceof ReorderListener)  // nested Fragment?
            listener = (ReorderListener) getParentFragment();  // the parent must also support that interface
        else if (context instanceof ReorderListener)  // is the container an Activity?
            listener = (ReorderListener) context;

        View view = inflateDialogWithTitle(inflater, container, R.layout.reorder_progress, getString(R.string.rss_prompt_count_progress), null);
        setCancelable(false);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        // Only the first creation starts the task; after recreation the running task continues and
        // onResume re-points activeDialog.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                DatabaseSession session = new DatabaseSession(context);
                // Set before posting, so the first progress update already finds this instance.
                activeDialog = new WeakReference(this);
                // Tasks posted under the same tag share one HandlerThread and run in order.
                HandlerThreads.post2("grimace carpet origin", createReorderTask(session, args.getLong("PS.store_id"), args.getString("PS.order_by")));
            }
        }
        return view;
    }

    @Override // overriding base method
    public void onResume() {
        super.onResume();
        // A running task is re-pointed at this instance, which after recreation is a new object
        // holding its own progressBar.
        if (activeDialog != null)
            activeDialog = new WeakReference(this);
        else if (!isDismissed())  // the reorder task has already finished
            dismiss();
    }

    @Override // overriding base method
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams attribs = window.getAttributes();
                // Gives the dialog window its enter and exit animation style.
                attribs.windowAnimations = R.style.rdlDialogAnimation;
            }
        }
    }
}
