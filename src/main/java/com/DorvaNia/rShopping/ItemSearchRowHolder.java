/*
 * Recycler row for an item in search results, showing the item's name, its formatted description
 * and its state buttons. It keeps the state buttons in step with the database by observing the
 * item's content uri through a single ContentObserver. bind points the observer at the current
 * item. The attach-state listener registers it only while the row is in a window, and finalize
 * unregisters it last. State clicks are reported to the fragment and, 150 ms later, deactivate the
 * search views. Row clicks select the item through the fragment.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

class ItemSearchRowHolder extends RecyclerView.ViewHolder implements ItemRowHolder.ItemActionListener {
    private final ItemRowHolder actionButtons;
    private final DatabaseSession dataContext;
    private final ItemsSectionFragment listener;
    private final TextView nameText;
    private final TextView descriptionText;
    private final View rowView;
    private final ContentObserver uriObserver;
    private Uri observedUri;

    ItemSearchRowHolder(View view, ItemsSectionFragment fragment) {
        super(view);
        final Context context = view.getContext();
        // Each holder opens its own session. Its resolver does all observer registration, and its
        // uuid builds the item uri in bind.
        dataContext = new DatabaseSession(context);
        rowView = view;
        actionButtons = new ItemRowHolder(view.findViewById(R.id.bareButtons));
        nameText = view.findViewById(R.id.bareName);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Prefs.FeatureFlag.RSS_ITEM_NAME_SIZE.getTextSize(context, true));
        descriptionText = view.findViewById(R.id.bareDescription);
        descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Prefs.FeatureFlag.RSS_ITEM_DESCRIPTION_SIZE.getTextSize(context, false));
        descriptionText.setTextColor(ThemeColors.getOrCreate(context).hintColor);
        listener = fragment;

        // The observer runs on the main handler, so setState touches the view on the UI thread.
        // The uri's last path segment is parsed as the item id, and the item's state is read again
        // from the database.
        uriObserver = new ContentObserver(HandlerThreads.mainHandler) {
            @Override
            public void onChange(boolean selfChange) {
                // Delegates with a null uri, which the two-argument overload ignores.
                onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                if (uri != null) {
                    String seg = uri.getLastPathSegment();
                    if (seg != null) {
                        ShoppingItem item = new ShoppingItem(dataContext, Long.parseLong(seg), 0);
                        actionButtons.setState(item.getState());
                    }
                }
            }
        };
        // A row that leaves the window, as when the list is closed, no longer keeps the observer
        // (and with it this holder) registered; it observes its item again when it comes back.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Before the first bind there is no uri to register.
                if (observedUri != null)
                    dataContext.resolver.registerContentObserver(observedUri, false, uriObserver);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                dataContext.resolver.unregisterContentObserver(uriObserver);
            }
        });
    }

    private void scheduleRefresh() {
        SearchViews.deactivateAll(listener);
    }

    private void onRowClicked(long id, View v) {
        HapticHelper.performHaptic(v);
        listener.selectItemDelayed(id);
    }

    @Override
    public void onStateClicked(long id, int state) {
        // An id of 0 counts as no item, so nothing is scheduled or reported.
        if (id != 0) {
            // The fragment is notified synchronously first. scheduleRefresh runs 150 ms later
            // through the name view's message queue.
            nameText.postDelayed(this::scheduleRefresh, 150);
            // The fragment reference is stored exactly as given to the constructor, so it may be
            // null.
            if (listener != null)
                listener.notifyItemAction(id, state);
        }
    }

    @Override
    public void onStateLongClicked() {
    }

    void bind(long id, String name, int state) {
        // observer
        Uri uri = ItemProviderHandler.itemUriForId(dataContext.uuid, id);
        // At most one uri is observed at a time, and only while the row is in a window; re-registering
        // is skipped when the holder is rebound to the same item.
        if (observedUri != null) {
            if (!observedUri.equals(uri)) {
                dataContext.resolver.unregisterContentObserver(uriObserver);
                observedUri = uri;
                if (rowView.isAttachedToWindow())
                    dataContext.resolver.registerContentObserver(observedUri, false, uriObserver);
            }
        } else {
            observedUri = uri;
            if (rowView.isAttachedToWindow())
                dataContext.resolver.registerContentObserver(observedUri, false, uriObserver);
        }
        // title
        actionButtons.bind(id, state, this);
        // A null name is shown as empty text.
        nameText.setText(name == null ? "" : name);
        // listener
        if (listener != null) {
        	// Each bind installs a new listener that captures the current id, so clicks on a
        	// recycled row select the item it now shows.
        	rowView.setOnClickListener(v -> onRowClicked(id, v));
        }
        // details
        ShoppingItem item = new ShoppingItem(dataContext, id, 0);
        // The description is read from the database synchronously on every bind. The item-edit
        // group flag is passed as the last formatting option.
        String details = item.formatDescription(false, true, false, false, Prefs.FeatureFlag.RSS_ITEMEDIT_GROUP.isEnabled(dataContext.context));
        descriptionText.setText(details);
    }

    @Override
    protected void finalize() throws Throwable {
        // Apart from this, the observer is unregistered when the holder switches to another item
        // or its row leaves the window.
        dataContext.resolver.unregisterContentObserver(uriObserver);
        super.finalize();
    }

}
