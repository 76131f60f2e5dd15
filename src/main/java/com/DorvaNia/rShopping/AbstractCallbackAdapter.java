package com.DorvaNia.rShopping;

/**
 * Base for completion listeners that only look at the error: the reference is dropped and
 * {@link #onCommit} is called with the error.
 */
abstract class AbstractCallbackAdapter implements DatabaseChildListener {
    /**
     * Subclasses receive only the error; the reference is never passed on.
     */
    @Override
    public void onComplete(com.google.firebase.database.DatabaseError error,
                            com.google.firebase.database.DatabaseReference reference) {
        onCommit(error);
    }
}
