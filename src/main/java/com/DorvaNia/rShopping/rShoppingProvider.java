/*
 * A content provider that turns each URI into a table handler plus a RequestInfo holding the
 * parsed URI parts, and hands the call to that handler. resolveHandler splits the path into an
 * optional 36-character list uuid, a table name, up to two row identifiers and a trailing path,
 * creating the current list's database file if it is missing. Every other table opens that list's
 * database, but the "list" table gets only the path. Each insert, delete or update that changes
 * something sends a change notification; an unresolved query returns an EmptyCursor rather than
 * null.
 */
package com.DorvaNia.rShopping;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import java.io.File;

public class rShoppingProvider extends ContentProvider {
	interface TableHandler {
		int delete2(RequestInfo ri, String selection, String[] selectionArgs);
		Uri insert2(RequestInfo ri, ContentValues values);
		int update2(RequestInfo ri, QueryArgs cr, ContentValues values, String selection, String[] selectionArgs);
		Cursor query2(RequestInfo ri, QueryArgs cr, String[] projection,
									String selection, String[] selectionArgs, String sortOrder);
	}

	/**
	 * Filled in by resolveHandler. Ids left out of the URI stay 0 and uuids stay null, and
	 * database stays null for the "list" table.
	 */
	static class RequestInfo {
		final Context context;
		String uuid;
		String path;
		SQLiteDatabase database;
		long firstId;
		String firstUuid;
		long secondId;
		String secondUuid;
		RequestInfo(Context context) {
			this.context = context;
		}
	}

	// URI: /uuid/table/first_id/second_id/path1/path2...
	//		uuid is optional, without it the current database is used
	//		first_id and second_id are either 36 char uuids or numeric _id values
	//		the remaining components form the path.


	private void appendPath(RequestInfo ri, String[] parts, int slot) {
		// Joins the remaining parts with File.separator; for parts ending "a","b" the path is
		// "a/b". With no parts left, path stays null.
		for (; slot < parts.length; ++slot) {
			if (ri.path == null)
				ri.path = parts[slot];
			else
				ri.path += File.separator+parts[slot];
		}
	}

	/**
	 * Returns the column from the first row whose uuid matches, or 0 when no row matches or the
	 * cursor is null.
	 */
	static long queryLong(SQLiteDatabase db, String table, String column, String uuid) {
		long id = 0;
		Cursor curs = db.query(table, new String[]{column}, ShoppingContract.uuidSelection, new String[]{uuid}, null, null, null);
		if (curs != null) {
			if (curs.moveToFirst())
				id = curs.getLong(0);
			curs.close();
		}
		return id;
	}

	/**
	 * Runs a raw UPDATE with its arguments and returns the number of rows it changed.
	 */
	static int executeUpdate(SQLiteDatabase database, String sql, String[] args) {
		final SQLiteStatement statement = database.compileStatement(sql);
		try {
			// Every argument is bound as a string, and the statement is closed in finally even if
			// binding or execution throws.
			statement.bindAllArgsAsStrings(args);
			return statement.executeUpdateDelete();
		} finally {
			statement.close();
		}
	}

	static void notifyResolver(ContentResolver resolver, Uri uri) {
		// A null observer sends the change to every registered observer.
		resolver.notifyChange(uri, null, false); // use true to sync to cloud
	}

	static void notifyContext(Context context, Uri uri) {
		if (context != null)
			notifyResolver(context.getContentResolver(), uri);
	}

