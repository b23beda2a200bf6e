/*
 * Sets up process-wide state at start and answers feature-access questions for the rest of the
 * app. onCreate configures logging and crash reporting, starts a background Handler thread and a
 * single-thread Executor, and loads each paid feature's last confirmation time from default shared
 * preferences. It then wires billing, the backend transfer and a Firebase sign-in listener. Each
 * feature check compares a stored confirmation time against a 31-day window, and the onXVerified
 * callbacks refresh or clear those times in memory and in preferences. Premium, read from its own
 * time or from a stored flag, also grants cloud sync, ad-free and super settings.
 */
package com.kwad.chime;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.kwad.chime.billing.BillingManager;
import com.kwad.utils.Analytics;
import com.kwad.utils.KwadLogger;
import com.kwad.utils.SecretHelper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class App extends com.kwad.utils.App {

    /**
     * Set in onCreate, so the getters below return null if called before onCreate has run.
     */
    private static Executor backgroundExecutor;
    private static Handler backgroundHandler;
    private static HandlerThread backgroundHandlerThread;


    public static Executor getBackgroundExecutor() {
        return backgroundExecutor;
    }

    public static Handler getBackgroundHandler() {
        return backgroundHandler;
    }

    static {
        // Runs when the class loads, ahead of onCreate, so the logger mode and tag are in place
        // before any log call made during startup.
        KwadLogger.DEBUG_MODE = BuildConfig.DEBUG_MODE;
        KwadLogger.TEST_MODE = BuildConfig.TEST_MODE;
        KwadLogger.LOG_TAG = "kwad_chime";
    }

    public static final String DEBUG_INSTALLER_PACKAGE_NAME = null;
    public static final String JOB_NAMESPACE = "chime_jobs";
    /**
     * Job IDs 1 to 6 sit below the 50,000 to 51,000 range given to WorkManager in onCreate, so
     * they do not overlap the IDs WorkManager hands to JobScheduler.
     */
    public static final int JOB_ID_PERIODIC = 1;
    public static final int JOB_ID_LAST_RESORT_ONE = 2;
    public static final int JOB_ID_LAST_RESORT_TWO = 3;
    public static final int JOB_ID_SCHEDULE_ALARMS = 4;
    public static final int JOB_ID_SCHEDULE_ALARMS_BACKUP = 5;
    public static final int JOB_ID_BACKEND_TRANSFER = 6;
    /**
     * All five request codes are distinct and below 65536.
     */
    public static final int REQUEST_CODE_PURCHASE = 65533;
    public static final int REQUEST_CODE_SIGN_IN = 65534;
    public static final int REQUEST_CODE_PERMISSION_REQUEST = 65532;
    public static final int REQUEST_CODE_OPEN_HOME_ACTIVITY = 65530;
    public static final int REQUEST_CODE_OPEN_ALARM_ACTIVITY = 65531;

    // Maximum of one month (31 days) from the current time.
    private static final long CONFIRMATION_EXPIRATION_TIME = 31 * 24 * 60 * 60 * 1000L;
    // 15min offset for issues with time syncing.
    private static final long CONFIRMATION_BUFFER = 15 * 60 * 1000L;

    /**
     * Accepts a confirmation time from 31 days in the past up to 15 minutes in the future. The
     * 31-day span is 2,678,400,000 ms: 31*24*60*60 is 2,678,400, which fits in an int before the
     * final multiply by 1000L makes it long. For example, a time 30 days old passes, one 32 days
     * old fails, one 10 minutes ahead passes and one 20 minutes ahead fails. A stored 0 fails for
     * any current clock past early 1970.
     */
    private static boolean isUpgradeValid(long confirmationTime) {
        long currentTime = System.currentTimeMillis();
        return (currentTime - CONFIRMATION_EXPIRATION_TIME <= confirmationTime)
                && (confirmationTime <= currentTime + CONFIRMATION_BUFFER);
    }

    public static final String PREF_CLOUD_SYNC_MESSAGE_SHOWN = "cloud_sync_disabled_message_shown";
    private static final String PREMIUM_STATUS = "premium_status";
    private static final String PREMIUM_CONFIRMATION_TIME = "premium_confirmation_time";
    /**
     * Each confirmation time is the millisecond timestamp of the last successful verification, or
     * 0 for none. All four start at 0 and are filled by loadSavedUpgradeStatus.
     */
    private static long premiumUpgradeConfirmationTime;
    private static final String CLOUD_SYNC_STATUS = "cloud_sync_status";
    private static final String CLOUD_SYNC_CONFIRMATION_TIME = "cloud_sync_confirmation_time";
    private static long cloudSyncUpgradeConfirmationTime;
    private static final String AD_FREE_STATUS = "ad_free_status";
    private static final String AD_FREE_CONFIRMATION_TIME = "ad_free_confirmation_time";
    private static long adFreeUpgradeConfirmationTime;
    private static final String SUPER_SETTINGS_STATUS = "super_settings_status";
    private static final String SUPER_SETTINGS_CONFIRMATION_TIME = "super_settings_confirmation_time";
    private static long superSettingsUpgradeConfirmationTime;

    /**
     * Public key of the stored boolean that isSpecial reads. When it is true, the user counts as
     * premium whatever the confirmation times are.
     */
    public static final String VIP_STATUS = "super_special_OMG";

    /**
     * True while the premium confirmation is within its window, or when the stored flag is set.
     * Every other feature check includes this.
     */
    public static boolean isPremium() {
        return isUpgradeValid(premiumUpgradeConfirmationTime) || isSpecial();
    }

    public static boolean hasCloudSyncUpgrade() {
        return isPremium() || isUpgradeValid(cloudSyncUpgradeConfirmationTime);
    }

    public static boolean canCloudSync() {
        // Cloud sync needs both the upgrade, by its own purchase or by premium, and a signed-in
        // Firebase user. Either one missing gives false.
        boolean hasCloudSync = hasCloudSyncUpgrade() && FirebaseDBHelper.isSignedIn();
        if (hasCloudSync)
            KwadLogger.v("can sync");
        else
            KwadLogger.v("cannot sync");
        return hasCloudSync;
    }

    public static boolean isAdFree() {
        // Short-circuits, so VipManagerIsReason is reached only when premium and the ad-free
        // purchase are both invalid. Those are exactly its own extra conditions, so here it
        // reduces to the package check.
        return isPremium() || isUpgradeValid(adFreeUpgradeConfirmationTime) || VipManagerIsReason();
    }

    public static boolean hasSuperSettingsUpgrade() {
        return isPremium() || isUpgradeValid(superSettingsUpgradeConfirmationTime);
    }

    public static boolean isSpecial() {
        return getPrefs().getBoolean(VIP_STATUS, false );
    }

    /**
     * Reports whether ad-free status comes only from the other package named below. It is true
     * when that package has a launch intent that resolves to at least one activity, its signatures
     * match this app's, and neither premium nor the ad-free purchase already applies. Each call
     * makes up to three PackageManager queries.
     */
    public static boolean VipManagerIsReason() {
        Context context = getContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.kwad.vipmanager");
        boolean appInstalled = (intent != null) && !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()
                && context.getPackageManager().checkSignatures(context.getPackageName(), "com.kwad.vipmanager") == PackageManager.SIGNATURE_MATCH;
        boolean adFree = isUpgradeValid(adFreeUpgradeConfirmationTime);
        return !isPremium() && !adFree && appInstalled;
    }

    /**
     * True when premium holds only through the stored flag, with no valid premium confirmation
     * time.
     */
    public static boolean VipStatusIsReason() {
        return !isUpgradeValid(premiumUpgradeConfirmationTime) && isSpecial();
    }

    /**
     * Records the result of verifying the premium upgrade purchase.
     */
    public static void onPremiumVerified(boolean verified) {
        if (verified) {
            // Stamping the current time restarts the 31-day window, so each successful
            // verification extends access from now.
            premiumUpgradeConfirmationTime = System.currentTimeMillis();
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putLong(PREMIUM_CONFIRMATION_TIME, premiumUpgradeConfirmationTime).apply();
        } else {
            // Zero fails isUpgradeValid, and removing the key makes loadSavedUpgradeStatus read 0
            // on the next start too.
            premiumUpgradeConfirmationTime = 0L;
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove(PREMIUM_CONFIRMATION_TIME).apply();
        }
    }

    /**
     * Records the result of verifying the cloud sync upgrade purchase.
     * Signs out of Firebase when the upgrade is no longer valid and the user is not premium.
     */
    public static void onCloudSyncVerified(boolean verified) {
        if (verified) {
            cloudSyncUpgradeConfirmationTime = System.currentTimeMillis();
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putLong(CLOUD_SYNC_CONFIRMATION_TIME, cloudSyncUpgradeConfirmationTime).apply();
        } else {
            cloudSyncUpgradeConfirmationTime = 0L;
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove(CLOUD_SYNC_CONFIRMATION_TIME).apply();
            if (!isPremium()) {
                // Signing out fires the auth listener registered in onCreate. If a user had been
                // signed in, that listener deletes local chimes and stops chime updates.
                FirebaseAuth.getInstance().signOut();
            }
        }
    }

    /**
     * Records the result of verifying the ad-free upgrade purchase.
     */
    public static void onAdFreeVerified(boolean verified) {
        if (verified)
        {
            adFreeUpgradeConfirmationTime = System.currentTimeMillis();
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putLong(AD_FREE_CONFIRMATION_TIME, adFreeUpgradeConfirmationTime).apply();
        }
        else
        {
            adFreeUpgradeConfirmationTime = 0L;
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove(AD_FREE_CONFIRMATION_TIME).apply();
        }
    }

    /**
     * Records the result of verifying the super settings upgrade purchase.
     */
    public static void onSuperSettingsVerified(boolean verified) {
        if (verified) {
            superSettingsUpgradeConfirmationTime = System.currentTimeMillis();
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putLong(SUPER_SETTINGS_CONFIRMATION_TIME, superSettingsUpgradeConfirmationTime).apply();
        } else {
            superSettingsUpgradeConfirmationTime = 0L;
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove(SUPER_SETTINGS_CONFIRMATION_TIME).apply();
        }
    }

    /**
     * Must run before any feature check relies on the in-memory times, which is why onCreate calls
     * it before it registers billing and the auth listener.
     */
    private void loadSavedUpgradeStatus() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // One timestamp is shared, so every feature migrated in this call starts the same window.
        long systemTime = System.currentTimeMillis();
        // If the older boolean key is still stored, it is replaced by a confirmation time: now
        // when it was true, which grants a fresh 31-day window until the next verification, or 0
        // when it was false. Removing the key means this happens only once.
        boolean isNewVersion = sharedPref.contains(PREMIUM_STATUS);
        if (isNewVersion) {
            premiumUpgradeConfirmationTime = sharedPref.getBoolean(PREMIUM_STATUS, false) ? systemTime : 0L;
            sharedPref.edit().remove(PREMIUM_STATUS).putLong(PREMIUM_CONFIRMATION_TIME, premiumUpgradeConfirmationTime).apply();
        } else {
            // A missing key gives 0, which isUpgradeValid treats as no upgrade.
            premiumUpgradeConfirmationTime = sharedPref.getLong(PREMIUM_CONFIRMATION_TIME, 0L);
        }

        // The same one-time migration repeats for cloud sync, ad-free and super settings, each
        // with its own pair of keys.
        isNewVersion = sharedPref.contains(CLOUD_SYNC_STATUS);
        if (isNewVersion) {
            cloudSyncUpgradeConfirmationTime = sharedPref.getBoolean(CLOUD_SYNC_STATUS, false) ? systemTime : 0L;
            sharedPref.edit().remove(CLOUD_SYNC_STATUS).putLong(CLOUD_SYNC_CONFIRMATION_TIME, cloudSyncUpgradeConfirmationTime).apply();
        } else {
            cloudSyncUpgradeConfirmationTime = sharedPref.getLong(CLOUD_SYNC_CONFIRMATION_TIME, 0L);
        }

        isNewVersion = sharedPref.contains(AD_FREE_STATUS);
        if (isNewVersion) {
            adFreeUpgradeConfirmationTime = sharedPref.getBoolean(AD_FREE_STATUS, false) ? systemTime : 0L;
            sharedPref.edit().remove(AD_FREE_STATUS).putLong(AD_FREE_CONFIRMATION_TIME, adFreeUpgradeConfirmationTime).apply();
        } else {
            adFreeUpgradeConfirmationTime = sharedPref.getLong(AD_FREE_CONFIRMATION_TIME, 0L);
        }

        isNewVersion = sharedPref.contains(SUPER_SETTINGS_STATUS);
        if (isNewVersion) {
            superSettingsUpgradeConfirmationTime = sharedPref.getBoolean(SUPER_SETTINGS_STATUS, false) ? systemTime : 0L;
            sharedPref.edit().remove(SUPER_SETTINGS_STATUS).putLong(SUPER_SETTINGS_CONFIRMATION_TIME, superSettingsUpgradeConfirmationTime).apply();
        } else {
            superSettingsUpgradeConfirmationTime = sharedPref.getLong(SUPER_SETTINGS_CONFIRMATION_TIME, 0L);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (!KwadLogger.DEBUG_MODE)
            KwadLogger.enableCrashReporting(getContext());

        backgroundHandlerThread = new HandlerThread(KwadLogger.LOG_TAG + "_bgThread");
        // The thread is started before its Looper is read. getLooper waits until that Looper
        // exists, and the Handler then runs posted work on that thread.
        backgroundHandlerThread.start();
        backgroundHandler = new Handler(backgroundHandlerThread.getLooper());

        // Kept separate from the Handler thread. A single-thread executor runs submitted tasks one
        // at a time, in submission order.
        backgroundExecutor = Executors.newSingleThreadExecutor();

        // With readAgain false, defaults from the XML are written only if they have not been set
        // before, so user choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Analytics stays off in debug mode. Otherwise it follows the usage-data preference, which
        // counts as on when the key is missing.
        Analytics.setAppOptOut(KwadLogger.DEBUG_MODE || !sharedPreferences.getBoolean(getString(R.string.pref_key_send_usage_data), true));
        // Loaded before the auth listener is registered, so its canCloudSync call sees the stored
        // confirmation times rather than zeros.
        loadSavedUpgradeStatus();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(BillingManager.getLifecycleObserver());

        // Modern web DB
        Utils.initiateBackendTransfer(this);

        FirebaseDBHelper.enablePersistence();
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // Seeds the listener's flag with the sign-in state at registration. A signed-out callback
        // then deletes local chimes only when a user who was signed in goes away, not when nobody
        // was signed in.
        boolean wasAlreadySignedIntoFirebase = FirebaseDBHelper.isSignedIn();
        mAuth.addAuthStateListener(new FirebaseAuth.AuthStateListener() {
            private boolean isSignedIntoFirebase = wasAlreadySignedIntoFirebase;

            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                KwadLogger.d("FirebaseAuth changed");
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user == null) {
                    KwadLogger.d("user is null");
                    if (isSignedIntoFirebase) {
                        // Local chimes are removed only on the change from signed in to signed
                        // out. The flag is then cleared, so later null callbacks do nothing.
                        ChimeDBHelper.getInstance(getContext()).deleteAllChimes();
                        isSignedIntoFirebase = false;
                        FirebaseDBHelper.unHandleChimeUpdates();
                    }
                } else {
                    KwadLogger.d("user is now signed in");
                    isSignedIntoFirebase = true;
                    // A signed-in user without the cloud sync upgrade stays marked as signed in
                    // but gets no transfer and no chime updates.
                    if (canCloudSync()) {
                        Utils.initiateBackendTransfer(getContext());
                        FirebaseDBHelper.handleChimeUpdates();
                    }
                }
            }
        });

        // Set ID range for JobScheduler JobInfo IDs
        WorkManager.initialize(this, new Configuration.Builder().setJobSchedulerJobIdRange(50_000, 51_000).build());

        SecretHelper.setSecret(new VipSecret());
        // Queued to the background thread, so cancelling jobs does not run inside onCreate on the
        // main thread.
        backgroundHandler.post(Utils::cancelChimerJobsInDefaultNamespace);
    }

    @Override
    public void onLowMemory() {
        // Flushes this thread's pending Binder commands to the kernel before the base class
        // handles low memory.
        Binder.flushPendingCommands();
        super.onLowMemory();
    }
}
