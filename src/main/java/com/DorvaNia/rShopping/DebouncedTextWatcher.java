/*
 * Delays text-change notifications from an EditText until typing pauses, then passes the field's
 * current text to a StringCallback. Each change cancels and reposts a single Runnable on the
 * view's message queue, and the scheduled flag records whether a delivery is still pending. A
 * static registry of attached watchers lets flushPending deliver every pending text at once. A
 * watcher receives changes only between attach and detach, and detach also drops any delivery
 * still waiting.
 */
package com.DorvaNia.rShopping;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.ArrayList;

class DebouncedTextWatcher implements TextWatcher {
    /**
     * Shared by all instances, so flushPending reaches every watcher that is attached, and only
     * those.
     */
    private static final ArrayList<DebouncedTextWatcher> registry = new ArrayList<>(10);
    private final EditText editText;
    private final StringCallback listener;
    private final int delayMillis;
    private boolean scheduled;

    DebouncedTextWatcher(EditText editText, StringCallback listener) {
        // The default pause is 1500 ms.
        this(editText, 1500, listener);
    }

    DebouncedTextWatcher(EditText editText, int delayMillis, StringCallback listener) {
        this.editText = editText;
        this.listener = listener;
        this.delayMillis = delayMillis;
    }

    /**
     * For each registered watcher with a pending task, cancels the posted copy and runs it now, so
     * the listener gets the text at once instead of after the delay.
     */
    static void flushPending() {
        for (DebouncedTextWatcher watcher : registry) {
            if (watcher.scheduled) {
                watcher.editText.removeCallbacks(watcher.debounceTask);
                watcher.debounceTask.run();
            }
        }
    }

    void attach() {
        // The contains check keeps a second attach from adding the watcher to the EditText twice,
        // which would schedule every change twice.
        if (!registry.contains(this)) {
            scheduled = false;
            registry.add(this);
            editText.addTextChangedListener(this);
        }
    }

    boolean detach() {
        // The result tells whether the watcher was registered; the cancel and listener removal run
        // in either case.
        boolean result = registry.remove(this);
        editText.removeCallbacks(debounceTask);
        scheduled = false;
        editText.removeTextChangedListener(this);
        return result;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only the last change within the delay fires: with a 1500 ms delay, edits at 0 ms and
        // 1000 ms give a single delivery at 2500 ms.
        editText.removeCallbacks(debounceTask);
        scheduled = true;
        editText.postDelayed(debounceTask, delayMillis);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private final Runnable debounceTask = new Runnable() {
        @Override
        public void run() {
            // Cleared before the callback, so a flushPending during or after the callback does not
            // run the task a second time.
            scheduled = false;
            listener.accept(editText.getText().toString());
        }
    };
}
