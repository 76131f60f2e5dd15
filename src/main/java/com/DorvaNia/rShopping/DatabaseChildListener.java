package com.DorvaNia.rShopping;

/**
 * Extends {@link com.google.firebase.database.DatabaseReference.CompletionListener} with a callback
 * that receives a {@link com.google.firebase.database.DatabaseError}.
 */
interface DatabaseChildListener extends com.google.firebase.database.DatabaseReference.CompletionListener {

    /**
     * Receives the error of a write, or null.
     *
     * @param newValue the error, or null.
     */
    void onCommit(com.google.firebase.database.DatabaseError newValue);
}
