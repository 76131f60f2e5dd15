package com.DorvaNia.rShopping;

/**
 * Extends {@link com.google.firebase.database.b_2.c_2} with a callback
 * that receives a {@link PreferenceCommitter.CommitListener}.
 */
interface DatabaseChildListener extends com.google.firebase.database.b_2.c_2 {

    /**
     * Receives a commit listener.
     *
     * @param newValue the commit listener.
     */
    void onCommit(PreferenceCommitter.CommitListener newValue);
}
