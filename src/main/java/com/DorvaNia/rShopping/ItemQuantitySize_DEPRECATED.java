/*
 * Carries a label, units and up to two amounts across a Parcel. Instances come only from CREATOR,
 * because the sole constructor is private. Strings are written with a length prefix or -1 for
 * null, and each amount is written as a 1 or 0 presence flag followed by its double value.
 */
package com.DorvaNia.rShopping;

import android.os.Parcel;
import android.os.Parcelable;

class ItemQuantitySize_DEPRECATED implements Parcelable
{
   private final String label;
   private final String units;
   private Amount quantity;
   private Amount altQuantity;

   @Override
   public int describeContents() { return 0; }

   @Override
   public void writeToParcel( Parcel dest, int flags )
   {
      // The length only signals presence; the reader tests it for -1 and otherwise ignores it.
      if ( label != null )
      {
         dest.writeInt( label.length() );
         dest.writeString( label );
      }
      else dest.writeInt( -1 );
      if ( units != null )
      {
         dest.writeInt( units.length() );
         dest.writeString( units );
      }
      else dest.writeInt( -1 );
      // Only the double value is written, and the reader rebuilds the amount with new
      // Amount(double).
      if ( quantity != null )
      {
         dest.writeInt( 1 );
         dest.writeDouble( quantity.getValue() );
      }
      else dest.writeInt( 0 );
      if ( altQuantity != null )
      {
         dest.writeInt( 1 );
         dest.writeDouble( altQuantity.getValue() );
      }
      else dest.writeInt( 0 );
   }

   public static final Parcelable.Creator< ItemQuantitySize_DEPRECATED > CREATOR
      = new Parcelable.Creator< ItemQuantitySize_DEPRECATED >()
      {
         @Override
         public ItemQuantitySize_DEPRECATED createFromParcel( Parcel in )
         {
            // Reads in the writer's order: label, units, quantity, then altQuantity. For strings,
            // any prefix other than -1 counts as present; for amounts, only the flag 1 does.
            String l = ( in.readInt() != -1 ) ? in.readString() : null;
            String u = ( in.readInt() != -1 ) ? in.readString() : null;
            Amount d = ( in.readInt() == 1 ) ? new Amount( in.readDouble() ) : null;
            Amount altD = ( in.readInt() == 1 ) ? new Amount( in.readDouble() ) : null;
            return new ItemQuantitySize_DEPRECATED( l, u, d, altD );
         }

         @Override
         public ItemQuantitySize_DEPRECATED[] newArray( int size )
         {
            return new ItemQuantitySize_DEPRECATED[ size ];
         }
      };

   private ItemQuantitySize_DEPRECATED( String l, String u, Amount iQ, Amount iAQ )
   {
      label = l;
      units = u;
      quantity = iQ;
      altQuantity = iAQ;
   }
}
