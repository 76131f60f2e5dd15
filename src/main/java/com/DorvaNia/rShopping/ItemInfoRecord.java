package com.DorvaNia.rShopping;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.Objects;

/**
 * An info record, holding a text and an icon path, that is
 * associated with an owner record.
 */
class ItemInfoRecord implements TimestampStore.KeySource {
    final private FilterArgs store;
    private long rowId;
    private String text;
    private String iconPath;
    final private static String[] INFO_PROJECTION = new String[] {
            "info_text",
            "info_icon",
    };

    /**
     * This creates no row, so rowId stays 0.
     */
    ItemInfoRecord(TimestampStore.KeySource owner, DatabaseSession session) {
        this(session, owner, false);
    }

    /**
     * Creates an InfoRecord for the owner, with the given
     * initial text if non-empty.
     * @param owner the table and column that the record will be associated with.
     * @param database for support operations.
     * @param initialText non-empty text to be saved initially or null to create nothing.
     */
    ItemInfoRecord(TimestampStore.KeySource owner, DatabaseSession database, String initialText) {
        this(owner, database);
        ContentValues values = new ContentValues();
        // Nothing is inserted or passed on for null or empty text.
        if ((initialText != null) && (initialText.length() != 0)) {
            values.put("info_text", text = initialText);
        }

        if (values.size() != 0) {
            // Create a new one.
            Uri infoUri = database.resolver.insert(
                    InfoTableHandler.buildInfoRootUri(owner.getColumn()),
                    values);

            // If the insert returns no uri, rowId stays 0.
            if (infoUri != null) {
                rowId = ContentUris.parseId(infoUri);
            }

            new DbCoupler(database.context).handleCursor(new TimestampStore(this, values),
                    null, null);
        }
    }

    /**
     * Creates an InfoRecord for the owner.
     * @param database for support operations.
     * @param owner the table and column that the record will be associated with.
     * @param create true to insert a new, empty row right away.
     */
    ItemInfoRecord(DatabaseSession database, TimestampStore.KeySource owner, boolean create) {
        store = new FilterArgs(owner, database);
        if (create) {
            createRow(database);
        }
    }

