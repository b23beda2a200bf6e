/*
 * Reschedules every stored chime by reading all chimes from the database and calling
 * Utils.setNextAlarm on each in turn. On Android O and later the work runs in the foreground under
 * a "scheduling" notification on the misc channel, removed when the loop ends; if entering the
 * foreground fails, the failure is logged and rescheduling still proceeds.
 */
package com.kwad.chime;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.kwad.utils.KwadLogger;

import java.util.List;

/**
 * This runs on startup to reschedule all alarms.
 */

@SuppressWarnings("Convert2Streamapi")
public class OnStartService extends IntentService {

    public OnStartService() {
        super("OnStartService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Binder.flushPendingCommands();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = NotificationHelper.getMiscNotificationBuilder()
                    .setContentTitle(getString(R.string.scheduling_alarms));
            try {
                startForeground(NotificationHelper.NOTIFICATION_ID_SCHEDULING_CHIMES, builder.build());
            } catch (Exception e) {
                KwadLogger.wtf("Failed to start FGS", e);
            }
        }

        KwadLogger.d("service iterating through alarms");

        List<Chime> chimes = ChimeDBHelper.getInstance(this).getAllChimes();
        for (int i = 0; i < chimes.size(); i++) {
            Chime chime = chimes.get(i);
            Utils.setNextAlarm(chime, false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true removes the scheduling notification as well as leaving the foreground.
            stopForeground(true);
        }
    }
}
