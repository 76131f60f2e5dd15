/*
 * Subscribes six handlers to child events on Firebase nodes for the item, per_store, item_label,
 * store, label and info tables of one session. Each node path comes from a TimestampStore scope
 * for its table. The constructor attaches the handlers in that order. detach removes each handler
 * from the same reference it was added to, and the per_store handler first gets a reattachAll
 * call.
 */
package com.DorvaNia.rShopping;

// Attaches one listener per synced table node and removes them again in detach().
class SyncListeners {
    private final com.google.firebase.database.DatabaseReference itemRef;
    private final ItemRecordSync itemListener;
    private final com.google.firebase.database.DatabaseReference perStoreRef;
    private final UuidKeyListener perStoreListener;
    private final com.google.firebase.database.DatabaseReference itemLabelRef;
    private final ItemLabelRecordHandler itemLabelListener;
    private final com.google.firebase.database.DatabaseReference storeRef;
    private final StoreSyncTable storeListener;
    private final com.google.firebase.database.DatabaseReference labelRef;
    private final LabelStore labelListener;
    private final com.google.firebase.database.DatabaseReference infoRef;
    private final IconSyncHandler infoListener;

    /**
     * Each handler is built from the session before its reference is resolved and subscribed.
     */
    SyncListeners(DatabaseSession session, com.google.firebase.database.FirebaseDatabase database) {
        itemListener = new ItemRecordSync(session);
        this.itemRef = ref(database, "item", session);
        this.itemRef.addChildEventListener(itemListener);

        perStoreListener = new UuidKeyListener(session);
        perStoreRef = ref(database, "per_store", session);
        perStoreRef.addChildEventListener(perStoreListener);

        itemLabelListener = new ItemLabelRecordHandler(session);
        this.itemLabelRef = ref(database, "item_label", session);
        this.itemLabelRef.addChildEventListener(itemLabelListener);

        storeListener = new StoreSyncTable(session);
        this.storeRef = ref(database, "store", session);
        this.storeRef.addChildEventListener(storeListener);

        labelListener = new LabelStore(session);
        this.labelRef = ref(database, "label", session);
        this.labelRef.addChildEventListener(labelListener);

        infoListener = new IconSyncHandler(session);
        this.infoRef = ref(database, "info", session);
        this.infoRef.addChildEventListener(infoListener);
    }

    // Reference to the node of the given table, keyed through a scope for that table.
    private com.google.firebase.database.DatabaseReference ref(com.google.firebase.database.FirebaseDatabase database, String table,
                                                 DatabaseSession session) {
        // The scope holds only the table name and session, and the node path is whatever getKeyFor
        // returns for a null second argument.
        TimestampStore scope = new TimestampStore(table, session, null, null);
        return database.getReference(scope.getKeyFor(session.context, null));
    }

    // Removes the listeners added by the constructor.
    void detach() {
        // Each listener is removed from the reference it was added to; the Firebase client matches
        // removals by reference and listener.
        if (itemListener != null) itemRef.removeEventListener(itemListener);
        if (perStoreListener != null) {
            // reattachAll runs on the per_store reference before that listener is removed.
            perStoreListener.reattachAll(perStoreRef);
            perStoreRef.removeEventListener(perStoreListener);
        }
        if (itemLabelListener != null) itemLabelRef.removeEventListener(itemLabelListener);
        if (storeListener != null) storeRef.removeEventListener(storeListener);
        if (labelListener != null) labelRef.removeEventListener(labelListener);
        if (infoListener != null) infoRef.removeEventListener(infoListener);
    }
}
