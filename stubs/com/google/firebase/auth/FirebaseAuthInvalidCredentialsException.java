/*
 * Stand-in for com.google.firebase.auth.FirebaseAuthInvalidCredentialsException (Firebase
 * Authentication client), written for this project. The in-memory sign-in stand-in (see
 * FirebaseAuth) fails with it for a wrong password, an unknown user, a malformed email or an
 * unusable credential. (The real one extends FirebaseAuthException, which the app never uses.)
 */
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends Exception {
    public FirebaseAuthInvalidCredentialsException(String errorCode, String message) {
        // Real getMessage() omits the code; this one appends it.
        super(message + " (" + errorCode + ")");
    }

}
