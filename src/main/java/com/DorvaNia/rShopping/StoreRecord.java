/*
 * Keeps one store row in sync with the content resolver and runs the store-wide item queries and
 * updates behind a shopping session. A record starts either as a freshly inserted row (first
 * constructor) or as a lazy handle keyed by id or UUID that loadFromDatabase fills on the first
 * getter call. Setters write through the resolver and then pass a TimestampStore built from this
 * record to the lazily created DbCoupler. Methods that touch many items first query the affected
 * UUIDs and hand that cursor on before running the bulk update, since the update changes which
 * rows the selection would match. registerObservers and unregisterObservers must be paired;
 * unregistering also clears the listener so the record can be registered again.
 */
package com.DorvaNia.rShopping;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

class StoreRecord implements TimestampStore.KeySource {
	/**
	 * Single-column projection that yields each non-empty aisle name once, used by getAisles.
	 */
	private static final String[] aisleColumns; 
	static {
		aisleColumns = new String[1];
		aisleColumns[0] = "DISTINCT per_store_aisle";
	}
	/**
	 * Projection for the distinct unit strings read by getUnitItems.
	 */
	private static final String[] unitColumns; 
	static {
		unitColumns = new String[1];
		unitColumns[0] = "DISTINCT item_units";
	}
	private static final String[] infoIdColumns = {"info_id"};
	/**
	 * Aliased back to the plain column name so the single result column keeps that name.
	 */
	private static final String[] maxPriorityColumns = {"MAX(per_store_priority) AS per_store_priority"};
	private static final String[] storeCountColumns = {"COUNT(store_id)"};
	private static final String[] itemIdColumns = {ShoppingContract.itemIdColumn};
	private static final String[] itemCountColumns = {"COUNT(" + ShoppingContract.itemIdColumn + ")"};
	private static final String[] storeIdColumns = {"store_id"};
	private static final String[] uuidColumns = {"UUID"};
	private static final String[] fullColumns = {"UUID", ShoppingContract.perStoreDisplayOrderColumn, 
			"per_store_price", "per_store_aisle", "per_store_priority"};
	private static final String[] distinctIdColumns;
	static {
		distinctIdColumns = new String[1];
		distinctIdColumns[0] = ShoppingContract.labelIdColumn;
	}
    private static final String[] maxDisplayOrderColumns = {"MAX(display_order) AS display_order"};
    private static final String[] displayOrderColumns = { "display_order" };
	/**
	 * Distinct label ids over the label-item join, read by getItemIds so a label shared by several
	 * items in this store appears once.
	 */
	private static final String[] distinctStoreColumns; 
	static {
		distinctStoreColumns = new String[1];
		distinctStoreColumns[0] = "DISTINCT " + ShoppingContract.labelIdColumn;
	}
	/**
	 * Excludes items whose state is 0 when getMaxPriority takes the maximum.
	 */
	private static final String itemStateNotZero = "item_state!=" + Integer.toString(0);
    /**
     * Matches items with state 2 that carry a non-zero coupon; clearOrCountCoupons uses it for
     * both the count and the clear path.
     */
    private static final String couponSelection = "item_state=" + Integer.toString(2)
            + " AND item_coupon!=0";
	private long storeId;
	private long infoId;
	/**
	 * Valid only as the 36-character string form of a UUID; getTable turns any other length into
	 * null.
	 */
	private String uuid;
	private final DatabaseSession session;
	private String name;
	private String address;
	private String latLong;
	private String notifyUri;
	private int displayOrder;
	/**
	 * True once fields hold database values, or after a load attempt that found nothing, so
	 * getters do not query again.
	 */
	private boolean loaded;
	private boolean notifications;
	private boolean justWalking;
	private boolean justWhenNeeded;
	private boolean labelsInStore;
	private boolean taxableDefault;

