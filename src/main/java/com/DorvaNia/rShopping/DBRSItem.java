package com.DorvaNia.rShopping;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 *
 * Contains the query parameters to search SQLite and
 * generate cursors containing Items. The kind of Items
 * in the cursor is determined by how a DBRSItem object
 * was invoked/constructed.
 *
 */
class DBRSItem   extends BaseQuery   implements Parcelable
{
    // item id and item name columns
    static final String[] projection = {
        SqlConstants.ITEM_ID + " AS " + "item_id",
        "item_name" };

    /**
     * Shares the id alias of projection. item_name must stay at index 1 in both arrays, because
     * appendMatchingNames reads column 1.
     */
    static final String[] projectionWithState = {
        projection[ 0 ],
        "item_name",
        "item_state" };

    /**
     * Per-store rows of a store matching a key, limited to one row.
     *
     * @param uuid   account to search.
     * @param storeID   store to match.
     * @param columns   columns to return.
     * @param key   value matched by the per-store selection.
     */
    DBRSItem(  String uuid,
               long storeID,
               String[] columns,
               String key )
    {
        // Args must follow the order of the ? placeholders: the store id first, then the per-store
        // key.
        super(  uuid,
                "per_store",
                columns,
                SqlConstants.WHERE_STORE_ID
                + " AND " + SqlConstants.WHERE_PER_STORE_UUID,
                new String[]{ String.valueOf( storeID ),
                              key },
                null,
                null,
                "1" );

        this.joins = SqlConstants.JOIN_PER_STORE;
    }

    /**
     * Per-store items of a store matching a key and an item name, limited to one row.
     *
     * @param uuid   account to search.
     * @param storeID   store to match.
     * @param key   value matched by the per-store selection.
     * @param name   item name to match.
     */
    DBRSItem(  String uuid,
               long storeID,
               String key,
               String name )
    {
        // Three args for three placeholders: store id, key, then the LIKE value of the name.
        super(  uuid,
                "per_store",
                projection,
                SqlConstants.WHERE_STORE_ID
                + " AND " + SqlConstants.WHERE_PER_STORE_UUID
                + " AND " + "item_name" + " LIKE ?",
                new String[]{ String.valueOf( storeID ),
                              key,
                              likeValue( name ) },
                null,
                null,
                "1" );

        this.joins = SqlConstants.JOIN_PER_STORE;
    }

    /**
     * Per-store items of a store matching a key.
     *
     * @param uuid   account to search.
     * @param storeID   store to match.
     * @param key   value matched by the per-store selection.
     * @param orderByPlusChangedCount   names passed on to build the ordering.
     */
    DBRSItem(  String uuid,
               long storeID,
               String key,
               CharSequence orderByPlusChangedCount )
    {
        // Several constructors differ only in String versus CharSequence. A String argument picks
        // the name-matching overload with a limit of 1. Pass a non-String CharSequence, such as a
        // StringBuilder, to reach this ordered overload.
        super(  uuid,
                "per_store",
                projection,
                SqlConstants.WHERE_STORE_ID
                + " AND " + SqlConstants.WHERE_PER_STORE_UUID,
                new String[]{ String.valueOf( storeID ),
                              key },
                null,
                matchOrder( "item_name", orderByPlusChangedCount ),
                null );

        this.joins = SqlConstants.JOIN_PER_STORE;
    }

    /**
     * Items matching a key and an item name, limited to one row.
     *
     * @param uuid   account to search.
     * @param uuidLike   selects which of the two key selections is used.
     * @param key   value matched by the key selection.
     * @param name   item name to match.
     */
    DBRSItem(  String uuid,
               boolean uuidLike,
               String key,
               String name )
    {
        // The key binds to whichever key selection uuidLike picks. The name LIKE value comes
        // second.
        super(  uuid,
                "item",
                projection,
                ( uuidLike
                    ? SqlConstants.WHERE_UUID_LIKE
                    : SqlConstants.WHERE_UUID_EQUALS )
                    + " AND " + "item_name" + " LIKE ?",
                new String[]{ key,
                              likeValue( name ) },
                null,
                null,
                "1" );
    }

