/*
 * Stand-in for com.google.firebase.auth.AuthResult (Firebase Authentication client), written for
 * this project: the result of a successful sign-in with the in-memory stand-in (see FirebaseAuth).
 */
package com.google.firebase.auth;

/**
 * A class here; the real AuthResult is an interface.
 */
public class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
