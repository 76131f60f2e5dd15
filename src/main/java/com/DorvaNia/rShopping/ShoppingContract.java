/*
 * Builds the SQL fragments and content URIs used to query the shopping data. Static strings hold
 * table-qualified column names, '=?' selections for bound arguments and LEFT OUTER JOIN clauses,
 * all made by small string helpers when the class loads. The URI helpers build content URIs on
 * this app's authority from a path of parent, name and ids. They add join, limit, group_by and q
 * options as query parameters, and read them back into QueryArgs under the same parameter names.
 */
package com.DorvaNia.rShopping;

import android.net.Uri;

abstract class ShoppingContract {

	/**
	 * Selections end in '=?', so the value is passed as a bound argument rather than placed in the
	 * SQL text.
	 */
	static final String rowIdSelection = "ROWID" + "=?";
	static final String uuidSelection = "UUID" + "=?";
	static final String infoIdSelection = "info_id" + "=?";
	/**
	 * qualify adds the table prefix, giving info.info_id=? here.
	 */
	static final String qualifiedInfoIdSelection = qualify("info", infoIdSelection);
	static final String infoIdColumn = qualify("info", "info_id");
	static final String storeUuidColumn = qualify("store", "UUID");
	static final String storeIdColumn = qualify("store", "store_id");
	static final String storeIdSelection = "store_id" + "=?";
	/**
	 * Expands to ' LEFT OUTER JOIN info ON store.info_id=info.info_id ', with a space at each end
	 * so that joins can be concatenated.
	 */
	static final String storeInfoJoin = leftOuterJoin("store", "info", "info_id");
	static final String qualifiedStoreInfoIdSelection = qualify("store", infoIdSelection);
	static final String storeInfoIdColumn = qualify("store", "info_id");
	static final String itemUuidColumn = qualify("item", "UUID");
	static final String itemIdColumn = qualify("item", "item_id");
	static final String itemStateSelection = "item_state" + "=?";
	static final String itemInfoIdColumn = qualify("item", "info_id");
	static final String itemUnitsSelection = "item_units" + "=?";
	/**
	 * Compares the lowercased group with a GLOB pattern, giving 'lower(item_group) GLOB ? '.
	 */
	static final String itemGroupGlob = lower("item_group") + " GLOB ? ";
	static final String itemGroupSelection = "item_group" + "=?";
	static final String itemIdSelection = "item_id" + "=?";
	static final String qualifiedItemIdSelection = qualify("item", itemIdSelection);
	static final String qualifiedItemUuidSelection = qualify("item", uuidSelection);
	static final String itemInfoJoin = leftOuterJoin("item", "info", "info_id");
	static final String perStoreStoreIdColumn = qualify("per_store", "store_id");
	static final String perStoreItemIdColumn = qualify("per_store", "item_id");
	static final String perStoreAisleSelection = "per_store_aisle" + "=?";
	static final String perStoreDisplayOrderColumn = qualify("per_store", "display_order");
	static final String storeDisplayOrderColumn = qualify("store", "display_order");
	static final String perStoreItemJoin = leftOuterJoin("per_store", "item", "item_id");
	static final String itemPerStoreJoin = leftOuterJoin("item", "per_store", "item_id");
	static final String qualifiedPerStoreStoreIdSelection = qualify("per_store", storeIdSelection);
	static final String qualifiedPerStoreItemIdSelection = qualify("per_store", itemIdSelection);
	static final String perStoreStoreJoin = leftOuterJoin("per_store", "store", "store_id");
	static final String labelIdColumn = qualify("label", "label_id");
	static final String labelInfoJoin = leftOuterJoin("label", "info", "info_id");
	static final String labelIdSelection = "label_id" + "=?";
	static final String qualifiedLabelIdSelection = qualify("label", labelIdSelection);
	static final String labelInfoIdColumn = qualify("label", "info_id");
	static final String labelItemItemIdColumn = qualify("label_item", "item_id");
	static final String labelItemItemJoin = leftOuterJoin("label_item", "item", "item_id");
	static final String labelItemPerStoreJoin = leftOuterJoin("label_item", "per_store", "item_id");
	static final String labelItemLabelJoin = leftOuterJoin("label_item", "label", "label_id");
	static final String itemLabelItemJoin = leftOuterJoin("item", "label_item", "item_id");
	static final String qualifiedLabelItemLabelIdSelection = qualify("label_item", labelIdSelection);
	static final String qualifiedLabelItemItemIdSelection = qualify("label_item", itemIdSelection);

