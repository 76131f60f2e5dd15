/*
 * Builds item queries for BaseCursorQuery: URI path, projection, a selection with bound arguments,
 * an order clause, and the join clauses, which are stored in sortKey. Constructors filter by
 * store, label, item state and text, assembling SQL from ShoppingContract fragments and SqlGlob
 * patterns, and each "?" gets a matching argument added in the same order. Once built,
 * joinItemNames and containsItemMatch run the query through query(resolver) and read cursor column
 * 1 as the item name.
 */
package com.DorvaNia.rShopping;

import android.content.ContentResolver;
import android.content.Context;

import java.util.ArrayList;

class ItemQuery extends BaseCursorQuery {
    /**
     * Both projections put item_name at index 1, which joinItemNames and containsItemMatch read.
     */
    final static String[] COLUMNS = {
            ShoppingContract.itemIdColumn.concat(" AS ").concat("item_id"),
            "item_name"
    };
    final static String[] COLUMNS_WITH_STATE = {
            COLUMNS[0],
            "item_name",
            "item_state"
    };

    /**
     * ANDs one parenthesised OR group in which each lower-cased column is compared with GLOB to
     * the same pattern. That is six placeholders and six arguments, or eight when storeId is
     * non-zero.
     */
    private static void appendSearchClause(long storeId, SelectionBuilder selectionBuilder, String filterText) {
        // " AND " is added only when something precedes, so the clause can also open the
        // selection.
        if (selectionBuilder.getSelection() != null && selectionBuilder.getSelection().length() > 0)
            selectionBuilder.appendRaw(" AND ");
        String lookFor = " GLOB ? ".concat(" OR ");
        selectionBuilder.appendRaw(" (");
        selectionBuilder
                .appendRaw(ShoppingContract.lower("item_name")).appendRaw(lookFor)
                .appendRaw(ShoppingContract.lower("item_codes")).appendRaw(lookFor)
                .appendRaw(ShoppingContract.lower("item_quantity2")).appendRaw(lookFor)
                .appendRaw(ShoppingContract.lower("item_units")).appendRaw(lookFor)
                .appendRaw(ShoppingContract.lower("item_group")).appendRaw(lookFor)
                .appendRaw(ShoppingContract.lower("info_text")).appendRaw(" GLOB ? ");
        String filter = SqlGlob.globPattern(filterText);
        selectionBuilder.addArg(filter).addArg(filter).addArg(filter)
                .addArg(filter).addArg(filter).addArg(filter);
        // The per_store columns come from the per-store join, which the main constructor adds
        // whenever storeId is non-zero.
        if (storeId != 0L) {
            selectionBuilder.appendRaw(" OR ")
                    .appendRaw(ShoppingContract.lower("per_store_aisle")).appendRaw(lookFor)
                    .appendRaw(ShoppingContract.lower("per_store_price")).appendRaw(" GLOB ? ");
            selectionBuilder.addArg(filter);
            selectionBuilder.addArg(filter);
        }
        selectionBuilder.appendRaw(")");
    }

