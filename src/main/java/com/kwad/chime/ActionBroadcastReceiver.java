/*
 * Turns the platform set-alarm intent into a Chime alarm. getChime builds the chime from the
 * intent extras, and shouldSkipUi decides whether it can be stored directly. setAlarm then either
 * saves the chime or forwards it whole to ActionActivity, which reuses both static helpers.
 */
package com.kwad.chime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.AlarmClock;

import com.kwad.utils.Day;
import com.kwad.utils.DayGroup;
import com.kwad.utils.KwadLogger;
import com.kwad.utils.Time;

import java.util.ArrayList;

/**
 * OS shim: Apps can send this intent to broadcast an alarm to our app using
 * the given alarm details, which is what this broadcast receiver handles
 */
public class ActionBroadcastReceiver extends BroadcastReceiver {

    /**
     * Serves both as the intent action and as the extra key under which the forwarded chime
     * travels.
     */
    static final String FULL_CHIME_DATA = "full_chime_data";

    public ActionBroadcastReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if( action == null ) {
            KwadLogger.fail("ActionBroadcastReceiver received intent with null action");
            return;
        }

        // Only the set-alarm action is handled; any other action is ignored.
        switch (action) {
            case AlarmClock.ACTION_SET_ALARM -> {
                setAlarm(context, intent);
            }
        }
    }

    static Chime getChime(Intent intent) {
        Chime chime = new Chime();

        chime.setChimeType(Chime.ALARM);
        chime.setName(intent.getStringExtra(AlarmClock.EXTRA_MESSAGE));

        // Without an hour extra, the alarm is set one hour after the current hour, wrapping at
        // midnight. At 23:40 the default is (23 + 1) % 24 = 0, and since minutes default to 0,
        // that alarm rings at 0:00.
        int defHour = (Clock.getCurrentTime().getHour() + 1) % 24;
        int hour = defHour;
        if (intent.hasExtra(AlarmClock.EXTRA_HOUR)) {
            hour = intent.getIntExtra(AlarmClock.EXTRA_HOUR, defHour);
        }
        int minutes = intent.getIntExtra(AlarmClock.EXTRA_MINUTES, 0);

        chime.getLogic().setStartTime(new Time(hour, minutes));

        // Each calendar day is mapped to a day index and flagged, then DayGroup packs the flags
        // into an int. Duplicate days set the same flag twice, and with no days extra the chime
        // gets 0 days on.
        ArrayList<Integer> calendarDays = intent.getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS);
        int daysOn = 0;
        if (calendarDays != null) {
            boolean[] days = new boolean[7];
            for (Integer calendarDay : calendarDays) {
                days[Day.getDayFromCalendar(calendarDay).value] = true;
            }
            daysOn = DayGroup.getIntFromBoolArray(days);
        }
        chime.setDaysOn(daysOn);
        String ringtoneUri = intent.getStringExtra(AlarmClock.EXTRA_RINGTONE);
        if (ringtoneUri != null) {
            chime.setRingtone(Uri.parse(ringtoneUri));
        }
        // Vibration stays on unless the caller turns it off, and the chime is enabled from the
        // current time.
        chime.setVibrate(intent.getBooleanExtra(AlarmClock.EXTRA_VIBRATE, true));
        chime.enableAsOf(Clock.getCurrentTime());

        return chime;
    }

    static boolean shouldSkipUi(Intent intent, Chime chime) {
        // The UI is skipped only when the caller asks for it, an hour was given and the built
        // chime is valid.
        return intent.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, false)
            && intent.hasExtra(AlarmClock.EXTRA_HOUR)
            && chime.isValid();
    }

    private void setAlarm(Context context, Intent intent) {
        Chime chime = getChime(intent);

        if (shouldSkipUi(intent, chime)) {
            Utils.saveChime(chime);
        } else {
            //a receiver context needs a new task to start an activity
            Intent myIntent = new Intent(context, ActionActivity.class)
                    .setAction(FULL_CHIME_DATA)
                    .putExtra(FULL_CHIME_DATA, chime)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The chime is passed whole, so ActionActivity does not rebuild it, and the default
            // hour stays the one computed here.
            context.startActivity(myIntent);
        }
    }
}
