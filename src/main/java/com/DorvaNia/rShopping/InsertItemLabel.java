/*
 * A pending record that stores an item id and, once its label is given a local id, inserts a row
 * linking the item to that label. The factory rebuilds such records from storage by matching the
 * class name, which must equal getClassName.
 */
package com.DorvaNia.rShopping;

import android.content.ContentValues;

class InsertItemLabel extends PendingRecord {
    static PendingRecord.RecordFactory factory = new PendingRecord.RecordFactory() {
        @Override
        public String getClassName() {
            return "FBELIL_INSERT_ITEM_LABEL";
        }

        @Override
        public PendingRecord createRecord(DatabaseSession store, String className, long recordId) {
            return new InsertItemLabel(store, className, recordId);
        }
    };

    // Create record
    InsertItemLabel(DatabaseSession store, long itemId, String label) {
        super(store, label, (ContentValues)null);
        setLocalLong("item_id", itemId);
        // Persisted after item_id is set so that the stored record carries it when it is
        // recreated.
        persist();
    }

    // Recreate from persistent record
    InsertItemLabel(DatabaseSession store, String className, long recordId) {
        super(store, className, recordId);
    }

    @Override
    String getClassName() {
        return "FBELIL_INSERT_ITEM_LABEL";
    }

    @Override
    String getKind() {
        return "label";
    }

    @Override
    void updateReference(String globalId, long labelId) {
        // Insert the label/item row.
        ContentValues values = new ContentValues();
        values.put("item_id", getLocalLong("item_id"));
        values.put("label_id", labelId);
        store.resolver.insert(LabelItemTable.listUri(store.uuid), values);
    }
}
