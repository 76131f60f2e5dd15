/*
 * Confirmation dialog for deleting a store. newInstance collects the ids of the store's own items
 * and the ids StoreRecord.getItemIds returns, chooses a message from their counts, and saves both
 * arrays with the store id in the arguments. onCreateView reads them back and wires the buttons to
 * deleteItems, which removes the items, emptied labels and the store record, then tells the
 * listener and dismisses.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class StoreDeleteDialog extends ConfigurableDialogFragment {
    /**
     * Set in onAttach from the parent fragment if it implements the listener, else from the host
     * context.
     */
    private ConfirmDialogFragment.ConfirmListener listener11;

    /**
     * Items are removed before the label check, so a label whose last items were among them
     * reports a count of 0 and is deleted too, while labels that still hold items are kept. A null
     * labelIds skips the label step entirely.
     */
    private void deleteItems(DatabaseSession session, long storeId,
                          long[] itemIds, long[] labelIds) {

        if (itemIds != null && itemIds.length > 0) {
            ShoppingItem.deleteItems(session, itemIds, true);
        }
        if (labelIds != null) {
            for (long labelId : labelIds) {
                ShoppingLabel label = new ShoppingLabel(session, labelId);
                if (label.getItemCount() == 0) {
                    label.delete(true, true);   //empty w/o contents
                }
            }
        }
        new StoreRecord(session, storeId).delete(true);
        if (listener11 != null) {
            listener11.onConfirmed(dialogId);
        }
        dismiss();
    }

    static StoreDeleteDialog newInstance(Context context,
                                      int dlgId, long storeId) {
        DatabaseSession session = new DatabaseSession(context);
        long[] deleteItems = ShoppingItem
                .getSingleStoreItemIds(session, storeId);
        long[] labelsInStore = new StoreRecord(session, storeId).getItemIds();

        // Six messages, chosen by whether labelsInStore is empty and by an item count of 0, 1 or
        // more; for example 3 labels and 1 item give dlgSTDelLabelsOneField.
        int rid = (labelsInStore.length == 0) ?
                ((deleteItems.length == 0) ? R.string.dlgSTDelEmpty :
                                        ((deleteItems.length == 1) ? R.string.dlgSTDelOneField :
                                                R.string.dlgSTDelFields)) :
                ((deleteItems.length == 0) ? R.string.dlgSTDelLabelsOnly :
                                        ((deleteItems.length == 1) ? R.string.dlgSTDelLabelsOneField :
                                                R.string.dlgSTDelLabelsFields));
        String name = new StoreRecord(session, storeId).getName();
        // A missing or blank store name, such as "  ", falls back to the app name in the title and
        // warning.
        if (name == null || name.trim().length() == 0) {
            name = session.context.getString(R.string.app_name);
        }
        // [item_count] is filled here; the builder then fills [store] in the same text.
        String msg = context.getString(rid)
                .replace("[item_count]", String.valueOf(deleteItems.length));
        Builder builder = new Builder(context, dlgId)
                .setTitleResourceReplaced(R.string.dlg_st_confirm_title,
                        "[store]", name)
                .setWarningReplaced(msg, "[store]", name);
        if (labelsInStore.length > 0) {
            builder.setNegativeResource(R.string.dlgItemsOnly)
                   .setPositiveResource(R.string.dlgItemsAndLabels);
        } else {
            builder.setNegativeResource(R.string.dlgCancel)
                    .setPositiveResource(R.string.dlgApply);
        }
        StoreDeleteDialog dlg = new StoreDeleteDialog();
        Bundle args = builder.getArgs();
        args.putLong("DFS.store_id", storeId);
        // Both arrays are computed once here and stored, so the dialog deletes the ids counted
        // when it was shown, not the result of a fresh query.
        args.putLongArray("DFS.delete_items", deleteItems);
        args.putLongArray("DFS.labels_in_store", labelsInStore);
        dlg.setArguments(args);

        return dlg;
    }

    @Override
    public void onAttach(Context context) {
        if (getParentFragment() instanceof ConfirmDialogFragment.ConfirmListener) {
            listener11 = (ConfirmDialogFragment.ConfirmListener) getParentFragment();
        } else if (context instanceof ConfirmDialogFragment.ConfirmListener) {
            listener11 = (ConfirmDialogFragment.ConfirmListener) context;
        }
        super.onAttach(context);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

        BaseBundle args = getArguments();
        long[] deleteItems = args.getLongArray("DFS.delete_items");
        long[] labelsInStore = args.getLongArray("DFS.labels_in_store");
        long storeId = args.getLong("DFS.store_id");
        DatabaseSession session = new DatabaseSession(getContext());

        positiveView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                deleteItems(session, storeId, deleteItems, labelsInStore);
            }
        });

        // The negative button only deletes when labelsInStore has entries; it then passes null
        // labels, removing the items and the store but no labels.
        if (labelsInStore != null && labelsInStore.length > 0) {
            negativeView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    deleteItems(session, storeId, deleteItems, null);
                }
            });
        }
        return v;
    }
}
