/*
 * Serves the "store" table of the request's database for the content provider: insert, query,
 * delete and update. Each operation addresses one store by numeric id or UUID, or a set of stores
 * through the caller's selection. After a successful change to a store named by UUID,
 * updateGeofence refreshes or removes that store's geofences and notification channel and
 * schedules a widget update. The static helpers build store URIs from the collection uuid plus a
 * row id or a store UUID.
 */
package com.DorvaNia.rShopping;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

class StoreTableHandler implements rShoppingProvider.TableHandler {

	private void updateGeofence(
			final rShoppingProvider.RequestInfo operation,
			final boolean deleted ) {

		// Runs only when both the collection id and the store id are 36-character strings, the
		// length of UUID text, so requests without a store UUID skip geofence work.
		if( null != operation.uuid && operation.uuid.length() == 36 &&
				null != operation.firstUuid && operation.firstUuid.length() == 36 ) {

			final StoreFence storeFence = new StoreFence( operation.uuid, operation.firstUuid );
			// A live store gets its fences refreshed and its channel created; a deleted one loses
			// its fences and any shown notification.
			if( !deleted ) {
				storeFence.refreshFences( operation.context );
				StoreNotifier.createChannel( operation.context, operation.uuid, operation.firstUuid );
			} else {
				storeFence.removeFences( operation.context );
				new StoreNotifier( operation.uuid, operation.firstUuid ).cancelNotification( operation.context, false );
			}

			IntentReceiver.scheduleWidgetUpdate( operation.context );
		}
	}

	static Uri storeUri( final String uuid ) {
		return storeUriWithId( uuid, 0 );
	}

	static Uri storeUriWithId(
			final String uuid,
			final long id ) {

		return ShoppingContract.buildUri(
				uuid,
				"store",
				id );
	}

	static Uri storeUriByUuid(
			String uuid,
			String itemUuid ) {

		return ShoppingContract.buildUriPath(
				uuid,
				"store",
				itemUuid,
				null );
	}

	@Override
	public Uri insert2(
			final rShoppingProvider.RequestInfo operation,
			final ContentValues values ) {

		SQLiteDatabase db = operation.database;
		final String table = "store";
		final String nullColumnHack = "store_name";
		// store_name is the null-column hack, so an empty values set still inserts a row, with
		// store_name NULL.
		final long rowId = db.insert( table, nullColumnHack, values );
		final Uri storeUri = storeUriWithId( operation.uuid, rowId );

		updateGeofence( operation, false );

		return storeUri;
	}

	@Override
	public Cursor query2(
			final rShoppingProvider.RequestInfo operation,
			final QueryArgs queryArgs,
			final String[] projection,
			final String selection,
			final String[] selectionArgs,
			final String sortOrder ) {

		long queryId = 0;
		if( operation.firstUuid != null ) {

			// A store UUID is first resolved to its row id; an unknown UUID yields an empty cursor
			// with the requested columns instead of an unfiltered query.
			queryId = rShoppingProvider.queryLong(
					operation.database,
					"store", "store_id", operation.firstUuid );
			if( 0 == queryId ) {
				return new EmptyCursor( projection );
			}
		} else {
			queryId = operation.firstId;
		}
		SelectionBuilder localSelect = new SelectionBuilder( selection, selectionArgs, 1 );
		// A queryId of 0 adds no id condition, so only the caller's selection applies.
		if( 0 != queryId ) {
			localSelect.appendEquals( ShoppingContract.storeIdSelection, queryId );
		}
		final String table = queryArgs.tableFor( "store" );
		return operation.database.query(
				table,
				projection,
				localSelect.getSelection(), localSelect.getSelectionArgs(),
				queryArgs.groupBy, null, sortOrder, queryArgs.limit );
	}

	@Override
	public int delete2(
			final rShoppingProvider.RequestInfo operation,
			final String selection,
			final String[] selectionArgs ) {

		int count;
		// Without an id or UUID the caller's selection is used as given; otherwise a UUID takes
		// precedence over a numeric id.
		if( operation.firstId == 0 && operation.firstUuid == null ) {
			count = operation.database.delete( "store", selection, selectionArgs );
		} else {
			SelectionBuilder selectBy = new SelectionBuilder( selection, selectionArgs, 1 );
			if( operation.firstUuid != null ) {
				selectBy.appendEqualsText( ShoppingContract.uuidSelection, operation.firstUuid );
			} else {
				selectBy.appendEquals( ShoppingContract.storeIdSelection, operation.firstId );
			}
			count = operation.database.delete( "store", selectBy.getSelection(), selectBy.getSelectionArgs() );
		}

		// Geofences are touched only when at least one row was deleted.
		if( count > 0 ) {
			updateGeofence( operation, true );
		}
		return count;
	}

	@Override
	public int update2(
			final rShoppingProvider.RequestInfo operation,
			final QueryArgs queryArgs,
			final ContentValues values,
			final String selection,
			final String[] selectionArgs ) {

		int count;
		// The plain update path is taken only when no id, no UUID and no raw SET clause are given.
		if( operation.firstId == 0 && operation.firstUuid == null
				&& null == queryArgs.setClause ) {
			count = operation.database.update(
					"store", values, selection, selectionArgs );
		} else {
			SelectionBuilder selectBy = new SelectionBuilder( selection, selectionArgs, 1 );
			if( operation.firstUuid != null ) {
				selectBy.appendEqualsText( ShoppingContract.uuidSelection, operation.firstUuid );
			} else if( operation.firstId != 0 ) {
				selectBy.appendEquals( ShoppingContract.storeIdSelection, operation.firstId );
			}
			if( null == queryArgs.setClause ) {
				count = operation.database.update( "store", values, selectBy.getSelection(), selectBy.getSelectionArgs() );
			} else {

				// Semicolons are blanked out so the SET clause stays a single statement.
				String listString = queryArgs.setClause.replace( ';', ' ' );
				// The WHERE clause is the combined caller selection and id condition, and its
				// arguments are passed to executeUpdate.
				String sql = "UPDATE " + "store" + " SET " + listString + " WHERE " + selectBy.getSelection();
				count = rShoppingProvider.executeUpdate( operation.database, sql, selectBy.getSelectionArgs() );
			}

		}
		// As with delete, geofences are refreshed only when at least one row changed.
		if( count > 0 ) {
			updateGeofence( operation, false );
		}

		return count;
	}
}
