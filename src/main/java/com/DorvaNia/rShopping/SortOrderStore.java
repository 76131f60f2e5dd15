/*
 * Reads sort settings for a store or a label through a content resolver, turns them into SQL ORDER
 * BY text and writes them back. Each setting row holds three slots, sort_0 to sort_2 with desc_0
 * to desc_2. getSortClause maps each slot's mode to an expression and joins them with commas,
 * while getSortType and getSortKeys read the same row for display. Built clauses are cached in two
 * static maps shared by all instances: one keyed by store id, used when a store is given or
 * neither id is, and one keyed by label id otherwise. saveSortKeys and deleteSorts clear the whole
 * map of the kind they touch, and clearCaches clears both.
 */
package com.DorvaNia.rShopping;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

/** Reads and stores item sort settings by store or label, and builds
 * SQL order clauses from them, cached per store and per label. */
class SortOrderStore {
    /**
     * Store-keyed CachedSort entries; null until the first getSortClause call for a store, and
     * again after any store-side write.
     */
    private static SparseArray storeSortCache;
	/**
	 * Label-keyed entries, used only when storeId is 0 and labelId is not.
	 */
	private static SparseArray globalSortCache;

    private static final SortKey[] DEFAULT_SORTS = {
            new SortKey(102, false)
    };

    /**
     * Ascending on this expression lists item_state 1 first, then 2, then 0; any other state
     * yields NULL, which SQLite sorts before all of them.
     */
    static final String SORT_ORDER_FORWARD =
            "(CASE WHEN " + "item_state" + "='" + 1 + "' THEN '1' " +
                    "WHEN " + "item_state" + "='" + 2 + "' THEN '2' " +
                    "WHEN " + "item_state" + "='" + 0 + "' THEN '3' " +
                    "END)";

    /**
     * Same idea with the order 2, 0, 1.
     */
    static final String SORT_ORDER_REVERSE =
            "(CASE WHEN " + "item_state" + "='" + 2 + "' THEN '1' " +
                    "WHEN " + "item_state" + "='" + 0 + "' THEN '2' " +
                    "WHEN " + "item_state" + "='" + 1 + "' THEN '3' " +
                    "END)";

    /** Coupon value, with null treated as 0. */
    static final String COUPON_SORT = "IFNULL(NULLIF(" + "item_coupon" + ", 0), 0)";

    /** Builds an order clause for an aisle column: empty values, numeric values, then by text. */
    static String buildAisleOrder(final boolean nullsFirst, final String colName, final boolean isDescending) {
        final StringBuilder sb = new StringBuilder(250);

        // A null aisle is read as empty text in every key below.
        final String groupStr = "IFNULL(" + colName + ",'')";
        sb.append("(CASE WHEN ").append(groupStr).append("='' THEN ");
        // First key: empty aisles go first when nullsFirst is true and last otherwise.
        if (nullsFirst)
            sb.append("1 ELSE 2 END),");
        else
            sb.append("2 ELSE 1 END),");

        // Second key: text whose first character lies from 0 up to the character after 9 counts as
        // numeric and sorts before other text.
        sb.append("(CASE WHEN ").append(groupStr).append(">= '0' AND ")
                .append(groupStr).append("< ':' ")
                .append("THEN 1 ELSE 2 END),");

        // Third key orders numbers by value, so 2 comes before 10, while non-numeric text casts to
        // 0 and ties; the fourth key then sorts by text, ignoring case. Example with nullsFirst
        // false: 2, 10, B, then the empty aisle.
        sb.append("CAST (").append(groupStr).append(" AS INTEGER)");
        // isDescending reverses only the numeric key; the empty and numeric groupings stay
        // ascending.
        if (isDescending)
            sb.append(" DESC");

        sb.append(",IFNULL(").append(colName).append(",'')")
                .append(" COLLATE NOCASE");
        return sb.toString();
    }

    // holds a type/order key
    static class SortKey {
        public final int sortType;
        public final boolean descending;

        /**
         * The no-argument key is an empty slot, mode 0, which getSortClause skips.
         */
        SortKey() {
            sortType = 0;
            descending = false;
        }

        SortKey(final int sortType, final boolean isDescending) {
            this.sortType = sortType;
            this.descending = isDescending;
        }
    }

    /**
     * clause is what getSortClause returns from the cache, and firstSort is what getSortType
     * returns from it.
     */
    private static class CachedSort {
        public final String clause;
        public final int firstSort;

        CachedSort(String clause, int firstSort) {
            this.clause = clause;
            this.firstSort = firstSort;
        }
    }

    final ContentResolver resolver;
	/**
	 * scope is passed with the ids to SortConfigHandler to build every query URI; the session
	 * constructor uses the session's uuid.
	 */
	final String scope;

    SortOrderStore(final ContentResolver resolver, final String scope) {
        this.resolver = resolver;
		this.scope = scope;
    }

	SortOrderStore(final DatabaseSession session) {
        this(session.resolver, session.uuid);
    }

