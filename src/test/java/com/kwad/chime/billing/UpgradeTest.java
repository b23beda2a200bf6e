/*
 * Runs the billing code with no store present. Purchases are pushed straight into
 * GoogleBillingHelper.onPurchasesUpdated, as the store would deliver them. The test then reads
 * back App's upgrade getters, the Settings summaries and the scheduled re-check jobs.
 * App.loadSavedUpgradeStatus is called by reflection to replay a restart against what
 * SharedPreferences holds. All tests share App's static upgrade state, so each block of assertions
 * depends on the deliveries made before it in the same test.
 */
package com.kwad.chime.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.kwad.chime.App;
import com.kwad.chime.R;
import com.kwad.chime.RescheduleAndActionTest;
import com.kwad.chime.SettingsActivity;
import com.kwad.chime.SettingsFragment;
import com.kwad.chime.Utils;
import com.kwad.chime.billing.google.GoogleBillingHelper;
import com.kwad.chime.billing.google.PurchaseStatusJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

/** Buying an upgrade, and the upgrade rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RescheduleAndActionTest.SharedNamespaceJobScheduler.class)
public class UpgradeTest {
    /**
     * One day in milliseconds, 86,400,000, used to build the stored confirmation times below.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Only the response code is set; every accepted delivery below reuses this result.
     */
    private static final BillingResult OK =
            BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

    /** A purchase as the store would hand it over: state 0 purchased, 4 pending. */
    static List<Purchase> purchase(String sku, int state) throws Exception {
        // The token is built from the SKU, so each SKU gets its own token. For example,
        // purchase("x", 4) yields productId "x", purchaseToken "token-x" and purchaseState 4.
        return Collections.singletonList(new Purchase("{\"orderId\":\"GPA.0\",\"packageName\":\"com.kwad.chime\","
                + "\"productId\":\"" + sku + "\",\"purchaseTime\":1,\"purchaseState\":" + state
                + ",\"purchaseToken\":\"token-" + sku + "\",\"acknowledged\":true}", "signature"));
    }

    @Test
    public void buyPremiumFromSettingsGrantOnlyByTestPurchaseAndRecheck() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<SettingsActivity> controller = com.kwad.chime.SettingsJobTest.openSettingsFromHome();
        // ProcessLifecycleOwner handed BillingManager its start; no installer means Google.
        BillingHelper helper = BillingManager.getBillingHelper();
        assertTrue(helper instanceof GoogleBillingHelper);
        SettingsFragment f = com.kwad.chime.SettingsJobTest.fragment(controller.get());
        Preference premium = f.findPreference(app.getString(R.string.pref_key_premium));
        Preference superSettings = f.findPreference(app.getString(R.string.pref_key_super_settings));
        // Before any purchase, the summary invites a purchase.
        assertEquals(app.getString(R.string.click_to_purchase_upgrade), premium.getSummary());

        // The real billing library finds no store here: the attempt fails and nothing is owned.
        com.kwad.chime.SettingsJobTest.click(f, premium);
        // The assertion fails if any one of the four getters is true, so the failed attempt must
        // leave every upgrade off.
        assertFalse(App.isPremium() || App.isAdFree() || App.hasSuperSettingsUpgrade() || App.hasCloudSyncUpgrade());
        // The failed attempt leaves the preference clickable.
        assertTrue(premium.isEnabled());

        // The test's own purchase, delivered as the store delivers it.
        ((GoogleBillingHelper) helper).onPurchasesUpdated(OK, purchase(BillingHelper.SKU_PREMIUM, 0));
        // One premium SKU turns on all four getters at once.
        assertTrue(App.isPremium() && App.isAdFree() && App.hasSuperSettingsUpgrade() && App.hasCloudSyncUpgrade());
        // The summaries are read only after a pause and resume cycle, which lets the fragment show
        // the new state.
        controller.pause().resume();
        assertEquals(app.getString(R.string.upgrade_acquired), premium.getSummary());
        assertEquals(app.getString(R.string.upgrade_acquired), superSettings.getSummary());
        assertFalse(premium.isEnabled());
        // This preference is checked only here, with premium held.
        assertTrue(f.findPreference("pref_use_system_volume").isEnabled());

        // An owned purchase schedules the re-check; run with no store, it finds nothing owned and
        // drops its jobs.
        JobScheduler jobs = Utils.getNamespacedJobScheduler(app);
        // Job ids 1, 2 and 3 all exist after an owned purchase. Only 1 and 3 are checked again
        // after the run below.
        assertNotNull(jobs.getPendingJob(1));
        assertNotNull(jobs.getPendingJob(2));
        assertNotNull(jobs.getPendingJob(3));
        PurchaseStatusJobService service = Robolectric.buildService(PurchaseStatusJobService.class).create().get();
        // A true return means the job keeps working after onStartJob returns, so the test must
        // wait for it below.
        assertTrue(service.onStartJob(null));
        // Polls up to 100 times, 200 ms apart (about 20 seconds), running main-looper callbacks
        // each time. It stops early once job 1 is gone.
        for (int i = 0; i < 100 && jobs.getPendingJob(1) != null; i++) {
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();
        }
        assertNull(jobs.getPendingJob(1));
        assertNull(jobs.getPendingJob(3));

        // The store reporting the purchase as pending revokes it.
        ((GoogleBillingHelper) helper).onPurchasesUpdated(OK, purchase(BillingHelper.SKU_PREMIUM, 4));
        // Cloud sync is not checked after the revoke.
        assertFalse(App.isPremium() || App.isAdFree() || App.hasSuperSettingsUpgrade());
        controller.pause().resume();
        // After the revoke, the summary is back to its pre-purchase text.
        assertEquals(app.getString(R.string.click_to_purchase_upgrade), premium.getSummary());
    }

    /** The Amazon SDK jar carries no JVM stack maps: Robolectric rewrites (instruments) it. */
    @Test
    @Config(instrumentedPackages = "com.amazon")
    public void installerPicksTheStore() {
        Context app = RuntimeEnvironment.getApplication();
        // With no installer recorded, the Google helper is chosen.
        assertTrue(BillingHelper.getInstance(app) instanceof GoogleBillingHelper);
        app.getPackageManager().setInstallerPackageName("com.kwad.chime", "com.android.vending");
        assertTrue(BillingHelper.getInstance(app) instanceof GoogleBillingHelper);
        // Neither the Play Store package nor an unrelated installer changes the choice. Only
        // com.amazon.venezia selects Amazon, below.
        app.getPackageManager().setInstallerPackageName("com.kwad.chime", "org.example.sideloader");
        assertTrue(BillingHelper.getInstance(app) instanceof GoogleBillingHelper);
        app.getPackageManager().setInstallerPackageName("com.kwad.chime", "com.amazon.venezia");
        BillingHelper amazon = BillingHelper.getInstance(app);
        assertTrue(amazon instanceof com.kwad.chime.billing.amazon.AmazonBillingHelper);
        // With no Amazon store here the request goes unanswered and nothing is owned.
        amazon.purchase(Robolectric.buildActivity(android.app.Activity.class).setup().get(), BillingHelper.SKU_PREMIUM, null);
        // Runs any callbacks the request posted before checking that nothing was granted.
        ShadowLooper.idleMainLooper();
        assertFalse(App.isPremium());
    }

    @Test
    public void unknownAndTestSkusGrantNothingAndEachSkuGrantsItsOwn() throws Exception {
        GoogleBillingHelper google = (GoogleBillingHelper) BillingManager.getBillingHelper();
        // Each SKU is first marked owned with setHasUpgrade and then delivered as purchased. None
        // may turn any upgrade on, so neither route grants anything for these SKUs.
        for (String sku : new String[]{BillingHelper.SKU_FAKE_SUPER_SETTINGS, "android.test.purchased", "chime_everything"}) {
            BillingHelper.setHasUpgrade(sku, true);
            google.onPurchasesUpdated(OK, purchase(sku, 0));
            assertFalse(sku, App.isPremium() || App.isAdFree() || App.hasSuperSettingsUpgrade() || App.hasCloudSyncUpgrade());
        }
        // A failed or cancelled update grants nothing either.
        google.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(),
                purchase(BillingHelper.SKU_PREMIUM, 0));
        assertFalse(App.isPremium());

        // The ad-free SKU grants ad-free only, without premium or the other upgrades.
        google.onPurchasesUpdated(OK, purchase(BillingHelper.SKU_AD_FREE, 0));
        assertTrue(App.isAdFree());
        assertFalse(App.hasSuperSettingsUpgrade() || App.hasCloudSyncUpgrade() || App.isPremium());
        google.onPurchasesUpdated(OK, purchase(BillingHelper.SKU_SUPER_SETTINGS, 0));
        assertTrue(App.hasSuperSettingsUpgrade());
        assertFalse(App.hasCloudSyncUpgrade());
        // Unlike the SKUs in the loop, setHasUpgrade on the cloud-sync SKU does turn its getter
        // on, with no purchase delivered.
        BillingHelper.setHasUpgrade(BillingHelper.SKU_CLOUD_SYNC, true);
        assertTrue(App.hasCloudSyncUpgrade());
        assertFalse(App.isPremium());
    }

    /** What App.onCreate reads at a restart. */
    private static void restart() {
        // Calls the private method by name, so renaming loadSavedUpgradeStatus breaks this helper
        // at run time.
        ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getApplication(), "loadSavedUpgradeStatus");
    }

    @Test
    public void confirmationWindowBufferAndOldKeys() {
        SharedPreferences prefs = App.getPrefs();
        long now = System.currentTimeMillis();
        // 31 days back to 15 minutes ahead is honoured; outside that, or nothing stored, is not.
        long[][] windows = {{now - 30 * DAY, 1}, {now - 32 * DAY, 0}, {now + 10 * 60 * 1000L, 1},
                {now + 20 * 60 * 1000L, 0}, {0L, 0}};
        for (long[] w : windows) {
            prefs.edit().putLong("premium_confirmation_time", w[0]).commit();
            restart();
            // The failure message is the offset from now in milliseconds. For example,
            // "-2764800000" is the 32-days-back case (32 × 86,400,000).
            assertEquals(String.valueOf(w[0] - now), w[1] == 1, App.isPremium());
        }
        // A missing key must behave like the 0 case and grant nothing.
        prefs.edit().remove("premium_confirmation_time").commit();
        restart();
        assertFalse(App.isPremium());

        // Old boolean keys: a stored true becomes a fresh confirmation, a stored false grants
        // nothing; both keys are dropped.
        prefs.edit().putBoolean("super_settings_status", true).putBoolean("ad_free_status", false)
                .putBoolean("cloud_sync_status", false).putBoolean("premium_status", false).commit();
        restart();
        assertTrue(App.hasSuperSettingsUpgrade());
        assertFalse(App.isAdFree() || App.hasCloudSyncUpgrade() || App.isPremium());
        // Only the two keys from the assertion are checked for removal; the cloud-sync and premium
        // keys are not checked.
        assertFalse(prefs.contains("super_settings_status") || prefs.contains("ad_free_status"));
        // The migrated time is stamped during the restart, so it is at least the "now" taken
        // before it.
        assertTrue(prefs.getLong("super_settings_confirmation_time", 0L) >= now);
        // The second restart has only the new long key to read, and it still grants.
        restart();
        assertTrue(App.hasSuperSettingsUpgrade());
        assertFalse(App.isAdFree());
    }
}
