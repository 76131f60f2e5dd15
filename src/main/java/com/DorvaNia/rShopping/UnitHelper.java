package com.DorvaNia.rShopping;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Provides quantity and unit conversions + helper methods used for sorting.
 */
abstract class UnitHelper {
    /**
     * Indexed by unit id minus 1, for ids 1 to 7. Each factor gives the size of its unit in a
     * common base for the group, so a conversion is value * from / to.
     */
    private static final double[] metricFactors = new double[] {
            100.0,
            1.0,
            1_000.0,
            453.5923696,
            0.1,
            0.001,
            28.3495231,
    };

    /**
     * Indexed by unit id minus 7, for ids 7 to 14.
     */
    private static final double[] englishFactors = new double[] {
            29.5735296,
            236.5882368,
            3785.4117888,
            1_000.0,
            0.01,
            1.0,
            473.1764736,
            946.3529472,
    };

    /**
     * Unit ids offered, in display order, for each preference. Id 0 is always first and means no
     * unit.
     */
    private static final int[] englishUnitIds = new int[] {
            0, 2, 3, 4, 6, 7, 8, 9, 10, 12, 13, 14,
    };

    /**
     * Map unit id (0 to 14) to display position; ids not offered map to 0. Example:
     * metricIndexMap[10] is 6, and metricUnitIds[6] is 10.
     */
    private static final int[] englishIndexMap = new int[] {
            0, 0, 1, 2, 3, 0, 4, 5, 6, 7, 8, 0, 9, 10, 11,
    };

    private static final int[] metricUnitIds = new int[] {
            0, 1, 2, 3, 5, 6, 10, 11, 12,
    };

    private static final int[] metricIndexMap = new int[] {
            0, 1, 2, 3, 0, 4, 5, 0, 0, 0, 6, 7, 8, 0, 0,
    };

    /**
     * Built from the preference in effect at first use. clearCache must run after the preference
     * changes.
     */
    private static String[] unitNames;
    private static String[] unitSymbols;
    private static String[] unitAliases;
    private static ArrayList searchEntries;

    /**
     * The resource array is indexed by unit id, so it needs at least 15 entries.
     */
    private static String[] loadUnitNames(Context c, int rawRes) {
        final String[] standard = c.getResources().getStringArray(rawRes);
        final int[] unitIds = Prefs.FeatureFlag.RSS_ENGLISH_UNITS.isEnabled(c) ? englishUnitIds : metricUnitIds;
        String unitNames[] = new String[unitIds.length];
        for (int i = 0; i < unitIds.length; i++) {
            unitNames[i] = standard[unitIds[i]];
        }
        return unitNames;
    }

    private static int getUnitCount(boolean english) {
        return english ? englishUnitIds.length : metricUnitIds.length;
    }

    private static int getUnitId(boolean english, int index) {
        int count = getUnitCount(english);
        // An out-of-range index falls back to id 0, so convert returns 0 for it.
        if (index < 0 || index >= count) {
            return 0;
        }
        return english ? englishUnitIds[index] : metricUnitIds[index];
    }

    static int getUnitCount(Context c) {
        return getUnitCount(Prefs.FeatureFlag.RSS_ENGLISH_UNITS.isEnabled(c));
    }

    static int getUnitId(Context c, int index) {
        return getUnitId(Prefs.FeatureFlag.RSS_ENGLISH_UNITS.isEnabled(c), index);
    }

    /**
     * Scales quantity values between two supported units.
     * The unit lookup is based on the user's current measurement preference.
     * If an index is invalid, the units match or they can't be converted, 0 is returned.
     *
     * @param value    The value being converted
     * @param fromUnit The index being converted from
     * @param toUnit   The index being converted to
     * @return The value expressed in the target unit, or 0
     */
    static double convert(Context c, double value, int fromUnit, int toUnit) {
        boolean english = Prefs.FeatureFlag.RSS_ENGLISH_UNITS.isEnabled(c);
        final int fromIndex = getUnitId(english, fromUnit);
        final int toIndex = getUnitId(english, toUnit);
        if (fromIndex == 0 || toIndex == 0 || fromIndex == toIndex) {
            return 0;
        }
        double from, to;
        // Example with metric units: convert(c, 2.0, 3, 2) maps indexes 3 and 2 to ids 3 and 2,
        // giving 2.0 * 1000.0 / 1.0 = 2000.0.
        if (fromIndex < 8 && toIndex < 8) {
            from = metricFactors[fromIndex - 1];
            to = metricFactors[toIndex - 1];
        } else if (fromIndex < 7 || toIndex < 7) {
            return 0;
        } else {
            from = englishFactors[fromIndex - 7];
            to = englishFactors[toIndex - 7];
        }
        return (value * from) / to;
    }

