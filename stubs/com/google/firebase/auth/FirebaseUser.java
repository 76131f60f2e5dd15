package com.google.firebase.auth;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for FirebaseUser of Firebase Authentication (see FirebaseAuth): a local user made from a
 * Google ID token. The uid is derived from the token's subject (or from the whole token when it is
 * no JWT), so one Google account always gets the same uid; e-mail and name come from the token's
 * claims when it has them.
 */
public class FirebaseUser {
    private final String uid;
    private final String email;
    private final String displayName;

    private FirebaseUser(String uid, String email, String displayName) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
    }

    static FirebaseUser fromIdToken(String idToken) {
        String subject = idToken;
        String email = null;
        String name = null;
        String[] parts = idToken.split("\\.");
        if (parts.length == 3) {
            try {
                JSONObject claims = new JSONObject(new String(
                        Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
                        StandardCharsets.UTF_8));
                subject = claims.optString("sub", idToken);
                email = claims.has("email") ? claims.getString("email") : null;
                name = claims.has("name") ? claims.getString("name") : null;
            } catch (JSONException | IllegalArgumentException notJwt) {
                // not a JWT: the whole token stands for the account
            }
        }
        return new FirebaseUser(uidFor(subject), email, name);
    }

    /** 28 URL-safe characters, like a real Firebase uid. */
    private static String uidFor(String subject) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("google.com:" + subject).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)
                    .substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
