/*
 * Drives one filter tab: its label text, icon, colours and an on/off state stored in a feature
 * flag picked by the mode. The constructor picks the flag, the message resources and the label
 * templates for the mode, reads the stored state and wires the clicks: a click goes through
 * toggleSelected and a long click goes to the owning ItemChooseFilterTabs. updateSelected stores
 * the state and recolours the background, label and icon, either at once or with a short
 * animation. setCount and refreshIcon rebuild the label text and icon from the current count and
 * flags.
 */
package com.DorvaNia.rShopping;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

class FilterTab {
    /**
     * Mode values for the constructor. Any other value takes the constructor's PURCHASED branch,
     * while refreshIcon sets no icon for it.
     */
    static final int FILTER_PURCHASED = 0;
    static final int FILTER_NEEDED = 1;
    static final int FILTER_IN_BASKET = 2;

    private final ImageView icon;
    /**
     * Preference that stores whether this tab is selected; every updateSelected call writes it.
     */
    private final Prefs.FeatureFlag filterFlag;
    private final int mode;
    private final Context context;
    final TextView label;
    /**
     * Message resources passed to master.reportError after a toggle, chosen by the new selected
     * state.
     */
    private final int activeLabelRes;
    private final int inactiveLabelRes;
    /**
     * emptyText is shown for a count of 0, and countTemplate holds an "[item_count]" placeholder.
     * In PURCHASED mode both are the same string.
     */
    private String emptyText;
    private String countTemplate;
    private boolean selected;
    private int count;
    /**
     * Most recent colour animation, kept so that a new toggle can end it before starting another.
     */
    private AnimatorSet colorAnimator;
    private final View view;

