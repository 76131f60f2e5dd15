/*
 * Binds one search-result row to a checkbox that adds or removes a WidgetEntry in a list shared by
 * all rows. A flag checkbox toggles that entry's enabled field, and a description line appears
 * only while search text is present. bind rebuilds the entry from the cursor row; when an equal
 * entry is already in the shared list, it reuses that stored instance so the flag state survives
 * recycling. Listeners are detached before states are set, so rebinding does not edit the shared
 * list or the flag.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.UUID;

class CheckableItemViewHolder extends RecyclerView.ViewHolder {
	private final TextView descriptionView;
	private final CheckBox flagBox;
	private final CheckBox checkBox;
	/**
	 * The caller owns this list and every holder shares it. Membership checks use WidgetEntry
	 * equality, so a fresh entry built in bind finds its already-checked twin.
	 */
	private final ArrayList checkedItems;
	private final Runnable showDescriptionTask;

	static final String[] COLUMNS = new String[] {
		"id", "display_order", "name", "type", "info_id"
	};

	CheckableItemViewHolder(View view, ArrayList _checkedItems) {
		super(view);

		checkBox = view.findViewById(R.id.checkBox);
		checkBox.setSingleLine();
		flagBox = view.findViewById(R.id.flagBox);
		flagBox.setSingleLine();
		descriptionView = view.findViewById(R.id.text_3);
		descriptionView.setSingleLine();
		checkedItems = _checkedItems;
		Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.search_reveal);
		// There is one Runnable per holder, so removeCallbacks can cancel a reveal posted by an
		// earlier bind of this row.
		showDescriptionTask = () -> {
			showDescription(animation);
		};
	}

	private void showDescription(Animation animation) {
		descriptionView.setVisibility(View.VISIBLE);
		descriptionView.startAnimation(animation);
	}

	private void onItemChecked(WidgetEntry itemRecord, CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			// The contains check keeps the list free of duplicates when a row is checked again.
			if (!checkedItems.contains(itemRecord)) {
				checkedItems.add(itemRecord);
			}
		} else {
			checkedItems.remove(itemRecord);
		}
		flagBox.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	}

	private static void onFlagChecked(WidgetEntry itemRecord, CompoundButton buttonView, boolean isChecked) {
		itemRecord.enabled = isChecked;
	}

	void bind(DatabaseSession session, Cursor cursor, int position, ListController searchBar) {
		// A missing, closed or too-short cursor returns early, leaving the row as its previous
		// binding left it.
		if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
			return;
		}
		Context context = checkBox.getContext();
		SearchResultEntry sitem = new SearchResultEntry(session, cursor);
		// The info text must parse as a UUID, or UUID.fromString throws IllegalArgumentException.
		// Column 1 supplies the entry's integer argument.
		WidgetEntry item = new WidgetEntry(context, session.uuid,
			UUID.fromString(sitem.getInfoText()), cursor.getInt(1), false);
		boolean is_item = checkedItems.contains(item);

		if (is_item) {
			item = (WidgetEntry)checkedItems.get(checkedItems.indexOf(item));
		}
		item.load(context);

		// An entry without a source gets an emptied, unchecked row with its listeners removed and
		// any pending reveal cancelled.
		if (!item.hasSource()) {
			checkBox.setOnCheckedChangeListener(null);
			flagBox.setOnCheckedChangeListener(null);
			checkBox.setText("");
			checkBox.setChecked(false);
			flagBox.setVisibility(View.GONE);
			descriptionView.removeCallbacks(showDescriptionTask);
			descriptionView.setVisibility(View.GONE);
			descriptionView.setText("");
			return;
		}
		final WidgetEntry entry = item;
		// Detach the listener so that setting the state does not trigger it
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setText(item.getTitle(context));
		checkBox.setChecked(is_item);
		checkBox.setOnCheckedChangeListener((buttonView, isChecked) ->
			onItemChecked(entry, buttonView, isChecked));

		flagBox.setVisibility(is_item ? View.VISIBLE : View.GONE);
		// The flag listener is detached the same way, so setChecked cannot write back into the
		// entry's enabled field.
		flagBox.setOnCheckedChangeListener(null);
		flagBox.setChecked(item.enabled);
		flagBox.setOnCheckedChangeListener((buttonView, isChecked) ->
			onFlagChecked(entry, buttonView, isChecked));

		String text = searchBar == null ? "" : searchBar.getText().trim();

		if (text.length() > 0) {
			String info = sitem.resolveInfo(text);

			if (descriptionView.getText().toString().length() == 0) {
				// The text field was empty, reveal it with a delayed animation
				descriptionView.removeCallbacks(showDescriptionTask);
				descriptionView.setVisibility(View.INVISIBLE);
				descriptionView.setText(info);
				descriptionView.postDelayed(showDescriptionTask, 200);
			} else {
				descriptionView.setVisibility(View.VISIBLE);
				descriptionView.setText(info);
			}
		} else {
			descriptionView.removeCallbacks(showDescriptionTask);
			descriptionView.setVisibility(View.GONE);
			descriptionView.setText("");
		}
	}
}
