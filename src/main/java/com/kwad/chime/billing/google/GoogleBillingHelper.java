/*
 * Wraps the Play Billing client so callers can buy items, restore purchases and keep app
 * entitlements in step with what Play reports. connect() or ensureConnection() start the
 * connection. A successful setup loads SKU details into a static cache shared by all instances and
 * queries owned purchases. purchase() reads that cache to launch the purchase flow; its result
 * arrives in onPurchasesUpdated(), while restored purchases arrive through queryPurchasesAsync().
 * Both paths go through processPurchases(), which updates App flags, acknowledges or consumes
 * purchases, fills cachedPurchases and schedules or cancels the status jobs.
 */
package com.kwad.chime.billing.google;

import android.app.Activity;
import android.util.ArrayMap;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.kwad.chime.App;
import com.kwad.chime.R;
import com.kwad.chime.billing.BillingHelper;
import com.kwad.utils.KwadLogger;
import com.kwad.utils.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Client class for interacting with the Google Play In-App Billing service.
 */
public class GoogleBillingHelper extends BillingHelper
        implements PurchasesUpdatedListener {
    /**
     * Guards currentSkuDetails, which is written from billing callbacks and read from purchase()
     * and processPurchases().
     */
    private static final Object currentSkuDetailsLock = new Object();
    /**
     * Static, so details loaded by one helper instance are visible to every later instance;
     * entries are only added or replaced, never removed.
     */
    private static final Map<String, SkuDetails> currentSkuDetails = new HashMap<>();
    // caches the loaded SKU details by SKU
    private static final SkuDetailsResponseListener skuDetailsResponseListener = (billingResult, skuDetailsList) -> {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            synchronized (currentSkuDetailsLock) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    currentSkuDetails.put(skuDetails.getSku(), skuDetails);
                }
            }
        } else {
            KwadLogger.e("Failed to load SKU details: " + billingResult.getDebugMessage());
        }
    };
    /**
     * Maps each SKU to the latest PURCHASED purchase seen for it, and an entry leaves when a later
     * report shows that SKU in another state. Its size is what PurchaseStateAsyncTask reports as
     * the number of remaining purchases.
     */
    private final ArrayMap<String, Purchase> cachedPurchases;
    /**
     * Null when built with the no-argument constructor; every use checks for null first.
     */
    private final BillingListener callbackListener;
    /**
     * Set only after a purchase flow launches successfully, and cleared once onPurchasesUpdated()
     * delivers a result.
     */
    private BillingListener tempPurchaseCallbackListener;
    private BillingClient billingClient;
    /**
     * Set by dispose(); connect() checks it to build a fresh client instead of reusing the ended
     * one.
     */
    private volatile boolean isDisposed = false;
    // volatile so that every thread sees the current setup status
    private volatile boolean isSettingUp;


    /**
     * Construct a new helper.
     *
     * @param callbackListener the callback to notify when purchases are updated and when they are queried
     */
    public GoogleBillingHelper(BillingListener callbackListener) {
        super();
        cachedPurchases = new ArrayMap<>();
        this.callbackListener = callbackListener;
        // The client must exist before connect(), because connect() reads billingClient.isReady().
        billingClient = createBillingClient();
        isSettingUp = false;
        // Connecting here means SKU details and owned purchases start loading as soon as the
        // helper exists, with results arriving asynchronously.
        connect();
    }

    /**
     * Construct a new helper without receiving callbacks.
     */
    public GoogleBillingHelper() {
        this(null);
    }

    /**
     * Starts a connection unless one is in progress or ready, recreating the client after
     * dispose(). Unlike ensureConnection() it never blocks and has no operation to retry.
     */
    @Override
    public void connect() {
        // make sure that we aren't disposed, and if we are create a new billing client and go forward with connecting
        if (isSettingUp || billingClient.isReady()) {
            // already set up
            return;
        }

        if (isDisposed) {
            // need to recreate
            billingClient = createBillingClient();
            isDisposed = false;
        }

        // Set before startConnection() so a second connect() made before the callback returns
        // early.
        isSettingUp = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Both loads need a ready client, so they run only after setup succeeds; the
                    // purchase query later reports to callbackListener.
                    loadSkuDetailsAsync();
                    queryPurchasesAsync();
                } else {
                    KwadLogger.e("Failed to setup billing client: " + billingResult.getDebugMessage());
                }
                // Cleared on failure too, so a later connect() can try again.
                isSettingUp = false;
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag lets the next connect() or ensureConnection() start a new
                // connection.
                isSettingUp = false;
                if (callbackListener != null) {
                    callbackListener.onBillingActionFailure();
                }
            }
        });
    }

    @Override
    public void dispose() {
        billingClient.endConnection();
        // billingClient is left in place; the next connect() replaces it because this flag is set.
        isDisposed = true;
    }

    /**
     * If the client is not ready, ensureConnection() starts a connection and this method reruns
     * from the setup callback with the original SKU and listener. A missing SKU detail shows a
     * toast and requests details again. A failed launch notifies both listeners at once, and a
     * launched flow stores the temporary listener for onPurchasesUpdated().
     */
    @Override
    public void purchase(final Activity activity, String sku, final BillingListener tempPurchaseCallbackListener) {
        // A separate copy is needed because sku is reassigned below, and the lambda can only
        // capture an effectively final variable.
        final String requestedSku = sku;
        if (!ensureConnection(() -> purchase(activity, requestedSku, tempPurchaseCallbackListener))) {
            return;
        }
        if (KwadLogger.DEBUG_MODE) {
            // test mode, so randomize a test SKU
            switch (new Random().nextInt(4)) {
                case 0:
                    sku = "android.test.purchased";
                    KwadLogger.w("Changed SKU to android.test.purchased");
                    break;
                case 1:
                    sku = "android.test.canceled";
                    KwadLogger.w("Changed SKU to android.test.canceled");
                    break;
                case 2:
                    sku = "android.test.item_unavailable";
                    KwadLogger.w("Changed SKU to android.test.item_unavailable");
                    break;
                case 3:
                    // leave it alone
                    KwadLogger.i("Leaving SKU alone");
                    break;
            }
        }

        // look up the details for the SKU
        SkuDetails skuDetails;
        synchronized (currentSkuDetailsLock) {
            skuDetails = currentSkuDetails.get(sku);
        }
        if (skuDetails == null) {
            KwadLogger.e("Don't have sku details for sku: " + sku);
            // Refetches details so a later attempt can find them, but this attempt still ends
            // here. The toast tells missing network apart from other causes.
            loadSkuDetailsAsync();
            if (!Util.hasInternetConnection()) {
                Toast.makeText(App.getContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(App.getContext(), R.string.error_purchasing_item, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        BillingResult responseCode = billingClient.launchBillingFlow(activity, billingFlowParams);
        if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            KwadLogger.e("Error purchasing: " + responseCode.getDebugMessage());
            // notify both, since we won't even get a response now
            if (callbackListener != null) {
                callbackListener.onBillingActionFailure();
            }
            if (tempPurchaseCallbackListener != null) {
                tempPurchaseCallbackListener.onBillingActionFailure();
            }
        } else {
            // we'll get a response and notify in onPurchasesUpdated()
            this.tempPurchaseCallbackListener = tempPurchaseCallbackListener;
        }
    }

    /**
     * Callback for when the purchase is updated.
     *
     * @param billingResult The result of the transaction.
     * @param purchases     All of the updated purchases.
     * @see #cachedPurchases
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only OK with a non-null list counts as a new purchase. USER_CANCELED and every other
        // code, including OK with a null list, notify failure.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            // new purchase(s) were bought, figure out what they were
            processPurchases(purchases, false);
            if (callbackListener != null) {
                callbackListener.onBillingActionSuccess();
            }
            if (tempPurchaseCallbackListener != null) {
                tempPurchaseCallbackListener.onBillingActionSuccess();
                // Cleared after one result so a listener from an earlier purchase doesn't hear
                // later updates.
                tempPurchaseCallbackListener = null;
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (callbackListener != null) {
                callbackListener.onBillingActionFailure();
            }
            if (tempPurchaseCallbackListener != null) {
                tempPurchaseCallbackListener.onBillingActionFailure();
                tempPurchaseCallbackListener = null;
            }
        } else {
            if (callbackListener != null) {
                callbackListener.onBillingActionFailure();
            }
            if (tempPurchaseCallbackListener != null) {
                tempPurchaseCallbackListener.onBillingActionFailure();
                tempPurchaseCallbackListener = null;
            }
        }
    }

    /**
     * Returns false without querying when the client is not ready, starting a connection instead;
     * PurchaseStateAsyncTask retries on this return value. On true the result arrives later:
     * failure notifies callbackListener, while success runs processPurchases() as a restore and
     * then notifies.
     */
    @Override
    public boolean queryPurchasesAsync() {
        if (!billingClient.isReady()) {
            connect();
            return false;
        }
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, list) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                KwadLogger.e("Failed to query purchases: " + billingResult.getDebugMessage());
                if (callbackListener != null) {
                    callbackListener.onBillingActionFailure();
                }
                return;
            }
            // With isRestore true, a known SKU absent from this full owned list can have its
            // status revoked.
            processPurchases(list, true);
            if (callbackListener != null) {
                callbackListener.onBillingActionSuccess();
            }
        });
        return true;
    }

    private BillingClient createBillingClient() {
        // Registering this object as listener routes purchase-flow results to
        // onPurchasesUpdated().
        return BillingClient.newBuilder(App.getContext())
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Consumes a purchase token through the same connect-then-retry path as purchase(). A failure
     * notifies callbackListener only; success is just logged.
     */
    void consumePurchase(String purchaseToken) {
        if (!ensureConnection(() -> consumePurchase(purchaseToken))) {
            return;
        }
        KwadLogger.d("Attempting to consume " + purchaseToken);
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        billingClient.consumeAsync(consumeParams, (billingResult, s) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                KwadLogger.e("Failed to consume purchase: " + billingResult.getDebugMessage());
                if (callbackListener != null) {
                    callbackListener.onBillingActionFailure();
                }
            } else {
                KwadLogger.i("Successfully consumed " + purchaseToken);
            }
        });
    }

    /**
     * Accessor for async tasks to get the private list of cached purchases.
     *
     * @return {@link #cachedPurchases}
     */
    Collection<Purchase> getCachedPurchases() {
        // Returns the live values view of cachedPurchases, so later processPurchases() calls
        // change what the caller sees.
        return cachedPurchases.values();
    }

    /**
     * Returns true when the client can be used now. If a setup is already running, it blocks the
     * calling thread, polling every 500 ms until the client is ready. Otherwise it starts a
     * connection and returns false; on successful setup it loads details, queries purchases and
     * runs runnable to retry the caller's operation, and a failed setup drops that operation.
     */
    private boolean ensureConnection(final Runnable runnable) {
        if (billingClient.isReady()) {
            return true;
        } else if (isSettingUp) {
            while (!billingClient.isReady()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    KwadLogger.e("Failed to sleep waiting for client to be ready");
                }
            }
            return true;
        }

        isSettingUp = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    loadSkuDetailsAsync();
                    queryPurchasesAsync();
                    isSettingUp = false;
                    // run the original operation
                    runnable.run();
                } else {
                    KwadLogger.e("Failed to setup billing client: " + billingResult.getDebugMessage());
                    isSettingUp = false;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                isSettingUp = false;
                if (callbackListener != null) {
                    callbackListener.onBillingActionFailure();
                }
                KwadLogger.fail("Failed to setup billing helper again");
            }
        });
        return false;
    }

    /**
     * Requests details for the fixed list of sellable SKUs, plus the Play test SKUs in test mode.
     * Results land in currentSkuDetails through skuDetailsResponseListener, and purchase() can
     * only buy SKUs whose details arrived.
     */
    private void loadSkuDetailsAsync() {
        List<String> skuList = new ArrayList<>();
        skuList.add("chime_premium");
        skuList.add("chime_ad_free");
        skuList.add("chime_sync");
        skuList.add("chime_super_settings");
        skuList.add("chime_fake_super_settings");

        if (KwadLogger.TEST_MODE) {
            skuList.add("android.test.purchased");
            skuList.add("android.test.canceled");
            skuList.add("android.test.item_unavailable");
        }

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), skuDetailsResponseListener);
    }

    /**
     * For each SKU in each purchase, sets the matching App entitlement from whether the state is
     * PURCHASED. It then keeps and acknowledges PURCHASED purchases, and drops and consumes the
     * rest. Afterwards it schedules status jobs if anything is cached, else cancels them. Last, it
     * checks each SKU with cached details that no purchase mentioned: an active entitlement not
     * covered by special or premium status is logged, and revoked only when isRestore is true.
     */
    private void processPurchases(List<Purchase> purchases, boolean isRestore) {
        // make sure action is handled
        final AcknowledgePurchaseParams.Builder paramsBuilder = AcknowledgePurchaseParams.newBuilder();
        // Shared by every acknowledgement in this call, and each result notifies both listeners,
        // so one call can produce several callbacks.
        final AcknowledgePurchaseResponseListener listener = billingResult -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (callbackListener != null) {
                    callbackListener.onBillingActionSuccess();
                }
                if (tempPurchaseCallbackListener != null) {
                    tempPurchaseCallbackListener.onBillingActionSuccess();
                }
            } else {
                if (callbackListener != null) {
                    callbackListener.onBillingActionFailure();
                }
                if (tempPurchaseCallbackListener != null) {
                    tempPurchaseCallbackListener.onBillingActionFailure();
                }
            }
        };
        // keep track of the known skus that don't show up in any purchase
        final Set<String> allSkusRemoved;
        // Copied under the lock so the loops below work on a snapshot while detail callbacks may
        // still add entries.
        synchronized (currentSkuDetailsLock) {
            allSkusRemoved = new HashSet<>(currentSkuDetails.keySet());
        }

        for (Purchase purchase : purchases) {
            final List<String> skus = purchase.getSkus();
            for (int i = 0; i < skus.size(); i++) {
                final String sku = skus.get(i);
                // remove from the set, now we know what to do for what's been removed
                allSkusRemoved.remove(sku);
                // Any state other than PURCHASED, such as pending, counts as unverified. Example:
                // a pending chime_ad_free purchase calls App.onAdFreeVerified(false) and is
                // removed from cachedPurchases.
                final boolean verified = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
                switch (sku) {
                    case "chime_premium":
                        KwadLogger.d("premium purchase is: " + purchase.getPurchaseState());
                        App.onPremiumVerified(verified);
                        break;
                    case "chime_ad_free":
                        KwadLogger.d("ad free purchase is: " + purchase.getPurchaseState());
                        App.onAdFreeVerified(verified);
                        break;
                    case "chime_sync":
                        KwadLogger.d("cloud sync purchase is: " + purchase.getPurchaseState());
                        App.onCloudSyncVerified(verified);
                        break;
                    case "chime_super_settings":
                        KwadLogger.d("super settings purchase is: " + purchase.getPurchaseState());
                        App.onSuperSettingsVerified(verified);
                        break;
                    case "android.test.purchased":
                    case "android.test.canceled":
                    case "android.test.item_unavailable":
                        KwadLogger.d("Test SKU " + sku + " purchase is: " + purchase.getPurchaseState());
                        break;
                    default:
                        KwadLogger.fail("Unknown SKU: " + sku);
                }
                if (verified) {
                    // store the result
                    cachedPurchases.put(sku, purchase);
                    if (!purchase.isAcknowledged()) {
                        // Only unacknowledged purchases are sent, so restoring already
                        // acknowledged purchases triggers no listener calls from here.
                        billingClient.acknowledgePurchase(paramsBuilder.setPurchaseToken(purchase.getPurchaseToken()).build(), listener);
                    }
                } else {
                    cachedPurchases.remove(sku);
                    // don't need to preserve the consumables (canceled, etc.)
                    consumePurchase(purchase.getPurchaseToken());
                }
            }
        }
        KwadLogger.d("cachedPurchases.isEmpty()=" + cachedPurchases.isEmpty());
        // The jobs exist only while something is cached; an empty cache removes all three.
        if (!cachedPurchases.isEmpty()) {
            PurchaseStatusJobService.scheduleJob();
        } else {
            PurchaseStatusJobService.cancelJobs();
        }
        // check anything not reported in the list
        for (String sku : allSkusRemoved) {
            switch (sku) {
                case "chime_premium":
                    // premium was available but wasn't listed
                    if (App.isPremium() && !App.isSpecial()) {
                        KwadLogger.w("Premium purchased but not in purchase list");
                        if (isRestore) {
                            KwadLogger.w("Revoking status");
                            App.onPremiumVerified(false);
                        }
                    }
                    break;
                case "chime_ad_free":
                    // Ad-free is also implied by premium or special status, so only a standalone
                    // grant is checked; the two cases below follow the same rule.
                    if (App.isAdFree() && !App.isSpecial() && !App.isPremium()) {
                        KwadLogger.w("Ad free purchased but not in purchase list");
                        if (isRestore) {
                            KwadLogger.w("Revoking status");
                            App.onAdFreeVerified(false);
                        }
                    }
                    break;
                case "chime_sync":
                    if (App.hasCloudSyncUpgrade() && !App.isSpecial() && !App.isPremium()) {
                        KwadLogger.w("Cloud sync purchased but not in purchase list");
                        if (isRestore) {
                            KwadLogger.w("Revoking status");
                            App.onCloudSyncVerified(false);
                        }
                    }
                    break;
                case "chime_super_settings":
                    if (App.hasSuperSettingsUpgrade() && !App.isSpecial() && !App.isPremium()) {
                        KwadLogger.w("Super settings purchased but not in purchase list");
                        if (isRestore) {
                            KwadLogger.w("Revoking status");
                            App.onSuperSettingsVerified(false);
                        }
                    }
                    break;
                // Details are requested for this SKU but no entitlement is tied to it, so its
                // absence is ignored.
                case "chime_fake_super_settings":
                    break;
                case "android.test.purchased":
                case "android.test.canceled":
                case "android.test.item_unavailable":
                    // test SKUs grant nothing
                    break;
                default:
                    KwadLogger.fail("Unknown SKU: " + sku);
            }
        }
    }
}
