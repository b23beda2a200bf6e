package com.kwad.chime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** The cloud-sync preference opens AccountSelectorActivity; email and Google sign-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountSelectorTest {

    /** Opens Settings and clicks the cloud-sync preference, as a user with the upgrade does. */
    private AccountSelectorActivity openFromSettings() {
        App.onCloudSyncVerified(true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.frgmnt_settings);
        Preference cloudSync = fragment.findPreference(settings.getString(R.string.pref_key_cloud_sync));
        cloudSync.getOnPreferenceClickListener().onPreferenceClick(cloudSync);
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(AccountSelectorActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AccountSelectorActivity.class, started).setup().get();
    }

    private static void submit(AccountSelectorActivity a, String email, String password, String repeat) {
        ((EditText) a.findViewById(R.id.edt_email)).setText(email);
        ((EditText) a.findViewById(R.id.edt_password)).setText(password);
        ((EditText) a.findViewById(R.id.edt_password_repeat)).setText(repeat);
        ShadowToast.reset();
        a.findViewById(R.id.btn_submit).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void cloudSyncPreferenceOpensSignInAndSignUpSignsIn() {
        AccountSelectorActivity a = openFromSettings();
        assertEquals(View.GONE, a.findViewById(R.id.til_password_repeat).getVisibility());
        a.findViewById(R.id.btn_sign_up).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.til_password_repeat).getVisibility());

        submit(a, "ann@example.com", "secret123", "secret123");

        assertTrue(a.isFinishing());
        assertEquals("ann@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void emailFormShowsEachFailureAndIgnoresBadInput() {
        AccountSelectorActivity a = openFromSettings();
        a.findViewById(R.id.btn_sign_up).performClick();

        // empty or malformed input: nothing happens
        submit(a, "", "secret123", "secret123");
        assertNull(toast());
        submit(a, "not-an-address", "secret123", "secret123");
        assertNull(toast());
        assertFalse(a.isFinishing());

        submit(a, "bob@example.com", "secret123", "secret124");
        assertEquals(a.getString(R.string.passwords_do_not_match), toast());
        submit(a, "bob@example.com", "abc", "abc");
        assertEquals(a.getString(R.string.password_not_strong_enough), toast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        FirebaseAuth.getInstance().createUserWithEmailAndPassword("bob@example.com", "secret123");
        FirebaseAuth.getInstance().signOut();
        submit(a, "bob@example.com", "secret123", "secret123");
        assertEquals(a.getString(R.string.user_already_exists), toast());

        a.findViewById(R.id.btn_login).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.til_password_repeat).getVisibility());
        submit(a, "bob@example.com", "wrong-pass", "");
        assertEquals(a.getString(R.string.error_signing_in_verify_credentials), toast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(a.isFinishing());

        // offline: only the no-connection message
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        submit(a, "bob@example.com", "secret123", "");
        assertEquals(a.getString(R.string.no_connection), toast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void forgotPasswordAsksForTheAddress() {
        AccountSelectorActivity a = openFromSettings();
        a.findViewById(R.id.btn_forgot_password).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText("ann@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(a.isFinishing());
    }

    @Test
    public void googleSignInWithoutProviderShowsSignInError() throws Exception {
        // No credential service or provider on this machine (Robolectric's stand-in service never
        // answers, a device without one has none).
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        AccountSelectorActivity a = openFromSettings();
        ShadowToast.reset();
        a.findViewById(R.id.btn_google_sign_in).performClick();
        for (int i = 0; i < 50 && toast() == null; i++) {
            // the callback runs on the app's single background thread, then posts the toast
            ((ExecutorService) App.getBackgroundExecutor()).submit(() -> { }).get(5, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(a.getString(R.string.error_signing_in), toast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(a.isFinishing());
    }
}
