/*
 * Turns an item's price, quantity and unit data, held in inherited fields, into display text
 * appended to a StringBuilder. appendFullPrice writes the total with optional per-item and
 * per-unit breakdowns, and appendShortPrice writes a single compact price. A zero price leaves the
 * builder untouched in both methods.
 */
package com.DorvaNia.rShopping;

import android.content.Context;

@SuppressWarnings("UnusedReturnValue")
class PriceSummary extends UnitItem {
    PriceSummary(Context source, String itemKey, String unitKey, String priceKey) {
        super(source, itemKey, true, unitKey, priceKey);
    }

    void appendFullPrice(Context source, StringBuilder sink) {
        if( sink == null) {
            sink = new StringBuilder();
        }//if

        if(itemPrice.getPositiveValue() == 0.0) {
            return ;
        }//if

        // The total is the price times the quantity from getValueOrOne. A price of 2.50 and a
        // quantity of 3 appends 7.50 as currency, then " (2.50" with the unit label and ")".
        Amount fullPrice = new Amount( itemPrice.getPositiveValue() * itemQuantity.getValueOrOne());
        sink.append(fullPrice.formatCurrency(source));

        if(itemQuantity.getValueOrOne() == 1) {
            sink.append(unitLabelAt(source, 0, false));
        }//if

        String labelText = getUnitLabel(source, Boolean.FALSE);
        // The mode is fixed before the label falls back, so a label supplied only by the fallback
        // never turns on single-unit mode.
        boolean singleUnitMode = unitQuantity == null && labelText != null;
        if (labelText == null) {
            labelText = unitLabelAt(source, 0, true);
        }//if

        if(singleUnitMode) {
            if (itemQuantity.getValueOrOne() != 1) {
                sink.append(" (");
                sink.append(itemPrice.formatCurrency(source));
                sink.append(labelText);
                sink.append(")");
            }//if
        } else {
            if (itemQuantity.getValueOrOne() != 1) {
                sink.append(" (");
                sink.append(itemPrice.formatCurrency(source));
                sink.append(unitLabelAt(source, 0, false));
                sink.append(")");
            }//if

            // The bracketed precise unit price appears only when a unit quantity exists, even if
            // the quantity is one.
            if (unitQuantity != null) {
                sink.append(" [");
                sink.append(unitPrice.formatPrecise(source));
                sink.append(labelText);
                sink.append("]");
            }//if
        }//if..else
    }

    void appendShortPrice(Context source, StringBuilder sink) {
        if( sink == null) {
            sink = new StringBuilder();
        }//if

        if(itemPrice.getPositiveValue() == 0.0D) {
            return ;
        }//if

        String labelText = getUnitLabel(source, Boolean.TRUE);
        boolean singleUnitMode = unitQuantity == null && labelText != null;
        if (labelText == null) {
            labelText = unitLabelAt(source, 0, true);
        }//if

        // Without single-unit mode or a unit quantity, nothing is appended even though the price
        // is nonzero.
        if(singleUnitMode) {
            sink.append(new Amount(itemPrice.getPositiveValue()).formatCurrency(source));
            sink.append(labelText);
        } else {
            if (unitQuantity != null) {
                sink.append(unitPrice.formatPrecise(source));
                sink.append(labelText);
            }//if
        }//if
    }
}
