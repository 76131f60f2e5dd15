package com.DorvaNia.rShopping;

import android.content.Context;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * Holds a label or store shown in an app widget.
 */
public class WidgetEntry implements Comparable, Parcelable {
    /**
     * An entry refers to either a label (primary) or a store (secondary), looked up by uuid in the
     * database whose name is kept in name.  When parcelled, name, uuid, rank and enabled are written.
     */

    private final String name;
    /**
     * Looked up first as a label, then as a store. It is also the sole key for equals and
     * hashCode.
     */
    final UUID uuid;    // uuid widget represents
    /**
     * Sorted descending. When both sides are -1, title order is used.
     */
    private final int rank;     // Rank to sort by
    boolean enabled;     // Does this need space on device?
    StoreRecord secondary;
    ShoppingLabel primary;

    // Projection used when querying the item at a widget position
    private final static String[] projection = new String[] {ShoppingContract.itemIdColumn};

    // Parcelable
    public static final Creator<WidgetEntry> CREATOR = new Creator<WidgetEntry>() {
        public WidgetEntry createFromParcel(Parcel source) { return new WidgetEntry(source); }

        public WidgetEntry[] newArray(int size) { return new WidgetEntry[size]; }
    };

    /**
     * The String parameter named uuid is kept as name, which load and queryEntry pass to
     * DatabaseSession. widgetId becomes uuid.
     */
    WidgetEntry (final Context context, final String uuid, final UUID widgetId, final int rank, final boolean hasSpace) {
        this.name = uuid;
        this.uuid = widgetId;
        this.rank = rank;
        this.enabled = hasSpace;

        // Obtain the link to the database entry if we have a context
        load(context);
    }

    /**
     * Fields are read in the order writeToParcel writes them: name, uuid as text, rank, then
     * enabled as 0 or 1. primary and secondary are not parcelled and are looked up again by load.
     */
    private WidgetEntry (final Parcel source) {
        this.name = source.readString();

        final String temp = source.readString();
        // UUID.fromString throws IllegalArgumentException for text that is not a UUID.
        this.uuid = UUID.fromString(temp);

        this.rank = source.readInt();
        this.enabled = source.readInt() != 0;
    }

    /**
     * Convert supplied bundle with a serialized array of WidgetEntry to an array we can use.
     */

    static WidgetEntry[] fromBundle (final Bundle bundle) {
        // Returns null for a null bundle, an unreadable array, or a missing or empty one. Callers
        // get either null or a non-empty array.
        if (bundle == null)
            return null;

        Parcelable[] temp = null;

        // Sometimes we get a bad Parcelable - when we do, ignore values
        try {
            // The key must match the one used in toBundle.
            temp = bundle.getParcelableArray("WidgetEntryBundle");
        }
        catch (BadParcelableException ignored) {
        }

        if ((temp == null) || (temp.length == 0))
            return null;

        final WidgetEntry[] entries = new WidgetEntry[temp.length];

        // Each element is cast, so an array holding other Parcelable types throws
        // ClassCastException.
        for (int element = 0; element < temp.length; element++)
            entries[element] = (WidgetEntry)temp[element];

        return entries;
    }

    /**
     * Create a bundle from selected entries of widget array
     */

    static Bundle toBundle (final WidgetEntry[] values) {
        final Bundle bundle = new Bundle();
        bundle.putParcelableArray("WidgetEntryBundle", values);
        return bundle;
    }

    /**
     * Compare based on rank; if both ranks are -1, compare by title ignoring case.
     * @return Other rank minus this rank, because we are descending (high to low)
     */

    public int compareByRank(final WidgetEntry t) {
        // Ranks 5 and 2 give 2 - 5 = -3, so rank 5 sorts first. A -1 entry sorts after any
        // non-negative rank. Titles are read with a null context, so a missing title compares as
        // "".
        return this.rank == -1 && t.rank == -1 ? this.getTitle(null).compareToIgnoreCase(t.getTitle(null)) : t.rank - this.rank;
    }

    /**
     * True if a label or store is associated with this widget entry.
     */

    boolean hasSource () {
        return (this.secondary != null) || (this.primary != null);
    }

    //  Methods implied by Comparable
    public int compareTo(final Object o) {
        return compareByRank((WidgetEntry) o);
    }

    //  Methods implied by Parcelable
    @Override
    public int describeContents () {
        return 0;
    }

    /**
     * Two ways to equate - another entry, or the UUID it is all about.
     */

    public boolean equals (final Object obj) {
        final UUID other;

        if (obj instanceof UUID)
            other = (UUID)obj;
        else if (obj instanceof WidgetEntry)
                other = ((WidgetEntry)obj).uuid;
             else
                return false;

        // A bare UUID matches an entry with that uuid, but UUID.equals never returns true for an
        // entry.
        return (this.uuid == null) ? (other == null) : this.uuid.equals(other);
    }

