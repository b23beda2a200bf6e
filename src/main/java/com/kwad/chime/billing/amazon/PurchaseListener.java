/*
 * Receives Amazon IAP responses and applies them to App state through BillingHelper.setHasUpgrade.
 * A purchase response records one receipt and reports fulfillment. A purchase-updates response
 * records every receipt and then clears each known SKU that no active receipt covered. Both notify
 * the caller's BillingListener when one has been set.
 */
package com.kwad.chime.billing.amazon;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.kwad.chime.billing.BillingHelper;
import com.kwad.utils.KwadLogger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class PurchaseListener implements PurchasingListener {

    /**
     * Set by AmazonBillingHelper.purchase and null before the first purchase. The same listener
     * also gets success or failure for later purchase-update responses.
     */
    private BillingHelper.BillingListener callbackListener;

    void setCallbackListener(BillingHelper.BillingListener listener) {
        this.callbackListener = listener;
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                final Receipt receipt = response.getReceipt();
                // A cancelled receipt counts as not owned.
                final boolean isActive = !receipt.isCanceled();

                KwadLogger.i("Successfully purchased " + receipt.getSku() + ": " + isActive);
                BillingHelper.setHasUpgrade(receipt.getSku(), isActive);
                // Fulfillment is marked as UNAVAILABLE for a cancelled receipt, so the store is
                // not told the item was delivered.
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), isActive ? FulfillmentResult.FULFILLED : FulfillmentResult.UNAVAILABLE);

                if (callbackListener != null) {
                    callbackListener.onBillingActionSuccess();
                }

                break;
            case FAILED:
                KwadLogger.e("PurchaseResponse failed");
                if (callbackListener != null) {
                    callbackListener.onBillingActionFailure();
                }
                break;
            default:
                // all other cases require no handling
                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        // Starts with all five known SKUs. Each one still present after the receipts loop is set
        // to false, so a product with no active receipt loses its upgrade even if no receipt for
        // it arrived.
        final Set<String> skuList = new HashSet<>(Arrays.asList(BillingHelper.SKU_AD_FREE, BillingHelper.SKU_CLOUD_SYNC, BillingHelper.SKU_PREMIUM, BillingHelper.SKU_SUPER_SETTINGS, BillingHelper.SKU_FAKE_SUPER_SETTINGS));

        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                for (Receipt receipt : response.getReceipts()) {
                    final boolean isActive = !receipt.isCanceled();
                    KwadLogger.i("Previously purchased " + receipt.getSku() + ": " + isActive);
                    BillingHelper.setHasUpgrade(receipt.getSku(), isActive);
                    // Example: an active chime_premium receipt and a cancelled chime_sync receipt.
                    // Premium is set true and removed from the set. Sync is set false here and
                    // again in the loop below, along with the other three SKUs.
                    if (isActive) {
                        skuList.remove(receipt.getSku());
                    }
                }

                for (String unavailableSku : skuList) {
                    BillingHelper.setHasUpgrade(unavailableSku, false);
                }

                // When more receipts are pending, false requests the next batch instead of
                // restarting. That batch returns to this method and goes through the same clearing
                // step.
                if (response.hasMore()) {
                    PurchasingService.getPurchaseUpdates(false);
                }

                if (callbackListener != null) {
                    callbackListener.onBillingActionSuccess();
                }
                break;
            case FAILED:
                KwadLogger.e("PurchaseUpdatesResponse failed");
                if (callbackListener != null) {
                    callbackListener.onBillingActionFailure();
                }
                break;
            default:
                // all other cases require no handling
                break;
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
    }
}
