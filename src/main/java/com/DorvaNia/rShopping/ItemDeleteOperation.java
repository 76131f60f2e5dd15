/*
 * Pending record for an item whose label links are rebuilt. When updateReference runs for an item
 * row, it deletes every label link for that row, and then, unless the record was created with null
 * server values, creates one InsertItemLabel per server value key.
 */
package com.DorvaNia.rShopping;

import android.content.ContentValues;

import java.util.Set;

class ItemDeleteOperation extends PendingRecord {
    static PendingRecord.RecordFactory FACTORY = new RecordFactory() {
        @Override public String getClassName() { return "FBELIL_WAIT_ON_ITEM"; }

        @Override public PendingRecord createRecord(DatabaseSession session, String op, long rowId) {
            return new ItemDeleteOperation(session, op, rowId);
        }
    };

    ItemDeleteOperation(DatabaseSession session, String op, ContentValues serverValues) {
        super(session, op, serverValues);
        setLocalBoolean("delete", serverValues == null);
        persist();
    }

    ItemDeleteOperation(DatabaseSession session, String op, long recordId) {
        super(session, op, recordId);
    }

    @Override String getClassName() {
        return "FBELIL_WAIT_ON_ITEM";
    }

    @Override String getKind() {
        return "item";
    }

    @Override void updateReference(String kind, long rowId) {
        store.resolver.delete(LabelItemTable.itemUri(store.uuid, rowId), null, null);

        if (!getLocalBoolean("delete")) {
            // Only the keys of the server values are used, each as a label key; their values are
            // ignored.
            Set<String> labels = getServerValues().keySet();
            for (String labelKey : labels) {
                new InsertItemLabel(store, rowId, labelKey);
            }
        }
    }
}