    /**
     * Items matching a key.
     *
     * @param uuid   account to search.
     * @param uuidLike   selects which of the two key selections is used.
     * @param key   value matched by the key selection.
     * @param orderByPlusChangedCount   names passed on to build the ordering.
     */
    DBRSItem(  String uuid,
               boolean uuidLike,
               String key,
               CharSequence orderByPlusChangedCount )
    {
        // Chosen over the name-matching overload only when the last argument is not a String.
        super(  uuid,
                "item",
                projection,
                uuidLike
                    ? SqlConstants.WHERE_UUID_LIKE
                    : SqlConstants.WHERE_UUID_EQUALS,
                new String[]{ key },
                null,
                matchOrder( "item_name", orderByPlusChangedCount ),
                null );
    }

    /**
     * Items of a store matching an item name, limited to one row.
     *
     * @param uuid   account to search.
     * @param storeID   store to search.
     * @param name   item name to find in store.
     */
    DBRSItem(  String uuid,
               long storeID,
               String name )
    {
        super(  uuid,
                "item",
                projection,
                SqlConstants.WHERE_STORE_ID
                + " AND " + "item_name" + " LIKE ?",
                new String[]{ Long.toString( storeID ),
                              likeValue( name ) },
                null,
                null,
                "1" );  // limit rows returned

        this.joins = SqlConstants.JOIN_STORE;
    }

    /**
     * Items of a store.
     *
     * @param uuid   account to search.
     * @param storeID    store to match.
     * @param orderByPlusChangedCount   names passed on to build the ordering.
     */
    DBRSItem( String uuid,
              long storeID,
              CharSequence orderByPlusChangedCount )
    {
        // Chosen over the name-matching overload only when the last argument is not a String.
        super(  uuid,
                "item",
                projection,
                SqlConstants.WHERE_STORE_ID,
                new String[]{ Long.toString( storeID ) },
                null,
                matchOrder( "item_name", orderByPlusChangedCount ),
                null );

        this.joins = SqlConstants.JOIN_STORE;
    }

    /**
     * Items of a label matching an item name, limited to one row.
     *
     * @param uuid   account to search.
     * @param name   item name to match.
     * @param labelID   label to match.
     */
    DBRSItem(  String uuid,
               String name,
               long labelID )
    {
        super(  uuid,
                "item",
                projection,
                SqlConstants.WHERE_LABEL_ID
                + " AND " + "item_name"
                + " LIKE ?",
                new String[]{ Long.toString( labelID ),
                              likeValue( name ) },
                null,
                null,
                "1" );

        this.joins = SqlConstants.JOIN_LABEL;
    }

    /**
     * Items of a label.
     *
     * @param uuid   account to search.
     * @param labelID   label to match.
     */
    DBRSItem(  String uuid,
               CharSequence orderByPlusChangedCount,
               long labelID )
    {
        // Chosen over the name-matching overload only when the second argument is not a String.
        super(  uuid,
                "item",
                projection,
                SqlConstants.WHERE_LABEL_ID,
                new String[]{ Long.toString( labelID ) },
                null,
                matchOrder( "item_name", orderByPlusChangedCount ),
                null );

        this.joins = SqlConstants.JOIN_LABEL;
    }

