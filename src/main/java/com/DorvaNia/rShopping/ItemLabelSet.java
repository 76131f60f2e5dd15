package com.DorvaNia.rShopping;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

//
// The set of labels of one item, with loading, comparing, editing and saving.
//
class ItemLabelSet {
	private final DatabaseSession helper;
	private long itemId;
	private ArrayList labels;
	private boolean loaded;
	private DbCoupler operationQueue;

	final static String SORT_ORDER = "label_name COLLATE NOCASE";
	private final static String[] NAME_PROJECTION = {
			"label_name"
	};
	private final static String[] ID_UUID_PROJECTION = {
			"label_id",
			"UUID"
	};
	private final static String[] LABEL_DETAIL_PROJECTION = {
			ShoppingContract.labelIdColumn,
			"label_name",
			"UUID"
	};
	private final static String[] ITEM_LABEL_PROJECTION = {
			ShoppingContract.labelIdColumn + " AS " + "_id",
			"label_name",
			"info_id"
	};
	private final static String[] DISTINCT_ITEM_LABEL_PROJECTION = {
			"DISTINCT " + ShoppingContract.labelIdColumn + " AS " + "_id",
			"label_name",
			"info_id"
	};
	private final static String[] UUID_PROJECTION = {
			"UUID"
	};
	private final static String NAME_MATCH_SELECTION =
			"LOWER(" + "label_name" + ")=LOWER(?)";