	/**
	 * Inserts a new store row and leaves the record loaded, so getters return the values given
	 * here without reading them back.
	 */
	StoreRecord(DatabaseSession session, String name, String address, boolean notify, boolean justWalking, boolean justWhenNeeded, String notifyUri,
			double latitude, double longitude, boolean taxableDefault, boolean labelsInStore) {
		this(session, true);
		ContentValues values = new ContentValues();

		// Null or empty name and address are left out of the insert rather than stored as empty
		// strings.
		if (name != null && name.length() != 0) {
			values.put("store_name", (this.name = name));
		}

		if (address != null && address.length() != 0) {
			values.put("store_address", (this.address = address));
		}

		values.put("taxable_default", (this.taxableDefault = taxableDefault));
		values.put("labels_in_store", (this.labelsInStore = labelsInStore));
		values.put("notifications", (notifications = notify));
		values.put("just_walking", (this.justWalking = justWalking));
		values.put("just_when_needed", (this.justWhenNeeded = justWhenNeeded));

		// An empty notification URI is stored as "Silent", the same value normalizeNotifyUri
		// produces when reading.
		if (notifyUri == null || notifyUri.length() == 0) {
			notifyUri = "Silent";
		}

		values.put("notify_uri", notifyUri);

		// Coordinates are stored as "lat/long" text, e.g. 1.5 and 2.25 give "1.5/2.25"; the pair
		// 0,0 is treated as no location and nothing is stored.
		if (latitude != 0 || longitude != 0) {
			values.put("latlong", String.valueOf(latitude) + "/" + 
					String.valueOf(longitude));
		}

		Uri tableUri = StoreTableHandler.storeUri(session.uuid);
		// The new store goes after every existing one: with a current maximum display_order of 4
		// it gets 5; if the cursor is null or empty displayOrder stays 0.
		Cursor order = session.resolver.query(tableUri, maxDisplayOrderColumns, null, null, null);

		if (order != null) {
			if (order.moveToFirst()) {
				displayOrder = order.getInt(0) + 1;
			}

			order.close();
		}

		values.put("display_order", displayOrder);
		values.put("UUID", uuid = UUID.randomUUID().toString());
		// The row id is taken from the URI the insert returns.
		storeId = ContentUris.parseId(session.resolver.insert(tableUri, values));
		getQueryHandler().handleCursor(new TimestampStore(this, values), null, null);
	}

	/**
	 * Lazy handle by row id; nothing is read until a getter calls loadFromDatabase.
	 */
	StoreRecord(DatabaseSession session, long storeId) {
		this(session, false);
		this.storeId = storeId;
	}

	/**
	 * Lazy handle by UUID; storeId stays 0 until a load, so methods that check storeId first do
	 * nothing before then.
	 */
	StoreRecord(DatabaseSession session, UUID storeUUID) {
		this(session, false);
		uuid = storeUUID.toString();
	}

	private StoreRecord(DatabaseSession session, boolean loaded) {
		this.session = session;
		this.loaded = loaded;
	}

	/**
	 * Returns 0 when the store row does not exist or its query returns no cursor.
	 */
	static long findInfoId(DatabaseSession session, long storeId) {
		Cursor c = session.resolver.query(StoreTableHandler.storeUriWithId(session.uuid, storeId), infoIdColumns, null, null, null);
		Long id = null;

		if (c != null) {
			if (c.moveToFirst()) {
				id = c.getLong(0);
			}

			c.close();
		}

		return id != null ? id : 0;
	}

