package com.DorvaNia.rShopping;

import android.content.Context;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

import java.util.HashMap;
import java.util.Map;

/*
 * Static helpers for the "permission" branch of the Firebase database.
 */

abstract class PermissionDatabase {

    // Length of a valid permission entry id
    private static final int ID_LENGTH = 36;

    /**
     * Get reference to the branch "<user_id>" under branch "permission"
     *
     * @param user_id The user id or null to use logged in user's id
     * @return DatabaseReference on the firebase, or null
     */
    static DatabaseReference getUserRef(Context context, String user_id) {
        // Returns null when there is no primary user or no logged-in user id.
        DatabaseReference permissionRef = getPermissionsRoot(context);
        if (permissionRef == null)
            return null;
        if (user_id == null)
            user_id = FirebaseAccountManager.getCurrentUid();
        if (user_id == null)
            return null;
        return permissionRef.child(user_id);
    }

    /**
     * @return reference to the top level "permission" branch, or null when there is no primary user
     */

    static DatabaseReference getPermissionsRoot(Context context) {
        String primaryId = FirebaseAccountManager.getPrimaryUid(context);
        if (primaryId == null)
            return null;
        return TimestampStore.userRef(context, "permission", null);
    }

    /**
     * Sets the "shared" flag of one permission entry.
     *
     * @param user_id    user id, or null for logged in user
     * @param permission id of the permission entry
     * @param begin      new value of the "shared" flag
     */
    static void setSharedFlag(Context context, String user_id, String permission, boolean begin) {
        // A null user_id means the logged-in user. Only in that case is the local sharedAccess map
        // updated.
        boolean isSelf = user_id == null;
        if (isSelf) {
            user_id = FirebaseAccountManager.getCurrentUid();
            if (user_id == null)
                return;
        }
        DatabaseReference permissionRef = PermissionDatabase.getPermissionsRoot(context);
        // Ids not exactly ID_LENGTH long are silently ignored, so nothing is written.
        if (permissionRef == null || permission == null || permission.length() != ID_LENGTH)
            return;
        permissionRef = permissionRef.child(user_id).child(permission);
        if (isSelf)
            PermissionSyncListener.sharedAccess.put(permission, begin);
        permissionRef.child("shared").setValue(begin);
    }

    static DatabaseReference getUserPermissionRef(Context context, String storeId) {
        DatabaseReference userRef = getUserRef(context, null);
        if (userRef == null)
            return null;
        if (storeId == null || storeId.length() != ID_LENGTH)
            return null;
        return userRef.child(storeId);
    }

    /**
     * @param storeId    The id of the store to share
     * @param permission value of the "shared" flag
     * @param callback   Called after the operation completes
     */
    static void setSharedPermission(Context context, String storeId, boolean permission, AbstractCallbackAdapter callback) {
        // All four flags go in one update: write is always true, read and discarded false. The
        // local maps are updated before the write completes. With no reference, the callback still
        // runs, with null.
        DatabaseReference userDatabaseRef = getUserPermissionRef(context, storeId);
        if (userDatabaseRef != null) {
            HashMap<String, Object> shares = new HashMap<>(4);
            shares.put("discarded", false);
            shares.put("read", false);
            shares.put("write", true);
            PermissionSyncListener.writeAccess.put(storeId, true);
            shares.put("shared", permission);
            PermissionSyncListener.sharedAccess.put(storeId, permission);
            userDatabaseRef.updateChildren(shares, callback);
        } else if (callback != null)
            callback.onCommit(null);
    }

    /**
     * @param user_id    user id to set, or null for logged in user
     * @param permission id of the permission entry
     * @param value      value of the "read", "write" and "shared" flags
     */
    static void setPermissions(Context context, String user_id, String permission, boolean value, DatabaseReference.CompletionListener onFinished) {
        // Read, write and shared all get the same value, and discarded is always cleared. Local
        // maps change only for the logged-in user.
        boolean isSelf = user_id == null;
        if (isSelf) {
            user_id = FirebaseAccountManager.getCurrentUid();
            if (user_id == null)
                return;
        }
        DatabaseReference permissionRef = PermissionDatabase.getPermissionsRoot(context);
        if (permissionRef == null || permission == null || permission.length() != ID_LENGTH)
            return;
        permissionRef = permissionRef.child(user_id).child(permission);
        Map<String, Object> values = new HashMap<>(1);
        values.put("read", value);
        values.put("write", value);
        values.put("shared", value);
        values.put("discarded", false);
        if (isSelf) {
            PermissionSyncListener.writeAccess.put(permission, value);
            PermissionSyncListener.sharedAccess.put(permission, value);
        }
        permissionRef.updateChildren(values, onFinished);
    }

    /**
     * Adds a SharedFlagsListener to the logged in user's "user_info" branch.
     *
     * @param context
     * @param store_id The store id
     * @param callback Notification closure
     */

    static void addUserInfoListener(Context context, String store_id, Boolean background, Boolean sharedFilters, Boolean readFilters, Boolean writeFilters, Runnable callback) {
        // Only the third constructor argument differs from addSilentUserInfoListener. readFilters
        // is passed ahead of background, unlike the parameter order.
        Query infoRef = TimestampStore.userRef(context, "user_info", null);
        if (FirebaseAccountManager.getCurrentUid() != null && infoRef != null)
            infoRef.addListenerForSingleValueEvent(new SharedFlagsListener(context, store_id, true, readFilters, background, sharedFilters, writeFilters, callback));
    }

    /**
     * @see PermissionDatabase#addUserInfoListener
     */
    static void addSilentUserInfoListener(Context context, String store_id, Boolean background, Boolean sharedFilters, Boolean readFilters, Boolean writeFilters, Runnable callback) {
        // Same as addUserInfoListener, except false is passed as the third constructor argument.
        Query infoRef = TimestampStore.userRef(context, "user_info", null);
        if (FirebaseAccountManager.getCurrentUid() != null && infoRef != null)
            infoRef.addListenerForSingleValueEvent(new SharedFlagsListener(context, store_id, false, readFilters, background, sharedFilters, writeFilters, callback));
    }
}
