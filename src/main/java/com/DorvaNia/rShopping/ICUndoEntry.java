/*
 * Records one undoable change to an item field, with entryType deciding which fields carry data
 * and how the entry is parceled. The constructors set the type from the argument shapes, and
 * several of them fix it without taking one. writeToParcel and the private Parcel constructor must
 * stay in step. Both handle the type ordinal first, then the entry id, then a store id only for
 * types declared after _ICUET_WITH_STORE_ID, then the payload for that type. Text payloads are
 * prefixed with a length or -1, and -1 stands for null.
 */
package com.DorvaNia.rShopping;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ICUndoEntry implements Parcelable
{
   /**
    * Only the ordinal of a constant is written to a parcel, so inserting or reordering constants
    * changes how parcels written earlier are read back.
    */
   enum EntryType
   {
      ICUET_NAME,
      ICUET_STATE_COUPON,
      ICUET_COUPON,
      ICUET_TAXABLE,
      ICUET_LABELS,
      ICUET_QUANTITY,
      ICUET_UNITS,
      ICUET_GROUP,
      ICUET_NOTE,
      ICUET_CODES,
      ICUET_QUANTITY_UNITS,
      /**
       * Each type after this one also carries a store id
       */
      _ICUET_WITH_STORE_ID,
      ICUET_PRICE,
      ICUET_PRICE_UNITS,
      ICUET_PRICE_QUANTITY,
      ICUET_PRICE_QUANTITY_UNITS,
      ICUET_AISLE,
      ICUET_PRIORITIES
   }

   final EntryType entryType;
   final long entryId;
   /**
    * Stays 0 for types up to the marker, and the parcel constructor sets it to 0 explicitly for
    * those.
    */
   long storeId;
   /**
    * Holds name, note, group, codes, units or aisle text, or the units part of the price and
    * quantity types; null means no text.
    */
   String text;
   float price;
   double quantity;
   /**
    * firstValue and secondValue are used only by ICUET_STATE_COUPON entries.
    */
   int firstValue;
   int secondValue;
   /**
    * Used by ICUET_STATE_COUPON, ICUET_COUPON and ICUET_TAXABLE entries.
    */
   boolean flag;
   String[] labels;
   Map<Long, Integer> priorities;

   ICUndoEntry( long id, int value, int value2, boolean flag )
   {
      entryId = id;
      entryType = EntryType.ICUET_STATE_COUPON;
      this.firstValue = value;
      this.secondValue = value2;
      this.flag = flag;
   }

   /**
    * The type is taken as given, and only the flag is filled. The caller should pass a type whose
    * parcel payload is just the flag, such as ICUET_COUPON or ICUET_TAXABLE.
    */
   ICUndoEntry( EntryType type, long id, boolean flag )
   {
      entryId = id;
      entryType = type;
      this.flag = flag;
   }

   /**
    * The four price constructors pick the type from the arguments given: price alone, price with
    * quantity, price with units, or price with both.
    */
   ICUndoEntry( long id, long storeId, float price )
   {
      entryType = EntryType.ICUET_PRICE;
      entryId = id;
      this.storeId = storeId;
      this.price = price;
   }

   ICUndoEntry( long id, long storeId, float price, double quantity )
   {
      entryType = EntryType.ICUET_PRICE_QUANTITY;
      entryId = id;
      this.storeId = storeId;
      this.price = price;
      this.quantity = quantity;
   }

   ICUndoEntry( long id, long storeId, float price, String units )
   {
      entryType = EntryType.ICUET_PRICE_UNITS;
      entryId = id;
      this.storeId = storeId;
      this.price = price;
      text = units;
   }

   ICUndoEntry( long id, long storeId, float price, double quantity, String units )
   {
      entryType = EntryType.ICUET_PRICE_QUANTITY_UNITS;
      entryId = id;
      this.storeId = storeId;
      this.price = price;
      this.quantity = quantity;
      text = units;
   }

   /*** QUANTITY SETTER ***/
   ICUndoEntry( long id, double quantity )
   {
      entryType = EntryType.ICUET_QUANTITY;
      entryId = id;
      this.quantity = quantity;
   }

   /*** QUANTITY AND UNITS SETTER ***/
   ICUndoEntry( long id, double quantity, String units )
   {
      entryType = EntryType.ICUET_QUANTITY_UNITS;
      entryId = id;
      this.quantity = quantity;
      text = units;
   }

   /*** TEXT SETTER ***/
   ICUndoEntry( EntryType type, long id, String note )
   {
      entryType = type;
      entryId = id;
      // An empty note becomes null, so it is parceled with the -1 marker and comes back as null
      // rather than as an empty string.
      if ( (note == null) || (note.length() == 0) )
         text = null;
      else
         text = note;
   }

   /*** AISLE SETTER ***/
   ICUndoEntry( long id, long storeId, String aisle )
   {
      entryType = EntryType.ICUET_AISLE;
      entryId = id;
      this.storeId = storeId;
      text = aisle;
   }

   ICUndoEntry( long id, Map< Long, Integer > priorities )
   {
      entryId = id;
      entryType = EntryType.ICUET_PRIORITIES;
      // The map is kept by reference; later changes to it show up in this entry.
      this.priorities = priorities;
   }

   ICUndoEntry( long id, List< String > labelList )
   {
      entryId = id;
      entryType = EntryType.ICUET_LABELS;
      // The list is copied into a new array, so later changes to the list do not reach the entry.
      labels = labelList.toArray( new String[ 0 ] );
   }

   private ICUndoEntry( Parcel in )
   {
      // Reads fields in exactly the order writeToParcel writes them; any change to one side must
      // be made on the other.
      int type = in.readInt();
      entryType = EntryType.values()[ type ];
      entryId = in.readLong();
      int checkAgainst
         = EntryType._ICUET_WITH_STORE_ID.ordinal();
      // For example, ICUET_PRICE has ordinal 12, above the marker's 11, so a store id follows it.
      // ICUET_NOTE, at ordinal 8, has no store id, and storeId becomes 0.
      if ( type > checkAgainst )
         storeId = in.readLong();
      else
         storeId = 0L;
      switch ( entryType )
      {
      case ICUET_AISLE:
         // A negative prefix means the text was null; otherwise the prefix is read and dropped,
         // and the string follows.
         text = ( in.readInt() < 0 ) ? null : in.readString();
         break;
      case ICUET_CODES:
         text = ( in.readInt() < 0 ) ? null : in.readString();
         break;
      case ICUET_COUPON:
         // Only the value 1 reads as true.
         flag = ( in.readInt() == 1 ) ? true : false;
         break;
      case ICUET_TAXABLE:
         flag = ( in.readInt() == 1 ) ? true : false;
         break;
      case ICUET_GROUP:
         text = ( in.readInt() < 0 ) ? null : in.readString();
         break;
      case ICUET_LABELS:
         // The array is sized from the count written just before it, so readStringArray can fill
         // it in place.
         labels = new String[ in.readInt() ];
         in.readStringArray( labels );
         break;
      case ICUET_NAME:
         text = ( in.readInt() < 0 ) ? null : in.readString();
         break;
      case ICUET_NOTE:
         text = ( in.readInt() < 0 ) ? null : in.readString();
         break;
      case ICUET_PRICE:
         price = in.readFloat();
         break;
      case ICUET_PRICE_QUANTITY:
         price = in.readFloat();
         quantity = in.readDouble();
         break;
      case ICUET_PRICE_QUANTITY_UNITS:
         price = in.readFloat();
         quantity = in.readDouble();
         text = ( in.readInt() < 0 ) ? null : in.readString();
         break;
      case ICUET_PRICE_UNITS:
         price = in.readFloat();
         text = ( in.readInt() < 0 ) ? null : in.readString();
         break;
      case ICUET_PRIORITIES:
         // A size of -1 marks a null map. Otherwise the keys and values follow as two arrays of
         // that length, paired by position.
         int size = in.readInt();
         if ( size < 0 ) priorities = null;
         else
         {
            long[] keys = new long[ size ];
            int[] values = new int[ size ];
            in.readLongArray( keys );
            in.readIntArray( values );
            priorities = new HashMap< Long, Integer >( size );
            for ( int idx = 0; idx < size; ++idx )
               priorities.put( keys[ idx ], Integer.valueOf( values[ idx ] ) );
         }
         break;
      case ICUET_QUANTITY:
         quantity = in.readDouble();
         break;
      case ICUET_QUANTITY_UNITS:
         quantity = in.readDouble();
         // This type has no length prefix: the string is read directly, matching the writer.
         text = in.readString();
         break;
      case ICUET_STATE_COUPON:
         firstValue = in.readInt();
         secondValue = in.readInt();
         flag = ( in.readInt() == 1 ) ? true : false;
         break;
      case ICUET_UNITS:
         text = ( in.readInt() < 0 ) ? null : in.readString();
         break;
      }
   }

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public void writeToParcel( Parcel dest, int flags )
   {
      // The reader resolves this ordinal through EntryType.values().
      int type = entryType.ordinal();
      dest.writeInt( type );
      dest.writeLong( entryId );
      int checkAgainst
         = EntryType._ICUET_WITH_STORE_ID.ordinal();
      if ( type > checkAgainst ) dest.writeLong( storeId );
      switch ( entryType )
      {
      case ICUET_AISLE:
      case ICUET_CODES:
      case ICUET_GROUP:
      case ICUET_NAME:
      case ICUET_NOTE:
      case ICUET_UNITS:
         if ( text != null )
         {
            // The length serves only as a presence marker for the reader, and ~0, which is -1,
            // stands for null.
            dest.writeInt( text.length() );
            dest.writeString( text );
         }
         else dest.writeInt( ~0 );
         break;
      case ICUET_COUPON:
      case ICUET_TAXABLE:
         dest.writeInt( ( flag ) ? 1 : 0 );
         break;
      case ICUET_LABELS:
         dest.writeInt( labels.length );
         dest.writeStringArray( labels );
         break;
      case ICUET_PRICE:
         dest.writeFloat( price );
         break;
      case ICUET_PRICE_QUANTITY:
         dest.writeFloat( price );
         dest.writeDouble( quantity );
         break;
      case ICUET_PRICE_QUANTITY_UNITS:
         dest.writeFloat( price );
         dest.writeDouble( quantity );
         if ( text != null )
         {
            dest.writeInt( text.length() );
            dest.writeString( text );
         }
         else dest.writeInt( ~0 );
         break;
      case ICUET_PRICE_UNITS:
         dest.writeFloat( price );
         if ( text != null )
         {
            dest.writeInt( text.length() );
            dest.writeString( text );
         }
         else dest.writeInt( ~0 );
         break;
      case ICUET_PRIORITIES:
         // Keys and values come from keySet and values of the same unchanged map, which iterate in
         // step, so kk[i] and vv2[i] form one entry. For example, {5→2, 9→1} writes [5, 9] and [2,
         // 1].
         if ( priorities != null )
         {
            final int size = priorities.size();
            dest.writeInt( size );
            Long[] keys = new Long[ size ];
            long[] kk = new long[ size ];
            Integer[] vv = new Integer[ size ];
            keys = priorities.keySet().toArray( keys );
            for ( int idx = 0; idx < size; ++idx )
               kk[ idx ] = keys[ idx ].longValue();
            vv = priorities.values().toArray( vv );
            int[] vv2 = new int[ size ];
            for ( int idx = 0; idx < size; ++idx )
               vv2[ idx ] = vv[ idx ].intValue();
            dest.writeLongArray( kk );
            dest.writeIntArray( vv2 );
         }
         else dest.writeInt( ~0 );
         break;
      case ICUET_QUANTITY:
         dest.writeDouble( quantity );
         break;
      case ICUET_QUANTITY_UNITS:
         dest.writeDouble( quantity );
         dest.writeString( text );
         break;
      case ICUET_STATE_COUPON:
      // This branch also writes ICUET_STATE_COUPON entries: two ints, then the flag as 1 or 0.
      default:
         dest.writeInt( firstValue );
         dest.writeInt( secondValue );
         dest.writeInt( ( flag ) ? 1 : 0 );
         break;
      }
   }

   /**
    * Builds entries through the private parcel constructor.
    */
   public static final Parcelable.Creator< ICUndoEntry > CREATOR
      = new Parcelable.Creator< ICUndoEntry >()
      {
         @Override
         public ICUndoEntry createFromParcel( Parcel in )
         {
            return new ICUndoEntry( in );
         }

         @Override
         public ICUndoEntry[] newArray( int size )
         {
            return new ICUndoEntry[ size ];
         }
      };
}
