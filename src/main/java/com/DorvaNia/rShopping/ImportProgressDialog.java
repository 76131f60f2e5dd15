/*
 * Shows a non-cancelable progress dialog while a background task copies the distinct item ids of
 * some source stores into one target store, giving each copied row a new display order from 0
 * upward. newInstance packs the target store, the source ids and a caller-chosen int into the
 * arguments, and onCreateView starts the task on first creation. The static fields let the task
 * find whichever dialog instance is current: progress updates and the final dismiss-and-callback
 * step are posted through HandlerThreads.mainHandler and reach the dialog through instanceRef.
 * importRunning tells a recreated dialog whether the import already ended.
 */
package com.DorvaNia.rShopping;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

/**
 * Progress dialog that copies the items of the given stores
 * into another store.
 */
public class ImportProgressDialog extends BaseFragment {
    /**
     * DISTINCT makes an item that appears in several source stores get copied only once.
     */
    private static final String[] itemIdProjection = new String[] {
            "DISTINCT " + "item_id"};
    /**
     * Static and weak so the running task can reach the current dialog, even after recreation,
     * without keeping a destroyed one alive.
     */
    private static volatile WeakReference instanceRef;
    private static boolean importRunning;
    private ProgressBar progressBar;

    static private Runnable createImportTask(DatabaseSession session,
                                    long storeId, long[] itemIds,
                                    int callbackInt) {
        return () -> importItems(itemIds, session, storeId, callbackInt);
    }

    /**
     * Sets the bar's maximum to the first argument and its progress to the second; it does nothing
     * if no dialog or bar is reachable.
     */
    static private void updateProgress(int count, int total) {
        ProgressBar progressBar;
        ImportProgressDialog instance = instanceRef != null
                ? (ImportProgressDialog) instanceRef.get() : null;
        if (instance != null) {
            progressBar = instance.progressBar;
        } else {
            progressBar = null;
        }
        if (progressBar != null) {
            progressBar.setMax(count);
            progressBar.setProgress(total);
        }
    }

    /**
     * Dismisses the dialog only while it still has a Dialog, passes the caller's int through
     * unchanged, then clears the shared state so a later import starts fresh.
     */
    static private void finishImport(int callbackInt) {
        ImportProgressDialog instance;
        if (instanceRef != null) {
            instance = ((ImportProgressDialog) instanceRef.get());
        } else {
            instance = null;
        }
        if (instance != null) {
            if (instance.getDialog() != null) {
                instance.dismiss();
            }
            if (instance.callback != null) {
                instance.callback.onImportFinished(callbackInt);
            }
        }

        instanceRef = null;
        importRunning = false;
    }

    /**
     * The ids in itemIds are matched against store_id, so the query selects rows of those source
     * stores.
     */
    static private void importItems(long[] itemIds, DatabaseSession session, long storeId,
                                    int callbackInt) {
        StringBuilder where = new StringBuilder(128);
        int insertCount = 0;
        for (long itemId : itemIds) {
            // Joins the terms with OR, so ids {3, 7} give "store_id=3 OR store_id=7".
            if (where.length() != 0) {
                where.append(" OR ");
            }
            where.append("store_id" + "=" + Long.toString(itemId));
        }

        Uri srcUri = PerStoreTable.tableUri(session.uuid);
        String sort = "display_order" + " ASC";
        Cursor srcCursor = session.resolver.query(srcUri, itemIdProjection, where.toString(),
                null, sort);
        if (srcCursor != null) {
            int itemCount = srcCursor.getCount();
            if (srcCursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                // One ContentValues is reused for every insert; only item_id and display_order
                // change per row.
                values.put("store_id", storeId);
                do {
                    values.put("item_id", srcCursor.getLong(0));
                    values.put("display_order", insertCount++);
                    session.resolver.insert(srcUri, values);
                    // Posts progress every 10 inserts; with 25 rows, updates go out at 10 and 20,
                    // and the final count is never posted.
                    if (insertCount % 10 == 0) {
                        // The lambda needs an effectively final copy of the changing counter.
                        int finalInsertCount = insertCount;
                        HandlerThreads.mainHandler.post(() ->
                                updateProgress(itemCount, finalInsertCount));
                    }
                } while (srcCursor.moveToNext());
            }
            srcCursor.close();
            // The target store's items are reloaded only if at least one row was inserted.
            if (insertCount > 0) {
                StoreRecord record = new StoreRecord(session, storeId);
                record.loadItems();
            }
        }

        // Posted even when the query returns null, so the dialog is always closed and the flag
        // reset.
        HandlerThreads.mainHandler.post(() -> finishImport(callbackInt));
    }

    /**
     * The values go into the arguments Bundle so onCreateView can read them back under the same
     * keys.
     */
    static ImportProgressDialog newInstance(long storeId, long[] itemIds,
                                            int callbackInt) {
        ImportProgressDialog frag = new ImportProgressDialog();
        Bundle bd = new Bundle();
        bd.putLong("PI.store_id", storeId);
        bd.putLongArray("PI.import_ids", itemIds);
        bd.putInt("PI.callback_int", callbackInt);
        frag.setArguments(bd);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A listening parent fragment takes precedence over a listening host context; with
        // neither, no callback is made.
        if (getParentFragment() instanceof OnImportFinishedListener) {
            callback = (OnImportFinishedListener)getParentFragment();
        } else if (getContext() instanceof OnImportFinishedListener) {
            callback = (OnImportFinishedListener)getContext();
        }

        View body = inflateDialogWithTitle(inflater, container,
                R.layout.progress_dialog, getString(R.string.rc_progress_import),
                null);

        // Not cancelable, so the user cannot close the dialog while rows are still being inserted.
        setCancelable(false);

        // Set on every creation so a recreated dialog receives the running task's updates.
        instanceRef = new WeakReference(this);

        progressBar = body.findViewById(R.id.progress_bar);

        // The import starts only on first creation. A recreated dialog keeps instanceRef while the
        // import runs; if the import already ended, it calls dismiss and drops the reference.
        if (savedInstanceState == null) {
            BaseBundle bd;
            if ((bd = getArguments()) != null) {
                HandlerThreads.post2("instruction holiday field",
                        createImportTask(new DatabaseSession(getActivity()),
                                bd.getLong("PI.store_id"),
                                bd.getLongArray("PI.import_ids"),
                                bd.getInt("PI.callback_int")));
                importRunning = true;
            }
        } else if (!importRunning) {
            dismiss();
            instanceRef = null;
        }

        return body;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Dialog dlg = getDialog();
        if (dlg != null) {
            Window win = dlg.getWindow();
            if (win != null) {
                WindowManager.LayoutParams layoutParams = win.getAttributes();
                // Gives the dialog window the PopupAnimation style.
                layoutParams.windowAnimations = R.style.PopupAnimation;
            }
        }
    }

    /**
     * Implemented by the parent fragment or host context to learn that the import has finished.
     */
    interface OnImportFinishedListener {
        void onImportFinished(int callbackInt);
    }

    private OnImportFinishedListener callback;
}