	/**
	 * Builds a navigation intent, or null when there is neither a usable location nor an address.
	 * The location wins when it has more than one character and either notify is set or the
	 * address is blank. For example "1.5/2.25" with notify true gives
	 * "google.navigation:q=1.5,2.25", and justWalking adds "&mode=w"; with notify false and
	 * address "Main St" the encoded address is used instead.
	 */
	static Intent buildNavigationIntent(String latLong, boolean notify, String address, boolean justWalking) {
		String trimmedAddress = address != null ? address.trim() : "";
		String trimmedLatLong = latLong != null ? latLong.trim() : "";
		StringBuilder builder = new StringBuilder(300);
		builder.append("google.navigation:q=");
		// If the store is set to notify me, try to navigate to its given location
		if (trimmedLatLong.length() > 1 && (notify|| trimmedAddress.length() == 0)) {
			builder.append(replaceSlashes(trimmedLatLong, ","));
		}
		// Otherwise, try to navigate to the address
		else if (trimmedAddress.length() > 0) {
			builder.append(android.net.Uri.encode(trimmedAddress));
		}
		// There's nothing to navigate to
		else {
			return null;
		}

		if (justWalking) {
			builder.append("&mode=w");
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(builder.toString()));
		// NEW_TASK lets the intent be started from a non-activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * Sorting by display_order descending makes the first row the store with the highest display
	 * order; 0 means there are no stores.
	 */
	static long getTopStoreId(DatabaseSession session) {
		Cursor c = session.resolver.query(StoreTableHandler.storeUri(session.uuid), storeIdColumns, null, null, "display_order desc");
		long id = 0;

		if (c != null) {
			if (c.moveToFirst()) {
				id = c.getLong(0);
			}

			c.close();
		}

		return id;
	}

	/**
	 * Highest per_store_priority among this store's items whose state is not 0, or 0 when none
	 * match.
	 */
	static int getMaxPriority(DatabaseSession session, long storeId) {
		Uri uri = ShoppingContract.appendQueryOptions(PerStoreTable.tableUriWithId(session.uuid, storeId), 
				ShoppingContract.perStoreItemJoin, null, null);
		Cursor c = session.resolver.query(uri, maxPriorityColumns, itemStateNotZero, null, null);
		int priority = 0;

		if (c != null) {
			if (c.moveToFirst()) {
				priority = c.getInt(0);
			}

			c.close();
		}

		return priority;
	}

	/**
	 * Does nothing unless the UUID is a full 36-character string. When the store has items, the
	 * cursor is passed to the handler instead of being closed here; an empty cursor is closed at
	 * once.
	 */
	private void queueUuidFetch() {
		if (uuid != null && uuid.length() == 36) {
			getQueryHandler().forEachUuidAsync(new TimestampStore(this, null), null, null);
			Uri uri = ShoppingContract.appendQueryOptions(PerStoreTable.tableUriWithId(session.uuid, storeId),
					ShoppingContract.perStoreItemJoin, null, null);
			// Fetch the UUIDs of the store's items
			Cursor c = session.resolver.query(uri, uuidColumns, null, null, null);

			if (c != null) {
				if (c.getCount() > 0) {
					getQueryHandler().forEachUuidAsync(PerStoreRecords.createForStore(session, uuid, null), null, c);
				} else {
					c.close();
				}
			}
		}
	}

    /**
     * Created on first use and kept for the life of the record, so every write from this record
     * goes through the same DbCoupler.
     */
    private DbCoupler getQueryHandler() {
		if (queryHandler == null) {
			queryHandler = new DbCoupler(session.context);
		}

		return queryHandler;
	}

	/**
	 * Confirms the row still exists by re-reading its id; an id of 0 counts as not saved. The
	 * store observer uses this to tell a delete from an update.
	 */
	private boolean isStoreSaved() {
		boolean isSaved = false;

		if (storeId != 0) {
			Uri uri = StoreTableHandler.storeUriWithId(session.uuid, storeId);
			Cursor c = session.resolver.query(uri, storeIdColumns, null, null, null);

			if (c != null) {
				if (c.moveToFirst()) {
					isSaved = c.getLong(0) == storeId;
				}

				c.close();
			}
		}

		return isSaved;
	}

	private static String replaceSlashes(String latLong, String delimiter) {
		return latLong != null ? latLong.replace("/", delimiter != null ? delimiter : "/") : "";
	}

	/**
	 * The row id takes precedence over the UUID. storeId is reset to 0 before reading so
	 * readFromCursor takes the id from the row; if the row is gone the id stays 0, which later
	 * methods treat as no store.
	 */
	private void loadFromDatabase() {
		Uri uri = null;

		if (storeId != 0) {
			uri = StoreTableHandler.storeUriWithId(session.uuid, storeId);
		} else if (uuid != null && uuid.length() == 36) {
			uri = StoreTableHandler.storeUriByUuid(session.uuid, uuid);
		}

		if (uri != null) {
			Cursor c = session.resolver.query(uri, null, null, null, null);
			storeId = 0;

			if (c != null) {
				if (c.moveToFirst()) {
					readFromCursor(c);
				}

				c.close();
			}
		}

		// Set even when no URI could be built or no row was found, so a missing store is not
		// queried again by every getter.
		loaded = true;
	}

	/**
	 * Boolean columns count as true only when they hold 1. The UUID column is optional and becomes
	 * null when absent, while every other column is required and throws if missing.
	 */
	private void readFromCursor(Cursor c) {
		if (storeId == 0) {
			storeId = c.getLong(c.getColumnIndexOrThrow("store_id"));
		}

		int uuidIndex = c.getColumnIndex("UUID");
		uuid = uuidIndex != -1 ? c.getString(uuidIndex) : null;
		name = c.getString(c.getColumnIndexOrThrow("store_name"));
		infoId = c.getLong(c.getColumnIndexOrThrow("info_id"));
		displayOrder = c.getInt(c.getColumnIndexOrThrow("display_order"));
		taxableDefault = c.getInt(c.getColumnIndexOrThrow("taxable_default")) == 1;
		labelsInStore = c.getInt(c.getColumnIndexOrThrow("labels_in_store")) == 1;
		address = c.getString(c.getColumnIndexOrThrow("store_address"));
		latLong = c.getString(c.getColumnIndexOrThrow("latlong"));
		notifications = c.getInt(c.getColumnIndexOrThrow("notifications")) == 1;
		justWalking = c.getInt(c.getColumnIndexOrThrow("just_walking")) == 1;
		justWhenNeeded = c.getInt(c.getColumnIndexOrThrow("just_when_needed")) == 1;
		notifyUri = normalizeNotifyUri(c.getString(c.getColumnIndexOrThrow("notify_uri")));
		loaded = true;
	}

	private String normalizeNotifyUri(String notifyUri) {
		return notifyUri == null || notifyUri.trim().length() == 0 ? "Silent" : notifyUri;
	}

	/**
	 * Rewrites every column of the row from the fields; null or empty name and address are written
	 * as empty strings.
	 */
	private void saveToDatabase() {
		ContentValues values = new ContentValues();
		values.put("store_id", storeId);
		values.put("info_id", infoId);

		if (name != null && name.length() != 0) {
			values.put("store_name", name);
		} else {
			values.put("store_name", "");
		}

		values.put("display_order", displayOrder);
		values.put("taxable_default", taxableDefault);
		values.put("labels_in_store", labelsInStore);

		if (address != null && address.length() != 0) {
			values.put("store_address", address);
		} else {
			values.put("store_address", "");
		}

		values.put("notifications", notifications);
		values.put("latlong", latLong);
		values.put("just_walking", justWalking);
		values.put("just_when_needed", justWhenNeeded);
		values.put("notify_uri", normalizeNotifyUri(notifyUri));
		// getTable may first create and store a UUID for a row that has none.
		values.put("UUID", getTable());
		session.resolver.update(StoreTableHandler.storeUriWithId(session.uuid, storeId), values, null, null);
		getQueryHandler().handleCursor(new TimestampStore(this, values), null, null);
	}

	/**
	 * Sets the item_taxable state of all of this store's items
	 * 
	 * @param taxable The taxable state to set
	 */
	private void setAllItemsTaxable(boolean taxable) {
		// The new taxable state
		ContentValues values = new ContentValues();
		// Holds the new flag both for the record handed to the handler and for the bulk update
		// below.
		values.put("item_taxable", taxable ? 1 : 0);
		// Only change the state of items that aren't already in that state
		String selection = "item_taxable!=?";
		String[] selectionArgs = {taxable ? "1" : "0"};
		Uri uri = ShoppingContract.appendQueryOptions(PerStoreTable.tableUriWithId(session.uuid, storeId),
				ShoppingContract.perStoreItemJoin, null, null);
		// Fetch the UUIDs of the items that will change
		Cursor c = session.resolver.query(uri, uuidColumns, selection, selectionArgs, null);
		// UUIDs are gathered before the update, because once it runs no row would still match
		// "item_taxable!=?".
		getQueryHandler().handleCursor(ShoppingItem.createItemRecord(session.uuid, values), null, c);
		// Select items from this store
		selection = "item_id IN (SELECT " + ShoppingContract.itemIdColumn +
				" FROM item" + ShoppingContract.itemPerStoreJoin + " WHERE " + 
				ShoppingContract.qualifiedPerStoreStoreIdSelection + ")";
		// Apply the taxable state to the items in this store
		session.resolver.update(ItemProviderHandler.itemUri(session.uuid), values, selection, new String[] {String.valueOf(storeId)});
	}

	/**
	 * Number of store rows in this session, or 0 when the query returns no cursor.
	 */
	static long countStores(DatabaseSession session) {
		Cursor c = session.resolver.query(StoreTableHandler.storeUri(session.uuid), storeCountColumns, null, null, null);
		long count = 0;

		if (c != null) {
			if (c.moveToFirst()) {
				count = c.getLong(0);
			}

			c.close();
		}

		return count;
	}

	/**
	 * Clears the coupons of this store's in-basket items if clear is true, otherwise counts them
	 * 
	 * @param clear If true the existing coupons are cleared
	 * 
	 * @return 0 if clear is true, the number of current coupons otherwise
	 */
	int clearOrCountCoupons(boolean clear) {
		// Only find the items in this store that are in the basket and have a coupon
		Uri uri = ShoppingContract.appendQueryOptions(PerStoreTable.tableUriWithId(session.uuid, storeId),
                ShoppingContract.perStoreItemJoin, null, null);
		// Stays 0 on the clear path, matching the documented return value.
		int count = 0;

        if (clear) {
            Cursor c = session.resolver.query(uri, itemIdColumns, couponSelection, null, null, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    values.put("item_coupon", 0);
                    // Clear the coupons of each of the matched items
                    do {
                        // Each matched item is cleared through ShoppingItem.setCoupon one at a
                        // time rather than by a single bulk update.
                        ShoppingItem item = new ShoppingItem(session, c.getInt(0), 0);
                        item.setCoupon(false);
                    } while (c.moveToNext());
                }

                c.close();
            }
        } else {
            Cursor c = session.resolver.query(uri, itemCountColumns, couponSelection, null, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    count = c.getInt(0);
                }

                c.close();
            }
        }

