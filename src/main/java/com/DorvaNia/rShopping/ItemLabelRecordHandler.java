/*
 * Handles remote label snapshots keyed by a 36-character UUID. A TimestampStore on the item_label
 * table drops snapshots that are not newer than what was last applied. Snapshots that pass are
 * handed, with the label and its related item UUIDs, to ItemDeleteOperation. Name changes and
 * state changes take the same path; matchesOrder runs it without a timestamp and without an item
 * list.
 */
package com.DorvaNia.rShopping;

import android.content.ContentValues;

class ItemLabelRecordHandler extends ItemChildListener {
    private final TimestampStore itemLabelTable;

    ItemLabelRecordHandler( DatabaseSession db_session ) {
        super( db_session );
        itemLabelTable = new TimestampStore( "item_label" , db_session,
                "[UUID]", null );
    }

    @Override
    public boolean matchesName( com.google.firebase.database.DataSnapshot snapshot, String prevChildKey ) {
        return matchesState( snapshot, prevChildKey );
    }

    @Override
    public boolean matchesState( com.google.firebase.database.DataSnapshot snapshot, String prevChildKey ) {
        String label_uuid = snapshot.getKey();
        if ( label_uuid == null || label_uuid.length() != 36 ) {
            return false;
        } else {
            long remoteModified = getTimestamp( snapshot );
            // A false result from isNewer stops processing here, and no items are touched.
            if ( ! itemLabelTable.isNewer( session.context ,
                    label_uuid, remoteModified ) ) {
                return false;
            }

            // Collect the item UUIDs whose value is true.
            ContentValues relList = new ContentValues();
            for ( com.google.firebase.database.DataSnapshot child
                    : (Iterable<com.google.firebase.database.DataSnapshot>) snapshot.getChildren() ) {
                // Only children with a 36-character key and a Boolean true value are kept. False
                // values, non-Boolean values and keys of other lengths are skipped, so a label
                // whose items are all false yields an empty set.
                String item_uuid = child.getKey();
                if ( item_uuid != null && item_uuid.length() == 36
                        && child.getValue() instanceof Boolean && (Boolean) child.getValue() ) {
                    relList.put( item_uuid, Boolean.TRUE );
                }
            }
            new ItemDeleteOperation( session, label_uuid, relList );

            return true;
        }
    }

    @Override
    public boolean matchesOrder( com.google.firebase.database.DataSnapshot snapshot ) {
        String label_uuid = snapshot.getKey();
        if ( label_uuid == null || label_uuid.length() != 36 ) {
            return false;
        } else {
            // -1 is passed here in place of a remote timestamp, so the outcome rests on how
            // isNewer treats that value.
            if ( ! itemLabelTable.isNewer( session.context ,
                    label_uuid, -1 ) ) {
                return false;
            }

            new ItemDeleteOperation( session, label_uuid, null );

            return true;
        }
    }
}
