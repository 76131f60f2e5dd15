/*
 * Binds one editor row to a UnitPricedItem. The first input writes the price text and the second
 * writes the calculated quantity, each through a CalculatorInput, while the unit dropdown sets the
 * quantity index. Edits and unit picks restart a 500 ms timer whose runnable calls
 * onDelayedUpdate, so a burst of changes produces one delayed update. Focus changes fade a shared
 * row background and record in selectedIndex which input was focused, clearing that index on the
 * editors given to setSiblings. On rows other than the main one, the toggle icon animates a copy
 * of one row onto another and then copies its item.
 */
package com.DorvaNia.rShopping;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Edits the values of one row: two numeric inputs (each a {@link CalculatorInput}) and a unit picker.
 * <p>
 * Index 1 is the main row; any other index also gets a button that copies values between
 * this row and its first sibling, with an animated transition.
 */
class ShoppingItemEditor {
    private final View rowView;
    private final TextView nameView;
    private final ImageView checkIcon;
    private final DropdownTextHelper pickerView;

    private final EditText editFirst;
    private final EditText editSecond;

    final CalculatorInput firstSection;
    final CalculatorInput secondSection;

    private final ItemEditorListener listener;

    /**
     * Holds 0 or 1 once an input of this row gains focus. Losing focus does not reset it; only a
     * sibling gaining focus sets it back to -1.
     */
    private int selectedIndex = -1;
    private ShoppingItemEditor[] siblings;

    /**
     * Replaced by a new UnitPricedItem when animateSwap lands on this row.
     */
    UnitPricedItem item;

    ShoppingItemEditor(View root, int index, ItemEditorListener delegate) {
        Context context = root.getContext();
        ThemeColors colors = ThemeColors.getOrCreate(context);
        listener = delegate;
        item = new UnitPricedItem(context, index);

        // The row index chooses which layout ids are used; only rows other than 1 get the toggle
        // icon.
        boolean isMaster = index == 1;
        rowView = root.findViewById(isMaster ? R.id.shopping_list_master_edit : R.id.shopping_list_slave_edit);
        nameView = root.findViewById(isMaster ? R.id.shopping_list_master_title : R.id.shopping_list_slave_title);
        pickerView = new DropdownTextHelper(rowView.findViewById(R.id.shopping_list_qty_picker), 2131166068);
        if (!isMaster) {
            checkIcon = root.findViewById(R.id.shopping_item_check);
            setupToggle(root);
        } else {
            checkIcon = null;
        }
        pickerView.setAdapter(UnitHelper.createAdapter(context));

        Drawable bg = rowView.getBackground();
        // The tinted background starts fully transparent and fades in only while one of the inputs
        // has focus.
        bg.setAlpha(0);
        bg.setTint(colors.accentColor);
        int animationTime = rowView.getResources().getInteger(android.R.integer.config_shortAnimTime);

        editFirst = rowView.findViewById(R.id.shopping_list_quantity);
        colors.applyToEditTexts(editFirst);
        firstSection = new CalculatorInput(editFirst, false, focusListener(0, animationTime, bg), delegate);
        editFirst.addTextChangedListener(createTextWatcher(context, true));

        editSecond = rowView.findViewById(R.id.shopping_list_total_price);
        colors.applyToEditTexts(editSecond);
        secondSection = new CalculatorInput(editSecond, true, focusListener(1, animationTime, bg), delegate);
        editSecond.addTextChangedListener(createTextWatcher(context, false));

        updateViews();

        pickerView.setSelectionListener(new DropdownTextHelper.SelectionListener() {
            // The first onSelected call never moves focus. Later picks focus the second input, but
            // only when no input of this row has been recorded as focused.
            boolean first = true;

            @Override
            public void onSelected(int newPos) {
                listener.onDataChanged();
                item.setQuantityIndex(newPos);
                root.removeCallbacks(dismissRunnable);
                root.postDelayed(dismissRunnable, 500);
                if (!first && getSelectedIndex() == -1) {
                    focusEdit(1);
                }
                first = false;
            }
        });
    }

