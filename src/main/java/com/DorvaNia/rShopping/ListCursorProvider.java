/*
 * Answers queries for the list of store database files and returns one MatrixCursor row for each
 * file that passes the filters. Insert, update and delete do nothing. query2 drops entries whose
 * sort key differs from the request's uuid, then applies a small parser of the selection string.
 * Static helpers build list URIs and map a list's theme preferences to a resource id.
 */
package com.DorvaNia.rShopping;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

class ListCursorProvider implements rShoppingProvider.TableHandler {
	/**
	 * The selection is read as clauses of the form "column operator ?", split on single spaces.
	 * After each clause the loop's increment also skips the next token, which is the joining word.
	 * For example, in "list_name = ? or backup_filename like ?" tokens 0–2 are the first clause,
	 * "or" is skipped and tokens 4–6 are the second. Any clause that matches returns true. An
	 * unknown column ends parsing, and the result is then false.
	 */
	private boolean matchesSelection(FileEntry entry, String selection, String[] selectionArgs) {
		if (selection == null || selection.trim().length() == 0)
			return true;
		
		String segments[] = selection.split(" ");
		int argIndex = 0;
		
		for (int i = 0; i < segments.length; ++i) {
			String column = segments[i++].trim();
			if (i >= segments.length)
				break;
			
			if ("or".equals(column.toLowerCase()))
				continue;
			
			String operator = segments[i++].trim();
			if (i >= segments.length || !"?".equals(segments[i++].trim()))
				break;
					
			String value;			
			if ("list_name".equals(column))
				value = entry.group;
			else if ("backup_filename".equals(column))
				value = entry.file.getAbsolutePath();
			else 
				break;
			
			// A missing group name is compared as an empty string.
			if (value == null)
				value = "";
			
			// An argument is used up only by = or like. An unsupported operator does not move
			// argIndex.
			if ("=".equals(operator)) {
				if (value.equals(selectionArgs[argIndex++]))
					return true;
			} else if ("like".equals(operator.toLowerCase())) {
				if (value.toLowerCase().contains(selectionArgs[argIndex++].toLowerCase()))
					return true;
			}
			// Unsupported operators are skipped
		}
		
		return false;
	}
	
	static Uri buildListUri(String authority, String listId) {
		Uri uri = ShoppingContract.buildUriPath(authority, "list", null, null);
		if (listId != null && listId.length() != 0)
			uri = Uri.withAppendedPath(uri, listId);
		return uri;
	}
	
	/**
	 * Sources 1 to 5 each map to a pair of resources, and any other value uses the default pair.
	 * The light flag picks the first resource of each pair.
	 */
	static int themeResourceFor(int source, boolean light) {
		switch (source) {
		case 1: 
			return light ? 2131689473 : 2131689472;
		case 2: 
			return light ? 2131689475 : 2131689474;
		case 3: 
			return light ? 2131689477 : 2131689476;
		case 4: 
			return light ? 2131689481 : 2131689480;
		case 5: 
			return light ? 2131689483 : 2131689482;
		default:
			return light ? 2131689479 : 2131689478;
		}
	}
	
	/**
	 * The theme is read from the preferences stored for that list id.
	 */
	static int themeResourceFromContext(Context context, String listId) {
		SharedPreferences prefs = Prefs.forUuid(context, listId);
		return themeResourceFromPrefs(prefs);		
	}
	
	static int themeResourceFromPrefs(SharedPreferences prefs) {
		return themeResourceFor(Prefs.FeatureFlag.RSS_APPLICATION_THEME.getInt(prefs),
				Prefs.FeatureFlag.RSS_APPLICATION_THEME_LIGHT.isEnabled(prefs));		
	}

	/* There are only queries in this case */
	@Override
	public Uri insert2(rShoppingProvider.RequestInfo opCx, ContentValues values) { return null; }

	/**
	 * This projection is used when the caller passes none, giving an _id column only.
	 */
	private static final String[] DEFAULT_PROJECTION = { "_id" };	
	@Override
	public Cursor query2(rShoppingProvider.RequestInfo opCx, QueryArgs queryArgs, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {

		if (projection == null)
			projection = DEFAULT_PROJECTION;
		MatrixCursor cursor = new MatrixCursor(projection);
		FileEntry[] list = StoreDatabases.listAll(opCx.context, false);
		// An empty or missing file list gives an EmptyCursor, not the MatrixCursor built above.
		if (list == null || list.length == 0)
			return new EmptyCursor(projection);
		
		int count = projection.length;
		// This counts every entry, including ones skipped below. So _id is the file's 1-based
		// position in the full list: the third file gets "3" even if the first two are filtered
		// out.
		int backupIndex = 0;			
		for (FileEntry entry : list) {
			++backupIndex;
			if (opCx.uuid != null && !opCx.uuid.equals(entry.sortKey))
				continue;
			else if (!matchesSelection(entry, selection, selectionArgs))
				continue;

			// Every value is returned as a String, and columns this method does not know stay
			// null.
			Object[] row = new Object[projection.length];
			for (int i = 0; i < count; ++i) {
				String column = projection[i];
				if (column.equalsIgnoreCase(BaseColumns._ID))
					row[i] = String.valueOf(backupIndex);
				else if (column.equalsIgnoreCase("UUID"))
					row[i] = entry.sortKey;
				else if (column.equalsIgnoreCase("list_name"))
					row[i] = entry.group;
				else if (column.equalsIgnoreCase("list_light_bg"))
					row[i] = String.valueOf(entry.hidden ? 1 : 0);
				else if (column.equalsIgnoreCase("list_theme"))
					row[i] = String.valueOf(entry.sequence);
				else if (column.equalsIgnoreCase("backup_time"))
					row[i] = String.valueOf(entry.file.lastModified());
				else if (column.equalsIgnoreCase("backup_filename"))
					row[i] = entry.file.getAbsolutePath();
			}
			
			cursor.addRow(row);
		}
		
		return cursor;
	}

	/* There aren't any update calls */
	@Override
	public int delete2(rShoppingProvider.RequestInfo opCx, String selection, String[] selectionArgs) { return 0; }	
	/**
	 * Nothing can be updated, so 0 rows are reported.
	 */
	@Override
	public int update2(rShoppingProvider.RequestInfo opCx, QueryArgs queryArgs, ContentValues values, String selection, String[] selectionArgs) { 
		return 0;
	}
}
