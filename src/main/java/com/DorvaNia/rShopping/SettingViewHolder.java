/*
 * Binds one Prefs.FeatureFlag to a settings row with an icon, a title, an optional subtitle and an
 * optional checkbox. bind() loads the flag's value if needed and turns a choice flag's stored int
 * into its display label. It then asks the PreferenceListAdapter for the subtitle text and for the
 * click and long-press actions. Boolean flags either store the new checkbox state themselves or,
 * when the adapter supplies an action, undo the visual toggle and let that action decide. press
 * and flashPress give the row a timed pressed-state highlight.
 */
package com.DorvaNia.rShopping;

import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

/**
 * ViewHolder for Preferences
 */
class SettingViewHolder extends RecyclerView.ViewHolder {
    private final View row;
    private final ImageView icon;
    private final TextView title;
    private final TextView subtitle;
    private final CheckBox checkBox;
    private final ColorStateList tint;

    private Prefs.FeatureFlag item;

    private void toggleCheckBox() {
        checkBox.setChecked(!checkBox.isChecked());
    }

    private final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks on the icon are forwarded to the row, so both run the same action.
            row.performClick();
        }
    };

    private static boolean runAndConsume(Runnable action, View ignored) {
        action.run();
        return true;
    }

    SettingViewHolder(View itemView) {
        super(itemView);
        final ThemeColors colors = ThemeColors.getOrCreate(itemView.getContext());
        row = itemView.findViewById(R.id.SettingsLayout);
        icon = itemView.findViewById(R.id.Setting_Icon);
        title = itemView.findViewById(R.id.Setting_Title);
        subtitle = itemView.findViewById(R.id.Setting_Subtitle);
        subtitle.setTextColor(colors.hintColor);
        checkBox = itemView.findViewById(R.id.Setting_feature_toggle);
        tint = ColorStateList.valueOf(colors.hintColor);
    }

    private void unpress() { row.setPressed(false); }
    void press() {
        row.setPressed(true);
        // The row stays pressed for 250 ms. flashPress repeats this at 750 ms, giving two flashes.
        row.postDelayed(this::unpress, 250);
    }
    void flashPress() {
        press();
        row.postDelayed(this::press, 750);
    }

    Prefs.FeatureFlag getItem() {
        return item;
    }

    /**
     * Binds an icon to passed view
     * @param view Target
     * @param tint Tint
     * @param iconId Resource to bind
     */
    static void bindIcon(ImageView view, ColorStateList tint, int iconId) {
        // A zero resource hides the icon with INVISIBLE rather than GONE, so the view keeps its
        // place in the layout.
        if (iconId != 0) {
            view.setVisibility(View.VISIBLE);
            // why is the background not covered without explicitly setting the color filter to null?
            if (iconId == R.drawable.ic_check_box_outline_blank_white_24px)
                view.setColorFilter(null);
            else
                view.setImageTintList(tint);
            view.setImageResource(iconId);
            view.setImageAlpha(255);
        }
        else
            view.setVisibility(View.INVISIBLE);
    }

    void bind(final PreferencesActivity activity, final PreferenceListAdapter adapter, final Prefs.FeatureFlag toSet) {
        item = toSet;
        if (toSet.value == null)
            toSet.load(activity);

        String featureValue = null;
        if (Prefs.hasChoices(toSet) && toSet.entriesRes != 0) {
            final String[] values = activity.getResources().getStringArray(toSet.entriesRes);
            final int flagStorage = toSet.getInt(activity);
            // The stored int is matched against values by index, and the entry at that same index
            // is shown in lower case: a stored value found at values[1] shows entries[1]. If
            // nothing matches, featureValue stays null.
            for (int n = 0; n < toSet.values.length; ++n) {
                if (flagStorage == toSet.values[n]) {
                    featureValue = values[n].toLowerCase(Locale.ROOT);
                    break;
                }
            }
        }
        String initialText = adapter.bindSubtitle(toSet, featureValue);

        Runnable action = adapter.createAction(toSet);
        if (toSet.defaultValue instanceof Boolean) {
            // The listener is cleared before setChecked because a recycled holder still carries
            // the previous flag's listener, which would otherwise fire for this flag.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(toSet.value.equals(Boolean.TRUE));
            final Runnable checkedAction = action;
            final String checkedValue = featureValue;
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                /**
                 * {@inheritDoc}
                 *
                 * @param buttonView The button view whose state has changed.
                 * @param isChecked  The new checked state of buttonView.
                 */
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isPressed is true only when the user touched the checkbox itself, so
                    // programmatic changes do not flash the row.
                    if (buttonView.isPressed())
                        press();
                    if (checkedAction != null) {
                        checkBox.setOnCheckedChangeListener(null);
                        // With an action, the toggle is reverted without re-entering this
                        // listener, and the action alone decides the new state.
                        checkBox.setChecked(!isChecked);
                        checkBox.setOnCheckedChangeListener(this);
                        checkedAction.run();
                    }
                    else {
                        // Without an action, the new value is saved at once and the subtitle is
                        // recomputed with the label captured at bind time.
                        toSet.put(activity, isChecked).apply();
                        subtitle.setText(adapter.bindSubtitle(toSet, checkedValue));
                    }
                }
            });
        }
        if (action == null)
            action = this::toggleCheckBox;
        // The checkbox shows only for flags whose current value is a Boolean.
        checkBox.setVisibility(toSet.value instanceof Boolean
                ? View.VISIBLE : View.GONE);

        if (initialText == null)
            subtitle.setVisibility(View.GONE);
        else {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Prefs.getTextSize(Prefs.TextSize.RSTS_SMALL, false));
            subtitle.setText(initialText);
        }
        title.setText(Prefs.resolveString(activity, toSet.titleRes));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, Prefs.getTextSize(Prefs.TextSize.RSTS_MEDIUM, true));

        bindIcon(icon, tint, toSet.iconRes);
        icon.setOnClickListener(rowClickListener);

        final Runnable rowAction = action;
        row.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(final View v) {
                // The debouncing superclass call runs first, and any active search is switched off
                // before the row's action runs.
                super.onClick(v);
                if (activity.searchController != null) {
                    activity.searchController.setActive(false, false);
                }
                rowAction.run();
            }
        });

        Runnable longAction = adapter.createSecondaryAction(toSet);
        // A long-press listener is set only when the adapter offers a secondary action, and it
        // always consumes the event.
        row.setOnLongClickListener(longAction == null ? null :
                view -> runAndConsume(longAction, view)
        );
    }
}
