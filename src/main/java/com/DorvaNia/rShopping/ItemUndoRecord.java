/*
 * Holds one undoable change to an item row. The type field says which kind of change it is, and
 * each constructor fills only the fields that kind uses. The record is passed through an Android
 * Parcel: writeToParcel sends the type's ordinal, the row id, a store id when the type sorts after
 * _ICUET_WITH_STORE_ID, and then a payload chosen by type. The private Parcel constructor reads
 * the same values back in the same order, so a change to one side must be matched on the other.
 */
package com.DorvaNia.rShopping;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A single item change that can be passed in a Parcel.
 */
final class ItemUndoRecord implements Parcelable {

	/**
	 * Ordinals are written to the parcel and read back through values(), so reordering or
	 * inserting constants changes what a parcel decodes to. A constant's position relative to
	 * _ICUET_WITH_STORE_ID also decides whether a store id is sent: ICUET_PRICE has ordinal 12,
	 * above the marker's 11, so it carries one.
	 */
	enum ChangeType {
		ICUET_NAME, ICUET_STATE_COUPON, ICUET_COUPON, ICUET_TAXABLE,
		ICUET_LABELS, ICUET_QUANTITY, ICUET_UNITS, ICUET_GROUP,
		ICUET_NOTE, ICUET_CODES, ICUET_QUANTITY_UNITS,
		_ICUET_WITH_STORE_ID,  // Types after this one carry a store id.
		ICUET_PRICE, ICUET_PRICE_UNITS, ICUET_PRICE_QUANTITY,
		ICUET_PRICE_QUANTITY_UNITS, ICUET_AISLE, ICUET_PRIORITIES
	}

	final ChangeType type;
	final long rowId;

	long storeId; // 0 when the type carries no store id

	/**
	 * Also carries the aisle for ICUET_AISLE and the text of the name, units, group, note and
	 * codes changes.
	 */
	String units;
	String[] labels;
	/**
	 * Maps row ids to priorities; writeToParcel casts keys to Long and values to Integer, so
	 * entries must be of those types.
	 */
	Map priorities;

	float unitPrice;
	int stateSecond;
	int stateFirst;

	/**
	 * Raw quantity value.
	 */
	double quantity;
	boolean taxable;

	/**
	 * Builds an ICUET_STATE_COUPON record holding two state values and the taxable flag, with no
	 * store id.
	 */
	ItemUndoRecord(long rowId, int stateFirst, int stateSecond, boolean taxable) {
		this.rowId = rowId;
		type       = ChangeType.ICUET_STATE_COUPON;

		this.stateFirst  = stateFirst;
		this.stateSecond = stateSecond;
		this.taxable     = taxable;
	}

	/**
	 * The caller picks the type; the parcel code sends only the flag, for ICUET_TAXABLE and
	 * ICUET_COUPON.
	 */
	ItemUndoRecord(ChangeType changeType, long rowId, boolean taxable) {
		this.rowId = rowId;
		type = changeType;

		this.taxable = taxable;
	}

	ItemUndoRecord(long rowId, long storeId, float unitPrice) {
		type = ChangeType.ICUET_PRICE;

		this.rowId    = rowId;
		this.storeId  = storeId;
		this.unitPrice = unitPrice;
	}

	ItemUndoRecord(long rowId, long storeId, float unitPrice, double quantity) {
		type = ChangeType.ICUET_PRICE_QUANTITY;

		this.rowId    = rowId;
		this.storeId  = storeId;
		this.unitPrice = unitPrice;
		this.quantity = quantity;
	}

	ItemUndoRecord(long rowId, long storeId, float unitPrice, String units) {
		type = ChangeType.ICUET_PRICE_UNITS;

		this.rowId    = rowId;
		this.storeId  = storeId;
		this.unitPrice = unitPrice;
		this.units    = units;
	}

	ItemUndoRecord(long rowId, long storeId, float unitPrice, double quantity, String units) {
		type = ChangeType.ICUET_PRICE_QUANTITY_UNITS;

		this.rowId    = rowId;
		this.storeId  = storeId;
		this.unitPrice = unitPrice;
		this.quantity = quantity;
		this.units    = units;
	}

