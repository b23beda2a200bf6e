/*
 * Runs a one-off purchase check off the main thread. It creates its own GoogleBillingHelper with
 * itself as listener and retries queryPurchasesAsync() until the client is ready. It then waits on
 * a latch that either listener callback releases. The number of cached purchases after that goes
 * to the Listener on the main thread.
 */
package com.kwad.chime.billing.google;

import android.os.AsyncTask;

import com.kwad.chime.billing.BillingHelper;
import com.kwad.utils.KwadLogger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Async task to request the current purchase state of anything we can buy.
 */
class PurchaseStateAsyncTask extends AsyncTask<Void, Void, Integer> implements BillingHelper.BillingListener {
    private final Listener listener;
    private final GoogleBillingHelper googleBillingHelper;
    /**
     * A count of one means the first success or failure callback from any billing step releases
     * the wait.
     */
    private final CountDownLatch queryCompleteLatch;

    PurchaseStateAsyncTask(Listener listener) {
        super();
        this.listener = listener;
        this.googleBillingHelper = new GoogleBillingHelper(this);
        queryCompleteLatch = new CountDownLatch(1);
    }

    @Override
    public void onBillingActionFailure() {
        queryCompleteLatch.countDown();
    }

    @Override
    public void onBillingActionSuccess() {
        queryCompleteLatch.countDown();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        boolean asyncQueried = false;
        // Up to five attempts, one second apart. Each failed attempt also asks the helper to
        // connect, so a later attempt can find it ready.
        for (int i = 0; i < 5; ++i) {
            if (isCancelled()) {
                KwadLogger.w("PSAT cancelled early.");
                return null;
            }
            if (googleBillingHelper.queryPurchasesAsync()) {
                asyncQueried = true;
                break;
            }

            // need to wait and try again
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                KwadLogger.e("Failed to wait for successful async query");
            }
        }
        if (isCancelled()) {
            KwadLogger.w("PSAT cancelled early.");
            return null;
        }

        // wait for this to fire the callback
        try {
            // Waits only if a query started; if all five attempts failed, the count is taken at
            // once from whatever is cached. After a five-minute timeout the current count is still
            // returned.
            if (asyncQueried && !queryCompleteLatch.await(5, TimeUnit.MINUTES)) {
                KwadLogger.fail("Didn't get billing action response");
            }
        } catch (InterruptedException e) {
            KwadLogger.e("Couldn't wait on latch", e);
        }

        return googleBillingHelper.getCachedPurchases().size();
    }

    @Override
    protected void onPostExecute(Integer numRemainingPurchases) {
        // A null result comes from cancellation, and the listener then gets 0.
        if (numRemainingPurchases == null) {
            KwadLogger.fail("Got null numRemaining");
        } else {
            KwadLogger.d("Got " + numRemainingPurchases + " remaining purchases");
        }
        if (listener != null) {
            listener.onPurchaseVerificationFinished(numRemainingPurchases == null ? 0 : numRemainingPurchases);
        }
    }

    interface Listener {
        void onPurchaseVerificationFinished(final int numRemainingPurchases);
    }
}
