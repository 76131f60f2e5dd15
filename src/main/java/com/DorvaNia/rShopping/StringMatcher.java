/*
 * Matches candidate strings against one search string, whose accents are folded once at
 * construction, using a pluggable two-argument predicate.
 */
package com.DorvaNia.rShopping;

class StringMatcher {
    static MatchPredicate equalsPredicate = String::equals;
    static MatchPredicate startsWithPredicate = String::startsWith;
    static MatchPredicate containsPredicate = String::contains;

    private final String searchString;

    interface MatchPredicate {
        /**
         * The candidate comes first and the search string second, so startsWithPredicate tests
         * whether the candidate begins with the search string.
         */
        boolean test(String string, String patternStringLower);
    }

    StringMatcher(String string) {
        searchString = SqlGlob.foldAccents(string);
    }

    StringMatcher(CharSequence sequence) {
        // A null sequence is passed on as null.
        this(sequence == null ? null : sequence.toString());
    }

    // Folds the accents of the candidate before matching it
    boolean matchFolded(MatchPredicate predicate, String string) {
        string = SqlGlob.foldAccents(string);
        return predicate.test(string, searchString);
    }

    /**
     * Unlike matchFolded, this tests the candidate exactly as given against the folded search
     * string.
     */
    boolean match(MatchPredicate predicate, String string) {
        return predicate.test(string, searchString);
    }
}
