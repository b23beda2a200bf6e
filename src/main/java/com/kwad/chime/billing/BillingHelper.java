/*
 * Picks a billing backend by the app's installer and routes verified product ids to the matching
 * App callbacks. getInstance returns a Google or Amazon subclass, and BillingManager drives it
 * through connect, queryPurchasesAsync and dispose. The subclasses report each owned or cancelled
 * product through setHasUpgrade, which maps a SKU string to one App notification.
 */
package com.kwad.chime.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.kwad.chime.App;
import com.kwad.chime.billing.amazon.AmazonBillingHelper;
import com.kwad.chime.billing.google.GoogleBillingHelper;
import com.kwad.utils.KwadLogger;

@SuppressWarnings("WeakerAccess")
public abstract class BillingHelper {

    public static final String SKU_AD_FREE = "chime_ad_free";
    public static final String SKU_CLOUD_SYNC = "chime_sync";
    public static final String SKU_PREMIUM = "chime_premium";
    public static final String SKU_SUPER_SETTINGS = "chime_super_settings";
    public static final String SKU_FAKE_SUPER_SETTINGS = "chime_fake_super_settings";

    /**
     * Called on ON_START by BillingManager.
     */
    protected abstract void connect();

    /**
     * Called on ON_RESUME. Results arrive later through setHasUpgrade rather than through the
     * return value.
     */
    protected abstract boolean queryPurchasesAsync();

    protected abstract void dispose();

    /**
     * Backends that get results through an activity result can override this. The default claims
     * no result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public abstract void purchase(Activity activity, String sku, BillingListener listener);

    /**
     * App.DEBUG_INSTALLER_PACKAGE_NAME overrides the real installer when it is not null. A null
     * installer, an installer starting with "com.amazon", and "com.android.vending" each pick a
     * backend. Any other installer is reported through KwadLogger.fail and still gets the Google
     * backend, so a helper is always returned.
     */
    static BillingHelper getInstance(Context context) {
        final Context app_context = context.getApplicationContext();

        final String installerPackageName = App.DEBUG_INSTALLER_PACKAGE_NAME == null ?
            app_context.getPackageManager().getInstallerPackageName(app_context.getPackageName()) :
            App.DEBUG_INSTALLER_PACKAGE_NAME;

        if (installerPackageName == null) {
            KwadLogger.w("Got null installer package for billing");
            return new GoogleBillingHelper();
        }

        if (installerPackageName.startsWith("com.amazon")) {
            return new AmazonBillingHelper(app_context);
        }

        if ("com.android.vending".equals(installerPackageName)) {
            return new GoogleBillingHelper();
        }

        KwadLogger.fail("Didn't find a relevant store for billing. Installer=" + installerPackageName);

        return new GoogleBillingHelper();
    }

    /**
     * Turns one product id into one App verification call. The fake super-settings SKU only
     * reports when it is owned. The three android.test ids are logged only, and any other id is
     * reported as unknown without changing App state.
     */
    public static void setHasUpgrade(@NonNull String productId, boolean value) {
        switch (productId) {
            case SKU_AD_FREE:
                App.onAdFreeVerified(value);
                break;
            case SKU_CLOUD_SYNC:
                App.onCloudSyncVerified(value);
                break;
            case SKU_PREMIUM:
                App.onPremiumVerified(value);
                break;
            case SKU_SUPER_SETTINGS:
                App.onSuperSettingsVerified(value);
                break;
            case SKU_FAKE_SUPER_SETTINGS:
                if (value) {
                    KwadLogger.fail("user has fake super settings upgrade");
                }
                break;
            case "android.test.purchased":
            case "android.test.canceled":
            case "android.test.item_unavailable":
                KwadLogger.d("Test SKU " + productId + " has: " + value);
                break;
            default:
                KwadLogger.fail("unknown sku: " + productId);
                break;
        }
    }

    public interface BillingListener {
        void onBillingActionSuccess();
        void onBillingActionFailure();
    }
}