		return count;
	}

	/**
	 * Deletes the store, its settings, its per-store items and its sort orders.
	 * 
	 * @param deleteRecords set to true to also queue the store's and its items' UUIDs before deleting
	 */
	void delete(boolean deleteRecords) {
		// getStoreId loads a lazy handle first, so a record known only by UUID can still be
		// deleted; a store that does not exist is a no-op.
		if (getStoreId() == 0) {
			return;
		}

		if (deleteRecords) {// Queue the per-store items to be deleted
			// Must run before the rows below are deleted, since it reads the store's item UUIDs
			// from the per-store table.
			queueUuidFetch();
		}

		// Clears the stored feature-flag store id when it points at this store, so it never refers
		// to a deleted row.
		if (Prefs.FeatureFlag.RSS_STORE_ID.getLong(session.context) == storeId) {
			Prefs.FeatureFlag.RSS_STORE_ID.put(session.context, 0L).apply();
		}

		// Delete the store settings
		if (infoId != 0) {
			ItemInfoRecord record = new ItemInfoRecord(session, deleteRecords ? this : null, infoId);
			record.delete(session);
		}

		// The store row is removed by UUID, then its per-store rows, then its sort orders for this
		// store id.
		session.resolver.delete(StoreTableHandler.storeUriByUuid(session.uuid, getTable()), null, null);
		session.resolver.delete(PerStoreTable.tableUriWithId(session.uuid, storeId), null, null);
		new SortOrderStore(session).deleteSorts(storeId, 0);
	}

	/**
	 * When the record isn't loaded and its storeId is known, only display_order is read, and
	 * loaded stays false. A record known only by UUID is loaded in full first.
	 */
	int getDisplayOrder() {
		if (!loaded && storeId == 0) {
			loadFromDatabase();
		}

		if (loaded) {
			return displayOrder;
		}

		Uri uri = StoreTableHandler.storeUriWithId(session.uuid, storeId);
		Cursor c = session.resolver.query(uri, displayOrderColumns, null, null, null);

		if (c != null) {
			if (c.moveToFirst()) {
				displayOrder = c.getInt(0);
			}

			c.close();
		}

		return displayOrder;
	}

	/**
	 * No-op while storeId is 0, which includes a UUID-only handle that has not been loaded yet.
	 */
	void setDisplayOrder(int displayOrder) {
		if (storeId == 0) {
			return;
		}

		ContentValues values = new ContentValues();
		values.put("display_order", (this.displayOrder = displayOrder));
		session.resolver.update(StoreTableHandler.storeUriWithId(session.uuid, storeId), values, null, null);
		getQueryHandler().handleCursor(new TimestampStore(this, values), null, null);
	}

	long getStoreId() {
		if (!loaded) {
			loadFromDatabase();
		}

		return storeId;
	}

	long getInfoId() {
		if (!loaded) {
			loadFromDatabase();
		}

		return infoId;
	}

	/**
	 * Sets the id of this store's ItemInfo record. Also saves the store's information to disk.
	 * 
	 * @param infoId The new ItemInfo id
	 */
	void setInfoId(long infoId) {
		if (!loaded) {
			loadFromDatabase();
		}

		if (storeId != 0) {
			if (infoId != this.infoId) {
				// Delete the existing info
				if (infoId == 0 || this.infoId != 0) {
					ItemInfoRecord record = new ItemInfoRecord(session, this, this.infoId);
					record.delete(session);
				}

				this.infoId = infoId;
			}

			saveToDatabase();
		}
	}

	boolean isJustWalking() {
		if (!loaded) {
			loadFromDatabase();
		}

		return justWalking;
	}

	boolean isJustWhenNeeded() {
		if (!loaded) {
			loadFromDatabase();
		}

		return justWhenNeeded;
	}

	boolean isLabelsInStore() {
		if (!loaded) {
			loadFromDatabase();
		}

		return labelsInStore;
	}

	/**
	 * Returns this store's location
	 * 
	 * @param substitute If a '/' character is found replaces it with this String
	 * @return This store's location
	 */
	String getLatLong(String substitute) {
		if (!loaded) {
			loadFromDatabase();
		}

		return replaceSlashes(latLong, substitute);
	}

	String getName() {
		if (!loaded) {
			loadFromDatabase();
		}

		return name;
	}

	Intent getNavigationIntent() {
		if (!loaded) {
			loadFromDatabase();
		}

		return buildNavigationIntent(latLong, notifications, address, justWalking);
	}

	String getNotifyUri() {
		if (!loaded) {
			loadFromDatabase();
		}

		return normalizeNotifyUri(notifyUri);
	}

	/**
	 * Registers only when a listener is given, the store id is known and no listener is set yet; a
	 * second call is ignored until unregisterObservers runs.
	 */
	void registerObservers(StoreChangeListener listener) {
		if (listener != null && storeId != 0 && this.listener == null) {
			this.listener = listener;
			// Watch for store changes (such as being deleted)
			storeObserver = new BackoffContentObserver() {
				@Override
				void onThrottledChange() {
					if (StoreRecord.this.listener != null) {
						if (!isStoreSaved()) {
							// The store was deleted
							StoreRecord.this.listener.onStoreStateChanged(StoreRecord.this, 4);
						} else {
							loadFromDatabase();
							// The store was updated
							StoreRecord.this.listener.onStoreStateChanged(StoreRecord.this, 1);
						}
					}
				}
			};

			Uri uri = StoreTableHandler.storeUriWithId(session.uuid, storeId);
			// Passing true also reports changes to descendant URIs.
			session.resolver.registerContentObserver(uri, true, storeObserver);

			// Watch for per-store item changes
			infoObserver = new BackoffContentObserver() {
				@Override
				void onThrottledChange() {
					// Simply let the listener know that the per-store items have changed
					if (StoreRecord.this.listener != null) {
						loadFromDatabase();
						StoreRecord.this.listener.onStoreStateChanged(StoreRecord.this, 2);
					}
				}
			};

			uri = PerStoreTable.tableUriWithId(session.uuid, storeId);
			session.resolver.registerContentObserver(uri, true, infoObserver);
		}
	}

	String searchItems(CharSequence name) {
		ItemQuery query = new ItemQuery(session.uuid, storeId, name);
		String itemNames = query.joinItemNames(session.resolver, name);
		query.close();
		return itemNames;
	}

	boolean isNotifications() {
		if (!loaded) {
			loadFromDatabase();
		}

		return notifications;
	}

	/**
	 * Sets the fields in memory; they reach the database only through setInfoId, which saves only
	 * when storeId is non-zero. Both coordinates 0 clear the location to "", otherwise it becomes
	 * "lat/long".
	 */
	void update(String name, String address, boolean notify, boolean justWalking, boolean justWhenNeeded, String notifyUri,
			double latitude, double longitude, boolean taxableDefault, boolean labelsInStore, long infoId) {
		if (!loaded) {
			loadFromDatabase();
		}

		this.name = name;
		this.address = address;
		this.taxableDefault = taxableDefault;
		this.labelsInStore = labelsInStore;
		this.notifications = notify;
		this.justWalking = justWalking;
		this.justWhenNeeded = justWhenNeeded;
		this.notifyUri = normalizeNotifyUri(notifyUri);

		if (latitude == 0 && longitude == 0) {
			latLong = "";
		} else {
			latLong = String.valueOf(latitude) + "/" + String.valueOf(longitude);
		}

		setInfoId(infoId);
	}

	/**
	 * With storeId 0 the store filter is dropped and units from every store are listed; a null
	 * cursor gives an empty list.
	 */
	List<String> getUnitItems(boolean isDistinct) {
		String selection = "item_units!=''";
		String selectionArgs[];

		if (storeId != 0) {
			selection += " AND " + ShoppingContract.qualifiedPerStoreStoreIdSelection;
			selectionArgs = new String[1];
			selectionArgs[0] = Long.toString(storeId);
		} else {
			selectionArgs = null;
		}

		Uri uri = ShoppingContract.appendQueryOptions(PerStoreTable.tableUri(session.uuid), ShoppingContract.perStoreItemJoin, null, null);
		String sortOrder = "item_units COLLATE NOCASE";
		Cursor c = session.resolver.query(uri, unitColumns, selection, selectionArgs, sortOrder);
		return c == null ? new ArrayList<String>(0) : StoreDatabases.distinctColumn(c, isDistinct);
	}

	/**
	 * A UUID-only handle is loaded first so the query runs with the real store id.
	 */
	int countMatchingItems(int flags, long labelId) {
		if (storeId == 0 && uuid != null) {
			loadFromDatabase();
		}

		int count = 0;
		ItemQuery query = new ItemQuery(session, flags, storeId, labelId, true);
		// count is 0 here, so 0 is also the value passed as the default.
		count = query.getIntOrDefault(session.resolver, 0, count);
		query.close();
		return count;
	}

	/**
	 * The two page sources differ only in their last flag, true for the first and false for the
	 * second.
	 */
	PerStoreRecords.StoreSummary createItemPager(int searchFlags) {
		return new PerStoreRecords.StoreSummary(session.context, new ItemPageSource(session, storeId, searchFlags, true),
				new ItemPageSource(session, storeId, searchFlags, false));
	}

	boolean isTaxableDefault() {
		if (!loaded) {
			loadFromDatabase();
		}

		return taxableDefault;
	}

	/**
	 * Returns this store's UUID, looking it up by id when unknown and generating and storing a
	 * random one when the row has none. A value of any length other than 36 is returned as null,
	 * e.g. storeId 0 with uuid "abc" gives null.
	 */
	@Override
	public String getTable() {
		if (uuid == null || uuid.length() != 36) {
			if (storeId != 0) {
				Uri uri = StoreTableHandler.storeUriWithId(session.uuid, storeId);
				Cursor c = session.resolver.query(uri, uuidColumns, null, null, null);

				if (c != null) {
					if (c.moveToFirst()) {
						uuid = c.getString(0);
					}

					c.close();
				}

				if (uuid == null || uuid.length() != 36) {
					ContentValues values = new ContentValues();
					values.put("UUID", uuid = UUID.randomUUID().toString());
					session.resolver.update(uri, values, null, null);
				}
			} 
		}

		if (uuid != null && uuid.length() != 36) {
			uuid = null;
		}

		return uuid;
	}

	/**
	 * Runs on a new plain thread with no completion signal, so callers cannot tell when the items
	 * have been updated.
	 */
	void setAllItemsTaxableAsync(boolean taxable) {
		if (storeId != 0) {
			new Thread(() -> setAllItemsTaxable(taxable)).start();
		}
	}

	@Override
	public String getId() {
		return "store";
	}

	/**
	 * Clearing the listener also stops any observer callback that is still running from reaching
	 * it.
	 */
	void unregisterObservers() {
		if (storeObserver != null) {
			session.resolver.unregisterContentObserver(storeObserver);
			storeObserver = null;
		}

		if (infoObserver != null) {
			session.resolver.unregisterContentObserver(infoObserver);
			infoObserver = null;
		}

		listener = null;
	}

	@Override
	public String getColumn() {
		return session.uuid;
	}

	/**
	 * Last-resort cleanup so observers are removed from the resolver when the record is collected
	 * without unregisterObservers.
	 */
	@Override
	protected void finalize() throws Throwable {
		unregisterObservers();
		super.finalize();
	}

	/**
	 * Loads the record first and folds in the hash of its info record; displayOrder and notifyUri
	 * are not part of the hash.
	 */
	@Override
	public int hashCode() {
		// Load any lazily loaded data as to not change the hash
		if (!loaded) {
			loadFromDatabase();
		}

		int infoHash = 0;

		if (infoId != 0) {
			infoHash = new ItemInfoRecord(session, this, infoId).hashCode();
		}

		return Objects.hash(storeId, uuid, infoId, infoHash, name, address, taxableDefault, labelsInStore,
				notifications, justWalking, justWhenNeeded, latLong);
	}

	/**
	 * Returns the distinct values of ShoppingContract.labelIdColumn linked to this store's
	 * per-store rows, in ItemLabelSet.SORT_ORDER, or an empty array when nothing matches.
	 */
	long[] getItemIds() {
		ArrayList<Long> ids = new ArrayList<>(30);
		Uri uri = LabelItemTable.listUri(session.uuid);
		uri = ShoppingContract.appendQueryOptions(uri, ShoppingContract.labelItemLabelJoin + 
				ShoppingContract.labelItemPerStoreJoin, null, null);
		Cursor c = session.resolver.query(uri, distinctStoreColumns, 
				ShoppingContract.qualifiedPerStoreStoreIdSelection,
				new String[] {String.valueOf(storeId)}, ItemLabelSet.SORT_ORDER);

		if (c != null) {
			if (c.moveToFirst()) {
				do {
					ids.add(c.getLong(0));
				} while (c.moveToNext());
			}

			c.close();
		}

		long[] output = new long[ids.size()];

		for (int i = 0; i < output.length; ++i) {
			output[i] = ids.get(i);
		}

		return output;
	}

	String getAddress() {
		if (!loaded) {
			loadFromDatabase();
		}

		return address;
	}

	/**
	 * Moves every item out of the named aisle by setting its aisle to null.
	 */
	void setAisle(String name) {
		updateAisle(name, null); // Clear the given aisle from this store's items
	}

	/**
	 * True when the item query returns at least one row; false for an unknown store.
	 */
	boolean hasItem(String itemSearch) {
		boolean hasItem = false;

		if (storeId != 0) {
			ItemQuery query = new ItemQuery(session.uuid, storeId, ItemQuery.COLUMNS, itemSearch);
			Cursor c = query.query(session.resolver);

			if (c != null) {
				hasItem = c.moveToFirst();
				c.close();
			}
		}

		return hasItem;
	}

	/**
	 * A null or empty target writes SQL NULL rather than an empty aisle. The UUIDs of items in
	 * fromName are read before the update, since afterwards those rows no longer match the aisle
	 * selection.
	 */
	void updateAisle(String fromName, String toName) {
		if (storeId == 0) {
			return;
		}

		ContentValues values = new ContentValues();

		if (toName != null && toName.length() != 0) {
			values.put("per_store_aisle", toName);
		} else {
			values.putNull("per_store_aisle");
		}
		// Select only the items in the given aisle
		String selectionArgs[] = {fromName};
		Uri uri = ShoppingContract.appendQueryOptions(PerStoreTable.tableUriWithId(session.uuid, storeId),
				ShoppingContract.perStoreItemJoin, null, null);
		// First find out which items we'll be updating
		Cursor c = session.resolver.query(uri, uuidColumns, ShoppingContract.perStoreAisleSelection,
				selectionArgs, null);
		getQueryHandler().handleCursor(PerStoreRecords.createForStoreItem(session, this, values), 
				null, c);
		// Now update the table
		session.resolver.update(PerStoreTable.tableUriWithId(session.uuid, storeId), values, 
				ShoppingContract.perStoreAisleSelection, selectionArgs);
	}

	/**
	 * True when the query built from storeSearch returns any row for this store.
	 */
	boolean containsStore(String storeSearch) {
		boolean rightStore = false;

		if (storeId != 0) {
			ItemQuery query = new ItemQuery(session.uuid, storeId, StoreRecord.storeIdColumns, storeSearch);
			Cursor cursor = query.query(session.resolver);

			if (cursor != null) {
				rightStore = cursor.moveToFirst();
				cursor.close();
			}
		}

		return rightStore;
	}

	List<String> getAisles(boolean isDistinct) {
		if (storeId != 0) {
			Uri uri = PerStoreTable.tableUriWithId(session.uuid, storeId);
			String selection = "per_store_aisle != ''";
			// Orders numeric aisles by value, then by text: "2", "10" and "Dairy" sort as "Dairy",
			// "2", "10", because text converts to 0 under +0 and 2 sorts before 10 numerically.
			String sortOrder = "per_store_aisle+0, per_store_aisle";
			Cursor cursor = session.resolver.query(uri, StoreRecord.aisleColumns, selection, null, sortOrder);
			return cursor == null ? new ArrayList<String>(0) : StoreDatabases.distinctColumn(cursor, isDistinct);
		} else {
			return new ArrayList<>(0);
		}
	}

	/**
	 * Calls onCommit(null) on each early exit: unknown store, null cursor or missing row. When the
	 * row exists, the cursor and callback go to handleCursorWith and this method does not call
	 * onCommit itself.
	 */
	void loadInfoAsync(AbstractCallbackAdapter callback) {
		if (storeId == 0) {
			if (callback != null) {
				callback.onCommit(null);
			}

			return;
		}

		Uri uri = StoreTableHandler.storeUriWithId(session.uuid, storeId);
		Cursor cursor = session.resolver.query(uri, null, null, null, null);

		if (cursor == null) {
			if (callback != null) {
				callback.onCommit(null);
			}

			return;
		}

		if (cursor.moveToFirst()) {
			long infoId = cursor.getLong(cursor.getColumnIndexOrThrow("info_id"));

			// The info record is refreshed only when the store has one.
			if (infoId != 0) {
				new ItemInfoRecord(session, this, infoId).refresh(session.context);
			}

			getQueryHandler().handleCursorWith(new TimestampStore(this, null),
					null, cursor, callback);
		} else {
			cursor.close();
			if (callback != null) {
				callback.onCommit(null);
			}
		}
	}

	/**
	 * Reads every per-store row of this store with its joined item data and hands the cursor to
	 * the handler.
	 */
	void loadItems() {
		Uri uri = ShoppingContract.appendQueryOptions(PerStoreTable.tableUriWithId(session.uuid, storeId),
				ShoppingContract.perStoreItemJoin, null, null);
		Cursor c = session.resolver.query(uri, fullColumns, null, null, null);

		if (c != null) {
			getQueryHandler().handleCursor(PerStoreRecords.createForStoreItem(session, StoreRecord.this, null), 
					null, c);
		}
	}

	/**
	 * Non-null only between registerObservers and unregisterObservers.
	 */
	private ContentObserver storeObserver;
	private ContentObserver infoObserver;
	private DbCoupler queryHandler;
	private StoreChangeListener listener;

	/**
	 * Receives status 1 for an updated store, 2 for changed per-store items and 4 for a deleted
	 * store.
	 */
	static interface StoreChangeListener {
		void onStoreStateChanged(StoreRecord record, int status);
	}
}
