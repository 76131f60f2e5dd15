/*
 * Keeps the three primary-user settings both in local preferences and in the signed-in user's
 * subscription node of the Firebase Realtime Database, and writes subscription status reports to
 * that node. saveValue updates the preference first and touches the remote node only when the key
 * is recognised and a user is signed in. getDatabase returns null when no uid is available, and
 * every writer checks for that.
 */
package com.DorvaNia.rShopping;

import android.content.Context;

import com.google.android.gms.tasks.Task;

/**
 * Handles the Shopping With primary setting
 */
class PrimaryUserStore {
	/**
	 * Returns null when the key is unknown or nobody is signed in. A null or empty value removes
	 * the remote child, while an empty string is still stored locally as an empty preference.
	 */
	Task saveValue(Context context, String key, String value) {
		com.google.firebase.database.DatabaseReference reference = getDatabase();
		Task task = null;

		if (setPrimaryPref(context, key, value) && reference != null) {
			if (value == null || value.isEmpty()) {
				task = reference.child(key).removeValue();
			} else {
				task = reference.child(key).setValue(value);
			}
		}

		return task;
	}

	/**
	 * Only the primary_name task is returned; the other two writes are not awaited.
	 */
	Task savePrimary(Context context, String primaryUid, String primaryEmail, String primaryName) {
		saveValue(context, "primary_uid", primaryUid);
		saveValue(context, "primary_email", primaryEmail);
		return saveValue(context, "primary_name", primaryName);
	}

	com.google.firebase.database.DatabaseReference getSubscriptionDb(Context context) {
		return TimestampStore.userRef(context, "subscription", null);
	}

	/**
	 * Returns true only for primary_uid, primary_email and primary_name. A uid change is logged
	 * using its last five characters.
	 */
	boolean setPrimaryPref(Context context, String key, String value) {
		Prefs.FeatureFlag pref = null;

		switch (key) {
			case "primary_uid":
				pref = Prefs.FeatureFlag.RSS_SW_PRIMARY_UID;
				EventLog eventLog = EventLog.getInstance();

				eventLog.append2("Primary = " + FirebaseAccountManager.lastFiveChars(value));
				break;
			case "primary_email":
				pref = Prefs.FeatureFlag.RSS_SW_PRIMARY_EMAIL;
				break;
			case "primary_name":
				pref = Prefs.FeatureFlag.RSS_SW_PRIMARY_NAME;
				break;
		}
		if (pref != null) {
			if (value == null) {
				Prefs.remove(context, pref);
			} else {
				pref.put(context, value).commit();
			}
			return true;
		}
		return false;
	}

	/**
	 * Code 100 writes "100: " plus the message to error_text and stamps error_timestamp. Any other
	 * code goes to status and stamps timestamp. key selects which timestamp child the final write
	 * targets.
	 */
	void sendStatus(Context context, SubscriptionBilling.SubState status) {
		Object key = "status";
		com.google.firebase.database.DatabaseReference reference = this.getDatabase();

		if (reference != null) {
			if (status.getCode() == 100) {
				key = "error_text";
				reference.child((String)key).setValue(Integer.toString(status.getCode()).concat(": ").concat(status.getMessage(context)));
				key = "error_timestamp";
			} else {
				reference.child((String)key).setValue(status.getCode());
				key = "timestamp";
			}
			reference.child((String)key).setValue(System.currentTimeMillis());
		}
	}

	com.google.firebase.database.DatabaseReference getDatabase() {
		String uid = FirebaseAccountManager.getCurrentUid();

		if (uid != null) {
			return TimestampStore.ref(uid, "subscription", null);
		}
		return null;
	}
}
