package com.kwad.chime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.kwad.utils.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The About screen, from the home menu. */
@RunWith(RobolectricTestRunner.class)
public class AboutJobTest {

    private static AboutActivity openAbout() {
        Intent intent = SettingsJobTest.startedFromHomeMenu(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
    }

    @Test
    public void aboutShowsVersionRatesAndTheLogoSecretGrantsNothing() {
        AboutActivity about = openAbout();
        assertEquals("Version 3.4", ((TextView) about.findViewById(R.id.txt_version)).getText().toString());

        View rate = about.findViewById(R.id.txt_version);
        android.view.ViewGroup screen = (android.view.ViewGroup) rate.getParent();
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i) instanceof android.widget.Button) rate = screen.getChildAt(i);
        }
        assertTrue(rate.performClick());
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.kwad.chime"), store.getData());

        // Long press: GET_ACCOUNTS is asked for first.
        View logo = about.findViewById(R.id.img_logo);
        assertTrue(logo.performLongClick());
        ShadowActivity.PermissionsRequest request = shadowOf(about).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.GET_ACCOUNTS}, request.requestedPermissions);

        // Granted, with a Google account on the device: the database stand-in holds no list, so
        // nothing is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(about)).addAccount(new Account("someone@example.com", "com.google"));
        about.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertFalse(App.isSpecial() || App.isPremium() || App.isAdFree());
        assertNull(ShadowToast.getLatestToast());
        // With the permission held, a second long press runs the secret at once; still nothing.
        assertTrue(logo.performLongClick());
        ShadowLooper.idleMainLooper();
        assertFalse(App.isSpecial() || App.isPremium());
    }

    @Test
    public void vipListGrantsOnlyTheAccountsItNames() {
        AboutActivity about = openAbout();
        shadowOf(AccountManager.get(about)).addAccount(new Account("someone@example.com", "com.google"));
        // A list the test writes that does not name the account: nothing.
        FirebaseDatabase.getInstance().getReference("vi_peeps").setValue("other@example.com");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        about.findViewById(R.id.img_logo).performLongClick();
        ShadowLooper.idleMainLooper();
        assertFalse(App.isSpecial() || App.isPremium());

        // A list naming it toggles the flag on, and a second press off again.
        FirebaseDatabase.getInstance().getReference("vi_peeps").setValue("other@example.com,someone@example.com");
        about.findViewById(R.id.img_logo).performLongClick();
        ShadowLooper.idleMainLooper();
        assertTrue(App.isSpecial() && App.isPremium());
        about.findViewById(R.id.img_logo).performLongClick();
        ShadowLooper.idleMainLooper();
        assertFalse(App.isSpecial());

    }
}
