/*
 * Holds every store, with whether it is chosen for a list, plus the price, units and priority of
 * chosen stores, and carries this state across a Parcel. The database constructor loads all stores
 * and marks those listed in storeIds. Callers then change choices with setStoreChecked and
 * setStoreDetails, and read results through getCheckedStoreIds or getStores. Records live in a
 * SparseArray keyed by the store id cast to int, so positional iteration follows ascending key
 * order.
 */
package com.DorvaNia.rShopping;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

class StoresChooseStores implements Parcelable
{
   private final String owner;
   private final long listId;
   private final String listName;
   private SparseArray< StoreRecord > stores;

   public StoresChooseStores( ListContext context, long[] storeIds, long listId )
   {
      // The array is presized to the store count.
      stores = new SparseArray< StoreRecord >( (int)ListSizes.storeCount( context ) );
      this.listId = listId;
      owner = context.owner;
      listName = new ItemStoreInfo( context, listId, 0L ).getName();
      DBRSStore dbrsStore = new DBRSStore( context.owner, null, DBRSStore.storeProjection );
      Cursor cursor = dbrsStore.query( context.db );
      if ( cursor != null )
      {
         if ( cursor.moveToFirst() )
         {
            int columnIdxId = cursor.getColumnIndexOrThrow
               (
                  "store_id"
               );
            int columnIdxUUID = cursor.getColumnIndexOrThrow
            (
               "UUID"
            );
            int idx = 0;
            do
            {
               long storeId = cursor.getLong( columnIdxId );
               boolean checked = false;
               // Each store id is checked by a linear scan of storeIds; a null storeIds leaves
               // every store unchecked.
               if ( storeIds != null )
                  for ( idx = 0; idx < storeIds.length; ++idx )
                     if ( storeIds[ idx ] == storeId )
                     {
                        checked = true;
                        break;
                     }
               float price = 0;
               String units = null;
               int priority = 0;
               // Details are loaded only for checked stores, and only when listId is 0 or more.
               // Other stores keep 0, null and 0.
               if ( ( listId > -1 ) && checked )
               {
                  ItemStoreInfo itemStoreInfo = new ItemStoreInfo( context, listId, storeId );
                  price = itemStoreInfo.getPrice();
                  units = itemStoreInfo.getUnits();
                  priority = itemStoreInfo.getPriority();
               }
               stores.append
               (
                  (int)storeId,
                  new StoreRecord( storeId, cursor.getString( columnIdxUUID ), checked, price, units, priority )
               );
            } while ( cursor.moveToNext() );
         }
         cursor.close();
      }
   }

   /**
    * Rebuilds the records in array order. SparseArray.append is cheapest when keys arrive
    * ascending, as they do from getStores or from a parcel this class wrote.
    */
   StoresChooseStores( long listId, String listName, String owner, StoreRecord[] storeData )
   {
      this.listId = listId;
      this.listName = listName;
      this.owner = owner;
      stores = new SparseArray< StoreRecord >( storeData.length );
      for ( StoreRecord rs : storeData )
         stores.append( (int)rs.id, rs );
   }

   void setStoreChecked( long storeId, boolean checked )
   {
      StoreRecord storeRecord = stores.get( (int)storeId );
      // Ids with no record are ignored.
      if ( storeRecord != null ) storeRecord.checked = checked;
   }

   public boolean isStoreChecked( long storeId )
   {
      StoreRecord storeRecord = stores.get( (int)storeId );
      if ( storeRecord != null )
         return storeRecord.checked;
      return false;
   }

