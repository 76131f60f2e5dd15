/*
 * Watches the signed-in user's subscription node. Added, changed, moved and removed events all
 * pass through mirror, which hands each key and value to PrimaryUserStore.setPrimaryPref. When
 * primary_uid arrives or disappears, the SubscriptionState bound to the primary's subscription
 * node is detached; for a new value it is recreated against the node from getSubscriptionDb.
 */
package com.DorvaNia.rShopping;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Mirrors the primary settings of the subscription record into the local preferences
 */
class PrimarySubscriptionListener implements com.google.firebase.database.ChildEventListener {
	private SubscriptionState listenerBinding;
	private final PrimaryUserStore store;
	private final com.google.firebase.database.DatabaseReference database;

	/**
	 * The listener registers only when a user is signed in, since getDatabase returns null without
	 * a uid.
	 */
	PrimarySubscriptionListener() {
		this.store = new PrimaryUserStore();
		this.database = this.store.getDatabase();
		if (this.database != null) {
			this.database.addChildEventListener(this);
		}
	}

	@Override
	public void onChildMoved(com.google.firebase.database.DataSnapshot dataSnapshot, String previousChildName) {
		onChildAdded(dataSnapshot, previousChildName);
	}

	/**
	 * Always returns null, so a caller can clear its field in one assignment, as mirror does with
	 * listenerBinding.
	 */
	PrimarySubscriptionListener detach() {
		if (listenerBinding != null) {
			listenerBinding = listenerBinding.detach();
		}
		if (database != null) {
			database.removeEventListener(this);
		}
		return null;
	}

	@Override
	public void onCancelled(com.google.firebase.database.DatabaseError error) {
	}

	@Override
	public void onChildChanged(com.google.firebase.database.DataSnapshot dataSnapshot, String previousChildName) {
		onChildAdded(dataSnapshot, previousChildName);
	}

	@Override
	public void onChildAdded(com.google.firebase.database.DataSnapshot dataSnapshot, String previousChildName) {
		mirror(dataSnapshot.getKey(), dataSnapshot.getValue());
	}

	private void mirror(String key, Object value) {
		if (key == null) {
			return;
		}
		Context context = FirebaseAuth.getInstance().getApp().getApplicationContext();

		// A null value removes the preference, and losing primary_uid also drops the subscription
		// binding.
		if (value == null) {
			store.setPrimaryPref(context, key, null);

			if (key.equals("primary_uid") && listenerBinding != null) {
				listenerBinding = listenerBinding.detach();
			}
		} else if (!key.equals("status")) {
			store.setPrimaryPref(context, key, value.toString());

			if (key.equals("primary_uid")) {
				if (listenerBinding != null) {
					listenerBinding = listenerBinding.detach();
				}
				com.google.firebase.database.DatabaseReference rekey = store.getSubscriptionDb(context);

				// No binding is made when getSubscriptionDb points at the node this listener
				// already watches.
				if (rekey != null && !rekey.equals(store.getDatabase())) {
					// Register for any changes to this subscription record
					listenerBinding = new SubscriptionState(rekey);
				}
			}
		}
	}

	@Override
	public void onChildRemoved(com.google.firebase.database.DataSnapshot dataSnapshot) {
		// The removed child's snapshot still holds its old value.
		mirror(dataSnapshot.getKey(), null);
	}
}
