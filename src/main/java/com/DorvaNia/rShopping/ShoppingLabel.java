/*
 * Represents one label row reached through the content resolver. The row is identified by a
 * numeric id or a 36-character UUID and is read lazily on the first getter call. Besides the name
 * and the attached info record, the class counts the label's item links and stores, lists its
 * items, and carries out the larger changes: deleting the label with or without its items, and
 * moving every item link to another label. setName, delete and reassignTo also pass a
 * TimestampStore built from this object to DbCoupler; in delete that step runs only when sync is
 * true.
 */
package com.DorvaNia.rShopping;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * A label row, loaded lazily from the label table.
 */
class ShoppingLabel implements TimestampStore.KeySource {

    private static final String[] UUID_PROJECTION = new String[] { "UUID" };
    private static final String[] ROW_PROJECTION =
        { "UUID", "label_id", "label_name", "info_id" };
    private static final String[] LABEL_ID_PROJECTION = { "label_id" };
    private static final String[] ITEM_COUNT_PROJECTION =
            { "COUNT(" + "item_id" + ")"};
    private static final String[] STORE_COUNT_PROJECTION =
            { "COUNT(DISTINCT " + "store_id" + ")"};
    private static final String[] ITEM_NAME_PROJECTION =
            { ShoppingContract.itemIdColumn, "item_name" };
    private static final String[] INFO_ID_PROJECTION = { "info_id" };
    private static final String[] ITEM_ID_PROJECTION = { "item_id" };
    private static final String[] LABEL_COUNT_PROJECTION =
            { "COUNT(" + "label_id" + ")"};
    private static final String NAME_SELECTION =
            "LOWER(" + "label_name" + ")=?";
    /**
     * Binds two arguments: the first label id picks the links to remove, and the second keeps only
     * items that also have a link to that label. With item 7 linked to labels 3 and 5, arguments 3
     * and 5 match only item 7's link to label 3.
     */
    private static final String ITEMS_WITH_LABEL_SELECTION =
            ShoppingContract.labelIdSelection + " AND " +
             "item_id" + " IN "
             + "(SELECT " + "item_id" + " FROM "
              + "label_item" + " WHERE " + ShoppingContract.labelIdSelection + ")";

    private final DatabaseSession env;
    private long labelId;
    private String uuid;
    private long infoId;
    private String labelName;
    /**
     * Set once loadRow has run its query, even when no row matched; the getters call loadRow only
     * while this is false.
     */
    private boolean loaded;
    /**
     * -1 means the counts are not loaded yet. getItemCount and getStoreCount both test this field,
     * so storeCount keeps its default of 1 until loadCounts runs.
     */
    private int itemCount = -1;
    private int storeCount = 1;
    private DbCoupler infoHelper;

    private ShoppingLabel(DatabaseSession env, boolean loaded) {
        this.env = env;
        this.loaded = loaded;
    }

    ShoppingLabel(DatabaseSession env, long labelId) {
        this(env, false);
        this.labelId = labelId;
    }

    ShoppingLabel(DatabaseSession env, UUID uuid) {
        this(env, false);
        this.uuid = uuid.toString();
    }

    private TimestampStore keySource(DatabaseSession upEnv, ContentValues values) {
        return new TimestampStore("item_label",
                upEnv, "[UUID]", getTable(), values);
    }

    private DbCoupler getInfoHelper() {
        if (infoHelper == null) {
            infoHelper = new DbCoupler(env.context);
        }
        return infoHelper;
    }

    static TimestampStore newItemLabel(DatabaseSession env, String label) {
        return new TimestampStore("item_label",
                env, label, "[UUID]", null);
    }

    static int countLabels(DatabaseSession env) {
        int count = 0;
        Cursor cursor =
                env.resolver.query(LabelTable.labelUri(env.uuid), LABEL_COUNT_PROJECTION,
                        null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Matches case-insensitively by lowering both the column and the argument in the default
     * locale. The first matching row wins, and 0 means no match.
     */
    static long findIdByName(DatabaseSession env, String labelName) {
        Uri lookupUri = LabelTable.labelUri(env.uuid);
        long labelId = 0;
        Cursor cursor =
                 env.resolver.query(lookupUri, LABEL_ID_PROJECTION, NAME_SELECTION,
                        new String[] { labelName.toLowerCase(Locale.getDefault()) }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                labelId = cursor.getLong(0);
            }
            cursor.close();
        }
        return labelId;
    }

    /**
     * Returns 0 for label id 0, and also when the label row cannot be read.
     */
    static long getInfoIdForLabel(DatabaseSession env, long labelId) {
        long infoId = 0;

        if (labelId != 0) {
            Uri labelUri = LabelTable.labelUriWithId(env.uuid, labelId);
            Cursor cursor = env.resolver.query(labelUri, INFO_ID_PROJECTION, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    infoId = cursor.getLong(0);
                }
                cursor.close();
            }
        }
        return infoId;
    }

