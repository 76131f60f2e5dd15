package com.DorvaNia.rShopping;

/**
 * Handles the current subscription state
 */
class SubscriptionState extends SubscriptionBilling.SubState implements c2.a_2 {
	private long timestamp;
	private int status;
	private final com.google.firebase.database.b_2 reference;

	SubscriptionState(com.google.firebase.database.b_2 reference) {
		// status starts at 0 until the remote node reports one.
		super("FB", false, 0);
		this.status = 0;
		ShopWithApplication.getRepository().addSubscriptionState(this);
		this.reference = reference;
		this.reference.a(this);
	}

	@Override
	public void D(com.google.firebase.database.a_2 dataSnapshot, String previousChildName) {
		i0(dataSnapshot, previousChildName);
	}

	@Override
	int getCode() {
		if (status < 300) {
			return this.status;
		}
		// 7776000000 ms is 90 days. A code of 300 or more reports 200 once the timestamp is older
		// than that. Because timestamp defaults to 0, a status arriving before its timestamp also
		// yields 200.
		if (System.currentTimeMillis() - timestamp > 7776000000L) {
			return 200;
		}
		return 300;
	}

	@Override
	public void b(c2.b_2 error) {
	}

	/**
	 * Returns null so callers can clear their field in the same statement.
	 */
	SubscriptionState detach() {
		ShopWithApplication.getRepository().removeSubscriptionState(false);
		reference.f(this);
		return null;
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
		Object value = dataSnapshot.g();

		// Only Long values are read. Other keys return early, so the repository is notified only
		// for status or timestamp.
		if (value instanceof Long) {
			Long remoteValue = (Long)value;

			if (key.equals("status")) {
				status = remoteValue.intValue();
			} else if (key.equals("timestamp")) {
				timestamp = remoteValue.longValue();
			} else {
				return;
			}
			ShopWithApplication.getRepository().updateSubscriptionState(null, this);
		}
	}

	@Override
	public void p0(com.google.firebase.database.a_2 dataSnapshot) {
		i0(dataSnapshot, null);
	}
}
