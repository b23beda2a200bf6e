package com.kwad.chime;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.kwad.utils.KwadLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Cloud sync of chimes through the Firebase Realtime Database. Everything lives in the signed-in
 * user's own tree:
 * <pre>
 *   users/&lt;uid&gt;/chimes/&lt;firebase id&gt;               Chime.toFirebaseMap()
 *   users/&lt;uid&gt;/chime_metadata/&lt;firebase id&gt;       ChimeMetadata (dismiss / snooze times)
 *   users/&lt;uid&gt;/registration_tokens/&lt;token&gt;       {token, type, updated}
 * </pre>
 * A chime's firebase id is its push key under chimes. The cloud is the source of truth while
 * syncing: saves go to the cloud and the update listener attached by handleChimeUpdates mirrors
 * the cloud chimes into the local chime_db through ChimeDBHelper.
 */
class FirebaseDBHelper {
    private static final String USERS = "users";
    private static final String CHIMES = "chimes";
    private static final String CHIME_METADATA = "chime_metadata";
    private static final String REGISTRATION_TOKENS = "registration_tokens";

    /** The listener that mirrors cloud chimes into chime_db, and where it is attached. */
    private static ChimeUpdateListener chimeUpdateListener;
    private static Query chimeUpdateQuery;

    private FirebaseDBHelper() {}

