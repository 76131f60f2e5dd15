/*
 * Holds an item's id, name, checked flag, price, aisle and priority, and compares entries by every
 * field except the name.
 */
package com.DorvaNia.rShopping;

// Contains information about an item
class ItemStoreEntry {
	final long id;
	final String name;
	boolean checked;
	float price;
	String aisle;
	int priority;

	public ItemStoreEntry(long id, String name, boolean checked, float price, String aisle, int priority) {
		this.id = id;
		this.name = name;
		this.checked = checked;
		this.price = price;
		this.aisle = aisle;
		this.priority = priority;
	}

	/**
	 * Price and priority default to 0 and aisle to null.
	 */
	public ItemStoreEntry(long id, String name, boolean checked) {
		this.id = id;
		this.name = name;
		this.checked = checked;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (! (obj instanceof ItemStoreEntry)) {
			return false;
		}
		ItemStoreEntry item = (ItemStoreEntry)obj;
		if (id != item.id)
			return false;
		if (checked != item.checked)
			return false;
		if (price != item.price)
			return false;
		if (priority != item.priority)
			return false;
		// Null and empty aisles count as equal; otherwise aisles are compared after trimming, so "
		// A3 " equals "A3".
		if ((aisle == null || aisle.length() == 0) && (item.aisle == null || item.aisle.length() == 0))
			return true;
		if (aisle == null && item.aisle != null)
			return false;
		if (item.aisle == null && aisle != null)
			return false;
		return aisle.trim().equals (item.aisle.trim());
	}

	@Override
	public int hashCode() {
		// Price is left out, which keeps equal entries hashing alike. The aisle is trimmed as in
		// equals, and null adds 0, the same as "".
		int result = (int) (id ^ (id >>> 32));
		result = 31 * result + (checked ? 1 : 0);
		result = 31 * result + priority;
		result = 31 * result + (aisle == null ? 0 : aisle.trim().hashCode());
		return result;
	}
}
