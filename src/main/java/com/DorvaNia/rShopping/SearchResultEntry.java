/*
 * Wraps one row of the search provider's results (id, name, info id, type) and turns it into text
 * and objects the UI can show or pass between components. The static query methods fetch rows
 * through a DatabaseSession's resolver. queryByCode lets the provider match the search text and an
 * optional barcode. queryByFilter fetches every row for a kind and filters them in memory into a
 * MatrixCursor. An entry built from a row cursor then uses its type code (1, 2 or 4) and id to
 * build store, label or item objects in resolveInfo, getEntity, getDetailRecord and getInfoText.
 * Entries are Parcelable, but the session is not written to the parcel, so setDataSource must be
 * called on an unparceled entry before any method that reads the session.
 */
package com.DorvaNia.rShopping;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A search hit with its id, info id, type and name, plus the session its lookups run against; the
 * name is fixed once a constructor sets it.
 */
@SuppressWarnings("WeakerAccess")
class SearchResultEntry implements Parcelable {
    /**
     * Default projection. The index constants below depend on this exact order, and queryByFilter
     * compares against this array by reference to decide whether those constants apply.
     */
    private final static String COLUMNS[] = new String[] {
            "id",
            "name",
            "info_id",
            "type" };

    private final static int COLUMN_ITEM_ID = 0;
    private final static int COLUMN_ITEM_NAME = 1;
    /**
     * Index of the type column; info_id at index 2 has no constant since queryByFilter never reads
     * it.
     */
    private final static int COLUMN_STATE = 3;

    private final String name;

    private long itemId;
    private long infoId;
    private int type;
    /**
     * Filled lazily by getInfoText and carried through the parcel; null means not yet looked up,
     * or the type has no table.
     */
    private String info;

    /**
     * Not parceled, so it is null after unparceling until setDataSource is called.
     */
    private DatabaseSession dataSource;

    /**
     * Lets the provider do the matching: the search text goes into the URI, and a non-empty
     * barcode adds an item_codes equality selection. A null or empty barcode queries by text
     * alone. The returned cursor is the caller's to close.
     */
    static Cursor queryByCode(DatabaseSession sourceView, String searchString, String barcode) {
        Uri queryUri = ShoppingContract.appendSearch(SearchProvider.nameUri(sourceView.uuid), searchString);

        String queryString = null;
        String queryArgs[] = null;

        if(barcode != null && barcode.length() != 0) {
            queryString = "item_codes" + "=?";
            queryArgs = new String[] { barcode };
        }

        return sourceView.resolver.query(queryUri, COLUMNS, queryString, queryArgs, null);
    }

