/*
 * Tracks a subscription node's status and timestamp children as the Firebase listener delivers
 * them, and exposes them through getCode. After each accepted update it notifies the application's
 * repository. The constructor registers this object as the repository state before listening, and
 * detach clears that state and stops listening.
 */
package com.DorvaNia.rShopping;

/**
 * Handles the current subscription state
 */
class SubscriptionState extends SubscriptionBilling.SubState implements com.google.firebase.database.ChildEventListener {
	private long timestamp;
	private int status;
	private final com.google.firebase.database.DatabaseReference reference;

	SubscriptionState(com.google.firebase.database.DatabaseReference reference) {
		super("FB", false, 0);
		this.status = 0;
		ShopWithApplication.getRepository().setState(this);
		this.reference = reference;
		this.reference.addChildEventListener(this);
	}

	@Override
	public void onChildMoved(com.google.firebase.database.DataSnapshot dataSnapshot, String previousChildName) {
		onChildAdded(dataSnapshot, previousChildName);
	}

	@Override
	int getCode() {
		// Codes under 300 pass through unchanged. At 300 or above, 300 is reported only while
		// timestamp is within 7776000000 ms (90 days); otherwise the result is 200. For example,
		// status 300 with no timestamp received yet (still 0) gives 200.
		if (status < 300) {
			return this.status;
		}
		if (System.currentTimeMillis() - timestamp > 7776000000L) {
			return 200;
		}
		return 300;
	}

	@Override
	public void onCancelled(com.google.firebase.database.DatabaseError error) {
	}

	SubscriptionState detach() {
		ShopWithApplication.getRepository().clearState(false);
		reference.removeEventListener(this);
		return null;
	}

	@Override
	public void onChildChanged(com.google.firebase.database.DataSnapshot dataSnapshot, String previousChildName) {
		onChildAdded(dataSnapshot, previousChildName);
	}

	@Override
	public void onChildAdded(com.google.firebase.database.DataSnapshot dataSnapshot, String previousChildName) {
		String key = dataSnapshot.getKey();
		if (key == null) {
			return;
		}
		Object value = dataSnapshot.getValue();

		// Only Long values for status or timestamp are applied. Other keys or value types change
		// nothing and send no notification.
		if (value instanceof Long) {
			Long remoteValue = (Long)value;

			if (key.equals("status")) {
				status = remoteValue.intValue();
			} else if (key.equals("timestamp")) {
				timestamp = remoteValue.longValue();
			} else {
				return;
			}
			ShopWithApplication.getRepository().notifyListeners(null, this);
		}
	}

	@Override
	public void onChildRemoved(com.google.firebase.database.DataSnapshot dataSnapshot) {
		// The removed snapshot is re-applied as if it were added, so the last received value stays
		// in effect.
		onChildAdded(dataSnapshot, null);
	}
}