    /**
     * Animates an overlay copy of {@code view1}'s row moving to {@code view2}'s row,
     * then copies {@code view1}'s values into {@code view2}.
     *
     * @param root This item's root view, needed to find the helper views.
     */
    private void animateSwap(View root, ShoppingItemEditor view1, ShoppingItemEditor view2) {
        View frontRow = root.findViewById(R.id.shopping_list_front_item);
        // Both tops are read before any update. The overlay's top is then animated from view1's
        // row position to view2's, so it appears to slide between the two rows.
        int[] rowTops = new int[]{view1.rowView.getTop(), view2.rowView.getTop()};
        listener.onDataChanged();
        // Views are updated before the animation starts.
        view1.updateViews();
        // The overlay row copies view1's unit position and both input texts, so it looks like
        // view1 while it moves.
        frontRow.setBackground(null);
        DropdownTextHelper pickerFront = new DropdownTextHelper(frontRow.findViewById(R.id.shopping_list_qty_picker), 2131166068);
        pickerFront.setAdapter(view1.pickerView.getAdapter());
        pickerFront.setSelectedPosition(view1.pickerView.getSelectedPosition());
        EditText front1 = frontRow.findViewById(R.id.shopping_list_quantity);
        front1.setText(view1.editFirst.getText());
        EditText front2 = frontRow.findViewById(R.id.shopping_list_total_price);
        front2.setText(view1.editSecond.getText());
        ObjectAnimator swapAnim = ObjectAnimator.ofInt(frontRow, "Top", rowTops);
        // Kept hidden until onAnimationStart, then removed from layout (GONE) at the end.
        frontRow.setVisibility(View.INVISIBLE);
        swapAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                frontRow.setVisibility(View.GONE);
                // view2 receives a UnitPricedItem built from view1's item and is refreshed only
                // when the overlay lands, so its new values appear at the end of the slide.
                view2.item = new UnitPricedItem(view1.item);
                view2.updateViews();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                frontRow.setVisibility(View.VISIBLE);
            }
        });
        swapAnim.start();
    }

    /** Returns a focus listener for a section that fades the shared background and records the focused section. */
    private View.OnFocusChangeListener focusListener(int index, int animationTime, Drawable bg) {
        return (v, hasFocus) -> animateAlpha(bg, index, animationTime, v, hasFocus);
    }

    private void setupToggle(View root) {
        Resources res = root.getResources();
        checkIcon.setColorFilter(res.getColor(
                ThemeColors.getOrCreate(root.getContext()).dark
                        ? R.color.slave_tint_dark : R.color.slave_tint_light));
        checkIcon.setOnClickListener((v) -> onToggleClick(root, v));
    }

    private void updateViews() {
        secondSection.setValue(item.getCalcQuantityValue());
        int newIndex = item.getQuantityIndex();
        // Before the programmatic selection, a one-shot listener is installed that only puts the
        // previous listener back. If setSelectedPosition reports the change, onDataChanged and the
        // focus jump in the real listener do not run for it.
        if (pickerView.getSelectedPosition() != newIndex) {
            DropdownTextHelper.SelectionListener prev = pickerView.getSelectionListener();
            pickerView.setSelectionListener((pos) -> rebindListener(prev, pos));
            pickerView.setSelectedPosition(newIndex);
        }
        Context ctx = editFirst.getContext();
        firstSection.setValueFrom(ctx, item.getPriceText(ctx));
    }

    private TextWatcher createTextWatcher(final Context ctx, final boolean isFirst) {
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each watcher writes only its own input into the item: the first writes the
                // price, the second the calculated quantity.
                if (isFirst) {
                    item.setPrice(ctx, editFirst.getText().toString());
                } else {
                    item.setCalcQuantity(ctx, editSecond.getText().toString());
                }
                // Debounce: typing "12.5" quickly restarts the timer on each key, so
                // onDelayedUpdate runs once, 500 ms after the last key.
                rowView.removeCallbacks(dismissRunnable);
                rowView.postDelayed(dismissRunnable, 500);
            }
        };
    }

    private void resetStyle() {
        // Setting the plain String drops any UnderlineSpan added by underlineTitle.
        nameView.setText(nameView.getText().toString());
        nameView.setTypeface(null, Typeface.NORMAL);
    }

    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            // Dropped once the dialog has gone (the row left the window) before the delay ran out.
            if (listener != null && rowView.isAttachedToWindow()) {
                listener.onDelayedUpdate();
            }
        }
    };

    private void animateAlpha(Drawable bg, int index, int animationTime, View view, boolean hasFocus) {
        ObjectAnimator animator;
        if (hasFocus) {
            // The fade starts from the current alpha, so a fade that is interrupted continues from
            // where it stopped instead of jumping.
            animator = ObjectAnimator.ofPropertyValuesHolder(bg, PropertyValuesHolder.ofInt("alpha", bg.getAlpha(), 255));
            animator.setInterpolator(new DecelerateInterpolator());
            if (siblings != null) {
                // Clears the siblings first, so among the linked editors only this one keeps a
                // recorded section.
                for (ShoppingItemEditor sibling : siblings) {
                    sibling.selectedIndex = -1;
                }
            }
            selectedIndex = index;
        } else {
            animator = ObjectAnimator.ofPropertyValuesHolder(bg, PropertyValuesHolder.ofInt("alpha", bg.getAlpha(), 0));
            animator.setInterpolator(new AccelerateInterpolator());
        }
        animator.setDuration(animationTime);
        animator.start();
    }

    private void onToggleClick(View root, View view) {
        HapticHelper.performHaptic(view);
        listener.onDataChanged();
        if (siblings != null && siblings.length > 0) {
            // If this row holds a recorded section, its values are copied onto siblings[0];
            // otherwise siblings[0]'s values are copied onto this row.
            ShoppingItemEditor target = getSelectedIndex() > -1 ? siblings[0] : this;
            ShoppingItemEditor source = getSelectedIndex() > -1 ? this : siblings[0];
            if (target != null && source != null) {
                animateSwap(root, source, target);
            }
        }
    }

    private void rebindListener(DropdownTextHelper.SelectionListener prev, int pos) {
        pickerView.setSelectionListener(prev);
    }

    void underlineTitle() {
        // The underline is applied only when both inputs are enabled. The siblings are reset to
        // plain titles, so at most one title in the group is underlined.
        if (firstSection.isEnabled() && secondSection.isEnabled()) {
            SpannableString content = new SpannableString(nameView.getText().toString().trim());
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            nameView.setText(content);
            if (siblings != null) {
                for (ShoppingItemEditor name : siblings) {
                    name.resetStyle();
                }
            }
        }
    }

    /**
     * The array holds the other editors in the group, despite the parameter name.
     */
    void setSiblings(ShoppingItemEditor[] item) {
        siblings = item;
    }

    int getSelectedIndex() {
        return selectedIndex;
    }

    /** Programmatically focuses a section's input. Index 0 = first, 1 = second. */
    void focusEdit(int which) {
        // Any value other than 0 or 1 is ignored.
        if (which == 0) {
            editFirst.requestFocus();
            editFirst.selectAll();
        } else if (which == 1) {
            editSecond.requestFocus();
            editSecond.selectAll();
        }
    }

    void setTitle(String text) {
        nameView.setText(text);
    }

    interface ItemEditorListener {
        void onDataChanged();

        void onSectionSelected(CalculatorInput editable);

        void onSelectionChanged(boolean active);

        void onDelayedUpdate();
    }
}
