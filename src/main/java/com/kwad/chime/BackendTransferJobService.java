package com.kwad.chime;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.kwad.utils.KwadLogger;

public class BackendTransferJobService extends JobService {
    private BackendTransferThread thread;
    private long startTimeElapsed;

    @Override
    public synchronized boolean onStartJob(@NonNull JobParameters jobParameters) {
        KwadLogger.d("BackendTransfer JS starting: " + (thread != null));
        // A start that arrives while a thread is already running returns false and starts nothing
        // new.
        if (thread == null) {
            thread = new BackendTransferThread(jobParameters);
            thread.start();
            startTimeElapsed = SystemClock.elapsedRealtime();
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean onStopJob(JobParameters jobParameters) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            KwadLogger.i("Backend transfer JS running for " + (SystemClock.elapsedRealtime() - startTimeElapsed) + " ms");
            KwadLogger.wtf("Backend transfer JS being stopped early: " + jobParameters.getStopReason());
        }
        if (thread != null) {
            // Clearing the field stops the running thread from calling jobFinished. Returning true
            // asks the system to reschedule the job.
            thread = null;
            return true;
        }
        return false;
    }

    private class BackendTransferThread extends Thread {
        private final JobParameters params;

        BackendTransferThread(@NonNull JobParameters params) {
            this.params = params;
        }

        @Override
        public void run() {
            // Saving a chime may show a toast, which needs a Looper on the calling thread.
            Looper.prepare();
            BackendTransferService.performTransfers(getApplicationContext());
            // Only the current thread reports completion, so a thread cleared by onStopJob skips
            // jobFinished. Passing false asks for no reschedule. The lock keeps a stop or a new
            // start out between the check and the clearing.
            synchronized (BackendTransferJobService.this) {
                if (thread == this) {
                    BackendTransferJobService.this.jobFinished(params, false);
                    thread = null;
                }
            }
        }
    }
}
