/*
 * Writes a user's email and display name as the "email" and "name" children of a "user_info" node
 * keyed by the user id; saveUserInfo always takes the new-user reference path.
 */
package com.DorvaNia.rShopping;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Help with saving update to user record.
 */

class UserInfoUpdater {
    private final String userId;
    private String displayName;
    private String email;

    UserInfoUpdater (final String guid, final String email, final String displayName) {
        this.userId = guid;
        this.email = email;
        this.displayName = displayName;
    }

    /**
     * Save this user's email and name under user_info.
     */
    void saveUserInfo(final Context context) {
        saveUserInfoAt(context, true);
    }
    
    /**
     * newUser picks the context-based TimestampStore.userRef lookup; otherwise TimestampStore.ref
     * is used without a context.
     */
    void saveUserInfoAt(final Context context, final boolean newUser) {
        final com.google.firebase.database.DatabaseReference userRef = newUser ? TimestampStore.userRef(context,
                "user_info", this.userId) : TimestampStore.ref(this.userId,
                "user_info", this.userId);

        // When no reference is returned, nothing is written and no error is reported.
        if (userRef != null) {
            final Map<String, Object> dataToUpdate = new HashMap<>(2);

            dataToUpdate.put("email", this.email);
            dataToUpdate.put("name", this.displayName);

            // updateChildren changes only these two keys and leaves other children of the node as
            // they are; a null email or name removes that child.
            userRef.updateChildren(dataToUpdate);
        }
    }
}
