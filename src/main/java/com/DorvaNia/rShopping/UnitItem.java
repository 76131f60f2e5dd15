/*
 * Holds one priced entry: price, item quantity, optional unit price and unit quantity, a known
 * unit index or a free-text unit name, and a size template with "[quantity]" and "[units1]"
 * placeholders. Instances come from preferences under keys ending in "-<row>", from another
 * instance, or from parsing price, quantity and size text. saveTo writes the same keys back, and
 * formatDescription fills the template with the unit quantity and unit name.
 */
package com.DorvaNia.rShopping;

import android.content.Context;

import java.util.ArrayList;

abstract class UnitItem {
    /**
     * Each key gets keySuffix appended, for example "_PQU.ITEM_PRICE-3" for row 3.
     */
    static final private String itemPriceKey = "_PQU." + "ITEM_PRICE";
    static final private String unitPriceEachKey = "_PQU." + "UNIT_PRICE_EACH";
    static final private String itemQuantityKey = "_PQU." + "ITEM_QUANTITY";
    static final private String unitQuantityKey = "_PQU." + "UNIT_QUANTITY";
    static final private String unitDesignatorLongKey = "_PQU." + "UNIT_DESIGNATOR_LONG";
    static final private String unitDesignatorIntKey = "_PQU." + "UNIT_DESIGNATOR_INT";
    static final private String sizeFormatKey = "_PQU." + "SIZE_FORMAT";
    String keySuffix = "";
    protected Amount itemPrice, itemQuantity, unitQuantity;
    protected Amount unitPrice;

    /**
     * -1 means no known unit was matched.
     */
    protected int unitIndex = -1;
    protected String sizeFormat;
    protected String unitName;

    UnitItem(Context context, PreferenceStore data, int id) {
        setKeySuffix(id);
        itemPrice = new Amount(data.getDouble(itemPriceKey + keySuffix, null));
        // unitPrice and unitQuantity stay null when their keys are absent; null means not set.
        if (data.contains(unitPriceEachKey + keySuffix))
            unitPrice = new Amount(data.getDouble(unitPriceEachKey + keySuffix, null));
        itemQuantity = new Amount(data.getDouble(itemQuantityKey + keySuffix, 1.0));
        if (data.contains(unitQuantityKey + keySuffix))
            unitQuantity = new Amount(data.getDouble(unitQuantityKey + keySuffix, null));
        unitName = data.getString(unitDesignatorLongKey + keySuffix, null);
        // The stored value is a unit id. It is mapped to an index here and back with getUnitId in
        // saveTo.
        unitIndex = UnitHelper.getUnitIndex(context, data.getInt(unitDesignatorIntKey + keySuffix, -1));
        sizeFormat = data.getString(sizeFormatKey + keySuffix, null);
    }

    UnitItem(UnitItem p) {
        this.keySuffix = p.keySuffix;
        // Amounts are copied so that edits to this instance do not change p.
        this.itemPrice = new Amount(p.itemPrice);
        this.unitPrice = p.unitPrice == null ? null : new Amount(p.unitPrice);
        this.itemQuantity = new Amount(p.itemQuantity);
        this.unitQuantity = p.unitQuantity == null ? null : new Amount(p.unitQuantity);
        this.unitName = p.unitName;
        this.unitIndex = p.unitIndex;
        this.sizeFormat = p.sizeFormat;
    }

