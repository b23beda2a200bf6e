/*
 * Drives HomeActivity under Robolectric through the list's everyday jobs. It creates and edits
 * chimes in the settings fragment, then toggles, deletes, skips and restarts them. After each job
 * it checks four things: the rows stored through ChimeDBHelper, the alarms held by the shadow
 * AlarmManager, notifications and channels, and the rendered list rows. Every test runs from the
 * state setUp builds, with the clock pinned at Wednesday 10:00 and the activity launched and
 * idled. Every UI action is followed by idling the main looper, so work the action posts has run
 * before anything is read back. Expected alarm times are all derived from now, so a changed clock
 * in setUp shifts every assertion together.
 */
package com.kwad.chime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.kwad.utils.Day;
import com.kwad.utils.Time;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * Chimes created, edited, toggled, deleted, skipped and restarted from HomeActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ChimeListJobsTest {

    /**
     * Built fresh in each setUp, so dialogs, fragments and list rows never carry over between
     * tests.
     */
    private HomeActivity activity;
    /** Wednesday 10:00 of the current week; the app's clock is fixed there. */
    private Time now;

    @Before
    public void setUp() throws Exception {
        now = new Time(Day.WEDNESDAY, 10, 0);
        // Fixing the clock before the activity starts means the first list binding and any
        // scheduling already see Wednesday 10:00.
        Clock.setTimeForTesting(now.toMillis());
        // Lets scheduling code that asks the shadow AlarmManager whether exact alarms are allowed
        // get a yes, so saved chimes appear in alarms().
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The package's own launch intent, so the activity starts as it would from the launcher.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.kwad.chime");
        // setup() takes the activity through create, start, resume and visible; idle() then drains
        // whatever those steps posted.
        activity = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        idle();
    }

    @After
    public void tearDown() throws Exception {
        // Hands -1 to Clock after each test, undoing the fixed time that setUp and
        // restartSingleSession set.
        Clock.setTimeForTesting(-1);
    }


    private static void idle() {
        // Runs every task already queued on the main looper; delayed tasks stay queued unless
        // their time has come.
        ShadowLooper.idleMainLooper();
    }

    private ChimeDBHelper db() {
        // The helper for the application context; tests read through it what the app wrote.
        return ChimeDBHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    private Fragment settings() {
        // Null once the settings fragment is gone, which the tests use to tell that a save or
        // delete returned to the list.
        return activity.getSupportFragmentManager().findFragmentByTag("tag_settings_frag");
    }

    private ListView list() {
        return activity.findViewById(android.R.id.list);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE);
        // Alarms currently held by the shadow, so a cancelled alarm drops out of the count.
        return shadowOf(am).getScheduledAlarms();
    }

    private long alarmTrigger(int i) {
        // Reads the "trigger_timestamp" extra from the saved intent of the i-th alarm's
        // PendingIntent; -1 means the extra was absent.
        return shadowOf(alarms().get(i).operation).getSavedIntent()
                .getLongExtra("trigger_timestamp", -1);
    }

    private void click(int id) {
        // The view is looked up in the activity each time, so the id must belong to whatever
        // screen is showing.
        activity.findViewById(id).performClick();
        idle();
    }

    /** A stored repeat chime, Wednesday 10:00-12:00 every 20 minutes, through the app's own save. */
    private Chime storeRepeat(String name) {
        Chime chime = new Chime();
        chime.setName(name);
        chime.setStartTime(now);
        chime.setEndTime(now.addHours(2));
        chime.setDaysOn(127);
        // The chime has no id until stored, so the stored copy is fetched back below.
        Utils.saveChime(chime);
        idle();
        // Lookup is by name, so names must be distinct within one test; the returned copy is the
        // one that carries the id.
        for (Chime c : db().getAllChimes()) {
            if (c.getName().equals(name)) return c;
        }
        throw new AssertionError("not stored: " + name);
    }

    private View row(int position) {
        ListView list = list();
        // A ListView has no child views until it is measured and laid out; a fixed 480 by 800 size
        // gives the first rows real views.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // getChildAt counts visible children, so a position only matches an adapter position while
        // the list sits unscrolled at the top.
        return list.getChildAt(position);
    }

    /** What a long press on a list row does: the row's "more options" list. */
    private void longPressAndChoose(int position, int item) {
        ListView list = list();
        // Calls the long-click listener directly instead of simulating a press; the newest dialog
        // is then the row's options list. Item 0 is delete, 1 is skip and 2 is restart, as the
        // tests below use them.
        list.getOnItemLongClickListener().onItemLongClick(list, row(position), position, 0);
        androidx.appcompat.app.AlertDialog menu =
                (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // A null view is enough here because the click is routed by position; the item index
        // doubles as the id.
        items.performItemClick(null, item, item);
        idle();
    }

    private AlertDialog deleteDialog() {
        // The delete confirmation lives in a DialogFragment under "tag_delete_dialog", so it is
        // found through the fragment manager and not as the latest shadow dialog.
        androidx.fragment.app.DialogFragment f = (androidx.fragment.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("tag_delete_dialog");
        assertNotNull(f);
        return (AlertDialog) f.getDialog();
    }

    private void press(AlertDialog dialog, int button) {
        // Presses the framework button and then idles, so the database and alarm changes it starts
        // have landed.
        dialog.getButton(button).performClick();
        idle();
    }

    private String latestToast() {
        // Latest toast shown in the current test, used where a refusal shows a toast instead of a
        // dialog.
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void createChime() {
        // The add button opens the settings fragment for a new chime.
        click(R.id.btn_add_chime);
        assertNotNull(settings());
        ((EditText) activity.findViewById(R.id.edt_name)).setText("Morning");
        Spinner type = activity.findViewById(R.id.spnr_repeat);
        type.setSelection(3); // tick-tock needs the super settings upgrade
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyt_tick_tock).getVisibility());
        click(R.id.btn_save);
        // The refusal is a plain alert dialog carrying the upgrade message; dismissing it leaves
        // the form open with nothing stored.
        assertEquals(activity.getString(R.string.upgrade_required_advanced_settings),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals(0, db().getAllChimes().size());
        type.setSelection(0); // single session: a run length, no end time
        idle();
        // The end-time layout is hidden for a single session, which uses a run length instead.
        assertEquals(View.GONE, activity.findViewById(R.id.lyt_end).getVisibility());
        type.setSelection(1); // repeat
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.lyt_tick_tock).getVisibility());
        // Without the full-screen permission (not granted here) a persistent chime asks for it.
        assertTrue(((android.widget.CheckBox) activity.findViewById(R.id.chk_persistence)).isChecked());
        // Unchecking persistence avoids the permission prompt, so the save below reaches
        // validation.
        click(R.id.chk_persistence);

        ((EditText) activity.findViewById(R.id.edt_timeout)).setText("0");
        click(R.id.btn_save);
        AlertDialog invalid = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.invalid_chime_settings), shadowOf(invalid).getTitle().toString());
        assertEquals(activity.getString(R.string.invalid_timeout_message), shadowOf(invalid).getMessage().toString());
        assertNotNull(settings());
        assertEquals(0, db().getAllChimes().size());
        invalid.dismiss();

        ((EditText) activity.findViewById(R.id.edt_timeout)).setText("15");
        // The preview updates from the text itself: start 10:00 plus 15 minutes gives 10:15 among
        // the listed times.
        assertTrue(((TextView) activity.findViewById(R.id.txt_chime_times)).getText().toString()
                .contains(now.addMinutes(15).getFormattedTime()));
        click(R.id.btn_save);

        // A successful save closes the fragment.
        assertNull(settings());
        List<Chime> chimes = db().getAllChimes();
        assertEquals(1, chimes.size());
        Chime saved = chimes.get(0);
        assertEquals("Morning", saved.getName());
        assertEquals(Chime.REPEAT_SESSION, saved.getChimeType());
        assertEquals(15, saved.getPeriodMinutes());
        assertEquals(1, alarms().size());
        // The session starts exactly at the fixed now, 10:00, and the alarm is for the first time
        // after it, 10:15.
        assertEquals(now.addMinutes(15).toMillis(), alarmTrigger(0));
        assertEquals(1, list().getCount());
        View row = row(0);
        assertEquals("Morning", ((TextView) row.findViewById(R.id.txt_chime_name)).getText().toString());
        String details = ((TextView) row.findViewById(R.id.txt_chime_details_chiming)).getContentDescription().toString();
        // The full description goes in as the failure message, so a mismatch shows what the row
        // actually says.
        assertTrue(details, details.startsWith("Every 15 minutes from " + now.getFormattedTime()));
    }

    @Test
    public void editChime() {
        Chime stored = storeRepeat("Work");
        // A plain row click opens the settings fragment filled from the stored chime.
        list().performItemClick(row(0), 0, 0);
        idle();
        assertNotNull(settings());
        EditText name = activity.findViewById(R.id.edt_name);
        assertEquals("Work", name.getText().toString());
        assertEquals("20", ((EditText) activity.findViewById(R.id.edt_timeout)).getText().toString());
        // Spinner position 1 is the repeat type, the same index createChime selects.
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spnr_repeat)).getSelectedItemPosition());

        name.setText("Work hours");
        ((EditText) activity.findViewById(R.id.edt_timeout)).setText("30");
        click(R.id.chk_persistence); // no full-screen permission here
        // The edit goes through the same save as a new chime.
        click(R.id.btn_save);

        assertNull(settings());
        Chime edited = db().getChime(stored.getId());
        assertEquals("Work hours", edited.getName());
        assertEquals(30, edited.getPeriodMinutes());
        // Saving rewrites the stored row under its id, so the count stays at one.
        assertEquals(1, db().getAllChimes().size());
        assertEquals(1, alarms().size());
        // The 10:20 alarm from the old 20-minute period is replaced, not added to; the only alarm
        // is now at 10:30.
        assertEquals(now.addMinutes(30).toMillis(), alarmTrigger(0));
        assertEquals("Work hours", ((TextView) row(0).findViewById(R.id.txt_chime_name)).getText().toString());
    }

    @Test
    public void toggleChime() {
        Chime stored = storeRepeat("Toggle");
        android.app.NotificationManager nm = (android.app.NotificationManager)
                activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification under the chime's notification id, so the toggle-off below can be
        // shown to cancel it.
        nm.notify(NotificationHelper.getChimeNotificationID(stored),
                new android.app.Notification.Builder(activity, "test").build());
        assertEquals(1, alarms().size());

        // list toggle off: stored, alarm and notification gone, list rebuilt from the row
        android.database.Cursor listed = ((androidx.cursoradapter.widget.CursorAdapter) list().getAdapter()).getCursor();
        // The cursor captured above belongs to the list before the toggle. Its closing shows the
        // adapter was given a fresh cursor.
        row(0).findViewById(R.id.tgl_chime_toggle).performClick();
        idle();
        assertTrue(listed.isClosed());
        assertFalse(db().getChime(stored.getId()).isEnabled());
        assertEquals(0, alarms().size());
        assertEquals(0, shadowOf(nm).size());
        // The row is fetched again because the list was rebuilt and old row views no longer
        // reflect the stored state.
        android.widget.ToggleButton toggle = row(0).findViewById(R.id.tgl_chime_toggle);
        assertFalse(toggle.isChecked());
        assertTrue(((TextView) row(0).findViewById(R.id.txt_chime_details_chiming)).getContentDescription()
                .toString().endsWith(activity.getString(R.string.currently_disabled)));

        // list toggle on again
        toggle.performClick();
        // Switching the row back on re-enables the chime and schedules one alarm again.
        idle();
        assertTrue(db().getChime(stored.getId()).isEnabled());
        assertEquals(1, alarms().size());

        // settings toggle off, then save
        list().performItemClick(row(0), 0, 0);
        idle();
        // The enabled toggle in settings changes the times preview straight away, before any save.
        click(R.id.tgl_enabled);
        assertEquals(activity.getString(R.string.chime_is_off),
                ((TextView) activity.findViewById(R.id.txt_chime_times)).getText().toString());
        // Unchecks persistence, as in the other tests, so the save is not stopped by the
        // permission prompt.
        click(R.id.chk_persistence);
        click(R.id.btn_save);
        assertFalse(db().getChime(stored.getId()).isEnabled());
        assertEquals(0, alarms().size());
        assertFalse(((android.widget.ToggleButton) row(0).findViewById(R.id.tgl_chime_toggle)).isChecked());

        // an enabled chime's row rebound to the disabled one, as scrolling does, stops flipping
        storeRepeat("Another");
        // Asks the adapter for views directly. Position 0 is built fresh, then that same view is
        // handed back for position 1, the way ListView recycles rows while scrolling.
        android.widget.ListAdapter adapter = list().getAdapter();
        View recycled = adapter.getView(0, null, list());
        adapter.getView(1, recycled, list());
        TextView details = recycled.findViewById(R.id.txt_chime_details_chiming);
        String shown = details.getText().toString();
        // Advancing the looper 3 seconds runs any delayed text change the first binding posted.
        // Equal text afterwards shows nothing from the old binding reaches the rebound row.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(shown, details.getText().toString());
    }

    @Test
    public void deleteChimes() {
        Chime first = storeRepeat("A first");
        Chime second = storeRepeat("B second");
        // The assertions after the row-0 delete expect first to be the one gone, so row 0 holds "A
        // first".
        Chime third = storeRepeat("C third");
        android.app.NotificationManager nm = (android.app.NotificationManager)
                activity.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationHelper.createChimeNotificationChannel(first);
        // Channels exist only for first and third, so each delete path's channel removal can be
        // checked.
        NotificationHelper.createChimeNotificationChannel(third);
        String firstChannel = NotificationHelper.getChimeNotificationChannelID(first);
        String thirdChannel = NotificationHelper.getChimeNotificationChannelID(third);
        assertNotNull(nm.getNotificationChannel(firstChannel));
        // One alarm per stored chime.
        assertEquals(3, alarms().size());

        // long-press delete: cancel keeps, confirm removes row, alarm and channel
        longPressAndChoose(0, 0);
        // The single delete asks with the confirm_delete message; delete-all below uses a
        // different one.
        assertEquals(activity.getString(R.string.confirm_delete), shadowOf(deleteDialog()).getMessage().toString());
        // Cancelling leaves the database and alarms untouched.
        press(deleteDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, db().getAllChimes().size());
        assertEquals(3, alarms().size());
        longPressAndChoose(0, 0);
        press(deleteDialog(), AlertDialog.BUTTON_POSITIVE);
        // Confirming removes the stored row, its alarm, its channel and its list row together.
        assertNull(db().getChime(first.getId()));
        assertEquals(2, alarms().size());
        assertNull(nm.getNotificationChannel(firstChannel));
        assertEquals(2, list().getCount());

        // settings menu delete returns to the list
        list().performItemClick(row(0), 0, 0);
        idle();
        // Inside settings the options menu carries the single-chime delete.
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_delete_chime));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_delete_chime));
        idle();
        // Confirming from settings deletes the open chime and closes the fragment back to the
        // list.
        press(deleteDialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(db().getChime(second.getId()));
        assertNull(settings());
        assertEquals(1, alarms().size());

        // list menu delete all
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_delete_all));
        // Back on the list, the options menu offers delete-all.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_delete_all));
        idle();
        assertEquals(activity.getString(R.string.confirm_delete_all), shadowOf(deleteDialog()).getMessage().toString());
        press(deleteDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, db().getAllChimes().size());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_delete_all));
        idle();
        // Confirming delete-all empties the store, cancels every alarm and removes the remaining
        // channel.
        press(deleteDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, db().getAllChimes().size());
        assertEquals(0, alarms().size());
        assertEquals(0, list().getCount());
        assertNull(nm.getNotificationChannel(thirdChannel));
    }

    private AlertDialog skipDialog() {
        // The skip dialog is a plain alert dialog, not a fragment, so it is taken as the latest
        // one; call this only right after opening it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Positions used here: 0 is skip next, 2 is next N and 3 is skip until.
     */
    private void chooseSkipOption(AlertDialog dialog, int option) {
        ((Spinner) dialog.findViewById(R.id.spnr_skip_options)).setSelection(option);
        idle();
    }

    @Test
    public void skipChime() {
        // Chimes every 20 minutes from 10:00, so the upcoming ones are 10:20, 10:40, 11:00 and so
        // on.
        Chime stored = storeRepeat("Skip me");
        int id = stored.getId();

        // skip next from the long-press menu: 10:20 is skipped, 10:40 comes next
        longPressAndChoose(0, 1);
        // The dialog opens on skip next, so confirming at once skips 10:20.
        press(skipDialog(), AlertDialog.BUTTON_POSITIVE);
        // The stored skip end is the first kept chime, 10:40, and the alarm moves to it.
        assertEquals(now.addMinutes(40).toMillis(), db().getChime(id).getSkippedUntilMs());
        assertEquals(now.addMinutes(40).toMillis(), alarmTrigger(0));

        // behind the upgrade check, "next N" is refused and the spinner returns to "skip next"
        longPressAndChoose(0, 1);
        AlertDialog dialog = skipDialog();
        assertNotNull(dialog.getButton(AlertDialog.BUTTON_NEUTRAL)); // skip none, a skip is active
        // Before the upgrade check passes, picking next N is refused.
        chooseSkipOption(dialog, 2);
        assertEquals(activity.getString(R.string.upgrade_required_advanced_settings), latestToast());
        assertEquals(0, ((Spinner) dialog.findViewById(R.id.spnr_skip_options)).getSelectedItemPosition());
        assertEquals(View.GONE, dialog.findViewById(R.id.lyt_skip_next_n).getVisibility());
        press(dialog, AlertDialog.BUTTON_NEUTRAL); // skip none clears
        assertEquals(0, db().getChime(id).getSkippedUntilMs());
        // With the skip cleared, the alarm returns to 10:20.
        assertEquals(now.addMinutes(20).toMillis(), alarmTrigger(0));

        // From here the upgrade check passes, so next N and until become usable.
        App.onSuperSettingsVerified(true);

        // next N: a bad count shows the invalid-input toast and stores nothing
        longPressAndChoose(0, 1);
        dialog = skipDialog();
        chooseSkipOption(dialog, 2);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.lyt_skip_next_n).getVisibility());
        ((EditText) dialog.findViewById(R.id.edt_skip_count)).setText("x");
        // "x" is not a count, so the invalid-input toast is shown and no skip is stored.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.invalid_input), latestToast());
        assertEquals(0, db().getChime(id).getSkippedUntilMs());
        longPressAndChoose(0, 1);
        dialog = skipDialog();
        chooseSkipOption(dialog, 2);
        ((EditText) dialog.findViewById(R.id.edt_skip_count)).setText("3");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // Skipping 3 drops 10:20, 10:40 and 11:00; the first kept chime is 11:20, now plus 80
        // minutes.
        assertEquals(now.addMinutes(80).toMillis(), db().getChime(id).getSkippedUntilMs());

        // until, from the settings menu: 09:30 has passed today, so tomorrow 09:30
        list().performItemClick(row(0), 0, 0);
        idle();
        // The settings screen's menu exposes skipping as well as the list's long press.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_skip_for_a_while).isVisible());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_skip_for_a_while));
        dialog = skipDialog();
        chooseSkipOption(dialog, 3);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.lyt_skip_until).getVisibility());
        // Tapping the until field opens a time picker rather than taking typed text.
        dialog.findViewById(R.id.edt_skip_until).performClick();
        android.app.TimePickerDialog picker =
                (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // 09:30 is earlier than the fixed 10:00, so the skip end falls on Thursday.
        picker.updateTime(9, 30);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Time tomorrow930 = new Time(Day.THURSDAY, 9, 30);
        assertEquals(tomorrow930.getFormattedTime(),
                ((EditText) dialog.findViewById(R.id.edt_skip_until)).getText().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The alarm is the first chime at or after the skip end, Thursday's session start, 30
        // minutes after 09:30.
        assertEquals(tomorrow930.toMillis(), db().getChime(id).getSkippedUntilMs());
        assertEquals(tomorrow930.addMinutes(30).toMillis(), alarmTrigger(0)); // Thursday 10:00
    }

    @Test
    public void restartSingleSession() {
        Chime single = new Chime();
        single.setChimeType(Chime.SINGLE_SESSION);
        single.setName("Focus");
        // Only the type and name are set, so the session runs on the chime's default timing.
        Utils.saveChime(single);
        idle();
        // It is the only chime, so index 0 is certain.
        int id = db().getAllChimes().get(0).getId();

        Time later = now.addMinutes(50);
        // Moving the clock to 10:50 makes the restart measurable against the original start.
        Clock.setTimeForTesting(later.toMillis());
        // Item 2 of the long-press list restarts the session.
        longPressAndChoose(0, 2);

        Chime restarted = db().getChime(id);
        assertTrue(restarted.isEnabled());
        assertEquals(later, restarted.getStartTime());
        // The first alarm is 20 minutes after the new start, at 11:10, the period this chime has
        // without setting one.
        assertEquals(later.addMinutes(20).toMillis(), alarmTrigger(0));
    }
}
