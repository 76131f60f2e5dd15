/*
 * Shows a configurable dialog screen built from a Bundle of "DG." keys. The Builder writes the
 * title, texts, button labels and flags into that Bundle, and onCreateView reads them back, shows
 * only the views whose text is present, and wires up the buttons, toolbar callbacks and the edit
 * field's Done action. Button clicks, the toolbar callbacks and the keyboard Done action all end
 * in notifyResult. It runs dismissRunnable and then reports dialogId, the positive flag and the
 * fragment itself to the listener found in onAttach. All configuration lives in the arguments, so
 * a recreated fragment rebuilds the same screen, while the initial checkbox state and edit text
 * are applied only on first creation.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ConfigurableDialogFragment
        extends BaseFragment {

    /**
     * Receives the dialog result. The caller argument lets the receiver read state such as
     * getEditText() when the result arrives.
     */
    interface DialogListener {
        void onDialogResult(int dialogId, boolean positive, ConfigurableDialogFragment caller);
    }

    /**
     * A listener that can also supply suggestions for the edit field. Returning a null adapter
     * from getDropdownAdapter leaves the field without a dropdown.
     */
    interface AdapterDialogListener
            extends DialogListener {

        ArrayAdapter getDropdownAdapter(int dialogId);
    }

    /**
     * Read from the arguments and passed back unchanged in every onDialogResult call, so one
     * listener can tell several dialogs apart.
     */
    protected int dialogId;
    protected String title;
    protected String subtitle;
    protected String message;
    protected String warning;
    protected String checkboxText;
    protected String editTextHint;
    protected String positiveText;
    protected String negativeText;
    protected String neutralText;
    protected TextView messageView;
    protected TextView warningView;
    protected ProgressBar progressBar;
    protected TextView positiveView;
    protected TextView negativeView;
    protected TextView neutralView;
    /**
     * Read from DG.busy. When set, the toolbar gets no result callbacks, the progress bar is shown
     * and setCancelable(false) is called.
     */
    protected boolean busy;
    protected boolean editTextEnabled;
    protected boolean checkboxChecked;
    /**
     * When set, every text shown through setTextOrHtml is parsed as legacy HTML instead of being
     * shown as plain text.
     */
    protected boolean htmlify;
    /**
     * Set in onAttach and may be null. In that case notifyResult still runs dismissRunnable but
     * reports to no one.
     */
    protected DialogListener listener;

    private CheckBox checkBox;
    private AutoCompleteTextView editText;

    /**
     * Collects dialog settings into one argument Bundle. Every setter returns the same Builder so
     * calls can be chained, and build hands that Bundle to a new fragment.
     */
    static class Builder {

        private final Context context;
        private final Bundle args;
        protected Bundle getArgs() { return args; }
        Builder(Context context, int dialogId) {
            this.context = context;
            args = new Bundle();
            args.putInt("DG.dialog_id", dialogId);
        }
        ConfigurableDialogFragment build() {
            ConfigurableDialogFragment dialog = new ConfigurableDialogFragment();
            dialog.setArguments(getArgs());
            return dialog;
        }
        /**
         * Null or empty values are not stored, so onCreateView finds no key and leaves the
         * matching view hidden. A value stored earlier under the same key stays in place.
         */
        private Builder putStringIfNotEmpty(String key, String value) {
            if (value != null && value.length() != 0) { getArgs().putString(key, value); }
            return this;
        }
        /**
         * Replaces every literal occurrence of pattern; it is not a regular expression. Value must
         * not be null, or String.replace throws a NullPointerException. Example: value "Delete
         * %s?" with pattern "%s" and replacement "Milk" stores "Delete Milk?".
         */
        private Builder putReplaced(String key, String value, String pattern, String replacement) {
            return putStringIfNotEmpty(key, value.replace(pattern, replacement));
        }
        private Builder putStringResource(String key, int valueResId) {
            return putStringIfNotEmpty(key, context.getString(valueResId));
        }
        private Builder putReplacedResource(String key, int valueResId, String pattern, String replacement) {
            return putReplaced(key, context.getString(valueResId), pattern, replacement);
        }
        Builder setWarningResource(int resId) { return putStringResource("DG.warning", resId); }
        Builder setWarningResourceReplaced(int resId, String pattern, String replacement) {
            return putReplacedResource("DG.warning", resId, pattern, replacement); }
        Builder setWarningReplaced(String value, String pattern, String replacement) {
            return putReplaced("DG.warning", value, pattern, replacement); }
        Builder setPositiveResource(int resId) { return putStringResource("DG.positive", resId); }
        Builder setNegativeResource(int resId) { return putStringResource("DG.negative", resId); }
        Builder setNeutralResource(int resId) { return putStringResource("DG.neutral", resId); }
        /**
         * See onCreateView for what busy changes: null toolbar callbacks, a visible progress bar
         * and a non-cancelable dialog.
         */
        Builder setBusy() { getArgs().putBoolean("DG.busy", true); return this; }
        /**
         * Replaces the toolbar menu. It takes precedence over the default ok/cancel menu that
         * onCreateView picks when no positive text is set.
         */
        Builder setCustomMenu(int menuId) { getArgs().putInt("DG.custom_menu", menuId); return this; }
        Builder setTitle(String title) { return putStringIfNotEmpty("DG.title", title); }
        Builder setTitleResource(int resId) { return putStringResource("DG.title", resId); }
        Builder setTitleResourceReplaced(int resId, String pattern, String replacement) {
            return putReplacedResource("DG.title", resId, pattern, replacement); }
        Builder setHtmlify() { getArgs().putBoolean("DG.htmlify", true); return this; }
        /** The message scrolls in its own view. */
        Builder setScrollable() { getArgs().putBoolean("DG.scrollable", true); return this; }
        /** The toolbar shows no cancel item. */
        Builder hideCancel() { getArgs().putBoolean("DG.hide_cancel", true); return this; }
        Builder setSubtitle(String subtitle) { return putStringIfNotEmpty("DG.subtitle", subtitle); }
        Builder setMessage(String message) { return putStringIfNotEmpty("DG.message", message); }
        Builder setMessageResource(int resId) { return putStringResource("DG.message", resId); }
        Builder setMessageReplaced(String value, String pattern, String replacement) {
            return putReplaced("DG.message", value, pattern, replacement); }
        Builder setMessageResourceReplaced(int resId, String pattern, String replacement) {
            return putReplacedResource("DG.message", resId, pattern, replacement); }

        /**
         * Turns the edit field on. Hint and starting value are each stored only when non-empty, so
         * an empty value leaves the field blank.
         */
        Builder setEditText(String hint, String value) {
            getArgs().putBoolean("DG.edittext_enabled", true);
            putStringIfNotEmpty("DG.edittext_hint", hint);
            return putStringIfNotEmpty("DG.edittext_starting_value", value);
        }
        Builder setEditTextResource(int hintResId, String value) {
            return setEditText(context.getString(hintResId), value);
        }
        /**
         * Only the starting value gets the replacement; the hint is used as read from resources.
         */
        Builder setEditTextFromResources(int hintResId, int valueResId, String pattern, String replacement) {
            return setEditText(context.getString(hintResId),
                    context.getString(valueResId).replace(pattern, replacement));
        }
        /**
         * Here the replacement applies to the hint, while value is stored unchanged.
         */
        Builder setEditTextReplaced(String hint, String value, String pattern, String replacement) {
            return setEditText(hint.replace(pattern, replacement), value); }
    }

    /**
     * Runs dismissRunnable first, then reports to the listener if one is set. The caller passed
     * along still holds its views, so the listener can read the edit text.
     */
    private void notifyResult(boolean positive) {
        dismissRunnable.run();
        if (listener != null) {
            listener.onDialogResult(dialogId, positive, this);
        }
    }

    /**
     * The single entry point for results from the toolbar callbacks and the keyboard Done action.
     * It forwards to notifyResult.
     */
    private void handleResult(boolean positive) {
        notifyResult(positive);
    }

    /**
     * Plain text is set as is. With htmlify, markup such as <b> is rendered instead of shown
     * literally.
     */
    private void setTextOrHtml(TextView textView, String text) {
        if (htmlify) {
            textView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setText(text);
        }
    }

    /**
     * Each call builds a new Runnable bound to one result value. onCreateView makes one for
     * positive and one for negative, unless the dialog is busy.
     */
    private Runnable makeResultCallback(final boolean positive) {
        return () -> handleResult(positive);
    }

    @Override
    public void onAttach(Context context) {
        // Listener lookup order: this fragment itself, then getParentFragment(), then the attaching context. The
        // lookup is redone on every attach, and with no match it is reset to null.
        if (this instanceof DialogListener) {
            listener = (DialogListener) this;
        } else if (getParentFragment() instanceof DialogListener) {
            listener = (DialogListener) getParentFragment();
        } else if (context instanceof DialogListener) {
            listener = (DialogListener) context;
        } else {
            listener = null;
        }
        super.onAttach(context);
    }

    /**
     * The Done key reports a positive result and consumes the event. Any other action returns
     * false, so the default handling goes on.
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            handleResult(true);
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // init vars in context
        Context context = getContext();

        // requireArguments throws IllegalStateException when no arguments are set, so the fragment
        // must be created through Builder.build or be given arguments some other way.
        Bundle inputArgs = requireArguments();

        dialogId = inputArgs.getInt("DG.dialog_id");
        title = inputArgs.getString("DG.title");
        subtitle = inputArgs.getString("DG.subtitle");
        warning = inputArgs.getString("DG.warning");

        checkboxText = inputArgs.getString("DG.checkbox");

        // The checked state is read only when checkbox text is present; otherwise the field keeps
        // its default of false.
        if (checkboxText != null && checkboxText.length() > 0) {
            checkboxChecked = inputArgs.getBoolean("DG.checkbox_checked"); // defaults to false
        }

        message = inputArgs.getString("DG.message");
        positiveText = inputArgs.getString("DG.positive");

        // The buttons form a chain: negative is read only when a positive label exists, and
        // neutral only when a negative one does. Example: DG.neutral set without DG.negative
        // leaves neutralText null and the neutral button hidden.
        if (positiveText != null) {
            negativeText = inputArgs.getString("DG.negative");
            if (negativeText != null) {
                neutralText = inputArgs.getString("DG.neutral");
            }
        }
        busy = inputArgs.getBoolean("DG.busy");
        htmlify = inputArgs.getBoolean("DG.htmlify");

        // custom menu replaces the default menu
        if (inputArgs.containsKey("DG.custom_menu")) {
            setToolbarMenu(inputArgs.getInt("DG.custom_menu"), null);
        // without a positive button, fall back to the default menu
        } else if (positiveText == null) {
            setToolbarMenu(R.menu.game_menu_ok_cancel, null);
        }

        // create view from dialog layout; no result callbacks while busy
        View view = inflateDialogWithListeners(inflater, container, R.layout.dialog_layout, true, title,
                subtitle,
                busy ? null : makeResultCallback(true),
                busy ? null : makeResultCallback(false));
        // Must run after inflation, which sets up the toolbar menu. Removing an id the menu lacks
        // leaves the menu unchanged.
        if (inputArgs.getBoolean("DG.hide_cancel")) {
            toolbar.getMenu().removeItem(R.id.menu_cancel);
        }

        // create or restore warning
        warningView = view.findViewById(R.id.warning);
        if (warning != null && warning.length() > 0) {
            setTextOrHtml(warningView, warning);
            warningView.setVisibility(View.VISIBLE);
        }

        // create or restore checkbox
        checkBox = view.findViewById(R.id.checkbox);
        if (checkboxText != null && checkboxText.length() != 0) {
            setTextOrHtml(checkBox, checkboxText);
            checkBox.setVisibility(View.VISIBLE);
            // Only on first creation. After recreation the restored check state is kept instead of
            // being reset to the argument value.
            if (savedInstanceState == null) {
                checkBox.setChecked(checkboxChecked);
            }
        }

        // create message
        messageView = view.findViewById(R.id.message);
        if (message != null && message.length() > 0) {
            messageView.setVisibility(View.VISIBLE);
            setTextOrHtml(messageView, message);
        }
        // Scrolling is set regardless of whether a message is shown.
        if (inputArgs.getBoolean("DG.scrollable")) {
            messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
        }

        // show ProgressBar if dialog is busy
        progressBar = view.findViewById(R.id.progress_bar);
        if (busy) {
            progressBar.setVisibility(View.VISIBLE);
            setCancelable(false);
        }

        // create or restore EditText
        ThemeColors themeColors = ThemeColors.getOrCreate(context);
        editText = view.findViewById(R.id.edit_text);
        themeColors.applyToEditTexts(editText);
        editTextEnabled = inputArgs.getBoolean("DG.edittext_enabled");
        if (editTextEnabled) {
            editText.setVisibility(View.VISIBLE);
            editTextHint = inputArgs.getString("DG.edittext_hint");
            editText.setHint(editTextHint);
            ArrayAdapter dropdownAdapter = null;
            // The dropdown is offered only when the listener is an AdapterDialogListener. onAttach
            // runs before onCreateView, so listener is already resolved here.
            if (listener instanceof AdapterDialogListener) {
                dropdownAdapter = ((AdapterDialogListener)listener).getDropdownAdapter(dialogId);
            }
            if (dropdownAdapter != null) {
                editText.setDropDownBackgroundDrawable(new ColorDrawable(themeColors.backgroundColor));
                editText.setAdapter(dropdownAdapter);
                // Suggestions appear only after four characters have been typed.
                editText.setThreshold(4);
            }
            Prefs.configureField(editText);

            editText.setSingleLine();
            // On Done the editor action reports a positive result; see onEditorAction.
            editText.setOnEditorActionListener((editorView, actionId, event) ->
                    onEditorAction(editorView, actionId, event));

            if (savedInstanceState == null) {
                String startingText = inputArgs.getString("DG.edittext_starting_value");
                if (startingText != null) {
                    // The false argument sets the text without filtering, so no suggestion list
                    // opens for the starting value.
                    editText.setText(startingText, false);
                }
                // Selecting everything lets the first keystroke replace the starting value.
                editText.selectAll();
                editText.requestFocus();
                KeyboardUtils.showKeyboard(context, editText);
            }
        }

        // Add text to buttons and connect to listeners
        positiveView = view.findViewById(R.id.positive_button);
        positiveView.setTextColor(themeColors.tintColor);
        negativeView = view.findViewById(R.id.negative_button);
        negativeView.setTextColor(themeColors.tintColor);
        neutralView = view.findViewById(R.id.neutral_button);
        neutralView.setTextColor(themeColors.tintColor);

        // okCancelLayout is made visible only here, so it appears only when a non-empty positive
        // label exists.
        if (positiveText != null && positiveText.length() > 0) {
            view.findViewById(R.id.okCancelLayout).setVisibility(View.VISIBLE);
            // Labels are upper-cased with the default locale before any HTML parsing.
            setTextOrHtml(positiveView, positiveText.toUpperCase());
            positiveView.setVisibility(View.VISIBLE);
            positiveView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onClick(View d) {
                    super.onClick(d);
                    notifyResult(true);
                }
            });
        }

        if (negativeText != null && negativeText.length() > 0) {
            setTextOrHtml(negativeView, negativeText.toUpperCase());
            negativeView.setVisibility(View.VISIBLE);
            negativeView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onClick(View n) {
                    super.onClick(n);
                    notifyResult(false);
                }
            });
        }

        if (neutralText != null && neutralText.length() > 0) {
            setTextOrHtml(neutralView, neutralText.toUpperCase());
            neutralView.setVisibility(View.VISIBLE);
            // The neutral button reports positive=false, just as the negative button does.
            neutralView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onClick(View n) {
                    super.onClick(n);
                    notifyResult(false);
                }
            });
        }
        return view;
    }

    /**
     * Returns null until onCreateView has run. The field exists even when the edit text is
     * disabled and hidden.
     */
    AutoCompleteTextView getEditText() {
        return editText;
    }
}
