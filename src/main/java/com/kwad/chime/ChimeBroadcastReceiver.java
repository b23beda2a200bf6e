/*
 * Drives each chime from the moment its alarm broadcast arrives until its sound stops. A
 * sound-chime intent is resolved to a Chime, which is then either rung directly through a Ringtone
 * or posted as a notification. That notification's buttons send turn-off, dismiss, snooze and skip
 * broadcasts back to this same receiver. Before ringing, the stream volume may be changed; the
 * earlier level is kept in preferences under a per-stream key, and the stop paths read it back to
 * restore it. A static handler ends ringing later, either stopping a direct ringtone or reposting
 * a non-persistent notification on a silent channel unless that notification was dismissed first.
 * Any other broadcast reschedules alarms and posts an error notification if that fails.
 */
package com.kwad.chime;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.FileUriExposedException;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kwad.utils.KwadLogger;
import com.kwad.utils.Time;

import java.util.HashSet;
import java.util.Set;

/**
 * Receiver instances hold no fields of their own; the ringtone, lock, dismissal map and handler
 * are static and shared across all instances and broadcasts.
 */
public class ChimeBroadcastReceiver extends BroadcastReceiver {
    /**
     * Added to a chime's notification ID to form the request code of content intents, keeping them
     * apart from action PendingIntents built on the bare ID from the same Intent. For example,
     * notification ID 42 gives action code 42 and content code 1042.
     */
    public static final int REQUEST_CODE_BASE = 1000;
    public static final String ACTION_SOUND_CHIME = "com.kwad.chime.action.SOUND_CHIME";
    public static final String ACTION_TURN_CHIME_OFF = "com.kwad.chime.action.TURN_CHIME_OFF";
    public static final String ACTION_CHIME_DISMISSED = "com.kwad.chime.action.CHIME_DISMISSED";
    public static final String ACTION_OPEN_CHIME_HOME = "com.kwad.chime.action.OPEN_CHIME_HOME";
    public static final String ACTION_SNOOZE_CHIME = "com.kwad.chime.action.SNOOZE_CHIME";
    public static final String ACTION_SKIP_CHIME = "com.kwad.chime.action.SKIP_CHIME";
    public static final String ACTION_REFRESH_UI = "com.kwad.chime.action.REFRESH_UI";
    public static final String ACTION_OPEN_CHIME_SETTINGS = "com.kwad.chime.action.OPEN_CHIME_SETTINGS";
    /**
     * Extra holding the scheduled time in milliseconds that a ring belongs to; readers default it
     * to -1, or to the current time when snoozing.
     */
    public static final String TRIGGER_TIMESTAMP = "trigger_timestamp";
    /**
     * Extra for the skip action, holding Chime.SKIP_NEXT or Chime.SKIP_REST_OF_DAY.
     */
    public static final String SKIP_MODE = "skip_mode";
    public static final String EXTRA_REQUEST_FULL_SCREEN_INTENT_PERMISSION =
            "com.kwad.chime.extra.REQUEST_FULL_SCREEN_INTENT_PERMISSION";

    /**
     * Extra key carrying the notification ID on turn-off and delete intents, read back by
     * onChimeDismissed to mark that notification dismissed.
     */
    private static final String NOTIFICATION_ID = "notification_id";

    private static final String GROUP_KEY_CHIMES = "group_key_chimes";

    /**
     * Grace period added to the capped playing time in getStopRingingDurationMs before ringing is
     * cut off.
     */
    private static final long MIN_RINGING_DURATION_MILLIS = 5000;
    /**
     * Fallback stop delay, used when the media duration can't be read or is not positive.
     */
    private static final long STOP_RINGING_DELAY_MILLIS = 6000;

    /**
     * Handler message codes: 1 stops a directly played ringtone, and 2 moves a ringing
     * notification to the silent channel. Both carry the stream type in arg2 so the volume can be
     * restored.
     */
    private static final int MSG_STOP_RINGING = 1;
    private static final int MSG_STOP_RINGING_NOTIFICATION = 2;
    /**
     * Cap for alarm chimes: 15 minutes.
     */
    private static final long MAX_ALARM_RINGING_DURATION_MILLIS = 15 * DateUtils.MINUTE_IN_MILLIS;

    /**
     * Guards currentRingtone, the single directly played ringtone, shared by playRingtone,
     * stopRinging and the handler.
     */
    private static final Object ringtoneLock = new Object();
    private static Ringtone currentRingtone;

    /**
     * Notification IDs whose chime was dismissed since it was last posted. A true entry makes a
     * pending silencing message skip reposting that notification. Every access here is
     * synchronized on the map itself.
     */
    private static final SparseBooleanArray recentlyDismissedNotifications = new SparseBooleanArray();

    /**
     * Built with the no-argument Handler constructor, so it runs messages on the Looper of the
     * thread that first initializes this class.
     */
    private static final MyHandler sHandler = new MyHandler();

