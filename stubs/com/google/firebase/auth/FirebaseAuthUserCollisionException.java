/*
 * Stand-in for com.google.firebase.auth.FirebaseAuthUserCollisionException (Firebase
 * Authentication client), written for this project. The in-memory sign-in stand-in (see
 * FirebaseAuth) fails sign-up with it when the email is already registered.
 */
package com.google.firebase.auth;

/**
 * The real class extends FirebaseAuthException, not Exception.
 */
public class FirebaseAuthUserCollisionException extends Exception {
    public FirebaseAuthUserCollisionException(String errorCode, String message) {
        super(message + " (" + errorCode + ")");
    }

}
