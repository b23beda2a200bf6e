/*
 * Drives the Settings screen the way a user reaches it. The test launches HomeActivity from the
 * launcher intent, clicks its settings menu item, and then builds SettingsActivity from the intent
 * that click started. Preference rows are tapped through the fragment's ListView rather than on
 * the preferences themselves, so the fragment's own click wiring is exercised, and the main looper
 * is idled after each tap so posted work lands before the asserts. The tests check which advanced
 * options stay locked without the super-settings grant. With App.onSuperSettingsVerified(true)
 * called first, they check that the unlocked volume, skip and notification switches reach the
 * stored preferences and the values a new Chime reads.
 */
package com.kwad.chime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The Settings screen, opened from the home menu, and the preferences it wires. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    /** Taps a preference's row in the fragment's list, as a user does. */
    public static void click(SettingsFragment fragment, Preference preference) {
        // The row is matched by identity in the adapter, so the preference must be one this
        // fragment's list holds; any other preference falls through to the AssertionError below.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                // Passing the row's position and adapter id sends the tap through the list's
                // item-click listener, the same path a touch takes.
                list.performItemClick(null, i, adapter.getItemId(i));
                // Idling flushes whatever the click posted, such as a dialog or a summary update,
                // before the caller asserts on it.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row for " + preference.getKey());
    }

    /** Launches the app, picks the home menu's item and gives back the activity it starts. */
    static Intent startedFromHomeMenu(int itemId) {
        // The intent comes from the package manager, so this only works while the manifest
        // declares a launcher activity for com.kwad.chime.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.kwad.chime");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        // clickMenuItem returns false when the options menu has no item with that id, so a missing
        // item fails here rather than as a null intent below.
        assertTrue(shadowOf(home).clickMenuItem(itemId));
        // getNextStartedActivity returns the intent the menu click asked to start; no activity is
        // created for it.
        return shadowOf(home).getNextStartedActivity();
    }

    public static ActivityController<SettingsActivity> openSettingsFromHome() {
        Intent intent = startedFromHomeMenu(R.id.action_settings);
        // Confirms the settings item targets SettingsActivity before that activity is built from
        // the same intent.
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so the fragment's view and
        // list exist when this returns.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    public static SettingsFragment fragment(SettingsActivity activity) {
        // The cast assumes the fragment in frgmnt_settings is a SettingsFragment; any other
        // fragment there throws ClassCastException.
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.frgmnt_settings);
    }

    @Test
    public void settingsFromHomeMenuLockAdvancedOptionsAndWireUsageDataAndCloudSync() {
        ActivityController<SettingsActivity> controller = openSettingsFromHome();
        SettingsActivity activity = controller.get();
        SettingsFragment f = fragment(activity);
        String upgradeRequired = activity.getString(R.string.upgrade_required_advanced_settings);
        // Without the super-settings grant, all three keys are disabled and show the same
        // upgrade-required summary.
        for (String key : new String[]{"pref_use_system_volume", "pref_custom_volume_percentage", "pref_notifications_skip_option"}) {
            assertFalse(key, f.findPreference(key).isEnabled());
            assertEquals(key, upgradeRequired, f.findPreference(key).getSummary());
        }
        assertEquals(activity.getString(R.string.pref_show_notification_desc),
                f.findPreference(activity.getString(R.string.pref_key_notifications_show)).getSummary());

        // Usage data: unticking it opts out of analytics.
        ShadowLog.clear();
        CheckBoxPreference usage = (CheckBoxPreference) f.findPreference(activity.getString(R.string.pref_key_send_usage_data));
        // Usage data starts ticked on a fresh install.
        assertTrue(usage.isChecked());
        click(f, usage);
        assertFalse(usage.isChecked());
        // Reading with a default of true proves that false was written, not merely left absent.
        assertFalse(App.getPrefs().getBoolean(activity.getString(R.string.pref_key_send_usage_data), true));
        List<ShadowLog.LogItem> analytics = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // The log was cleared before the tap, so the newest FirebaseAnalytics line is the one this
        // tap produced.
        assertEquals("collection enabled: false", analytics.get(analytics.size() - 1).msg);

        // Cloud sync without its upgrade: the switch asks for a purchase, which the absent store
        // cannot make; nothing is granted and the next resume unticks it.
        CheckBoxPreference cloudSyncEnabled = (CheckBoxPreference) f.findPreference(activity.getString(R.string.pref_key_cloud_sync_enabled));
        Preference cloudSync = f.findPreference(activity.getString(R.string.pref_key_cloud_sync));
        assertEquals(activity.getString(R.string.upgrade_required), cloudSync.getSummary());
        // Without the cloud-sync upgrade, tapping the switch grants nothing and starts no
        // activity.
        click(f, cloudSyncEnabled);
        assertFalse(App.hasCloudSyncUpgrade());
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
        // Pausing and resuming runs the fragment's resume path, which unticks the switch while the
        // upgrade is still missing.
        controller.pause().resume();
        assertFalse(cloudSyncEnabled.isChecked());
        assertEquals(activity.getString(R.string.upgrade_required), cloudSync.getSummary());
    }

    @Test
    public void defaultSoundRowNamesTheDefaultRingtoneChimesPlay() {
        SettingsFragment f = fragment(openSettingsFromHome().get());
        // A new Chime with no sound of its own resolves to the system default ringtone URI.
        assertEquals(android.provider.Settings.System.DEFAULT_RINGTONE_URI,
                ChimeProcessor.getEffectiveRingtone(new Chime()));
        assertEquals(android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString(),
                App.getPrefs().getString(Chime.RINGTONE_PREFERENCE, null));
        // String.valueOf keeps a null summary from throwing; the row must name something other
        // than the silent label.
        assertFalse(f.getString(R.string.silent).equals(
                String.valueOf(f.findPreference(Chime.RINGTONE_PREFERENCE).getSummary())));
    }

    @Test
    public void superSettingsUnlockVolumeBoundsSkipOptionAndDefaultsReachChimes() {
        // The grant is made before the screen opens, so it is already in place when the fragment
        // sets up the advanced rows.
        App.onSuperSettingsVerified(true); // the test's own grant
        ActivityController<SettingsActivity> controller = openSettingsFromHome();
        SettingsActivity activity = controller.get();
        SettingsFragment f = fragment(activity);
        SharedPreferences prefs = App.getPrefs();

        CheckBoxPreference systemVolume = (CheckBoxPreference) f.findPreference("pref_use_system_volume");
        EditTextPreference custom = (EditTextPreference) f.findPreference("pref_custom_volume_percentage");
        assertTrue(systemVolume.isEnabled());
        assertTrue(systemVolume.isChecked());
        // The custom percentage field stays disabled while the system volume box is ticked and
        // becomes editable once the box is unticked.
        assertFalse(custom.isEnabled());
        click(f, systemVolume);
        assertFalse(prefs.getBoolean("pref_use_system_volume", true));
        assertTrue(custom.isEnabled());

        // Custom percentage: 5 to 100 are kept, anything else leaves the last good value.
        String[][] entries = {{"50", "50"}, {"150", "50"}, {"4", "50"}, {"abc", "50"}, {"", "50"},
                {"5", "5"}, {"101", "5"}, {"100", "100"}};
        // Each input is typed into the dialog and confirmed, and the expected value is what Utils
        // reports afterwards. Trace: 50 is kept; 150, 4, abc and the empty string are rejected, so
        // 50 stays; 5 is kept as the lowest; 101 is rejected, so 5 stays; 100 is kept as the
        // highest.
        for (String[] entry : entries) {
            click(f, custom);
            // Every click opens a new dialog, so the latest dialog is fetched on each pass.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            custom.getEditText().setText(entry[0]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // The typed input serves as the assertion message, naming the entry that failed.
            assertEquals(entry[0], Integer.parseInt(entry[1]), Utils.getDefaultCustomVolumePercentage());
        }
        // The summary carries the last kept value, 100, formatted with a percent sign.
        assertEquals(activity.getString(R.string.pref_custom_volume_percentage_desc_detailed, "100%"), custom.getSummary());

        // Skip option dialog: "skip for rest of day" is stored and shown.
        Preference skipOption = f.findPreference("pref_notifications_skip_option");
        // The grant enables the row, and its summary starts on the skip-next option.
        assertTrue(skipOption.isEnabled());
        assertEquals(activity.getString(R.string.pref_notification_skip_option_desc, activity.getString(R.string.skip_next)),
                skipOption.getSummary());
        click(f, skipOption);
        AlertDialog skipDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) skipDialog.findViewById(R.id.spnr_skip_options)).setSelection(1);
        // Spinner position 1 is the rest-of-day option; it is stored as the int 1 under the same
        // key.
        skipDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The read defaults to 0, so a missing write fails.
        assertEquals(1, prefs.getInt("pref_notifications_skip_option", 0));
        assertEquals(activity.getString(R.string.pref_notification_skip_option_desc, activity.getString(R.string.skip_for_rest_of_day)),
                skipOption.getSummary());

        // Notification defaults: a chime left on "default" follows the switches.
        Chime chime = new Chime();
        // A new Chime on defaults reports all four notification settings as on.
        assertTrue(chime.shouldVibrate() && chime.isPersistent() && chime.notificationLedOn() && chime.showNotification());
        // Each tap flips one of the four notification switches from on to off.
        click(f, f.findPreference("pref_notifications_vibrate"));
        click(f, f.findPreference("pref_notifications_persistence"));
        click(f, f.findPreference("pref_notifications_led"));
        click(f, f.findPreference(activity.getString(R.string.pref_key_notifications_show)));
        // The same Chime instance now reports off, so it reads the switches at call time rather
        // than keeping the values it saw when it was constructed.
        assertFalse(chime.shouldVibrate());
        assertFalse(chime.isPersistent());
        assertFalse(chime.notificationLedOn());
        assertFalse(chime.showNotification());
    }
}
