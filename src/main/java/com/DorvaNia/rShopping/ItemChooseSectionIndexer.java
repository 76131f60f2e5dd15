/*
 * Splits the rows of an item list into labeled sections and carries the result across a Parcel.
 * The constructor asks SortOrderBuilder for a section type and picks the matching SectionLabeler.
 * It then reads row ids from the first cursor column and calls buildSections, which records where
 * each section starts and which section each row position belongs to. getSection answers lookups
 * by row position, and isSameAs compares two built results. The static checks tell callers whether
 * a list's section type is supported at all.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class ItemChooseSectionIndexer implements Parcelable
{
   /**
    * startIndex is the row position where the section begins; sectionNumber counts from 1 in build
    * order.
    */
   static final class Section
   {
      final int startIndex;
      final int sectionNumber;
      final String label;

      Section( int startIndex, int sectionNumber, String label )
      {
         this.startIndex = startIndex;
         this.sectionNumber = sectionNumber;
         this.label = label;
      }
   }

   /**
    * Implementations put one label per row id into labels; rows left out of the map get a null
    * label in buildSections.
    */
   interface SectionLabeler
   {
      void fillLabels( boolean showChecked, Map< Long, String > labels );
   }

   private final ArrayList< Section > sections;
   /**
    * Has one slot per row position, holding the index into sections of that row's section. It
    * stays null when no labeler applies.
    */
   private int[] sectionIndexes;

   /**
    * Reads both counts first, then the sections, then the index array, matching writeToParcel. An
    * index count of zero restores null.
    */
   private ItemChooseSectionIndexer( Parcel in )
   {
      sections = new ArrayList< Section >( 30 );
      int sectionCount = in.readInt();
      int indexCount = in.readInt();
      for ( int idx = 0; idx < sectionCount; ++idx )
         sections.add
         (
            new Section( in.readInt(), in.readInt(), in.readString() )
         );
      if ( indexCount != 0 )
      {
         sectionIndexes = new int[ indexCount ];
         in.readIntArray( sectionIndexes );
      }
      else sectionIndexes = null;
   }

   ItemChooseSectionIndexer( ListContext context, long listId, long iciFlags, Cursor cursor )
   {
      sections = new ArrayList< Section >( 30 );
      SortOrderBuilder builder = new SortOrderBuilder( context.db, context.owner );
      int sectionIndexerFlags
         = builder.getSectionIndexerType( listId, iciFlags );
      final SectionLabeler labeler;
      // Types 1 to 3 share the priority labeler, which also receives the type. Any other type gets
      // no labeler, which leaves sections empty and sectionIndexes null, so getSection returns
      // null.
      switch ( sectionIndexerFlags )
      {
      case 1:
      case 2:
      case 3:
         labeler = new SectionByPriority( context, sectionIndexerFlags, listId, iciFlags );
         break;
      case 7:
         labeler = new SectionByCoupon( context, listId, iciFlags );
         break;
      case 101:
         labeler = new SectionByLabel( context, listId, iciFlags );
         break;
      case 102:
         labeler = new SectionByName( context, listId, iciFlags );
         break;
      case 5:
         labeler = new SectionByStoreOrder( context, listId, iciFlags );
         break;
      default:
         labeler = null;
         break;
      }
      if ( labeler != null )
      {
         // Row ids are taken from column 0 in cursor order, so index i in slotIds is row position
         // i. An empty cursor gives an empty array and no sections.
         long[] slotIds = new long[ cursor.getCount() ];
         if ( cursor.moveToFirst() )
         {
            int idx = 0;
            do
               slotIds[ idx++ ] = cursor.getLong( 0 );
            while ( cursor.moveToNext() );
         }
         boolean showChecked = builder.isShowChecked( listId, iciFlags );
         buildSections( slotIds, showChecked, labeler );
      }
   }

   Section getSection( int idx )
   {
      // Returns null when nothing was built or when idx lies outside the row range.
      if ( sectionIndexes == null ) return null;
      if ( ( idx >= sectionIndexes.length ) || ( idx < 0 ) ) return null;
      return sections.get( sectionIndexes[ idx ] );
   }

   /**
    * Gets every label in one call, then walks the rows in order and records a section for each run
    * of rows that share a label.
    */
   private void buildSections( long[] slotIds, boolean showSelected, SectionLabeler sectionLabeler )
   {
      int numSlots = slotIds.length;
      Map< Long, String > labelMap = new HashMap< Long, String >( numSlots );
      sectionLabeler.fillLabels( showSelected, labelMap );

      int sectionNumber = 1;
      String lastLabel = null;
      sectionIndexes = new int[ numSlots ];

      for ( int idx = 0; idx < numSlots; ++idx )
      {
         String curLabel = labelMap.get( slotIds[ idx ] );
         // Labels are compared by reference. For example, labels A, A, B, B, C give sections
         // starting at 0, 2 and 4, and sectionIndexes becomes [0, 0, 1, 1, 2].
         if ( curLabel != lastLabel )
         {
            sections.add( new Section( idx, sectionNumber++, curLabel ) );
            lastLabel = curLabel;
         }
         sectionIndexes[ idx ] = sections.size() - 1;
      }
   }

   /**
    * Two indexers match when neither has sections, or when both have the same number of sections
    * with equal start positions and equal labels, where null matches only null. Section numbers
    * and the row-to-section arrays are not compared.
    */
   boolean isSameAs( ItemChooseSectionIndexer other )
   {
      if ( other == null ) return false;
      if ( ( sections != null ) && ( sections.size() != 0 ) ||
         ( ( other.sections != null ) && ( other.sections.size() != 0 ) ) )
      {
         if ( ( sections == null ) || ( sections.size() == 0 ) ||
            ( other.sections == null ) || ( other.sections.size() == 0 ) )
            return false;
         if ( sections.size() != other.sections.size() )
            return false;
         int numberOfSections = sections.size();
         for ( int idx = 0; idx < numberOfSections; ++idx )
         {
            ItemChooseSectionIndexer.Section s1 = this.sections.get( idx );
            ItemChooseSectionIndexer.Section s2 = other.sections.get( idx );
            if ( s1.startIndex != s2.startIndex ) return false;
            String t1 = s1.label;
            String t2 = s2.label;
            if ( ( t1 == t2 ) || ( ( t1 != null ) && ( t2 != null ) && ( t1.compareTo( t2 ) == 0 ) ) )
               continue;
            return false;
         }
      }
      return true;
   }

   static boolean isSectionAvailable( Context context, long listId, long iciFlags )
   {
      // Sections are offered only when the feature flag is on and either listId is 0 or the
      // RSS_MOVE_BUTTON_ITEM preference is off. The stored section type must then also pass
      // isSupportedType.
      if ( FeatureFlags.sectionIndexerEnabled && ( ( listId == 0 ) ||
         !Prefs.FeatureFlag.RSS_MOVE_BUTTON_ITEM.isEnabled( context ) ) )
      {
         SortOrderBuilder builder = new SortOrderBuilder( new ListContext( context ) );
         return isSupportedType( listId, builder.getSectionIndexerType( listId, iciFlags ) );
      }
      return false;
   }

   static boolean isSectionAvailableFor( ListContext context, long listId, long iciFlags )
   {
      // Runs the same type check as isSectionAvailable, without the feature flag and preference
      // gates.
      return isSupportedType( listId, new SortOrderBuilder( context ).getSectionIndexerType( listId, iciFlags ) );
   }

   static boolean isSupportedType( long listId, int sectionIndexerType )
   {
      // Types 101 and 102 break out to return true only for a nonzero listId. For example, listId
      // 4 with type 101 gives true, while listId 0 falls through into default and gives false. Any
      // type outside the listed cases gives false.
      switch ( sectionIndexerType )
      {
      case 101:
      case 102:
         if ( listId != 0 ) break;
      default:
         return false;
      case 1:
      case 2:
      case 3:
      case 5:
      case 7:
         break;
      }
      return true;
   }

   @Override
   public int describeContents() { return 0; }

   @Override
   public void writeToParcel( Parcel dest, int flags )
   {
      // Both counts are written ahead of the sections so the reader can size its loops. The index
      // array is written only when the count is nonzero.
      int sectionCount = sections.size();
      dest.writeInt( sectionCount );
      int indexCount = ( sectionIndexes != null )
         ? sectionIndexes.length : 0;
      dest.writeInt( indexCount );
      for ( int idx = 0; idx < sectionCount; ++idx )
      {
         Section s = sections.get( idx );
         dest.writeInt( s.startIndex );
         dest.writeInt( s.sectionNumber );
         dest.writeString( s.label );
      }
      if ( indexCount != 0 )
         dest.writeIntArray( sectionIndexes );
   }

   public static final Parcelable.Creator< ItemChooseSectionIndexer > CREATOR
      = new Parcelable.Creator< ItemChooseSectionIndexer >()
   {
      @Override
      public ItemChooseSectionIndexer createFromParcel( Parcel in )
      {
         return new ItemChooseSectionIndexer( in );
      }

      @Override
      public ItemChooseSectionIndexer[] newArray( int size ) { return new ItemChooseSectionIndexer[ size ]; }
   };
}
