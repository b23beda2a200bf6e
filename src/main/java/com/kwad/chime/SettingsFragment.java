/*
 * Shows the app's settings screen, built from an XML preference resource, with a notification
 * section and a paid-features section. Both sections are set up in onCreate and again on every
 * onResume, so summaries, enabled states and listeners follow the current upgrade and sign-in
 * state. Purchases go to the host activity through the SettingsFragmentListener taken in onAttach,
 * and each billing callback re-runs the section setup to show the result. A shared-preferences
 * listener, live from onCreate to onDestroy, starts sync work when the cloud sync toggle changes.
 * A Firebase auth listener, live from onStart to onStop, refreshes the cloud sync summary when
 * sign-in status flips, and permission results re-derive the ringtone summary.
 */
package com.kwad.chime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.kwad.chime.billing.BillingHelper;
import com.kwad.utils.Analytics;
import com.kwad.utils.KwadLogger;

/**
 * Implements Utils.PermissionHandler so this fragment can be passed to
 * Utils.maybeRequestExternalStoragePermission. The host activity must implement
 * SettingsFragmentListener, or onAttach throws.
 */
public class SettingsFragment extends PreferenceFragment implements Utils.PermissionHandler {

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static final Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = (preference, value) -> {
        // Shared by every preference bound through bindPreferenceSummaryToValue, so it keeps no
        // per-preference state and reads everything from the preference passed in.
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            // Maps the stored value to its position in the entry values. For example, value "2"
            // with entry values ["1","2"] gives index 1 and shows the second entry label; a value
            // not in the list gives -1 and clears the summary.
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(
                    index >= 0
                            ? listPreference.getEntries()[index]
                            : null);

        } else {
            // For all other preferences, set the summary to the value's
            // simple string representation.
            preference.setSummary(stringValue);
        }
        // Returning true lets the preference save the new value; the listener only updates display
        // text and never vetoes a change.
        return true;
    };

    /**
     * Tracks sign-in transitions so the cloud sync summary is rebuilt only when the state actually
     * changes, not on every auth event.
     */
    private final FirebaseAuth.AuthStateListener syncStatusUpdater = new FirebaseAuth.AuthStateListener() {

        // Initialised when the fragment object is constructed, so the first comparison is against
        // the state at construction, not at registration.
        private boolean wasSignedIn = FirebaseDBHelper.isSignedIn();

        @Override
        public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
            KwadLogger.d("SettingsFragment AuthStateListener fired");
            // Firebase also calls the listener right after registration and on token events that
            // leave the sign-in state as it was; this comparison turns those calls into no-ops.
            // For example, false then a sign-in gives true, so the stored value updates and the
            // summary refreshes once.
            if (wasSignedIn != FirebaseDBHelper.isSignedIn()) {
                wasSignedIn = FirebaseDBHelper.isSignedIn();
                setCloudSyncStatus();
            }
        }
    };
    /**
     * Set in onAttach and used by every upgrade click and by onActivityResult; it is null until
     * the fragment is attached.
     */
    private SettingsFragmentListener notifier;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, so an
     * unreferenced lambda could be collected and stop firing. It reacts only to the cloud sync
     * enabled key, and only when App.canCloudSync() allows it.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener spChanged = (sharedPreferences, key) -> {
        if (getString(R.string.pref_key_cloud_sync_enabled).equals(key) && App.canCloudSync()) {
            FirebaseDBHelper.handleChimeUpdates();
            Utils.initiateBackendTransfer(App.getContext());
        }
    };

    /**
     * Contract for the host activity. notifyBillingOfActivityResult returns true when billing
     * consumed the result, and onUpgradeRequest starts a purchase for the given SKU string and
     * reports back through the listener.
     */
    public interface SettingsFragmentListener {
        boolean notifyBillingOfActivityResult(int requestCode, int resultCode, Intent data);

        void onUpgradeRequest(String skuToUpgradeTo, BillingHelper.BillingListener billingListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the setup calls, because they look up preferences with findPreference
        // and would get null from an empty screen.
        addPreferencesFromResource(R.xml.preferences);
        setupNotificationSection();
        setupPaidFeaturesSection();
        // Registered on the app-wide default preferences and paired with the unregister in
        // onDestroy, so it outlives onStop/onStart cycles.
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).registerOnSharedPreferenceChangeListener(spChanged);
        findPreference(getString(R.string.pref_key_send_usage_data)).setOnPreferenceChangeListener((preference, newValue) -> {
            // The checkbox means consent, so its new value is negated before being passed as the
            // opt-out flag.
            Analytics.setAppOptOut(!(boolean) newValue);
            return true;
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so auth changes are only reflected while the screen
        // is started.
        FirebaseAuth.getInstance().addAuthStateListener(syncStatusUpdater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-running setup picks up changes made while away, such as a purchase or a sign-in in
        // the account picker. Each run replaces the preference listeners rather than adding to
        // them.
        setupNotificationSection();
        setupPaidFeaturesSection();
    }

    @Override
    public void onStop() {
        FirebaseAuth.getInstance().removeAuthStateListener(syncStatusUpdater);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).unregisterOnSharedPreferenceChangeListener(spChanged);
        super.onDestroy();
    }

    /**
     * Only suitable for preferences stored as strings, since the current value is read with
     * getString and a missing value reads as an empty string.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    @SuppressWarnings("deprecation")
    private void setupNotificationSection() {
        // These preferences are found by literal keys rather than string resources, so the keys
        // must match the ones in R.xml.preferences exactly.
        Preference ringtone = findPreference("pref_notifications_ringtone");
        CheckBoxPreference useSystemVolume = (CheckBoxPreference) findPreference("pref_use_system_volume");
        EditTextPreference customVolumePercentage = (EditTextPreference) findPreference("pref_custom_volume_percentage");
        Preference skipOption = findPreference("pref_notifications_skip_option");

        // Handles three cases for a ringtone value. Empty means silent and disables both volume
        // controls because nothing will play. A URI that RingtoneManager cannot resolve clears the
        // summary and leaves the controls as they are. A resolved ringtone enables the controls
        // only with the super settings upgrade.
        Preference.OnPreferenceChangeListener ringtoneLis = (pref, val) -> {
            String ringtoneStr = val.toString();
            if (TextUtils.isEmpty(ringtoneStr)) {
                pref.setSummary(R.string.silent);
                useSystemVolume.setEnabled(false);
                customVolumePercentage.setEnabled(false);
            } else {
                Uri ringtoneUri = Uri.parse(ringtoneStr);
                Ringtone resolvedRingtone = RingtoneManager.getRingtone(pref.getContext(), ringtoneUri);
                if (resolvedRingtone == null) {
                    pref.setSummary(null);
                } else {
                    useSystemVolume.setEnabled(App.hasSuperSettingsUpgrade());
                    customVolumePercentage.setEnabled(App.hasSuperSettingsUpgrade());
                    try {
                        // Permission is requested before the title is read, because reading a
                        // stored ringtone's title can throw the SecurityException handled below.
                        Utils.maybeRequestExternalStoragePermission(SettingsFragment.this, true);
                        if (Utils.maybeShowRingtoneUnusableDialog(pref.getContext(), null, ringtoneUri, null)) {
                            // Returning false rejects the new ringtone, so the previously saved
                            // one stays in effect when the helper reports the new one unusable.
                            return false;
                        }
                        pref.setSummary(resolvedRingtone.getTitle(pref.getContext()));
                    } catch (SecurityException se) {
                        KwadLogger.logException(se);
                        // Records in App's preferences that storage permission is needed, then
                        // asks again. Returning false keeps the old value until permission is
                        // granted.
                        App.getPrefs().edit().putBoolean("read_external_storage_permission_required", true).apply();
                        Utils.maybeRequestExternalStoragePermission(SettingsFragment.this, true);
                        return false;
                    }
                }
            }
            return true;
        };
        ringtone.setOnPreferenceChangeListener(ringtoneLis);
        // Runs the listener once with the stored value so the summary and enabled states are right
        // on entry. Its boolean result is ignored here because nothing is being changed.
        ringtoneLis.onPreferenceChange(ringtone,
                PreferenceManager.getDefaultSharedPreferences(ringtone.getContext())
                        .getString(ringtone.getKey(), ""));

        useSystemVolume.setEnabled(App.hasSuperSettingsUpgrade());
        // The custom percentage is editable only with the upgrade and while the system volume is
        // not used. For example, with the upgrade and system volume checked, it stays disabled.
        customVolumePercentage.setEnabled(App.hasSuperSettingsUpgrade() && !useSystemVolume.isChecked());
        useSystemVolume.setOnPreferenceChangeListener((pref, val) -> {
            // Checking system volume disables the custom percentage and unchecking re-enables it.
            // The upgrade isn't rechecked here because without it this checkbox is itself
            // disabled.
            customVolumePercentage.setEnabled(!(boolean) val);
            return true;
        });

        // Accepts whole numbers from 5 to 100 inclusive. For example, "50" saves and shows "50%",
        // while "3" or "150" return false and keep the old value. Non-numeric text is logged as a
        // failure and also rejected.
        customVolumePercentage.setOnPreferenceChangeListener((pref, val) -> {
            final int newVolumePercent;
            try {
                newVolumePercent = Integer.parseInt((String) val);
            } catch (NumberFormatException nfe) {
                KwadLogger.fail("Invalid custom volume percentage: " + val, nfe);
                return false;
            }
            if (newVolumePercent <= 100 && newVolumePercent >= 5) {
                pref.setSummary(getString(R.string.pref_custom_volume_percentage_desc_detailed, newVolumePercent + "%"));
                return true;
            }
            return false;
        });

        if (App.hasSuperSettingsUpgrade()) {
            useSystemVolume.setSummary(R.string.pref_use_system_volume_desc);
            customVolumePercentage.setSummary(getString(R.string.pref_custom_volume_percentage_desc_detailed, customVolumePercentage.getText() + "%"));
            // set skip option summary
            int skipOptValue = PreferenceManager.getDefaultSharedPreferences(ringtone.getContext()).getInt(skipOption.getKey(), Chime.SKIP_NEXT);
            String skipOptSummary;
            switch (skipOptValue) {
                case Chime.SKIP_NEXT:
                    skipOptSummary = getString(R.string.skip_next);
                    break;
                case Chime.SKIP_REST_OF_DAY:
                    skipOptSummary = getString(R.string.skip_for_rest_of_day);
                    break;
                default:
                    KwadLogger.fail("Invalid saved skip option: " + skipOptValue);
                    skipOptSummary = getString(R.string.skip_next);
            }
            skipOption.setSummary(getString(R.string.pref_notification_skip_option_desc, skipOptSummary));
        } else {
            useSystemVolume.setSummary(R.string.upgrade_required_advanced_settings);
            customVolumePercentage.setSummary(R.string.upgrade_required_advanced_settings);
            skipOption.setSummary(R.string.upgrade_required_advanced_settings);
        }
        findPreference(getString(R.string.pref_key_notifications_show)).setSummary(R.string.pref_show_notification_desc);
        // Without the upgrade the click listener below is still set, but a disabled preference
        // receives no clicks, so the dialog cannot open.
        skipOption.setEnabled(App.hasSuperSettingsUpgrade());
        skipOption.setOnPreferenceClickListener(pref -> {
            KwadLogger.i("clicked skip option pref");
            // The dialog layout is inflated without a parent because AlertDialog attaches it
            // through setView.
            View skipOptView = getActivity().getLayoutInflater().inflate(R.layout.chime_skip_dialog, null);
            Spinner spinner = skipOptView.findViewById(R.id.spnr_skip_options);
            ArrayAdapter<CharSequence> skipSpinnerAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.notification_skip_options, android.R.layout.simple_spinner_item);
            skipSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(skipSpinnerAdapter);

            // set default selection
            int currentOpt = PreferenceManager.getDefaultSharedPreferences(ringtone.getContext()).getInt(skipOption.getKey(), Chime.SKIP_NEXT);
            switch (currentOpt) {
                case Chime.SKIP_NEXT:
                    spinner.setSelection(0);
                    break;
                case Chime.SKIP_REST_OF_DAY:
                    spinner.setSelection(1);
                    break;
                default:
                    KwadLogger.fail("Invalid saved skip option: " + currentOpt);
                    spinner.setSelection(0);
            }
            // The dialog layout also holds skip-next-n and skip-until sections, which this screen
            // hides so only the two spinner choices apply.
            skipOptView.findViewById(R.id.lyt_skip_next_n).setVisibility(View.GONE);
            skipOptView.findViewById(R.id.lyt_skip_until).setVisibility(View.GONE);

            new AlertDialog.Builder(getActivity())
                    .setView(skipOptView)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // Stays null for an unexpected position, so the summary is left untouched
                        // when nothing was saved.
                        String skipOptSummary = null;
                        // handle selection
                        switch (spinner.getSelectedItemPosition()) {
                            case 0: // skip next
                                // apply writes asynchronously, but the in-memory value is updated
                                // at once, so later reads in this screen see it.
                                PreferenceManager.getDefaultSharedPreferences(ringtone.getContext()).edit().putInt(skipOption.getKey(), Chime.SKIP_NEXT).apply();
                                skipOptSummary = getString(R.string.skip_next);
                                break;
                            case 1: // skip rest of day
                                PreferenceManager.getDefaultSharedPreferences(ringtone.getContext()).edit().putInt(skipOption.getKey(), Chime.SKIP_REST_OF_DAY).apply();
                                skipOptSummary = getString(R.string.skip_for_rest_of_day);
                                break;
                            default: KwadLogger.fail("Unknown skip option");
                        }
                        if (skipOptSummary != null) {
                            skipOption.setSummary(getString(R.string.pref_notification_skip_option_desc, skipOptSummary));
                        }
                    }).show();
            return true;
        });
    }

    /**
     * Sets up three upgrades (premium, ad free, super settings) the same way. An owned upgrade is
     * disabled with a summary giving the reason; otherwise it is enabled and a click asks the host
     * to buy its SKU. Both billing callbacks re-run this method so the result shows. It then sets
     * up cloud sync.
     */
    public void setupPaidFeaturesSection() {
        Preference premium = findPreference(getString(R.string.pref_key_premium));
        if (App.isPremium()) {
            if (App.VipStatusIsReason()) {
                premium.setSummary(R.string.you_are_special);
            } else {
                premium.setSummary(R.string.upgrade_acquired);
            }
            premium.setEnabled(false);
        } else {
            premium.setEnabled(true);
            premium.setOnPreferenceClickListener(preference -> {
                KwadLogger.i("clicked premium");
                // On success, premium also re-runs the notification setup, whose enabled states
                // depend on App.hasSuperSettingsUpgrade(), and opens the account picker.
                notifier.onUpgradeRequest("chime_premium", new BillingHelper.BillingListener() {
                    @Override
                    public void onBillingActionSuccess() {
                        setupPaidFeaturesSection();
                        setupNotificationSection();
                        openAccountPicker();
                    }

                    @Override
                    public void onBillingActionFailure() {
                        setupPaidFeaturesSection();
                    }
                });
                return true;
            });
            premium.setSummary(getString(R.string.click_to_purchase_upgrade));
        }

        Preference adFree = findPreference(getString(R.string.pref_key_ad_free));
        if (App.isAdFree()) {
            // Ad free has three summary cases, and App.VipManagerIsReason() is checked before
            // App.VipStatusIsReason().
            if (App.VipManagerIsReason()) {
                adFree.setSummary(R.string.upgrade_acquired_vip_manager);
            } else if (App.VipStatusIsReason()) {
                adFree.setSummary(R.string.you_are_special);
            } else {
                adFree.setSummary(R.string.upgrade_acquired);
            }
            adFree.setEnabled(false);
        } else {
            adFree.setEnabled(true);
            adFree.setOnPreferenceClickListener(preference -> {
                KwadLogger.i("clicked ad free");
                notifier.onUpgradeRequest("chime_ad_free", new BillingHelper.BillingListener() {
                    @Override
                    public void onBillingActionSuccess() {
                        setupPaidFeaturesSection();
                    }

                    @Override
                    public void onBillingActionFailure() {
                        setupPaidFeaturesSection();
                    }
                });
                return true;
            });
            adFree.setSummary(getString(R.string.click_to_purchase_upgrade));
        }

        Preference superSettings = findPreference(getString(R.string.pref_key_super_settings));
        if (App.hasSuperSettingsUpgrade()) {
            if (App.VipStatusIsReason()) {
                superSettings.setSummary(R.string.you_are_special);
            } else {
                superSettings.setSummary(R.string.upgrade_acquired);
            }
            superSettings.setEnabled(false);
        } else {
            superSettings.setEnabled(true);
            superSettings.setOnPreferenceClickListener(preference -> {
                KwadLogger.i("clicked super settings");
                notifier.onUpgradeRequest("chime_super_settings", new BillingHelper.BillingListener() {
                    @Override
                    public void onBillingActionSuccess() {
                        setupPaidFeaturesSection();
                        setupNotificationSection();
                    }

                    @Override
                    public void onBillingActionFailure() {
                        setupPaidFeaturesSection();
                    }
                });
                return true;
            });
            superSettings.setSummary(getString(R.string.click_to_purchase_upgrade));
        }

        // disable if we previously allowed cloud sync but downgraded later
        CheckBoxPreference cloudSyncEnabled = (CheckBoxPreference) findPreference(getString(R.string.pref_key_cloud_sync_enabled));

        // Clears the toggle if the cloud sync upgrade is missing, for example checked with no
        // upgrade becomes unchecked. That writes the preference, which notifies spChanged when the
        // value changes.
        cloudSyncEnabled.setChecked(cloudSyncEnabled.isChecked() && App.hasCloudSyncUpgrade());
        Preference cloudSync = findPreference(getString(R.string.pref_key_cloud_sync));

        if (App.hasCloudSyncUpgrade()) {

            // The email is captured once per setup run, and the listeners below use that captured
            // value; the cloud sync click handler and onResume re-run setup to refresh it.
            FirebaseUser curSignedInUser = FirebaseAuth.getInstance().getCurrentUser();
            final String syncAccountEmail;
            if (curSignedInUser != null) {
                syncAccountEmail = curSignedInUser.getEmail();
            } else {
                syncAccountEmail = null;
            }
            // Three outcomes: sync off gives the off text; sync on with no signed-in user gives a
            // sign-in prompt; sync on with a user shows the account email.
            String cloudSyncSummary = PreferenceManager.getDefaultSharedPreferences(App.getContext()).getBoolean(getString(R.string.pref_key_cloud_sync_enabled), false) ?
                    ((syncAccountEmail == null) ?
                            getString(R.string.sign_in_for_cloud_sync) : getString(R.string.sync_account, syncAccountEmail)) :
                    getString(R.string.pref_summary_cloud_sync_enabled_off);

            cloudSyncEnabled.setOnPreferenceChangeListener((preference, newValue) -> {
                String cloudSyncSummaryOnPrefChange;
                // Enabling with no signed-in user opens the account picker. goOnline and goOffline
                // connect or disconnect the Firebase Realtime Database client to match the toggle.
                if ((boolean) newValue) {
                    if (syncAccountEmail == null) {
                        openAccountPicker();
                        cloudSyncSummaryOnPrefChange = getString(R.string.choose_account);
                    } else {
                        cloudSyncSummaryOnPrefChange = getString(R.string.sync_account, syncAccountEmail);
                    }
                    FirebaseDatabase.getInstance().goOnline();
                } else {
                    cloudSyncSummaryOnPrefChange = getString(R.string.pref_summary_cloud_sync_enabled_off);
                    FirebaseDatabase.getInstance().goOffline();
                }
                cloudSync.setSummary(cloudSyncSummaryOnPrefChange);
                return true;
            });
            cloudSyncEnabled.setSummaryOff(R.string.pref_summary_cloud_sync_enabled_off);
            cloudSyncEnabled.setSummaryOn(R.string.pref_summary_cloud_sync_enabled_on);
            cloudSync.setSummary(cloudSyncSummary);
            // Setup is re-run before the picker opens so the summary reflects the latest user.
            cloudSync.setOnPreferenceClickListener(preference -> {
                KwadLogger.i("clicked cloud sync");
                setupPaidFeaturesSection();
                openAccountPicker();
                return true;
            });
        } else {
            cloudSyncEnabled.setChecked(false);
            // Without the upgrade, toggling starts a purchase of the sync SKU. Success re-runs
            // setup and opens the account picker. Failure re-runs setup, which unchecks the toggle
            // again because the upgrade is still missing.
            cloudSyncEnabled.setOnPreferenceChangeListener((preference, newValue) -> {
                KwadLogger.i("clicked cloud sync");
                notifier.onUpgradeRequest("chime_sync", new BillingHelper.BillingListener() {
                    @Override
                    public void onBillingActionSuccess() {
                        setupPaidFeaturesSection();
                        openAccountPicker();
                    }

                    @Override
                    public void onBillingActionFailure() {
                        setupPaidFeaturesSection();
                    }
                });
                return true;
            });
            cloudSyncEnabled.setSummary(getString(R.string.click_to_purchase_upgrade));
            cloudSync.setSummary(getString(R.string.upgrade_required));
        }
    }

    /**
     * Called from the auth listener. It rebuilds only the cloud sync summary and click handler,
     * using the same three summary cases as the setup. It also starts chime updates when a user is
     * signed in and App.canCloudSync() allows it.
     */
    private void setCloudSyncStatus() {
        Preference cloudSync = findPreference(getString(R.string.pref_key_cloud_sync));

        if (!App.hasCloudSyncUpgrade()) {
            cloudSync.setSummary(getString(R.string.upgrade_required));
        } else {
            String cloudSyncSummary;
            if (PreferenceManager.getDefaultSharedPreferences(App.getContext()).getBoolean(getString(R.string.pref_key_cloud_sync_enabled), false)) {
                FirebaseUser curSignedInUser = FirebaseAuth.getInstance().getCurrentUser();
                if (curSignedInUser != null) {
                    cloudSyncSummary = getString(R.string.sync_account, curSignedInUser.getEmail());
                    if (App.canCloudSync()) {
                        FirebaseDBHelper.handleChimeUpdates();
                    }
                } else {
                    cloudSyncSummary = getString(R.string.sign_in_for_cloud_sync);
                }
            } else {
                cloudSyncSummary = getString(R.string.pref_summary_cloud_sync_enabled_off);
            }
            cloudSync.setSummary(cloudSyncSummary);
            cloudSync.setOnPreferenceClickListener(preference -> {
                KwadLogger.i("clicked cloud sync");
                setupPaidFeaturesSection();
                openAccountPicker();
                return true;
            });
        }
    }

    private void openAccountPicker() {
        // Needs the fragment to be attached, since the intent is built from getActivity().
        Intent startAccountSelectorIntent = new Intent(getActivity(), AccountSelectorActivity.class);
        startActivity(startAccountSelectorIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // request code used for the storage / media audio permission request
        if (requestCode == App.REQUEST_CODE_PERMISSION_REQUEST) {
            String permission;
            // Before API 33 (TIRAMISU) the ringtone needs READ_EXTERNAL_STORAGE; from API 33 audio
            // files need READ_MEDIA_AUDIO, so the result is matched against the one that was
            // requested.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                permission = android.Manifest.permission.READ_EXTERNAL_STORAGE;
            } else {
                permission = android.Manifest.permission.READ_MEDIA_AUDIO;
            }
            for (int i = 0; i < permissions.length; i++) {
                String p = permissions[i];
                if (permission.equals(p)) {
                    // When granted, the ringtone summary is recomputed like the change listener
                    // does, but without the unusable-ringtone dialog and without touching the
                    // volume controls.
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Preference ringtone = findPreference("pref_notifications_ringtone");
                        String ringtoneStr = PreferenceManager.getDefaultSharedPreferences(ringtone.getContext()).getString(ringtone.getKey(), "");
                        if (TextUtils.isEmpty(ringtoneStr)) {
                            ringtone.setSummary(R.string.silent);
                        } else {
                            Uri ringtoneUri = Uri.parse(ringtoneStr);
                            Ringtone resolvedRingtone = RingtoneManager.getRingtone(ringtone.getContext(), ringtoneUri);
                            if (resolvedRingtone == null) {
                                ringtone.setSummary(null);
                            } else {
                                try {
                                    Utils.maybeRequestExternalStoragePermission(SettingsFragment.this, false);
                                    ringtone.setSummary(resolvedRingtone.getTitle(ringtone.getContext()));
                                } catch (SecurityException se) {
                                    // A SecurityException here is logged as a failure, because
                                    // permission was just granted and the title should now be
                                    // readable.
                                    KwadLogger.fail("Storage permission granted but still ran into SecurityException", se);
                                }
                            }
                        }
                    }
                    // Returns after the first matching permission whether or not it was granted; a
                    // denial leaves the current summary as it is.
                    return;
                }
            }
        } else {
            // Other request codes are not handled here and go to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        KwadLogger.d("got onActivityResult in SettingsFragment with request code: " + requestCode);
        // Billing gets the first chance at every result, and only results it does not consume fall
        // through to the default handling.
        if (notifier.notifyBillingOfActivityResult(requestCode, resultCode, data)) {
            return;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is the only check that the host activity implements the interface. A
            // failure is rethrown with the activity named, so the attach fails at once rather than
            // on a later click.
            notifier = (SettingsFragmentListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity + " must implement SettingsFragmentListener");
        }
    }
}
