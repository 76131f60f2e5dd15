/*
 * Configures a cursor query over stores or over one store's items by filling the inherited query
 * fields (uriPath, sortKey, selection, selectionArgs, projection, orderBy). The two store
 * constructors list stores, optionally narrowed by a name filter matched with GLOB against the
 * lower-cased store name or info text. The per-store constructor selects a store's items in one
 * item state and returns either a single aggregate row of counts and money totals or item names in
 * a preference-chosen order.
 */
package com.DorvaNia.rShopping;

class ItemPageSource extends BaseCursorQuery {

    private static final String[] DEFAULT_COLUMNS = {"store_id", "store_name", "info_id"};
    static final String[] LOOKUP_COLUMNS = {"store_id", "UUID"};

   /**
    * True only when the store constructor got a non-empty name filter.
    */
   final private boolean
            hasFilter;
    /**
     * Set only by the per-store constructor, to the single store id it selects.
     */
    private long[] itemIds;

    ItemPageSource(String stateTag, String nameFilter) {
        this(stateTag, nameFilter, DEFAULT_COLUMNS);
    }

    ItemPageSource(String stateTag, String nameFilter, String[] columns) {
        super(stateTag);
        uriPath = "store";

        if ((nameFilter != null) && (nameFilter.length() > 0)) {
            sortKey = ShoppingContract.storeInfoJoin;
            hasFilter = true;
            // globPattern lower-cases and escapes the filter and wraps it in '*', so a filter of
            // "tea" matches "Green Tea Shop" anywhere in the text; accented letters also match
            // their plain forms.
            String nameWildCard = SqlGlob.globPattern(nameFilter);
            selection = "(" +
                        ShoppingContract.lower("store_name") +
                        " GLOB ? " +
                            " OR " + ShoppingContract.lower("info_text") + " GLOB ? " + " )";
            // The same pattern is bound twice because the selection has two placeholders, one for
            // the name and one for the info text.
            selectionArgs = new String[]{nameWildCard, nameWildCard};
        } else
            hasFilter = false;
        projection = columns;
        // Both store constructors sort by display_order from highest to lowest.
        orderBy = "display_order" + " desc";
    }

    ItemPageSource(DatabaseSession session, long storeId, int itemState, boolean forTotals) {
        super(session.uuid);
        uriPath = "per_store";
        sortKey = ShoppingContract.perStoreItemJoin;
        this.hasFilter = false;
        this.itemIds = new long[]{ storeId };
        this.selection = ShoppingContract.qualifiedPerStoreStoreIdSelection + " AND " +
                        ShoppingContract.itemStateSelection;
        this.selectionArgs = new String[] { String.valueOf(storeId), String.valueOf(itemState) };

        if (forTotals) {
            // A null item_quantity2 counts as 1 and a null item_taxable as 0; rows (qty null,
            // price 2.5, taxable null) and (qty 3, price 1, taxable 1) give _amount 5.5, _taxable
            // 3 and _nontaxable 2.5. Either tax column becomes the literal 0.0 when its percentage
            // preference is not above zero.
            String allQty = "TOTAL(" + BaseCursorQuery.ifNull("item_quantity2", "1") +
                    " * " +
                    "per_store_price" + ")",
                    allNontaxed = (Prefs.FeatureFlag.RSS_TAX_PERCENTAGE_BASE.getFloat(session.context) > 0.f) ?
                            "TOTAL(" + BaseCursorQuery.ifNull("item_quantity2", "1") +
                                    " * per_store_price * (1 - " +
                                    BaseCursorQuery.ifNull("item_taxable", "0") + "))" : "0.0",
                    allTaxed = (Prefs.FeatureFlag.RSS_TAX_PERCENTAGE.getFloat(session.context) > 0.f) ?
                            "TOTAL(" + BaseCursorQuery.ifNull("item_quantity2", "1") +
                                    " * " +
                                    "per_store_price" +
                                    " * " + BaseCursorQuery.ifNull("item_taxable",
                                    "0") + ")" : "0.0";
            // Aggregates collapse the selection into one row: the item count and the three totals.
            projection = new String[]{"COUNT(" + "store_id" +
                    ") AS _count",
                    allQty + " AS _amount",
                    allTaxed + " AS _taxable",
                    allNontaxed + " AS _nontaxable"};
        } else {
            projection = new String[]{"item_name"};
            // With the move button on, the manual per-store order is used; otherwise SortOrderStore
            // supplies the sort clause.
            if (Prefs.FeatureFlag.RSS_MOVE_BUTTON_ITEM.isEnabled(session.context))
                orderBy = ShoppingContract.perStoreDisplayOrderColumn + " DESC";
            else {
                SortOrderStore processor = new SortOrderStore(session);
                orderBy = processor.getDefaultSortClause(session.context, storeId, 0L);
            }
        }
    }
}