    /**
     * Fetches every row for kind and, when filter is non-empty, keeps only the matching rows in a
     * MatrixCursor. With a null or empty filter the provider cursor itself is returned unfiltered.
     */
    static Cursor queryByFilter(DatabaseSession sourceView, String filter, int kind, String fields[]) {
        Uri queryUri = ShoppingContract.appendSearch(SearchProvider.nameUriWithOffset(sourceView.uuid, kind), null);
        if(fields == null) {
            fields = COLUMNS;
        }//if

        Cursor initialPosition = sourceView.resolver.query(queryUri, fields, null, null, null);
        int itemIdIndex;
        int nameIndex;
        int typeIndex;

        // Reference comparison: only the default array uses the fixed indexes, and any
        // caller-supplied projection is looked up by column name.
        if(fields == COLUMNS) {
            itemIdIndex = COLUMN_ITEM_ID;
            nameIndex = COLUMN_ITEM_NAME;
            typeIndex = COLUMN_STATE;
        } else {
            itemIdIndex = initialPosition.getColumnIndexOrThrow("id");
            nameIndex = initialPosition.getColumnIndexOrThrow("name");
            typeIndex = initialPosition.getColumnIndexOrThrow("type");
        }//if..else

        if(filter == null || filter.length() == 0) {
            return initialPosition;
        }//if

        MatrixCursor matrix = new MatrixCursor(fields);
        long entityId;
        String itemName;
        int itemType;
        boolean include;

        if(initialPosition != null) {
            if(initialPosition.moveToFirst()) {
                do {
                    entityId = initialPosition.getLong(itemIdIndex);
                    // Rows with id 0 are always dropped.
                    include = entityId != 0;

                    if(include) {
                        itemName = initialPosition.getString(nameIndex);
                        itemType = initialPosition.getInt(typeIndex);
                        // A nameless row passes the name test only if its type is 4.
                        if( itemName == null ) {
                            include = itemType == 4;
                        } else {
                            // Case-insensitive substring match, so filter "Milk" keeps a row named
                            // "milk chocolate".
                            include = itemName.toLowerCase().contains(filter.toLowerCase());
                        }//if..else

                        // Rows that failed the name test get a second chance for types 1 and 2
                        // when the provider counts at least one matching item under them. The two
                        // ItemQuery constructors take the id and the filter in opposite orders for
                        // the two types.
                        if( ! include ) {
                            switch(itemType) {
                                case 2: {
                                    BaseCursorQuery itemQuery = new ItemQuery(sourceView.uuid, filter, entityId);
                                    include = itemQuery.count(sourceView.resolver) > 0;
                                    itemQuery.close();

                                    break;
                                }//case

                                case 1: {
                                    BaseCursorQuery itemQuery = new ItemQuery(sourceView.uuid, entityId, filter);
                                    include = itemQuery.count(sourceView.resolver) > 0;
                                    itemQuery.close();

                                    break;
                                }//case
                            }//switch
                        }//if
                    }//if

                    if(include) {
                        int columnCount = fields.length;
                        String rowElements[] = new String[columnCount];

                        // Copies columns by position as strings, so the cursor's columns must come
                        // back in the order of fields.
                        for(int inx = 0; inx < columnCount; ++inx) {
                            rowElements[inx] = initialPosition.getString(inx);
                        }//for

                        matrix.addRow(rowElements);
                    }//if
                } while(initialPosition.moveToNext());
            }//if

            // The source cursor is closed here and only the copy is returned.
            initialPosition.close();
        }//if

        return matrix;
    }

    /**
     * Reads columns by name, so the cursor must be positioned on a row and contain all four
     * COLUMNS, or this throws.
     */
    SearchResultEntry(DatabaseSession source, Cursor initialPosition) {
        dataSource = source;
        itemId = initialPosition.getLong(initialPosition.getColumnIndexOrThrow("id"));
        type = initialPosition.getInt(initialPosition.getColumnIndexOrThrow("type"));
        name = initialPosition.getString(initialPosition.getColumnIndexOrThrow("name"));
        infoId = initialPosition.getLong(initialPosition.getColumnIndexOrThrow("info_id"));
    }

    /**
     * Empty entry: ids and type stay 0, so resolveInfo and getEntity both return null for it.
     */
    SearchResultEntry(DatabaseSession source) {
        dataSource = source;
        name = "";
    }