    /**
     * storeId 0 means no store filter, labelId 0 means no label filter and -1 means items without
     * a label; the three flags pick the item states to include.
     */
    ItemQuery(Context context, String uuid, long storeId, long labelId, boolean unchecked, boolean acquired, boolean fulfilled, String filter, String aisleNameToHide) {
        super(uuid);
        uriPath = "item";
        StringBuilder sb = new StringBuilder(200);
        SelectionBuilder selectionBuilder = new SelectionBuilder(null, null, 19);
        this.projection = COLUMNS_WITH_STATE;
        if (storeId != 0L) {
            sb.append(ShoppingContract.itemPerStoreJoin);
            selectionBuilder.appendEqualsText(ShoppingContract.qualifiedPerStoreStoreIdSelection, String.valueOf(storeId));
        }
        if (labelId != 0L) {
            sb.append(ShoppingContract.itemLabelItemJoin);
            // With the label join, "label_id IS NULL" keeps items that have no label row.
            if (labelId == -1L) {
                selectionBuilder.wrapPreviousAnd()
                        .appendRaw("label_id").appendRaw(" IS NULL ");
            } else {
                selectionBuilder.appendEqualsText(ShoppingContract.labelIdSelection, String.valueOf(labelId));
            }
        }
        if (!unchecked && !acquired && !fulfilled) { // no state wanted: a condition that never matches
            selectionBuilder.wrapPreviousAnd()
                    .appendRaw("item_state").appendRaw("!=").appendRaw("item_state");
        } else if (!unchecked || !acquired || !fulfilled) {
            StringBuilder sbStates = new StringBuilder(128);
            sbStates.append(" (");
            // Empty before the first term and " OR " after it, so the group never starts with OR.
            String or = "";
            String or_or = " OR ";
            if (unchecked) {
                sbStates.append(ShoppingContract.itemStateSelection);
                selectionBuilder.addArg("1");
                or = or_or;
            }
            if (acquired) {
                sbStates.append(or).append(ShoppingContract.itemStateSelection);
                selectionBuilder.addArg("2");
                or = or_or;
            }
            if (fulfilled) {
                sbStates.append(or).append(ShoppingContract.itemStateSelection);
                selectionBuilder.addArg("0");
            }
            sbStates.append(")");
            selectionBuilder.wrapPreviousAnd().appendRaw(sbStates.toString());
        }

        // The info join is added once even when both texts are given; each text then adds its own
        // ANDed search clause, so a row must match both.
        if ((filter != null && filter.length() != 0) || (aisleNameToHide != null && aisleNameToHide.length() != 0)) {
            sb.append(ShoppingContract.itemInfoJoin);
            if (filter != null && filter.length() != 0)
                appendSearchClause(storeId, selectionBuilder, filter);
            if (aisleNameToHide != null && aisleNameToHide.length() != 0)
                appendSearchClause(storeId, selectionBuilder, aisleNameToHide);
        }

        ContentResolver resolver = context.getContentResolver();
        // With a store and the move-button flag on, items sort by per-store display order,
        // descending. Otherwise SortOrderStore gives the default, and a null result falls back to
        // case-insensitive name order.
        if (storeId != 0L && Prefs.FeatureFlag.RSS_MOVE_BUTTON_ITEM.isEnabled(context))
            orderBy = ShoppingContract.perStoreDisplayOrderColumn.concat(" DESC");
        else
            orderBy = new SortOrderStore(resolver, uuid).getDefaultSortClause(context, storeId, labelId);
        if (orderBy == null)
            orderBy = "item_name".concat(" COLLATE NOCASE ");

        selection = selectionBuilder.getSelection();
        selectionArgs = selectionBuilder.getSelectionArgs();

        // sortKey is set only when at least one join was added.
        if (sb.length() != 0)
            sortKey = sb.toString();
    }

    /**
     * Selects items in one state. countOnly swaps the id projection for a COUNT and skips
     * ordering, because the count comes back as a single value.
     */
    ItemQuery(DatabaseSession localSession, int state, long storeId, long labelId, boolean countOnly) {
        super(localSession.uuid);
        StringBuilder sb = new StringBuilder(40);
        SelectionBuilder selectionBuilder = new SelectionBuilder(null, null, 3);
        uriPath = "item";
        selectionBuilder.appendEqualsText(ShoppingContract.itemStateSelection, String.valueOf(state));
        if (!countOnly) {
            // When the flag is on and a store is given, the default sort lookup is skipped,
            // leaving the choice to the fallback below.
            if (!Prefs.FeatureFlag.RSS_MOVE_BUTTON_ITEM.isEnabled(localSession.context) || storeId == 0L)
                this.orderBy = new SortOrderStore(localSession).getDefaultSortClause(localSession.context, storeId, labelId);
            if (this.orderBy == null) {
                if (storeId != 0L)
                    this.orderBy = ShoppingContract.perStoreDisplayOrderColumn.concat(" DESC");
                else
                    this.orderBy = "item_name".concat(" COLLATE NOCASE");
            }
        }
        // With a store, a positive labelId filters by that label and -1 keeps unlabelled items,
        // while other negative values add no label filter. Without a store, any negative labelId
        // means unlabelled.
        if (storeId != 0L) {
            sb.append(ShoppingContract.itemPerStoreJoin);
            selectionBuilder.appendEqualsText(ShoppingContract.storeIdSelection, String.valueOf(storeId));
            if (labelId > 0) {
                sb.append(ShoppingContract.itemLabelItemJoin);
                selectionBuilder.appendEqualsText(ShoppingContract.labelIdSelection, String.valueOf(labelId));
            } else if (labelId == -1L) {
                sb.append(ShoppingContract.itemLabelItemJoin);
                selectionBuilder.wrapPreviousAnd()
                        .appendRaw("label_id").appendRaw(" IS NULL ");
            }
        } else if (labelId != 0L) {
            sb.append(ShoppingContract.itemLabelItemJoin);
            if (labelId > 0) {
                selectionBuilder.appendEqualsText(ShoppingContract.labelIdSelection, String.valueOf(labelId));
            } else {
                selectionBuilder.wrapPreviousAnd()
                        .appendRaw("label_id").appendRaw(" IS NULL ");
            }
        }
        if (countOnly)
            this.projection = new String[]{"COUNT(".concat(ShoppingContract.itemIdColumn).concat(")")};
        else
            this.projection = new String[]{ShoppingContract.itemIdColumn};
        selection = selectionBuilder.getSelection();
        selectionArgs = selectionBuilder.getSelectionArgs();

        if (sb.length() != 0)
            sortKey = sb.toString();
    }

