/*
 * Unit tests of SelectionBuilder. Each appended clause wraps the selection so far in parentheses
 * and joins it with AND, and its arguments are appended in order. An empty builder gives null for
 * both the selection and the arguments.
 */
package com.DorvaNia.rShopping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SelectionBuilderTest {

    @Test
    public void eachClauseWrapsTheEarlierOnesAndKeepsArgsInOrder() {
        SelectionBuilder b = new SelectionBuilder("a=?", new String[] {"1"}, 2)
                .appendEquals("b=?", 2)
                .appendEqualsText("c=?", "x");
        // Trace: "a=?" becomes "(a=?) AND b=?", and that whole string is wrapped again before "AND
        // c=?".
        assertEquals("((a=?) AND b=?) AND c=?", b.getSelection());
        assertArrayEquals(new String[] {"1", "2", "x"}, b.getSelectionArgs());
    }

    @Test
    public void emptyBuilderGivesNullSelectionAndArgs() {
        // An empty clause with null args adds nothing, so both getters stay null.
        SelectionBuilder b = new SelectionBuilder(null, null, 0).appendClause("", null);
        assertNull(b.getSelection());
        assertNull(b.getSelectionArgs());
    }
}
