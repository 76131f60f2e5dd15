package com.DorvaNia.rShopping;

/**
 * Factories used to deserialize pending records.
 */

abstract class ItemRegistry {
    // Each entry corresponds to a serialized type value
    static final PendingRecord.RecordFactory[] registry = new PendingRecord.RecordFactory[]{DeleteWaitForUuids.FACTORY,
            StoreItemUpsert.factory, InfoUpdateOperation.FACTORY, InsertItemLabel.factory, ItemDeleteOperation.FACTORY};
}