    static boolean isSignedIn() {
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    /** Lets Firebase keep data on the device, so chimes are available offline. */
    static void enablePersistence() {
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
    }

    /** The signed-in user's tree, or null when nobody is signed in. */
    private static DatabaseReference getUserRef() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            KwadLogger.w("No Firebase user signed in");
            return null;
        }
        return FirebaseDatabase.getInstance().getReference(USERS).child(user.getUid());
    }

    private static DatabaseReference getChimesRef() {
        DatabaseReference userRef = getUserRef();
        return userRef == null ? null : userRef.child(CHIMES);
    }

    private static DatabaseReference getChimeMetadataRef() {
        DatabaseReference userRef = getUserRef();
        return userRef == null ? null : userRef.child(CHIME_METADATA);
    }

    /**
     * The chime's cloud id. A chime without one is given a new push key, which is also set on
     * the chime.
     */
    static String getFirebaseID(Chime chime) {
        if (chime.getFirebaseID() == null) {
            DatabaseReference chimesRef = getChimesRef();
            if (chimesRef == null) {
                // Only a fresh unique key is needed; nothing is written.
                chimesRef = FirebaseDatabase.getInstance().getReference(CHIMES);
            }
            chime.setFirebaseID(chimesRef.push().getKey());
        }
        return chime.getFirebaseID();
    }

    /**
     * Writes the chime to the user's cloud tree. A chime that already has a local row (id != -1)
     * is also saved locally first, so that row carries the cloud id and the update listener
     * recognises it instead of adding a second row. New chimes reach chime_db through the update
     * listener. Without a signed-in user the chime is only saved locally.
     */
    static void saveChime(Chime chime) {
        DatabaseReference chimesRef = getChimesRef();
        if (chimesRef == null) {
            KwadLogger.w("Not signed in; saving chime locally only");
            ChimeDBHelper.getInstance(App.getContext()).saveChime(chime);
            return;
        }
        String firebaseID = getFirebaseID(chime);
        if (chime.getId() != -1) {
            ChimeDBHelper.getInstance(App.getContext()).saveChime(chime);
        }
        chimesRef.child(firebaseID).setValue(chime.toFirebaseMap());
        if (chimeUpdateListener == null) {
            // The save only reaches chime_db through the update listener. It is attached after
            // the write, so its first snapshot already holds this chime.
            handleChimeUpdates();
        }
    }

    /** Removes the chime and its metadata from the cloud. The local row is left to the caller. */
    static void deleteChime(String firebaseID) {
        DatabaseReference userRef = getUserRef();
        if (userRef == null || firebaseID == null) return;
        Map<String, Object> removal = new HashMap<>();
        removal.put(CHIMES + "/" + firebaseID, null);
        removal.put(CHIME_METADATA + "/" + firebaseID, null);
        userRef.updateChildren(removal);
    }

    /** Removes all of the user's chimes and their metadata from the cloud. */
    static void deleteAllChimes() {
        DatabaseReference userRef = getUserRef();
        if (userRef == null) return;
        Map<String, Object> removal = new HashMap<>();
        removal.put(CHIMES, null);
        removal.put(CHIME_METADATA, null);
        userRef.updateChildren(removal);
    }

    /** Stores the dismiss / snooze times under the chime's firebase id. */
    static void saveChimeMetadata(ChimeMetadata cmd) {
        DatabaseReference metadataRef = getChimeMetadataRef();
        if (metadataRef == null || cmd.getChimeFirebaseID() == null) {
            KwadLogger.w("Not saving chime metadata without a signed-in user and a chime id");
            return;
        }
        metadataRef.child(cmd.getChimeFirebaseID()).setValue(cmd);
    }

    /**
     * The user's chimes filtered to the one with this firebase id. Its snapshot is a list of at
     * most one chime (as ChimeValueEventListener expects), empty when the chime does not exist.
     * Null when nobody is signed in.
     */
    static Query getChimeQuery(String firebaseID) {
        DatabaseReference chimesRef = getChimesRef();
        return chimesRef == null ? null : chimesRef.orderByKey().equalTo(firebaseID);
    }

    /** All of the user's chime metadata, keyed by chime firebase id. Null when signed out. */
    static Query getAllChimeMetadataQuery() {
        return getChimeMetadataRef();
    }

    /**
     * Reads a chime from its snapshot (key = firebase id). Null when there is no chime there, it
     * is not a chime, or it was written in a newer format (then the update notice is shown).
     */
    @SuppressWarnings("unchecked")
    static Chime decodeChime(DataSnapshot dataSnapshot) {
        if (dataSnapshot == null || !dataSnapshot.exists()) return null;
        Object value = dataSnapshot.getValue();
        if (!(value instanceof Map)) {
            KwadLogger.w("Not a chime: " + dataSnapshot);
            return null;
        }
        try {
            return Chime.fromFirebaseMap(dataSnapshot.getKey(), (Map<String, Object>) value);
        } catch (RuntimeException e) {
            KwadLogger.e("Could not decode chime " + dataSnapshot.getKey(), e);
            return null;
        }
    }

    /**
     * Starts (or restarts, which fetches everything again) mirroring the cloud chimes into
     * chime_db, and the metadata sync. Does nothing unless the user can cloud sync.
     */
    static synchronized void handleChimeUpdates() {
        if (!App.canCloudSync()) {
            KwadLogger.d("Not handling chime updates: cloud sync not possible");
            return;
        }
        unHandleChimeUpdates();
        chimeUpdateQuery = getChimesRef();
        chimeUpdateListener = new ChimeUpdateListener();
        chimeUpdateQuery.addValueEventListener(chimeUpdateListener);
        ChimeMetadataSyncHelper.initialize();
    }

    /** Stops mirroring cloud chimes and the metadata sync. */
    static synchronized void unHandleChimeUpdates() {
        if (chimeUpdateQuery != null && chimeUpdateListener != null) {
            chimeUpdateQuery.removeEventListener(chimeUpdateListener);
        }
        chimeUpdateQuery = null;
        chimeUpdateListener = null;
        ChimeMetadataSyncHelper.shutdown();
    }

    /**
     * Mirrors the user's cloud chimes into chime_db: each chime is saved locally (ChimeDBHelper
     * skips unchanged ones), and local chimes whose cloud id is no longer in the cloud are
     * removed locally. Local chimes without a cloud id are left alone.
     */
    private static class ChimeUpdateListener extends ChimeValueEventListener {
        private final Set<String> cloudIDs = new HashSet<>();

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            cloudIDs.clear();
            for (DataSnapshot child : dataSnapshot.getChildren()) {
                cloudIDs.add(child.getKey());
            }
            if (!dataSnapshot.hasChildren()) {
                // No chimes in the cloud at all.
                removeLocalChimesNotInCloud();
                return;
            }
            super.onDataChange(dataSnapshot);
        }

        @Override
        protected void handleChime(Chime chime) {
            if (chime != null) {
                ChimeDBHelper.getInstance(App.getContext()).saveChime(chime);
            }
        }

        @Override
        protected void onFinished() {
            removeLocalChimesNotInCloud();
        }

        private void removeLocalChimesNotInCloud() {
            ChimeDBHelper dbHelper = ChimeDBHelper.getInstance(App.getContext());
            for (Chime localChime : dbHelper.getAllChimes()) {
                String firebaseID = localChime.getFirebaseID();
                if (firebaseID != null && !cloudIDs.contains(firebaseID)) {
                    KwadLogger.d("Chime removed from the cloud: " + firebaseID);
                    dbHelper.deleteChime(firebaseID);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
            KwadLogger.w("Chime updates cancelled: " + error.getMessage());
        }
    }

    /**
     * Shows the "update the app" notice: the cloud holds chimes written by a newer version of
     * the app in a format this one cannot read. Tapping it opens the app's store page.
     */
    static void notifyOldVersion() {
        Context context = App.getContext();
        Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent storePendingIntent = PendingIntent.getActivity(context,
                NotificationHelper.NOTIFICATION_ID_SYNC_ERROR, storeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String message = context.getString(R.string.newer_data_format_message);
        NotificationCompat.Builder builder = NotificationHelper.getErrorsNotificationBuilder()
                .setContentTitle(context.getString(R.string.newer_data_format_title))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(storePendingIntent)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(NotificationHelper.NOTIFICATION_ID_SYNC_ERROR, builder.build());
    }

    /** Loads this device's messaging token and stores it for the signed-in user. */
    static void sendRegistrationTokenToServer() {
        DeviceMessagingHelper.loadToken(() -> sendRegistrationTokenToServer(
                DeviceMessagingHelper.getToken(), DeviceMessagingHelper.getTokenType()));
    }

    /**
     * Stores the token under the signed-in user, so the back end can message this device when
     * the user's chimes change. Nothing happens without a token or a signed-in user.
     */
    static void sendRegistrationTokenToServer(String token, @DeviceMessagingHelper.TokenType String tokenType) {
        DatabaseReference userRef = getUserRef();
        if (userRef == null || token == null || token.isEmpty()) {
            KwadLogger.d("Not sending registration token");
            return;
        }
        Map<String, Object> entry = new HashMap<>();
        entry.put("token", token);
        entry.put("type", tokenType);
        entry.put("updated", System.currentTimeMillis());
        // Keys may not contain . # $ [ ] or /
        String key = token.replaceAll("[.#$\\[\\]/]", "_");
        userRef.child(REGISTRATION_TOKENS).child(key).setValue(entry);
    }
}