	private ItemLabelSet(DatabaseSession _helper, boolean _loaded) {
		helper = _helper;
		loaded = _loaded;
	}
	// Starts an empty set that counts as loaded.
	ItemLabelSet(DatabaseSession _helper) {
		this(_helper, true);
	}
	// Looks up the labels for an item, either now or on first use.
	ItemLabelSet(DatabaseSession _helper, long _itemId, boolean loadNow) {
		this(_helper, false);
		itemId = _itemId;
		if (loadNow) loadLabels();
	}
	// Looks up the labels for an item on first use.
	ItemLabelSet(DatabaseSession _helper, long _itemId) {
		this(_helper, _itemId, false);
	}
	// Builds the set from the given labels, trimmed and cut to 40 characters, and saves
	// them right away if asked.
	ItemLabelSet(DatabaseSession _helper, long _itemId, String[] labels, boolean doInserts) {
		this(_helper, true);

		itemId = _itemId;
		this.labels = new ArrayList(labels.length);

		String label;
		for (String s : labels) {
			label = s.trim();
			if (label.length() > 40) {
				this.labels.add(label.substring(0, 40));
			} else {
				this.labels.add(label);
			}
		}

		if (doInserts) saveLabels();
	}
	// Loads the names of the given label IDs, for filtering.
	ItemLabelSet(DatabaseSession _helper, long[] ids) {
		this(_helper, true);
		labels = new ArrayList(ids.length);

		StringBuilder builder = new StringBuilder(100);
		builder.append("label_id");
		builder.append(" IN (");
		String separator = "";
		for (long id : ids) {
			builder.append(separator);
			builder.append(id);
			separator = ",";
		}
		builder.append(")");

		Cursor c = helper.resolver.query(LabelTable.labelUri(helper.uuid), NAME_PROJECTION, builder.toString(), null,
				"LOWER(" + "label_name" + ")");
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					String tmp = c.getString(0);
					if (tmp != null && tmp.trim().length() != 0) labels.add(tmp.trim());
				} while (c.moveToNext());
			}
			c.close();
		}
	}
	// Parses a comma-separated label string.
	//
	// NOTE: convert all line breaks to spaces, do simple trim/space-squeeze, limit
	// length, and finally do a quick copy to a HashSet to remove duplicates.
	ItemLabelSet(DatabaseSession _helper, long _itemId, String _labels) {
		this(_helper, true);
		itemId = _itemId;

		int found;
		ArrayList labels = new ArrayList(10);
		while (_labels.contains(",")) {
			found = _labels.indexOf(',');
			String label = _labels.substring(0, found).replace('\n', ' ').
					replaceAll(" +", " ").trim();
			if (label.length() > 0) {
				if (label.length() > 40) {
					labels.add(label.substring(0, 40));
				} else {
					labels.add(label);
				}
			}
			if (found < _labels.length() - 1) {
				_labels = _labels.substring(found + 1);
			} else {
				_labels = "";
			}
		}
		String label = _labels.replace('\n', ' ').replaceAll(" +", " ").trim();
		if (label.length() > 0) {
			if (label.length() > 40) {
				labels.add(label.substring(0, 40));
			} else {
				labels.add(label);
			}
		}

		HashSet<String> hashSet = new HashSet<>(labels);
		this.labels = new ArrayList(hashSet.size());
		this.labels.addAll(hashSet);
	}

	private DbCoupler getOperationQueue() {
		if (operationQueue == null) operationQueue =
				new DbCoupler(helper.context);
		return operationQueue;
	}
	private void loadLabels() {
		if (itemId == 0) return;

		Uri uri = ShoppingContract.appendQueryOptions(LabelItemTable.listUri(helper.uuid),
				ShoppingContract.labelItemLabelJoin, null, null);
		Cursor c = helper.resolver.query(uri, NAME_PROJECTION, ShoppingContract.itemIdSelection,
				new String[]{String.valueOf(itemId)}, SORT_ORDER);
		if (c != null) {
			if (c.moveToFirst()) {
				labels = new ArrayList(c.getCount());
				do {
					String tmp = c.getString(0);
					if (tmp != null && tmp.trim().length() != 0) labels.add(tmp);
				} while (c.moveToNext());
			}
			c.close();
		}
		loaded = true;
	}
	boolean hasSameLabels(ItemLabelSet other) {
		if (!loaded) loadLabels();
		if (!other.loaded) other.loadLabels();
		if (labels == null || labels.size() == 0) return (other.labels == null ||
				other.labels.size() == 0);
		if (other.labels == null || other.labels.size() == 0) return false;

		// Check both directions, since either set could be larger. Names are compared
		// case-insensitive.
		for (String s : (ArrayList<String>) labels) {
			boolean matched = false;
			for (String t : (ArrayList<String>) other.labels) {
				if (s.compareToIgnoreCase(t) == 0) {
					matched = true;
					break;
				}
			}
			if (!matched) return false;
		}
		for (String s : (ArrayList<String>) other.labels) {
			boolean matched = false;
			for (String t : (ArrayList<String>) labels) {
				if (t.compareToIgnoreCase(s) == 0) {
					matched = true;
					break;
				}
			}
			if (!matched) return false;
		}
		return true;
	}

	void addLabel(String label) {
		if (!loaded) loadLabels();
		if (label == null || label.trim().length() == 0) return;

		if (labels == null || labels.size() == 0) {
			labels = new ArrayList(1);
			labels.add(label.trim());
		} else {
			if (containsLabel(label.trim())) return;
			labels.add(label.trim());
		}
	}
	//
	// Pushes the item's label mappings through the operation queue, adding the
	// labels that the item isn't linked to yet.
	//
	void syncItemLabels() {
		if (itemId == 0) return;

		// Collect the UUIDs of the item's current labels; the comparison is done in memory.
		Uri uri = ShoppingContract.appendQueryOptions(LabelItemTable.listUri(helper.uuid),
				ShoppingContract.labelItemLabelJoin, null, null);
		Cursor c1 = helper.resolver.query(uri, UUID_PROJECTION, ShoppingContract.itemIdSelection,
				new String[]{String.valueOf(itemId)}, null);
		if (c1 == null) return;

		int linkCount = c1.getCount();
		String ids[] = new String[linkCount];

		ContentValues values = new ContentValues();
		int found = 0;
		String tmp;
		if (c1.moveToFirst()) {
			do {
				tmp = c1.getString(0);
				if (tmp != null && tmp.length() == 36) {
					ids[found++] = tmp;
					values.put(tmp, true);
				}
			} while (c1.moveToNext());
		}
		c1.close();

		Uri base;
		String itemTable = new ShoppingItem(helper, itemId, 0).getTable();

		// No links: just push the empty mapping.
		if (found == 0) {
			getOperationQueue().forEachUuidAsync(
					new TimestampStore("item_label", helper, itemTable, null),
					null, null);
			return;
		}

		// Go through all labels to see if there are any new ones for this item.
		base = LabelTable.labelUri(helper.uuid);
		Cursor c = helper.resolver.query(base, UUID_PROJECTION, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					tmp = c.getString(0);
					if (tmp == null || tmp.length() != 36) continue;

					int i;
					for (i = 0; i < linkCount; ++i) {
						String prior = ids[i];
						if (prior != null && prior.equals(tmp)) {
							break;
						}
					}
					// No match found means that we have a new label to add.
					if (i == linkCount) {
						getOperationQueue().forEachUuidAsync(
								ShoppingLabel.newItemLabel(helper, itemTable), tmp, null);
						values.put("timestamp", System.currentTimeMillis());
					}
				} while (c.moveToNext());
			}
			c.close();
		}

		TimestampStore item_label = new TimestampStore("item_label", helper,
				itemTable, values);
		getOperationQueue().handleCursor(item_label, null, null);
	}
	boolean containsLabel(String label) {
		if (!loaded) loadLabels();
		if (labels == null || labels.size() == 0) return false;

		for (Object s : labels) {
			if (((String)s).equalsIgnoreCase(label)) return true;
		}
		return false;
	}
	Cursor queryLabelCursor(long itemId, boolean showQuantities) {
		Cursor c;
		if (!showQuantities) {
			c = helper.resolver.query(LabelTable.labelUri(helper.uuid),
					ITEM_LABEL_PROJECTION, null, null, SORT_ORDER);
		} else {
			Uri uri = ShoppingContract.appendQueryOptions(LabelItemTable.listUri(helper.uuid),
					ShoppingContract.labelItemLabelJoin + ShoppingContract.labelItemPerStoreJoin,
					null, null);
			c = helper.resolver.query(uri, DISTINCT_ITEM_LABEL_PROJECTION,
					ShoppingContract.qualifiedPerStoreStoreIdSelection,
					new String[]{String.valueOf(itemId)}, SORT_ORDER);
		}
		return c;
	}

	String[] getLabels() {
		if (!loaded) loadLabels();
		if (labels == null || labels.size() == 0) return new String[0];
		return (String[])labels.toArray(new String[labels.size()]);
	}
	void removeLabel(String label) {
		if (!loaded) loadLabels();
		if (labels == null) return;

		String tmp;
		for (int i = 0; i < labels.size(); ++i) {
			tmp = (String)labels.get(i);
			if (tmp.equalsIgnoreCase(label)) {
				labels.remove(i);
				return;
			}
		}
	}
	//
	// Writes the set to the label-item map for this item, creating missing labels,
	// and pushes the label and mapping changes through the operation queue.
	//
	void saveLabels() {
		if (itemId == 0) return;

		// See if the item has any records in the map table.
		Uri base = LabelItemTable.itemUri(helper.uuid, itemId);
		Uri uri = ShoppingContract.appendQueryOptions(base, ShoppingContract.labelItemLabelJoin,
				null, null);
		Cursor c = helper.resolver.query(uri, LABEL_DETAIL_PROJECTION, null, null, null);
		if (c == null) return;

		ContentValues pushed = new ContentValues(1);
		String itemTable = new ShoppingItem(helper, itemId, 0).getTable();

		// No previous labels means we can just add the current set.
		int row_count = c.getCount();
		if (row_count == 0) {
			c.close();
			if (labels == null || labels.size() == 0) return;

			ContentValues itemIdValues = new ContentValues();
			itemIdValues.put("item_id", itemId);

			// Find or create each label, then map it to the item.
			String uuid;
			base = LabelTable.labelUri(helper.uuid);
			for (Object s : labels) {
				c = helper.resolver.query(base, ID_UUID_PROJECTION, NAME_MATCH_SELECTION,
						new String[]{(String)s}, null);
				if (c == null) continue;

				long labelId;
				if (c.moveToFirst()) {
					labelId = c.getLong(0);
					uuid = c.getString(1);
				} else {
					ContentValues newLabel = new ContentValues();
					uuid = UUID.randomUUID().toString();
					newLabel.put("label_name", (String)s);
					newLabel.put("UUID", uuid);

					Uri inserted = helper.resolver.insert(base, newLabel);
					labelId = ContentUris.parseId(inserted);
					getOperationQueue().handleCursor(new TimestampStore(
							"label", helper, uuid, newLabel), null, null);
				}
				c.close();

				itemIdValues.put("label_id", labelId);
				helper.resolver.insert(LabelItemTable.listUri(helper.uuid), itemIdValues);

				pushed.put(uuid, true);
			}
			getOperationQueue().handleCursor(new TimestampStore(
					"item_label", helper, itemTable, pushed), null, null);
			return;
		}

		// Labels that are already mapped are removed from this copy, leaving the ones to
		// add. Mappings whose label isn't in the set any more are deleted.
		ArrayList handled = (labels == null) ? new ArrayList(0) : new ArrayList(labels);

		long[] dropped_ids = new long[row_count];
		String[] target_ids = new String[row_count];
		c.moveToFirst();
		int found = 0;
		do {
			long id = c.getLong(0);
			String tmp = c.getString(1);
			String uuid = c.getString(2);

			int match = -1;
			for (int j = 0; j < handled.size(); ++j) {
				if (((String)handled.get(j)).equalsIgnoreCase(tmp)) {
					match = j;
					break;
				}
			}
			if (match < 0) {
				dropped_ids[found] = id;
				target_ids[found++] = uuid;
			} else {
				handled.remove(match);
			}
		} while (c.moveToNext());
		c.close();

		base = LabelItemTable.listUri(helper.uuid);
		Uri itemUri;
		if (found > 0) {
			TimestampStore ibayca;
			pushed.put("timestamp", System.currentTimeMillis());
			for (int i = 0; i < found; ++i) {
				itemUri = LabelItemTable.labelItemUri(helper.uuid, itemId, dropped_ids[i]);
				helper.resolver.delete(itemUri, null, null);
			}
			ibayca = new TimestampStore("item_label", helper,
					itemTable, "[UUID]", null);
			for (int i = 0; i < found; ++i) {
				getOperationQueue().forEachUuidAsync(ibayca, target_ids[i], null);
			}
		}

		// Now add the labels left in the handled list.
		ContentValues labelValues = new ContentValues();
		ContentValues itemIdValues = new ContentValues();
		itemIdValues.put("item_id", itemId);

		String uuid;
		for (Object s : handled) {
			c = helper.resolver.query(LabelTable.labelUri(helper.uuid), LABEL_DETAIL_PROJECTION,
					NAME_MATCH_SELECTION, new String[]{(String)s}, null);
			if (c == null) continue;

			long labelId;
			if (c.moveToFirst()) {
				labelId = c.getLong(0);
				uuid = c.getString(2);
			} else {
				labelValues.put("label_name", (String)s);
				uuid = UUID.randomUUID().toString();
				labelValues.put("UUID", uuid);

				Uri inserted = helper.resolver.insert(LabelTable.labelUri(helper.uuid), labelValues);
				labelId = ContentUris.parseId(inserted);

				getOperationQueue().handleCursor(new TimestampStore(
						"label", helper, uuid, labelValues), null, null);
			}
			c.close();

			itemIdValues.put("label_id", labelId);
			helper.resolver.insert(base, itemIdValues);

			pushed.put(uuid, true);
		}
		getOperationQueue().handleCursor(new TimestampStore(
				"item_label", helper, itemTable, pushed), null, null);
	}
	public String toString() {
		if (!loaded) loadLabels();
		if (labels == null || labels.size() == 0) return "";
		StringBuilder builder = new StringBuilder(200);
		for (Object s : labels) {
			builder.append((String)s + ", ");
		}
		return builder.toString();
	}
}
