package com.google.firebase.auth;

/** Stand-in for AuthResult of Firebase Authentication (see FirebaseAuth). */
public interface AuthResult {
    FirebaseUser getUser();
}