   /**
    * Collects checked ids in ascending key order. For example, with stores 3, 5 and 7 and only 3
    * and 7 checked, the result is {3, 7}. With none checked, the result is {5} when primaryStoreId
    * is 5, and null when it is 0.
    */
   long[] getCheckedStoreIds( long primaryStoreId )
   {
      SparseArray< Long > storeIds
         = new SparseArray< Long >( stores.size() );
      int idx = 0;
      for ( int position = 0; position < stores.size(); ++position )
      {
         StoreRecord storeRecord = stores.valueAt( position );
         if ( storeRecord.checked )
            storeIds.append( idx++, storeRecord.id );
      }
      if ( storeIds.size() == 0 )
      {
         if ( primaryStoreId != 0 )
            return new long[] { primaryStoreId };
         else return null;
      }
      else
      {
         long[] ids = new long[ storeIds.size() ];
         for ( idx = 0; idx < storeIds.size(); ++idx )
            ids[ idx ] = storeIds.valueAt( idx );
         return ids;
      }
   }

   StoreRecord getStore( long storeId )
   {
      // Returns null for an id with no record.
      try
      {
         return stores.get( (int)storeId );
      }
      catch ( NullPointerException npe )
      {
         return null;
      }
   }

   void setStoreDetails( long storeId, float price, String units, int priority )
   {
      StoreRecord storeRecord = stores.get( (int)storeId );
      if ( storeRecord != null )
      {
         storeRecord.price = price;
         storeRecord.units = units;
         storeRecord.priority = priority;
      }
   }

   public void addStore( long storeId, String uuid, boolean checked )
   {
      // A store id of 0 is never added.
      if ( storeId != 0 )
         stores.append( (int)storeId, new StoreRecord( storeId, uuid, checked ) );
   }

   /**
    * Records come out in ascending id order and are the same objects held here, so changing them
    * changes this object.
    */
   public StoreRecord[] getStores()
   {
      StoreRecord[] storeData = new StoreRecord[ stores.size() ];
      for ( int idx = 0; idx < storeData.length; ++idx )
         storeData[ idx ] = stores.valueAt( idx );
      return storeData;
   }

   @Override
   public int describeContents() { return 0; }

   @Override
   public void writeToParcel( Parcel dest, int flags )
   {
      // Writes the owner, listId and listName, then a count and each record in turn. Price, units
      // and priority are included only when listId is 0 or more, and CREATOR applies the same
      // test, so both sides must keep it identical.
      dest.writeString( owner );
      dest.writeLong( listId );
      dest.writeString( listName );
      dest.writeInt( stores.size() );
      for ( int idx = 0; idx < stores.size(); ++idx )
      {
         StoreRecord storeRecord = stores.valueAt( idx );
         dest.writeLong( storeRecord.id );
         dest.writeString( storeRecord.uuid );
         dest.writeByte
         (
            ( storeRecord.checked ) ? (byte)1 : (byte)0
         );
         if ( listId > -1 )
         {
            dest.writeFloat( storeRecord.price );
            dest.writeString( storeRecord.units );
            dest.writeInt( storeRecord.priority );
         }
      }
   }

   public static final Parcelable.Creator< StoresChooseStores > CREATOR
      = new Parcelable.Creator< StoresChooseStores >()
      {
         @Override
         public StoresChooseStores createFromParcel( Parcel in )
         {
            // Reads in the writer's order, and uses the listId just read to decide whether each
            // record carries price, units and priority.
            String owner = in.readString();
            long listId = in.readLong();
            String listName = in.readString();
            int size = in.readInt();
            StoreRecord[] storeData = new StoreRecord[ size ];
            for ( int idx = 0; idx < size; ++idx )
            {
               long storeId = in.readLong();
               String uuid = in.readString();
               boolean checked
                  = ( in.readInt() == 1 );
               float price = 0;
               String units = null;
               int priority = 0;
               if ( listId > -1 )
               {
                  price = in.readFloat();
                  units = in.readString();
                  priority = in.readInt();
               }
               storeData[ idx ] = new StoreRecord( storeId, uuid, checked, price, units, priority );
            }
            return new StoresChooseStores( listId, listName, owner, storeData );
         }

         @Override
         public StoresChooseStores[] newArray( int size ) { return null; }
      };
}
