package com.DorvaNia.rShopping;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The ViewHolder for the item rows of a {@link ShopListHolder}.
 * <p>
 * The row view consists of a name text, a detail text with a check icon,
 * and optional info, priority, context and quantity buttons.
 */
class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener,
        ChooserContract.Highlightable {

    /**
     * The holder is created once per row view; after that only itemId and the shown state change,
     * through bindCursor and applyState.
     */
    final private @NonNull ShopListHolder controller;
    final private @NonNull ItemRowHolder.ItemActionListener formatter;
    final private @NonNull View rootView;
    final private @NonNull DatabaseSession dataContext;
    final private @NonNull TextView nameText;
    /**
     * These are assigned only when ItemDisplayPrefs.showPriorityChoice is set, and every use is
     * guarded by that flag.
     */
    private ImageView stepIcon1, stepIcon2, stepIcon3, stepIcon4, stepIcon5;
    private View stepGroup;
    private ObjectAnimator stepAnimator;
    final private @NonNull ImageView primaryIcon;
    final private @NonNull ImageView secondaryIcon;
    final private @NonNull TextView detailText;
    final private @NonNull ImageView checkIcon;
    final private @NonNull ItemRowHolder binder;
    final private @NonNull View contentView;
    final private @NonNull ObjectAnimator contentAnimator;
    final private @NonNull ObjectAnimator iconAnimator;
    /**
     * These are fixed per holder from the controller's positionState. A parentId of 0 hides the
     * in-store menu entries.
     */
    final private long storeId, parentId;
    /**
     * This is 0 while the holder is unbound, and every click handler ignores clicks while it is 0.
     */
    long itemId;
    private AnimatorSet animatorSet;
    boolean needsRebind;    // true to indicate the view is bound to a
                            // different database id/position from the
                            // last bind.

    /**
     * Constructs the ViewHolder using the given context and view.
     *
     * @param layoutView the root view for the row.
     * @param activeShopList the outer view controller; guaranteed not null.
     */
    ItemViewHolder(@NonNull View layoutView, @NonNull ShopListHolder activeShopList,
                   @NonNull DatabaseSession session) {
        // Must call super before using final fields.
        super(layoutView);

        controller = activeShopList;
        formatter = activeShopList.chooser;
        rootView = layoutView;
        dataContext = session;
        ItemKey positionState = activeShopList.positionState;
        parentId = positionState.fromId;
        storeId = positionState.toId;
        // A fresh holder has no prior bind, so the first bindCursor hides and resets the row.
        needsRebind = true;
        nameText = itemView.findViewById(R.id._name_text_view);
        nameText.setTextSize(ItemDisplayPrefs.itemNameSize);
        nameText.setSingleLine();
        binder = new ItemRowHolder(itemView.findViewById(R.id._check_button));

        if (ItemDisplayPrefs.showQuantityChoice) {
            ImageView quantityIcon = itemView.findViewById(R.id.quantity_icon);
            quantityIcon.setVisibility(View.VISIBLE);
            quantityIcon.setOnClickListener(v -> onInfoClicked(activeShopList, v));
        }

        primaryIcon = itemView.findViewById(R.id._info_button);
        secondaryIcon = itemView.findViewById(R.id.decor_image_view);
        // Only one of the two icons is used: the info button when info buttons are shown,
        // otherwise the decor image. The used one starts INVISIBLE until the row state is loaded;
        // the other is GONE.
        if (ItemDisplayPrefs.showInfoButtons) {
            secondaryIcon.setVisibility(View.GONE);
            primaryIcon.setVisibility(View.INVISIBLE);

            primaryIcon.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    long closeId;
                    // itemId is read once so the check and the call see the same id.
                    if ((closeId = itemId) != 0) {
                        activeShopList.onRowClick(closeId, 22);
                    }
                }
            });
        } else {
            primaryIcon.setVisibility(View.GONE);
            secondaryIcon.setVisibility(View.INVISIBLE);
        }

        ThemeColors themeColors = ThemeColors.getOrCreate(session.context);
        if (ItemDisplayPrefs.showPriorityChoice) {
            int shellIconId = themeColors.splashIconRes;
            // One listener is shared by all five step icons, so a tap on any of them reports the
            // same row.
            DebouncedClickListener onClick = new DebouncedClickListener() {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    long closeId;
                    if ((closeId = itemId) != 0) {
                        activeShopList.onRowClick(closeId, 23);
                    }
                }
            };
            stepIcon1 = itemView.findViewById(R.id.step_icon1);
            stepIcon1.setImageResource(shellIconId);
            stepIcon1.setOnClickListener(onClick);
            stepIcon2 = itemView.findViewById(R.id.step_icon2);
            stepIcon2.setImageResource(shellIconId);
            stepIcon2.setOnClickListener(onClick);
            stepIcon3 = itemView.findViewById(R.id.step_icon3);
            stepIcon3.setImageResource(shellIconId);
            stepIcon3.setOnClickListener(onClick);
            stepIcon4 = itemView.findViewById(R.id.step_icon4);
            stepIcon4.setImageResource(shellIconId);
            stepIcon4.setOnClickListener(onClick);
            stepIcon5 = itemView.findViewById(R.id.step_icon5);
            stepIcon5.setImageResource(shellIconId);
            stepIcon5.setOnClickListener(onClick);
            stepGroup = itemView.findViewById(R.id.steps_group);
            // This fades the whole step group, not single icons.
            stepAnimator = ObjectAnimator.ofFloat(stepGroup, "alpha", 0, 1);
        }

        if (ItemDisplayPrefs.showContextButton) {
            ImageView contextIcon = itemView.findViewById(R.id.context_icon);
            contextIcon.setVisibility(View.VISIBLE);
            contextIcon.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    long closeId;
                    if ((closeId = itemId) != 0) {
                        PopupMenu pu = new PopupMenu(v.getContext(), contextIcon);
                        Menu updMenu = pu.getMenu();
                        activeShopList.inflaterForMenu().inflate(R.menu.item_menu, updMenu);
                        // true selects the popup-menu visibility rules in configureMenu.
                        configureMenu(true, updMenu);
                        for (int i = 0; i < updMenu.size(); i++) {
                            MenuItem item = updMenu.getItem(i);
                            // itemId is read when the entry is picked, not when the popup is
                            // built.
                            item.setOnMenuItemClickListener((i2) ->
                                    onMenuItem(activeShopList, item, i2));
                        }

                        pu.show();
                    }
                }

                private boolean onMenuItem(@NonNull ShopListHolder activeShopList, MenuItem item,
                                           MenuItem ignored) {
                    activeShopList.onRowMenu(itemId, item);
                    return true;
                }
            });
        }

        detailText = itemView.findViewById(R.id.item_detail_text_view);
        detailText.setSingleLine();
        detailText.setTextSize(ItemDisplayPrefs.itemDescriptionSize);
        detailText.setTextColor(ThemeColors.getOrCreate(session.context).hintColor);

        checkIcon = itemView.findViewById(R.id.check_icon);
        checkIcon.getDrawable().setTint(themeColors.hintColor);
        contentView = itemView.findViewById(R.id.item_contents);

        contentAnimator = ObjectAnimator.ofFloat(contentView, "alpha", 0, 1);

        if (ItemDisplayPrefs.showInfoButtons) {
            // The fade animator targets whichever icon was chosen above, so applyState can play it
            // for either case.
            iconAnimator = ObjectAnimator.ofFloat(primaryIcon, "alpha", 0, 1);
        } else {
            iconAnimator = ObjectAnimator.ofFloat(secondaryIcon, "alpha", 0, 1);
        }

        // The drag handle is shown and wired only when the controller has a move helper.
        if (activeShopList.getMoveHelper() != null) {
            RowMoveButton renderButton = itemView.findViewById(R.id.row_drag_button);
            renderButton.setVisibility(View.VISIBLE);
            renderButton.setOnTouchListener(activeShopList.getMoveHelper().createTouchListener(this));
        }

        itemView.setOnCreateContextMenuListener(this);
        itemView.setOnClickListener((v) -> onItemClicked(activeShopList, v));
    }

    /**
     * Configures the item menu.
     * @param fromContextIcon true to indicate the request is for the popup menu
     *      of the context icon; otherwise, the request is for the long-press
     *      item menu.
     * @param menu the menu to configure; guaranteed not null.
     */
    private void configureMenu(boolean fromContextIcon, @NonNull Menu menu) {
        // Every findItem here expects the entries of R.menu.item_menu, so the menu must be
        // inflated from it first.
        MenuItem item = menu.findItem(R.id.edit_item);
        boolean isTouchToEdit = Prefs.FeatureFlag.RSS_ITEM_TOUCH_TO_EDIT.isEnabled(dataContext.context);
        item.setVisible(!isTouchToEdit);

        // A nonzero parentId counts as being in a store and shows the priority and aisle
        // entries.
        boolean inStore = parentId != 0;
        item = menu.findItem(R.id.set_priority);
        item.setVisible(inStore);

        boolean isAdvanced = Prefs.FeatureFlag.RSS_ITEMCHOOSE_QUANTITY.isEnabled(dataContext.context);
        item = menu.findItem(R.id.edit_quantity);
        item.setVisible(!isAdvanced);
        item = menu.findItem(R.id.move_item_label);
        item.setVisible(inStore);

        ShoppingItem crspItem = new ShoppingItem(dataContext, itemId, parentId);
        boolean isCoupon = crspItem.isCoupon();
        item = menu.findItem(R.id.coupon_item);
        item.setVisible(!isCoupon);
        item = menu.findItem(R.id.done_coupon);
        item.setVisible(isCoupon);

        long closeId = crspItem.getInfoId();
        boolean hasPreferredStores = crspItem.hasMultipleStores();
        item = menu.findItem(R.id.choose_stores);
        // The entry is hidden when the item has neither an info id nor multiple stores, or in the
        // popup when the info-buttons flag is on. In that case the long-press menu also disables
        // it, while the popup only hides it.
        if (((closeId == 0) && !hasPreferredStores) ||
                (fromContextIcon && Prefs.FeatureFlag.RSS_INFO_BUTTONS_ITEM.isEnabled(dataContext.context))) {
            if (!fromContextIcon) {
                item.setEnabled(false);
                item.setVisible(false);
            } else {
                item.setVisible(false);
            }
        } else {
            item.setEnabled(true);
        }

        boolean inBasket = Prefs.FeatureFlag.RSS_IN_BASKET_ALLOWED.isEnabled(dataContext.context);
        int titleRes = R.string.rl_ctxt_gotit;
        int markedRes = R.id.move_left;
        // In the long-press menu, state 0 hides move_left, state 2 hides basket, and any
        // other state hides move_right. The gotit title stays only for state 2.
        if (!fromContextIcon) {
            switch (crspItem.getState()) {
                case 0:
                    titleRes = R.string.rl_ctxt_gatherit;
                    break;
                case 2:
                    markedRes = R.id.basket;
                    break;
                default:
                    titleRes = R.string.rl_ctxt_gatherit;
                    markedRes = R.id.move_right;
                    break;
            }
            item = menu.findItem(markedRes);
            item.setVisible(false);
            // Without the in-basket flag the incart entry is always hidden and the title is left
            // as inflated.
            if (!inBasket) {
                item = menu.findItem(R.id.basket);
                item.setVisible(false);
            } else {
                item = menu.findItem(R.id.move_right);
                item.setTitle(titleRes);
            }
        } else {
            // In the popup, all three state entries start hidden, and at most one is shown again,
            // only with the in-basket flag: state 0 shows incart, state 2 shows add_to_shopping
            // titled gotit, and any other state shows in_basket.
            menu.findItem(R.id.move_right).setVisible(false);
            menu.findItem(R.id.move_left).setVisible(false);
            menu.findItem(R.id.basket).setVisible(false);
            if (inBasket) {
                switch (crspItem.getState()) {
                    case 0:
                        menu.findItem(R.id.basket).setVisible(true);
                        break;
                    case 2:
                        menu.findItem(R.id.move_right).setVisible(true);
                        menu.findItem(R.id.move_right).setTitle(R.string.rl_ctxt_gotit);
                        break;
                    default:
                        menu.findItem(R.id.move_left).setVisible(true);
                        break;
                }
            }
        }

        // Don't allow labelling until some labels exist.
        long labelCount = ShoppingLabel.countLabels(dataContext);
        item = menu.findItem(R.id.edit_labels);
        item.setVisible(labelCount > 0);

        controller.onRowSelect(itemId, false);
    }

    private void showState(@NonNull RowState state) {
        checkIcon.setVisibility(state.checked ? View.VISIBLE : View.GONE);
        detailText.setText(state.detail);
    }

    /**
     * Shows the first step icons up to step. The cases fall through on purpose, so step 3 shows
     * icons 1 to 3. Any value outside 1 to 5 hides the group like 0. This needs
     * showPriorityChoice, as the icons are null otherwise.
     */
    private void updateStepIcons(int step) {
        stepIcon1.setVisibility(View.GONE);
        stepIcon2.setVisibility(View.GONE);
        stepIcon3.setVisibility(View.GONE);
        stepIcon4.setVisibility(View.GONE);
        stepIcon5.setVisibility(View.GONE);
        switch (step) {
            default:
            case 0:
                stepGroup.setVisibility(View.GONE);
                return;

            case 5:
                stepIcon5.setVisibility(View.VISIBLE);
            case 4:
                stepIcon4.setVisibility(View.VISIBLE);
            case 3:
                stepIcon3.setVisibility(View.VISIBLE);
            case 2:
                stepIcon2.setVisibility(View.VISIBLE);
            case 1:
                stepIcon1.setVisibility(View.VISIBLE);
                break;
        }

        stepGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Handles a selection of the quantity icon.
     * <br>
     * @param view the quantity icon.
     *
     * @param activeShopList the outer view controller; guaranteed not null.
     */
    private void onInfoClicked(@NonNull ShopListHolder activeShopList, @NonNull View view) {
        HapticHelper.performHaptic(view);

        long closeId = itemId;
        if (closeId != 0) {
            activeShopList.onRowClick(closeId, 21);
        }
    }

    /**
     * Handles a general selection of the item.  This may be processed as
     * a regular item click, or an item edit click.  The long-click
     * is handled separately.
     * @param activeShopList the outer view controller; guaranteed not null.
     * @param anchor the view that is being selected
     */
    private void onItemClicked(@NonNull ShopListHolder activeShopList,
                               @NonNull View anchor) {

        anchor.setPressed(true);
        anchor.setPressed(false);
        HapticHelper.performHaptic(anchor);
        // With touch-to-edit the row is selected for editing; otherwise the tap acts as a tap on
        // the check button.
        if (ItemDisplayPrefs.touchToEdit) {
            activeShopList.onRowSelect(itemId, true);
        } else {
            binder.click();
        }
    }

    /**
     * Handles a longPress by processing the specific menu selection.
     * <br>
     * @param item The menu item that was selected.
     * @return true if the click was handled.
     */
    private boolean onMenuItemSelected(MenuItem item, MenuItem ignored) {
        controller.onRowMenu(itemId, item);
        return true;
    }

    /**
     * Applies or clears the highlight on the row view.
     * @param boolSelect true to highlight the view, false to clear the highlight.
     */
    @Override
    public void setDragEnabled(boolean boolSelect) {
        ChooserContract.setViewDragEnabled(rootView, boolSelect);
    }

    /**
     * Binds this holder to the row at the given cursor position and starts
     * loading the row's state.
     * @param cursor the current cursor, or null to do nothing.
     * @param position the position within the cursor to be bound.
     * @param isDirty true to hide the row contents until its state has been
     *                loaded again.
     */
    void bindCursor(Cursor cursor, int position, boolean isDirty) {
        if (cursor == null) return;

        // Columns are read by index: 0 is the item id, 1 the name and 2 the state. A position
        // outside the cursor leaves the holder unchanged.
        if (cursor.moveToPosition(position)) {
            long itemId = cursor.getLong(0);
            String name = cursor.getString(1);
            int state = cursor.getInt(2);

            // A different item than the last bind needs a full rebind.
            if (!needsRebind) {
                // Once true, needsRebind stays set until applyState clears it, so a second bind
                // before the load ends still counts as a rebind.
                needsRebind = itemId != this.itemId;
            }

            // The content stays invisible until applyState shows it; hideContent is also handed to
            // the loader.
            boolean hideContent = (needsRebind || isDirty);
            if (hideContent) {
                contentView.setVisibility(View.INVISIBLE);
            }

            // Steps and icons of the previous item are cleared so they do not show on the new row
            // while it loads.
            if (needsRebind) {
                if (ItemDisplayPrefs.showPriorityChoice) {
                    stepGroup.setVisibility(View.GONE);
                }
                primaryIcon.setVisibility(View.GONE);
                secondaryIcon.setVisibility(View.GONE);
            }

            binder.bind(itemId, state, formatter);

            // A null or empty name shows the unknown-item text.
            if ((name == null) || (name.length() == 0)) {
                nameText.setText(dataContext.context.getString(R.string.rl_item_unknown));
            } else {
                nameText.setText(name);
            }

            // itemId is set before the load starts, so clicks during loading already act on the
            // new item. The root view tag carries the same id.
            rootView.setTag(this.itemId = itemId);

            new BackgroundJob(RowDataLoader.createTask(this,
                    new RowRequest(itemId, parentId, storeId),
                    dataContext, hideContent)).execute();
        }
    }

    /**
     * Shows the loaded state of the row, fading in the hidden parts when
     * the state asks for animation.
     * @param state the loaded row state.
     */
    void applyState(@NonNull RowState state) {
        // A running fade is jumped to its end first, so the new fade starts from a settled view.
        if ((animatorSet != null) && (animatorSet.isRunning())) {
            animatorSet.end();
        }

        animatorSet = null;
        // A priority below 1 hides the steps up front, in both branches.
        if (ItemDisplayPrefs.showPriorityChoice && (state.priority < 1)) {
            stepGroup.setVisibility(View.GONE);
        }

        if (!state.hasIcon) {
            primaryIcon.setVisibility(View.GONE);
            secondaryIcon.setVisibility(View.GONE);
        }

        if (state.animate) {
            animatorSet = new AnimatorSet();
            // Alpha is set to 0 before the content is made visible, so it does not flash at full
            // opacity before the fade.
            contentView.setAlpha(0);
            showState(state);
            contentView.setVisibility(View.VISIBLE);
            animatorSet.play(contentAnimator);

            if (ItemDisplayPrefs.showPriorityChoice) {
                boolean stepsHidden = stepGroup.getVisibility() != View.VISIBLE;
                updateStepIcons(state.priority);
                if ((state.priority > 0) && stepsHidden) {
                    stepGroup.setAlpha(0);
                    animatorSet.play(stepAnimator);
                }
            }

            if (state.hasIcon) {
                if (ItemDisplayPrefs.showInfoButtons) {
                    // Only an icon that was not yet visible is faded in; an already visible one
                    // just gets its new image.
                    if (primaryIcon.getVisibility() != View.VISIBLE) {
                        primaryIcon.setAlpha(0);
                        primaryIcon.setVisibility(View.VISIBLE);
                        animatorSet.play(iconAnimator);
                    }
                    primaryIcon.setImageResource(state.iconRes);
                } else if (secondaryIcon.getVisibility() != View.VISIBLE) {
                    secondaryIcon.setAlpha(0);
                    secondaryIcon.setVisibility(View.VISIBLE);
                    animatorSet.play(iconAnimator);
                }
            }
        } else {
            showState(state);
            contentView.setVisibility(View.VISIBLE);
            if (ItemDisplayPrefs.showPriorityChoice) {
                updateStepIcons(state.priority);
            }

            if (state.hasIcon) {
                if (ItemDisplayPrefs.showInfoButtons) {
                    primaryIcon.setVisibility(View.VISIBLE);
                    primaryIcon.setImageResource(state.iconRes);
                } else {
                    secondaryIcon.setVisibility(View.VISIBLE);
                }
            }
        }

        // All fades collected above start together.
        if (animatorSet != null) {
            animatorSet.start();
        }

        // This marks the holder as matching its item, so binding the same id again hides the
        // content only when isDirty is set.
        needsRebind = false;
    }

    /**
     * Implement ContextMenu.OnCreateContextMenuListener to set up the context menu.<p>
     * @param menu the menu to be inflated.
     * @param v the view that was pressed
     * @param menuInfo not used at this time.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        controller.inflaterForMenu().inflate(R.menu.item_menu, menu);

        // false selects the long-press rules in configureMenu.
        configureMenu(false, menu);

        // Each entry reports to the controller with the itemId current when it is picked.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setOnMenuItemClickListener((i2) -> onMenuItemSelected(item, i2));
        }
    }
}
