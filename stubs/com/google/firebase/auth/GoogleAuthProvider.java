/*
 * Stand-in for com.google.firebase.auth.GoogleAuthProvider (Firebase Authentication client),
 * written for this project: wraps a Google ID token for the in-memory sign-in stand-in (see
 * FirebaseAuth). Nothing is verified with Google.
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    private GoogleAuthProvider() {}

    /**
     * Real returns a GoogleAuthCredential; this, a plain AuthCredential.
     */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(PROVIDER_ID, idToken, accessToken);
    }
}
