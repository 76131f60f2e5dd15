/*
 * Accepts a string only when it is non-null and exactly 8, 12 or 13 characters long.
 */
package com.DorvaNia.rShopping;

abstract class BarcodeValidator {

    static boolean isBarcodeLength(String barcode) {
        return barcode != null
                && (barcode.length() == 13 // ean13
                || barcode.length() == 8  /* ean8 */  || barcode.length() == 12);
    }

}
