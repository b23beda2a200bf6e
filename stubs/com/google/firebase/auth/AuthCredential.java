/*
 * Stand-in for com.google.firebase.auth.AuthCredential (Firebase Authentication client), written
 * for this project: holds the provider and the ID token given to GoogleAuthProvider.getCredential,
 * for the in-memory sign-in stand-in (see FirebaseAuth).
 */
package com.google.firebase.auth;

/**
 * Unlike the real abstract class, this has no getProvider or getSignInMethod.
 */
public class AuthCredential {
    private final String provider;
    final String idToken;
    final String accessToken;

    AuthCredential(String provider, String idToken, String accessToken) {
        this.provider = provider;
        this.idToken = idToken;
        this.accessToken = accessToken;
    }

    @Override
    public String toString() {
        return "AuthCredential(" + provider + ")";
    }
}
