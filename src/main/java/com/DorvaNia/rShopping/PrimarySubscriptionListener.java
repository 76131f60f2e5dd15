package com.DorvaNia.rShopping;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Mirrors the primary settings of the subscription record into the local preferences
 */
class PrimarySubscriptionListener implements c2.a_2 {
	private SubscriptionState listenerBinding;
	private final PrimaryUserStore store;

	/**
	 * Registers itself on the user's subscription node as soon as it is built.
	 */
	PrimarySubscriptionListener() {
		this.store = new PrimaryUserStore();
		this.store.getDatabase().a(this);
	}

	@Override
	public void D(com.google.firebase.database.a_2 dataSnapshot, String previousChildName) {
		i0(dataSnapshot, previousChildName);
	}

	/**
	 * Returns null so callers can write field = field.detach().
	 */
	PrimarySubscriptionListener detach() {
		if (listenerBinding != null) {
			listenerBinding = listenerBinding.detach();
		}
		store.getDatabase().f(this);
		return null;
	}

	@Override
	public void b(c2.b_2 error) {
	}

	@Override
	public void g(com.google.firebase.database.a_2 dataSnapshot, String previousChildName) {
		i0(dataSnapshot, previousChildName);
	}

	@Override
	public void i0(com.google.firebase.database.a_2 dataSnapshot, String previousChildName) {
		String key = dataSnapshot.e();
		if (key == null) {
			return;
		}
		Context context = FirebaseAuth.getInstance().d().k();
		Object value = dataSnapshot.g();

		// A removed key clears its preference; losing the primary uid also drops the
		// subscription-state listener.
		if (value == null) {
			store.setPrimaryPref(context, key, null);

			if (key.equals("primary_uid") && listenerBinding != null) {
				listenerBinding = listenerBinding.detach();
			}
		} else if (!key.equals("status")) {
			store.setPrimaryPref(context, key, value.toString());

			if (key.equals("primary_uid")) {
				// The old binding is dropped before a new one is made, so at most one is live.
				if (listenerBinding != null) {
					listenerBinding = listenerBinding.detach();
				}
				com.google.firebase.database.b_2 rekey = store.getSubscriptionDb(context);

				// No second listener is added when the subscription node is this same reference.
				if (rekey != null && !rekey.equals(store.getDatabase())) {
					// Register for any changes to this subscription record
					listenerBinding = new SubscriptionState(rekey);
				}
			}
		}
	}

	@Override
	public void p0(com.google.firebase.database.a_2 dataSnapshot) {
		i0(dataSnapshot, null);
	}
}
