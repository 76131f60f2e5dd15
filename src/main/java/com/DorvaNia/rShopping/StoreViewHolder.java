/*
 * A RecyclerView row for one store. bind reads store_id and store_name from the cursor and
 * restores the check state kept by the callbacks' item list. bindDetails then builds the summary
 * text and shows or hides the aisle row, the priority icons and the details area. Checking the
 * box, directly or by tapping the row, saves the new state and rebuilds the details with the
 * controller's current text. Views that become visible fade in through the two alpha animators,
 * which play together after a 100 ms delay.
 */
package com.DorvaNia.rShopping;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

// Row showing a store with a check box and the item's details for that store
class StoreViewHolder extends RecyclerView.ViewHolder {
	/**
	 * Supplies the item list plus the quantity and units for the price line, and receives taps on
	 * the aisle row.
	 */
	interface RowCallbacks {
		StoreItemList getItemDao();

		double getQuantity();

		String getUnits();

		void onAisleEdited(long storeId, String storeName, ItemStoreEntry item);
	}

	private final DatabaseSession host;
	/**
	 * A value of -1 keeps the aisle row and the priority icons hidden even when an item exists.
	 */
	private final long sectionId;
	private final View aisleRow;
	private final View detailsLayout;
	private final TextView summaryText;
	private final CheckBox storeCheck;
	private final ImageView iconOne;
	private final ImageView iconTwo;
	private final ImageView iconThree;
	private final ImageView iconFour;
	private final ImageView iconFive;
	private final RowCallbacks callbacks;
	private final ObjectAnimator detailsFade;
	private final ObjectAnimator aisleFade;
	private CompoundButton.OnCheckedChangeListener checkedListener;
	/**
	 * Set on every bind. Click handlers read it when clicked, so a recycled row acts on the store
	 * bound now.
	 */
	private long storeId;

	/**
	 * All icons are hidden first, then the cases fall through to show icons one up to the
	 * priority. For example, 3 shows one, two and three. Values outside 1 to 5 leave every icon
	 * hidden.
	 */
	private void showPriority(int priority) {
		iconOne.setVisibility(View.GONE);
		iconTwo.setVisibility(View.GONE);
		iconThree.setVisibility(View.GONE);
		iconFour.setVisibility(View.GONE);
		iconFive.setVisibility(View.GONE);
		switch (priority) {
			case 5:
				iconFive.setVisibility(View.VISIBLE);
			case 4:
				iconFour.setVisibility(View.VISIBLE);
			case 3:
				iconThree.setVisibility(View.VISIBLE);
			case 2:
				iconTwo.setVisibility(View.VISIBLE);
			case 1:
				iconOne.setVisibility(View.VISIBLE);
		}
	}

	private void bindDetails(
			boolean storeChecked,
			String searchText) {
		final ItemStoreEntry item = callbacks.getItemDao().getItem(storeId);
		boolean searchResult = (searchText != null && searchText.length() > 0);
		StringBuilder text = new StringBuilder(200);
		AnimatorSet set = new AnimatorSet();

		// Non-empty search text puts the store's search result first. Because text is then
		// non-empty, the price and aisle part below is skipped.
		if (searchResult) {
			showPriority(0);

			StoreRecord alert = new StoreRecord(host, storeId);
			text.append(alert.searchItems(searchText));
		}

		// With no item for this store, or a sectionId of -1, the aisle row is hidden, and the
		// details show only search text, if any.
		if (item == null || sectionId == -1) {
			showPriority(0);
			aisleRow.setVisibility(View.GONE);
		} else {
			aisleRow.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onClick(View view) {
					super.onClick(view);
					if (storeId != 0)
						callbacks.onAisleEdited(
								storeId,
								storeCheck.getText().toString(),
								item);
				}
			});

			// In between each run through this method, the animators must be reset.
			aisleFade.end();

			if (storeChecked) {
				// The fade plays only when the row goes from hidden to visible, so rebinding a
				// visible row does not flash it.
				if (aisleRow.getVisibility() != View.VISIBLE) {
					set.play(aisleFade);
					aisleRow.setAlpha(0f);
					aisleRow.setVisibility(View.VISIBLE);
				}
			} else {
				aisleRow.setVisibility(View.GONE);
			}

