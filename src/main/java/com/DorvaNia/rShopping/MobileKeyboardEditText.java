/*
 * Shows the soft keyboard at once when the window has focus and the view holds or gains focus.
 * Otherwise it stores the request in pendingKeyboard and retries once from onWindowFocusChanged.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText that can show the soft keyboard on request. When the window lacks focus, the request waits
 * until the window gains focus.
 */
public class MobileKeyboardEditText extends AppCompatEditText {
    private boolean pendingKeyboard ;
    /**
     * A single Runnable instance, so that removeCallbacks can cancel a queued show before posting
     * again; at most one stays pending.
     */
    private final Runnable showKeyboardTask = this::showKeyboard;

    public MobileKeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean postShowKeyboard() {
        boolean showNow;
        if (hasWindowFocus() && (isFocused() || requestFocus())) {
            removeCallbacks(showKeyboardTask);
            post(showKeyboardTask);
            showNow = true;
        } else {
            // Still asks for focus so that the view is focused when the window regains focus.
            requestFocus();
            showNow = false;
        }
        return showNow;
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    void requestKeyboard() {
        pendingKeyboard = !postShowKeyboard();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (pendingKeyboard && hasWindowFocus) {
            postShowKeyboard();
            // Cleared after a single retry, whatever its outcome.
            pendingKeyboard = false;
        }
    }
}
