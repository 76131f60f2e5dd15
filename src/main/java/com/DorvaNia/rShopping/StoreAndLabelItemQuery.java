/*
 * Builds an item query filtered by an optional store and an optional label, picking the table path
 * and join to suit the label case. Example: labelId 5 and storeId 0 use the label path with only
 * the label condition.
 */
package com.DorvaNia.rShopping;

class StoreAndLabelItemQuery extends BaseCursorQuery {

    StoreAndLabelItemQuery(String stateTag, long storeId, long labelId) {
        super(stateTag);
        SelectionBuilder builder = new SelectionBuilder(null, null, 19);

        // -1 selects items without a label, 0 does not filter by label
        if (labelId == -1L) {
            uriPath = "item";
            sortKey = ShoppingContract.itemPerStoreJoin + ShoppingContract.itemLabelItemJoin;
            builder
                    .appendRaw("label_id")
                    .appendRaw(" IS NULL");
        } else if (labelId != 0L) {
            uriPath = "label_item";
            sortKey = ShoppingContract.labelItemPerStoreJoin;
            builder.appendEqualsText(ShoppingContract.labelIdSelection, String.valueOf(labelId));
        } else
            uriPath = "per_store";

        // A storeId of 0 adds no store condition; with labelId also 0 the query has no conditions
        // at all.
        if (storeId != 0L)
            builder.appendEqualsText(ShoppingContract.storeIdSelection, String.valueOf(storeId));

        // The selection and its arguments come from the same builder, so their placeholders stay
        // in step.
        selection = builder.getSelection();
        selectionArgs = builder.getSelectionArgs();
    }
}