    UnitItem(Context context, String itemPriceStr, boolean priceIsUnitPrice, String quantityStr, String sizeStr) {
        int insertAt = -1;
        String prefix = "";
        itemQuantity = new Amount(context, quantityStr != null ? quantityStr : "1");
        itemPrice = new Amount(context, itemPriceStr != null ? itemPriceStr : "0");
        // A total price becomes a price per item: "6" with quantity "3" gives 2. A zero or
        // negative quantity divides by 1.
        if (!priceIsUnitPrice)
            itemPrice.setValue(itemPrice.getValue() / itemQuantity.getValueOrOne());
        if (sizeStr != null) {
            sizeStr = sizeStr.trim();
            if (sizeStr.length() == 0)
                sizeStr = null;
        }
        sizeFormat = sizeStr;
        if (sizeStr != null) {
            // Pry out the quantity and move it into unitQuantity
            char decimalSeparator = Amount.getDecimalSeparator(context);
            int i, iStart, iEnd;
            for (i = 0; i < sizeStr.length(); i++)
                if (Character.isDigit(sizeStr.charAt(i)))
                    break;
            if (i < sizeStr.length()) {
                // We have text containing a number, which may be the unit quantity (example: 12 oz)
                for (iStart = i + 1; iStart < sizeStr.length(); iStart++) {
                    char c = sizeStr.charAt(iStart);
                    if (c == decimalSeparator)
                        decimalSeparator = 0;
                    else if (!Character.isDigit(c))
                        break;
                }
                // Extends backward from the first digit and shares the same single separator, so
                // ".5kg" yields ".5".
                for (iEnd = i; iEnd > 0; iEnd--) {
                    char c = sizeStr.charAt(iEnd - 1);
                    if (c == decimalSeparator)
                        decimalSeparator = 0;
                    else if (!Character.isDigit(c))
                        break;
                }
                insertAt = iEnd;
                unitQuantity = new Amount(context, sizeStr.substring(iEnd, iStart));
                // Applies only when the English-units preference is off; "100 g" then keeps
                // sizeFormat "100 g" and gets no unit quantity.
                if (!Prefs.FeatureFlag.RSS_ENGLISH_UNITS.isEnabled(context) && unitQuantity.getValueOrOne() == 100) {
                    // A quantity of 100 is not used as the unit quantity here.
                    unitQuantity = null;
                    insertAt = -1;
                } else {
                    prefix = sizeStr.substring(0, iEnd);
                    // For "12 oz": prefix is "", sizeFormat is "[quantity] oz", sizeStr is " oz"
                    // and unitQuantity is 12.
                    sizeFormat = sizeStr.substring(0, iEnd).concat("[quantity]").concat(sizeStr.substring(iStart)).trim();
                    sizeStr = sizeStr.substring(iStart);
                }
            }

            // Price per unit quantity, or per item quantity when there is none: 3.00 with "12 oz"
            // gives 0.25.
            unitPrice = new Amount(itemPrice.getPositiveValue() / (unitQuantity == null ? itemQuantity :
                    unitQuantity).getValueOrOne());
            // A lowercased copy for case-insensitive search; matchUnitInText uses its indexes to
            // cut sizeFormat.
            String substitutedSizeStr = sizeFormat.toLowerCase();
            ArrayList<UnitHelper.SortedNameEntry> entries = UnitHelper.getSearchEntries(context);
            // First pass: an exact match of the text after or before the number. The first entry
            // in getSearchEntries order wins.
            for (i = 0; i < entries.size(); i++)
                if ((unitIndex = matchUnitWord(sizeStr, prefix, entries.get(i))) != -1)
                    break;
            if (unitIndex == -1) {
                for (i = 0; i < entries.size(); i++) {
                    UnitHelper.SortedNameEntry entry = entries.get(i);
                    // Second pass searches inside the whole text and only tries names longer than
                    // four characters.
                    if (entry.name.length() > 4 && (unitIndex = matchUnitInText(substitutedSizeStr, entry)) != -1)
                        break;
                }
            }

            if (unitIndex == -1) {
                // No known unit: keep the remaining text as the unit name.
                int start;
                // Without a quantity, the whole text becomes the unit name. Otherwise the text
                // after the placeholder is tried first, then the text before it. If "box" is not a
                // known unit, "box 6" gives unitName "box" and sizeFormat "[units1][quantity]".
                if (insertAt == -1) {
                    start = 0;
                    insertAt = sizeFormat.length();
                } else
                    start = insertAt + 10; // "[quantity]".length();
                unitName = sizeFormat.substring(start).trim();
                if (unitName.length() != 0) {
                    sizeFormat = sizeFormat.substring(0, start).concat("[units1]").trim();
                } else {
                    unitName = sizeFormat.substring(0, insertAt).trim();
                    if (unitName.length() != 0) {
                        sizeFormat = "[units1]".concat(sizeFormat.substring(insertAt)).trim();
                    } else
                        unitName = null;
                }
            }
        }
    }

    /**
     * Compares the trimmed lowercase text after the number, then the prefix before it, with the
     * entry name, and rewrites sizeFormat around the quantity placeholder. For "12 oz" and entry
     * "oz", unitName is "oz" and sizeFormat is "[quantity] [units1]"; for "12oz", no space is
     * kept.
     */
    private int matchUnitWord(String unitText, String prefix, UnitHelper.SortedNameEntry entry) {
        int unitIndex = -1;
        String name = entry.name.toLowerCase();
        if (unitText.trim().toLowerCase().equals(name)) {
            unitIndex = entry.unitIndex;
            unitName = unitText.trim();
            int startAt = sizeFormat.indexOf("[quantity]");
            startAt = startAt != -1 ? startAt + 10 : 0;
            String space = startAt == 0 || unitText.toLowerCase().startsWith(name) ? "" : " ";
            sizeFormat = sizeFormat.substring(0, startAt).concat(space).concat("[units1]").trim();
        } else if (prefix.trim().toLowerCase().equals(name)) {
            unitIndex = entry.unitIndex;
            unitName = prefix.trim();
            String space = prefix.toLowerCase().endsWith(name) ? "" : " ";
            int startAt = sizeFormat.indexOf("[quantity]");
            startAt = startAt != -1 ? startAt : 0;
            sizeFormat = "[units1]".concat(space).concat(sizeFormat.substring(startAt)).trim();
        }
        return unitIndex;
    }