    /**
     * Builds a comma-separated list of at most 'nCategoriesMax' distinct item names
     * from this query. Names equal to 'nameFragment' come first, then names beginning
     * with it, then names containing it, then any others.
     *
     * @param cr    resolver used to run the query.
     * @param nameFragment   text to match names against.
     * @param nCategoriesMax   maximum number of names, 0 for all.
     * @param upstreamTask   if null - no upstream calling task, else containing task.
     *
     * @return   the list of names (ending with an ellipsis if truncated),
     * otherwise - null if the task was cancelled.
     */
    String summarizeNames(  ContentResolver cr,
                            CharSequence nameFragment,
                            int nCategoriesMax,
                            CancellableTask upstreamTask )
    {
        // The initial capacity assumes about 30 characters per name, so 5 names reserve 150.
        // nCategoriesMax must not be negative, because a negative capacity throws.
        StringBuilder categories = new StringBuilder( nCategoriesMax * 30 );

        Cursor cursor = query( cr );

        try
        {

        // Cancellation is checked after the query and after each scan, and returns null rather
        // than a partial list. A missing or empty cursor gives an empty string, not null.
        if( upstreamTask != null && upstreamTask.isCancelled() )
            return( null );
        else if( cursor == null || cursor.getCount() <= 0 )
            return( categories.toString() );

        // A value of 0 means no limit, so the row count bounds the list. Example: with
        // nCategoriesMax 5, two exact matches and four prefix matches, the list holds the two
        // exact names, then three prefix names.
        int
            nDetailCount = 0,
            nDetailNeeded = nCategoriesMax == 0
                                ? cursor.getCount()
                                : nCategoriesMax;

        if( upstreamTask != null && upstreamTask.isCancelled() )
            return( null );

        if( nameFragment != null && nameFragment.length() > 0 )
        {
            String sameName = nameFragment.toString();

            // 1) names that equal the query string...
            if( (nDetailCount =
                    appendMatchingNames(  cursor, categories, nDetailNeeded, MatchMode.EQUAL, sameName )) < nDetailNeeded )
            {
                // Each pass fills only what earlier passes left open. Setting nDetailNeeded to 0
                // skips every later pass.
                nDetailNeeded -= nDetailCount;

                if( upstreamTask != null && upstreamTask.isCancelled() )
                    return( null );
            }
            else
                nDetailNeeded = 0;

            // 2) names that begin with the query string...
            if( nDetailNeeded > 0 )
            {
                if( (nDetailCount =
                        appendMatchingNames(  cursor, categories, nDetailNeeded, MatchMode.BEGINS, sameName )) < nDetailNeeded )
                {
                    nDetailNeeded -= nDetailCount;

                    if( upstreamTask != null && upstreamTask.isCancelled() )
                        return( null );
                }
                else
                    nDetailNeeded = 0;
            }

            // 3) names that contain the query string...
            if( nDetailNeeded > 0 )
            {
                if( (nDetailCount =
                        appendMatchingNames(  cursor, categories, nDetailNeeded, MatchMode.CONTAINS, sameName )) < nDetailNeeded )
                {
                    nDetailNeeded -= nDetailCount;

                    if( upstreamTask != null && upstreamTask.isCancelled() )
                        return( null );
                }
                else
                    nDetailNeeded = 0;
            }
        }

        // 4) any names not yet listed...
        if( nDetailNeeded > 0 )
        {
            // With no mode and no query string, every remaining name is taken. This pass also runs
            // when no fragment was given. It leaves the cursor where it stopped, and the
            // truncation check below reads that position.
            appendMatchingNames(  cursor, categories, nDetailNeeded, null, null );

            if( upstreamTask != null && upstreamTask.isCancelled() )
                return( null );
        }

        // if names remain unlisted...mark as truncated by ending
        // with the single character horizontal ellipsis (\u2026).
        if( categories.length() != 0 &&
                appendMatchingNames(  cursor, new StringBuilder( categories ), 1, null, null ) > 0 )
            categories.append( ", \u2026" );

        if( upstreamTask != null && upstreamTask.isCancelled() )
            return( null );

        return( categories.toString() );
        }
        finally
        {
            if( cursor != null )
                cursor.close();
        }
    }

    /*  Appends to a comma-separated list the names from the cursor that are not
     *  already in the list and that match 'queryName' as 'matchMode' specifies.
     *  At most 'nMax' names are added; returns the number added.
     */
    private int appendMatchingNames(  Cursor cursor,
                                      StringBuilder listAsSb,
                                      int nMax,
                                      MatchMode matchMode,
                                      String queryName )
    {

        // Every call rescans from the first row. Afterwards the cursor sits on the row where nMax
        // was reached, or after the last row.
        int iCount = 0;

        if( cursor.moveToFirst() )
        {
            do
            {
                // Column 1 is item_name in both projections.
                String columnName = cursor.getString( 1 );

                // Skips null, empty and already listed names. The check searches the whole list
                // text, so a name that appears inside a longer listed name also counts as listed.
                if( columnName != null &&
                        columnName.length() != 0 &&
                        !listAsSb.toString().contains( columnName ))
                {
                    // without a query string or mode every name is taken
                    if( queryName == null || (matchMode == null ||
                            matchMode.matches( columnName.toLowerCase(), queryName )) )
                    {
                        if( listAsSb.length() != 0 )
                            listAsSb.append( ", " );

                        listAsSb.append( columnName );

                        // The pre-increment counts this name before the comparison, so no more
                        // than nMax names are added.
                        if( ++iCount >= nMax )
                            break;
                    }
                }
            }
            while( cursor.moveToNext() );
        }

        return iCount;
    }