    /**
     * Posts an error notification, with a button to fix the ringtone, that opens this chime's
     * settings in HomeActivity by Firebase ID. It is called when a notification or a direct
     * ringtone fails to play.
     */
    public static void showRingtoneErrorNotification(Chime chime) {
        Intent intent = new Intent(App.getContext(), HomeActivity.class);
        intent.setAction(ACTION_OPEN_CHIME_SETTINGS);
        intent.putExtra("firebase_id", chime.getFirebaseID());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String title = App.getContext().getString(R.string.ringtone_error_title, chime.getName());
        NotificationCompat.Builder builder = NotificationHelper.getErrorsNotificationBuilder()
                .setContentTitle(title)
                .setContentText(
                        App.getContext().getString(R.string.ringtone_error_message))
                .setAutoCancel(true);

        // FLAG_IMMUTABLE exists only from API 23, hence the version check; FLAG_ONE_SHOT lets each
        // PendingIntent be used once.
        int flags = PendingIntent.FLAG_ONE_SHOT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        // The button and the content tap share one Intent but use different request codes. They
        // are therefore distinct PendingIntents, and using one-shot one does not consume the
        // other.
        builder.addAction(
                R.drawable.settings,
                App.getContext().getString(R.string.fix_ringtone),
                PendingIntent.getActivity(
                        App.getContext(),
                        NotificationHelper.getChimeNotificationID(chime),
                        intent,
                        flags));
        // The notify ID below adds the title's hash to the chime's notification ID. This error
        // then normally lands in a different slot from the chime notification itself and from the
        // full-screen error for the same chime.
        builder.setContentIntent(
                PendingIntent.getActivity(
                        App.getContext(),
                        NotificationHelper.getChimeNotificationID(chime) + REQUEST_CODE_BASE,
                        intent,
                        flags));

        ((NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(title.hashCode() + NotificationHelper.getChimeNotificationID(chime),
                        builder.build());
    }

    /**
     * Posts an error notification that opens the home screen when alarm scheduling fails; its
     * fixed ID makes repeated failures replace one another.
     */
    public static void showAlarmSettingErrorNotification() {
        Intent intent = new Intent(App.getContext(), HomeActivity.class);
        intent.setAction(ChimeBroadcastReceiver.ACTION_OPEN_CHIME_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String title = App.getContext().getString(R.string.failed_to_schedule_alarms);
        NotificationCompat.Builder builder = NotificationHelper.getErrorsNotificationBuilder()
                .setContentTitle(title)
                .setContentText(App.getContext().getString(R.string.failed_to_schedule_alarms_long))
                .setAutoCancel(true);

        int flags = PendingIntent.FLAG_ONE_SHOT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        builder.setContentIntent(
                PendingIntent.getActivity(App.getContext(),
                        App.REQUEST_CODE_OPEN_HOME_ACTIVITY,
                        intent, flags));

        ((NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(NotificationHelper.NOTIFICATION_ID_SCHEDULING_CHIMES_ERROR, builder.build());
    }

    /**
     * Posts an error offering to request the full-screen intent permission for this chime. It
     * returns at once below API 34, where canUseFullScreenIntent is not available.
     */
    public static void showFullScreenIntentErrorNotification(Chime chime) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            return;

        Intent intent = new Intent(App.getContext(), HomeActivity.class);
        intent.setAction(ACTION_OPEN_CHIME_SETTINGS);
        intent.putExtra("firebase_id", chime.getFirebaseID());
        // Flag extra marking this launch as a request for the full-screen intent permission.
        intent.putExtra(EXTRA_REQUEST_FULL_SCREEN_INTENT_PERMISSION, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String title = App.getContext().getString(R.string.full_screen_intent_denied);
        NotificationCompat.Builder builder = NotificationHelper.getErrorsNotificationBuilder()
                .setContentTitle(title)
                .setContentText(App.getContext()
                        .getString(R.string.full_screen_intent_denied_error_message))
                .setAutoCancel(true);

        // No version check is needed, since the early return already guarantees API 34 or later.
        int itemSpecificFlags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;

        builder.addAction(
                R.drawable.settings,
                App.getContext().getString(R.string.grant_permission),
                PendingIntent.getActivity(
                        App.getContext(),
                        NotificationHelper.getChimeNotificationID(chime),
                        intent,
                        itemSpecificFlags));
        builder.setContentIntent(
                PendingIntent.getActivity(
                        App.getContext(),
                        NotificationHelper.getChimeNotificationID(chime) + REQUEST_CODE_BASE,
                        intent,
                        itemSpecificFlags));

        App.getContext().getSystemService(NotificationManager.class)
                .notify(title.hashCode() + NotificationHelper.getChimeNotificationID(chime),
                        builder.build());
    }

    /**
     * Persists the chime's enabled flag, then clears its notification, refreshes the UI and stops
     * any direct ringtone. An ID of -1 (the default when an intent lacks "_id") or an ID unknown
     * to the database is only logged.
     */
    public static void setChimeEnabled(int chimeID, boolean enabled) {
        ChimeDBHelper db = ChimeDBHelper.getInstance(App.getContext());
        if (chimeID == -1 || !db.chimeExists(chimeID)) {
            KwadLogger.i("invalid chime id '" + chimeID
                    + "' had its enabled status to be set to " + enabled);
            return;
        }

        db.setChimeEnabled(chimeID, enabled);

        ((NotificationManager) App.getContext().getSystemService(
                App.getContext().NOTIFICATION_SERVICE)).cancel(NotificationHelper.getChimeNotificationID(chimeID));
        sendRefreshUiBroadcast(chimeID);
        stopRinging();
    }

    public static void sendRefreshUiBroadcast(int chimeID) {
        sendRefreshUiBroadcast(chimeID, null);
    }

    public static void sendRefreshUiBroadcast(String firebaseChimeID) {
        sendRefreshUiBroadcast(-1, firebaseChimeID);
    }

    /**
     * Sends an in-process local broadcast. Listeners get -1 for "_id" when only a Firebase ID is
     * known, and null for "firebase_id" when only a local ID is known.
     */
    public static void sendRefreshUiBroadcast(int chimeID, String firebaseChimeID) {
        Intent intent = new Intent(ACTION_REFRESH_UI);
        intent.putExtra("_id", chimeID);
        intent.putExtra("firebase_id", firebaseChimeID);
        LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
    }

    /**
     * Dispatches on the intent action: five chime actions are handled directly, and every other
     * action ends in alarm rescheduling.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        KwadLogger.i("got broadcast: " + intent.getAction());
        if (ACTION_SOUND_CHIME.equals(intent.getAction())) {
            // getChime falls back from the local ID to the Firebase ID; an intent matching neither
            // is dropped.
            Chime chime = getChime(intent);
            if (chime == null) {
                KwadLogger.w("tried to sound invalid Chime");
                return;
            }
            // A missing trigger timestamp reaches soundChime as -1.
            soundChime(chime,
                    intent.getLongExtra(TRIGGER_TIMESTAMP, -1L));
        } else if (ACTION_TURN_CHIME_OFF.equals(intent.getAction())) {
            int chimeID = intent.getIntExtra("_id", -1);
            // The dismissal runs first, marking the notification dismissed and restoring the
            // volume, before setChimeEnabled cancels the notification and stops the ringtone
            // again.
            onChimeDismissed(intent);
            ChimeBroadcastReceiver.setChimeEnabled(chimeID, false);
        } else if (ACTION_CHIME_DISMISSED.equals(intent.getAction())) {
            onChimeDismissed(intent);
        } else if (ACTION_SNOOZE_CHIME.equals(intent.getAction())) {
            snoozeIfPossible(intent);
        } else if (ACTION_SKIP_CHIME.equals(intent.getAction())) {
            // Skip saves the new skip state, then dismisses the current ring the same way a
            // swipe-away does.
            skipNextChimes(intent);
            onChimeDismissed(intent);
        } else {
            // A package replacement also starts any unfinished local-to-backend transfer and
            // re-sends the device token. An exact-alarm permission change clears the
            // permission-denied notification. Both then fall through to rescheduling.
            if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
                if (BackendTransferHelper
                        .getCurrentTransferStatus() < BackendTransferHelper.LOCAL_DB_TRANSFER_COMPLETE) {
                    Utils.initiateBackendTransfer(context);
                }
                // Update registered device.
                KwadLogger.d("broadcast setting device token");
                FirebaseDBHelper.sendRegistrationTokenToServer();
            } else if ("android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED"
                    .equals(intent.getAction())) {
                ((NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE))
                        .cancel(NotificationHelper.NOTIFICATION_ID_ALARM_PERMISSION_DENIED);
            }

            KwadLogger.d("broadcast setting alarms");
            // A false result from initiateAlarmScheduling is shown to the user as a scheduling
            // error notification.
            if (!Utils.initiateAlarmScheduling(context)) {
                showAlarmSettingErrorNotification();
            }
        }
        // Send any pending Binder commands to the kernel driver before returning.
        Binder.flushPendingCommands();
    }

    /**
     * Looks up by local "_id" first and, when that finds nothing, by "firebase_id". It can return
     * null, and each caller in this class checks for that.
     */
    static Chime getChime(Intent intent) {
        ChimeDBHelper db = ChimeDBHelper.getInstance(App.getContext());

        Chime chime = db.getChime(intent.getIntExtra("_id", -1));
        return (chime == null) ?
                db.getChime(intent.getStringExtra("firebase_id")) :
                chime;
    }

    /**
     * Rings one scheduled occurrence, then schedules the next alarm even when this occurrence was
     * already dismissed. A disabled chime returns before that and schedules nothing.
     */
    private void soundChime(Chime chime, long scheduledTimeMillis) {
        KwadLogger.d("received alarm for chime '" + chime.getId() + "'");
        if (!chime.isEnabled()) {
            KwadLogger.d("...but chime wasn't enabled");
            return;
        }
        // isDismissed is checked with the Firebase ID and the scheduled time, so an occurrence
        // already recorded as dismissed does not ring again.
        if (ChimeMetadataSyncHelper.isDismissed(chime.getFirebaseID(), scheduledTimeMillis)) {
            KwadLogger.d("not notifying because of old alarm.");
        } else {
            KwadLogger.d("current alarm -> notifying");
            // Any ringtone still playing from an earlier chime is stopped first, so at most one
            // direct ringtone sounds.
            stopRinging();
            NotificationManager notificationManager = (NotificationManager) App.getContext()
                    .getSystemService(App.getContext().NOTIFICATION_SERVICE);

            // Direct ringing is used when notifications are disabled for the app (checkable from
            // API 24), or when the chime is neither persistent nor set to show a notification.
            // Otherwise the notification carries the sound.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && !notificationManager.areNotificationsEnabled())
                    || (!chime.isPersistent() && !chime.showNotification())) {
                KwadLogger.d("chime with no notification");
                playRingtone(chime);
                Vibrator vibrator =
                        (Vibrator) App.getContext().getSystemService(App.getContext().VIBRATOR_SERVICE);
                if (chime.shouldVibrate() && vibrator.hasVibrator()) {
                    // Pattern: start at once, vibrate 350 ms, pause 300 ms, vibrate 300 ms. A
                    // repeat index of -1 plays it once.
                    vibrator.vibrate(new long[]{0, 350, 300, 300}, -1);
                }
            } else {
                createNotification(chime, scheduledTimeMillis);
            }
        }
        Utils.setNextAlarm(chime, false);
    }

    /**
     * Builds and posts the chime's notification. Its buttons route back to this receiver, the
     * sound is set on the builder before API 26, persistent chimes get a full-screen
     * AlarmActivity, and non-persistent chimes with a ringtone are silenced after a delay.
     */
    private void createNotification(Chime chime, long scheduledTimeMillis) {
        // The channel must exist before posting on API 26 and later, where the channel rather than
        // the builder decides sound and importance.
        NotificationHelper.createChimeNotificationChannel(chime);

        KwadLogger.v("creating notification");
        stopRinging();
        // nextChimeTime may be null. In that case neither the turn-off nor the skip button is
        // added, and snooze counts as interfering.
        Time nextChimeTime = chime.getNextChimeTime();
        String nextChimeString = chime.getNextChimeTimeDesc(nextChimeTime);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(App.getContext(),
                        NotificationHelper.getChimeNotificationChannelID(chime))
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(chime.getName())
                        .setContentText(nextChimeString)
                        .setAutoCancel(true)
                        .setGroup(GROUP_KEY_CHIMES)
                        .setColor(App.getContext().getResources()
                                .getColor(R.color.colorPrimary));

        // Alarm-stream chimes get the alarm category. CATEGORY_REMINDER exists only from API 23,
        // so older devices use CATEGORY_EVENT.
        if (chime.getStreamType() == AudioManager.STREAM_ALARM) {
            builder.setCategory(Notification.CATEGORY_ALARM);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setCategory(Notification.CATEGORY_REMINDER);
        } else {
            builder.setCategory(Notification.CATEGORY_EVENT);
        }

        int notificationID = NotificationHelper.getChimeNotificationID(chime);
        // The turn-off, snooze, skip and delete PendingIntents all use the notification ID as
        // request code. They stay distinct because their Intent actions differ.
        if (nextChimeTime != null) {
            Intent turnOnOffIntent = new Intent(App.getContext(), ChimeBroadcastReceiver.class);
            turnOnOffIntent.setAction(ACTION_TURN_CHIME_OFF);
            turnOnOffIntent.putExtra("_id", chime.getId());
            turnOnOffIntent.putExtra("firebase_id", chime.getFirebaseID());
            turnOnOffIntent.putExtra(NOTIFICATION_ID, notificationID);

            int itemSpecificFlags = PendingIntent.FLAG_ONE_SHOT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                itemSpecificFlags |= PendingIntent.FLAG_IMMUTABLE;
            }

            builder.addAction(
                    R.drawable.green_power_button,
                    App.getContext().getResources().getString(R.string.turn_chime_off),
                    PendingIntent.getBroadcast(
                            App.getContext(),
                            NotificationHelper.getChimeNotificationID(chime),
                            turnOnOffIntent,
                            itemSpecificFlags));
        }

        // Collects notification default bits: vibration only when the chime vibrates, and lights
        // either from the default or switched off.
        int nvdDefaultsCode = 0;
        if (chime.shouldVibrate()) {
            // Pattern: no delay, 1000 ms on, 1000 ms off, 500 ms on, 500 ms off.
            builder.setVibrate(new long[]{0, 1000, 1000, 500, 500});
            nvdDefaultsCode |= Notification.DEFAULT_VIBRATE;
        }
        if (chime.notificationLedOn()) {
            nvdDefaultsCode |= Notification.DEFAULT_LIGHTS;
        } else {
            // Explicitly disable the LED.
            builder.setLights(0, 0, 0);
        }
        builder.setDefaults(nvdDefaultsCode);

        // Fires when the user swipes the notification away, and carries the trigger time and
        // notification ID that onChimeDismissed needs.
        Intent onDeleteIntent = new Intent(App.getContext(), ChimeBroadcastReceiver.class);
        onDeleteIntent.setAction(ACTION_CHIME_DISMISSED);
        onDeleteIntent.putExtra("_id", chime.getId());
        onDeleteIntent.putExtra("firebase_id", chime.getFirebaseID());
        onDeleteIntent.putExtra(TRIGGER_TIMESTAMP, scheduledTimeMillis);
        onDeleteIntent.putExtra(NOTIFICATION_ID, notificationID);

        // FLAG_UPDATE_CURRENT replaces the extras of an earlier matching PendingIntent, so the
        // delete intent carries this occurrence's trigger time.
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        builder.setDeleteIntent(
                PendingIntent.getBroadcast(
                        App.getContext(),
                        NotificationHelper.getChimeNotificationID(chime),
                        onDeleteIntent,
                        flags));

        Uri ring = ChimeProcessor.getEffectiveRingtone(chime);

        // Before API 26 the sound is set on the notification; from API 26 it comes from the
        // channel created above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (ring != null) {
                builder.setSound(ring, chime.getStreamType());
            } else {
                KwadLogger.d("silent notification");
            }
        }

        NotificationManager notificationManager = (NotificationManager) App.getContext()
                .getSystemService(App.getContext().NOTIFICATION_SERVICE);

        if (chime.isPersistent()) {
            int chimePeriodMinutes = chime.getPeriodMinutes();
            // Snooze interferes when there is no next time, or when the current time is already
            // within half a period of the next chime. Example: period 30, next chime at 10:30,
            // cut-off 10:15; at 10:05 snooze is offered, at 10:20 it is not. With a period of 7,
            // -7 / 2 truncates to -3 minutes.
            boolean interferesWithNextChime = nextChimeTime == null ? true :
                    (System.currentTimeMillis()
                            < nextChimeTime.addMinutes(-chimePeriodMinutes / 2).toMillis()) ?
                            false : true;
            KwadLogger.d("won't interfere: " + !interferesWithNextChime);
            // The 6-minute threshold matches snoozeIfPossible, which records no snooze for shorter
            // periods.
            if (chimePeriodMinutes >= 6 && !interferesWithNextChime) {
                // Snooze button
                Intent snoozeIntent = new Intent(App.getContext(), ChimeBroadcastReceiver.class);
                snoozeIntent.setAction(ACTION_SNOOZE_CHIME);
                snoozeIntent.putExtra("_id", chime.getId());
                snoozeIntent.putExtra("firebase_id", chime.getFirebaseID());
                snoozeIntent.putExtra(TRIGGER_TIMESTAMP, scheduledTimeMillis);

                int itemSpecificFlags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    itemSpecificFlags |= PendingIntent.FLAG_IMMUTABLE;
                }

                builder.addAction(
                        R.drawable.snooze,
                        App.getContext().getResources().getString(R.string.snooze),
                        PendingIntent.getBroadcast(
                                App.getContext(),
                                NotificationHelper.getChimeNotificationID(chime),
                                snoozeIntent,
                                itemSpecificFlags));
            }

            // When canUseFullScreenIntent is false, the notification is still posted, and a
            // separate error notification asks for the permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    && !notificationManager.canUseFullScreenIntent()) {
                KwadLogger.i("fsi permission missing when chime triggered");
                showFullScreenIntentErrorNotification(chime);
            }

            // CLEAR_TOP brings an existing AlarmActivity forward instead of stacking another.
            // Because the request code is fixed and FLAG_UPDATE_CURRENT is set, the newest
            // persistent chime's extras replace an older one's.
            Intent alarmIntent = new Intent(App.getContext(), AlarmActivity.class);
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            alarmIntent.putExtra("_id", chime.getId());
            alarmIntent.putExtra(TRIGGER_TIMESTAMP, scheduledTimeMillis);

            int itemSpecificFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                itemSpecificFlags |= PendingIntent.FLAG_IMMUTABLE;
            }

