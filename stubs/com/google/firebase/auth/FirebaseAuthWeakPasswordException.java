/*
 * Stand-in for com.google.firebase.auth.FirebaseAuthWeakPasswordException (Firebase
 * Authentication client), written for this project. The in-memory sign-in stand-in (see
 * FirebaseAuth) fails sign-up with it for a password under 6 characters. Like the real one it is
 * a FirebaseAuthInvalidCredentialsException.
 */
package com.google.firebase.auth;

/**
 * Lacks getReason(), which the real class has.
 */
public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {
    public FirebaseAuthWeakPasswordException(String errorCode, String message) {
        super(errorCode, message);
    }
}
