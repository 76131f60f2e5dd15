package com.DorvaNia.rShopping;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Item that keeps track of the price paid for a quantity of the item's units.
 */
class UnitPricedItem extends UnitItem {
  /**
   * Each key is suffixed by the item's keySuffix, so several items can be saved side by side.
   */
  private static final String
    CALC_PRICE_KEY = "_PQU.".concat("CALC_PRICE"),
    CALC_QUANTITY_KEY = "_PQU.".concat("CALC_QUANTITY"),
    BIG_QUANTITY_KEY = "_PQU.".concat("BIG_QUANTITY");

  // The quantity the price is given for.
  private Amount calcQuantity;
  // price for that quantity.
  private Amount calcPrice;
  // The quantity part of unitQuantity, if there is one, or itemQuantity.
  private Amount bigQuantity;

  UnitPricedItem(Context context, int index) {
    this(context, (PreferenceStore) Prefs.getPrefs(context), index);
  }

  /**
   * Restores an item from the saved preferences.
   */
  UnitPricedItem(Context context, PreferenceStore prefs, int index) {
    super(context, prefs, index);

    // With nothing saved, the price defaults to 0 for a quantity of 1, and bigQuantity defaults to
    // 0.
    calcQuantity = new Amount(prefs.getDouble(CALC_QUANTITY_KEY.concat(keySuffix), 1.));
    calcPrice = new Amount(prefs.getDouble(CALC_PRICE_KEY.concat(keySuffix), 0.));
    bigQuantity = new Amount(prefs.getDouble(BIG_QUANTITY_KEY.concat(keySuffix), 0.));
  }

  UnitPricedItem(@NonNull UnitPricedItem other) {
    super(other);
    calcQuantity = ((other.calcQuantity == null) ? null : new Amount(other.calcQuantity));
    calcPrice = ((other.calcPrice == null) ? null : new Amount(other.calcPrice));
    bigQuantity = ((other.bigQuantity == null) ? null : new Amount(other.bigQuantity));
  }

  /**
   * Constructs a UnitPricedItem using unit values passed along.
   * @param context     A context to read the amounts with.
   * @param sizeFormat  Formatting to describe the itemQuantity series of values.
   * @param unitLabels  A series of unit values saved to use for describing units.
   * @param unitValues  The values for unitQuantity, if one is used.
   */
  UnitPricedItem(Context context, String sizeFormat, boolean floating, String unitLabels, String unitValues) {
    super(context, sizeFormat, floating, unitLabels, unitValues);

    // With a size format and a unit quantity, the price covers unitQuantity: 0.50 per unit for 3
    // units gives 1.50.
    if ((this.sizeFormat != null) && (unitQuantity != null)) {
      calcQuantity = new Amount(context, unitQuantity.formatOrOne(context));
      calcPrice = new Amount(unitPrice.getPositiveValue() * calcQuantity.getValueOrOne());
    }
    else {
      calcQuantity = new Amount(itemQuantity);
      calcPrice = new Amount(itemPrice.getPositiveValue() * calcQuantity.getValueOrOne());
    }

    // bigQuantity starts equal to calcQuantity and changes only through setCalcQuantity.
    bigQuantity = new Amount(calcQuantity);
  }

  @Override
  String formatDescription(Context context) {
    // With a unit chosen, the format must contain "[units1]"; it is appended after a space when
    // missing.
    if (unitIndex > 0) {
      if (sizeFormat == null) {
        sizeFormat = "[units1]"; // This would be the only unit.
      }
      else if (!this.sizeFormat.contains("[units1]")) {
        sizeFormat = sizeFormat.concat(" ").concat("[units1]");
      }
    }

    if (unitQuantity != null) {
      // unitQuantity is overwritten with bigQuantity before the base class formats, so this call
      // changes state.
      unitQuantity = new Amount(bigQuantity);
    }

    return super.formatDescription(context);
  }

  @Override
  PreferenceStore.Editor saveTo(Context context, @NonNull PreferenceStore.Editor edits, int keySuffix) {
    super.saveTo(context, edits, keySuffix);

    // Keys use the field keySuffix, the same one the restoring constructor reads.
    edits.putDouble(BIG_QUANTITY_KEY.concat(this.keySuffix), bigQuantity.getValueOrOne());
    edits.putDouble(CALC_QUANTITY_KEY.concat(this.keySuffix), calcQuantity.getValueOrOne());
    edits.putDouble(CALC_PRICE_KEY.concat(this.keySuffix), calcPrice.getPositiveValue());

    return edits;
  }

  /**
   * Returns the price set for the item's calculated quantity.
   */
  double getPriceValue() {
    return calcPrice.getPositiveValue();
  }

  /**
   * Returns the text of the price set for the item's calculated quantity.
   */
  String getPriceText(Context context) {
    return calcPrice.formatWithoutCents(context);
  }

  /**
   * Reads the given text as the price for the item's calculated quantity.
   * @param price The price text.
   */
  void setPrice(Context context, String price) {
    calcPrice = new Amount(new Amount(context, price).getPositiveValue());
  }

