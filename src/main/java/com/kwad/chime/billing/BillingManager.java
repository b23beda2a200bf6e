package com.kwad.chime.billing;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.kwad.chime.App;
import com.kwad.utils.KwadLogger;

/**
 * Singleton that ties the billing helper to a lifecycle. ON_CREATE builds the helper, ON_START
 * connects it, ON_RESUME queries purchases and ON_STOP disposes it. The helper is created only on
 * ON_CREATE, so a later ON_START reconnects that same helper.
 */
public class BillingManager implements LifecycleObserver {

    private final static BillingManager instance = new BillingManager();
    /**
     * Stays null until ON_CREATE. The other lifecycle handlers and callers of getBillingHelper
     * rely on ON_CREATE having run first.
     */
    private BillingHelper billingHelper;

    private BillingManager() {}

    public static LifecycleObserver getLifecycleObserver() {
        return instance;
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        KwadLogger.d("BM.onCreate called");
        billingHelper = BillingHelper.getInstance(App.getContext());
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        KwadLogger.d("BM.onStart called");
        billingHelper.connect();
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        KwadLogger.d("BM.onResume called");
        billingHelper.queryPurchasesAsync();
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        KwadLogger.d("BM.onStop called");
        KwadLogger.d("Disposing of billing helper");
        billingHelper.dispose();
    }

    /**
     * Returns null if the observer has not yet received ON_CREATE.
     */
    public static BillingHelper getBillingHelper() {
        return instance.billingHelper;
    }

}
