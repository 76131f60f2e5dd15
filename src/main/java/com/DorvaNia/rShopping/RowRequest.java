package com.DorvaNia.rShopping;

/**
 * What RowDataLoader loads for one ItemViewHolder row: the item, the store it is read in and the
 * label its description is made for.
 */
final class RowRequest {
    final long itemId;
    final long storeId;
    final long describeId;

    RowRequest(long itemId, long storeId, long describeId) {
        this.itemId = itemId;
        this.storeId = storeId;
        this.describeId = describeId;
    }
}
