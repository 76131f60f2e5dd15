/*
 * Keeps item entries keyed by item id for one store of one collection. Each entry has a checked
 * flag and, when a store id above -1 is given, that store's price, aisle and priority. The session
 * constructor builds the entries from a query through the content resolver, marking those whose id
 * appears in selectedIds. Callers then toggle flags and edit per-store values by id, and read back
 * the checked ids. As a Parcelable it writes the collection name, store id, store name and every
 * entry, with per-store values only when the store id is above -1.
 */
package com.DorvaNia.rShopping;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

class StoreItemList implements android.os.Parcelable {

	private final String _databaseName;
	private final String _storeName;
	private final long   _storeId;
	/**
	 * Keys are item ids cast to int and values are ItemStoreEntry objects; append replaces the
	 * entry when the key is already present.
	 */
	private SparseArray _itemsById;

	public StoreItemList( DatabaseSession session, long[] selectedIds, final long storeId ) {

		// The initial capacity comes from the store count; the array grows as entries are
		// appended.
		_itemsById = new SparseArray( (int)StoreRecord.countStores( session ) );
		_storeId = storeId;
		_databaseName = session.uuid;

		_storeName = new ShoppingItem( session, storeId, 0 ).getTable();

		ItemPageSource cursor = new ItemPageSource( session.uuid, null, ItemPageSource.LOOKUP_COLUMNS );
		Cursor result = cursor.query( session.resolver );
		if( null != result ) {

			if( result.moveToFirst() ) {
				final int storeColumn = result.getColumnIndexOrThrow( "store_id" );
				final int storeUuidColumn = result.getColumnIndexOrThrow( "UUID" );
				do {

					// The item id is read from the store_id column of the lookup query.
					final long itemId = result.getLong( storeColumn );
					final String uuid = result.getString( storeUuidColumn );

					boolean checked = false;
					// A linear scan over selectedIds; a null array leaves every entry unchecked.
					if( null != selectedIds ) {
						for( long selectedId : selectedIds ) {
							if( selectedId == itemId ) {
								checked = true;
								break;
							}
						}
					}
					float price = 0;
					String aisle = null;
					int priority = 0;
					// Per-store values are loaded only for checked items with a store id above -1;
					// the others keep 0, null and 0.
					if( storeId > -1 && checked ) {
						final ShoppingItem item = new ShoppingItem( session, storeId, itemId );
						price = item.getPrice();
						aisle = item.getAisle();
						priority = item.getPriority();
					}
					final ItemStoreEntry item = new ItemStoreEntry( itemId, uuid, checked, price, aisle, priority );
					_itemsById.append( (int)itemId, item );

				} while( result.moveToNext() );
			}
			result.close();
		}
	}

	StoreItemList( long storeId, String table, String dbName, ItemStoreEntry[] items ) {
		_storeId = storeId;
		_storeName = table;
		_databaseName = dbName;
		_itemsById = new SparseArray( items.length );
		for( ItemStoreEntry item : items ) {
			_itemsById.append( (int)item.id, item );
		}

	}

	public static final Parcelable.Creator<StoreItemList> CREATOR =
			new Parcelable.Creator<StoreItemList>() {

		@Override
		public StoreItemList createFromParcel( Parcel in ) {

			String name = in.readString();
			long storeId = in.readLong();
			String storeName = in.readString();
			final int count = in.readInt();

			final ItemStoreEntry[] items = new ItemStoreEntry[count];
			for( int i = 0; i < count; ++i ) {

				long itemId = in.readLong();
				String itemName = in.readString();
				boolean checked = in.readInt() == 1;
				float price = 0;
				String aisle = null;
				int priority = 0;
				// Per-store fields are read only when the store id is above -1, the same condition
				// writeToParcel uses when writing them.
				if( storeId > -1 ) {
					price = in.readFloat();
					aisle = in.readString();
					priority = in.readInt();
				}
				items[i] = new ItemStoreEntry( itemId, itemName, checked, price, aisle, priority );
			}

			return new StoreItemList( storeId, storeName, name, items );
		}

		@Override
		public StoreItemList[] newArray( int size ) {
			return new StoreItemList[size];
		}
	};

	/**
	 * Returns null when no entry has this id.
	 */
	ItemStoreEntry getItem( final long itemId ) {
		try {
			return (ItemStoreEntry)_itemsById.get( (int)itemId );
		} catch( final NullPointerException e ) {
			return null;
		}
	}

	public ItemStoreEntry[] getItems( ) {
		final int count = _itemsById.size();
		ItemStoreEntry[] items = new ItemStoreEntry[count];
		for( int i = 0; i < count; ++i ) {
			items[i] = (ItemStoreEntry)_itemsById.valueAt( i );
		}
		return items;
	}

	void updateItem( long itemId, float price, String aisle, int priority ) {
		ItemStoreEntry item = (ItemStoreEntry)_itemsById.get( (int)itemId );
		if( null != item ) {
			item.price = price;
			item.aisle = aisle;
			item.priority = priority;
		}

	}

	@Override
	public int describeContents() {
		return 0;
	}

	void setItemChecked(final long itemId, final boolean checked ) {
		ItemStoreEntry item = (ItemStoreEntry)_itemsById.get( (int)itemId );
		if( null != item ) {
			item.checked = checked;
		}
	}

	public boolean isItemChecked( final long itemId ) {
		ItemStoreEntry item = (ItemStoreEntry)_itemsById.get( (int)itemId );
		return (null != item) ? item.checked : false;
	}

	/**
	 * Collects checked ids in key order. With none checked it returns a one-element array holding
	 * exemptItemId, or null when that id is 0; for example, nothing checked and exemptItemId 12
	 * gives {12}.
	 */
	long[] getCheckedIds( final long exemptItemId ) {
		SparseArray checkedIds = new SparseArray( _itemsById.size() );
		for( int i = 0, w = 0; i < _itemsById.size(); ++i ) {
			ItemStoreEntry item = (ItemStoreEntry)_itemsById.valueAt( i );
			if( item.checked ) {
				checkedIds.append( w++, item.id );
			}
		}
		// With nothing checked, fall back to the given id, if any.
		long[] ids = checkedIds.size() == 0 ? (exemptItemId != 0 ? new long[] { exemptItemId } : null)
				: new long[checkedIds.size()];
		for( int i = 0; i < checkedIds.size(); ++i ) {
			ids[i] = (Long)checkedIds.valueAt( i );
		}
		return ids;
	}

	/**
	 * An item id of 0 is ignored; the new entry carries no per-store values.
	 */
	public void addItem( long itemId, String itemName, boolean checked ) {
		if( 0 != itemId ) {
			final ItemStoreEntry item = new ItemStoreEntry( itemId, itemName, checked );
			_itemsById.append( (int)itemId, item );
		}
	}

	@Override
	public void writeToParcel( Parcel out, int flags ) {
		out.writeString( _databaseName );
		out.writeLong( _storeId );
		out.writeString( _storeName );
		out.writeInt( _itemsById.size() );
		for( int i = 0; i < _itemsById.size(); ++i ) {
			final ItemStoreEntry item = (ItemStoreEntry)_itemsById.valueAt( i );
			out.writeLong( item.id );
			out.writeString( item.name );
			out.writeByte( (byte)(item.checked ? 1 : 0) );
			if( _storeId > -1 ) {
				out.writeFloat( item.price );
				out.writeString( item.aisle );
				out.writeInt( item.priority );
			}
		}
	}
}
