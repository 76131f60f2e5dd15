/*
 * Keeps the Awareness fences in line with the stores in the app's provider. syncFences walks each
 * list from ListCursorProvider, then each store in that list, adding two fences per store with
 * notifications on and a location that fences can be built from, and removing both keys otherwise;
 * everything is sent as one FenceUpdateRequest. updateFences either syncs at once or replaces a
 * single static delayed sync on the "StoreFence" handler thread, so bursts of calls lead to one
 * sync. hasFences answers with the same selection as the sync but stops at the first match.
 */
package com.DorvaNia.rShopping;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;

/** Registers or removes the fences of every store with notifications on and a location. */
class StoreFenceManager
{
	private static final String[] uuidProjection =
			new String[] { "UUID" };
	private static final String[] fenceProjection = new String[] { "UUID",
			"notifications", "latlong", "just_walking" };
	/**
	 * IFNULL turns a null latlong into length 0, so a store needs notifications set to 1 and a
	 * non-empty latlong.
	 */
	private static final String enabledSelection = "notifications" + "=1 AND "
			+ "IFNULL(LENGTH(" + "latlong" + "),0) != 0";

	private final Context context;
	private PendingIntent pendingIntent;
	private static Runnable pendingSync;	// the delayed sync waiting on the "StoreFence" queue

	// Prefer the application Context when there is one.
	StoreFenceManager(Context passContext)
	{
		if (passContext == null || passContext.getApplicationContext() == null)
			context = passContext;
		else
			context = passContext.getApplicationContext();
	}

	private void syncFences()
	{
		ContentResolver resolver = context.getContentResolver();

		Cursor fenceCursor =
				resolver.query(ListCursorProvider.buildListUri(null, null), uuidProjection, null,
						null, null);
		FenceUpdateRequest.Builder requestBuilder =
				new FenceUpdateRequest.Builder();
		boolean changed = false;
		String listUuid;
		String storeUuid;
		StoreFence fence;

		if (fenceCursor != null && fenceCursor.moveToFirst())
			do
			{
				listUuid = fenceCursor.getString(0);
				// Only 36-character values, the length of a hyphenated UUID string, are used as
				// list and store keys.
				if (listUuid != null && listUuid.length() == 36)
				{
					Cursor storeCursor = resolver.query(StoreTableHandler.storeUri(listUuid),
							fenceProjection, null, null, "display_order");
					if (storeCursor != null)
					{
						if (storeCursor.moveToFirst())
							do
							{
								storeUuid = storeCursor.getString(0);
								if (storeUuid != null
										&& storeUuid.length() == 36)
								{
									fence = new StoreFence(listUuid, storeUuid);
									String latlong = storeCursor.getString(2);
									boolean justWalking = storeCursor.getInt(3) == 1;

									// The first fence is built only when notifications are on, and
									// the second only when the first was built; both are added
									// together with one PendingIntent, or both keys are removed.
									AwarenessFence transition1 = storeCursor.getInt(1) == 1
											? fence.buildFence(context, latlong, justWalking)
											: null;
									AwarenessFence transition2 = transition1 != null
											? fence.buildSimpleFence(context, latlong, justWalking)
											: null;

									if (transition1 != null && transition2 != null)
										requestBuilder
												.addFence(fence.buildFenceKey(true), transition1,
														getPendingIntent())
												.addFence(fence.buildFenceKey(false), transition2,
														getPendingIntent());
									else
										requestBuilder.removeFence(fence.buildFenceKey(true))
												.removeFence(fence.buildFenceKey(false));
									// Set for every valid store, including removals, so any such
									// store leads to an update call.
									changed = true;
								}
							}
							while (storeCursor.moveToNext());
						storeCursor.close();
					}
				}
			}
			while (fenceCursor.moveToNext());

		if (fenceCursor != null)
			fenceCursor.close();

		if (changed)
			Awareness.getFenceClient(context).updateFences(requestBuilder.build());
	}

	/** Return the Context used by this Manager.
	 *
	 * @return The application Context, or the constructor Context without one.
	 */
	Context getContext()
	{
		return context;
	}

	/** Return the PendingIntent passed to the OS for fence transitions.
	 *
	 * @return The PendingIntent, or null without a Context.
	 */
	PendingIntent getPendingIntent()
	{
		// Built once and then reused; FLAG_UPDATE_CURRENT keeps a single intent for request code
		// 10_001, and FLAG_MUTABLE lets the sender add extras when the fence fires.
		if (pendingIntent == null && context != null)
			pendingIntent = PendingIntent.getBroadcast(context, 10_001,
					new Intent(context, IntentReceiver.class)
							.setAction("rShopping.intent.action.StoreFence"),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		return pendingIntent;
	}

	/** Report if any store has notifications on and a location.
	 *
	 * @return True if there is one.
	 */
	boolean hasFences()
	{
		if (context == null)
			return false;

		ContentResolver resolver = context.getContentResolver();

		Cursor fenceCursor =
				resolver.query(ListCursorProvider.buildListUri(null, null), uuidProjection, null,
						null, null);
		boolean hasFences = false;
		Cursor storeCursor;

		if (fenceCursor != null && fenceCursor.moveToFirst())
			do
			{
				storeCursor = resolver.query(StoreTableHandler.storeUri(fenceCursor.getString(0)),
						uuidProjection, enabledSelection, null, "display_order");
				if (storeCursor != null)
				{
					if (storeCursor.moveToFirst())
						hasFences = true;
					storeCursor.close();
				}
			}
			while (!hasFences && fenceCursor.moveToNext());

		if (fenceCursor != null)
			fenceCursor.close();

		return hasFences;
	}

	// Sync now, or replace a pending sync with one delayed by 5.1 seconds.
	void updateFences(boolean delayed)
	{
		if (context == null)
			return;
		if (delayed)
		{
			// pendingSync is static, so a delayed call from any instance replaces the one waiting;
			// calls at 0 s and 3 s give one sync at about 8.1 s.
			if (pendingSync != null)
				HandlerThreads.removeCallbacks("StoreFence", pendingSync);
			pendingSync = this::syncFences;
			HandlerThreads.postDelayed2("StoreFence", pendingSync, 5_100);
		}
		else
			syncFences();
	}
}
