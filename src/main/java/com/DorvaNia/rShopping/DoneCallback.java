/*
 * Single-method callback, invoked through onDone once some work has finished.
 */
package com.DorvaNia.rShopping;

interface DoneCallback {
    void onDone();
}