    /**
     * Replaces the first occurrence of the name with "[units1]"; unitName keeps the original
     * letter case from sizeFormat.
     */
    private int matchUnitInText(String substitutedSizeStr, UnitHelper.SortedNameEntry entry) {
        int unitIndex = -1;
        String name = entry.name.toLowerCase();
        if (substitutedSizeStr.contains(name)) {
            int iStart = substitutedSizeStr.indexOf(name);
            int iEnd = iStart + name.length();
            unitIndex = entry.unitIndex;
            unitName = sizeFormat.substring(iStart, iEnd);
            sizeFormat = sizeFormat.substring(0, iStart).concat("[units1]").concat(sizeFormat.substring(iEnd)).trim();
        }
        return unitIndex;
    }

    /**
     * Returns null for an index out of range and "" without a context. Index 0 gives "/" plus the
     * total string, or else a space and its symbol. Other indexes give the unit name, with a
     * leading "/" when slash is set.
     */
    static String unitLabelAt(Context context, int unitIndex, boolean slash) {
        if (unitIndex < 0 || unitIndex >= UnitHelper.getUnitCount(context))
            return null;
        if (context == null)
            return "";
        if (unitIndex == 0)
            return slash ? "/" + context.getString(R.string.stTotal) : " " + UnitHelper.getUnitSymbols(context)[unitIndex];
        return slash ?
                "/" + UnitHelper.getUnitNames(context)[unitIndex] :
                UnitHelper.getUnitNames(context)[unitIndex];
    }

    String getUnitName(Context context) {
        if (unitIndex < 0 || unitIndex >= UnitHelper.getUnitCount(context))
            return null;
        if (context == null)
            return "";
        return UnitHelper.getUnitNames(context)[unitIndex];
    }

    String formatDescription(Context context) {
        String longUnitName, formatted;

        if (sizeFormat == null)
            return null;
        longUnitName = getUnitName(context);
        // Index 0 with no unit quantity shows no unit word.
        if ((unitIndex == 0) && (unitQuantity == null))
            longUnitName = "";
        formatted = sizeFormat.replace("[units1]", longUnitName == null ? "" : longUnitName);
        // formatOrOne prints 1 for a zero or negative quantity.
        formatted = formatted.replace("[quantity]", unitQuantity != null ? unitQuantity.formatOrOne(context) : "");
        return formatted;
    }

    void setKeySuffix(int row) {
        keySuffix = "-".concat(Integer.toString(row));
    }

    /**
     * With forUnits, the known unit label is preferred. Otherwise, or when there is none, unitName
     * is used in the form "/box", falling back to the known label, which may be null.
     */
    String getUnitLabel(Context context, Boolean forUnits) {
        String label = forUnits ? getUnitLabelOrDefault(context, true) : null;
        if (label == null)
            label = unitName == null ?
                    getUnitLabelOrDefault(context, true) :
                    "/" + unitName;
        return label;
    }

    PreferenceStore.Editor saveTo(Context context, PreferenceStore.Editor data, int i) {
        setKeySuffix(i);
        // Prices are saved clamped at zero, and quantities are saved as 1 when not positive.
        // Optional fields are removed when null, so an older value under the same row key is not
        // read back later.
        data.putDouble(itemPriceKey + keySuffix, itemPrice.getPositiveValue());
        if (unitPrice != null)
            data.putDouble(unitPriceEachKey + keySuffix, unitPrice.getPositiveValue());
        else
            data.remove(unitPriceEachKey + keySuffix);
        data.putDouble(itemQuantityKey + keySuffix, itemQuantity.getValueOrOne());
        if (unitQuantity != null)
            data.putDouble(unitQuantityKey + keySuffix, unitQuantity.getValueOrOne());
        else
            data.remove(unitQuantityKey + keySuffix);
        if (unitName != null)
            data.putString(unitDesignatorLongKey + keySuffix, unitName);
        else
            data.remove(unitDesignatorLongKey + keySuffix);
        data.putInt(unitDesignatorIntKey + keySuffix, UnitHelper.getUnitId(context, unitIndex));
        if (sizeFormat != null)
            data.putString(sizeFormatKey + keySuffix, sizeFormat);
        else
            data.remove(sizeFormatKey + keySuffix);
        return data;
    }

    String getUnitLabelOrDefault(Context context, boolean slash) {
        return unitLabelAt(context, unitIndex, slash);
    }
}
