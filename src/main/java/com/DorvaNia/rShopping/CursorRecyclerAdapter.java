/*
 * Shows the rows of one Cursor in a RecyclerView and owns that cursor. changeCursor releases and
 * closes the previous cursor before registering observers on the new one. A cursor that is closed
 * or invalidated is treated as no cursor, so getItemCount returns 0 and no row is bound.
 */
package com.DorvaNia.rShopping;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

//
// A Cursor-based RecyclerView adapter that follows Cursor changes and, optionally,
// content changes through a BackoffContentObserver. Subclasses bind the rows.
//
abstract class CursorRecyclerAdapter extends RecyclerView.Adapter {
	private final ContentObserver contentObserver;
	private Cursor cursor;
	/**
	 * Invalidation goes through changeCursor(null), which unregisters the observers and closes the
	 * cursor.
	 */
	private final DataSetObserver cursorObserver = new DataSetObserver() {
		public void onChanged() {
			notifyDataSetChanged();
		}
		public void onInvalidated() {
			changeCursor(null);
		}
	};

	/**
	 * With useContentObserver, content changes reach notifyDataSetChanged through the throttled
	 * observer; without it, only Cursor data-set changes refresh the list.
	 */
	CursorRecyclerAdapter(boolean useContentObserver) {
		if (useContentObserver) {
			contentObserver = new BackoffContentObserver() {
				void onThrottledChange() {
					notifyDataSetChanged();
				}
			};
		} else {
			contentObserver = null;
		}
	}
	private Cursor nullIfClosed(Cursor _cursor) {
		return (_cursor != null && _cursor.isClosed()) ? null : _cursor;
	}
	abstract void bindItemView(RecyclerView.ViewHolder vh, Cursor _cursor);
	void releaseCursor() {
		if (cursor != null) {
			// Unregister our observers and drop the cursor.
			cursor.unregisterDataSetObserver(cursorObserver);
			if (contentObserver != null) cursor.unregisterContentObserver(contentObserver);
			if (!cursor.isClosed()) cursor.close();
			cursor = null;
		}
	}
	Cursor getCursor() {
		return cursor;
	}
	void changeCursor(Cursor _cursor) {
		// Passing the current cursor again does nothing, which avoids registering the same
		// observers twice.
		if (_cursor != cursor) {
			releaseCursor();

			cursor = nullIfClosed(_cursor);
			if (cursor != null) {
				// Register an observer with the Cursor, so we're notified when the data changes.
				cursor.registerDataSetObserver(cursorObserver);
				if (contentObserver != null) cursor.registerContentObserver(contentObserver);
			}

			notifyDataSetChanged();
		}
	}
	boolean hasValidCursor() {
		return (nullIfClosed(cursor) != null);
	}
	@Override
	public int getItemCount() {
		return hasValidCursor() ? cursor.getCount() : 0;
	}
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, int i) {
		// A position the cursor can't move to leaves the holder unbound.
		if (hasValidCursor() && cursor.moveToPosition(i)) bindItemView(vh, cursor);
	}
}
