/*
 * Exercises the push messaging service's two entry points directly. onMessageReceived must pull
 * the signed-in user's cloud chimes into the local store, but only when the message carries data.
 * onNewToken must record a token under the signed-in user and ignore it when no one is signed in.
 * Cloud state is read back through CloudSyncTest.read.
 */
package com.kwad.chime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

/** ChimeFirebaseMessagingService fetches updates on a data message and stores new tokens. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest {

    /**
     * Signs up a user and idles so the asynchronous sign-up completes before its uid is read.
     */
    private static String signIn() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret123");
        ShadowLooper.idleMainLooper();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    @Test
    public void dataMessageFetchesCloudChimes() {
        Context context = RuntimeEnvironment.getApplication();
        // signed in before the upgrade was verified: nothing syncs yet
        String uid = signIn();
        Chime chime = new Chime();
        chime.setName("From phone");
        FirebaseDatabase.getInstance().getReference("users").child(uid).child("chimes")
                .child("-Phone").setValue(chime.toFirebaseMap());
        // Verifying after sign-in does not by itself pull the existing cloud chime, as the empty
        // check shows.
        App.onCloudSyncVerified(true);
        ShadowLooper.idleMainLooper();
        assertTrue(ChimeDBHelper.getInstance(context).getAllChimes().isEmpty());

        ChimeFirebaseMessagingService service =
                Robolectric.buildService(ChimeFirebaseMessagingService.class).create().get();
        // a message without data fetches nothing
        service.onMessageReceived(new RemoteMessage.Builder("app").build());
        ShadowLooper.idleMainLooper();
        assertTrue(ChimeDBHelper.getInstance(context).getAllChimes().isEmpty());

        // A data message with update=chimes triggers the fetch that stores the cloud chime under
        // its key -Phone.
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("update", "chimes").build());
        ShadowLooper.idleMainLooper();
        Chime local = ChimeDBHelper.getInstance(context).getChime("-Phone");
        assertEquals("From phone", local.getName());
    }

    @Test
    public void newTokenIsStoredOnlyForASignedInUser() {
        ChimeFirebaseMessagingService service =
                Robolectric.buildService(ChimeFirebaseMessagingService.class).create().get();
        service.onNewToken("signed-out-token");
        ShadowLooper.idleMainLooper();
        // No user is signed in, so nothing at all is written under users.
        assertNull(CloudSyncTest.read(FirebaseDatabase.getInstance().getReference("users")).getValue());

        String uid = signIn();
        DatabaseReference tokens = FirebaseDatabase.getInstance().getReference("users").child(uid)
                .child("registration_tokens");
        // Realtime Database keys cannot contain '.', '/' or '#', so the token is stored under a
        // key with each replaced by '_', while the entry keeps the raw token.
        service.onNewToken("abc:APA91b.x/y#z");
        // An empty token is ignored, leaving one entry.
        service.onNewToken("");
        ShadowLooper.idleMainLooper();
        Map<?, ?> all = (Map<?, ?>) CloudSyncTest.read(tokens).getValue();
        assertEquals(1, all.size());
        Map<?, ?> entry = (Map<?, ?>) all.get("abc:APA91b_x_y_z");
        assertEquals("abc:APA91b.x/y#z", entry.get("token"));
        assertEquals("FCM", entry.get("type"));
        // The token received while signed out was not stored after sign-in either.
        assertFalse(CloudSyncTest.read(tokens.child("signed-out-token")).exists());
    }
}
