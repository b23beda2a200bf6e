/*
 * Runs the staged move from the legacy chime database to the modern one, as an IntentService whose
 * intents are handled one at a time on its worker thread. On Android O and later it shows an
 * upgrading-database notification in the foreground for the run and removes it afterwards.
 * performTransfers reads the stored status and falls through from that stage to the end: local
 * transfer, Firebase save, legacy database deletion, then marking the transfer complete.
 */
package com.kwad.chime;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.kwad.utils.KwadLogger;

public class BackendTransferService extends IntentService {
    public BackendTransferService() {
        super("BackendTransferService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // A null intent still runs the transfer; only the log text differs.
        String intentInfo = intent == null ? "" : ", " + intent.getAction();
        KwadLogger.i("got BackendTransferService intent: " + intent + intentInfo);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder notificationBuilder = NotificationHelper.getMiscNotificationBuilder()
                    .setContentTitle(getString(R.string.upgrading_database));
            // A failed foreground start is logged and the transfer still runs.
            try {
                startForeground(NotificationHelper.NOTIFICATION_ID_UPGRADING_DATABASE, notificationBuilder.build());
            } catch (Exception e) {
                KwadLogger.wtf("Failed to start FGS", e);
            }
        }
        try {
            performTransfers(this);
        } finally {
            // Placed in finally so the notification is removed even if a stage throws.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                stopForeground(true);
        }
    }

    /**
     * This is static so the job service can run the same stages on its own thread. Runs never
     * overlap: a later one waits and resumes at the stage the earlier one stored.
     */
    static synchronized void performTransfers(Context context) {
        @BackendTransferHelper.TransferStatus
        int currentTransferStatus = BackendTransferHelper.getCurrentTransferStatus();
        // For example, a stored LOCAL_DB_TRANSFER_COMPLETE skips transferToNewDB, tries
        // saveToFirebase, deletes the legacy database and stores COMPLETE, while a stored COMPLETE
        // only logs.
        switch (currentTransferStatus) {
            // Fall-through expected.
            case BackendTransferHelper.UNSTARTED:
                KwadLogger.i("BackendTransferService starting now.");
            case BackendTransferHelper.INITIAL_PARSE_SYNC_COMPLETE:
                KwadLogger.i("BackendTransferService first transfer to new db.");
                BackendTransferHelper.transferToNewDB(context);
            case BackendTransferHelper.LOCAL_DB_TRANSFER_COMPLETE:
                KwadLogger.i("BackendTransferService saving to Firebase.");
                BackendTransferHelper.saveToFirebase(context);
            case BackendTransferHelper.SAVE_TO_FIREBASE_COMPLETE:
            case BackendTransferHelper.FINAL_PARSE_SWEEP_COMPLETE:
            case BackendTransferHelper.FINAL_LOCAL_DB_TRANSFER_COMPLETE:
                KwadLogger.i("Deleting old DB");
                // Just always delete, even if transfer complete but DB still exists somehow
                LegacyChimeDBHelper.deleteDatabase();
                // The helper stores the larger of the new and saved status, so this store cannot
                // move it backwards.
                BackendTransferHelper.markCompleted();
            case BackendTransferHelper.COMPLETE:
                KwadLogger.i("BackendTransferService complete! Nothing left to do :)");
                break;
            default:
                break;
        }
    }

}
