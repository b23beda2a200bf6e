/*
 * Schedules and runs background purchase-status checks. processPurchases() calls scheduleJob()
 * while purchases are cached and cancelJobs() when none are. Each job run starts a
 * PurchaseStateAsyncTask. When the task reports back, the job finishes and either cancels all jobs
 * or reschedules the two one-shot jobs. The periodic job needs charging and an unmetered network;
 * the one-shot jobs have looser rules.
 */
package com.kwad.chime.billing.google;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.os.Build;

import com.kwad.chime.App;
import com.kwad.chime.Utils;
import com.kwad.utils.KwadLogger;

/**
 * JobService to periodically perform the Google Play billing purchase status checks.
 */
public class PurchaseStatusJobService extends JobService implements PurchaseStateAsyncTask.Listener {
    /**
     * The three IDs must stay distinct, since scheduleJob() recognises pending jobs by them and
     * cancelJobs() removes jobs by them.
     */
    private static final int PERIODIC_PURCHASE_JOB_ID = 1;
    private static final int LAST_RESORT_1 = 2;
    private static final int LAST_RESORT_2 = 3;
    // 7 days
    private static final long CHECK_PURCHASE_STATUS_PERIOD_MS = 604800000L;
    // 21 days
    private static final long CHECK_PURCHASE_PERIOD_LAST_RESORT_1_MS = 1814400000L;
    // 28 days
    private static final long CHECK_PURCHASE_PERIOD_LAST_RESORT_2_MS = 2419200000L;

    private PurchaseStateAsyncTask asyncTask;
    /**
     * Kept so onPurchaseVerificationFinished() can pass the same parameters to jobFinished().
     */
    private JobParameters params;

    @Override
    public boolean onStartJob(JobParameters params) {
        // Returning false tells the scheduler no work is running for this start.
        if (asyncTask != null) {
            // already working on it
            return false;
        }
        this.params = params;
        asyncTask = new PurchaseStateAsyncTask(this);
        asyncTask.execute();
        // Returning true keeps the job alive until onPurchaseVerificationFinished() calls
        // jobFinished().
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        KwadLogger.i("PS JS onStopJob called");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            KwadLogger.i("Purchase status stop reason=" + params.getStopReason());
        }
        if (asyncTask == null) {
            // all done
            return false;
        }
        // A cancelled AsyncTask calls onCancelled() instead of onPostExecute(), so
        // onPurchaseVerificationFinished() does not run for this task. Returning true asks the
        // scheduler to retry the job.
        asyncTask.cancel(true);
        asyncTask = null;
        return true;
    }

    static void scheduleJob() {
        final JobScheduler jobScheduler = Utils.getNamespacedJobScheduler(App.getContext());
        boolean periodicPurchaseJob = false, lastResort1Job = false, lastResort2Job = false;
        // Returns early only when all three IDs are found among pending jobs.
        for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
            periodicPurchaseJob |= jobInfo.getId() == PERIODIC_PURCHASE_JOB_ID;
            lastResort1Job |= jobInfo.getId() == LAST_RESORT_1;
            lastResort2Job |= jobInfo.getId() == LAST_RESORT_2;
            if (periodicPurchaseJob && lastResort1Job && lastResort2Job) {
                KwadLogger.i("All purchase status jobs already scheduled");
                return;
            }
        }

        final JobInfo inAppJob = new JobInfo
            .Builder(PERIODIC_PURCHASE_JOB_ID, new ComponentName(App.getContext(), PurchaseStatusJobService.class))
            .setPeriodic(CHECK_PURCHASE_STATUS_PERIOD_MS)
            .setPersisted(true)
            .setRequiresCharging(true)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
            .build();

        // Scheduling an existing ID replaces that job, so the one-shot delays restart from now on
        // every call, even when those jobs are already pending.
        scheduleLastResortJobs();

        // Example: if only the periodic job is pending, it is left alone, while both one-shot jobs
        // are still replaced.
        if (!periodicPurchaseJob && jobScheduler.schedule(inAppJob) != JobScheduler.RESULT_SUCCESS) {
            KwadLogger.e("Failed to schedule periodic job");
        }
    }

    private static void scheduleLastResortJobs() {
        final JobInfo lastResort1 = new JobInfo
            .Builder(LAST_RESORT_1, new ComponentName(App.getContext(), PurchaseStatusJobService.class))
            .setMinimumLatency(CHECK_PURCHASE_PERIOD_LAST_RESORT_1_MS)
            .setPersisted(true)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
            .build();
        // Accepting any network lets this check run even on a device that never reaches an
        // unmetered one.
        final JobInfo lastResort2 = new JobInfo
            .Builder(LAST_RESORT_2, new ComponentName(App.getContext(), PurchaseStatusJobService.class))
            .setMinimumLatency(CHECK_PURCHASE_PERIOD_LAST_RESORT_2_MS)
            .setPersisted(true)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build();
        final JobScheduler jobScheduler = Utils.getNamespacedJobScheduler(App.getContext());
        if (jobScheduler.schedule(lastResort1) != JobScheduler.RESULT_SUCCESS) {
            KwadLogger.e("Failed to schedule last resort job1");
        }
        if (jobScheduler.schedule(lastResort2) != JobScheduler.RESULT_SUCCESS) {
            KwadLogger.e("Failed to schedule last resort job2");
        }
    }

    static void cancelJobs() {
        final JobScheduler jobScheduler = Utils.getNamespacedJobScheduler(App.getContext());
        jobScheduler.cancel(PERIODIC_PURCHASE_JOB_ID);
        jobScheduler.cancel(LAST_RESORT_1);
        jobScheduler.cancel(LAST_RESORT_2);
    }

    @Override
    public void onPurchaseVerificationFinished(int numRemainingPurchases) {
        // false means this run needs no retry.
        jobFinished(params, false);
        asyncTask = null;
        KwadLogger.i("purchase verification finished with " + numRemainingPurchases + " verified purchases");
        // Zero cached purchases leaves nothing to check, so all jobs stop; otherwise the one-shot
        // delays restart.
        if (numRemainingPurchases == 0) {
            cancelJobs();
        } else {
            scheduleLastResortJobs();
        }
    }
}