  /**
   * Converts calcPrice into a price per one unit or per bigQuantity units, and sets calcQuantity to match.
   * @param removeQuantity      Set to convert to a price per one unit; otherwise it's converted to a price per bigQuantity units.
   */
  void convertUnits(boolean removeQuantity) {
    if (removeQuantity) { // set calcQuantity to 1.
      // A price of 6 for 3 units becomes 2 for 1 unit.
      calcPrice.setValue(calcPrice.getPositiveValue() / calcQuantity.getValueOrOne());
      calcQuantity.setValue(1);
    }
    else { // set calcQuantity to bigQuantity.
      // A price of 6 for 3 units, with a bigQuantity of 12, becomes 24 for 12 units.
      calcPrice.setValue((calcPrice.getPositiveValue() / calcQuantity.getValueOrOne()) * bigQuantity.getValueOrOne());
      calcQuantity.setValue(bigQuantity.getValueOrOne());
    }
  }

  /**
   * Returns true if the unit counts before the price are 1.
   */
  boolean isUnitOne() {
    // This is an exact comparison, so 0.9999 is not one.
    return getCalcQuantityValue() == 1.;
  }

  /**
   * Gets the price for one of the item's units.
   */
  @NonNull Amount getUnitPrice() {
    return new Amount(calcPrice.getPositiveValue() / calcQuantity.getValueOrOne());
  }

  /**
   * Gets the quantity used to calculate the price.
   */
  double getCalcQuantityValue() {
    return calcQuantity.getValueOrOne();
  }

  /**
   * Sets the number of units the price is given for. If it changes, bigQuantity is set to the same value.
   */
  void setCalcQuantity(Context context, String quantity) {
    final double q = new Amount(context, quantity).getValueOrOne();

    // Both quantities are replaced only on a change; setting the same value keeps bigQuantity.
    if (calcQuantity.getValueOrOne() != q) {
      calcQuantity = new Amount(q);
      bigQuantity = new Amount(calcQuantity);
    }
  }

  @SuppressWarnings("WeakerAccess")
  int getQuantityIndex() {
    // An unset index of -1 is reported as 0.
    return (unitIndex == -1)? 0 : unitIndex;
  }

  /**
   * Sets the Component that determines what unit string to use. If it is not equal to the current
   * unit set, the unit name is cleared.
   */
  void setQuantityIndex(int comp) {
    if (unitIndex != comp) {
      unitIndex = comp;
      unitName = null;
    }
  }

  /**
   * Returns the price paid for a given set of components.
   * @return The price paid for the quantity specified, in the units specified.
   */
  @SuppressWarnings("WeakerAccess")
  Amount getTotalPrice() {
    if ((sizeFormat == null) || (unitQuantity == null)) { // check units of 1
      // Without a format or unit quantity, this returns the price per one unit: 6 for 3 gives 2.
      return (calcQuantity.getValueOrOne() == 1)? new Amount(calcPrice) : new Amount(calcPrice.getPositiveValue() / calcQuantity.getValueOrOne());
    }

    if (calcQuantity.getValueOrOne() == 1) {
      // A price per one unit is scaled up to bigQuantity: 2 per unit times 12 gives 24.
      return new Amount(bigQuantity.getValueOrOne() * calcPrice.getPositiveValue());
    }
    else {
      // Send what the price per item is. This might be 0.
      return new Amount(calcPrice);
    }
  }

  /**
   * Returns the quantity paid for.
   * @return The quantity paid for in the units displayed, or null if the item has both a size format and a unit quantity.
   */
  Amount getBigQuantity() {
    if ((sizeFormat != null) && (unitQuantity != null)) {
      return null;
    }

    if (calcQuantity.getValueOrOne() == 1) {
      return new Amount(bigQuantity.getValueOrOne());
    }
    else {
      return new Amount(calcQuantity.getValueOrOne());
    }
  }

  /**
   * Appends the price per unit and the unit's label to the given string builder. If there is no
   * unit label, the first unit label is used.
   * @param cxt             Context to pluralize the unit names.
   * @param sb              StringBuilder to append to, or null to have one created.
   * @return Returns sb for convenience or a new StringBuilder if one wasn't passed in.
   */
  StringBuilder appendDescription(Context cxt, @Nullable StringBuilder sb) {
    if (sb == null) {
      sb = new StringBuilder();
    }

    if (sb.length() != 0) {
      sb.append(" \u2013 ");
    }
    // The price per one unit is shown, such as 2 for a price of 6 for 3 units.
    sb.append(new Amount(calcPrice.getPositiveValue() / calcQuantity.getValueOrOne()).formatPrecise(cxt));
    String unitLabel = getUnitLabelOrDefault(cxt, true);
    // Falls back to the first unit label when no label is set.
    sb.append((unitLabel == null) ? unitLabelAt(cxt, 0, false) : unitLabel);

    return sb;
  }

  /**
   * Appends the amount paid per the given units to the string builder.
   */
  void appendUnitDescription(Context cxt, @Nullable StringBuilder sb, Amount paid, String units) {
    if (sb == null) {
      sb = new StringBuilder();
    }

    // The separator is added only when sb already holds text.
    if (sb.length() != 0) {
      sb.append(" \u2013 ");
    }
    sb.append(paid.formatPrecise(cxt));
    sb.append("/");
    sb.append(units);
  }
}
