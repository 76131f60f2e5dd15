/*
 * A cursor with fixed column names and no rows: it wraps null, reports zero rows and position -1,
 * refuses every move, reports itself closed, and ignores observer registration and close. Only the
 * column queries answer, matching the stored names without regard to case.
 */
package com.DorvaNia.rShopping;

import android.database.ContentObserver;
import android.database.CursorWrapper;
import android.database.DataSetObserver;

class EmptyCursor extends CursorWrapper {
	private final String[] columnNames;

	EmptyCursor(String[] columnNames) {
		super(null);
		
		this.columnNames = columnNames;
	}

	@Override
	public int getColumnIndex(String columnName) {
		// A null or empty name array makes every lookup return -1.
		if (columnNames == null || columnNames.length == 0)
			return -1;

		for (int n = 0; n < columnNames.length; ++n) {
			String each = columnNames[n];
			// Null entries are skipped, and the first match without regard to case wins, so
			// duplicate names resolve to the lower index.
			if (each != null && each.compareToIgnoreCase(columnName) == 0)
				return n;
		}

		return -1;
	}

	@Override
	public int getColumnIndexOrThrow(String columnName) {
		// An unknown column throws IllegalArgumentException carrying the requested name.
		if (getColumnIndex(columnName) == -1)
			throw new IllegalArgumentException(columnName);
		return getColumnIndex(columnName);
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public String[] getColumnNames() {
		return columnNames;
	}

	@Override
	public int getColumnCount() {
		return columnNames == null ? 0 : columnNames.length;
	}

	@Override
	public int getPosition() {
		return -1;
	}

	@Override
	public boolean move(int offset) {
		return false;
	}

	@Override
	public boolean moveToFirst() {
		return false;
	}

	@Override
	public boolean moveToNext() {
		return false;
	}

	@Override
	public boolean moveToPosition(int position) {
		return false;
	}

	@Override
	public boolean moveToPrevious() {
		return false;
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public boolean isClosed() {
		return true;
	}

	@Override
	public void close() {
	}
}
