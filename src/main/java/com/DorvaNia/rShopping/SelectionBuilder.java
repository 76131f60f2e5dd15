/*
 * Accumulates SQL selection text and its positional arguments for a content resolver call, joining
 * each new clause to all earlier text with AND. Arguments are kept in the order they are appended,
 * so they must follow the order of the ? marks in the text.
 */
package com.DorvaNia.rShopping;

import java.util.ArrayList;
import java.util.Collections;

/** Helper class for queries and update/delete operations;
 * builds syntax and args for a SQLite selection.
 */
class SelectionBuilder {

    private final StringBuilder sql = new StringBuilder(200);
    private final ArrayList args;

    SelectionBuilder(final String initialSelection,
            final String[] initialArgs, final int clauseCount) {

        if (initialSelection != null)
            sql.append(initialSelection);
        // clauseCount only presizes the argument list; it sets no limit.
        int reserveSize = (initialArgs != null)
                ? (clauseCount + initialArgs.length) : clauseCount;
        args = new ArrayList(reserveSize);
        if (initialArgs != null)
            Collections.addAll(args, initialArgs);
    }

    SelectionBuilder appendRaw(final String nextClause) {
        sql.append(nextClause);
        return this;
    }

    SelectionBuilder appendEquals(final String colName, final long value) {
        return appendEqualsText(colName, String.valueOf(value));
    }

    /**
     * colName is appended as the clause text exactly as given, with value as its only argument.
     */
    SelectionBuilder appendEqualsText(final String colName, final String value) {
        return appendClause(colName, new String[] { value });
    }

    SelectionBuilder appendClause(final String nextClause, final String[] nextArgs) {

        // A null or empty clause adds no AND, so addArgs can append arguments on their own.
        if (nextClause != null && nextClause.length() != 0) {
            wrapPreviousAnd();
            sql.append(nextClause);
        }
        if (nextArgs != null)
            Collections.addAll(args, nextArgs);

        return this;
    }

    SelectionBuilder addArg(final String nextArg) {
        return addArgs(new String[] { nextArg });
    }

    SelectionBuilder addArgs(final String[] nextArgs) {
        appendClause(null, nextArgs);
        return this;
    }

    /** Wraps the current selection, if any,
     * in parentheses and appends an AND operator. */
    SelectionBuilder wrapPreviousAnd() {

        // Example: a=? followed by appendClause with b=? gives (a=?) AND b=?, and a third clause
        // c=? gives ((a=?) AND b=?) AND c=?.
        if (sql.length() > 0) {
            sql.insert(0, '(');
            sql.append(") AND ");
        }
        return this;
    }

    /** Gets full selection clause or null. */
    String getSelection() {
        return sql.length() == 0 ? null : sql.toString();
    }

    String[] getSelectionArgs() {
        // Both getters return null rather than an empty value when nothing was added.
        return args.size() == 0 ? null : (String[]) args.toArray(
                new String[args.size()]);
    }
}
