/*
 * Row click handler for the search dialog. After the base click handling, it waits 131 ms and then
 * reports the title to the holder's dialog listener, with the row index and the title's index in
 * the adapter. It then dismisses the dialog.
 */
package com.DorvaNia.rShopping;

import android.view.View;

class DelayedClickListener extends DebouncedClickListener {
    final SubtitleLoader loader;
    final SearchDialog.ItemAdapter adapter;
    final String name;

    DelayedClickListener(SubtitleLoader subtitleLoader, SearchDialog.ItemAdapter itemAdapter, String title) {
        super();
        loader = subtitleLoader;
        adapter = itemAdapter;
        name = title;
    }

    private void selectOption(SearchDialog.ItemAdapter adapter, String title) {
        // The filter text is set to the title only when the adapter has a selected value, which is
        // the case in which rows show a checkbox.
        if (adapter.getSelectedValue() != null)
            adapter.setFilterText(title);
        loader.holder.actionHandler.onDialogResult(loader.holder.rowIndex, adapter.indexOfItem(title), title);
        adapter.dismissDialog();
    }

    @Override
    public void onClick(View vv) {
        super.onClick(vv);
        vv.postDelayed(() -> selectOption(adapter, name), 131);
    }
}