	ItemUndoRecord(long rowId, double quantity) {
		type = ChangeType.ICUET_QUANTITY;

		this.rowId = rowId;
		this.quantity = quantity;
	}

	ItemUndoRecord(long rowId, double quantity, String units) {
		type = ChangeType.ICUET_QUANTITY_UNITS;

		this.rowId = rowId;
		this.quantity = quantity;
		this.units = units;
	}

	/**
	 * The aisle text goes into units, which is where both parcel methods read and write it for
	 * ICUET_AISLE.
	 */
	ItemUndoRecord(long rowId, long storeId, String aisle) {
		type = ChangeType.ICUET_AISLE;

		this.rowId   = rowId;
		this.storeId = storeId;
		this.units   = aisle;
	}

	ItemUndoRecord(long rowId, Map priorities) {
		this.rowId = rowId;
		type = ChangeType.ICUET_PRIORITIES;

		this.priorities = priorities;
	}

	/**
	 * Used for the string-valued types, so an empty value and a null one are both written as the
	 * -1 marker and both come back as null.
	 */
	ItemUndoRecord(ChangeType changeType, long rowId, String data) { // empty data is stored as null
		this.type = changeType;
		this.rowId = rowId;
		this.units = data == null || data.length() == 0 ? null : data;
	}

	ItemUndoRecord(long rowId, ItemLabelSet labels) {
		this.rowId  = rowId;
		type = ChangeType.ICUET_LABELS;

		this.labels = labels.getLabels();
	}

