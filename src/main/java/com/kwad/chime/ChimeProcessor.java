package com.kwad.chime;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.kwad.utils.KwadLogger;

import java.util.Set;

class ChimeProcessor {
    static Uri getEffectiveRingtone(Chime chime) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm =
                    (NotificationManager)
                            App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel =
                    nm.getNotificationChannel(NotificationHelper.getChimeNotificationChannelID(chime));
            // An existing channel decides the result even when its sound is null, so a silent
            // channel skips every later fallback.
            if (channel != null) {
                return channel.getSound();
            }
        }

        if (chime.hasCustomRingtone()) {
            KwadLogger.d("got ringtone as " + chime.getRingtone());
            return sanitizeUri(chime.getRingtone());
        } else {
            KwadLogger.d("chime doesn't have a custom ringtone");
        }
        String ringtone = PreferenceManager.getDefaultSharedPreferences(App.getContext())
                .getString("pref_notifications_ringtone", null);

        KwadLogger.d("found default pref as '" + ringtone + "'");
        // An unset preference falls back to the system default ringtone, while a blank or
        // whitespace-only value returns null.
        if (ringtone == null) {
            return Settings.System.DEFAULT_RINGTONE_URI;
        } else {
            ringtone = ringtone.trim();
            if (TextUtils.isEmpty(ringtone)) {
                return null;
            } else {
                return sanitizeUri(Uri.parse(ringtone));
            }
        }
    }

    private static Uri sanitizeUri(Uri initialUri) {
        if (initialUri == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return initialUri;
        }

        String ringtone = initialUri.toString();
        if (ringtone.startsWith("file://")) {
            KwadLogger.fail("file:// uri encountered");
            Set<String> set = App.getPrefs().getStringSet(
                    "file_uri_exception_encountered_list", null);
            if (set != null && set.contains(ringtone)) {
                return Settings.System.DEFAULT_NOTIFICATION_URI;
            }
        }
        return initialUri;
    }
}