    /**
     * Items filtered by store, label, state and search text.
     *
     * @param ctx   the context this task is running within.
     * @param uuid   account to search.
     * @param placesIncl   store to match, 0 for any.
     * @param categoriesIncl   label to match, 0 for any, -1 for items without a label.
     * @param stateNegative   include items with state 1.
     * @param stateNeutral   include items with state 2.
     * @param statePositive   include items with state 0.
     * @param nameFragment   optional text to search for.
     * @param cursorToken   optional second text to search for.
     */
    DBRSItem(  Context ctx,
               String uuid,
               long placesIncl,
               long categoriesIncl,
               boolean stateNegative,
               boolean stateNeutral,
               boolean statePositive,
               String nameFragment,
               String cursorToken )
    {
        // Joins and selection are built step by step. Each clause's args are added right after the
        // clause, which keeps ? placeholders and args in the same order.
        super( uuid );

        // tables to join for the selection
        StringBuilder whereClause = new StringBuilder( 200 );

        SelectionBuilder selectionSB = new SelectionBuilder( null, null, 19 );

        this.table =
                "item";
        this.columns =
                projectionWithState;

        // restrict items to 1 store?
        if( placesIncl != 0 )
        {
            // The store filter needs JOIN_STORE. Joins gathered in whereClause become this.joins
            // only if any were added.
            whereClause.append( SqlConstants.JOIN_STORE );
            selectionSB.addClause( SqlConstants.WHERE_PER_STORE_ID,
                              String.valueOf( placesIncl ) );
        }

        if( categoriesIncl != 0 )
        {
            whereClause.append( SqlConstants.JOIN_LABEL );

            // -1 selects items without a label
            if( categoriesIncl == -1L )
                selectionSB.and()
                    .append( "label_id" )
                    .append( " IS NULL " );
            else
                selectionSB.addClause( SqlConstants.WHERE_ITEM_LABEL_ID,
                                  String.valueOf( categoriesIncl ) );
        }

        if( !stateNegative && !stateNeutral && !statePositive )
        {
            // no state wanted: a condition that never holds
            selectionSB.and()
                .append( "item_state" )
                .append( "!=" )
                .append( "item_state" );
        }
        else if( !stateNegative || !stateNeutral || !statePositive )
        {
            // Reached only when one or two states are wanted; all three need no clause. Args
            // follow the clause order: "1" for negative, "2" for neutral, "0" for positive.
            boolean addedToSearchThat = false;

            StringBuilder whereStatementSB =
                    new StringBuilder( 128 );

            whereStatementSB.append( " (" );

            if( stateNegative )
            {
                whereStatementSB.append( SqlConstants.WHERE_ITEM_STATE );

                selectionSB.addArg( "1" );

                // next condition requires appending "OR"
                addedToSearchThat = true;
            }

            if( stateNeutral )
            {
                if( addedToSearchThat )
                    whereStatementSB.append( " OR " );
                else
                    addedToSearchThat = true;

                whereStatementSB.append( SqlConstants.WHERE_ITEM_STATE );

                selectionSB.addArg( "2" );
            }

            if( statePositive )
            {
                // addedToSearchThat is not updated here because positive is the last condition.
                if( addedToSearchThat )
                    whereStatementSB.append( " OR " );

                whereStatementSB.append( SqlConstants.WHERE_ITEM_STATE );

                selectionSB.addArg( "0" );
            }

            // cap-off previously built clause with closing parenthesis
            whereStatementSB.append( ")" );

            // Fold-in the state conditions in parenthesis...
            selectionSB.and()
                .append( whereStatementSB.toString() );
        }

        // anything to search?
        if(( nameFragment != null && nameFragment.length() != 0 ) ||
            ( cursorToken != null && cursorToken.length() != 0 ))
        {
            // info_text in the search clause needs JOIN_INFO. It is added once, even when both
            // texts are given.
            whereClause.append( SqlConstants.JOIN_INFO );

            if( nameFragment != null && nameFragment.length() != 0 )
            {
                appendSearchClause(  placesIncl, selectionSB, nameFragment );
            }

            // Two search texts are ANDed, so a row must match each text, though each may match in
            // any column.
            if( cursorToken != null && cursorToken.length() != 0 )
            {
                appendSearchClause(  placesIncl, selectionSB, cursorToken );
            }
        }

        // The move order applies only with a store. Otherwise the layout's order is used, and
        // failing that, the name ignoring case.
        ContentResolver cr = ctx.getContentResolver();

        // order by moved items or by the configured layout?
        if( placesIncl != 0L && Prefs.FeatureFlag.RSS_MOVE_BUTTON_ITEM.isEnabled( ctx ) )
            this.sortOrder = SqlConstants.MOVE_ORDER_COLUMN + " DESC";
        else
            this.sortOrder =
                    new SectionLayout(  cr, uuid ).getSortOrder(  ctx, placesIncl, categoriesIncl );

        // order by name?
        if( this.sortOrder == null )
            this.sortOrder =
                    "item_name" + " COLLATE NOCASE";

        // init the Item's selection and args
        this.selection =
                selectionSB.getSelection();
        this.selectionArgs =
                selectionSB.getSelectionArgs();

        // joins stays unset when there is no store, label or search text.
        if( whereClause.length() != 0 )
            this.joins = whereClause.toString();
    }

