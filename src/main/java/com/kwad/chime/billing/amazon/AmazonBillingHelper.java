package com.kwad.chime.billing.amazon;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.amazon.device.iap.PurchasingService;
import com.kwad.chime.billing.BillingHelper;

/**
 * Amazon store backend. It registers a single PurchaseListener in the constructor, so connect and
 * dispose have nothing to do. Both purchases and purchase queries report back through that
 * listener.
 */
public class AmazonBillingHelper extends BillingHelper {

    final PurchaseListener purchaseListener;

    public AmazonBillingHelper(@NonNull Context applicationContext) {
        this.purchaseListener = new PurchaseListener();
        PurchasingService.registerListener(applicationContext, purchaseListener);
    }

    @Override
    public void purchase(Activity activity, String sku, BillingListener listener) {
        // The listener is stored before the purchase starts, so the response callback can reach
        // it. It stays set for later query responses as well.
        purchaseListener.setCallbackListener(listener);
        PurchasingService.purchase(sku);
    }

    @Override
    public void connect() {
        // no-op, handled in ctor
    }

    @Override
    public boolean queryPurchasesAsync() {
        // true asks the store for the full receipt history rather than only changes since the last
        // call. The return value only reports that the request was sent.
        PurchasingService.getPurchaseUpdates(true);
        return true;
    }

    @Override
    public void dispose() {
        // no-op
    }
}
