/*
 * Shows a dialog that either confirms deleting an aisle or lets the user rename one for a given
 * store, with the store's aisles offered as dropdown suggestions. newInstance packs the mode,
 * store id and aisle name into the fragment arguments, and onDialogResult reads them back to
 * update the StoreRecord and to notify whichever listeners onAttach found. Both listeners are
 * optional: each callback is skipped when its field is null, and some paths hand the change to the
 * store listener instead of writing it here.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;

public class AisleDialogFragment extends ConfigurableDialogFragment
	implements ConfigurableDialogFragment.AdapterDialogListener {
	private SearchDialog.ResultListener itemListener;
	private SearchDialog.ValueListener storeListener;

	/**
	 * In edit mode a database session is opened only to read the store name, which fills "[store]"
	 * in the edit field setup, while the aisle name fills "[aisle]" in the label. The three DAMA
	 * keys added to the builder's bundle are the only state that onDialogResult reads back.
	 */
	static AisleDialogFragment newInstance(Context context, int requestCode, boolean delete,
																								long storeId, String aisleName) {
		Builder builder = new Builder(context, requestCode);

		if (delete) {
			builder
				.setTitleResource(R.string.delete_entry)
				.setWarningResourceReplaced(R.string.delete_aisle_text, "[aisle]", aisleName)
				.setPositiveResource(R.string.delete)
				.setNegativeResource(R.string.cancel_small);
		} else {
			DatabaseSession session = new DatabaseSession(context);
			StoreRecord record = new StoreRecord(session, storeId);
			String entryLabel = context.getString(R.string.aisle_entry_label).replace("[aisle]", aisleName);

			builder
				.setTitleResource(R.string.aisle_dialog_title)
				.setEditTextReplaced(entryLabel, aisleName, "[store]", record.getName());
		}
		Bundle args = builder.getArgs();

		args.putBoolean("DAMA.delete", delete);
		args.putLong("DAMA.store_id", storeId);
		args.putString("DAMA.aisle", aisleName);

		AisleDialogFragment frag = new AisleDialogFragment();

		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onAttach(Context context) {
		// For each listener, the object from getParentFragment() is preferred over the hosting context.
		if (getParentFragment() instanceof SearchDialog.ResultListener) {
			this.itemListener = (SearchDialog.ResultListener)getParentFragment();
		} else if (context instanceof SearchDialog.ResultListener) {
			this.itemListener = (SearchDialog.ResultListener)context;
		}

		if (getParentFragment() instanceof SearchDialog.ValueListener) {
			this.storeListener = (SearchDialog.ValueListener)getParentFragment();
		} else if (context instanceof SearchDialog.ValueListener) {
			this.storeListener = (SearchDialog.ValueListener)context;
		}
		super.onAttach(context);
	}

	@Override
	public ArrayAdapter getDropdownAdapter(int id) {
		// The id argument is not consulted. Each call opens a new session and loads the aisles of
		// the store id saved in the arguments.
		Context context = getContext();
		DatabaseSession session = new DatabaseSession(context);
		StoreRecord record = new StoreRecord(session, getArguments().getLong("DAMA.store_id"));
		ArrayAdapter adapter = new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, record.getAisles(true));

		return adapter;
	}

	@Override public void onDialogResult(int requestCode, boolean isPositive, ConfigurableDialogFragment frag) {
		// Cancelling reports null for both names to the item listener.
		if (!isPositive) {
			if (itemListener != null) {
				itemListener.onResult(requestCode, null, null);
			}
			return;
		}
		Bundle args = getArguments();
		String changedAisle = null;
		String existingAisle = args.getString("DAMA.aisle");
		long storeId = args.getLong("DAMA.store_id");
		Context context = getContext();
		DatabaseSession session = new DatabaseSession(context);
		StoreRecord record = new StoreRecord(session, storeId);

		// Delete mode skips the edit field and reports the old name with a null replacement.
		if (args.getBoolean("DAMA.delete")) {
			record.setAisle(existingAisle);

			if (itemListener != null) {
				itemListener.onResult(requestCode, existingAisle, null);
			}
			return;
		}
		String entryValue = getEditText().getText().toString().trim();

		if (entryValue.length() != 0) {
			changedAisle = entryValue;
		}
		// Unchanged text closes with no callback at all. For example, existing "Dairy" and typed "
		// Dairy " trim to the same value.
		if (existingAisle.equals(changedAisle)) {
			return;
		}
		// Blank input leaves changedAisle null. With a store listener, the existing name goes to
		// onValueSelected and nothing is written here; otherwise setAisle is called directly.
		if (changedAisle == null) {
			if (storeListener != null) {
				storeListener.onValueSelected(requestCode, existingAisle);
				return;
			} else {
				record.setAisle(existingAisle);
			}
		} else {
			// If the new name already exists in the store and a store listener is present, the
			// decision passes to onValueChanged. Without a store listener, updateAisle runs
			// anyway.
			if (record.hasItem(changedAisle)) {
				if (storeListener != null) {
					storeListener.onValueChanged(requestCode, existingAisle, changedAisle);
					return;
				}
			}
			record.updateAisle(existingAisle, changedAisle);
		}

		if (itemListener != null) {
			itemListener.onResult(requestCode, existingAisle, changedAisle);
		}
	}
}
