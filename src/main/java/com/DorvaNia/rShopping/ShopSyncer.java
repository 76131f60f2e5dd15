/*
 * Pushes local shop records to a Firebase realtime database and an icon file to Firebase storage,
 * and removes remote records and listings. Work reaches the database through one static gate:
 * while ready is true, tasks pile up in pendingTasks. Once the shared stateListener sees state
 * code 300, it clears ready and posts the queue through DbCoupler. From then on, each task runs at
 * once on the calling thread while lock is held. Writes go through writeValues, which filters
 * columns with isSyncColumn, and the icon takes its own asynchronous path through syncInfoIcon.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.net.Uri;
import android.util.ArrayMap;

import com.google.firebase.database.ValueEventListener;

import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ShopSyncer implements DbCoupler.DbBackend{
	private final com.google.firebase.database.FirebaseDatabase database;

	static final String infoIconContents = "info_icon".concat("_contents");
	/**
	 * Shared by all instances and guarded by lock; it is emptied only when the state listener
	 * releases the gate.
	 */
	private static final List pendingTasks = new ArrayList(20);
	// tasks are queued while this is set
	private static boolean ready = true;
	private static final char[] lock = new char[0];
	/**
	 * Static, so every instance subscribes the same listener; unregister removes it from the
	 * repository again.
	 */
	private static final SubscriptionBilling.SubStateListener stateListener = new SubscriptionBilling.SubStateListener() {
		@Override
		public void onState(SubscriptionBilling.SubState state) {
			if (state.getCode() == 300) {
				synchronized (lock) {
					ready = false;
					for (int i = 0; i < pendingTasks.size(); i++) {
						// Queued tasks are handed to DbCoupler.postTask in the order they were
						// added, not run here inside the lock.
						DbCoupler.postTask((Runnable) pendingTasks.get(i));
					}
					pendingTasks.clear();
				}
			}
		}

		@Override
		public String getKey() {
			return "Coupler";
		}
	};

	ShopSyncer(com.google.firebase.database.FirebaseDatabase database) {
		this.database = database;
		ShopWithApplication.getRepository().subscribe(stateListener);
	}

	/**
	 * Reads the remote record once and writes info_icon, its storage key and a new timestamp. The
	 * file is uploaded only when the stored name differs.
	 */
	private void syncInfoIcon(Context context, final com.google.firebase.database.DatabaseReference listed, final TimestampStore timestamps, final String storeId) {
		listed.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
				final String fileName = timestamps.getValues().getAsString("info_icon");
				// The storage key is taken from the timestamp store with a null store id, and the
				// same key is stored in the record's contents field.
				final String key = timestamps.getKeyFor(context, null);

				OnSuccessListener<com.google.firebase.storage.UploadTask.TaskSnapshot> success = new OnSuccessListener<com.google.firebase.storage.UploadTask.TaskSnapshot>() {
					@Override
					public void onSuccess(com.google.firebase.storage.UploadTask.TaskSnapshot taskSnapshot) {
						if (key != null) {
							Map fileInfo = new HashMap(1);

							fileInfo.put("info_icon", fileName);
							fileInfo.put(infoIconContents, key);
							fileInfo.put("timestamp", timestamps.setTimestamp(context, 0, storeId));
							listed.updateChildren(fileInfo);
						}
					}
				};

				// If the remote name already matches, the upload is skipped and the success
				// handler is called directly with a null snapshot, which only rewrites the fields.
				if (snapshot.hasChild("info_icon") && fileName.equals(snapshot.child("info_icon").getValue()))
					success.onSuccess(null);
				else {
					ShopImageStore icon = new ShopImageStore(context);

					if (icon.setFromPath(fileName) && key != null) {
						final com.google.firebase.storage.StorageReference baseWriter = com.google.firebase.storage.FirebaseStorage.getInstance().getReference(key);
						final Uri file = Uri.fromFile(icon.getFile());

						// The old object is deleted first; addOnCompleteListener starts the upload
						// whether or not the delete succeeded, for example when no object existed
						// yet.
						baseWriter.delete().addOnCompleteListener(task -> baseWriter.putFile(file)
								.addOnSuccessListener(success));
					}
				}
			}

			@Override
			public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
			}
		});
	}

	// validate which keys we support
	@Override
	public boolean isSyncColumn(String key) {
		// Keys that are null, empty, or contain '.', '[' or ']' fall through to a printed stack
		// trace. Id columns and the three feature-flag keys are refused quietly, with names
		// compared case-insensitively.
		if (key != null && !key.isEmpty() && !key.contains(".") && !key.contains("[") && !key.contains("]"))
			return !"UUID".equalsIgnoreCase(key)
					&& !"item_id".equalsIgnoreCase(key)
					&& !"store_id".equalsIgnoreCase(key)
					&& !"info_id".equalsIgnoreCase(key)
					&& !"label_id".equalsIgnoreCase(key)
					&& !"_id".equalsIgnoreCase(key)
					&& !"name_id".equalsIgnoreCase(key)
					&& !Prefs.FeatureFlag.RSS_FIRST_BASKET_HIDE.key.equalsIgnoreCase(key)
					&& !Prefs.FeatureFlag.RSS_FIRST_BASKET_SHOW.key.equalsIgnoreCase(key)
					&& !Prefs.FeatureFlag.RSS_NEEDED_TIP_SHOWN.key.equalsIgnoreCase(key);
		new Throwable().printStackTrace();
		return false;
	}

	// widen Float and Integer values to the types the database stores
	private Object normalizeValue(Object value) {
		// For example 2.5f becomes 2.5d and 7 becomes 7L; any other type passes through unchanged.
		if (value instanceof Float)
			return (double)(Float)value;
		if (value instanceof Integer)
			return (long)(Integer)value;
		return value;
	}

	@Override
	public void processRecord(final Context context, final TimestampStore timestamps, final String storeId) {
		// The key is computed inside the task, after the write-access check, so it reflects the
		// store at run time rather than at queue time.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				PermissionSyncListener.checkWriteAccess(context, timestamps.id, new Runnable() {
					@Override
					public void run() {
						String key = timestamps.getKeyFor(context, storeId);

						if (key != null) {
							// drop a trailing "[UUID]" component together with its separator
							if (key.endsWith("[UUID]"))
								key = key.substring(0, key.lastIndexOf("[UUID]") - 1);
							if (isValidPath(key)) {
								// The local timestamp entry is removed before the remote value,
								// and only when the trimmed key is a valid path.
								timestamps.remove(context, storeId);
								database.getReference(key).removeValue();
							}
						}
					}
				});
			}
		};
		synchronized (lock) {
			// While ready is set the task waits in the queue. Otherwise it runs inline with lock
			// still held.
			if (ready)
				pendingTasks.add(task);
			else {
				task.run();
				return;
			}
		}
	}

	private boolean isValidPath(String key) {
		if (key != null && !key.isEmpty() && !key.contains("[")&& !key.contains("]"))
			return true;
		new Throwable().printStackTrace();
		return false;
	}

	/**
	 * The responder runs first, before the listing is cleared. The listing path comes from a
	 * "list" timestamp store for the uuid, and setting null removes it remotely.
	 */
	private void clearListing(Runnable responder, Context context, String forUUID) {
		if (responder != null)
			responder.run();
		PermissionDatabase.addSilentUserInfoListener(context, forUUID, false, false, false, true, null);

		TimestampStore timestamps = new TimestampStore("list", forUUID, null, null);
		String path = timestamps.getKeyFor(context, null);
		database.getReference(path).setValue(null);
	}

	@Override
	public void deleteRecord(final Context accessContext, final String forUUID, final Runnable responder) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				clearListing(responder, accessContext, forUUID);
			}
		};
		// checkSynced chooses one of the two runnables. The first clears the remote listing
		// through the ready gate; the second deletes the local store and runs the responder.
		PermissionSyncListener.checkSynced(accessContext, forUUID, new Runnable() {
			@Override
			public void run() {
				runWhenReady(task);
			}
		}, new Runnable() {
			@Override
			public void run() {
				resetStore(accessContext, forUUID, responder);
			}
		});
	}

	private void writeValues(String fullPath, final TimestampStore timestamps, final Context context, final String storeId, AbstractCallbackAdapter adapter) {
		com.google.firebase.database.DatabaseReference listed = database.getReference(fullPath);
		Map values = new ArrayMap(timestamps.getValues().size());

		// Only sync columns are copied. An info_icon with a value is handled asynchronously by
		// syncInfoIcon; an empty or null one writes nulls, which clear both icon fields.
		for (Map.Entry<String, Object> value: timestamps.getValues().valueSet()){
			String key = value.getKey();

			if (isSyncColumn(key)) {
				if (key.equalsIgnoreCase("info_icon")) {
					if (value.getValue() != null && !value.getValue().equals(""))
						syncInfoIcon(context, listed, timestamps, storeId);
					else {
						values.put("info_icon", null);
						values.put(infoIconContents, null);
					}
				}
				else
					values.put(key, normalizeValue(value.getValue()));
			}
		}
		// If only a non-empty icon changed, values stays empty and no update is sent here, because
		// the icon path writes its own timestamp.
		if (!values.isEmpty()) {
			values.put("timestamp", timestamps.setTimestamp(context, 0, storeId));
			listed.updateChildren(values, adapter);
		}
	}

	@Override
	public void processRecordWith(final Context context, final TimestampStore timestamps, final String storeId, final AbstractCallbackAdapter resolver) {
		// Unlike processRecord, the key is resolved and checked before queuing, so an invalid key
		// queues nothing.
		final String key = timestamps.getKeyFor(context, storeId);

		// skip keys that are not valid database paths
		if (!isValidPath(key))
			return;
		Runnable task = new Runnable() {
			@Override
			public void run() {
				PermissionSyncListener.checkWriteAccess(context, timestamps.id, new Runnable() {
					@Override
					public void run() {
						writeValues(key, timestamps, context, storeId, resolver);
					}
				});
			}
		};
		synchronized (lock) {
			if (ready)
				pendingTasks.add(task);
			else {
				task.run();
				return;
			}
		}
	}

	/**
	 * Same gate as the record methods; a task run inline here also runs while lock is held.
	 */
	private static void runWhenReady(Runnable task) {
		synchronized (lock) {
			if (ready)
				pendingTasks.add(task);
			else {
				task.run();
			}
		}
	}

	/**
	 * Deletes the local store first, then calls the resolver if one was given.
	 */
	private static void resetStore(Context context, String forUUID, Runnable resolver) {
		StoreDatabases.deleteStore(context, forUUID);
		if (resolver != null)
			resolver.run();
	}

	void unregister() {
		ShopWithApplication.getRepository().unsubscribe(stateListener);
	}
}
