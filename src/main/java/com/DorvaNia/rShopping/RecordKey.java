/*
 * Key made of a row id, a label and a parent id, which matches compares field by field.
 */
package com.DorvaNia.rShopping;

class RecordKey {
    final long rowId;
    private final long parentId;
    final String label;

    RecordKey(long row, String l, long parent) {
        rowId = row;
        label = l;
        parentId = parent;
    }

    boolean matches(RecordKey other) {
        if (other == null) return false;

        if (rowId != other.rowId) return false;
        if (parentId != other.parentId) return false;
        // Null labels match only each other; otherwise compareTo returning 0 means the strings are
        // equal.
        if (label == null) return other.label == null;
        if (other.label == null) return false;
        int cmp = label.compareTo(other.label);
        return cmp == 0;
    }
}
