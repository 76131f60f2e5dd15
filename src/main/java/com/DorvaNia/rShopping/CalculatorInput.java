/*
 * Wraps one EditText as a numeric entry field: setValue range-checks and formats a double into the
 * text, getValue parses the text back through one shared Amount, and sendKey feeds key presses in.
 * A value out of range, or a negative one in non-compact mode, makes clearDisplay show the
 * not-applicable label and set disabled. After that, getValue, setValue and sendKey do nothing
 * until reset.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

class CalculatorInput {
        /**
         * Set only by clearDisplay and cleared only by reset; while it is true the field reads as
         * 0 and ignores input.
         */
        private boolean disabled = false;
        /**
         * True after sendKey delivers a key; reset and focusAndSelect set it back to false.
         */
        private boolean keyDispatched;
        private final Amount formatter = new Amount(0.0);
        private final EditText editText;
        private final boolean compact;

        CalculatorInput(EditText editText, boolean compactLabels,
                        final View.OnFocusChangeListener focusChangeListener,
                        final ShoppingItemEditor.ItemEditorListener editorListener) {
            this.editText = editText;
            this.compact = compactLabels;

            // Gaining focus reports onSelectionChanged(false) and then onSectionSelected, and
            // losing focus reports onDataChanged; the caller's listener, which may be null, runs
            // last in both cases.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        editorListener.onSelectionChanged(false);
                        editorListener.onSectionSelected(CalculatorInput.this);
                    } else {
                        editorListener.onDataChanged();
                    }
                    if (focusChangeListener != null) {
                        focusChangeListener.onFocusChange(v, hasFocus);
                    }
                }
            });
        }

        boolean isEnabled() {
            return !disabled;
        }

        void reset() {
            // disabled is cleared first because setValue returns early while it is set, which
            // would leave the not-applicable label on screen.
            disabled = false;
            setValue(0);
            keyDispatched = false;
        }

        boolean isKeyDispatched() {
            return keyDispatched;
        }

        void clearDisplay() {
            disabled = true;
            editText.setText(R.string.not_applicable_title);
        }

        void focusAndSelect(ShoppingItemEditor.ItemEditorListener editor) {
            editText.requestFocus();
            editText.selectAll();
            editor.onSectionSelected(this);
            keyDispatched = false;
        }

        void sendKey(int code) {
            if (disabled)
                return;
            editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            keyDispatched = true;
        }

        double getValue() {
            if (disabled)
                return 0;
            // The text is parsed on every read, so the result includes anything typed since the
            // last setValue.
            formatter.parseFromView(editText.getContext(), editText);
            return formatter.getValue();
        }

        double setValue(double value) {
            if (disabled)
                return 0;

            // For example, 1.5E8 shows the not-applicable label and returns 0, and every later
            // setValue also returns 0 until reset.
            if (value < -9.9999999E07 || value > 9.9999999E07) {
                clearDisplay();
                return 0;
            }

            // Magnitudes under 1E-7 snap to zero, so 5E-8 is stored and returned as 0.
            if (value < 0.0000001 && value > -0.0000001)
                value = 0;

            formatter.setValue(value);

            if (!compact) {
                if (value < 0) {
                    clearDisplay();
                    return 0;
                }
                editText.setText(formatter.formatDigits(editText.getContext()));
            } else
                editText.setText(formatter.formatNumber(editText.getContext(), false));

            if (!editText.hasFocus())
                return value;
            editText.selectAll();

            return value;
        }

        void setValueFrom(Context ctx, String digits) {
            // The string goes through Amount and then setValue, so the same range and sign rules
            // apply.
            setValue(new Amount(ctx, digits).getValue());
        }
    }