    /**
     * Items with the given state, optionally restricted to a store and a label.
     *
     * @param ssc   store context supplying the account and context.
     * @param itemState   item state to match.
     * @param placesIncl   store to match, 0 for any.
     * @param categoriesIncl   label to match, 0 for any, -1 for items without a label.
     * @param isCount   if true, only the count of items is selected.
     */
    DBRSItem(  StoreContext ssc,
               int itemState,
               long placesIncl,
               long categoriesIncl,
               boolean isCount )
    {
        // ssc must not be null, since both its accountName and its context are used.
        super(  ssc.accountName );

        // tables to join for the selection
        StringBuilder whereStatementSB = new StringBuilder( 40 );

        SelectionBuilder selectionSB = new SelectionBuilder( null, null, 3 );

        this.table =
                "item";

        // The state clause comes first, so its arg is first.
        selectionSB.addClause(  SqlConstants.WHERE_ITEM_STATE, String.valueOf( itemState ));

        // Count queries set no ordering.
        if( !isCount )
        {
            // order by the configured layout unless moved items go first
            if( !Prefs.FeatureFlag.RSS_MOVE_BUTTON_ITEM.isEnabled( ssc.context ) ||
                    placesIncl == 0L )
                this.sortOrder = new SectionLayout(  ssc )
                        .getSortOrder(  ssc.context, placesIncl, categoriesIncl );

            // Reached without an order in two cases: the layout returned none, or the layout was
            // skipped because the move flag is on with a store. A store then orders by moved
            // items; otherwise items are ordered by name.
            if( this.sortOrder == null )
                if( placesIncl != 0L )
                    this.sortOrder =
                            SqlConstants.MOVE_ORDER_COLUMN + " DESC";
                else
                    this.sortOrder =
                        "item_name" + " COLLATE NOCASE";
        }

        // narrow selection with input criteria...
        if( placesIncl != 0L )
        {
            whereStatementSB.append( SqlConstants.JOIN_STORE );

            selectionSB.addClause( SqlConstants.WHERE_STORE_ID,
                           String.valueOf( placesIncl ));

            // With a store, only a positive id or -1 adds a label filter. Other negative ids add
            // nothing.
            if( categoriesIncl > 0 )
            {
                whereStatementSB.append( SqlConstants.JOIN_LABEL );

                selectionSB.addClause( SqlConstants.WHERE_ITEM_LABEL_ID,
                               String.valueOf( categoriesIncl ));
            }
            else if( categoriesIncl == -1 )
            {
                whereStatementSB.append( SqlConstants.JOIN_LABEL );

                selectionSB.and()
                    .append( "label_id" )
                    .append( " IS NULL " );
            }
        }
        else if( categoriesIncl != 0 )
        {
            whereStatementSB.append( SqlConstants.JOIN_LABEL );

            // Without a store, any negative id selects unlabeled items, not only -1.
            if( categoriesIncl > 0 )
            {
                selectionSB.addClause( SqlConstants.WHERE_ITEM_LABEL_ID,
                               String.valueOf( categoriesIncl ));
            }
            else
                selectionSB.and()
                    .append( "label_id" )
                    .append( " IS NULL " );
        }

        // if just to get count of items...
        if( isCount )
            this.columns =
                    new String[]{ "COUNT(" + SqlConstants.ITEM_ID + ")" };
        else
            // return 1 column - the item id
            this.columns =
                    new String[]{ SqlConstants.ITEM_ID };

        // init the Item's selection (and args)
        this.selection =
                selectionSB.getSelection();
        this.selectionArgs =
                selectionSB.getSelectionArgs();

        // joins stays unset when neither a store nor a label was given.
        if( whereStatementSB.length() != 0 )
            this.joins = whereStatementSB.toString();
    }