			if (text.length() != 0) {
				showPriority(0);
			} else {
				if (storeChecked) {
					showPriority(item.priority);
					// Neither price nor aisle gives one message alone. Otherwise the line reads
					// price (or a no-price text), then " — ", then the aisle text with "[aisle]"
					// replaced by the aisle.
					if (item.price == 0 && (item.aisle == null || item.aisle.length() == 0)) {
						text.append(host.context.getString(2131886888));
					} else {
						if (item.price != 0)
							ItemDetailFragment.appendPriceLine(
									host.context,
									text,
									callbacks.getQuantity(),
									callbacks.getUnits(),
									item.price);
						else
							text.append(host.context.getString(2131886889));
						text.append(" — ");
						if (item.aisle != null && item.aisle.length() != 0) {
							text.append(host.context.getString(2131886886).replace("[aisle]", item.aisle));
						} else {
							text.append(host.context.getString(2131886887));
						}
					}
				}
			}
		} // else

		if (text.length() != 0) {
			// In between each run through this method, the animators must be reset.
			detailsFade.end();
			if (detailsLayout.getVisibility() != View.VISIBLE) {
				set.play(detailsFade);
				detailsLayout.setAlpha(0f);
				detailsLayout.setVisibility(View.VISIBLE);
			}
			summaryText.setText(text);
		} else {
			detailsLayout.setVisibility(View.GONE);
		}
		// The set may hold no animators. If it does hold them, they start together after 100 ms.
		set.setStartDelay(100);
		set.start();
	}

	private void onRowClicked(View view) {
		HapticHelper.performHaptic(view);
		// toggle() fires the checked listener, so a tap on the row follows the same path as a tap
		// on the box.
		storeCheck.toggle();
	}

	private void onStoreChecked(ListController controller, CompoundButton button, boolean isChecked) {
		HapticHelper.performHaptic(button);
		callbacks.getItemDao().setItemChecked(storeId, isChecked);
		bindDetails(
				isChecked,
				controller.getText());
	}

	void bind(Cursor cursor, int position, ListController controller) {
		if (cursor == null || !cursor.moveToPosition(position)) {
			return;
		}

		storeId = cursor.getLong(
				cursor.getColumnIndexOrThrow("store_id"));
		boolean checked = callbacks.getItemDao().isItemChecked(storeId);

		storeCheck.setText(
				cursor.getString(
						cursor.getColumnIndexOrThrow("store_name")));

		// The listener is detached while the recycled row's checked state is restored
		if (checkedListener == null)
			checkedListener = (button, isChecked) -> onStoreChecked(controller, button, isChecked);
		else
			storeCheck.setOnCheckedChangeListener(null);
		// The state is restored before the listener is attached again, so rebinding neither writes
		// the state back nor runs bindDetails a second time.
		storeCheck.setChecked(checked);
		storeCheck.setOnCheckedChangeListener(checkedListener);

		bindDetails(
				checked,
				controller.getText());
	}

	StoreViewHolder(
			DatabaseSession host,
			View store,
			long sectionId,
			RowCallbacks callbacks) {
		super(store);

		ThemeColors colors = ThemeColors.getOrCreate(store.getContext());
		this.host = host;
		this.sectionId = sectionId;
		aisleRow = store.findViewById(R.id.store_aisle_layout);
		detailsLayout = store.findViewById(R.id.store_details_layout);
		summaryText = store.findViewById(R.id.store_details_summary);
		summaryText.setSingleLine();
		storeCheck = store.findViewById(R.id.store_label);
		storeCheck.setSingleLine();

		iconOne = store.findViewById(R.id.store_priority_one);
		iconTwo = store.findViewById(R.id.store_priority_two);
		iconThree = store.findViewById(R.id.store_priority_three);
		iconFour = store.findViewById(R.id.store_priority_four);
		iconFive = store.findViewById(R.id.store_priority_five);
		// All five icons use one theme drawable. The priority is shown by how many are visible.
		int iconId = colors.splashIconRes;
		iconOne.setImageResource(iconId);
		iconTwo.setImageResource(iconId);
		iconThree.setImageResource(iconId);
		iconFour.setImageResource(iconId);
		iconFive.setImageResource(iconId);

		store.setOnClickListener(view -> StoreViewHolder.this.onRowClicked(view));
		this.callbacks = callbacks;

		// Prepare the animators
		detailsFade = ObjectAnimator.ofFloat(detailsLayout, "alpha", 0, 1);
		aisleFade = ObjectAnimator.ofFloat(aisleRow, "alpha", 0, 1);
	}
}
