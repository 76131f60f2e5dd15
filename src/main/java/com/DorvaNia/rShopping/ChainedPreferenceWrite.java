package com.DorvaNia.rShopping;

import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Chain a sequence of steps together so that they execute in sequence and end with "pendingRunnable" executing... Each sub-class must override
 * runStep() to actually initiate some action.  The callback, onCommit() is used to get control in between steps.  At the end, the pendingRunnable is executed.
 */
abstract class ChainedPreferenceWrite extends AbstractCallbackAdapter {

    /**
     * May be null. Then no flag is written, but the chain still advances.
     */
    private final SharedPreferences.Editor editor;

    private final String key;
    private Runnable pendingRunnable;  // Set with setNext(...)

    ChainedPreferenceWrite(SharedPreferences.Editor editor, String key) {
        this.editor = editor;
        this.key = key;
    }

    abstract void runStep();

    private void setNext(Runnable pendingRunnable) {
        this.pendingRunnable = pendingRunnable;
    }

    @Override
    public void onCommit(com.google.firebase.database.DatabaseError listener) {
        // Only 36 character keys are written
        if (editor != null && key != null && key.length() == 36) editor.putBoolean(key, true).commit();
        // The commit is synchronous, so the flag is stored before the next step runs.
        if (pendingRunnable != null) pendingRunnable.run();
    }

    static void runChain(String key, ArrayList chain, Runnable overallEndingRunnable) {
        // An empty or null chain runs the ending runnable at once.
        if (chain == null || chain.size() == 0) {
            if (overallEndingRunnable != null) overallEndingRunnable.run();
            return;
        }
        final int runnableCnt = chain.size();
        // Total progress is the number of steps. With 3 steps progress goes 0, 1, 2 as each step
        // starts, and the ending runnable runs after the third commit.
        ObserverRegistry.setProgress(key, runnableCnt);
        int idx = 0;
        for (; idx < runnableCnt - 1; idx++) {
            // Copied into a local because the lambda cannot capture the loop variable.
            int next = idx;
            ChainedPreferenceWrite nextWrite = (ChainedPreferenceWrite) chain.get(idx + 1);
            ((ChainedPreferenceWrite) chain.get(idx)).setNext(() -> runChainStep(key, next + 1, nextWrite));
        }
        ((ChainedPreferenceWrite) chain.get(idx)).setNext(overallEndingRunnable);
        // The last step's next is the overall ending runnable, which may be null.
        ObserverRegistry.resetProgress(key, 0);
        ((ChainedPreferenceWrite) chain.get(0)).runStep();
    }

    private static void runChainStep(String key, int progress, ChainedPreferenceWrite nextWrite) {
        ObserverRegistry.resetProgress(key, progress);
        nextWrite.runStep();
    }
}
