/*
 * Keeps at most one ContentObserver per list id string, stored in a static map. Each observer
 * watches both the list's store URI and its per-store table URI, including descendants, and asks
 * StoreNotifier to refresh on any change. register and unregister add and remove entries, and
 * unregister also detaches the observer.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class ListChangeWatcher {
	/**
	 * The keys are list id strings of 36 characters, and the values are ListChangeWatcher
	 * instances.
	 */
	private static final Map watchers = new HashMap(10);
	
	private final UUID listId;
	private final String authority;
	private final Context context;
	private final ContentObserver observer;
	
	ListChangeWatcher(Context context, String authority, String listId) {
		// The observer is created before the fields are set, but it reads them only inside
		// onChange. That runs only after the registrations at the end of the constructor.
		this.observer = new ContentObserver(HandlerThreads.mainHandler) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				new StoreNotifier(ListChangeWatcher.this.authority, ListChangeWatcher.this.listId.toString())
					.refresh(ListChangeWatcher.this.context);
			}
			@Override
			public void onChange(boolean selfChange) {
				// A change without a URI goes to the same refresh path, with a null uri.
				this.onChange(selfChange, null);
			}	
		};
		
		// The application context is kept here. Both the later unregistration and every refresh
		// use it.
		this.context = context.getApplicationContext();
		this.listId = UUID.fromString(listId);
		this.authority = authority;
		
		DatabaseSession session = new DatabaseSession(context, authority);
		long storeId = new StoreRecord(session, this.listId).getStoreId();		
		Uri storeUri = StoreTableHandler.storeUriWithId(authority, storeId);
		// The same observer is registered twice, and the true flag also reports changes to URIs
		// below each one.
		session.resolver.registerContentObserver(storeUri, true, observer);
		Uri perStoreUri = PerStoreTable.tableUriWithId(session.uuid, storeId);
		session.resolver.registerContentObserver(perStoreUri, true, observer);
	}
	
	private void unregisterObserver() {
		context.getContentResolver().unregisterContentObserver(observer);
	}
	
	static void register(Context context, String authority, String listId) {
		// A duplicate id keeps the watcher that already exists. UUID.fromString in the constructor
		// throws if a 36-character id is not in UUID form.
		if (listId != null && listId.length() == 36 && !watchers.containsKey(listId))
			watchers.put(listId, new ListChangeWatcher(context, authority, listId));
	}

	static void unregister(String listId) {
		if (listId != null && listId.length() == 36) { 
			// The entry is removed from the map before its observer is unregistered, and ids that
			// are not registered are ignored.
			ListChangeWatcher watcher = (ListChangeWatcher) watchers.remove(listId);
			if (watcher != null)
				watcher.unregisterObserver();
		}
	}
}