    /**
     * Searches name, codes, quantity2, units and info text with five placeholders and five copies
     * of the pattern. Null or empty text leaves selection and join unset, so every item is
     * returned.
     */
    ItemQuery(DatabaseSession session, CharSequence aisleBuilder) {
        super(session.uuid);
        uriPath = "item";
        if (aisleBuilder != null && aisleBuilder.length() != 0) {
            StringBuilder sb = new StringBuilder(500);
            sortKey = ShoppingContract.itemInfoJoin;
            String lookFor = " GLOB ? ".concat(" OR ");

            String filter = SqlGlob.globPattern(aisleBuilder.toString());
            selection = sb.append(ShoppingContract.lower("item_name")).append(lookFor)
                    .append(ShoppingContract.lower("item_codes")).append(lookFor)
                    .append(ShoppingContract.lower("item_quantity2")).append(lookFor)
                    .append(ShoppingContract.lower("item_units")).append(lookFor)
                    .append(ShoppingContract.lower("info_text")).append(" GLOB ? ")
                    .toString();
            selectionArgs = new String[]{filter, filter, filter, filter, filter};
        }
        this.projection = ItemQuery.COLUMNS_WITH_STATE;
        this.orderBy = new SortOrderStore(session.resolver, session.uuid)
                .getDefaultSortClause(session.context, 0L, 0L);
    }

    /**
     * Items whose units column (subList true) or group column equals secondaryId and whose
     * lower-cased name matches the glob pattern made from filter.
     */
    ItemQuery(String uuid, boolean subList, String secondaryId, String filter) {
        super(uuid, "item", COLUMNS,
                (subList ? ShoppingContract.itemUnitsSelection : ShoppingContract.itemGroupSelection).concat(" AND ")
                        .concat(ShoppingContract.lower("item_name")).concat(" GLOB ? "),
                new String[]{secondaryId, SqlGlob.globPattern(filter)}, null, null, null);
    }

    /**
     * Same units or group match with no name filter; filterChars instead goes into
     * SqlGlob.caseWhenClause over item_name, passed to the base constructor.
     */
    ItemQuery(String uuid, boolean subList, String secondaryId, CharSequence filterChars) {
        super(uuid, "item", COLUMNS,
                subList ? ShoppingContract.itemUnitsSelection : ShoppingContract.itemGroupSelection,
                new String[]{secondaryId}, null, SqlGlob.caseWhenClause("item_name", filterChars), null);
    }

    /**
     * Items of one store, through the item-to-per-store join, whose name matches the pattern.
     */
    ItemQuery(String uuid, long parentId, String filter) {
        super(uuid, "item", COLUMNS,
                ShoppingContract.storeIdSelection.concat(" AND ")
                        .concat(ShoppingContract.lower("item_name")).concat(" GLOB ? "),
                new String[]{Long.toString(parentId), SqlGlob.globPattern(filter)}, null, null, "1");
        super.sortKey = ShoppingContract.itemPerStoreJoin;
    }

    /**
     * per_store rows for one store and aisle, with the caller's projection.
     */
    ItemQuery(String uuid, long parentId, String[] projection, String aisle) {
        super(uuid, "per_store", projection,
                ShoppingContract.storeIdSelection.concat(" AND ").concat(ShoppingContract.perStoreAisleSelection),
                new String[]{String.valueOf(parentId), aisle}, null, null, "1");
        super.sortKey = ShoppingContract.perStoreItemJoin;
    }

    /**
     * The sortOrder argument is bound to the aisle placeholder, so arguments run store id, aisle
     * value, name pattern, as the placeholders do.
     */
    ItemQuery(String uuid, long parentId, String sortOrder, String filter) {
        super(uuid, "per_store", COLUMNS,
                ShoppingContract.storeIdSelection.concat(" AND ")
                        .concat(ShoppingContract.perStoreAisleSelection).concat(" AND ")
                        .concat(ShoppingContract.lower("item_name")).concat(" GLOB ? "),
                new String[]{String.valueOf(parentId), sortOrder, SqlGlob.globPattern(filter)}, null, null, null);
        super.sortKey = ShoppingContract.perStoreItemJoin;
    }

