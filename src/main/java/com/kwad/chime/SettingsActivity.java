/*
 * Hosts the settings screen. The layout supplies a SettingsFragment, and the activity acts as its
 * listener, passing purchase requests and activity results to the BillingHelper obtained in
 * onCreate. Each nested preference fragment loads one XML preference set: the paid set shows a
 * toast when its ad-free entry is clicked, and the other set turns the usage-data switch into the
 * analytics opt-out.
 */
package com.kwad.chime;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.kwad.chime.billing.BillingHelper;
import com.kwad.chime.billing.BillingManager;
import com.kwad.utils.Analytics;
import com.kwad.utils.KwadLogger;

public class SettingsActivity extends AppCompatActivity
        implements SettingsFragment.SettingsFragmentListener {

    private BillingHelper billingHelper;

    private SettingsFragment settingsFragment;

    /**
     * @return whether the provided Context has an extra-large screen.
     */
    private static boolean isXLargeTablet(Context context) {
        // Masks out the size bits of screenLayout and compares them with the extra-large size
        // class.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * @return whether the provided Context does not have an extra-large screen.
     */
    private static boolean isSimplePreferences(Context context) {
        return !isXLargeTablet(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        settingsFragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.frgmnt_settings);
        // The result and purchase callbacks use billingHelper, so they rely on onCreate having set
        // it.
        billingHelper = BillingManager.getBillingHelper();

        // The up arrow is enabled on both the platform and the support action bar, whichever of
        // them is present.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        KwadLogger.d("got onActivityResult in SettingsActivity");
        // Billing sees the result before the superclass handling runs.
        billingHelper.handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow simply closes this activity, returning to whatever opened it.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onUpgradeRequest(String sku, BillingHelper.BillingListener listener) {
        // Purchases start from this activity, which is passed to the billing helper along with the
        // fragment's listener.
        billingHelper.purchase(this, sku, listener);
    }

    @Override
    public boolean notifyBillingOfActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns the helper's answer on whether it handled the result.
        return billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * This fragment shows notification preferences only.
     */
    @SuppressWarnings("WeakerAccess")
    public static class NotificationPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notification);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class PaidPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_paid);

            findPreference(getString(R.string.pref_key_ad_free)).setOnPreferenceClickListener(preference ->
            {
                // Returning true after the toast marks the click as handled.
                Toast.makeText(App.getContext(), "clicked", Toast.LENGTH_LONG).show();
                return true;
            });
        }
    }

    /**
     * This fragment shows the other preferences, including the usage data opt-out.
     */
    @SuppressWarnings("WeakerAccess")
    public static class OtherPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_other);

            findPreference(getString(R.string.pref_key_send_usage_data)).setOnPreferenceChangeListener(
                    (preference, newValue) ->
                    {
                        // The preference holds whether to send usage data, so its negation is the
                        // opt-out; returning true lets the new value be saved.
                        Analytics.setAppOptOut(!((boolean) newValue));
                        return true;
                    });
        }
    }
}