    /**
     * Returns the first non-empty text among three: a filter match inside a label or store, the
     * entry's info text flattened to one line, and a summary chosen by type. Returns null when
     * itemId is 0.
     */
    String resolveInfo(String filter) {
        String result = null;

        if(itemId != 0) {
            // Type 4 skips the match step and goes straight to the info text.
            if(filter != null && filter.length() > 0 && type != 4) {
                boolean qualify;
                BaseCursorQuery filterQuery;

                switch (type) {
                    case 2: {
                        filterQuery = new ItemQuery(dataSource.uuid, filter, itemId);
                        qualify = filterQuery.count(dataSource.resolver) > 0;
                        filterQuery.close();

                        if(qualify) {
                            result = new ShoppingLabel( dataSource, itemId).highlightMatches(filter);
                        }//if

                        break;
                    }//case

                    case 1: {
                        filterQuery = new ItemQuery(dataSource.uuid, itemId, filter);
                        qualify = filterQuery.count(dataSource.resolver) > 0;
                        filterQuery.close();

                        if( qualify ) {
                            result = new StoreRecord(dataSource, itemId).searchItems(filter);
                        }//if

                        break;
                    }//case
                }//switch
            }//if

            // Only reached when no match text was found. This uses the infoId read from the
            // cursor, not the entity's own info id.
            if(result == null && infoId != 0) {
                result = new ItemInfoRecord(dataSource, null, infoId).getText();
                if(result != null && result.length() != 0) {
                    // The two passes shrink runs of up to four newlines to one. For example, "a",
                    // four newlines, "b" becomes "a", two newlines, "b"; then "a", one newline,
                    // "b"; and finally "a - b".
                    result = result.replaceAll("\n\n", "\n");
                    result = result.replaceAll("\n\n", "\n");
                    result = result.replaceAll("\n", " - ").trim();
                }//if
            }//if

            // Fallback when neither step gave text. Types 1 and 2 get a summary of their pager
            // sources 1 and 2 formatted by PerStoreRecords, and every other type gets the item's
            // formatted description.
            if(result == null || result.length() == 0) {
                switch (type) {
                    case 1: {
                        StoreRecord store = new StoreRecord(dataSource, itemId);
                        PerStoreRecords.StoreSummary activeItems = store.createItemPager(1);
                        PerStoreRecords.StoreSummary availableItems = store.createItemPager(2);
                        result = PerStoreRecords.formatSummary(dataSource.context, activeItems, availableItems, true);

                        break;
                    }//case

                    case 2: {
                        ShoppingLabel label = new ShoppingLabel(dataSource, itemId);
                        PerStoreRecords.StoreSummary activeItems = label.createPagerSource(1);
                        PerStoreRecords.StoreSummary availableItems = label.createPagerSource(2);
                        result = PerStoreRecords.formatSummary(dataSource.context, activeItems, availableItems, true);

                        break;
                    }//case

                    default: {
                        result = new ShoppingItem(dataSource, itemId, 0L).formatDescription(false, true, true, true, false);
                        break;
                    }//case
                }//switch
            }//if
        }//if

        return result;
    }

    /**************************************************************************
     * Accessor method to return an identifier for a shopping item object.
     * @return The numeric identifier for the shopping item.
     *************************************************************************/
    long getItemId() {
        return itemId;
    }


    ItemInfoRecord getDetailRecord() {
        ItemInfoRecord itemInfo = null;

        // Unlike resolveInfo, the info id comes from a freshly built entity rather than the infoId
        // field. Unknown types give no entity, and so a null result.
        TimestampStore.KeySource owner = getEntity();
        if(owner != null) {
            long code = 0;
            if (type==2) code = ((ShoppingLabel) owner).getInfoId();
            else if (type==1) code = ((StoreRecord) owner).getInfoId();
            else if (type==4) code = ((ShoppingItem)owner).getInfoId();

            // An info id of 0 means there is no detail record, and null is returned.
            if(code != 0) {
                itemInfo = new ItemInfoRecord( this.dataSource, owner, code);
            }
        }//if

        return itemInfo;
    }

    /**************************************************************************
     * Accessor method to return the unique identifier for a shopping item's owning data store.
     * @return The unique identifier of the container data store for the shopping item.
     *************************************************************************/
    String getStoreKey() {
        return dataSource.uuid;
    }

    /**************************************************************************
     * Accessor method to return a suitable name for display in the user interface.
     * @return A suitable name for the shopping item.
     *************************************************************************/
    String getDisplayName() {
        // Falls back to the no_name string for a null or empty name, so callers always get display
        // text.
        if(name == null || name.length() == 0) {
            return dataSource.context.getString(R.string.no_name);
        } else {
            return name;
        }//if..else
    }

