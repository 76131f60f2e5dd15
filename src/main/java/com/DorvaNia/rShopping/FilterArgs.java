/*
 * Holds three optional strings that name a TimestampStore key: an id, a column and a table. It can
 * carry them through a Parcel. The values are copied from another KeySource or, when there is
 * none, the column is taken from a session's uuid. Each string is parceled behind an int flag, so
 * null and empty both come back as null.
 */
package com.DorvaNia.rShopping;

import android.os.Parcel;
import android.os.Parcelable;

class FilterArgs implements TimestampStore.KeySource, Parcelable {
	private String searchKey;
	private String storeId;
	private String labelId;

	public static final Parcelable.Creator<FilterArgs> CREATOR =
			new Parcelable.Creator<FilterArgs>() {

		@Override
		public FilterArgs createFromParcel(Parcel parcel) {
			return new FilterArgs(parcel);
		}

		@Override
		public FilterArgs[] newArray(int size) {
			return new FilterArgs[size];
		}
	};

	/**
	 * The key wins over the session, and the session only supplies the column. If both are null,
	 * all three fields stay null.
	 */
	FilterArgs(TimestampStore.KeySource key, DatabaseSession session) {
		if (key != null) {
			storeId = key.getId();
			labelId = key.getColumn();
			searchKey = key.getTable();
		} else if (session != null) {
			labelId = session.uuid;
		}
	}

	/**
	 * Reads in the order writeToParcel writes: id, column, table. A flag of 0 means nothing
	 * follows and the field stays null.
	 */
	protected FilterArgs(Parcel in) {
		if (in.readInt() != 0)
			storeId = in.readString();
		if (in.readInt() != 0)
			labelId = in.readString();
		if (in.readInt() != 0)
			searchKey = in.readString();
	}

	@Override
	public String getTable() {
		return searchKey;
	}

	@Override
	public String getId() {
		return storeId;
	}

	@Override
	public String getColumn() {
		return labelId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (dest == null)
			return;
		// An empty string is treated like null and written as flag 0 alone, so "" comes back from
		// the parcel as null.
		if (storeId == null || storeId.length() == 0) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(storeId);
		}
		if (labelId == null || labelId.length() == 0) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(labelId);
		}
		if (searchKey == null || searchKey.length() == 0) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(searchKey);
		}
	}
}
