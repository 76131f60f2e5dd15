/*
 * EditText that treats whitespace-only text as empty and replaces its content only on a real
 * change, keeping the cursor at the end when it was already there.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class CloudEditText extends AppCompatEditText {
    private boolean keepWhitespace;

    public CloudEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    String getTrimmedText() {
        return getTextOrDefault("");
    }

    void setTextSafely(String text) {
        String oldText = getTrimmedText();
        // Example: with "milk " shown and "milk" passed in, only trailing whitespace differs, so
        // nothing changes unless keepWhitespace is set.
        if (!oldText.equals(text) && (keepWhitespace || !oldText.trim().equals(text))) {
            if (length() == getSelectionEnd()) {
                // the cursor is at the end, so this should just work
                setText(text);
                setSelection(length());
            } else {
                setTextKeepState(text);
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    String getTextOrDefault(String defaultValue) {
        final Editable value = getText();
        if (value == null) {
            return defaultValue;
        }
        String result = value.toString();
        // The text is returned untrimmed; only all-whitespace text becomes defaultValue.
        return result.trim().length() == 0 ? defaultValue : result;
    }
}
