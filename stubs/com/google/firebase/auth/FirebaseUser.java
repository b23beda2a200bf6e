/*
 * Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication client), written
 * for this project: an account of the in-memory sign-in stand-in (see FirebaseAuth).
 */
package com.google.firebase.auth;

/**
 * The real class is abstract with many more accessors.
 */
public class FirebaseUser {
    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return "FirebaseUser(" + uid + ", " + email + ")";
    }
}