	TableHandler resolveHandler(Uri uri, RequestInfo ri) {
		String uriPath = uri.getPath();

		if (uriPath != null) {
			if (uriPath.length() >= 2) {
				// The leading '/' makes parts[0] empty, so parsing starts at index 1. "/item/5"
				// gives ["", "item", "5"]: table item, firstId 5.
				String[] parts = uriPath.split("/");
				int cur = 1;
				String part = parts[cur];
				// A part counts as a uuid only if it contains '-' after its first character. Such
				// a part must be exactly 36 characters and be followed by a table name.
				if (part.indexOf('-') > 0) {
					if (part.length() != 36 || parts.length < 3)
						return null;
					ri.uuid = part;
					++cur;
				}

				String table = parts[cur];
				++cur;
				// First start: no list has a file yet, so the current list is seeded as the default list.
				// Later the current list has no file only after it was deleted: it starts empty.
				final String current = Prefs.FeatureFlag.RSS_DB_UUID.getString(ri.context);
				// Locking on the class keeps two concurrent requests from both finding the file
				// missing and creating it.
				synchronized (rShoppingProvider.class) {
					if ((ri.uuid == null || ri.uuid.equals(current)) && !StoreDatabases.hasDatabaseFile(ri.context, current)) {
						final File[] lists = StoreDatabases.listFiles(ri.context, null, false);
						if (lists == null || lists.length == 0)
							StoreDatabases.createStoreFile(ri.context, current);
						else
							StoreDatabases.createStore(ri.context, current, null);
					}
				}
				// The list table returns before a uuid default is set or a database is opened, so
				// its handler sees only path and any explicit uuid.
				if ("list".compareToIgnoreCase(table) == 0) {
					appendPath(ri, parts, cur);
					return listHandler;
				}

				if (ri.uuid == null) // no uuid in the uri, use the current database
					ri.uuid = Prefs.FeatureFlag.RSS_DB_UUID.getString(ri.context);
				if (null == (ri.database = StoreDatabases.openStore(ri.context, ri.uuid)))
					return null;
				if (cur < parts.length) { // not at path components
					part = parts[cur];
					// A part with '-' after its first character must be a 36-character uuid.
					// Otherwise it must parse as a long, so "-5" becomes -5 and "abc" rejects the
					// URI.
					if (part.indexOf('-') > 0) {
						if (part.length() == 36)
							ri.firstUuid = part;
						else
							return null;
					}
					else
						try {
							ri.firstId = Long.parseLong(part);
						}
						catch (NumberFormatException ex) {
							return null;
						}

					++cur;
				}
				if (cur < parts.length) { // not at path components
					part = parts[cur];
					if (part.indexOf('-') > 0) {
						if (part.length() == 36)
							ri.secondUuid = part;
						else
							return null;
					}
					else
						try {
							ri.secondId = Long.parseLong(part);
						} catch (NumberFormatException ex) {
							return null;
						}
					++cur;
				}
				// Unknown table names return null even though the database was already opened
				// above.
				appendPath(ri, parts, cur);
				if ("item".compareToIgnoreCase(table) == 0)
					return itemHandler;
				if ("info".compareToIgnoreCase(table) == 0)
					return infoHandler;
				if ("store".compareToIgnoreCase(table) == 0)
					return storeHandler;
				if ("label".compareToIgnoreCase(table) == 0)
					return labelHandler;
				if ("per_store".compareToIgnoreCase(table) == 0)
					return perStoreHandler;
				if ("label_item".compareToIgnoreCase(table) == 0)
					return labelItemHandler;
				if ("sort_config".compareToIgnoreCase(table) == 0)
					return sortConfigHandler;
				if ("name".compareToIgnoreCase(table) == 0)
					return nameHandler;
			}
		}
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Context context = getContext();
		RequestInfo ri = new RequestInfo(context);
		int result = 0;

		TableHandler th = resolveHandler(uri, ri);
		// Change notification goes to the request URI, and only when at least one row was deleted.
		if (th != null && (result = th.delete2(ri, selection, selectionArgs)) != 0) {
			notifyContext(context, uri);
		}

		return result;
	}

	@Override
	public String getType(Uri arg0) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Context context = getContext();
		RequestInfo ri = new RequestInfo(context);
		Uri result = null;

		TableHandler th = resolveHandler(uri, ri);
		if (th != null && null != (result = th.insert2(ri, values))) {
			// Notifies the URI returned by the handler, not the request URI.
			notifyContext(context, result);
		}

		return result;
	}

	@Override
	public boolean onCreate() {
		// Nothing to set up here, since the handlers are built as field initializers.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String select, String[] selectionArgs, String order) {
		RequestInfo ri = new RequestInfo(getContext());

		TableHandler th = resolveHandler(uri, ri);
		if (th != null) {
			// Query options are read with readQueryOptions, while update uses queryFromUri; query
			// sends no notification.
			return th.query2(ri, ShoppingContract.readQueryOptions(uri), projection,
											select, selectionArgs, order);
		}
		return new EmptyCursor(projection);
	}

	@Override 
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Context context = getContext();
		RequestInfo ri = new RequestInfo(context);
		int result = 0;

		TableHandler th = resolveHandler(uri, ri);
		if (th != null && 0 != (result = th.update2(ri, ShoppingContract.queryFromUri(uri), values, selection, selectionArgs))) {
			notifyContext(context, uri);
		}

		return result;
	}

	/**
	 * Each handler is one instance per provider, shared by all requests; per-request data travels
	 * only in RequestInfo.
	 */
	private final TableHandler itemHandler = new ItemProviderHandler();

	private final TableHandler storeHandler = new StoreTableHandler();

	private final TableHandler perStoreHandler = new PerStoreTable();

	private final TableHandler labelHandler = new LabelTable();

	private final TableHandler labelItemHandler = new LabelItemTable();

	private final TableHandler nameHandler = new SearchProvider();

	private final TableHandler listHandler = new ListCursorProvider();

	private final TableHandler infoHandler = new InfoTableHandler();

	private final TableHandler sortConfigHandler = new SortConfigHandler();
}
