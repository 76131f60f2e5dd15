/*
 * Background job that computes a row's subtitle and applies it on the handler's thread. onReady
 * asks the dialog listener for the label, then posts applySubtitle. applySubtitle first checks
 * that the holder still expects this loader. If it does, it sets the title, the menu and row click
 * handlers, the checkbox state and the subtitle.
 */
package com.DorvaNia.rShopping;

import android.os.Handler;
import android.view.MenuItem;
import android.view.View;

class SubtitleLoader implements BackgroundJob.HandlerCallback {
    final ShoppingItemHolder holder;
    final DatabaseSession session;
    final String uuid;
    final CharSequence sequence;
    final SearchDialog.ItemAdapter adapter;

    SubtitleLoader(ShoppingItemHolder holder, DatabaseSession data, String title, CharSequence query, SearchDialog.ItemAdapter itemAdapter) {
        this.holder = holder;
        session = data;
        // Holds the title passed in. It is both the text shown and the key passed to getLabel.
        uuid = title;
        sequence = query;
        adapter = itemAdapter;
    }

    private boolean onPopupItemClicked(String title, MenuItem m) {
        holder.actionHandler.onMenuItem(holder.rowIndex, title, m);
        return true;
    }

    private void applySubtitle(BackgroundJob.HandlerCallback callback, String title, SearchDialog.ItemAdapter itemAdapter, String subtitle) {
        if (holder.pendingLoad != callback)
            return;
        holder.pendingLoad = null;
        // title and subtitle
        holder.titleText.setText(title);
        if (holder.popupMenu != null)
            holder.popupMenu.setOnMenuItemClickListener(m -> onPopupItemClicked(title, m));
        holder.rowView.setOnClickListener(new DelayedClickListener(this, itemAdapter, title));
        // is checked?
        String selected = itemAdapter.getSelectedValue();
        if (selected != null)
            holder.checkBox.setChecked(selected.equals(title));
        // animation
        if (subtitle == null) {
            // A null subtitle hides the view and frees its space, while an empty one hides it but
            // keeps the space. A subtitle equal to the current text is left as it is, without
            // fading again.
            holder.subtitleText.setVisibility(View.GONE);
            holder.subtitleText.setText("");
        } else if (subtitle.length() == 0) {
            holder.subtitleText.setVisibility(View.INVISIBLE);
            holder.subtitleText.setText("");
        } else if (!holder.subtitleText.getText().toString().equals(subtitle)) {
            // Any running fade is cancelled and alpha is reset to 0 before the new text fades from
            // 0 to 1.
            holder.fadeSet.cancel();
            holder.subtitleText.setAlpha(0);
            holder.subtitleText.setVisibility(View.VISIBLE);
            holder.subtitleText.setText(subtitle);
            holder.fadeSet.start();
        }
    }

    @Override
    public void onReady(Handler handler) {
        String label = holder.actionHandler.getLabel(holder.rowIndex, session, uuid, sequence);
        handler.post(() -> applySubtitle(this, uuid, adapter, label));
    }
}