    static void clearCache() {
        unitNames = null;
        unitSymbols = null;
        unitAliases = null;
        searchEntries = null;
    }

    static ArrayAdapter createAdapter(Context c) {
        return new BoldSelectionAdapter(c,
                android.R.layout.simple_spinner_dropdown_item,
                getUnitNames(c));
    }

    /**
     * Converts a unit database ID to an array index for the final localized list.
     *
     * @param unitId The DB unit ID value to convert
     * @return The index to use in {@link UnitHelper} arrays
     */
    static int getUnitIndex(Context context, int unitId) {
        return (unitId >= 0 && unitId < 15)
                ? (Prefs.FeatureFlag.RSS_ENGLISH_UNITS.isEnabled(context) ? englishIndexMap[unitId] : metricIndexMap[unitId])
                : 0;
    }

    /**
     * @return The quantity unit names, filtered and ordered to match the user's current
     * measurement preference.
     */
    static String[] getUnitNames(Context c) {
        if (unitNames == null) {
            unitNames = loadUnitNames(c, R.array.unit_names);
        }
        return unitNames;
    }

    /**
     * @return The quantity unit symbols, filtered and ordered to match the user's current
     * measurement preference.
     */
    static String[] getUnitSymbols(Context c) {
        if (unitSymbols == null) {
            unitSymbols = loadUnitNames(c, R.array.unit_symbols);
        }
        return unitSymbols;
    }

    /**
     * @return The comma-separated quantity unit aliases, filtered and ordered to match the user's
     * current measurement preference.
     */
    static String[] getUnitAliases(Context c) {
        if (unitAliases == null) {
            unitAliases = loadUnitNames(c, R.array.unit_aliases);
        }
        return unitAliases;
    }

    /**
     * Prepares a list quantity unit search entry structure.
     * Collects aliases, unit symbols, and unit names.
     * Valid entries are saved in a list and sorted by longest possible match.
     *
     * @return A sorted list of valid search entries
     */
    static ArrayList getSearchEntries(Context c) {
        if (searchEntries == null) {
            final String[] names = getUnitNames(c);
            final String[] symbols = getUnitSymbols(c);
            final String[] aliases = getUnitAliases(c);
            searchEntries = new ArrayList(names.length * 10);
            // Index 0 uses the short none string instead of its name. Empty pieces of an alias
            // list, such as from ",,", are skipped.
            for (int i = 0; i < aliases.length; i++) {
                searchEntries.add(new SortedNameEntry(symbols[i], i));
                if (i == 0) {
                    searchEntries.add(new SortedNameEntry(c.getString(R.string.unit_none_short), 0));
                } else {
                    searchEntries.add(new SortedNameEntry(names[i], i));
                }
                for (String a : aliases[i].split(",")) {
                    if (a.length() > 0) {
                        searchEntries.add(new SortedNameEntry(a, i));
                    }
                }
            }
            // Sorted with the longest trimmed name first, so longer names are tried before their
            // prefixes. Collections.sort is stable, so names of equal length keep their insertion
            // order.
            Collections.sort(searchEntries);
        }
        return searchEntries;
    }

    /** Used to parse the unit name arrays and store a parsed, sortable version. */
    static class SortedNameEntry implements Comparable {
        final String name;
        final int unitIndex;

        SortedNameEntry(String name, int unitIndex) {
            this.name = name.trim();
            this.unitIndex = unitIndex;
        }

        @Override
        public int compareTo(Object o) {
            // Reversed length difference: longer names sort first. Names of equal length compare
            // as equal.
            return ((SortedNameEntry) o).name.length() - name.length();
        }
    }
}
