/*
 * Recycler row for a search-dialog entry, with a title, a fading subtitle, an optional checkbox
 * and an optional popup menu. The constructor decides once per holder whether the menu and
 * checkbox exist. bindSubtitleAsync starts a background SubtitleLoader and records it in
 * pendingLoad, so only the latest load fills in the text and click handlers.
 */
package com.DorvaNia.rShopping;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

class ShoppingItemHolder extends RecyclerView.ViewHolder {
    final SearchDialog.DialogListener actionHandler;
    final AnimatorSet fadeSet = new AnimatorSet();
    ImageView menuButton;
    final ObjectAnimator subtitleFade;
    final PopupMenu popupMenu;
    final int rowIndex;
    View rowView;
    CheckBox checkBox;
    /**
     * Holds the loader started most recently for this row. A result from an older loader is
     * ignored, and the field is cleared once a result is applied.
     */
    BackgroundJob.HandlerCallback pendingLoad;
    TextView subtitleText;
    TextView titleText;

    ShoppingItemHolder(View v, SearchDialog.ItemAdapter adapter, int fieldIndex, SearchDialog.DialogListener listener) {
        super(v);
        rowIndex = fieldIndex;
        actionHandler = listener;
        Context context = v.getContext();

        rowView = v;
        titleText = v.findViewById(R.id.labelName);
        titleText.setSingleLine();
        titleText.setGravity(Gravity.START);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Prefs.FeatureFlag.RSS_ITEM_DESCRIPTION_SIZE.getTextSize(context, true));
        subtitleText = v.findViewById(R.id.labelDescription);
        subtitleText.setSingleLine();
        subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Prefs.FeatureFlag.RSS_ITEM_DESCRIPTION_SIZE.getTextSize(context, false));
        subtitleText.setTextColor(ThemeColors.getOrCreate(context).hintColor);
        checkBox = v.findViewById(R.id.labelSelected);
        menuButton = v.findViewById(R.id.labelMenu);
        // Fades the subtitle from transparent to opaque. It is played through fadeSet so that a
        // running fade can be cancelled.
        subtitleFade = ObjectAnimator.ofFloat(subtitleText, "alpha", 0, 1);
        fadeSet.play(subtitleFade);
        // Each int from the listener becomes both the id and the title resource of a popup entry.
        // A null array hides the menu button and leaves popupMenu null.
        int resid[] = listener.getSelectedIndices(fieldIndex);
        if (resid != null) {
            menuButton.setVisibility(View.VISIBLE);
            v.setLongClickable(false);
            popupMenu = new PopupMenu(context, menuButton);
            Menu menu = popupMenu.getMenu();
            int index = 0;
            for (int item : resid) {
                menu.add(Menu.NONE, item, index, item);
                // getItem(index) finds the item just added because its order equals its index.
                menu.getItem(index).setOnMenuItemClickListener(m -> onMenuItemSelected(m));
                ++index;
            }
            menuButton.setOnClickListener(vv -> showPopupMenu(vv));
        } else {
            popupMenu = null;
            menuButton.setVisibility(View.GONE);
        }
        // The checkbox is shown only when the adapter has a selected value. Clicking it clicks the
        // whole row, which runs the row's click listener.
        if (adapter.getSelectedValue() != null) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setOnClickListener(vv -> onCheckBoxClicked(vv));
        } else {
            checkBox.setVisibility(View.GONE);
        }
    }

    private boolean onMenuItemSelected(MenuItem m) {
        actionHandler.onMenuItem(rowIndex, titleText.getText().toString(), m);
        return true;
    }

    private void showPopupMenu(View vv) {
        HapticHelper.performHaptic(vv);
        popupMenu.show();
    }

    private void onCheckBoxClicked(View vv) {
        rowView.performClick();
    }

    /**
     * Assigning pendingLoad before execute makes this loader current and supersedes any earlier
     * one still running.
     */
    void bindSubtitleAsync(DatabaseSession data, SearchDialog.ItemAdapter adapter, final String title, final CharSequence query) {
        (new BackgroundJob(pendingLoad = new SubtitleLoader(this, data, title, query, adapter))).execute();
    }
}