            builder.setFullScreenIntent(
                    PendingIntent.getActivity(App.getContext(),
                    App.REQUEST_CODE_OPEN_ALARM_ACTIVITY, alarmIntent, itemSpecificFlags),
                    true);
        }

        builder.setAutoCancel(true);

        Intent expandedIntent = new Intent(App.getContext(), HomeActivity.class);
        expandedIntent.setAction(ACTION_OPEN_CHIME_SETTINGS);
        expandedIntent.putExtra("_id", chime.getId());
        expandedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int itemSpecificFlags = PendingIntent.FLAG_ONE_SHOT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            itemSpecificFlags |= PendingIntent.FLAG_IMMUTABLE;
        }

        builder.setContentIntent(
                PendingIntent.getActivity(
                        App.getContext(),
                        NotificationHelper.getChimeNotificationID(chime) + REQUEST_CODE_BASE,
                        expandedIntent,
                        itemSpecificFlags));

        if (nextChimeTime != null) {
            // Skip button
            Intent skipIntent = new Intent(App.getContext(), ChimeBroadcastReceiver.class);
            skipIntent.setAction(ACTION_SKIP_CHIME);
            skipIntent.putExtra("_id", chime.getId());
            skipIntent.putExtra("firebase_id", chime.getFirebaseID());

            // Without the settings upgrade the skip mode is always SKIP_NEXT. With it, the user's
            // preference decides, defaulting to SKIP_NEXT.
            int skipMode = Chime.SKIP_NEXT;
            if (App.hasSuperSettingsUpgrade()) {
                SharedPreferences sharedPref =
                        PreferenceManager.getDefaultSharedPreferences(App.getContext());
                skipMode = sharedPref.getInt("pref_notifications_skip_option", Chime.SKIP_NEXT);
            }
            skipIntent.putExtra(SKIP_MODE, skipMode);

            int skipFlags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                skipFlags |= PendingIntent.FLAG_IMMUTABLE;
            }

            // The label follows the mode: rest of day for SKIP_REST_OF_DAY, skip next for any
            // other value.
            int skipStringID =
                    (skipMode == Chime.SKIP_REST_OF_DAY) ?
                            R.string.skip_for_rest_of_day : R.string.skip_next;
            builder.addAction(
                    R.drawable.snooze,
                    App.getContext().getResources().getString(skipStringID),
                    PendingIntent.getBroadcast(
                            App.getContext(),
                            NotificationHelper.getChimeNotificationID(chime),
                            skipIntent,
                            skipFlags));
        }

        // The LED and ongoing flags are set on the built Notification; FLAG_ONGOING_EVENT keeps a
        // persistent chime from being swiped away.
        Notification notification = builder.build();
        if (chime.notificationLedOn()) {
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }

        if (chime.isPersistent()) {
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }

        // The volume is changed before notify, so the notification sound plays at the new level.
        maybeAdjustStreamVolume(chime);

        try {
            // Clear any earlier dismissal so the delayed silencing applies to this notification.
            synchronized (recentlyDismissedNotifications) {
                recentlyDismissedNotifications.delete(notificationID);
            }

            notificationManager.notify(notificationID, notification);

            // Only non-persistent chimes with a ringtone are silenced later; persistent ones keep
            // ringing until dismissed or snoozed. The message carries the notification ID in arg1,
            // the stream type in arg2, and the builder itself for reposting.
            if (ring != null && !chime.isPersistent()) {
                sHandler.sendMessageDelayed(
                        sHandler.obtainMessage(MSG_STOP_RINGING_NOTIFICATION,
                                notificationID, chime.getStreamType(), builder),
                        getStopRingingDurationMs(chime, ring));
            }
        } catch (Exception e) {
            KwadLogger.logException(e);

            // A SecurityException sets a preference flag saying storage read permission is
            // required. From API 24, a FileUriExposedException adds the ringtone URI to a
            // preference set. Either way the ringtone error is shown next.
            if (e instanceof SecurityException) {
                App.getPrefs().edit()
                        .putBoolean("read_external_storage_permission_required", true).apply();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && e instanceof FileUriExposedException) {
                if (ring == null) {
                    KwadLogger.fail("FileUriExposedException encountered with null ringtone");
                } else {
                    Set<String> encounteredSet =
                            App.getPrefs().getStringSet(
                                    "file_uri_exception_encountered_list", null);
                    // The stored set is copied before adding, because the instance returned by
                    // getStringSet must not be modified.
                    Set<String> newEncounteredSet =
                            (encounteredSet == null) ? new HashSet<>() : new HashSet<>(encounteredSet);
                    newEncounteredSet.add(ring.toString());
                    App.getPrefs().edit()
                            .putStringSet("file_uri_exception_encountered_list", newEncounteredSet)
                            .apply();
                }
            }
            showRingtoneErrorNotification(chime);
        }
    }

    /**
     * Computes how long a ringtone may play before it is stopped: the media duration, capped by
     * chime type, plus a 5-second grace. The MediaPlayer only reads the duration and is released
     * on every path.
     */
    static long getStopRingingDurationMs(Chime chime, Uri ring) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(App.getContext(), ring);
            mediaPlayer.prepare();

            // Limit the ringing duration depending on the chime type and period
            long durationMs = mediaPlayer.getDuration();
            KwadLogger.d("media duration = " + durationMs);
            // A non-positive duration, like any exception below, yields the fixed 6-second delay.
            if (durationMs <= 0) {
                return STOP_RINGING_DELAY_MILLIS;
            }

            long maxDurationMs;
            switch (chime.getChimeType()) {
                case Chime.REPEAT_SESSION:
                case Chime.SINGLE_SESSION:
                    int periodMins = chime.getPeriodMinutes();
                    // Session chimes may ring until one minute before the next one, so a 10-minute
                    // period gives 9 minutes; a 1-minute period gets 30 seconds.
                    maxDurationMs = (periodMins == 1) ? 30000L : (periodMins - 1) * DateUtils.MINUTE_IN_MILLIS;
                    break;
                case Chime.ALARM:
                    maxDurationMs = MAX_ALARM_RINGING_DURATION_MILLIS;
                    break;
                case Chime.TICK_TOCK:
                    // Tick-tock uses the shortest of its three periods, so periods of 5, 2 and 10
                    // minutes give a 1-minute cap.
                    int minPeriodInSequence = Math.min(chime.getPeriodMinutes(),
                            Math.min(chime.getSecondaryPeriodMinutes(),
                                    chime.getTertiaryPeriodMinutes()));

                    maxDurationMs = (minPeriodInSequence == 1) ?
                            30000L : (minPeriodInSequence - 1) * DateUtils.MINUTE_IN_MILLIS;
                    break;
                default:
                    maxDurationMs = 30000L;
                    KwadLogger.fail("Unknown chime type: " + chime.getChimeType());
            }

            // Include an extra delay after the cut-off point.
            long stopDurationMs = Math.min(durationMs, maxDurationMs) + MIN_RINGING_DURATION_MILLIS;
            // Example: a 90-second sound with a 1-minute period gives min(90000, 30000) + 5000 =
            // 35000 ms, cut by 55000 ms. A 20-second sound with a 10-minute period stops after
            // 25000 ms.
            if (stopDurationMs < durationMs) {
                KwadLogger.i("Cutting ringtone duration by " + (durationMs - stopDurationMs) + "ms");
            }
            return stopDurationMs;
        } catch (Exception e) {
            KwadLogger.logException(e);
            return STOP_RINGING_DELAY_MILLIS;
        } finally {
            mediaPlayer.release();
        }
    }

    /**
     * Plays the chime's ringtone outside any notification and schedules MSG_STOP_RINGING after
     * getStopRingingDurationMs. If the ringtone can't be loaded, it falls back to the default
     * alarm sound and shows the ringtone error; if that also fails, nothing plays.
     */
    private void playRingtone(Chime chime) {
        Uri ring = ChimeProcessor.getEffectiveRingtone(chime);
        if (ring == null) {
            KwadLogger.d("silent notification");
            return;
        }

        // The whole replacement happens under ringtoneLock, so stopRinging never sees a half-set
        // ringtone.
        synchronized (ringtoneLock) {
            currentRingtone = RingtoneManager.getRingtone(App.getContext(), ring);
            if (currentRingtone == null) {
                currentRingtone = RingtoneManager.getRingtone(App.getContext(),
                        Settings.System.DEFAULT_ALARM_ALERT_URI);
                try {
                    // A failure to post the error notification is only logged, so it cannot block
                    // the fallback sound.
                    showRingtoneErrorNotification(chime);
                } catch (Exception e) {
                    KwadLogger.logException(e);
                }
            }

            if (currentRingtone == null) {
                KwadLogger.i("currentRingtone still null");
                return;
            }

            // The sound is marked as audibility-enforced. Its usage is alarm for the alarm stream
            // and notification for any other stream.
            AudioAttributes attr = new AudioAttributes.Builder()
                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                    .setLegacyStreamType(chime.getStreamType())
                    .setUsage(chime.getStreamType() == AudioManager.STREAM_ALARM ?
                            AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            currentRingtone.setAudioAttributes(attr);

            maybeAdjustStreamVolume(chime);

            currentRingtone.play();
            // arg2 carries the stream type so the handler can restore that stream's volume.
            // stopRinging removes this message if ringing ends earlier.
            sHandler.sendMessageDelayed(
                    sHandler.obtainMessage(MSG_STOP_RINGING, 0, chime.getStreamType()),
                    getStopRingingDurationMs(chime, ring));
        }
    }

    /**
     * Sets the chime's stream to a target share of its range, saving the original volume first. It
     * returns without change when volume is fixed, when the system level needs no change, or for
     * an unsupported mode.
     */
    private void maybeAdjustStreamVolume(Chime chime) {
        AudioManager audioManager =
                (AudioManager) App.getContext().getSystemService(App.getContext().AUDIO_SERVICE);
        if (audioManager.isVolumeFixed()) {
            KwadLogger.i("Volume is fixed. Aborting");
            return;
        }

        int streamAdjustmentMode = chime.getStreamAdjustmentMode();
        int streamType = chime.getStreamType();

        int minStreamVolume = 0;
        // getStreamMinVolume exists from API 28; before that the floor is 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            KwadLogger.d("Min " + streamType + " vol is " + audioManager.getStreamMinVolume(streamType));
            minStreamVolume = audioManager.getStreamMinVolume(streamType);
        }

        // 0.5 is the target used when the manufacturer check in SYSTEM_LEVEL or APP_DEFAULT finds
        // an alarm stream at or below its minimum.
        float newStreamVolumePercentage = 0.5f;
        switch (streamAdjustmentMode) {
            case Chime.SYSTEM_LEVEL:
                if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")
                        && streamType == AudioManager.STREAM_ALARM
                        && audioManager.getStreamVolume(chime.getStreamType())
                        <= minStreamVolume) {
                    // Samsung alarms at or below the minimum volume get shifted to half volume.
                    KwadLogger.e("Samsung volume shift",
                            new Exception("Shifting system volume on Samsung device"));
                } else {
                    KwadLogger.d("No need to change stream volume");
                    return;
                }
                break;
            // App default means system volume unless the user turned that preference off, in which
            // case the app's custom default percentage applies.
            case Chime.APP_DEFAULT:
                KwadLogger.d("adjusting to app default");
                if (App.getPrefs().getBoolean("pref_use_system_volume", true)) {
                    if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")
                            && streamType == AudioManager.STREAM_ALARM
                            && audioManager.getStreamVolume(chime.getStreamType())
                            <= minStreamVolume) {
                        // Samsung alarms at or below the minimum volume get shifted to half volume.
                        KwadLogger.e("Samsung volume shift",
                                new Exception("Shifting app default (system) volume on Samsung device"));
                    } else {
                        KwadLogger.d("App has chosen to use system volume. Nothing to do here.");
                        return; // Nothing to do here
                    }
                } else {
                    newStreamVolumePercentage = Utils.getDefaultCustomVolumePercentage() / 100f;
                }
                break;
            case Chime.INDIVIDUAL:
                KwadLogger.d("adjusting to individual setting");
                // Percentages are stored from 0 to 100 and scaled to 0.0 to 1.0.
                newStreamVolumePercentage = chime.getStreamAdjustmentPercentage() / 100f;
                break;
            default:
                KwadLogger.fail("Unsupported stream adjustment mode: " + streamAdjustmentMode);
                return;
        }

        boolean haveSavedStreamVolume = false;
        String storedPrevStreamVolumeKey = "last_read_stream_volume_" + streamType;
        // Only the first adjustment saves a volume, so repeated rings before a restore keep the
        // user's original level rather than an already changed one. The flag records that this
        // call wrote the key.
        if (!App.getPrefs().contains(storedPrevStreamVolumeKey)) {
            haveSavedStreamVolume = true;
            App.getPrefs().edit()
                    .putInt(storedPrevStreamVolumeKey, audioManager.getStreamVolume(streamType))
                    .apply();
        }

        KwadLogger.d("Max " + streamType + " vol is " + audioManager.getStreamMaxVolume(streamType));
        // Example: minimum 1, maximum 7, target 0.5 gives 1 + (int) (0.5 × 6) = 4. With minimum 0
        // and maximum 15 it gives 7, because the cast truncates 7.5.
        int newStreamVolume = minStreamVolume
                + (int) (newStreamVolumePercentage * (audioManager.getStreamMaxVolume(streamType) - minStreamVolume));

        KwadLogger.d("Setting " + streamType + " vol to " + newStreamVolume);
        try {
            audioManager.setStreamVolume(streamType, newStreamVolume, 0);
        } catch (SecurityException securityException) {
            KwadLogger.w("Unable to set stream volume", securityException);
            // When the change fails, a key saved by this call is removed, so restoreStreamVolume
            // won't write back a volume that was never changed.
            if (haveSavedStreamVolume) {
                App.getPrefs().edit().remove(storedPrevStreamVolumeKey).apply();
            }
        }
    }

    /**
     * Handles a dismissal: marks the notification dismissed, records the dismissed occurrence,
     * stops the ringtone, restores the stream volume and refreshes the UI.
     */
    private void onChimeDismissed(Intent intent) {
        Chime chime = getChime(intent);
        if (chime == null) {
            KwadLogger.fail("chime with invalid id was dismissed");
            return;
        }

        synchronized (recentlyDismissedNotifications) {
            // The ID comes from the NOTIFICATION_ID extra and is -1 when the intent lacks it, as
            // skip intents do. A true entry makes a pending silencing message leave that
            // notification alone.
            recentlyDismissedNotifications.put(intent.getIntExtra(NOTIFICATION_ID, -1), true);
        }

        // A missing trigger timestamp reaches dismissChime as -1.
        long scheduledTime = intent.getLongExtra(TRIGGER_TIMESTAMP, -1L);
        ChimeMetadataSyncHelper.dismissChime(chime, scheduledTime);

        stopRinging();
        restoreStreamVolume(chime.getStreamType());
        sendRefreshUiBroadcast(chime.getId(), chime.getFirebaseID());
    }

    /**
     * Applies the skip mode from the intent to the chime and saves it. An unknown mode is logged
     * and treated as skipping one occurrence.
     */
    private void skipNextChimes(Intent intent) {
        Chime chime = getChime(intent);
        if (chime == null) {
            KwadLogger.fail("Got null chime to skip");
            return;
        }

        int skipOption = intent.getIntExtra(SKIP_MODE, Chime.SKIP_NEXT);
        switch (skipOption) {
            case Chime.SKIP_REST_OF_DAY:
                chime.skipRestOfDay();
                break;
            case Chime.SKIP_NEXT:
                chime.skipNextN(1);
                break;
            default:
                KwadLogger.fail("Invalid skip option: " + skipOption);
                chime.skipNextN(1);
        }

        Utils.saveChime(chime);
    }

    /**
     * A snooze intent without a trigger timestamp snoozes from the current time.
     */
    private void snoozeIfPossible(Intent intent) {
        Chime chime = getChime(intent);
        if (chime == null) {
            KwadLogger.fail("Got null chime to snooze");
            return;
        }

        snoozeIfPossible(chime,
                intent.getLongExtra(TRIGGER_TIMESTAMP, System.currentTimeMillis()));
    }

    /**
     * Cancels the chime's notification, closes any open AlarmActivity through a local broadcast
     * and restores the volume, then records a snooze whose length grows with the period. These
     * first steps also run when the period is too short to snooze.
     */
    static void snoozeIfPossible(Chime chime, long oldScheduledTimeMillis) {
        ((NotificationManager) App.getContext().getSystemService(
                App.getContext().NOTIFICATION_SERVICE)).cancel(
                NotificationHelper.getChimeNotificationID(chime));
        LocalBroadcastManager.getInstance(App.getContext())
                .sendBroadcast(new Intent("com.kwad.chime.action.CLOSE_ALARM_ACTIVITY"));

        restoreStreamVolume(chime.getStreamType());

        // The snooze length depends on the chime period; periods under 6 minutes can't be snoozed.
        Time newScheduledTime;
        // Periods of 60 minutes or more snooze 15 minutes, 30 or more snooze 10, and 15 or more
        // snooze 5. Periods of 6 to 14 snooze a third of the period, truncated, so a 10-minute
        // period snoozes 3 minutes.
        if (chime.getPeriodMinutes() >= 60) {
            newScheduledTime =
                    Time.fromMillis(oldScheduledTimeMillis).addMinutes(15);
        } else if (chime.getPeriodMinutes() >= 30) {
            newScheduledTime =
                    Time.fromMillis(oldScheduledTimeMillis).addMinutes(10);
        } else if (chime.getPeriodMinutes() >= 15) {
            newScheduledTime =
                    Time.fromMillis(oldScheduledTimeMillis).addMinutes(5);
        } else if (chime.getPeriodMinutes() >= 6) {
            newScheduledTime =
                    Time.fromMillis(oldScheduledTimeMillis)
                            .addMinutes(chime.getPeriodMinutes() / 3);
        } else {
            return;
        }

        KwadLogger.d("snoozing to " + newScheduledTime);
        ChimeMetadataSyncHelper.snoozeChime(chime, oldScheduledTimeMillis, newScheduledTime);
    }

    /**
     * Writes back the volume saved by maybeAdjustStreamVolume and deletes the key, so a second
     * call for the same stream does nothing. The key is removed even if setting the volume throws.
     */
    static void restoreStreamVolume(int streamType) {
        String storedPrevStreamVolumeKey = "last_read_stream_volume_" + streamType;
        if (!App.getPrefs().contains(storedPrevStreamVolumeKey)) {
            KwadLogger.d("Stream " + streamType + " wasn't changed. Nothing to restore.");
            return;
        }

        AudioManager audioManager = (AudioManager) App.getContext()
                .getSystemService(App.getContext().AUDIO_SERVICE);
        int prevStreamVolume = App.getPrefs().getInt(storedPrevStreamVolumeKey,
                audioManager.getStreamMaxVolume(streamType));
        KwadLogger.i("Restoring " + streamType + " volume to " + prevStreamVolume);
        try {
            audioManager.setStreamVolume(streamType, prevStreamVolume, 0);
        } catch (SecurityException securityException) {
            KwadLogger.w("Unable to set stream volume", securityException);
        }

        App.getPrefs().edit().remove(storedPrevStreamVolumeKey).apply();
    }

    /**
     * Removes any pending MSG_STOP_RINGING and stops the direct ringtone; a pending
     * notification-silencing message stays queued. The reference is cleared only when the ringtone
     * was still playing.
     */
    public static void stopRinging() {
        sHandler.removeMessages(MSG_STOP_RINGING);
        synchronized (ringtoneLock) {
            if (currentRingtone != null && currentRingtone.isPlaying()) {
                currentRingtone.stop();
                currentRingtone = null;
            }
        }
    }

    /**
     * Runs the delayed stop messages posted by playRingtone and createNotification.
     */
    private static class MyHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_STOP_RINGING:
                    KwadLogger.i("Handler stopping ringing");
                    stopRinging();
                    // The volume is restored for the stream type passed in arg2.
                    restoreStreamVolume(message.arg2);
                    break;
                case MSG_STOP_RINGING_NOTIFICATION:
                    int notificationID = message.arg1;

                    synchronized (recentlyDismissedNotifications) {
                        KwadLogger.i("Handler stopping ringing notification. Recently dismissed="
                                + recentlyDismissedNotifications.get(notificationID));
                        // A dismissal made after posting wins here. The return leaves the
                        // notification as it is and skips the volume restore, which
                        // onChimeDismissed has already done.
                        if (recentlyDismissedNotifications.get(notificationID)) {
                            return;
                        }
                    }

                    NotificationCompat.Builder builder = (NotificationCompat.Builder) message.obj;
                    NotificationManager notificationManager = (NotificationManager)
                            App.getContext().getSystemService(App.getContext().NOTIFICATION_SERVICE);
                    try {
                        // Transfer notification to silent channel.
                        notificationManager.cancel(notificationID);
                        NotificationHelper.createSilencedChimeNotificationChannel();
                        builder.setChannelId("chnl_silent_chime");
                        notificationManager.notify(notificationID, builder.build());
                    } catch (SecurityException securityException) {
                        KwadLogger.logException(securityException);
                        App.getPrefs().edit()
                                .putBoolean("read_external_storage_permission_required", true)
                                .apply();
                    }
                    // Restores the volume of the stream in arg2 once the notification no longer
                    // rings.
                    restoreStreamVolume(message.arg2);
                    break;
                default:
                    super.handleMessage(message);
            }
        }
    }
}
