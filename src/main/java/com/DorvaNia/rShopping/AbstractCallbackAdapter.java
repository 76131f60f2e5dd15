package com.DorvaNia.rShopping;

/**
 * Base for completion listeners that only look at the error: the reference is dropped and
 * {@link #handleCompletion} is called with the error.
 */
abstract class AbstractCallbackAdapter implements DatabaseChildListener {
    /**
     * Subclasses receive only the error; the reference is never passed on.
     */
    @Override
    public void onCompleted(DbListeners.DatabaseError error,
                            com.google.firebase.database.b_2 reference) {
        handleCompletion(error);
    }
}