	private ItemUndoRecord(Parcel in) {
		int ordinal = in.readInt();
		type = ChangeType.values()[ordinal];
		rowId = in.readLong();

		// Uses the same ordinal test as writeToParcel. Types at or before the marker carry no
		// store id, so storeId stays 0 for them; ICUET_QUANTITY_UNITS, at ordinal 10, is one such
		// type.
		if (ordinal > ChangeType._ICUET_WITH_STORE_ID.ordinal()) {
			storeId = in.readLong();
		} else storeId = 0;

		// A string is preceded by its length, or -1 for null.
		int labelCount;

		switch (type) {
			case ICUET_PRICE:
				unitPrice = in.readFloat();
				break;
			case ICUET_PRICE_UNITS:
				unitPrice = in.readFloat();
				labelCount = in.readInt();
				// The length serves only as a null flag; readString reads the text itself, and -1
				// gives null.
				if (labelCount >= 0) {
					units = in.readString();
				} else units = null;
				break;
			case ICUET_QUANTITY:
				quantity = in.readDouble();
				break;
			case ICUET_QUANTITY_UNITS:
				// This type has no length prefix, matching writeToParcel, which writes the string
				// directly.
				quantity = in.readDouble();
				units = in.readString();
				break;
			case ICUET_AISLE:
			case ICUET_CODES:
			case ICUET_NAME:
			case ICUET_UNITS:
			case ICUET_GROUP:
			case ICUET_NOTE:
				labelCount = in.readInt();
				if (labelCount >= 0) {
					units = in.readString();
				} else units = null;
				break;
			case ICUET_PRICE_QUANTITY_UNITS:
				unitPrice = in.readFloat();
				quantity = in.readDouble();
				labelCount = in.readInt();
				if (labelCount >= 0) {
					units = in.readString();
				} else units = null;
				break;
			case ICUET_PRICE_QUANTITY:
				unitPrice = in.readFloat();
				quantity = in.readDouble();
				break;
			case ICUET_LABELS:
				// The array is sized from the count written ahead of the labels, then filled by
				// readStringArray.
				labels = new String[in.readInt()];
				in.readStringArray(labels);
				break;
			case ICUET_PRIORITIES:
				// A count of -1 marks a null map; otherwise the id and priority arrays are paired
				// by index into a new HashMap.
				int count = in.readInt();
				if (count >= 0) {
					long ids[] = new long[count];
					int  priorities[] = new int[count];
					in.readLongArray(ids);
					in.readIntArray(priorities);
					this.priorities = new HashMap(count);
					for (int i = 0; i < count; i++) {
						this.priorities.put(ids[i], priorities[i]);
					}
				} else this.priorities = null;
				break;
			// The payload for this type is the two state ints followed by the taxable flag, which
			// the fall-through reads.
			case ICUET_STATE_COUPON:
				stateFirst  = in.readInt();
				stateSecond = in.readInt();
				// fall through
			case ICUET_TAXABLE:
			case ICUET_COUPON:
				// The flag is sent as an int, with 1 for true; any other value reads as false.
				taxable     = in.readInt() == 1;
				break;
			case _ICUET_WITH_STORE_ID:
			default:
				break;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {

		int ordinal = type.ordinal();
		out.writeInt(ordinal);

		out.writeLong(rowId);

		// This must match the reader's test so that both sides agree on whether a store id is in
		// the stream.
		if (ordinal > ChangeType._ICUET_WITH_STORE_ID.ordinal()) {
			out.writeLong(storeId);
		}

		String units;

		switch (type) {
			case ICUET_PRICE:
				out.writeFloat(unitPrice);
				break;
			case ICUET_PRICE_UNITS:
				out.writeFloat(unitPrice);
				units = this.units;
				if (units != null) {
					// Writing the length marks the value as present; the -1 in the else branch
					// stands for null.
					out.writeInt(units.length());
					out.writeString(this.units);
				} else out.writeInt(-1);
				break;
			case ICUET_QUANTITY:
				out.writeDouble(quantity);
				break;
			case ICUET_QUANTITY_UNITS:
				out.writeDouble(quantity);
				out.writeString(this.units);
				break;
			case ICUET_AISLE:
			case ICUET_CODES:
			case ICUET_NAME:
			case ICUET_UNITS:
			case ICUET_GROUP:
			case ICUET_NOTE:
				units = this.units;
				if (units != null) {
					out.writeInt(units.length());
					out.writeString(this.units);
				} else out.writeInt(-1);
				break;
			case ICUET_LABELS:
				out.writeInt(labels.length);
				out.writeStringArray(labels);
				break;
			case ICUET_PRICE_QUANTITY_UNITS:
				out.writeFloat(unitPrice);
				out.writeDouble(quantity);
				units = this.units;
				if (units != null) {
					out.writeInt(units.length());
					out.writeString(this.units);
				} else out.writeInt(-1);
				break;
			case ICUET_PRICE_QUANTITY:
				out.writeFloat(unitPrice);
				out.writeDouble(quantity);
				break;
			case ICUET_PRIORITIES:
				if (priorities != null) {
					// The map is sent as a count followed by two parallel primitive arrays, keys
					// in one and values in the other, built from keySet and values; the reader
					// pairs them again by index.
					int count = priorities.size();
					out.writeInt(count);
					Long[] keys = (Long[]) this.priorities.keySet().toArray(new Long[count]);
					long ids[] = new long[count];
					for (int i = 0; i < count; i++) {
						ids[i] = keys[i];
					}

					Integer[] values = (Integer[]) this.priorities.values().toArray(new Integer[count]);
					int priorities[] = new int[count];
					for (int i = 0; i < count; i++) {
						priorities[i] = values[i];
					}
					out.writeLongArray(ids);
					out.writeIntArray(priorities);
				} else out.writeInt(-1);
				break;
			case ICUET_STATE_COUPON:
			default:
				out.writeInt(stateFirst);
				out.writeInt(stateSecond);
				// fall through
			case ICUET_TAXABLE:
			case ICUET_COUPON:
				// Written after the two state ints for ICUET_STATE_COUPON, and on its own for the
				// taxable and coupon types.
				out.writeInt(taxable ? 1 : 0);
				break;
		}
	}

	/**
	 * Parcelable requires this field; createFromParcel hands the parcel to the private
	 * constructor.
	 */
	public static final Creator<ItemUndoRecord> CREATOR = new Creator<ItemUndoRecord>() {

		@Override
		public ItemUndoRecord createFromParcel(Parcel src) {
			return new ItemUndoRecord(src);
		}

		@Override
		public ItemUndoRecord[] newArray(int size) {
			return new ItemUndoRecord[size];
		}
	};
}
