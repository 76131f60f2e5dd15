/*
 * Builds store-side queries on BaseQuery. One kind lists the account's stores, optionally narrowed
 * by a text search over the store name and the joined info text. The other returns the per_store
 * rows of one store in one item state, either as item names or as count and price totals. Each
 * constructor fills the base query's table, joins, selection, arguments, columns and sort order.
 * Parceling writes the base query, then the search flag, then the store ids, and the Parcel
 * constructor reads them back in that order.
 */
package com.DorvaNia.rShopping;

import android.os.Parcel;
import android.os.Parcelable;

class DBRSStore   extends BaseQuery   implements Parcelable
{
    /**
     * True only when the listing constructor built a text-search selection.
     */
    private   final   boolean   searchActive;

    /**
     * Holds one id when set by the per-store constructor, and stays null after the listing
     * constructors.
     */
    private long[] storeIds;

    // store columns
    private static final String[] storeColumns =
    {
        "store_id",
        "info_id",
        "store_name",
        "store_address",
        "latlong",
        "taxable_default",
        "display_order",
        "labels_in_store",
        "notifications",
        "just_walking",
        "just_when_needed",
        "notify_uri"
    };
    static final String[] storeProjection =
    {
        "store_id",
        "UUID"
    };

    DBRSStore(   String uuid,
                 String nameFragment )
    {
        this(  uuid, nameFragment, storeColumns );
    }

    /**
     * With a null or empty fragment no joins, selection or arguments are set, so every store of
     * the account is listed. Otherwise the same wildcard value is bound twice, once for the
     * store_name test and once for the info_text test.
     */
    DBRSStore(  String uuid,
                String nameFragment,
                String[] columns )
    {
        super( uuid );

        this.table = "store";

        // narrowing SQL WHERE (optional)
        if( nameFragment != null && nameFragment.length() > 0 )
        {
            this.joins =
                    SqlConstants.JOIN_STORE_INFO;

            this.searchActive = true;

            String matchListing = likeClause( nameFragment );

            String nameFragmentWithWildcards = likeValue( nameFragment );

            // match store name or info text
            this.selection = "("
                    + "store_name"
                    + matchListing
                    + " OR "
                    + "info_text"
                    + matchListing + " )";

            this.selectionArgs = new String[]{ nameFragmentWithWildcards,
                                   nameFragmentWithWildcards };
        }
        else
            this.searchActive = false;

        this.columns =   columns;

        // order by display order, descending
        this.sortOrder = "display_order".concat( " desc" );
    }

    /**
     * Items of a store with the given state.
     *
     * @param storeContext   store context supplying the account and context.
     * @param selectedStore   store to match.
     * @param itemState   item state to match.
     * @param showTaxSummary   if true, select the count and amount totals instead of item names.
     */
    DBRSStore( StoreContext storeContext,
               long selectedStore,
               int itemState,
               boolean showTaxSummary )
    {
        super( storeContext.accountName );

        this.table = "per_store";
        this.joins =
                SqlConstants.JOIN_PER_STORE;

        this.searchActive = false;

        this.storeIds =
                new   long[]{ selectedStore };

        // Arguments bind in placeholder order, store id then state; store 5 and state 1 bind {"5",
        // "1"}.
        this.selection = SqlConstants.WHERE_PER_STORE_ID
                    + " AND " + SqlConstants.WHERE_ITEM_STATE;

        this.selectionArgs = new String[]{ String.valueOf( selectedStore ),
                               String.valueOf( itemState ) };

        // The totals branch sets no sort order, because without grouping the aggregates give a
        // single row. The amount sums quantity times price, with 1 passed as the quantity default,
        // and SQLite's TOTAL yields 0.0 rather than NULL when no row contributes.
        if( showTaxSummary )
        {
            // N.B. aliases start with '_'
            String amountValue = "TOTAL("
                                    + columnOrDefault( "item_quantity2",
                                         "1" )
                                    + " * per_store_price)";

            // non-taxable total, only if the base tax percentage is positive
            String alphaValue = "0.0";

            // The non-taxable sum weights each row by 1 minus item_taxable, with 0 passed as its
            // default, so a row flagged 1 adds nothing. If the base-percentage preference is not
            // positive, the column is the constant 0.0.
            if( Prefs.FeatureFlag.RSS_TAX_PERCENTAGE_BASE.getFloat( storeContext.context ) > 0  )
                alphaValue =   "TOTAL(" + columnOrDefault( "item_quantity2",
                                             "1" ) +
                               " * per_store_price * (1 - " + columnOrDefault( "item_taxable",
                                                                 "0" ) + "))";

            // taxable total, only if the tax percentage is positive
            String taxableValue = "0.0";

            // The taxable sum weights each row by item_taxable itself, so for taxable values of 0
            // or 1 the two sums add up to the amount when both preferences are positive.
            if( Prefs.FeatureFlag.RSS_TAX_PERCENTAGE.getFloat( storeContext.context ) > 0  )
                taxableValue =   "TOTAL(" + columnOrDefault( "item_quantity2",
                                               "1" ) +
                                 " * per_store_price * "       + columnOrDefault( "item_taxable",
                                                                    "0" ) + ")";

            this.columns =
                        new String[]{ "COUNT(store_id) AS _count",
                                      amountValue   + " AS _amount",
                                      taxableValue  + " AS _taxable",
                                      alphaValue    + " AS _nontaxable" };
        }
        else
        {
            this.columns =   new   String[]{ "item_name" };

            // With the move-button feature on, rows sort by the move-order column, highest first;
            // otherwise the section layout for this store, with no label, decides.
            if( Prefs.FeatureFlag.RSS_MOVE_BUTTON_ITEM.isEnabled( storeContext.context ) )
            {
                this.sortOrder =
                        SqlConstants.MOVE_ORDER_COLUMN + " DESC";
            }
            else
                this.sortOrder =
                        new SectionLayout(  storeContext ).getSortOrder(  storeContext.context, selectedStore, 0L );
        }
    }

/****************        Parcelable Implementation         ****************/

    public static final   Parcelable.Creator<BaseQuery>   CREATOR =
    new   Parcelable.Creator<BaseQuery>() {
        public   BaseQuery   createFromParcel( Parcel source )
        {
            return   new   DBRSStore( source );
        }

        public   BaseQuery[]   newArray( int size )
        {
            return   new   DBRSStore[ size ];
        }
    };

    @Override
    public void   writeToParcel( Parcel dest, int flags )
    {
        super.writeQueryToParcel(  dest, flags );

        dest.writeByte( (byte) (searchActive
                                    ? 1
                                    : 0) );

        // A null array writes only a 0 length and reads back as null; an empty array does the
        // same.
        if( this.storeIds != null )
        {
            dest.writeInt( this.storeIds.length );

            dest.writeLongArray(   this.storeIds );
        }
        else
            dest.writeInt( 0 );
    }

    DBRSStore( Parcel source )
    {
        super( source );

        this.searchActive =
                source.readByte() != 0;

        int nArray =
                source.readInt();

        if( nArray != 0 )
        {
            this.storeIds = new long[ nArray ];

            // The array is allocated to the written length first, because readLongArray requires
            // the destination to match the parcelled length.
            source.readLongArray(   this.storeIds );
        }
    }

    @Override
    public int   describeContents()
    {
        return  0;
    }
}
