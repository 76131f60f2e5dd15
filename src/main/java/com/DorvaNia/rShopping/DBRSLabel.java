package com.DorvaNia.rShopping;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Label queries: item names or counts for one label and state, or the label list with optional
 * text search.
 */
class DBRSLabel   extends BaseQuery   implements Parcelable
{
    // label columns
    static final String[] projection =
    {
        "label_id" + " AS " + "_id",
        "label_name",
        SqlConstants.LABEL_DETAIL_COLUMN
    };

    // count with zeroed totals
    private static final String[] countProjection =
    {
        "COUNT(" + SqlConstants.ITEM_ID + ") AS _count",
        "0 AS _amount",
        "0 AS _taxable",
        "0 AS _nontaxable"
    };

    private static final String[] itemNameProjection =
    {
        "item_name"
    };

    /**
     * Items of a label with the given state.
     *
     * @param uuid   account to search.
     * @param storePrimaryId  label id to match.
     * @param itemState   item state to match.
     * @param countOnly   if true, only the count of items is selected.
     */
    DBRSLabel(  String uuid,
                long storePrimaryId,
                int itemState,
                boolean countOnly )
    {
        super( uuid );

        this.table = "label_item";

        this.joins =
                SqlConstants.JOIN_LABEL_ITEM;

        // Args follow placeholder order: the label id, then the item state.
        this.selection =
                SqlConstants.WHERE_LABEL_ID
                    + " AND " + SqlConstants.WHERE_ITEM_STATE;

        this.selectionArgs =
                new String[]{ String.valueOf( storePrimaryId ),
                              String.valueOf( itemState ) };

        // Count rows use the same aliases as DBRSStore's tax summary. The totals are fixed at 0
        // because no prices are joined here.
        if( countOnly )
        {
            this.columns =
                    countProjection;
        }
        else
        {
            this.columns = itemNameProjection;

            // at most 7 rows
            this.limit =
                    "7";
        }
    }

    /**
     * Select labels, optionally restricted to those whose name or info
     * contains the given text.
     *
     * @param uuid   account to search.
     * @param placesList   optional text to search for.
     */
    DBRSLabel(  String uuid,
                String placesList )
    {
        // Without search text, joins, selection and args are left unset, so every label of the
        // account is selected.
        super( uuid );

        this.table =
                "label";

        // narrowing SQL WHERE (optional)
        if( placesList != null && placesList.length() != 0 )
        {
            // info_text comes from JOIN_LABEL_INFO, which is joined only when searching.
            this.joins =
                    SqlConstants.JOIN_LABEL_INFO;

            // The same LIKE clause is used on both columns, so the value is bound twice.
            String matchItemListing = likeClause( placesList );
            String comparisonValue = likeValue( placesList );

            this.selection = "("
                    + "label_name"
                    + matchItemListing
                    + " OR "
                    + "info_text"
                    + matchItemListing + " )";

            this.selectionArgs = new String[]{ comparisonValue,
                                   comparisonValue };
        }

        this.columns = projection;

        // sort by name
        this.sortOrder = SectionLayout.buildSortOrder( false,
                                  "label_name",
                                  false );
    }

/****************        Parcelable Implementation         ****************/

    public static final   Parcelable.Creator<BaseQuery>   CREATOR =
    new   Parcelable.Creator<BaseQuery>() {
        public   BaseQuery   createFromParcel( Parcel source )
        {
            return   new   DBRSLabel( source );
        }

        public   BaseQuery[]   newArray( int size )
        {
            return   new   DBRSLabel[ size ];
        }
    };

    @Override
    public void   writeToParcel( Parcel dest, int flags )
    {
        super.writeQueryToParcel( dest, flags );
    }

    @Override
    public int   describeContents()
    {
        return  0;
    }

    DBRSLabel( Parcel source )
    {
        super( source );
    }
}