	private static String qualify(String table, String column) {
		return table + "." + column;
	}

	/**
	 * Builds " LEFT OUTER JOIN joined ON table.column=joined.column ".
	 */
	private static String leftOuterJoin(String table, String joined, String column) {
		// The capacity of 128 is only a starting size; the builder grows to fit longer names.
		return new StringBuilder(128)
				.append(" LEFT OUTER JOIN ")
				.append(joined)
				.append(" ON ")
				.append(qualify(table, column))
				.append("=")
				.append(qualify(joined, column))
				.append(" ")
				.toString();
	}

	/**
	 * Reads only the search option from the URI.
	 */
	static QueryArgs queryFromUri(Uri uri) {
		// The join, limit and group_by slots are null, so only a search added through appendSearch
		// is kept.
		return new QueryArgs(null, null, null, uri.getQueryParameter("q"));
	}

	static String lower(String column) {
		return "lower(" + column + ")";
	}

	/**
	 * Builds a content URI; an id of 0 leaves the id out.
	 */
	static Uri buildUri(String parent, String name, long id) {
		// For example, buildUri(null, "item", 5) gives the path item/5, while an id of 0 gives
		// just item.
		return buildUriPath(parent, name, id == 0L ? null : String.valueOf(id), null);
	}

	/**
	 * Builds a content URI with an id and a second id; a second id of 0 leaves it out.
	 */
	static Uri buildUriWithId(String parent, String name, long id, long rowId) {
		// The first id is always written, even when it is 0, so only rowId can be dropped.
		return buildUriPath(parent, name, String.valueOf(id), rowId == 0L ? null : String.valueOf(rowId));
	}

	/**
	 * Builds a content URI from the non-null path parts.
	 */
	static Uri buildUriPath(String parent, String name, String id, String uuid) {
		final StringBuilder key = new StringBuilder(128);

		if (parent != null) {
			key.append(parent);
			key.append("/");
		}

		key.append(name);

		// The uuid part is added only after an id, so a uuid with no id is dropped.
		if (id != null) {
			key.append("/");
			key.append(id);

			if (uuid != null) {
				key.append("/");
				key.append(uuid);
			}
		}

		// Every URI uses the content scheme and this app's authority, and the path is set as a
		// single string.
		return new Uri.Builder()
				.scheme("content")
				.authority("com.DorvaNia.rShopping.content")
				.path(key.toString())
				.build();
	}

	/**
	 * Adds the non-empty join, limit and group_by options as query parameters.
	 */
	static Uri appendQueryOptions(Uri uri, String joinStr, String limitStr, String groupBy) {
		// The builder is created only when an option is present, so a call with no options returns
		// the same Uri object.
		Uri.Builder builder = null;

		if (joinStr != null && joinStr.length() != 0) {
			builder = uri.buildUpon();
			builder.appendQueryParameter("join", joinStr);
		}

		if (limitStr != null && limitStr.length() != 0) {
			if (builder == null) {
				builder = uri.buildUpon();
			}
			builder.appendQueryParameter("limit", limitStr);
		}

		if (groupBy != null && groupBy.length() != 0) {
			if (builder == null) {
				builder = uri.buildUpon();
			}
			builder.appendQueryParameter("group_by", groupBy);
		}

		return builder != null ? builder.build() : uri;
	}

	/**
	 * Adds a non-empty search string as the q query parameter.
	 */
	static Uri appendSearch(Uri uri, String search) {
		Uri.Builder b = null;

		if (search != null && search.length() != 0) {
			b = uri.buildUpon();
			b.appendQueryParameter("q", search);
		}

		return b != null ? b.build() : uri;
	}

	/**
	 * Reads the join, limit, group_by and search options from the URI.
	 */
	static QueryArgs readQueryOptions(Uri uri) {
		// These parameter names match the ones written by appendQueryOptions and appendSearch; a
		// missing parameter comes back as null from getQueryParameter.
		return new QueryArgs(uri.getQueryParameter("join"), uri.getQueryParameter("limit"), uri.getQueryParameter("group_by"), uri.getQueryParameter("q"));
	}
}
