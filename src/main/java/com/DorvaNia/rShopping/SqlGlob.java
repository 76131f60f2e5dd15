/*
 * Builds SQLite GLOB patterns and clauses that match lower-cased text with accented letters
 * treated like their plain letters, and folds accents out of strings. Each accent group has a
 * bracket class that, used as a regular expression, finds any letter of the group, and an escaped
 * form that, used as replacement text, writes that same class literally into the pattern.
 * escapeGlobChars turns a string into such a pattern, globPattern wraps it in '*', and globClause
 * and caseWhenClause embed it in SQL.
 */
package com.DorvaNia.rShopping;

/**
 * Builds case- and accent-insensitive GLOB expressions for SQLite queries.
 */
abstract class SqlGlob {
    // Accented letter groups: a regular expression class and the GLOB class it is replaced with
    private static final String accentedAClass   = bracketClass("a\u00e6\u00e3\u00e5\u0101\u00e0\u00e1\u00e2\u00e4");
    /**
     * The escaped brackets keep Java from reading the replacement as regex syntax, so each letter
     * of the group becomes the literal class, for example "é" becomes "[eèéêëē]".
     */
    private static final String accentedARegex   = escapedBracketClass("a\u00e6\u00e3\u00e5\u0101\u00e0\u00e1\u00e2\u00e4");
    private static final String cedillaCClass    = bracketClass("c\u00e7");
    private static final String cedillaCRegex    = escapedBracketClass("c\u00e7");
    private static final String accentedEClass   = bracketClass("e\u00e8\u00e9\u00ea\u00eb\u0113");
    private static final String accentedERegex   = escapedBracketClass("e\u00e8\u00e9\u00ea\u00eb\u0113");
    private static final String accentedIClass   = bracketClass("i\u00ec\u00ed\u00ee\u00ef\u012b");
    private static final String accentedIRegex   = escapedBracketClass("i\u00ec\u00ed\u00ee\u00ef\u012b");
    private static final String tildeNClass      = bracketClass("n\u00f1");
    private static final String tildeNRegex      = escapedBracketClass("n\u00f1");
    private static final String accentedOClass   = bracketClass("o\u00f5\u014d\u0153\u00f8\u00f3\u00f2\u00f6\u00f4");
    private static final String accentedORegex   = escapedBracketClass("o\u00f5\u014d\u0153\u00f8\u00f3\u00f2\u00f6\u00f4");
    private static final String accentedUClass   = bracketClass("u\u016b\u00fc\u00f9\u00fa\u00fb");
    private static final String accentedURegex   = escapedBracketClass("u\u016b\u00fc\u00f9\u00fa\u00fb");

    private static String globClause(String columnName, String pattern) {
        // SQL string literals escape a quote by doubling it
        String result = " GLOB '" + globPattern(pattern).replace("'", "''") + "'";
        return ShoppingContract.lower(columnName) + result;
    }

    static String bracketClass(String characters) {
        return "[" + characters + "]";
    }

    static String escapedBracketClass(String characters) {
        return "\\[" + characters + "\\]";
    }

    /**
     * Lower-cases the text, turns accented letters into GLOB bracket classes and makes
     * {@code [}, {@code *} and {@code ?} match literally.
     */
    private static String escapeGlobChars(final String source) {
        // "[" first becomes a placeholder holding no letters, "*" or "?", so later replacements
        // leave it alone; it turns into "[[]" at the end. Example: "Tea*" becomes
        // "t[eèéêëē][aæãåāàáâä][*]". No group's replacement contains a letter of a later group, so
        // the replacements do not rewrite each other.
        String intermediate = source.toLowerCase()
                .replace("[", "\\\\[[\\\\]")
                .replaceAll(accentedAClass, accentedARegex)
                .replaceAll(cedillaCClass,  cedillaCRegex)
                .replaceAll(accentedEClass, accentedERegex)
                .replaceAll(accentedIClass, accentedIRegex)
                .replaceAll(tildeNClass,    tildeNRegex)
                .replaceAll(accentedOClass, accentedORegex)
                .replaceAll(accentedUClass, accentedURegex)
                .replace("*", "[*]")
                .replace("?", "[?]");
        return intermediate.replace("\\\\[[\\\\]", "[[]");
    }

    static String foldAccents(String input) {
        // A null input gives an empty string; every letter of a group becomes its plain letter, so
        // "Crème" becomes "creme".
        return input == null ? "" :
                input.toLowerCase()
                        .replaceAll(accentedAClass, "a")
                        .replaceAll(cedillaCClass,  "c")
                        .replaceAll(accentedEClass, "e")
                        .replaceAll(accentedIClass, "i")
                        .replaceAll(tildeNClass,    "n")
                        .replaceAll(accentedOClass, "o")
                        .replaceAll(accentedUClass, "u");
    }

    static String globPattern(final String text) {
        // The leading and trailing '*' make the pattern match anywhere in the text.
        return "*" + escapeGlobChars(text) + "*";
    }

    static String caseWhenClause(String columnName, CharSequence spokenWord) {
        // Null or empty input gives null instead of a clause.
        if ((spokenWord == null) || (spokenWord.length() == 0))
            return null;
        String globClause = globClause(columnName, spokenWord.toString());
        // Matching rows get 1 and others 2, so an ascending sort on this expression lists matches
        // first.
        return " CASE WHEN " + globClause + " THEN 1 ELSE 2 END ";
    }
}
