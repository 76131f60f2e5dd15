/*
 * Pending record of kind store that keeps an item uuid and a delete flag. Once updateReference
 * supplies the new id, it writes a StoreItemUpsert for that id. FACTORY rebuilds the record from a
 * saved id under the same class name.
 */
package com.DorvaNia.rShopping;

import android.content.ContentValues;

class DeleteWaitForUuids extends PendingRecord {
    static PendingRecord.RecordFactory FACTORY = new PendingRecord.RecordFactory() {
        @Override
        public String getClassName() {
            return "FBELPS_WAIT_FOR_UUIDS";
        }
        @Override
        public PendingRecord createRecord(DatabaseSession session, String uid, long id) {
            return new DeleteWaitForUuids(session, uid, id);
        }
    };

    DeleteWaitForUuids(DatabaseSession session, String uid, ContentValues values,
                       String itemUuid) {
        super(session, uid, values);
        setLocalString("item_uuid", itemUuid);
        // A null set of values marks the record as a delete.
        setLocalBoolean("delete", values == null);
        persist();
    }

    DeleteWaitForUuids(DatabaseSession session, String uid, long id) {
        super(session, uid, id);
    }

    @Override
    String getClassName() { return "FBELPS_WAIT_FOR_UUIDS"; }

    @Override
    String getKind() { return "store"; }

    @Override
    void updateReference(String orgUid, long newId) {
        String itemUuid = getLocalString("item_uuid");
        boolean delete = getLocalBoolean("delete");
        // For a delete, null is passed instead of the server values.
        new StoreItemUpsert(store, newId, itemUuid,
                            delete ? null : getServerValues());
    }
}
