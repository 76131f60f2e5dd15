/*
 * Shows a dialog where the user picks whether action buttons are shown, using an enable button, a
 * disable button, a message and a preview panel that all reflect one boolean,
 * actionButtonsEnabled. Toggle clicks only change that field and call updateButtonStates to
 * restyle the views. The choice is written to the RSS_ACTION_BUTTONS pref, and the host notified,
 * only in dismissSafely, which runs through refreshRunnable, one of the listeners given to the
 * dialog next to cancelAction. The unsaved choice and the preview state survive recreation through
 * onSaveInstanceState.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ActionButtonsFragment extends BaseFragment {

    private TextView messageView;
    private View enableButton, disableButton;
    private TextView enableLabel, disableLabel;
    private ThemeColors theme;
    private boolean actionButtonsEnabled;
    private ActionButtonsToggle actionButtonsPanel;
    /**
     * Built in the constructor because the field is final; it defers to dismissSafely so the
     * current choice is read when the runnable fires, not when it is created.
     */
    private final Runnable refreshRunnable;
    private ActionCallback callback;

    public ActionButtonsFragment() {
        ActionButtonsFragment self = this;
        this.refreshRunnable = () -> self.dismissSafely();
    }

    /**
     * The pref is written and the callback fired before the dialog is dismissed, so the host is
     * told of the change while this fragment is still attached.
     */
    private void dismissSafely() {
        Prefs.FeatureFlag.RSS_ACTION_BUTTONS.put(getContext(), actionButtonsEnabled).apply();
        if (callback != null) callback.onSettingsChanged();
        super.dismissRunnable.run();
    }

    /**
     * The chosen side gets the accent tint and a bold label in the foreground color, and the other
     * side gets the background tint and a normal label in the hint color. For example, with
     * actionButtonsEnabled true the enable button is accent tinted with a bold label, and the
     * disable button is background tinted with hint colored text.
     */
    private void updateButtonStates() {
        int msgRes = actionButtonsEnabled ? R.string.ACTION_BUTTONS_SHOW_MESSAGE : R.string.ACTION_BUTTONS_HIDE_MESSAGE;
        messageView.setText(Html.fromHtml(getString(msgRes), Html.FROM_HTML_MODE_LEGACY));
        // Setting alpha to 255 makes the accent fully opaque even if the theme's accent has
        // transparency.
        ColorStateList colored = ColorStateList.valueOf(androidx.core.graphics.ColorUtils.setAlphaComponent(theme.accentColor, 255));
        ColorStateList backgroundColor = ColorStateList.valueOf(theme.backgroundColor);
        // On a dark theme the selected label is white rather than the theme's primary text color.
        int foreground = theme.dark ? Color.WHITE : theme.primaryTextColor;
        final int dimmedFg = theme.hintColor;
        enableLabel.setTextColor(actionButtonsEnabled ? foreground : dimmedFg);
        enableLabel.setTypeface(null, actionButtonsEnabled ? Typeface.BOLD : Typeface.NORMAL);
        enableButton.setBackgroundTintList(actionButtonsEnabled ? colored : backgroundColor);
        disableLabel.setTextColor(actionButtonsEnabled ? dimmedFg : foreground);
        disableLabel.setTypeface(null, !actionButtonsEnabled ? Typeface.BOLD : Typeface.NORMAL);
        disableButton.setBackgroundTintList(actionButtonsEnabled ? backgroundColor : colored);
        actionButtonsPanel.setShowActionButtons(actionButtonsEnabled);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The callback is set only when the host implements ActionCallback. onDetach clears it again.
        if (context instanceof ActionCallback) callback = (ActionCallback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getContext();
        setToolbarMenu(R.menu.action_buttons, null);
        View rv = inflateDialogWithListeners(inflater, container, R.layout.dialog_action_buttons, true, getString(R.string.Settings_ACTION_BAR), null, refreshRunnable, cancelAction);
        theme = ThemeColors.getOrCreate(rv.getContext());
        // After recreation, the unsaved choice from onSaveInstanceState wins over the stored pref.
        actionButtonsEnabled = savedInstanceState == null ? Prefs.FeatureFlag.RSS_ACTION_BUTTONS.isEnabled(context) : savedInstanceState.getBoolean("DABSS_ACTION_BUTTONS");
        ((TextView) rv.findViewById(R.id.DAB_ENABLE_LABEL)).setText(Html.fromHtml(getString(R.string.ACTION_BUTTONS_LABEL), Html.FROM_HTML_MODE_LEGACY));
        // Both option rows share the tint color derived from the theme.
        int setColor = SectionHeaderHolder.computeTintColor(theme);
        rv.findViewById(R.id.DAB_ACTION_BUTTONS_ENABLE).setBackgroundColor(setColor);
        rv.findViewById(R.id.DAB_ACTION_BUTTONS_DISABLE).setBackgroundColor(setColor);
        messageView = rv.findViewById(R.id.DAB_MESSAGE);
        enableButton = rv.findViewById(R.id.DAB_BUTTON_ENABLE);
        enableLabel = rv.findViewById(R.id.DAB_ENABLE_TEXT);
        disableButton = rv.findViewById(R.id.DAB_BUTTON_DISABLE);
        disableLabel = rv.findViewById(R.id.DAB_DISABLE_TEXT);
        // The preview panel restores its own state from the same bundle that onSaveInstanceState writes with
        // saveState.
        actionButtonsPanel = new ActionButtonsToggle(rv.findViewById(R.id.dab_placeholder), savedInstanceState);
        actionButtonsPanel.setShowActionButtons(actionButtonsEnabled);
        updateButtonStates();
        enableButton.setOnClickListener(makeToggleListener(true));
        disableButton.setOnClickListener(makeToggleListener(false));
        return rv;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    /**
     * The listener only sets the field and restyles; nothing is saved until the dialog is
     * dismissed through refreshRunnable.
     */
    DebouncedClickListener makeToggleListener(final boolean enabled) {
        return new DebouncedClickListener() {
            @Override
            public void onClick(View row) {
                actionButtonsEnabled = enabled;
                updateButtonStates();
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The key matches the one read in onCreateView after recreation.
        savedInstanceState.putBoolean("DABSS_ACTION_BUTTONS", actionButtonsEnabled);
        actionButtonsPanel.saveState(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    interface ActionCallback {
        void onSettingsChanged();
    }
}
