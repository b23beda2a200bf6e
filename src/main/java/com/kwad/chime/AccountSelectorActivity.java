/*
 * Lets the user sign in, sign up or reset a password with email and password through Firebase
 * Auth, or sign in with a Google account through Credential Manager. The login and sign-up buttons
 * only flip the isLoggingIn mode and show or hide the repeat-password field. The submit button
 * reads that mode to choose between signing in and creating an account. Both paths first sign out
 * any current Firebase user via signOut, which also clears Credential Manager state. A successful
 * email sign-in or sign-up finishes the activity, while the Google path finishes it as soon as the
 * Firebase sign-in has been started.
 */
package com.kwad.chime;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.GoogleAuthProvider;
import com.kwad.utils.KwadLogger;
import com.kwad.utils.Util;

public class AccountSelectorActivity extends AppCompatActivity {

    /**
     * Chooses the submit action: true signs in an existing account, false creates one. It starts
     * in login mode and is changed only by the login and sign-up buttons.
     */
    private boolean isLoggingIn = true;
    /**
     * Built once in onCreate and reused for every Google sign-in click; it asks only for a Sign in
     * with Google credential tied to the app's web client id.
     */
    private GetCredentialRequest getGoogleCredentialRequest;
    /**
     * A single callback instance serves every Google sign-in attempt.
     */
    private final CredentialCallback credentialCallback = new CredentialCallback();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_selector);

        getGoogleCredentialRequest = new GetCredentialRequest.Builder().addCredentialOption(
                new GetSignInWithGoogleOption.Builder(getString(R.string.default_web_client_id)).build()
        ).build();

        // Captured by the mode button listeners below, which show it only in login mode.
        Button btnForgotPassword = findViewById(R.id.btn_forgot_password);
        btnForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog has no layout of its own; this field is its whole content and takes
                // email-style text.
                final EditText input = new EditText(AccountSelectorActivity.this);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                AlertDialog dialog = new AlertDialog.Builder(AccountSelectorActivity.this)
                    .setTitle(R.string.email)
                    .setView(input)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int whichButton) {
                            // The reset email is sent only for a non-empty address that matches
                            // the platform email pattern. Anything else closes the dialog
                            // silently, and the result of the send request is not observed.
                            String email = input.getText().toString().trim();
                            if (!email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                                FirebaseAuth.getInstance().sendPasswordResetEmail(email);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
                // Keeps the keyboard up so the user can type straight into the email field.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                dialog.show();
            }
        });
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to login hides the repeat-password field and offers the
                // forgotten-password action; the sign-up button below does the reverse.
                isLoggingIn = true;
                AccountSelectorActivity.this.findViewById(R.id.til_password_repeat).setVisibility(View.GONE);
                btnForgotPassword.setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.btn_sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLoggingIn = false;
                AccountSelectorActivity.this.findViewById(R.id.til_password_repeat).setVisibility(View.VISIBLE);
                btnForgotPassword.setVisibility(View.GONE);
            }
        });
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection the form is left as it is and only a toast is shown.
                if (!Util.hasInternetConnection()) {
                    Toast.makeText(App.getContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Both fields are trimmed, so surrounding spaces in a password are dropped before
                // it reaches Firebase. Empty fields or a malformed email abort silently, with no
                // message.
                String email = ((EditText) AccountSelectorActivity.this.findViewById(R.id.edt_email)).getText().toString().trim();
                String password = ((EditText) AccountSelectorActivity.this.findViewById(R.id.edt_password)).getText().toString().trim();
                if (email.isEmpty() || password.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    return;
                }
                if (!isLoggingIn) {
                    // Only in sign-up mode must the repeated password match, compared after the
                    // same trimming.
                    String passRepeat = ((EditText) AccountSelectorActivity.this.findViewById(R.id.edt_password_repeat)).getText().toString().trim();
                    if (!passRepeat.equals(password)) {
                        Toast.makeText(App.getContext(), R.string.passwords_do_not_match, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                //close the current session if we need to
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    // Any signed-in user, from email or Google, is signed out first, so the
                    // following sign-in or sign-up starts from no session.
                    signOut();
                }

                if (isLoggingIn) {
                    // Passing the activity scopes the listener to it, so the listener is removed
                    // when the activity stops and won't finish it or toast afterwards.
                    FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                        .addOnCompleteListener(AccountSelectorActivity.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                KwadLogger.d("signInWithEmail:onComplete:" + task.isSuccessful());
                                if (task.isSuccessful()) {
                                    // Success closes the selector; failure keeps it open with a
                                    // long toast asking the user to check the credentials.
                                    AccountSelectorActivity.this.finish();
                                } else {
                                    KwadLogger.w("signInWithEmail:failed", task.getException());
                                    Toast.makeText(App.getContext(), R.string.error_signing_in_verify_credentials, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                } else {
                    FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
                        .addOnCompleteListener(AccountSelectorActivity.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                KwadLogger.d("createUserWithEmailAndPassword:onComplete:" + task.isSuccessful());
                                if (task.isSuccessful()) {
                                    AccountSelectorActivity.this.finish();
                                } else {
                                    Exception e = task.getException();
                                    KwadLogger.w("createUserWithEmailAndPassword:failed", e);
                                    // The exception type picks the message: weak password, an
                                    // existing account for that email, or a malformed email. The
                                    // malformed case is also reported through KwadLogger.fail,
                                    // because the local pattern check should already have rejected
                                    // it. Any other failure gets the generic sign-in error.
                                    if (e instanceof FirebaseAuthWeakPasswordException) {
                                        Toast.makeText(App.getContext(), R.string.password_not_strong_enough, Toast.LENGTH_LONG).show();
                                    } else if (e instanceof FirebaseAuthUserCollisionException) {
                                        Toast.makeText(App.getContext(), R.string.user_already_exists, Toast.LENGTH_SHORT).show();
                                    } else if (e instanceof FirebaseAuthInvalidCredentialsException) {
                                        KwadLogger.fail("Firebase said email address is malformed");
                                        Toast.makeText(App.getContext(), R.string.error_signing_in, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(App.getContext(), R.string.error_signing_in, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                }
            }
        });

        // Brings the form into line with the current mode when the screen is created.
        if (isLoggingIn) {
            findViewById(R.id.til_password_repeat).setVisibility(View.GONE);
            btnForgotPassword.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.til_password_repeat).setVisibility(View.VISIBLE);
            btnForgotPassword.setVisibility(View.GONE);
        }

        findViewById(R.id.btn_google_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result arrives in credentialCallback on the app's background executor, not
                // on the main thread. No cancellation signal is passed, so a started request can't
                // be cancelled from here.
                CredentialManager credentialManager = CredentialManager.create(getApplicationContext());
                credentialManager.getCredentialAsync(
                    /* context = */ getApplicationContext(),
                    /* request = */ getGoogleCredentialRequest,
                    /* cancellationSignal = */ null,
                    /* executor = */ App.getBackgroundExecutor(),
                    /* callback = */ credentialCallback
                );
            }
        });
    }

    /**
     * Signs out of Firebase at once, then asks Credential Manager to clear its stored credential
     * state asynchronously. The outcome of the clear is only logged, and callers do not wait for
     * it.
     */
    private void signOut() {
        FirebaseAuth.getInstance().signOut();
        CredentialManager credentialManager = CredentialManager.create(getApplicationContext());
        ClearCredentialStateRequest clearRequest = new ClearCredentialStateRequest();
        credentialManager.clearCredentialStateAsync(
            /* request = */ clearRequest,
            /* cancellationSignal = */ null,
            /* executor = */ App.getBackgroundExecutor(),
            /* callback = */ new CredentialManagerCallback<Void, ClearCredentialException>() {
                @Override
                public void onResult(Void result) {
                    KwadLogger.i("credential sign out success");
                }

                @Override
                public void onError(@NonNull ClearCredentialException e) {
                    KwadLogger.e("credential sign out failure", e.getMessage());
                }
            }
        );
    }

    /**
     * Receives the Google sign-in result. Only a Google ID token credential is accepted: its ID
     * token becomes a Firebase credential and is used to sign in, replacing any current user. Any
     * other credential type, or an error, leaves the activity open with a generic sign-in error.
     */
    private class CredentialCallback implements CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
        @Override
        public void onResult(GetCredentialResponse result) {
            Credential credential = result.getCredential();
            KwadLogger.i("Credential response:", credential + " type=" + credential.getType());

            if ("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL".equals(credential.getType())) {
                // Unpacks the credential's data bundle into a Google ID token credential, whose
                // token Firebase can check.
                GoogleIdTokenCredential gtokenCred = GoogleIdTokenCredential.createFrom(credential.getData());
                KwadLogger.d("gtokenCred:" + gtokenCred);

                // The second argument is the access token, which is passed as null, so only the ID
                // token is given to Firebase.
                AuthCredential gcred = GoogleAuthProvider.getCredential(gtokenCred.getIdToken(), null);
                KwadLogger.d("gcred:" + gcred);

                if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                    KwadLogger.d("null user");
                } else {
                    KwadLogger.d("switching accounts");
                    signOut();
                }
                // The registration token is sent only after a successful sign-in. A failed sign-in
                // shows the sign-in error.
                FirebaseAuth.getInstance().signInWithCredential(gcred).addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        FirebaseDBHelper.sendRegistrationTokenToServer();
                    }
                }).addOnFailureListener(e -> Toast.makeText(App.getContext(),
                        R.string.error_signing_in, Toast.LENGTH_SHORT).show());
                // The activity finishes right after the sign-in is started, so the success and
                // failure listeners above run after the screen is gone.
                AccountSelectorActivity.this.finish();
            } else {
                // An unexpected credential type is reported through KwadLogger.fail, and the user
                // sees the generic error.
                KwadLogger.fail("Unknown credential: " + credential.getType());
                AccountSelectorActivity.this.runOnUiThread(() ->
                    Toast.makeText(App.getContext(), R.string.error_signing_in, Toast.LENGTH_SHORT).show());
            }
        }

        @Override
        public void onError(@NonNull GetCredentialException e) {
            //noinspection ConstantConditions
            KwadLogger.e("Credential error", e.getMessage());
            // runOnUiThread is needed because this callback runs on the background executor, and
            // the toast has to be shown from the main thread.
            AccountSelectorActivity.this.runOnUiThread(() ->
                Toast.makeText(App.getContext(), R.string.error_signing_in, Toast.LENGTH_SHORT).show());
        }
    }
}
