/*
 * Builds a raw SQL query that combines search rows from the store, label and item tables and runs
 * it on the request's database. Each table block comes from buildSelect, which maps the requested
 * columns to that table's expressions and always adds name and display_order so the final ORDER BY
 * works. When the set clause holds search text, it becomes a GLOB pattern matched against
 * lowercased columns. The SelectionBuilder then collects the WHERE text and a matching argument
 * for every placeholder. When secondId is nonzero, only items are queried.
 */
package com.DorvaNia.rShopping;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

class SearchProvider implements rShoppingProvider.TableHandler {
	/**
	 * Type 1 is store, 2 is label and 4 is item. Any other type appends nothing and passes on the
	 * incoming appended flag.
	 */
	private boolean appendColumn(StringBuilder sb, boolean appended, int type, String storeExpr, String labelExpr, String itemExpr, String destColumn) {
		switch (type) {
		case 1:
			return appendAliasedColumn(sb, appended, storeExpr, destColumn);
		case 2:
			return appendAliasedColumn(sb, appended, labelExpr, destColumn);
		case 4:
			return appendAliasedColumn(sb, appended, itemExpr, destColumn);
		default:
			return appended;
		}		
	}
	
	/**
	 * The flag tells whether a comma is needed. It stays true once anything has been written.
	 */
	private boolean appendAliasedColumn(StringBuilder sb, boolean appended, String expr, String destColumn) {
		if (appended)
			sb.append(", ");
		sb.append(expr).append(" AS ").append(destColumn);
		return true;
	}
	
	/**
	 * Embedded double quotes are doubled, so my"col becomes "my""col".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * Labels get -1 and items get -2. Since the sort is descending on display_order, labels come
	 * before items.
	 */
	private boolean appendDisplayOrder(StringBuilder sb, boolean appended, int type) {
		return appendColumn(sb, appended, type, 
				ShoppingContract.storeDisplayOrderColumn, "-1" , "-2", "display_order");
	}
	
	private boolean appendName(StringBuilder sb, boolean appended, int type) {
		return appendColumn(sb, appended, type, 
				"store_name", "label_name" , "item_name", "name");
	}
	
	/**
	 * Returns whether any column was written. With types 1, 2 and 4, name is always added, so the
	 * result is true. Blocks after the first are joined with UNION.
	 */
	private boolean buildSelect(StringBuilder sb, String[] projection, int type) {
		StringBuilder subSelect = new StringBuilder(256);
		boolean appended = false;
		boolean nameAppended = false, orderAppended = false;

		final String subSelectPrefix;
		
		switch (type) {
		case 1:
			subSelectPrefix = "store.";
			break;
		case 2:
			subSelectPrefix = "label.";
			break;
		case 4:
		default:
			subSelectPrefix = "item.";
			break;
		}
			
		for (String column : projection) {	
			if (column.equalsIgnoreCase("name")) {
				appended = appendName(subSelect, appended, type);
				nameAppended = appended;
			} else if (column.equalsIgnoreCase("display_order")) {
				appended = appendDisplayOrder(subSelect, appended, type);
				orderAppended = appended;
			} else if (column.equalsIgnoreCase("id")) {
				appended = appendColumn(subSelect, appended, type, 
						"store_id", "label_id", "item_id", "id");
			} else if (column.equalsIgnoreCase("type")) {
				// The type number itself is selected as a constant, so rows from the union can be
				// told apart.
				appended = appendAliasedColumn(subSelect, appended, String.valueOf(type), "type");
			} else {
				// Other columns are quoted and read from the table chosen by type, keeping their
				// quoted name as the alias.
				String quoted = quoteIdentifier(column);
				appended = appendAliasedColumn(subSelect, appended, subSelectPrefix + quoted, quoted);
			}
		}
		
		if (!nameAppended) {
			appended = appendName(subSelect, appended, type);
		}
		if (!orderAppended) {
			appended = appendDisplayOrder(subSelect, appended, type);
		}			
		
		if (appended) {
			if (sb.length() > 0)
				sb.append(" UNION ");
			sb.append("SELECT ").append(subSelect);
		}
		return appended;
	}
	
	static Uri nameUri(String uuid) {
		return ShoppingContract.buildUriWithId(uuid, "name", 0L, 1L);
    }
	
	static Uri nameUriWithOffset(String uuid, int offset) {
		return ShoppingContract.buildUri(uuid, "name", offset);
    }
	
	/* There are only queries in this case */
	@Override
	public Uri insert2(rShoppingProvider.RequestInfo opCx, ContentValues values) { return null; }
	