    FilterTab(ItemChooseFilterTabs master, Context context, View rootView, int mode) {
        this.context = context;
        this.view = rootView;
        this.label = rootView.findViewById(R.id.label);
        this.icon = rootView.findViewById(R.id.icon);

        this.mode = mode;
        switch (mode) {
            case FILTER_NEEDED:
                filterFlag = Prefs.FeatureFlag.RSS_FILTER_NEEDED;
                activeLabelRes = R.string.basket_item_filter_button_label_hide;
                inactiveLabelRes = R.string.basket_item_filter_button_label_show;
                emptyText = context.getString(R.string.need_to_buy_none);
                countTemplate = context.getString(R.string.need_to_buy);
                break;
            case FILTER_IN_BASKET:
                filterFlag = Prefs.FeatureFlag.RSS_FILTER_IN_BASKET;
                // When in-basket items are not allowed, this flag is forced off with a synchronous
                // commit, so the read of the stored state below gets false.
                if (!Prefs.FeatureFlag.RSS_IN_BASKET_ALLOWED.isEnabled(context))
                    filterFlag.put(context, false).commit();
                activeLabelRes = R.string.basket_checkout_filter_button_label_hide;
                inactiveLabelRes = R.string.basket_checkout_filter_button_label_show;
                emptyText = context.getString(R.string.basket_item_not_in_basket_none);
                countTemplate = context.getString(R.string.basket_item_not_in_basket);
                break;
            default:
                filterFlag = Prefs.FeatureFlag.RSS_FILTER_PURCHASED;
                activeLabelRes = R.string.basket_receipt_filter_button_label_hide;
                inactiveLabelRes = R.string.basket_receipt_filter_button_label_show;
                emptyText = countTemplate = context.getString(R.string.basket_discarded);
                break;
        }
        selected = filterFlag.isEnabled(context);
        rootView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                // Flips the current state through toggleSelected, so the list refresh and the
                // message also happen on a tap.
                toggleSelected(!selected, master);
            }
        });
        // Returning true from onTabLongClick consumes the long press, so no click follows it.
        rootView.setOnLongClickListener(v -> onTabLongClick(master, v));
        // The label shows the empty text until a real count is set. updateSelected then applies
        // the colours without animation and writes the same value back to the flag.
        setCount(0);
        updateSelected(selected, false);
    }

    /**
     * Tints the icon by animating a plain 0 to 1 fraction, while applyTint blends each HSV part.
     * The start and end colours mirror the label animation: hint to secondary text when selecting,
     * the reverse when deselecting.
     */
    private ValueAnimator createColorAnimator(ThemeColors themeColors, boolean select) {
        // Animate by travelling colors in Hue/Saturation/Value space (HSV)
        float[] begin = new float[3];
        Color.colorToHSV(select ? themeColors.hintColor : themeColors.secondaryTextColor, begin);
        float[] end = new float[3];
        Color.colorToHSV(select ? themeColors.secondaryTextColor : themeColors.hintColor, end);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        // One buffer reused on every frame, so no array is allocated per update.
        final float[] animated = new float[3];
        animator.addUpdateListener((animation) -> applyTint(animated, begin, end, animation));
        return animator;
    }

    private void applyTint(float[] animated, float[] begin, float[] end, ValueAnimator animation) {
        // Each part is blended linearly, so a hue of 0 to 240 is 120 at fraction 0.5. Hue is
        // blended numerically, so from 350 to 10 it passes through 180 rather than wrapping
        // around.
        animated[0] = begin[0] + ((end[0] - begin[0]) * animation.getAnimatedFraction());
        animated[1] = begin[1] + ((end[1] - begin[1]) * animation.getAnimatedFraction());
        animated[2] = begin[2] + ((end[2] - begin[2]) * animation.getAnimatedFraction());
        icon.setImageTintList(ColorStateList.valueOf(Color.HSVToColor(animated)));
    }

    private boolean onTabLongClick(ItemChooseFilterTabs master, View v) {
        master.openNewItemFor(this);
        return true;
    }

    int getCount() {
        return count;
    }

    /**
     * Every "[item_count]" in the template is replaced, so a count of 3 turns "[item_count] left"
     * into "3 left".
     */
    void setCount(int count) {
        this.count = count;
        if (count == 0)
            label.setText(emptyText);
        else
            label.setText(countTemplate.replace("[item_count]", Integer.toString(count)));
    }

    /**
     * The list is refreshed after the change, unless deselecting left no tab selected and another
     * tab was selected in its place (that selection refreshes it). The message uses the state just
     * set.
     */
    void toggleSelected(boolean select, ItemChooseFilterTabs master) {
        // Runs first, so the selected field already holds the new state when master checks the
        // tabs and refreshes.
        updateSelected(select, true);
        // When selecting, short-circuit evaluation skips toggleTabIfNoneSelected entirely.
        if (select || !master.toggleTabIfNoneSelected(this))
            master.refreshList();
        master.reportError(selected ? activeLabelRes : inactiveLabelRes);
    }

    /**
     * Every call stores the flag with apply(), which writes asynchronously, even when the value
     * does not change.
     */
    void updateSelected(boolean select, boolean animate) {
        this.selected = select;
        ThemeColors themeColors = ThemeColors.getOrCreate(context);
        // Persist the filter state
        filterFlag.put(context, select).apply();

        if (animate) {
            // Animate button colors from on to off states (depending on select)
            ObjectAnimator tabAnimator = ObjectAnimator.ofObject(
                    view, "backgroundColor",
                    new ArgbEvaluator(),
                    select ? Color.DKGRAY : themeColors.accentColor,
                    select ? themeColors.accentColor : Color.DKGRAY);

            ObjectAnimator labelAnimator = ObjectAnimator.ofObject(
                    label,
                    "textColor",
                    new ArgbEvaluator(),
                    select ? themeColors.hintColor : themeColors.secondaryTextColor,
                    select ? themeColors.secondaryTextColor : themeColors.hintColor);

            ValueAnimator iconAnimator = createColorAnimator(themeColors, select);

            // End any color animation still running.
            // Play the 3 in parallel: Text color, icon color, background color changes.
            if ((colorAnimator != null) && colorAnimator.isRunning())
                colorAnimator.end();

            // The three play() calls are not chained, so all three start together. The 300 ms
            // duration and the decelerate interpolator set on the set apply to each of them.
            colorAnimator = new AnimatorSet();
            colorAnimator.setInterpolator(new DecelerateInterpolator());
            colorAnimator.setDuration(300);
            colorAnimator.play(tabAnimator);
            colorAnimator.play(labelAnimator);
            colorAnimator.play(iconAnimator);
            colorAnimator.start();
        } else {
            // The instant path gives the icon the label's colour, which matches where the animated
            // path ends.
            view.setBackgroundColor(select ? themeColors.accentColor : Color.DKGRAY);
            int labelColor = select ? themeColors.secondaryTextColor : themeColors.hintColor;
            label.setTextColor(labelColor);
            icon.setImageTintList(ColorStateList.valueOf(labelColor));
        }
    }

    boolean isSelected() {
        return selected;
    }

    /**
     * Picks the icon from the action-buttons flag and the mode. The two branches swap the
     * drawables between the modes, and the red-X and in-basket flags pick variants.
     */
    void refreshIcon() {
        if (Prefs.FeatureFlag.RSS_ACTION_BUTTONS.isEnabled(context)) {
            switch (mode) {
                case FILTER_PURCHASED:
                    icon.setImageResource(Prefs.FeatureFlag.RSS_STATE_BUTTON_RED_X.isEnabled(context) ?
                            R.drawable.ic_button_state_need_red_x :
                            R.drawable.ic_button_state_purchased_inactive);
                    break;
                case FILTER_NEEDED:
                    icon.setImageResource(Prefs.FeatureFlag.RSS_IN_BASKET_ALLOWED.isEnabled(context) ?
                            R.drawable.ic_button_state_purchased :
                            R.drawable.ic_button_state_need_active);
                    break;
                case FILTER_IN_BASKET:
                    icon.setImageResource(R.drawable.ic_button_state_need_active);
                    break;
            }
        } else {
            switch (mode) {
                case FILTER_PURCHASED:
                    icon.setImageResource(R.drawable.ic_button_state_need_active);
                    break;
                case FILTER_NEEDED:
                    icon.setImageResource(Prefs.FeatureFlag.RSS_STATE_BUTTON_RED_X.isEnabled(context) ?
                            R.drawable.ic_button_state_need_red_x :
                            R.drawable.ic_button_state_purchased_inactive);
                    break;
                case FILTER_IN_BASKET:
                    icon.setImageResource(R.drawable.ic_button_state_purchased);
                    break;
            }
        }
        // Rebuilds the label text from the stored count.
        setCount(getCount());
    }
}
