package com.DorvaNia.rShopping;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Non-cancelable progress dialog that runs a task on a named background thread and dismisses itself when the task
 * is done.
 */
public class BackgroundTaskDialogFragment extends BaseFragment {

    /**
     * Implemented by the host: the result is computed on the background thread and delivered on the main thread.
     */
    interface TaskCallbacks {
        default Object getTaskResult(int dialogId) {
            return null;
        }

        default void onTaskFinished(int dialogId, Object results) {}

        /**
         * Called each time the dialog resumes, with the dialog instance.
         */
        default void onDialogAttached(int dialogId, BackgroundTaskDialogFragment dialogFragment) {}
    }

    /**
     * A task that can be pointed at a new dialog instance after the dialog is recreated.
     */
    private interface DetachableTask extends Runnable {
        void attachDialog(androidx.fragment.app.DialogFragment newDialog);
    }

    /**
     * Shared by all instances so a recreated dialog reuses the running task instead of starting
     * another. Weak references keep the statics from holding the task or host alive.
     */
    private static volatile WeakReference pendingTask = null;
    private static volatile WeakReference pendingCallbacks = null;

    private static DetachableTask createTaskRunnable(androidx.fragment.app.DialogFragment newDialog, int dialogId) {

        return new DetachableTask() {
            private WeakReference dialogRef = new WeakReference(newDialog);

            // Runs on the main thread. It dismisses, then notifies, then clears both statics so
            // the next dialog starts a fresh task.
            private void deliverResult(int dialogId, Object results) {
                attachDialog(null);  // Dismiss the dialog and drop the reference to it
                TaskCallbacks callbacks = pendingCallbacks == null ? null : (TaskCallbacks) pendingCallbacks.get();
                if (callbacks != null) {
                    callbacks.onTaskFinished(dialogId, results);
                }
                pendingCallbacks = null;
                pendingTask = null;
            }

            @Override
            public void attachDialog(androidx.fragment.app.DialogFragment dialog) {
                androidx.fragment.app.DialogFragment oldDialog = dialogRef == null ? null : (androidx.fragment.app.DialogFragment) dialogRef.get();
                // Re-attaching the same dialog does nothing.
                if (dialog != oldDialog) {
                    if (dialog == null) {
                        // Being disconnected: dismiss the old dialog fragment if it is still added, even while hidden
                        if (oldDialog.isAdded()) {
                            oldDialog.dismissAllowingStateLoss();
                        }
                    }
                    dialogRef = new WeakReference(dialog);
                }
            }

            @Override
            public void run() {
                // Runs on the background thread. If the callbacks are already gone, null is
                // delivered as the result.
                TaskCallbacks callbacks = pendingCallbacks == null ? null : (TaskCallbacks) pendingCallbacks.get();
                final Object results = callbacks == null ? null : callbacks.getTaskResult(dialogId);
                // Deliver the result on the main thread
                HandlerThreads.mainHandler.post(() -> deliverResult(dialogId, results));
            }
        };
    }

    static BackgroundTaskDialogFragment newInstance(int dialogId, String backgroundThreadName) {
        BackgroundTaskDialogFragment volatilePrecipitationDialog = new BackgroundTaskDialogFragment();
        // Supply number as an argument
        Bundle args = new Bundle();
        args.putInt("_DPW_ARG_DIALOG_ID", dialogId);
        // Without a thread name no task is started; only onDialogAttached is called.
        if (backgroundThreadName != null && !backgroundThreadName.isEmpty()) {
            args.putString("_DPW_ARG_BACKGROUND_THREAD", backgroundThreadName);
        }
        volatilePrecipitationDialog.setArguments(args);
        return volatilePrecipitationDialog;
    }

    @Override
    public void onAttach(Context context) {
        // getParentFragment() is checked before the host context.
        if (getParentFragment() instanceof TaskCallbacks) {
            pendingCallbacks = new WeakReference((TaskCallbacks) getParentFragment());
        } else if (context instanceof TaskCallbacks) {
            pendingCallbacks = new WeakReference((TaskCallbacks) context);
        }
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateDialog(inflater, container, R.layout.progress_dialog);
    }

    @Override
    public void onStart() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            // This is what is needed to prevent dismiss when clicking outside dialog
            dialog.setCancelable(false);
        }
        android.os.BaseBundle bundle = getArguments();
        if (bundle != null) {
            String backgroundThreadName = bundle.getString("_DPW_ARG_BACKGROUND_THREAD");
            int dialogId = bundle.getInt("_DPW_ARG_DIALOG_ID");
            if (backgroundThreadName != null) {
                // Reuses a task still running from an earlier instance so recreation does not run
                // it twice.
                DetachableTask task = pendingTask == null ? null : (DetachableTask) pendingTask.get();
                if (task == null) {
                    pendingTask = new WeakReference(task = createTaskRunnable(this, dialogId));
                    HandlerThreads.post2(backgroundThreadName, task);
                } else {
                    task.attachDialog(this);
                }
            }
            TaskCallbacks callbacks = pendingCallbacks == null ? null : (TaskCallbacks) pendingCallbacks.get();
            if (callbacks != null) {
                // Called on every onStart, not just the first.
                callbacks.onDialogAttached(dialogId, this);
            }
        }
        super.onStart();
    }
}