    static void clearCaches() {
        storeSortCache = null;
        globalSortCache = null;
    }

	void deleteSorts(final long storeId, final long labelId) {
		if (hasSorts(storeId, labelId)) {
            // Only the cache of the kind the ids select is cleared, and only when a row existed,
            // so deleting with nothing stored leaves both caches intact.
            final boolean isStore = (storeId != 0) || labelId == 0;
			resolver.delete(SortConfigHandler.buildUriForIds(scope, storeId, labelId), null, null);
            if (isStore)
                storeSortCache = null;
            else
                globalSortCache = null;
		}
	}

	/** Gets sort clause, based on current sort settings, falling back to item name. */
    String getDefaultSortClause(final Context context, final long storeId, final long labelId) {
        return getSortClause(context, storeId, labelId, "item_name");
    }

    /** Gets sort clause, based on sort settings for scope and fallback sort. */
    String getSortClause(final Context context,
            final long storeId, final long labelId, final String defaultSort) {

        // label settings apply only without a store
        final boolean storeRelevant = (storeId != 0) || labelId == 0;
        // Example: store 5 with label 3 uses store key 5, store 0 with label 3 uses label key 3,
        // and both 0 use store key 0. The int cast keeps only the low 32 bits of the id.
        final int cacheKey = (int) (storeRelevant ? storeId : labelId);

        if (storeRelevant) {
            // A freshly created map holds nothing, so the lookup is skipped and the row is read.
            if (storeSortCache == null)
                storeSortCache = new SparseArray(10);
            else {
                final CachedSort cs = (CachedSort) storeSortCache.get(cacheKey);
                if (cs != null)
                    return cs.clause;
            }
        } else {
            if (globalSortCache == null)
                globalSortCache = new SparseArray(30);
            else {
                final CachedSort cs = (CachedSort) globalSortCache.get(cacheKey);
                if (cs != null)
                    return cs.clause;
            }
        }

        // Read on each build, so a later change of this flag does not affect clauses already
        // cached.
        final boolean noAisleFirst =
                Prefs.FeatureFlag.RSS_ITEMCHOOSE_NO_AISLE_FIRST.isEnabled(context);

        final StringBuilder sb = new StringBuilder();

        // get from database
        final Cursor cursor = resolver.query(
                SortConfigHandler.buildUriForIds(scope, storeId, labelId), null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {

            String separator = "";
            int firstSort = 0;
            // Exactly three slots are read; slot i uses columns sort_i and desc_i.
            for (int i = 0; i < 3; i++) {

                final int sortMode = cursor.getInt(cursor.getColumnIndexOrThrow("sort_" + i));
                final boolean descend = cursor.getInt(cursor.getColumnIndexOrThrow("desc_" + i)) == 1;
                // firstSort takes the first non-zero mode that applies here, passing over
                // per-store modes of 100 and above when there is no store. Example: slots holding
                // 102 and 6 with storeId 0 give 6.
                if (firstSort == 0 && sortMode != 0 && (sortMode < 100 || storeId != 0)) {
                    firstSort = sortMode;
                }

                switch (sortMode) {
                    case 0:
                        // continue skips both DESC and the separator update, so an empty slot
                        // leaves nothing in the clause.
                        continue;

                    case 1:
                        sb.append(separator).append(SORT_ORDER_FORWARD);
                        break;

                    case 2:
                        sb.append(separator).append(SORT_ORDER_REVERSE);
                        break;

                    case 3:
                        sb.append(separator).append("item_state");
                        break;

                    case 4:
                        sb.append(separator).append("IFNULL(").append("item_quantity2").append(",1)");
                        break;

                    case 5:
                        sb.append(separator).append(COUPON_SORT);
                        break;

                    case 6:
                        sb.append(separator).append("item_name").append(" COLLATE NOCASE");
                        break;

                    case 7:
                        // The aisle helper already applies descend to its numeric key; the DESC
                        // appended after the switch then applies to its last key, the
                        // case-insensitive text.
                        sb.append(separator).append(buildAisleOrder(false, "item_group", descend));
                        break;

                    default:
                        // per-store sorts need a store
                        if (storeId == 0)
                            continue;

                        sb.append(separator);
                        switch (sortMode) {
                            case 101:
                                sb.append("per_store_priority");
                                break;

                            case 102:
                                sb.append(buildAisleOrder(noAisleFirst, "per_store_aisle", descend));
                                break;

                            case 103:
                                // A null quantity counts as 1, so the key is the line total of
                                // quantity times price.
                                sb.append("IFNULL(").append("item_quantity2").append(",1) * ")
                                        .append("per_store_price");
                                break;

                            case 104:
                                sb.append("CAST (").append("per_store_price").append(" AS FLOAT)");
                                break;

                            default:
                                break;
                        }
                        break;
                }
                if (descend)
                    sb.append(" DESC");
                // From the first written expression on, later ones are comma-separated.
                separator = ",";
            }
            cursor.close();

            final String sort = sb.toString();
            // The built clause goes into the cache of the kind chosen above, under the same key.
            final CachedSort cached = new CachedSort(sort, firstSort);
            if (storeRelevant) {
                storeSortCache.put(cacheKey, cached);
            } else {
                globalSortCache.put(cacheKey, cached);
            }
            return sort;
        }

        if (cursor != null)
            cursor.close();
        // The fallback is not cached, so a scope with no stored row is queried again on every
        // call.
        return defaultSort;
	}

	/** Gets first sort mode for display, or -1 if none is set. */
	int getSortType(final long storeId, final long labelId) {
        // Same scope and key rules as getSortClause.
        final boolean storeRelevant = (storeId != 0) || labelId == 0;
        final int cacheKey = (int) (storeRelevant ? storeId : labelId);

        if (storeRelevant) {
            if (storeSortCache != null) {
                // A cached firstSort is returned as stored; this method never fills the cache
                // itself.
                final CachedSort cs = (CachedSort) storeSortCache.get(cacheKey);
                if (cs != null)
                    return cs.firstSort;
            }
        } else {
            if (globalSortCache != null) {
                final CachedSort cs = (CachedSort) globalSortCache.get(cacheKey);
                if (cs != null)
                    return cs.firstSort;
            }
        }

        int sortValue = 0;

        // get from database
        final Cursor cursor = resolver.query(
                SortConfigHandler.buildUriForIds(scope, storeId, labelId), null, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {

            for (int i = 0; i < 3; i++) {
                final int mode = cursor.getInt(cursor.getColumnIndexOrThrow("sort_" + i));
                // Same rule as firstSort in getSortClause. No row, or a row with no usable mode,
                // gives -1.
                if (mode != 0 && (mode < 100 || storeId != 0)) {
                    sortValue = mode;
                    break;
                }
			}
			cursor.close();

            if (sortValue == 0) {
                return -1;
            }
            return sortValue;
        }

        if (cursor != null)
            cursor.close();
        return -1;
	}

	boolean isFirstDescending(final long storeId, final long labelId) {
		final SortKey[] keys = getSortKeys(storeId, labelId);
		// Reads slot 0's flag as stored, whether or not slot 0 holds a usable mode.
		return keys[0].descending;
	}

	boolean hasSorts(final long storeId, final long labelId) {
		final Uri uri = SortConfigHandler.buildUriForIds(scope, storeId, labelId);
        final Cursor cursor = resolver.query(uri, null, null, null, null);
		final boolean result;
        if (cursor != null) {
            result = cursor.moveToFirst();
            cursor.close();
        } else {
            result = false;
        }
		return result;
	}

    SortKey[] getSortKeys(final long storeId, final long labelId) {
        final SortKey[] keys = new SortKey[3];

        final Uri uri =
                SortConfigHandler.buildUriForIds(scope, storeId, labelId);
        final Cursor cursor = resolver.query(uri, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {

			for (int i = 0; i < 3; i++) {
                keys[i] = new SortKey(cursor.getInt(cursor.getColumnIndexOrThrow("sort_" + i)),
                        cursor.getInt(cursor.getColumnIndexOrThrow("desc_" + i)) == 1);
            }
        } else {
            // no sorts stored
            for (int i = 0; i < 3; i++) {
                // Three keys are returned in every case; with no stored row each one is mode 0,
                // ascending.
                keys[i] = new SortKey();
            }
		}
		if (cursor != null)
			cursor.close();

		return keys;
	}

    /** Saves sort keys by Id to database, and removes from cache. */
    void saveSortKeys(final long storeId, final long labelId, final SortKey[] keys) {
        final ContentValues values = new ContentValues();

        final boolean storeRelevant = (storeId != 0) || labelId == 0;
        final long refId = storeRelevant ? storeId : labelId;
        // The old row is deleted first, so saving replaces the setting rather than adding a second
        // row.
        resolver.delete(SortConfigHandler.buildUriForIds(scope, storeId, labelId), null, null);

        // sort_id holds the store id or the label id, and sort_store says which: 1 for a store, 0
        // for a label.
        values.put("sort_id", refId);
        values.put("sort_store", storeRelevant ? 1 : 0);
        boolean isEmpty = true;

        // One sort_ and desc_ pair is written per key, while getSortKeys and getSortClause read
        // back only slots 0 to 2.
        for (int i = 0; i < keys.length; i++) {
            values.put("sort_" + i, keys[i].sortType);
            values.put("desc_" + i, keys[i].descending);
            if (keys[i].sortType != 0)
                isEmpty = false;
        }

        // All-zero keys insert nothing, so saving them just removes the setting and later reads
        // fall back to the defaults.
        if (!isEmpty) {
            resolver.insert(SortConfigHandler.buildUri(scope), values);
        }

        // The whole map of that kind is dropped, not just this id's entry.
        if (storeRelevant)
            storeSortCache = null;
        else
            globalSortCache = null;
    }
}