    /**
     * Appends a clause matching the search text against the item's text columns
     * (and the per-store columns if a store is given).
     *
     * @param placesIncl   store to match, 0 for any.
     * @param selectionSB   selection being built.
     * @param cursorKey   text to search for.
     */
    private static void appendSearchClause(  long placesIncl,
                                             SelectionBuilder selectionSB,
                                             String cursorKey )
    {
        // AND with the prior clause?
        if( selectionSB.getSelection() != null && selectionSB.getSelection().length() > 0 )
            selectionSB.append( " AND " );

        // Every column uses the same likeClause text and the same LIKE value. Each occurrence
        // still needs its own arg.
        String
            matchWords = likeClause( cursorKey ),
            cursorValue = likeValue( cursorKey );

        String equalCharacter = matchWords + " OR ";

        // The parentheses keep these ORs from escaping the surrounding ANDs.
        selectionSB.append( " (" );

        selectionSB.append( "item_name" )
            .append( equalCharacter );

        selectionSB.append( "item_codes" )
            .append( equalCharacter );

        selectionSB.append( "item_quantity2" )
            .append( equalCharacter );

        selectionSB.append( "item_units" )
            .append( equalCharacter );

        selectionSB.append( "item_group" )
            .append( equalCharacter );

        selectionSB.append( "info_text" )
            .append( matchWords );

        // One arg per column above, in the same order. Adding a column needs another addArg.
        selectionSB.addArg(  cursorValue );
        selectionSB.addArg(  cursorValue );
        selectionSB.addArg(  cursorValue );
        selectionSB.addArg(  cursorValue );
        selectionSB.addArg(  cursorValue );
        selectionSB.addArg(  cursorValue );

        // Per-store columns are searched only with a store, because the caller adds JOIN_STORE
        // only then. This adds two more placeholders and two more args.
        if( placesIncl != 0 )
        {
            selectionSB
                .append( " OR " )
                // aisle
                .append( "per_store_aisle" )
                .append( equalCharacter )
                // price
                .append( "per_store_price" )
                .append( matchWords );

            selectionSB.addArg(  cursorValue );
            selectionSB.addArg(  cursorValue );
        }

        selectionSB.append( ")" );
    }

/****************        Parcelable Implementation         ****************/

    public static final   Parcelable.Creator<BaseQuery>   CREATOR =
    new   Parcelable.Creator<BaseQuery>() {
        public   BaseQuery   createFromParcel( Parcel source )
        {
            // Reads back through BaseQuery's parcel constructor, which matches writeQueryToParcel.
            return   new   DBRSItem( source );
        }

        public   BaseQuery[]   newArray( int size )
        {
            return   new   DBRSItem[ size ];
        }
    };

    @Override
    public void   writeToParcel( Parcel dest, int flags )
    {
        // Only BaseQuery's fields are parcelled; DBRSItem adds no state of its own.
        super.writeQueryToParcel( dest, flags );
    }

    @Override
    public int   describeContents()
    {
        return  0;
    }

    DBRSItem( Parcel source )
    {
        super( source );
    }
}
