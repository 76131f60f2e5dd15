/*
 * A row view that shows one entry's name and email next to a checkbox. bind() fills it from a
 * ShopWithDialogFragment.ListEntry, and a click anywhere on the row is passed on to the checkbox,
 * whose listener reports the new state to the fragment through setItemSelected. If the bound entry
 * is the current account's own uid and is not selected, the row clicks itself 2500 ms later. The
 * child views are looked up in onFinishInflate, so bind works only after inflation.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialogShopWithRow extends LinearLayout {
    private TextView nameView;
    private TextView detailView;
    private CheckBox checkBox;

    /**
     * Uid of the bound entry, or null while the row is empty. A change in this value tells bind
     * that a different entry has arrived.
     */
    private String itemKey;
    /**
     * Posted auto-click. It is non-null while one is scheduled, which stops bind from posting a
     * second one.
     */
    Runnable pendingClick;

    public DialogShopWithRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void bind(ShopWithDialogFragment.ListEntry data, boolean selected, ShopWithDialogFragment frag) {
        // An empty row clears itself and drops any scheduled auto-click, so a recycled row cannot
        // select an entry it no longer shows.
        if (data == null) {
            itemKey = null;
            nameView.setText("");
            detailView.setText("");
            checkBox.setChecked(false);
            if (pendingClick != null) {
                removeCallbacks(pendingClick);
                pendingClick = null;
            }
        } else {
            // A different entry is bound: refresh the texts and cancel any pending auto-click.
            if (itemKey == null || !itemKey.equals(data.uid)) {
                itemKey = data.uid;
                nameView.setText(data.name);
                detailView.setText(data.email);
                if (pendingClick != null) {
                    removeCallbacks(pendingClick);
                    pendingClick = null;
                }
            }
            // Set again on every bind because the lambda captures the fragment passed in this
            // call.
            checkBox.setOnClickListener((v) -> onCheckClick(frag, v));
            checkBox.setChecked(selected);
            // For example, an unselected entry whose uid equals getCurrentUid() gets one click
            // posted; a selected entry, or another account's entry, gets none.
            if (!selected && pendingClick == null) {
                String recipientKey = FirebaseAccountManager.getCurrentUid();
                if (recipientKey != null && recipientKey.equals(this.itemKey)) {
                    pendingClick = () -> autoClickIfMatches(recipientKey);
                    postDelayed(pendingClick, 2500);
                }
            }
        }
    }

    private void autoClickIfMatches(String recipientKey) {
        // Checked again when the click runs: within the 2.5 s the row may have been rebound to
        // another uid, or the user may already have ticked the box.
        if (recipientKey.equals(itemKey) && !checkBox.isChecked()) {
            setPressed(true);
            // The row click goes through onRowClick to checkBox.performClick, which ticks the box
            // and reports the entry to the fragment as selected.
            performClick();
            setPressed(false);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        detailView = findViewById(R.id.row_detail);
        detailView.setSingleLine();
        nameView = findViewById(R.id.row_title);
        nameView.setSingleLine();
        if (!isInEditMode()) {
            // Skipped in the layout editor preview.
            nameView.setTextColor(ThemeColors.getOrCreate(getContext()).hintColor);
        }
        checkBox = findViewById(R.id.row_checkbox);
        setOnClickListener((v) -> onRowClick(v));
    }

    private void onRowClick(View view) {
        checkBox.performClick();
    }

    private void onCheckClick(ShopWithDialogFragment frag, View anchor) {
        // The checkbox has already toggled when its click listener runs, so this is the new state.
        boolean selected = checkBox.isChecked();
        HapticHelper.performHaptic(this);
        frag.setItemSelected(itemKey, selected);
        // A manual toggle cancels the scheduled auto-click, so the auto-click cannot override the
        // user's choice.
        if (pendingClick != null) {
            removeCallbacks(pendingClick);
        }
    }
}
