/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication client), written
 * for this project; the real client is not served here and needs Google's back end. It keeps
 * email/password and Google accounts in memory, per process (per Application instance, so each
 * Robolectric test starts with no accounts and nobody signed in). Nothing is sent anywhere: no
 * mail goes out and Google ID tokens are not verified. Results are real Tasks from the served
 * play-services-tasks library; auth state listeners are called on the main thread, once when
 * added and after every sign-in or sign-out, as the real client does.
 */
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Every returned Task is already complete. The real client's tasks complete only after a server
 * round trip, so success and failure listeners here run with no delay.
 */
public class FirebaseAuth {
    /** Called on the main thread when added and whenever the signed-in user changes. */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final Pattern EMAIL =
            Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private static FirebaseAuth instance;
    private static Object instanceOwner;

    private static final class Account {
        final FirebaseUser user;
        final String password;

        Account(FirebaseUser user, String password) {
            this.user = user;
            this.password = password;
        }
    }

    /** Email accounts by lower-cased email; Google accounts by "google.com:" + token subject. */
    private final Map<String, Account> accounts = new HashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {}

    /** The sign-in state of this process; a new Application (a new test) gets a fresh one. */
    public static synchronized FirebaseAuth getInstance() {
        Object app = ActivityThread.currentApplication();
        if (instance == null || app != instanceOwner) {
            instance = new FirebaseAuth();
            instanceOwner = app;
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // A null email gives a failed Task here. The real client throws IllegalArgumentException
        // for a null or empty email or password before sending anything.
        if (email == null || !EMAIL.matcher(email).matches()) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_EMAIL", "Not an email address."));
        }
        if (password == null || password.length() < 6) {
            return Tasks.forException(new FirebaseAuthWeakPasswordException(
                    "ERROR_WEAK_PASSWORD", "The password has fewer than 6 characters."));
        }
        String key = email.toLowerCase(Locale.ROOT);
        if (accounts.containsKey(key)) {
            return Tasks.forException(new FirebaseAuthUserCollisionException(
                    "ERROR_EMAIL_ALREADY_IN_USE", "An account with this email address exists."));
        }
        Account account = new Account(new FirebaseUser(newUid(), email), password);
        accounts.put(key, account);
        return Tasks.forResult(new AuthResult(signIn(account.user)));
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (email == null || !EMAIL.matcher(email).matches()) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_EMAIL", "Not an email address."));
        }
        Account account = accounts.get(email.toLowerCase(Locale.ROOT));
        if (account == null || account.password == null || !account.password.equals(password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_CREDENTIAL", "Wrong email address or password."));
        }
        return Tasks.forResult(new AuthResult(signIn(account.user)));
    }

    /**
     * Signs in with a Google credential, making the account on first use. The token is not
     * checked with Google; if it is a JWT its "sub" and "email" claims name the account,
     * otherwise the token itself does.
     */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential == null || credential.idToken == null || credential.idToken.isEmpty()) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_CREDENTIAL", "No Google ID token."));
        }
        String subject = credential.idToken;
        String email = null;
        String[] parts = credential.idToken.split("\\.");
        if (parts.length == 3) {
            try {
                JSONObject claims = new JSONObject(new String(Base64.decode(parts[1],
                        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8));
                subject = claims.optString("sub", subject);
                email = claims.has("email") ? claims.getString("email") : null;
            } catch (Exception e) {
                // not a readable JWT: the token itself names the account
            }
        }
        String key = GoogleAuthProvider.PROVIDER_ID + ":" + subject;
        Account account = accounts.get(key);
        if (account == null) {
            account = new Account(new FirebaseUser(newUid(), email), null);
            accounts.put(key, account);
        }
        return Tasks.forResult(new AuthResult(signIn(account.user)));
    }

    /** Succeeds for a registered email (no mail is sent); fails for an unknown or bad one. */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        // Fails with FirebaseAuthInvalidCredentialsException here, where the real client reports
        // an unknown user with FirebaseAuthInvalidUserException.
        if (email == null || !accounts.containsKey(email.toLowerCase(Locale.ROOT))) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "ERROR_USER_NOT_FOUND", "No account with this email address."));
        }
        return Tasks.forResult(null);
    }

    public void signOut() {
        FirebaseUser previous;
        synchronized (this) {
            previous = currentUser;
            currentUser = null;
        }
        if (previous != null) notifyListeners();
    }

    private FirebaseUser signIn(FirebaseUser user) {
        currentUser = user;
        notifyListeners();
        return user;
    }

    private void notifyListeners() {
        Handler main = new Handler(Looper.getMainLooper());
        for (AuthStateListener listener : listeners) {
            main.post(() -> {
                if (listeners.contains(listener)) listener.onAuthStateChanged(this);
            });
        }
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
