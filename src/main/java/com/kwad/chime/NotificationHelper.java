/*
 * Creates the Android notification channels the app posts to, and hands out builders and IDs that
 * match them. The error, miscellaneous and silenced channels have fixed IDs. Each chime gets its
 * own channel inside a shared chime group, and both its channel ID and its notification ID derive
 * from the chime's ID. Every create method returns at once below Android O or when its channel
 * already exists, so callers can run it before each post; the builder getters do exactly that
 * before returning a builder tied to their channel.
 */
package com.kwad.chime;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {

    static final String CHANNEL_ID_SILENCED_CHIME = "chnl_silent_chime";
    private static final String CHANNEL_ID_PREFIX_CHIME = "chnl_chime_";
    private static final String CHANNEL_ID_ERRORS = "chnl_errors";
    private static final String CHANNEL_ID_MISC = "chnl_misc";
    private static final String GROUP_CHIMES_ID = "grp_chimes";

    /**
     * Offset added to a chime ID to form its notification ID: chime 7 posts as notification 107 on
     * channel chnl_chime_107.
     */
    private static final int NOTIFICATION_ID_CHIME_BASE = 100;

    /**
     * Fixed IDs for service and error notifications; chime notification IDs stay below them while
     * chime IDs are under 65430, since 65430 plus 100 reaches 65530.
     */
    static final int NOTIFICATION_ID_SCHEDULING_CHIMES = 65532;
    static final int NOTIFICATION_ID_SCHEDULING_CHIMES_ERROR = 65530;
    static final int NOTIFICATION_ID_UPGRADING_DATABASE = 65531;
    static final int NOTIFICATION_ID_ALARM_PERMISSION_DENIED = 65533;
    static final int NOTIFICATION_ID_SYNC_ERROR = 65534;

    @SuppressWarnings("WrongConstant")
    private static void createErrorsNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        Context context = App.getContext();

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Returning early when the channel exists makes this cheap to call before every post, as
        // getErrorsNotificationBuilder does.
        if (notificationManager.getNotificationChannel(CHANNEL_ID_ERRORS) != null) {
            return;
        }

        String name = context.getString(R.string.channel_name_errors);
        String description = context.getString(R.string.channel_desc_errors);

        // High importance plus red lights and vibration make this the most prominent of the fixed
        // channels; misc and silenced use default importance.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID_ERRORS, name, importance);
        channel.setDescription(description);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        notificationManager.createNotificationChannel(channel);
    }

    @SuppressWarnings("WrongConstant")
    private static void createMiscNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        Context context = App.getContext();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager.getNotificationChannel(CHANNEL_ID_MISC) != null) {
            return;
        }

        String name = context.getString(R.string.channel_name_misc);
        // Default importance with no lights; the builder getter below also sets low priority,
        // which governs devices before Android O instead.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel channel = new NotificationChannel(CHANNEL_ID_MISC, name, importance);
        channel.enableLights(false);
        channel.enableVibration(true);
        notificationManager.createNotificationChannel(channel);
    }

    static void createSilencedChimeNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        Context context = App.getContext();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager.getNotificationChannel(CHANNEL_ID_SILENCED_CHIME) != null) {
            return;
        }

        String name = context.getString(R.string.channel_name_silenced_chimes);
        String description = context.getString(R.string.channel_desc_silenced_chimes);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID_SILENCED_CHIME, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(description);
        channel.enableLights(false);
        channel.enableVibration(false);
        // Null sound and attributes make the channel silent, and vibration is off too, so chimes
        // posted here show without tone or buzz.
        channel.setSound(null, null);

        notificationManager.createNotificationChannel(channel);
    }

    static void createChimeNotificationChannel(Chime chime) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        Context context = App.getContext();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = getChimeNotificationChannelID(chime);
        // Because an existing channel causes an early return, a changed ringtone, vibration or LED
        // setting takes effect only after deleteChimeNotificationChannel removes the old channel.
        if (notificationManager.getNotificationChannel(channelId) != null) {
            return;
        }

        // getNotificationChannelGroup is only available from API 28
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || notificationManager.getNotificationChannelGroup(GROUP_CHIMES_ID) == null) {
            NotificationChannelGroup channelGroup = new NotificationChannelGroup(GROUP_CHIMES_ID, context.getString(R.string.group_name_chimes));
            notificationManager.createNotificationChannelGroup(channelGroup);
        }

        int importance = NotificationManager.IMPORTANCE_HIGH;
        // The channel is named after the chime, so system settings list one entry per chime under
        // the chimes group.
        NotificationChannel channel = new NotificationChannel(channelId, chime.getName(), importance);
        channel.enableLights(chime.notificationLedOn());
        channel.setLightColor(Color.YELLOW);
        channel.enableVibration(chime.shouldVibrate());
        // The tone plays on the chime's legacy stream type, so that stream's volume applies to it.
        channel.setSound(ChimeProcessor.getEffectiveRingtone(chime), new AudioAttributes.Builder()
                .setLegacyStreamType(chime.getStreamType())
                .build());
        channel.setGroup(GROUP_CHIMES_ID);

        notificationManager.createNotificationChannel(channel);
    }

    @SuppressWarnings("WeakerAccess")
    static void deleteChimeNotificationChannel(int chimeID) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        Context context = App.getContext();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Uses the same ID derivation as creation, so chime ID 7 removes channel chnl_chime_107.
        notificationManager.deleteNotificationChannel(getChimeNotificationChannelID(chimeID));
    }

    static void deleteAllChimeNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        Context context = App.getContext();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Deleting the group also deletes every channel in it, which covers each chime channel
        // since each is assigned this group; the fixed channels are outside the group and remain.
        notificationManager.deleteNotificationChannelGroup(GROUP_CHIMES_ID);
    }

    static String getChimeNotificationChannelID(Chime chime) {
        return getChimeNotificationChannelID(chime.getId());
    }

    private static String getChimeNotificationChannelID(int chimeID) {
        return CHANNEL_ID_PREFIX_CHIME + getChimeNotificationID(chimeID);
    }

    static int getChimeNotificationID(Chime chime) {
        return getChimeNotificationID(chime.getId());
    }

    static int getChimeNotificationID(int chimeID) {
        return chimeID + NOTIFICATION_ID_CHIME_BASE;
    }

    static NotificationCompat.Builder getErrorsNotificationBuilder() {
        createErrorsNotificationChannel();
        // The channel is ensured first so the built notification has a channel to post to;
        // PRIORITY_HIGH mirrors the channel importance on devices before Android O.
        return new NotificationCompat.Builder(App.getContext(), CHANNEL_ID_ERRORS)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setColor(App.getContext().getResources().getColor(R.color.colorPrimary));
    }

    static NotificationCompat.Builder getMiscNotificationBuilder() {
        createMiscNotificationChannel();
        // PRIORITY_LOW applies before Android O; from O on, the misc channel's default importance
        // governs instead.
        return new NotificationCompat.Builder(App.getContext(), CHANNEL_ID_MISC)
                .setPriority(Notification.PRIORITY_LOW)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setColor(App.getContext().getResources().getColor(R.color.colorPrimary));
    }
}
