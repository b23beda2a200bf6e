package com.kwad.chime;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.kwad.utils.KwadLogger;
import com.kwad.utils.Time;

import java.util.HashMap;

/**
 * Helper class for synchronizing chime metadata (dismiss and snooze times) with Firebase DB.
 * Keeps a local cache of the metadata and stops ringing / resets alarms when it changes.
 */
class ChimeMetadataSyncHelper {
    /**
     * Broadcast locally so any ringing for the chime named in the "firebase_id" extra stops.
     */
    static final String ACTION_SYNC_STOP_RINGING = "com.kwad.chime.action.SYNC_STOP_RINGING";
    private static Query allChimeMetadataQuery = null;
    private static ChimeMetadataUpdateListener metadataUpdateListener = null;
    /**
     * Cache of metadata keyed by chime Firebase ID. It is only emptied by shutdown, and only when
     * a listener was attached.
     */
    private static final HashMap<String, ChimeMetadata> chimeMetaData = new HashMap<>();

    /**
     * Cancels the chime's notification. With cloud sync on, it also records the dismissal and
     * clears any snooze. The cache is updated before saving, so isDismissed sees the dismissal at
     * once.
     */
    static void dismissChime(Chime chime, long dismiss_timestamp) {
        NotificationManager notificationManager =
                (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = NotificationHelper.getChimeNotificationID(chime);
        notificationManager.cancel(notificationId);
        if(App.canCloudSync()) {
            String chimeFirebaseID = chime.getFirebaseID();

            ChimeMetadata cmd = chimeMetaData.get(chimeFirebaseID);
            if(cmd==null) {
                cmd = new ChimeMetadata();
                cmd.setChimeFirebaseID(chimeFirebaseID);
            }
            cmd.setDismissedTime(dismiss_timestamp);
            // -1 never exceeds the current time, so the metadata listener schedules the regular
            // alarm instead of a snooze alarm.
            cmd.setSnoozeTime(-1);
            chimeMetaData.put(chimeFirebaseID, cmd);
            FirebaseDBHelper.saveChimeMetadata(cmd);
        }
    }

    /**
     * Cancels the notification of the local chime with this Firebase ID, so it must run while
     * that row exists. The broadcast carries no trigger_timestamp.
     */
    static void dismissChime(String chimeFirebaseID) {
        cancelNotification(chimeFirebaseID);
        Intent intent = new Intent(ACTION_SYNC_STOP_RINGING);
        intent.putExtra("firebase_id", chimeFirebaseID);
        LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
    }

    private static void cancelNotification(String chimeFirebaseID) {
        Chime chime = ChimeDBHelper.getInstance(App.getContext()).getChime(chimeFirebaseID);
        if (chime == null) return;
        NotificationManager notificationManager =
                (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationHelper.getChimeNotificationID(chime));
    }

    private static void dismissChime(ChimeMetadata cmd) {
        cancelNotification(cmd.getChimeFirebaseID());
        Intent intent = new Intent(ACTION_SYNC_STOP_RINGING);
        intent.putExtra("firebase_id", cmd.getChimeFirebaseID());
        // Receivers get the dismissed time along with the ID.
        intent.putExtra("trigger_timestamp", cmd.getDismissedTime());
        LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
    }

    /**
     * Listens to all chime metadata. Every add or change stops ringing for that chime and re-arms
     * its alarm. Firebase calls onChildAdded once for each existing entry when the listener is
     * attached, so initialize rearms every chime with metadata.
     */
    private static class ChimeMetadataUpdateListener implements ChildEventListener {

        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            ChimeMetadata cmd = dataSnapshot.getValue(ChimeMetadata.class);
            // Sync the Chime Metadata
            chimeMetaData.put(cmd.getChimeFirebaseID(), cmd);
            // Dismiss the chime
            dismissChime(cmd);
            // Set a one time alarm if snoozed into the future, otherwise reschedule normally
            if(cmd.getSnoozeTime()> Clock.getCurrentTime().toMillis()) {
                KwadLogger.d("added, setting alarm");
                FirebaseDBHelper.getChimeQuery(cmd.getChimeFirebaseID()).
                        addListenerForSingleValueEvent(new AlarmSettingChimeValueEventListener(cmd.getSnoozeTime()));
            } else {
                KwadLogger.d("added, using alarm listener");
                FirebaseDBHelper.getChimeQuery(cmd.getChimeFirebaseID()).
                        addListenerForSingleValueEvent(new AlarmSettingChimeValueEventListener());
            }
        }
        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            ChimeMetadata cmd = dataSnapshot.getValue(ChimeMetadata.class);
            // Synchronize the chime metadata and set alarms
            chimeMetaData.put(cmd.getChimeFirebaseID(), cmd);
            // Dismiss the chime
            dismissChime(cmd);
            // Reset the alarm if needed
            if(cmd.getSnoozeTime()>Clock.getCurrentTime().toMillis()) {
                KwadLogger.d("changed, setting alarm");
                FirebaseDBHelper.getChimeQuery(cmd.getChimeFirebaseID()).
                        addListenerForSingleValueEvent(new AlarmSettingChimeValueEventListener(cmd.getSnoozeTime()));
            } else {
                KwadLogger.d("changed, using alarm listener");
                FirebaseDBHelper.getChimeQuery(cmd.getChimeFirebaseID()).
                        addListenerForSingleValueEvent(new AlarmSettingChimeValueEventListener());
            }
        }
        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            // Remove the chime metadata and reset chime alarms
            chimeMetaData.remove(dataSnapshot.getKey());
            FirebaseDBHelper.getChimeQuery(dataSnapshot.getKey()).
                    addListenerForSingleValueEvent(new AlarmSettingChimeValueEventListener());
        }
        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            // Do Nothing.
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            KwadLogger.w("FirebaseDatabase error encountered: " + databaseError.getMessage());
            // After this the cache is empty, so isDismissed returns false for every chime until
            // initialize runs again.
            shutdown();
        }
    }

    // This class resets the alarm for a particular chime based on its metadata.
    // A positive alarm time is a snooze time; otherwise the next regular alarm is scheduled.
    private static class AlarmSettingChimeValueEventListener extends ChimeValueEventListener {
        /**
         * -1 means no snooze. Only values above 0 are treated as a snooze time.
         */
        private long alarmTime = -1;
        private AlarmSettingChimeValueEventListener() {
            // Default constructor
        }
        private AlarmSettingChimeValueEventListener(long alarmTime) {
            this.alarmTime = alarmTime;
        }
        @Override
        protected void handleChime(Chime chime) {
            // The alarm belongs to the local row; the decoded cloud chime has no local id.
            if(chime != null) chime = ChimeDBHelper.getInstance(App.getContext()).getChime(chime.getFirebaseID());
            if(chime != null) {
                if(alarmTime>0) {
                    //Snoozed. Add a one time alarm on snooze time
                    Utils.setAlarm(chime, false,
                            Time.fromMillis(alarmTime));
                } else {
                    // Schedule the next regular alarm
                    Utils.setNextAlarm(chime, false);
                }
            }
        }
        @Override
        public void onCancelled(DatabaseError error) {
            // Ignore
        }
    }

    /**
     * shutdown runs first so repeated calls never leave two listeners attached and always start
     * from an empty cache.
     */
    static void initialize() {
        shutdown();
        if(!App.canCloudSync()) return;
        if(metadataUpdateListener == null) {
            metadataUpdateListener = new ChimeMetadataUpdateListener();
        }
        allChimeMetadataQuery = FirebaseDBHelper.getAllChimeMetadataQuery();
        // Keeps the metadata mirrored locally while the listener is attached.
        allChimeMetadataQuery.keepSynced(true);
        allChimeMetadataQuery.addChildEventListener(metadataUpdateListener);
    }

    /**
     * True when the dismissal is at or after the chime's last update. For example, dismissed 1000
     * and updated 1000 gives true, and updated 1001 gives false. A null ID or an uncached chime
     * gives false.
     */
    static boolean isDismissed(String chimeFirebaseID, long chimeUpdatedTime) {
        if(chimeFirebaseID==null)
            return false;

        ChimeMetadata cmd = chimeMetaData.get(chimeFirebaseID);
        return (cmd!=null && cmd.getDismissedTime()>=chimeUpdatedTime);
    }

    /**
     * Stop listening for chime metadata changes and clear the local cache
     */
    static void shutdown() {
        if(allChimeMetadataQuery != null && metadataUpdateListener != null) {
            allChimeMetadataQuery.removeEventListener(metadataUpdateListener);
            // initialize creates a fresh listener after this.
            metadataUpdateListener = null;
            chimeMetaData.clear();
        }
        if(allChimeMetadataQuery != null) {
            allChimeMetadataQuery.keepSynced(false);
            allChimeMetadataQuery = null;
        }
    }

    /**
     * Unlike dismissChime, this does not write the cache; it changes once Firebase reports the
     * saved metadata back to the listener. The dismiss time is set to now, which also stops
     * ringing on other devices. Without cloud sync, a local snooze alarm is set directly.
     */
    static void snoozeChime(Chime chime, long currentTime, Time snoozeTime) {
        if(App.canCloudSync()) {
            String chimeFirebaseID = chime.getFirebaseID();
            ChimeMetadata cmd = chimeMetaData.get(chimeFirebaseID);
            if(cmd==null) {
                cmd = new ChimeMetadata();
                cmd.setChimeFirebaseID(chimeFirebaseID);
            }
            cmd.setDismissedTime(currentTime);
            cmd.setSnoozeTime(snoozeTime.toMillis());
            // Populate the cloud database with the snooze time.
            FirebaseDBHelper.saveChimeMetadata(cmd);
        } else {
            Utils.setAlarm(chime, true, snoozeTime);
        }
    }
}