    @Override
    public String getTable() {
        // Returns the label's UUID. When the cached value is absent or not 36 characters, it is
        // read from the row, and if the stored value is also unusable a fresh random UUID is
        // written to the row. Without a label id nothing is fetched, and any value still not 36
        // characters long is returned as null.
        if (uuid == null || uuid.length() != 36) {
            if (labelId != 0) {
                Uri labelUri = LabelTable.labelUriWithId(env.uuid, labelId);
                Cursor cursor = env.resolver.query(labelUri, UUID_PROJECTION, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        uuid = cursor.getString(0);
                    }
                    cursor.close();
                }
                if (uuid == null || uuid.length() != 36) {
                    uuid = UUID.randomUUID().toString();
                    ContentValues values = new ContentValues();
                    values.put("UUID", uuid);
                    env.resolver.update(labelUri, values, null, null);
                }
            }
        }
        if (uuid != null && uuid.length() != 36) {
            uuid = null;
        }
        return uuid;
    }

    @Override
    public String getId() {
        return "label";
    }

    @Override
    public String getColumn() {
        return env.uuid;
    }

    /**
     * Loads the row first so the hash covers the stored id, UUID, name and info id. When an info
     * record is attached, its hash is folded in as well.
     */
    @Override
    public int hashCode() {
        if (!loaded) {
            loadRow();
        }
        int infoHash = 0;
        if (infoId != 0) {
            ItemInfoRecord itemInfo = new ItemInfoRecord(env, this, infoId);
            infoHash = itemInfo.hashCode();
        }
        return Objects.hash(labelId, uuid, labelName, infoId, infoHash);
    }

    /**
     * Each early exit (id 0, no cursor, no row) reports onCommit(null). On success the cursor is
     * handed to handleCursorWith and is not closed here.
     */
    void loadInfo(AbstractCallbackAdapter callback) {
        if (labelId == 0) {
            if (callback != null) {
                callback.onCommit(null);
            }
            return;
        }
        Uri labelUri = LabelTable.labelUriWithId(env.uuid, labelId);
        Cursor cursor = env.resolver.query(labelUri, null, null, null, null);
        if (cursor == null) {
            if (callback != null) {
                callback.onCommit(null);
            }
            return;
        }

        if (cursor.moveToFirst()) {
            long labelInfoId = cursor.getLong(cursor.getColumnIndexOrThrow("info_id"));
            if (labelInfoId != 0) {
                // Refreshes the attached info record before the label row is passed on.
                ItemInfoRecord itemInfo = new ItemInfoRecord(env, this, labelInfoId);
                itemInfo.refresh(env.context);
            }
            TimestampStore key = new TimestampStore(this, null);
            getInfoHelper().handleCursorWith(key, null, cursor, callback);
        } else {
            cursor.close();
            if (callback != null) {
                callback.onCommit(null);
            }
        }
    }

    /**
     * Runs in a fixed order. It deletes the attached info record, then removes the label's item
     * links (labelOnly) or the linked items themselves, deletes the label row and drops its sort
     * entries. It then clears the stored label preference if that preference names this label, and
     * finally sets labelId to 0. With sync, the UUIDs of the unlinked items and of the label
     * itself also go to DbCoupler.
     */
    void delete(boolean labelOnly, boolean sync) {
        // getId2 loads the row first, so an id that matches no row also stops here.
        if (getId2() == 0) {
            return;
        }
        long ii = getInfoId();
        if (ii != 0) {
            ItemInfoRecord infoRecord = new ItemInfoRecord(env, sync ? this : null, ii);
            infoRecord.delete(env);
        }
        Uri labelItemUri = LabelItemTable.labelItemUri(env.uuid, 0, labelId);
        if (labelOnly) {
            labelItemUri = ShoppingContract.appendQueryOptions(labelItemUri, ShoppingContract.labelItemItemJoin, null, null);
            Cursor cursor = env.resolver.query(labelItemUri, UUID_PROJECTION, null, null, null);
            if (cursor != null) {
                // With sync the cursor goes to forEachUuidAsync without being closed here; the
                // other two branches close it.
                if (cursor.getCount() > 0) {
                    labelItemUri = LabelItemTable.labelItemUri(env.uuid, 0, labelId);
                    env.resolver.delete(labelItemUri, null, null);
                    if (sync) {
                        DbCoupler handler = getInfoHelper();
                        handler.forEachUuidAsync(
                                new TimestampStore(keySource(env, null), null), null, cursor);
                    } else {
                        cursor.close();
                    }
                } else {
                    cursor.close();
                }
            }
        } else {
            Cursor cursor = env.resolver.query(labelItemUri, ITEM_ID_PROJECTION, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Collects all linked item ids into an array sized by the cursor count, then
                    // deletes those items in one call.
                    long[] itemIds = new long[cursor.getCount()];
                    for (int i = 0; i < itemIds.length; ++i) {
                        itemIds[i] = cursor.getLong(0);
                        cursor.moveToNext();
                    }
                    ShoppingItem.deleteItems(env, itemIds, sync);
                }
                cursor.close();
            }
        }
        labelItemUri = LabelTable.labelUriWithId(env.uuid, labelId);
        env.resolver.delete(labelItemUri, null, null);
        if (sync) {
            DbCoupler handler = getInfoHelper();
            handler.forEachUuidAsync(new TimestampStore(this, null), null, null);
        }
        SortOrderStore storeCleaner = new SortOrderStore(env);
        storeCleaner.deleteSorts(0, labelId);
        // reset the stored label preference if it points at this label
        if (Prefs.FeatureFlag.RSS_LABEL_ID.getLong(env.context) == labelId)
            Prefs.FeatureFlag.RSS_LABEL_ID.put(env.context, 0L).apply();
        labelId = 0;
    }

    long getId2() {
        if (!loaded) {
            loadRow();
        }
        return labelId;
    }

    long getInfoId() {
        if (!loaded) {
            loadRow();
        }
        return infoId;
    }

    /**
     * Does nothing for an unsaved label or an unchanged value. Otherwise any existing info record
     * is deleted before the new id, which may be 0, is written to the label row.
     */
    void setInfoId(long value) {
        if (!loaded) {
            loadRow();
        }
        if (labelId != 0 && value != infoId) {
            if (value == 0 || infoId != 0) {
                ItemInfoRecord record = new ItemInfoRecord(env, this, infoId);
                record.delete(env);
            }
            ContentValues values = new ContentValues();
            infoId = value;
            values.put("info_id", infoId);
            Uri uri = LabelTable.labelUriWithId(env.uuid, labelId);
            env.resolver.update(uri, values, null, null);
        }
    }

    /**
     * Runs two queries on the label's item links: a COUNT of item ids, then a COUNT(DISTINCT
     * store_id) over the per-store join. A query that returns no row leaves its count unchanged.
     */
    private void loadCounts() {
        Uri labelItemUri = LabelItemTable.labelItemUri(env.uuid, 0, labelId);
        Cursor cursor =
            env.resolver.query(labelItemUri, ITEM_COUNT_PROJECTION, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                itemCount = cursor.getInt(0);
            }
            cursor.close();
        }
        labelItemUri =
            ShoppingContract.appendQueryOptions(labelItemUri, ShoppingContract.labelItemPerStoreJoin, null, null);
        cursor =
            env.resolver.query(labelItemUri, STORE_COUNT_PROJECTION, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                storeCount = cursor.getInt(0);
            }
            cursor.close();
        }
    }

    int getItemCount() {
        if (itemCount == -1) {
            loadCounts();
        }
        return itemCount;
    }

    /**
     * Tag 0 means no filter option; any other value is passed to the item join as its decimal
     * string.
     */
    Cursor queryItems(int tagValue) {
        Uri labelItemUri = LabelItemTable.labelItemUri(env.uuid, 0, labelId);
        labelItemUri =
            ShoppingContract.appendQueryOptions(labelItemUri, ShoppingContract.labelItemItemJoin,
                    tagValue == 0 ? null : String.valueOf(tagValue), null);
        return env.resolver.query(labelItemUri, ITEM_NAME_PROJECTION, null, null, null);
    }

    /**
     * Moves this label's items to newLabelId, then deletes this label. First it syncs the items'
     * removal from this label. It then re-queries them and merges them under the destination's
     * UUID, deletes links for items the destination already has, and relabels the remaining links.
     * Last comes delete(true, true), which by then finds no links on this label and drops only the
     * label row and its related data. Afterwards this object refers to the destination label.
     */
    void reassignTo(long newLabelId) {
        if (labelId == 0 || newLabelId == 0)
            return;
        // get items assigned to this label
        Uri labelItemUri = LabelItemTable.labelItemUri(env.uuid, 0, labelId);
        labelItemUri = ShoppingContract.appendQueryOptions(labelItemUri, ShoppingContract.labelItemItemJoin, null, null);
        Cursor deleteCursor = env.resolver.query(labelItemUri, UUID_PROJECTION, null, null, null);
        if (deleteCursor.getCount() > 0) {
            ContentValues values = new ContentValues();
            ShoppingLabel destinationLabel = new ShoppingLabel(env, newLabelId);
            // Reads, or creates and stores, the destination's UUID, which becomes the key put into
            // the merge values.
            String insertUUIDColumn = destinationLabel.getTable();
            DbCoupler handler = getInfoHelper();
            handler.forEachUuidAsync(keySource(env, null), null, deleteCursor);
            // query this label's items again
            labelItemUri = LabelItemTable.labelItemUri(env.uuid, 0, labelId);
            labelItemUri =
                    ShoppingContract.appendQueryOptions(labelItemUri,
                            ShoppingContract.labelItemItemJoin, null, null);
            Cursor insertCursor = env.resolver.query(labelItemUri, UUID_PROJECTION, null, null, null);
            // merge them
            values.put(insertUUIDColumn, true);
            handler.handleCursor(keySource(env, values), null, insertCursor);
            // drop links of items that already carry the new label
            labelItemUri = LabelItemTable.listUri(env.uuid);
            // Must run before the relabel below, or an item carrying both labels would end up with
            // two links to the destination.
            env.resolver.delete(labelItemUri,
                    ITEMS_WITH_LABEL_SELECTION,
                    new String[] { String.valueOf(labelId), String.valueOf(newLabelId) });
            // re-label the source items
            values.clear();
            values.put("label_id", newLabelId);
            labelItemUri = LabelItemTable.labelItemUri(env.uuid, 0, labelId);
            env.resolver.update(labelItemUri, values, null, null);
        } else {
            deleteCursor.close();
        }
        // delete this label
        delete(true, true);
        labelId = newLabelId;
    }

   String getName() {
       if (!loaded) {
           loadRow();
       }
       return labelName;
   }

   /**
    * A label with id 0 is inserted as a new row with a fresh UUID, and its id is parsed from the
    * returned URI; an existing label is updated in place. Either way the new values are then
    * passed to DbCoupler.
    */
   void setName(String value) {
       ContentValues values = new ContentValues();
       labelName = value;
       values.put("label_name", labelName);
       if (labelId == 0) {
           uuid = UUID.randomUUID().toString();
           values.put("UUID", uuid);
           Uri labelUri = LabelTable.labelUri(env.uuid);
           Uri resultUri = env.resolver.insert(labelUri, values);
           labelId = ContentUris.parseId(resultUri);
       } else {
           Uri itemUri = LabelTable.labelUriWithId(env.uuid, labelId);
           env.resolver.update(itemUri, values, null, null);
       }
       DbCoupler handler = getInfoHelper();
       handler.handleCursor(
               new TimestampStore(this, values), null, null);
   }

   /**
    * Needs an id or a 36-character UUID. With neither, it returns without marking the row loaded,
    * so later getters try again.
    */
   private void loadRow() {
       Uri itemUri;
       if (labelId != 0) {
           itemUri = LabelTable.labelUriWithId(env.uuid, labelId);
       } else if (uuid != null && uuid.length() == 36) {
           itemUri = LabelTable.labelUriByName(env.uuid, uuid);
       } else {
           return;
       }
       Cursor cursor = env.resolver.query(itemUri, ROW_PROJECTION, null, null, null);
       // clear the labelId if it cannot be matched
       labelId = 0;
       loaded = true;
       if (cursor != null) {
           if (cursor.moveToFirst()) {
               uuid = cursor.getString(0);
               labelId = cursor.getLong(1);
               labelName = cursor.getString(2);
               infoId = cursor.getLong(3);
           }
           cursor.close();
       }
   }

   String highlightMatches(CharSequence searchText) {
       ItemQuery query = new ItemQuery(env.uuid, searchText, labelId);
       String names = query.joinItemNames(env.resolver, searchText);
       query.close();
       return names;
   }

    /**
     * Builds the pager from two label queries with the same filter that differ only in the final
     * true/false flag.
     */
    PerStoreRecords.StoreSummary createPagerSource(int filterStatus) {
        return new PerStoreRecords.StoreSummary(env.context, new LabelQuery(
                env.uuid, labelId, filterStatus, true),
                new LabelQuery(env.uuid, labelId, filterStatus, false));
    }

    /**
     * Returns 0 without querying when the label is unsaved.
     */
    int countMatches(int filterStatus) {
        int count = 0;
        if (labelId != 0) {
            BaseCursorQuery query = new LabelQuery(env.uuid, labelId, filterStatus, true);
            count = query.getIntOrDefault(env.resolver, 0, 0);
            query.close();
        }
        return count;
    }

    /**
     * Shares getItemCount's -1 sentinel, so whichever getter runs first loads both counts.
     */
    int getStoreCount() {
        if (itemCount == -1) {
            loadCounts();
        }
        return storeCount;
    }

}
