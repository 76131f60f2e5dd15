/*
 * Records a pending change to one item's row for one store and calls persist() as soon as it is
 * built. The first constructor marks it as a delete when serverValues is null; the second, used by
 * factory, rebuilds a saved record from its local UUID and ID. updateReference later applies it
 * through the content resolver of the inherited store field and notifies observers of that
 * database.
 */
package com.DorvaNia.rShopping;

import android.content.ContentValues;

class StoreItemUpsert extends PendingRecord {
    @Override
    String getClassName() {
        return "FBELPS_DELETE_OR_UPDATE";
    }

    @Override
    String getKind() {
        return "item";
    }

    StoreItemUpsert(DatabaseSession session, long storeId, String localUuid, ContentValues serverValues) {
        super(session, localUuid, serverValues);

        setLocalLong("store_id", storeId);
        setLocalBoolean("delete", serverValues == null);

        persist();
    }

    StoreItemUpsert(DatabaseSession session, String localUuid, long id) {
        super(session, localUuid, id);
    }

    static RecordFactory factory = new RecordFactory() {
        @Override
        public String getClassName() {
            return "FBELPS_DELETE_OR_UPDATE";
        }

        @Override
        public PendingRecord createRecord(DatabaseSession session, String localUuid, long id) {
            return new StoreItemUpsert(session, localUuid, id);
        }
    };

    @Override
    void updateReference(String serverUuid, long localId) {
        Long s = getLocalLong("store_id");
        long storeId = s;
        ContentValues serverValues = getServerValues();
        if (getLocalBoolean("delete")) {
            store.resolver.delete(PerStoreTable.tableUriWithIds(store.uuid, storeId, localId), null, null);
        } else if (store.resolver.update(PerStoreTable.tableUriWithIds(store.uuid, storeId, localId), serverValues, null, null) < 1) {
            serverValues.put("store_id", s);
            serverValues.put("item_id", localId);
            store.resolver.insert(PerStoreTable.tableUri(store.uuid), serverValues);
        }
        ObserverRegistry.notifyNow(true, store.uuid);
    }
}