    /**
     * Fetch item for position in current widget cursor.  If disabled, no source, or position out
     * of range, return null.
     * @param context Context to access database with
     * @param position Position we are looking for
     * @return Valid ShoppingItem or null for error
     */

    ShoppingItem queryEntry (final Context context, final int position) {
        // Associate this row with a shopping section or store id
        long sectionId = 0;
        long storeId = 0;
        BaseCursorQuery query;

        // Need a link to the database
        load(context);

        ShoppingItem result = null;

        // Disabled entries and entries with no label or store give null.
        if ((this.enabled) && ((this.secondary != null) || (this.primary != null))) {
            if (this.secondary != null) {
                // A store query leaves sectionId at 0. A label query leaves storeId at 0, which is
                // then passed to ShoppingItem.
                storeId = this.secondary.getStoreId();

                // Running a store query
                query = new ItemQuery(context, this.name, storeId, 0, true, true, false, null, null);
            }
            else {
                sectionId = this.primary.getId2();

                query = new ItemQuery(context, this.name, 0, sectionId, true, true, false, null, null);
            }

            // Only the item id column is needed
            query.projection = WidgetEntry.projection;

            // Verify that position is valid
            if (position < query.count(context.getContentResolver())) {
                // A negative position passes the count check above, but moveToPosition then fails
                // and null is returned.
                if (query.queryWith(context.getContentResolver(), WidgetEntry.projection, null).moveToPosition(position))
                // Reply item identifier
                    result = new ShoppingItem(new DatabaseSession(context, this.name),
                            query.cursor.getLong(0), storeId);
            }

            // Closed on every path that built a query, whether or not a row was found.
            query.close();
        }
            
        return result;
    }

    /**
     * Count total number of items from this entry that will be shown in the widget.
     * @return Total items of section or store
     */

    int countItems (final Context context) {
        // Need a link to the database
        load(context);

        int count = 0;

        // Disabled or unresolved entries count as 0.
        if (this.enabled && ((this.secondary != null) || (this.primary != null))) {
            int skippedItems = 0;
            final int activeItems;

            if (this.secondary != null) {
                skippedItems = this.secondary.countMatchingItems(2, 0);
                activeItems = this.secondary.countMatchingItems(1, 0);
            }
            else {
                skippedItems = this.primary.createPagerSource(2).itemCount;
                activeItems = this.primary.createPagerSource(1).itemCount;
            }

            count += skippedItems + activeItems;
        }

        return count;
    }

    /**
     * Recover title of associated label or store.
     * @param context Provides access to string resources, so we can replace a missing title
     */

    String getTitle(final Context context) {
        load(context);

        final String title = (this.primary != null) ? this.primary.getName() :
                ((this.secondary != null) ? this.secondary.getName() : null);

        // A null or empty title becomes the store_missing string, or "" when context is null.
        return (title == null) || (title.length() == 0) ? ((context != null) ?
                context.getResources().getString(R.string.store_missing) : "") : title;
    }

    // Methods implied by hashCode and equals
    @Override
    public int hashCode () {
        // Hash of uuid alone, matching equals.
        return this.uuid.hashCode();
    }

    /**
     * Append this entry's uuid and enabled flag to the uri being built.
     */

    void appendUri (final Uri.Builder builder) {
        // Adds two path segments per entry: the uuid, then 1 or 0 for enabled.
        builder.appendPath(this.uuid.toString());
        builder.appendPath(this.enabled ? "1" : "0");
    }

    /**
     * Look up the label or store for this uuid if not already loaded.
     * @param context Context used to open the database, or null to skip loading
     */

    WidgetEntry load (final Context context) {
        // If we don't have a context yet or already loaded, ignore
        if ((context != null) && (this.primary == null) && (this.secondary == null)) {
            // Lookups run only with a context and while neither link is set. If no label or store
            // has this uuid, both stay null and the next call with a context tries again.
            final DatabaseSession databaseFacts = new DatabaseSession(context, this.name);

            // Look up by label uuid first, then by store uuid
            this.primary = new ShoppingLabel(databaseFacts, this.uuid);

            // An id of 0 means no label has this uuid.
            if (this.primary.getId2() == 0) {
                this.primary = null;

                // A label is not matching this uuid.  Is it a store?
                this.secondary = new StoreRecord(databaseFacts, this.uuid);

                if (this.secondary.getStoreId() == 0)
                    this.secondary = null;
            }
        }

        return this;
    }

    @Override
    public void writeToParcel (final Parcel source, final int flags) {
        // The write order must match the Parcel constructor.
        source.writeString(this.name);
        source.writeString(this.uuid.toString());
        source.writeInt(this.rank);
        source.writeInt(this.enabled ? 1 : 0);
    }

}
