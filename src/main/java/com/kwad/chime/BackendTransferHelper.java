package com.kwad.chime;

import android.content.Context;
import android.os.PowerManager;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.kwad.utils.KwadLogger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This class tracks a staged migration as an int preference that only ever moves forward.
 */
class BackendTransferHelper {
    static final int UNSTARTED = 0;
    static final int INITIAL_PARSE_SYNC_COMPLETE = 1;
    static final int LOCAL_DB_TRANSFER_COMPLETE = 2;
    static final int SAVE_TO_FIREBASE_COMPLETE = 3;
    static final int FINAL_PARSE_SWEEP_COMPLETE = 4;
    static final int FINAL_LOCAL_DB_TRANSFER_COMPLETE = 5;
    static final int COMPLETE = 6;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({UNSTARTED, INITIAL_PARSE_SYNC_COMPLETE, LOCAL_DB_TRANSFER_COMPLETE, SAVE_TO_FIREBASE_COMPLETE,
            FINAL_PARSE_SWEEP_COMPLETE, FINAL_LOCAL_DB_TRANSFER_COMPLETE, COMPLETE})
    @interface TransferStatus {}

    private static final String PREF_FIREBASE_TRANSFER_STATUS = "firebase_transfer_status";

    /**
     * Lock acquired when finding and setting the transfer status.
     */
    private static final Object statusLock = new Object();
    /**
     * Lock acquired while transfer is running.
     */
    private static final Object transferLock = new Object();

    /**
     * Gets the saved BackendTransfer status.
     * If "firebase_transfer_status" is missing or unknown, returns UNSTARTED.
     */
    @TransferStatus
    static int getCurrentTransferStatus() {
        synchronized (statusLock) {
            // Any stored value outside 1 to 6, such as 7 or -1, reads as UNSTARTED.
            return switch (App.getPrefs().getInt(PREF_FIREBASE_TRANSFER_STATUS, UNSTARTED)) {
                case INITIAL_PARSE_SYNC_COMPLETE -> INITIAL_PARSE_SYNC_COMPLETE;
                case LOCAL_DB_TRANSFER_COMPLETE -> LOCAL_DB_TRANSFER_COMPLETE;
                case SAVE_TO_FIREBASE_COMPLETE -> SAVE_TO_FIREBASE_COMPLETE;
                case FINAL_PARSE_SWEEP_COMPLETE -> FINAL_PARSE_SWEEP_COMPLETE;
                case FINAL_LOCAL_DB_TRANSFER_COMPLETE -> FINAL_LOCAL_DB_TRANSFER_COMPLETE;
                case COMPLETE -> COMPLETE;
                default -> UNSTARTED;
            };
        }
    }

    /**
     * Marks the transfer as complete. Sets status to {@link #COMPLETE}.
     */
    static void markCompleted() {
        setCurrentTransferStatus(COMPLETE);
    }

    /**
     * Sets the saved BackendTransfer status.
     * Numerical values of the segments determine if the new status is an advancement.
     * If it is not an advancement, does nothing.
     * @param newStatus - Value of the new status.
     */
    private static void setCurrentTransferStatus(@TransferStatus int newStatus) {
        synchronized (statusLock) {
            KwadLogger.i("Trying to set current transfer status to " + newStatus);
            // Math.max keeps the status monotonic. For example, setting 2 while 3 is stored leaves
            // 3. The nested read re-enters statusLock, which is allowed because Java monitors are
            // reentrant.
            App.getPrefs().edit().putInt(PREF_FIREBASE_TRANSFER_STATUS, Math.max(newStatus, getCurrentTransferStatus())).apply();
        }
    }

    /**
     * Transfers the legacy local database into the modern database.
     * Converts all saved Chimes into ImprovedChimes before inserting.
     */
    static void transferToNewDB(@NonNull Context context) {
        @TransferStatus
        int currentStatus = getCurrentTransferStatus();
        if ((currentStatus == LOCAL_DB_TRANSFER_COMPLETE || currentStatus == FINAL_LOCAL_DB_TRANSFER_COMPLETE || currentStatus == COMPLETE)) {
            KwadLogger.w("Not transferring to new DB because current transfer status is: " + currentStatus);
            return;
        }
        // This lock serializes transfers started by the job service and the intent service.
        synchronized (transferLock) {
            try (LegacyChimeDBHelper dbHelper = LegacyChimeDBHelper.getInstance()) {
                // Transfer locally saved Chimes into new DB
                PowerManager.WakeLock wakeLock = null;
                try {
                    wakeLock = ((PowerManager) App.getContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK, "transferToNewDB");
                    // A partial wake lock keeps the CPU running through the loop while the screen
                    // is off. The finally block releases it even if a save throws.
                    wakeLock.acquire();
                    for (LegacyChime legacyChime : dbHelper.getAllChimes()) {
                        Utils.saveChime(legacyChime.convertToImprovedChime());

                        // Mark converted to prevent duplicate transfers
                        dbHelper.markChimeConverted(legacyChime);
                    }
                } finally {
                    if (wakeLock != null && wakeLock.isHeld())
                        wakeLock.release();
                }

                // Set transferred status
                if (currentStatus == FINAL_PARSE_SWEEP_COMPLETE) {
                    setCurrentTransferStatus(FINAL_LOCAL_DB_TRANSFER_COMPLETE);
                } else if (dbHelper.getAllChimes().isEmpty()) {
                    setCurrentTransferStatus(LOCAL_DB_TRANSFER_COMPLETE);

                    // Saves all to Firebase
                    if (FirebaseDBHelper.isSignedIn()) {
                        saveToFirebase(context);
                    }
                }
            }
        }
    }

    /**
     * Sends all Chime's saved in the current DB instance to the modern database.
     */
    static void saveToFirebase(@NonNull Context context) {
        if (!FirebaseDBHelper.isSignedIn()) {
            KwadLogger.w("Not transferring to Firebase because user is not signed in to FirebaseAuth");
            return;
        }
        @TransferStatus
        int currentStatus = getCurrentTransferStatus();
        // This runs only from exactly LOCAL_DB_TRANSFER_COMPLETE. Earlier and later stages are
        // skipped.
        if (currentStatus != LOCAL_DB_TRANSFER_COMPLETE) {
            KwadLogger.w("Not transferring to Firebase because current transfer status is: " + currentStatus);
            return;
        }
        boolean isComplete = ChimeDBHelper.getInstance(context).saveAllChimesToFirebase();
        // The status advances only when the save reports it finished, so a partial save is retried
        // on a later run.
        if (isComplete) {
            setCurrentTransferStatus(SAVE_TO_FIREBASE_COMPLETE);
        }
    }
}