    /**
     * Gets a populated InfoRecord with the given row id, or creates
     * a new, non-populated one.
     * @param database for support operations.  Assured non-null.
     * @param owner the table and column that the record will be associated with.
     * @param rowId the row id for the existing record, or 0 to create
     *              a new one.
     */
    ItemInfoRecord(DatabaseSession database, TimestampStore.KeySource owner, long rowId) {
        this(owner, database);
        // A rowId of 0 inserts a new empty row now. An id that is not found leaves rowId at 0 and
        // text and icon null.
        if (rowId != 0) {
            Uri infoUri = InfoTableHandler.buildInfoUri(database.uuid, rowId);
            Cursor cursor = database.resolver.query(infoUri, INFO_PROJECTION, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    text = cursor.getString(0);
                    iconPath = cursor.getString(1);
                    this.rowId = rowId;
                }
                cursor.close();
            }
        } else {
            createRow(database);
        }
    }

    /**
     * Only the file names are compared, so "/a/x.png" and "/b/x.png" count as the same icon. null
     * and empty both count as no icon.
     */
    private boolean iconChanged(String newValue) {
        if (newValue == null) {
            newValue = "";  // Empty string for emptyness and != null.
        }
        return !new File(newValue).getName().equals(new File((iconPath != null) ?
                iconPath : "").getName());
    }

    /**
     * This inserts a row with empty text, so rowId becomes nonzero although the record is still
     * empty.
     */
    private void createRow(DatabaseSession database) {
        ContentValues values = new ContentValues();
        text = "";
        values.put("info_text", "");

        Uri infoUri = database.resolver.insert(
                InfoTableHandler.buildInfoRootUri(database.uuid),
                values);
        if (infoUri != null) {
            rowId = ContentUris.parseId(infoUri);
        }
    }

    /**
     * A record with neither text nor icon is not kept: its row is deleted and 0 is returned.
     */
    private long save(DatabaseSession database, boolean iconChanged) {
        if (((text == null) || (text.length() == 0)) &&
                ((iconPath == null) || (iconPath.length() == 0))) {
            if (rowId != 0) {
                delete(database);
            }
            rowId = 0;
            return 0;
        }

        ContentValues values = new ContentValues();

        // Only an existing row is written. The text is always sent, but the icon only when its
        // file name changed.
        if (rowId != 0) {
            // this is the start of an update
            values.put("info_text", text);
            if (iconChanged) {
                values.put("info_icon", iconPath);
            }
            database.resolver.update(InfoTableHandler.buildInfoUri(database.uuid, rowId),
                    values, null, null);
            if (store != null) {
                new DbCoupler(database.context).handleCursor(new TimestampStore(this, values),
                        null, null);
            }
        }

        return rowId;
    }

    /**
     * The name of the table of the owner record.
     *
     * @return the owner's table, or null if there is none.
     */
    @Override
    public String getTable() {
        return (store == null) ? null : store.getTable();
    }

    /**
     * The identifier of this kind of record.
     *
     * @return always "info".
     */
    @Override
    public String getId() {
        return "info";
    }

    /**
     * The column name of the owner record.
     * @return the owner's column, or null if there is none.
     */
    @Override
    public String getColumn() {
        return (store == null) ? null : store.getColumn();
    }

    /**
     * Passes the record's current content on again, or its removal
     * when both text and icon are empty.
     */
    void refresh(Context context) {
        // Nothing happens without a row. An empty record is passed on with null values, as delete
        // does.
        if (rowId != 0) {
            ContentValues values = new ContentValues(3);
            DbCoupler coupler = new DbCoupler(context);
            if (((text == null) || (text.length() == 0)) &&
                    ((iconPath == null) || (iconPath.length() == 0))) {
                coupler.forEachUuidAsync(new TimestampStore(this, null), null, null);
            } else {
                if ((iconPath != null) && (iconPath.length() > 0)) {
                    values.put("info_icon", iconPath);
                } else {
                    // An empty icon is sent as an explicit null so the stored icon is cleared.
                    values.putNull("info_icon");
                }

                values.put("info_text", text);
                coupler.handleCursor(new TimestampStore(this, values), null, null);
            }
        }
    }

    void delete(DatabaseSession database) {
        if (rowId != 0) {
            database.resolver.delete(InfoTableHandler.buildInfoUri(database.uuid, rowId), null, null);

            if ((store != null) && (store.getTable() != null)) {
                new DbCoupler(database.context).forEachUuidAsync(new TimestampStore(this, null),
                        null, null);
            }
        }

        // rowId is 0 afterwards in every case.
        rowId = 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(rowId, text, iconPath);
    }

    /**
     * Gets the icon path.
     * @return the icon path.
     */
    String getIconPath() {
        return iconPath;
    }

    /**
     * Sets the icon path.
     * @param database Used when saving the DB content if a save is necessary.
     * @param path the icon path.
     * @param saveInDb true to commit any changes to the DB.
     * @return the icon path.
     */
    String setIconPath(DatabaseSession database, String path, boolean saveInDb) {
        // The change check must run before iconPath is overwritten, as it compares against the old
        // value.
        final boolean imagChanged = iconChanged(path);

        iconPath = path;

        // With saveInDb false the path is only kept in memory.
        if (saveInDb) {
            save(database, imagChanged);
        }

        return iconPath;
    }

    /**
     * Gets the database row of this record.
     * @return the row identifier, or 0 if not saved in the database.
     */
    long getRowId() {
        return rowId;
    }

    /**
     * Sets the icon and the text of this record and saves them.
     *
     * @param database Used when saving the DB content if a save is necessary.
     * @param assetPath path to set on the table content.
     * @param info description to set on the table content.
     * @return the row identifier after saving, or 0 if the record is empty.
     */
    long setIconAndText(DatabaseSession database, String assetPath, String info) {
        final boolean imagChanged = iconChanged(assetPath);

        iconPath = assetPath;
        text = info;
        return save(database, imagChanged);
    }

    /**
     * The text saved with the record.
     * @return the text saved with the record, or "" if there is none.
     */
    String getText() {
        return (text == null) ? "" : text;
    }

    /**
     * Sets the text for this record and saves it.
     * @param database Used when saving the DB content.
     * @param newValue the new text, or "" for none.
     * @return true if the record is empty and has no row after saving.
     */
    boolean setText(DatabaseSession database, String newValue) {
        text = newValue;

        // The result is true when save left no row: either the record was empty, or there was no
        // row to update.
        return save(database, false) == 0;
    }
}