    /**
     * Items with label parentId whose name matches the pattern built from the selection parameter.
     */
    ItemQuery(String uuid, String selection, long parentId) {
        super(uuid, "item", COLUMNS,
                ShoppingContract.qualifiedLabelItemLabelIdSelection.concat(" AND ")
                        .concat(ShoppingContract.lower("item_name")).concat(" GLOB ? "),
                new String[]{Long.toString(parentId), SqlGlob.globPattern(selection)}, null, null, "1");
        super.sortKey = ShoppingContract.itemLabelItemJoin;
    }

    /**
     * Store-and-aisle match as above, with the case-when clause over item_name instead of a name
     * filter.
     */
    ItemQuery(String uuid, long parentId, String aisle, CharSequence filterChars) {
        super(uuid, "per_store", COLUMNS,
                ShoppingContract.storeIdSelection.concat(" AND ").concat(ShoppingContract.perStoreAisleSelection),
                new String[]{String.valueOf(parentId), aisle}, null,
                SqlGlob.caseWhenClause("item_name", filterChars), null);
        super.sortKey = ShoppingContract.perStoreItemJoin;
    }

    /**
     * Items with label parentId, with the case-when clause built from selection over item_name.
     */
    ItemQuery(String uuid, CharSequence selection, long parentId) {
        super(uuid, "item", COLUMNS, ShoppingContract.qualifiedLabelItemLabelIdSelection,
                new String[]{Long.toString(parentId)}, null,
                SqlGlob.caseWhenClause("item_name", selection), null);
        super.sortKey = ShoppingContract.itemLabelItemJoin;
    }

    ItemQuery(String uuid, long parentId, CharSequence selection) {
        super(uuid, "item", COLUMNS, ShoppingContract.storeIdSelection,
                new String[]{Long.toString(parentId)}, null,
                SqlGlob.caseWhenClause("item_name", selection), null);
        super.sortKey = ShoppingContract.itemPerStoreJoin;
    }

    /**
     * Runs the query, calls splitByMatch(1, codesColumn), then joins up to eight distinct
     * non-empty names with ", ". Rows A, B, A, C give "A, B, C".
     */
    String joinItemNames(ContentResolver resolver, CharSequence codesColumn) {
        query(resolver);
        splitByMatch(1, codesColumn);
        if (isOpen()) {
            String nextItemName;
            if (cursor.moveToFirst()) {
                StringBuilder sb = new StringBuilder(240);
                // Counts only names that are added, so duplicates and empty names do not use up
                // the limit.
                int limit = 8;
                ArrayList<String> items = new ArrayList<>(8);
                do {
                    nextItemName = cursor.getString(1);
                    if (nextItemName != null && nextItemName.length() != 0 && !items.contains(nextItemName)) {
                        if (sb.length() != 0) {
                            sb.append(", ");
                        }
                        sb.append(nextItemName);
                        items.add(nextItemName);
                        limit--;
                    }
                }
                while (limit > 0 && cursor.moveToNext());
                // The ellipsis is added when the loop stopped at the limit and a further
                // distinct, non-empty name remains.
                if (limit == 0 && hasMoreItemNames(items))
                    sb.append(", \u2026");
                return sb.toString();
            }
        }
        // An unopened cursor or an empty result gives "".
        return "";
    }

    /**
     * Continues from the cursor's current row, moving it forward, and stops at the first non-empty
     * name not yet collected.
     */
    private boolean hasMoreItemNames(ArrayList<String> items) {
        while (cursor.moveToNext()) {
            String name = cursor.getString(1);
            if (name != null && name.length() != 0 && !items.contains(name))
                return true;
        }
        return false;
    }

    /**
     * True on the first non-null name the matcher accepts under predicate. An unopened cursor or
     * no rows give false.
     */
    boolean containsItemMatch(ContentResolver resolver, CharSequence codes, StringMatcher.MatchPredicate predicate) {
        query(resolver);
        if (isOpen() && cursor.moveToFirst()) {
            StringMatcher matcher = new StringMatcher(codes);
            do {
                String name = cursor.getString(1);
                if (name != null)
                    if (matcher.matchFolded(predicate, name))
                        return true;
            }
            while (cursor.moveToNext());
        }
        return false;
    }
}
