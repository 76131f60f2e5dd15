package com.google.firebase.auth;

/** Stand-in for GoogleAuthProvider of Firebase Authentication (see FirebaseAuth). */
public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    /** Only the ID token is used; the access token may be null. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
