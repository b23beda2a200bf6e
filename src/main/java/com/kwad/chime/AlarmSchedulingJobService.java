/*
 * Runs as a JobScheduler job that reschedules the next alarm for every stored chime on a worker
 * thread. onStartJob starts the thread unless one is already tracked, and reports the work as
 * ongoing. onStopJob drops the reference so the worker won't report back. A worker that finishes
 * while still current reports completion and cancels whichever of the primary and backup
 * scheduling job ids this run did not use.
 */
package com.kwad.chime;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.os.Build;
import android.os.SystemClock;

import com.kwad.utils.KwadLogger;

import java.util.List;

public class AlarmSchedulingJobService extends JobService {

    /**
     * Current worker, guarded by the service lock; null when no run is active.
     */
    private AlarmSchedulerThread thread;
    private long startTimeElapsed;

    @Override
    public synchronized boolean onStartJob(JobParameters job) {
        KwadLogger.d("Alarm scheduling JS starting: " + (thread != null));
        // A start while a worker is tracked returns false, so the scheduler treats this call as
        // having no work.
        if (thread != null)
            return false;
        thread = new AlarmSchedulerThread(job);
        thread.start();
        startTimeElapsed = SystemClock.elapsedRealtime();
        return true;
    }

    @Override
    public synchronized boolean onStopJob(JobParameters job) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            KwadLogger.i("Alarm scheduling JS running for " + (SystemClock.elapsedRealtime() - startTimeElapsed) + " ms");
            KwadLogger.wtf("Alarm scheduling JS being stopped early: " + job.getStopReason());
        }
        if (thread != null) {
            // The thread keeps running but skips jobFinished once it sees it is no longer current;
            // returning true asks the scheduler to reschedule.
            thread = null;
            return true;
        }
        return false;
    }

    private class AlarmSchedulerThread extends Thread {
        private final JobParameters params;

        AlarmSchedulerThread(JobParameters params) {
            this.params = params;
        }

        @Override
        public void run() {
            KwadLogger.d("JobService iterating through alarms");
            List<Chime> chimes = ChimeDBHelper.getInstance(getApplicationContext()).getAllChimes();
            for (int i = 0; i < chimes.size(); i++) {
                Chime c = chimes.get(i);
                Utils.setNextAlarm(c, false);
            }
            // Skipped if the job was stopped meanwhile, since the scheduler already considers it
            // ended. The lock keeps a stop or a new start out between the check and the clearing.
            synchronized (AlarmSchedulingJobService.this) {
                if (thread == this) {
                    AlarmSchedulingJobService.this.jobFinished(params, false);
                    JobScheduler scheduler = Utils.getNamespacedJobScheduler(App.getContext());
                    // This run's id picks the other: the backup when it ran under the primary id,
                    // else the primary.
                    int fellbackID = params.getJobId() == App.JOB_ID_SCHEDULE_ALARMS
                            ? App.JOB_ID_SCHEDULE_ALARMS_BACKUP : App.JOB_ID_SCHEDULE_ALARMS;
                    scheduler.cancel(fellbackID); //cancel the other scheduling job ID
                    thread = null;
                }
            }
        }
    }
}
