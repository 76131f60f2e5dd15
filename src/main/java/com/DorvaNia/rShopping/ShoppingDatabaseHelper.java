/*
 * Opens a per-collection SQLite file named after the given name plus ".db" at schema version 26,
 * and brings older files forward in onUpgrade. Each past version has its own guarded block, and
 * the blocks run in ascending order. The static and private helpers do row-by-row work for those
 * blocks: appendIds builds id lists for orphan cleanup, assignUuids stamps fresh UUIDs, and
 * geocodeStores fills store coordinates on a separate thread. Some steps also read and rewrite
 * shared preferences. Stores that want notifications are collected during the upgrade, and their
 * channels are created only after every schema step has run.
 */
package com.DorvaNia.rShopping;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class ShoppingDatabaseHelper extends SQLiteOpenHelper {

	private final Context _context;
	//Database files are specific to a collection and connected to the account.
	private final String _dbName;
	/**
	 * Set by onDowngrade when the file on disk is newer than version 26; it stays false otherwise
	 * and is read only through isDowngraded.
	 */
	private boolean _downgraded;

	ShoppingDatabaseHelper(Context context, String dbName ) {
		// Schema version 26 is what makes SQLiteOpenHelper call onUpgrade for older files; the
		// last upgrade step is guarded by oldVersion < 26, and setVersion at the end also writes
		// 26.
		super( context, dbName.concat( ".db" ), null, 26 );
		_context = context;
		_dbName = dbName;
	}

	// Appends the non-zero ids of a cursor column as a comma separated list.
	private static void appendIds( StringBuilder list, Cursor cursor, int column, boolean closeCursor ) {

		// A null cursor leaves the list untouched. Example: with an empty list and column values
		// 0, 5, 7 the list becomes "5,7". Had it held "3", it becomes "3,5,7", because appendMore
		// starts true for a non-empty list and zero ids are skipped.
		if( null != cursor ) {
			if( cursor.moveToFirst() ) {

				boolean appendMore = list.length() > 0;
				do {
					long id = cursor.getLong( column );
					if( 0 != id ) {
						if( appendMore ) {
							list.append( "," );
						}
						list.append( id );
						appendMore = true;
					}
				} while( cursor.moveToNext() );
			}
			// Callers that read a second column of the same cursor pass false so it stays usable;
			// the next call's moveToFirst rewinds it.
			if( closeCursor ) {
				cursor.close();
			}
		}

	}

	private static void assignUuids( SQLiteDatabase db ) {

		// Reused for every row because each put replaces the single UUID entry; each row gets its
		// own UPDATE keyed by its id.
		final ContentValues values = new ContentValues();

		// Give every store and item a new UUID.
		final Cursor storeCursor = db.query(
				"store",
				new String[] { "store_id" },
				null, null, null, null, null );

		if( storeCursor.moveToFirst() ) {
			do {
				values.put( "UUID", UUID.randomUUID().toString() );
				final String selection = ShoppingContract.storeIdSelection;
				final String[] selectionArgs = { String.valueOf( storeCursor.getLong( 0 ) ) };
				db.update( "store", values, selection, selectionArgs );
			} while( storeCursor.moveToNext() );
		}
		storeCursor.close();

		values.clear();
		final Cursor itemCursor = db.query(
				"item",
				new String[] { "item_id" },
				null, null, null, null, null );

		if( itemCursor.moveToFirst() ) {
			do {
				values.put( "UUID", UUID.randomUUID().toString() );
				final String selection = ShoppingContract.itemIdSelection;
				final String[] selectionArgs = { String.valueOf( itemCursor.getLong( 0 ) ) };
				db.update( "item", values, selection, selectionArgs );
			} while( itemCursor.moveToNext() );
		}
		itemCursor.close();

	}

	/**
	 * Runs on its own thread after the version 19 step, so it checks that the connection is still
	 * open before querying. For each store with a non-empty address it asks the Geocoder for one
	 * match. When one is found, it turns notifications on and stores the coordinates as
	 * "latitude/longitude", e.g. "47.6/-122.3". A store whose lookup throws IOException or returns
	 * nothing is left unchanged.
	 */
	private void geocodeStores( SQLiteDatabase db ) {

		if( !db.isOpen() ) {
			return;
		}

		final String selection = "store_address" + " IS NOT NULL";
		final String[] selectionArgs = null;
		final Cursor storeCursor = db.query(
				"store",
				new String[] { "store_address", "store_id" },
				selection, selectionArgs, null, null, null );

		if( storeCursor.moveToFirst() ) {

			final ContentValues values = new ContentValues();
			final Geocoder geocoder = new Geocoder( _context );
			do {
				final String addrString = storeCursor.getString( 0 );
				if( null == addrString || addrString.length() == 0 ) {
					// In a do-while, continue still evaluates moveToNext, so an empty address
					// skips just that store.
					continue;
				}
				try {
					final List<Address> latlong = geocoder.getFromLocationName( addrString, 1 );
					if( null != latlong && latlong.size() > 0 ) {
						values.clear();
						values.put( "notifications", "1" );
						values.put( "latlong", latlong.get( 0 ).getLatitude() + "/" + latlong.get( 0 ).getLongitude() );
						final String storeSelection = ShoppingContract.storeIdSelection;
						final String[] storeSelectionArgs = { Long.toString( storeCursor.getLong( 1 ) ) };
						db.update( "store", values, storeSelection, storeSelectionArgs );
					}
				} catch( final IOException e ) {
					;
				}
			} while( storeCursor.moveToNext() );
		}
		storeCursor.close();

	}

	@Override
	public void onCreate( final SQLiteDatabase db ) {
		;
	}

	@Override
	public void onDowngrade( final SQLiteDatabase db, final int oldVersion, final int newVersion ) {

		// Overriding this replaces SQLiteOpenHelper's default, which throws on a downgrade; the
		// file is opened as it is and only this flag records the event.
		_downgraded = true;
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int __ ) {

		// Each block runs when the old version is below its threshold, in source order. A file at
		// version 5 runs the steps for 6, 7, 11, 12, 17, 18, 19, 20, 22, 23, 24, 25 and 26.
		// Several ALTER TABLE statements are wrapped so that an SQLiteException, such as one from
		// a column that already exists, does not stop the later steps.
		if( oldVersion < 2 ) {
			final String addTaxable = "ALTER TABLE " + "item" + " ADD COLUMN " + "item_taxable" + " INTEGER";
			try {
				db.execSQL( addTaxable );
			} catch( final SQLiteException justTryIt ) {
				;
			}
		}

		if( oldVersion < 3 ) {
			final String addIcon = "ALTER TABLE " + "info" + " ADD COLUMN " + "info_icon" + " TEXT";
			try {
				// The image clear and the preference copy share this try, so when adding the
				// column fails they are skipped too.
				db.execSQL( addIcon );

				// Clear the existing image data.
				final String clearImage = "UPDATE " + "info" + " SET info_image=\"\"";
				db.execSQL( clearImage );

				// Carry the old edit setting over to the new one.
				final boolean selectToEdit = Prefs.FeatureFlag._RSS_ITEM_SELECT_TO_EDIT.isEnabled( _context );
				Prefs.FeatureFlag.RSS_ITEM_TOUCH_TO_EDIT.put( _context, selectToEdit ).apply();

			} catch( final SQLiteException justTryIt ) {
				;
			}
		}

		if( oldVersion < 4 ) {
			// Rewrites each price as a plain number: only digits are kept and the locale decimal
			// separator becomes '.'. If the formatted text were "$1,234.50" with '.' as separator,
			// the stored value is "1234.50". Zero or negative amounts are stored as an empty
			// string instead.
			final Cursor cursor = db.query( "per_store", new String[] { "_ROWID_", "per_store_price" }, null, null, null, null, null, null );
			if( cursor.getCount() > 0 ) {
				cursor.moveToFirst();

				do {
					// Rows whose price is NULL are left as they are.
					if( null != cursor.getString( 1 ) ) {
						final float amount = cursor.getFloat( 1 );
						final Amount dollars = new Amount( amount );
						final ContentValues values = new ContentValues( 1 );
						// Use the localized currency format to strip out display
						// symbols, then store what's left.
						final String display = dollars.formatCurrency( _context );
						final StringBuilder number = new StringBuilder();
						final char decimal = Amount.getDecimalSeparator( _context );
						for( int i = 0; i < display.length(); ++i ) {
							final char c = display.charAt( i );
							if( Character.isDigit( c ) ) {
								number.append( c );
							} else if( decimal == c ) {
								number.append( '.' );
							}
						}
						if( 0 < amount ) {
							values.put( "per_store_price", number.toString() );
						} else {
							values.put( "per_store_price", "" );
						}
						db.update( "per_store", values, "_ROWID_=" + cursor.getInt( 0 ), null );
					}
				} while( cursor.moveToNext() );
			}
			cursor.close();

		}

		if( oldVersion < 5 ) {
			final String addColumn = "ALTER TABLE "
					+ "per_store"
					+ " ADD COLUMN "
					+ "per_store_priority"
					+ " INTEGER";
			try {
				db.execSQL( addColumn );
			} catch( final SQLiteException quietly ) {
				;
			}
		}

		if( oldVersion < 6 ) {
			try {
				final String addQuantity2 = "ALTER TABLE " + "item" + " ADD COLUMN " + "item_quantity2" + " TEXT";
				db.execSQL( addQuantity2 );
				// The copy must run before the blanking update, or the old quantities would be
				// lost.
				final String copyQuantity = "UPDATE " + "item" + " SET " + "item_quantity2" + "=item_quantity";
				db.execSQL( copyQuantity );
				final String voidQuantity = "UPDATE " + "item" + " SET item_quantity=''";
				db.execSQL( voidQuantity );
			} catch( final SQLiteException justTryIt ) {
				;
			}
		}

		if( oldVersion < 7 ) {
			try {
				// Everything in this try stops at the first failing statement; the preference
				// change and UUID assignment below run either way.
				final String createLabel = "CREATE TABLE " + "label" + " ("
						+ "label_id" + " INTEGER PRIMARY KEY,"
						+ "UUID" + " TEXT,"
						+ "label_name" + " TEXT,"
						+ "info_id" + " INTEGER"
						+ ");";
				db.execSQL( createLabel );

				final String createLabelItem = "CREATE TABLE " +
						"label_item" + " ("
						+ "item_id" + " INTEGER,"
						+ "label_id" + " INTEGER"
						+ ");";
				db.execSQL( createLabelItem );
				final String createWidget = "CREATE TABLE " + "Widget" + " ("
						+ "widget_id" + " INTEGER,"
						+ "display_order" + " INTEGER,"
						+ "UUID" + " TEXT"
						+ ");";
				db.execSQL( createWidget );

				final String addAddress = "ALTER TABLE " + "store" + " ADD COLUMN " + "store_address" + " TEXT;";
				db.execSQL( addAddress );
				final String addTaxable = "ALTER TABLE " + "store" + " ADD COLUMN " + "taxable_default" + " INTEGER;";
				db.execSQL( addTaxable );
				final String addLabels = "ALTER TABLE " + "store" + " ADD COLUMN " + "labels" + " INTEGER;";
				db.execSQL( addLabels );
				final String addLabelsInStore = "ALTER TABLE " + "store" + " ADD COLUMN " + "labels_in_store" + " INTEGER;";
				db.execSQL( addLabelsInStore );
				final String addStoreUuid = "ALTER TABLE " + "store" + " ADD COLUMN " + "UUID" + " TEXT;";
				db.execSQL( addStoreUuid );
				final String addItemUuid = "ALTER TABLE " + "item" + " ADD COLUMN " + "UUID" + " TEXT;";
				db.execSQL( addItemUuid );
				final String initLabelData = "UPDATE " + "store" + " SET "
						+ "labels" + "=1, "
						+ "labels_in_store" + "=1";
				db.execSQL( initLabelData );

			} catch( final SQLiteException justTryIt ) {
				;
			}
			final Prefs.FeatureFlag rssNewItems = Prefs.FeatureFlag.RSS_NEW_ITEMS;
			// A stored RSS_NEW_ITEMS value of 2 is rewritten as 1; any other value is kept.
			if( rssNewItems.getInt( _context ) == 2 ) {
				rssNewItems.put( _context, String.valueOf( 1 ) ).apply();
			}

			final SQLiteDatabase _db = db;
			// run() is called rather than start(), so assignUuids executes on the upgrade's own
			// thread and finishes before the later steps, such as the version 25 one, read UUIDs.
			new Thread( () -> assignUuids( _db ) ).run();
		}

		if( oldVersion < 11 ) {
			// Give items without a UUID a new one.
			final String[] columns = { "item_id", "UUID" };
			String selection = null;
			String[] selectionArgs = null;
			final String groupBy = null;
			final String having = null;
			final String orderBy = null;
			final Cursor itemCursor = db.query(
					"item",
					columns,
					selection,
					selectionArgs,
					groupBy,
					having,
					orderBy );
			if( itemCursor.moveToFirst() ) {
				final ContentValues values = new ContentValues();
				do {
					String uuid = itemCursor.getString( 1 );
					if( null == uuid || uuid.length() == 0 ) {
						final long id = itemCursor.getLong( 0 );
						values.put( "UUID", UUID.randomUUID().toString() );
						selection = ShoppingContract.itemIdSelection;
						selectionArgs = new String[] { String.valueOf( id ) };
						db.update( "item", values, selection, selectionArgs );
					}
				} while( itemCursor.moveToNext() );
			}
			itemCursor.close();
		}

		if( oldVersion < 12 ) {
			// Holds three sort-key and descending-flag pairs per sort id and store.
			final String createSort = "CREATE TABLE " + "sort_config" + " ("
					+ "sort_id" + " INTEGER,"
					+ "sort_store" + " INTEGER,"
					+ "sort_0" + " INTEGER,"
					+ "desc_0" + " INTEGER,"
					+ "sort_1" + " INTEGER,"
					+ "desc_1" + " INTEGER,"
					+ "sort_2" + " INTEGER,"
					+ "desc_2" + " INTEGER"
					+ ");";
			db.execSQL( createSort );
		}

		if( oldVersion < 17 ) {
			// Fill in missing priorities.
			final String setPriority = "UPDATE " + "per_store" + " SET " + "per_store_priority" + "=0 WHERE "
					+ "per_store_priority" + " IS NULL";
			db.execSQL( setPriority );
		}

		if( oldVersion < 18 ) {
			final String setState = "UPDATE " + "item" + " SET " + "item_state" + "=0 WHERE "
					+ "item_state" + " IS NULL";
			db.execSQL( setState );
		}

		if( oldVersion < 19 ) {
			final String addGeofence = "ALTER TABLE " + "store" + " ADD COLUMN " + "notifications" + " INTEGER";
			db.execSQL( addGeofence );
			final String addLatLong = "ALTER TABLE " + "store" + " ADD COLUMN " + "latlong" + " TEXT";
			db.execSQL( addLatLong );

			if( Geocoder.isPresent() ) {
				final SQLiteDatabase _db = db;
				// started here, so onUpgrade does not wait for the lookups; without a Geocoder the
				// new notifications and latlong columns stay NULL.
				new Thread( () -> geocodeStores( _db ) ).start();
			}
		}

		// This check is <= 20, so it also runs for files already at version 20.
		if( oldVersion <= 20 ) {
			try {
				final String addStoreName = "ALTER TABLE " + "item" + " ADD COLUMN " + "item_group" + " TEXT";
				db.execSQL( addStoreName );
			} catch( final SQLiteException justTryIt ) {
				;
			}
		}

		if( oldVersion < 22 ) {
			// Items without a per-store row get one for the store that is
			// first in descending display order.

			final String selection = ShoppingContract.perStoreStoreIdColumn + " IS NULL";
			final String[] selectionArgs = null;
			final String[] columns = { ShoppingContract.itemIdColumn };
			final String groupBy = null;
			final String having = null;
			final String orderBy = null;
			final Cursor items = db.query( "item" + ShoppingContract.itemPerStoreJoin, columns, selection, selectionArgs, groupBy, having, orderBy );
			if( null != items ) {

				if( items.moveToFirst() ) {
					// Falls back to store id 1 when the store table has no rows; otherwise the
					// store with the highest display_order is used.
					long storeId = 1;
					final String[] storeColumns = { "store_id" };
					final String storeSelection = null;
					final String[] storeSelectionArgs = null;
					final String storeGroupBy = null;
					final String storeHaving = null;
					final String storeOrderBy = "display_order" + " desc";
					final Cursor orders = db.query( "store", storeColumns, storeSelection, storeSelectionArgs, storeGroupBy, storeHaving, storeOrderBy );
					if( null != orders ) {
						if( orders.moveToFirst() ) {
							storeId = orders.getLong( 0 );
						}
						orders.close();
					}

					// store_id stays fixed in values while item_id is replaced on each pass, so
					// every listed item gets one row for the same store.
					final ContentValues values = new ContentValues();
					values.put( "store_id", storeId );
					do {
						values.put( "item_id", items.getLong( 0 ) );
						db.insert( "per_store", null, values );
					} while( items.moveToNext() );

				}
				items.close();
			}

		}

		if( oldVersion < 23 ) {
			// rtrim drops trailing spaces, e.g. "Aisle 3  " becomes "Aisle 3".
			final String forItems = "UPDATE " + "per_store" + " SET " + "per_store_aisle" + "=rtrim(" + "per_store_aisle" + ")";
			db.execSQL( forItems );
		}

		if( oldVersion < 24 ) {
			final String referencePosition = "UPDATE " + "item" + " SET " + "item_units" + "=rtrim(" + "item_units" + ")";
			db.execSQL( referencePosition );
		}

		// Filled in the version 25 step as parallel lists, one entry per store with notifications
		// on, and read only after setVersion.
		final ArrayList<String> uuidsForStores = new ArrayList<>( 0 );
		final ArrayList<String> collectionsWithStores = new ArrayList<>( 0 );
		if( oldVersion < 25 ) {
			try {
				final String addNoWalking = "ALTER TABLE " + "store" + " ADD COLUMN " + "just_walking" + " INTEGER";
				db.execSQL( addNoWalking );
			} catch( final SQLiteException quietly ) {
				;
			}
			try {
				final String addAutoNeeded = "ALTER TABLE " + "store" + " ADD COLUMN " + "just_when_needed" + " INTEGER";
				db.execSQL( addAutoNeeded );
			} catch( final SQLiteException quietly ) {
				;
			}
			try {
				final String addNotifyUri = "ALTER TABLE " + "store" + " ADD COLUMN " + "notify_uri" + " TEXT";
				db.execSQL( addNotifyUri );
			} catch( final SQLiteException quietly ) {
				;
			}

			// Move the per-store notification settings from the preferences into the store table.
			final String cursor[] = new String[] { "UUID", "notifications" };
			final Cursor storeCursor = db.query( "store", cursor, null, null, null, null, null );
			if( null != storeCursor ) {
				if( storeCursor.moveToFirst() ) {
					final SharedPreferences notifications = Prefs.getPrefs( _context, true );
					final ContentValues values = new ContentValues();
					do {
						final String uuid = storeCursor.getString( 0 );
						final boolean wantsGeofence = storeCursor.getInt( 1 ) != 0;

						// Keys are a fixed prefix joined to the store UUID; missing flags read as
						// false, and a missing or empty sound URI becomes "Silent".
						boolean value = notifications.getBoolean( "OnlyWhenClose".concat( uuid ), false );
						values.put( "just_walking", Integer.valueOf( value ? 1 : 0 ) );

						value = notifications.getBoolean( "OnlyWhenNeedItems".concat( uuid ), false );
						values.put( "just_when_needed", Integer.valueOf( value ? 1 : 0 ) );

						String uri;
						uri = notifications.getString( "SoundURI".concat( uuid ), "Silent" );
						if( uri.length() <= 0 ) {
							uri = "Silent";
						}
						values.put( "notify_uri", uri );

						db.update( "store",
								values,
								ShoppingContract.uuidSelection,
								new String[] { uuid } );

						// Stores with a non-zero notifications column are remembered so that a
						// channel is created for them after the upgrade.
						if( wantsGeofence ) {
							collectionsWithStores.add( _dbName );
							uuidsForStores.add( uuid );
						}

					} while( storeCursor.moveToNext() );
				}
				storeCursor.close();
			}
		}

		if( oldVersion < 26 ) {
			// Delete per-store, label-item and info rows that are no longer referenced.

			final StringBuilder itemIds = new StringBuilder( 3000 );
			final StringBuilder infoIds = new StringBuilder( 3000 );

			final String[] itemColumns = { "item_id", "info_id" };
			final Cursor itemCursor = db.query(
					"item",
					itemColumns,
					null, null, null, null, null );
			// The item cursor is read twice: first for item ids with the cursor left open, then
			// for info ids, which closes it.
			appendIds( itemIds, itemCursor, 0, false );
			appendIds( infoIds, itemCursor, 1, true );

			// With no items the clause is empty, which deletes every per_store and label_item row.
			// Otherwise only rows for items outside the list, e.g. item_id NOT IN (4,9), are
			// removed.
			final String orphans1 = itemIds.length() == 0 ? "" : "item_id" + " NOT IN (" + itemIds.toString() + ")";

			db.delete( "per_store", orphans1, null );
			db.delete( "label_item", orphans1, null );

			final String[] storeColumns = new String[] { "info_id" };
			Cursor cursor = db.query( "store", storeColumns, null, null, null, null, null );
			appendIds( infoIds, cursor, 0, true );

			final String[] labelColumns = storeColumns;
			cursor = db.query( "label", labelColumns, null, null, null, null, null );
			appendIds( infoIds, cursor, 0, true );

			// infoIds gathers the info ids that items, stores and labels point to; info rows
			// outside that set are deleted, and all of them when none are referenced.
			if( infoIds.length() == 0 ) {
				db.delete( "info", "", null );
			} else {
				db.delete( "info", "info_id" + " NOT IN (" + infoIds.toString() + ")", null );
			}

		}

		// The version is written only while the connection is still open.
		if( db.isOpen() ) {
			db.setVersion( 26 );
		}

		// Set up the store notifications once the upgrade is done.
		for( int i = 0; i < uuidsForStores.size(); ++i ) {
			// Each pass pairs the collection name with a store UUID collected in the version 25
			// step, after the store rows already hold their new notification columns.
			StoreNotifier.createChannel( _context, collectionsWithStores.get( i ), uuidsForStores.get( i ) );
		}

	}

	/**
	 * True once onDowngrade has run for this helper instance.
	 */
	boolean isDowngraded() {
		return _downgraded;
	}

}