    /**************************************************************************
     * Accessor method to locate the store, label or item corresponding to this shopping item.
     * @return Either a {@link StoreRecord}, a {@link ShoppingLabel} or a {@link ShoppingItem}
     *         object; returns {@code null} for any other type.
     *************************************************************************/
    TimestampStore.KeySource getEntity() {
        TimestampStore.KeySource result = null;

        // Each call builds a new object; types other than 1, 2 and 4 return null.
        switch (type) {
            case 2: {
                result = new ShoppingLabel(dataSource, itemId);
                break;
            }//case

            case 1: {
                result = new StoreRecord(dataSource, itemId);
                break;
            }//case

            case 4: {
                result = new ShoppingItem(dataSource, itemId, 0L);
                break;
            }//case
        }//switch

        return result;
    }

    void setDataSource(DatabaseSession source) {
        dataSource = source;
    }

    int getType() {
        return type;
    }

    /**************************************************************************
     * Method to look up the shopping item's description and store it locally.
     * @return The cached description text; {@code null} if the type has none.
     *************************************************************************/
    String getInfoText() {
        // Only a non-null getTable result is cached. For unknown types, or when getTable returns
        // null, the lookup runs again on every call.
        if(info == null) {
            switch(type) {
                case 2: {
                    info = new ShoppingLabel(dataSource, itemId).getTable();
                    break;
                }//case

                case 1: {
                    info = new StoreRecord(dataSource, itemId).getTable();
                    break;
                }//case

                case 4: {
                    info = new ShoppingItem(dataSource, itemId, 0L).getTable();
                    break;
                }//case
            }//switch
        }//if

        return info;
    }
/**************************************************************************
 * Constructs a new shopping item object from a Parcel.
 *************************************************************************/
    protected SearchResultEntry(Parcel source) {
        // Field order must match writeToParcel exactly; dataSource stays null here.
        itemId = source.readLong();
        infoId = source.readLong();
        type = source.readInt();
        name = readNullableString(source);
        info = readNullableString(source);
    }

    private String readNullableString(Parcel source) {
        // Each string is preceded by a flag byte, 0 for null and 1 for present, so null and empty
        // strings stay distinct.
        boolean hasValue = source.readByte() != 0;

        return hasValue? source.readString() : null;
    }

    private void writeNullableString(Parcel target, String value) {
        if(value == null) {
            target.writeByte((byte)0);
        } else {
            target.writeByte((byte) 1);
            target.writeString(value);
        }//if..else
    }

    /**************************************************************************
     * Method to serialize a shopping item object.
     * @param destination The parcel to append to.
     * @param flags Additional flags; unused.
     *************************************************************************/
    @Override
    public void writeToParcel(Parcel destination, int flags) {
        // Written in the order the Parcel constructor reads back; changing one side without the
        // other corrupts unparceled entries.
        destination.writeLong(itemId);
        destination.writeLong(infoId);
        destination.writeInt(type);
        writeNullableString(destination, name);
        writeNullableString(destination, info);
    }

    /**************************************************************************
     * Method to collect certain informaton about this object which is used internally.
     * @return no special types are used by this object; returns 0.
     *************************************************************************/
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SearchResultEntry> CREATOR = new Creator<SearchResultEntry>() {
        /**************************************************************************
         * Method to create a new shopping item from the specified parcel.
         * @param source Parcel containing the serialized object.
         * @return The new shopping object.
         *************************************************************************/
        @Override
        public SearchResultEntry createFromParcel(Parcel source) {
            return new SearchResultEntry(source);
        }

        /**************************************************************************
         * Method to create a new array of shopping item object.
         * @param length The size of the array to create.
         * @return The allocated array of shopping items.
         *************************************************************************/
        @Override
        public SearchResultEntry[] newArray(int length) {
            return new SearchResultEntry[length];
        }
    };
}
