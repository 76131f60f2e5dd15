/*
 * Item search section built on TopSearchBar. The constructor puts an ItemSearchAdapter on the
 * inherited recyclerView and registers it as filterable. Keyboard hiding and expansion refresh the
 * adapter, and keyboard changes go to the Listener. A chosen item waits 150 ms, collapses the bar
 * and only then reaches onItemChosen.
 */
package com.DorvaNia.rShopping;

import android.os.Bundle;
import android.view.View;

/*
    Show item list with search options.
 */
class ItemsSectionFragment extends TopSearchBar {
    interface Listener {
        void onVisibilityChanged(boolean indent);
        void onItemChosen(long itemId);
        void onItemAction(long itemId, int actionId);
    }
    private final ItemSearchAdapter adapter;
    private final Listener listener;

    ItemsSectionFragment(DatabaseSession session, View rootView, View bottomBar,
                         Listener listener, Bundle state){
        super(rootView, bottomBar, R.string.title_items, SearchViews.SearchScope.ST_ITEMS, state);
        this.listener = listener;

        adapter = new ItemSearchAdapter(session, recyclerView, this);
        recyclerView.setAdapter(adapter);

        addFilterable(adapter);
    }

    @Override
    protected void updateKeyboard(boolean visible) {
        // Refreshing only when the keyboard hides returns the list from search results to its full
        // set.
        if(!visible && adapter != null) {
            //  No search string available now.  View may be going away or we may be switching to
            //  a different query.
            adapter.refresh();
        }
        super.updateKeyboard(visible);
        // Every Listener call is guarded except onItemChosen, which relies on the check done when
        // it was scheduled.
        if(listener != null)
            listener.onVisibilityChanged(visible);
    }

    @Override
    protected void onExpanded() {
        //  Can't have a search string in effect now.
        adapter.refresh();
        super.onExpanded();
    }

    /**
     * The listener is checked once when scheduling; the 150 ms delay and collapse run before
     * onItemChosen gets the id.
     */
    void selectItemDelayed(long id){
        if(listener != null)
            root.postDelayed(() -> postNotifyItemChosen(id), 150);
    }

    void notifyItemAction(final long id, final int actionId){
        if(listener != null)
            listener.onItemAction(id, actionId);
    }

    private void notifyItemChosen(final long itemId){
        listener.onItemChosen(itemId);
    }

    private void postNotifyItemChosen(final long itemId){
        // collapse runs the callback afterwards, so the listener sees the choice only after the
        // bar has closed.
        collapse(() -> notifyItemChosen(itemId));
    }
}
