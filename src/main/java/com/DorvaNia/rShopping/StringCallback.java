/*
 * Single-method callback that receives one String value.
 */
package com.DorvaNia.rShopping;

interface StringCallback {
    void accept(String s1);
}