	@Override
	public Cursor query2(rShoppingProvider.RequestInfo opCx, QueryArgs queryArgs, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		// The SelectionBuilder starts from the caller's selection and arguments. Everything added
		// below goes on after them.
		SelectionBuilder sb = new SelectionBuilder(selection, selectionArgs, 15);
		
		String[] searchArgs = null;
		// The search text is turned into one glob pattern. The opening parenthesis stays open here
		// and is closed by the ")" each block adds after getSelection.
		if (queryArgs.setClause != null && queryArgs.setClause.length() != 0) {
			searchArgs = new String[]{ SqlGlob.globPattern(queryArgs.setClause) };
			sb.wrapPreviousAnd();
			sb.appendRaw("(")
				.appendRaw(ShoppingContract.lower("name"))
				.appendRaw(" GLOB ? ");
			sb.appendRaw(" OR ").appendRaw(ShoppingContract.lower("info_text")).appendRaw(" GLOB ? ");
		}
		
		StringBuilder sql = new StringBuilder(512);
		boolean whereAppended = false;
		// With secondId 0, the bits of firstId choose the tables: 1 for store, 2 for label, 4 for
		// item. For example, 5 gives a union of stores and items.
		if (opCx.secondId == 0) {
			if ((opCx.firstId & 1L) != 0 && buildSelect(sql, projection, 1)) {
				sql.append(" FROM ").append("store");
				// Without search text, this block gets no WHERE clause.
				if (searchArgs != null) {
					// There are two arguments, one for the name GLOB and one for the info_text
					// GLOB.
					sb.addArgs(searchArgs);
					sb.addArgs(searchArgs);
					whereAppended = true;
					sql.append(ShoppingContract.storeInfoJoin)
						.append(" WHERE ").append(sb.getSelection()).append(")");				
				}
			}
			if ((opCx.firstId & 2L) != 0 && buildSelect(sql, projection, 2)) {
				sql.append(" FROM ").append("label");
				if (searchArgs != null) {
					// The whole selection text is repeated in this block's WHERE, so the caller's
					// arguments must be added again for their placeholders.
					if (whereAppended && selectionArgs != null)
						sb.addArgs(selectionArgs);
					whereAppended = true;
					sb.addArgs(searchArgs);
					sb.addArgs(searchArgs);
					sql.append(ShoppingContract.labelInfoJoin)
						.append(" WHERE ").append(sb.getSelection()).append(")");				
				}
			}
			if ((opCx.firstId & 4L) != 0 && buildSelect(sql, projection, 4)) {			
				sql.append(" FROM ").append("item");
				if (searchArgs != null) {
					// Items are also matched on quantity, units and codes, so this block's
					// selection has five search placeholders.
					sb.appendRaw(" OR ").appendRaw(ShoppingContract.lower("item_quantity2")).appendRaw(" GLOB ? ");
					sb.appendRaw(" OR ").appendRaw(ShoppingContract.lower("item_units")).appendRaw(" GLOB ? ");
					sb.appendRaw(" OR ").appendRaw(ShoppingContract.lower("item_codes")).appendRaw(" GLOB ? ");
					if (whereAppended && selectionArgs != null)
						sb.addArgs(selectionArgs);
					sb.addArgs(searchArgs);
					sb.addArgs(searchArgs);
					sb.addArgs(searchArgs);
					sb.addArgs(searchArgs);
					sb.addArgs(searchArgs);
					sql.append(ShoppingContract.itemInfoJoin)
						.append(" WHERE ").append(sb.getSelection()).append(")");
				}
			}
			
			if (sql.length() == 0)
				return new EmptyCursor(projection);
			
		} else if (buildSelect(sql, projection, 4)) {			
			sql.append(" FROM ").append("item");
			if (searchArgs != null || (selection != null && selection.length() != 0)) {
				if (searchArgs != null)
					sql.append(ShoppingContract.itemInfoJoin);
				sql.append(" WHERE ");
				if (searchArgs != null) {
					sb.appendRaw(" OR ").appendRaw(ShoppingContract.lower("item_quantity2")).appendRaw(" GLOB ? ");
					// Here the parenthesis is closed inside the selection, after four GLOB terms,
					// which match the four argument copies below.
					sb.appendRaw(" OR ").appendRaw(ShoppingContract.lower("item_units")).appendRaw(" GLOB ? ").appendRaw(")");
					sb.addArgs(searchArgs);
					sb.addArgs(searchArgs);
					sb.addArgs(searchArgs);
					sb.addArgs(searchArgs);
				}
				sql.append(sb.getSelection());
			}
		} else {
			return new EmptyCursor(projection);
		}

		// Every block provides display_order and name, because buildSelect always adds them, so
		// this sort is valid for the whole union.
		sql.append(" ORDER BY ").append("display_order").append(" desc")
			.append(", ").append("name");
		if (queryArgs.limit != null)
			sql.append(" LIMIT ").append(DatabaseUtils.sqlEscapeString(queryArgs.limit));
		// The arguments were added in the same order as their placeholders appear across all the
		// blocks.
		return opCx.database.rawQuery(sql.toString(), sb.getSelectionArgs());
	}

	/* There aren't any update calls */
	@Override
	public int delete2(rShoppingProvider.RequestInfo opCx, String selection, String[] selectionArgs) { return 0; }	
	@Override
	public int update2(rShoppingProvider.RequestInfo opCx, QueryArgs queryArgs, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
