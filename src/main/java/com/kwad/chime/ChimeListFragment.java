/*
 * Shows every stored chime as a list row built from a database cursor, with an on/off toggle, a
 * details line, and menus that pass delete, select and delete-all requests to the host activity
 * through ChimeListListener. Each onResume, and each refresh broadcast received while resumed,
 * replaces the adapter with a fresh query. onStop and each replacement close the old cursor and
 * cancel the row animators kept in flippers. Enabled rows run an endless animator that swaps the
 * details text for a next-chime description halfway through each 5-second cycle. Toggling a row
 * writes the state to the database, cancels that chime's notification and sends a refresh
 * broadcast.
 */
package com.kwad.chime;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kwad.utils.DayGroup;
import com.kwad.utils.KwadLogger;
import com.kwad.utils.Time;

import java.util.HashMap;
import java.util.Map;

public class ChimeListFragment extends ListFragment {

    /**
     * Set in onAttach from the host activity. Every click, long-click option and menu action
     * reaches the activity through it.
     */
    private ChimeListListener notifier;
    /**
     * Replaced by each call to setListAdapter(). Item clicks read their Chime from whichever
     * adapter is current.
     */
    private CursorAdapter chimeListAdapter;
    /** The running flipper of each row's details text. */
    private final Map<TextView, ObjectAnimator> flippers = new HashMap<>();
    /**
     * Picks a whole string rather than blending: a fraction below 0.5 gives start, and 0.5 or more
     * gives end. With the 5000 ms duration used in bindView, a fraction of 0.3 at 1.5 s shows the
     * details, and 0.7 at 3.5 s shows the next-time text.
     */
    private static final TypeEvaluator<String> detailSwitcher =
            (fraction, start, end) -> {
                if (fraction < 0.5) {
                    return start;
                } else {
                    return end;
                }
            };

    // Refreshes the list when a UI refresh broadcast is received.
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the refresh action rebuilds the list. Any other action delivered to this
            // receiver is ignored.
            if ("com.kwad.chime.action.REFRESH_UI".equals(intent.getAction())) {
                refresh();
            }
        }
    };

    /**
     * Interface methods to implement within the main activity.
     */
    public interface ChimeListListener {

        /**
         * Request to create a new Chime.
         * @param v The clicked view
         */
        void createNewChime(View v);

        /**
         * Handle selecting delete all.
         */
        void onDeleteAllSelection();

        /**
         * When delete is chosen for a chime.
         *
         * @param chimeId The chime's ID.
         */
        void onChimeDeleteSelection(int chimeId);

        /**
         * When you click an existing chime.
         *
         * @param chimeId The chime's ID.
         */
        void onChimeSelected(int chimeId);
    }

    // Custom adapter for this fragment to show each Chime with the
    // chime_list_item layout.
    private class ChimeListAdapter extends CursorAdapter {

        @SuppressWarnings("deprecation")
        ChimeListAdapter(Context context) {
            // The adapter owns the cursor opened here. It is released by changeCursor(null) in
            // onStop or when a refresh replaces the adapter.
            super(context, ChimeDBHelper.getInstance(context).getAllChimesCursor(),
                    CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing no parent returns an unattached row view, which the ListView attaches
            // itself.
            return inflater.inflate(R.layout.chime_list_item, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final Chime chime = ChimeDBHelper.extractChime(cursor, false);
            TextView name = view.findViewById(R.id.txt_chime_name);
            name.setText(chime.getName());
            // Keeping row children unfocusable leaves the row as the click target, so
            // onListItemClick and the long-click listener still fire.
            name.setFocusable(false);

            final ToggleButton btnToggle =
                    view.findViewById(R.id.tgl_chime_toggle);
            btnToggle.setChecked(chime.isEnabled());
            // The listener captures this row's chime. A rebind installs a new listener, so a
            // recycled row never toggles the chime it showed before. isChecked() is read after the
            // click has already flipped the button.
            btnToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setChimeEnabled(chime, btnToggle.isChecked());
                }
            });

            Resources res = context.getResources();

            String defaultDetails;
            String altDetails;
            TextView details = view.findViewById(R.id.txt_chime_details_chiming);
            // A rebound row first stops the flipper of the chime it showed before.
            ObjectAnimator oldFlipper = flippers.remove(details);
            if (oldFlipper != null) oldFlipper.cancel();
            // Whole hours use the hours plural, and anything else uses minutes. For example, 120
            // gives plural_hours with quantity 2, while 90 gives plural_minutes with quantity 90.
            int periodMins = chime.getPeriodMinutes();
            String chimeFrequency;
            if ((periodMins % 60) == 0) {
                int periodHours = periodMins / 60;
                chimeFrequency = res.getQuantityString(
                        R.plurals.plural_hours, periodHours, periodHours);
            } else {
                chimeFrequency = res.getQuantityString(
                        R.plurals.plural_minutes, periodMins, periodMins);
            }

            // Every case fills both strings. defaultDetails is shown on screen, and altDetails,
            // built with the second week-description form, is used only for the spoken content
            // description.
            switch (chime.getChimeType()) {
                case Chime.REPEAT_SESSION:
                    String daysOfWeek =
                            DayGroup.getWeekDescription(chime.getDaysOn());
                    String altDaysOfWeek =
                            DayGroup.getWeekDescription(chime.getDaysOn(), false);

                    defaultDetails = res.getString(
                            R.string.chime_details_repeating,
                            chime.getStartTime().getFormattedTime(),
                            chime.getEndTime().getFormattedTime(),
                            chimeFrequency, daysOfWeek);

                    altDetails = res.getString(
                            R.string.chime_details_repeating,
                            chime.getStartTime().getFormattedTime(),
                            chime.getEndTime().getFormattedTime(),
                            chimeFrequency, altDaysOfWeek);
                    break;
                case Chime.SINGLE_SESSION:
                    int lengthMins = chime.getRunLengthMinutes();
                    String lengthDesc;
                    if ((lengthMins % 60) == 0) {
                        int lengthHours = lengthMins / 60;
                        lengthDesc = res.getQuantityString(
                                R.plurals.plural_hours,
                                lengthHours, lengthHours);
                    } else {
                        lengthDesc = res.getQuantityString(
                                R.plurals.plural_minutes,
                                lengthMins, lengthMins);
                    }
                    defaultDetails = res.getString(
                            R.string.chime_details_run_once,
                            chimeFrequency, lengthDesc);

                    if (chime.isEnabled()
                            && chime.getChimeType() == Chime.SINGLE_SESSION
                            && chime.getEndTime().isAfter(Clock.getCurrentTime())) {
                        // Minutes left until the end time. For example, 120 becomes "2 hours" and
                        // 45 stays "45 minutes" through the branch below.
                        int remainingMins =
                                chime.getEndTime().minutesBetween(Clock.getCurrentTime());
                        String timeLeftString;
                        // Show whole hours when possible, otherwise minutes.
                        if ((remainingMins % 60) == 0) {
                            int remainingHours = remainingMins / 60;
                            timeLeftString = res.getQuantityString(R.plurals.plural_hours,
                                    remainingHours, remainingHours);
                        } else {
                            timeLeftString = res.getQuantityString(R.plurals.plural_minutes,
                                    remainingMins, remainingMins);
                        }
                        defaultDetails += (". "
                                + res.getString(R.string.chime_detail_run_once_remaining,
                                timeLeftString));
                    }
                    // A single session has no day list, so its spoken text reuses the displayed
                    // text.
                    altDetails = defaultDetails;
                    break;

                case Chime.ALARM:
                    String daysOn;
                    String altDaysOn;
                    // An empty day set (DayGroup.NONE) makes the alarm read as "once" instead of a
                    // week description.
                    if (DayGroup.getIntFromBoolArray(chime.getDaysOn()) != DayGroup.NONE) {
                        daysOn = DayGroup.getWeekDescription(chime.getDaysOn());
                        altDaysOn = DayGroup.getWeekDescription(chime.getDaysOn(), false);
                    } else {
                        daysOn = getString(R.string.once);
                        altDaysOn = getString(R.string.once);
                    }

                    defaultDetails = res.getString(
                            R.string.chime_details_alarm,
                            chime.getStartTime().getFormattedTime(),
                            daysOn);
                    altDetails = res.getString(
                            R.string.chime_details_alarm,
                            chime.getStartTime().getFormattedTime(),
                            altDaysOn);
                    break;

                case Chime.TICK_TOCK:
                    int secondaryPeriodMins = chime.getSecondaryPeriodMinutes();
                    int tertiaryPeriodMins = chime.getTertiaryPeriodMinutes();
                    int secondaryPeriodUnits;
                    int tertiaryPeriodUnits;

                    String periodUnits;
                    String secondaryPeriodUnitsString;
                    String tertiaryPeriodUnitsString;

                    // From here periodMins holds hours when it divides by 60. chimeFrequency was
                    // already built from the minute value above, so it is unaffected. For example,
                    // a 60-minute primary period and a 15-minute secondary period give (1, hour)
                    // and (15, minute).
                    if ((periodMins % 60) == 0) {
                        periodUnits = res.getString(R.string.hour);
                        periodMins = periodMins / 60;
                    } else {
                        periodUnits = res.getString(R.string.minute);
                    }
                    if ((secondaryPeriodMins % 60)  == 0) {
                        secondaryPeriodUnitsString =
                                res.getString(R.string.hour);
                        secondaryPeriodUnits = secondaryPeriodMins / 60;
                    } else {
                        secondaryPeriodUnitsString =
                                res.getString(R.string.minute);
                        secondaryPeriodUnits = secondaryPeriodMins;
                    }
                    if ((tertiaryPeriodMins % 60) == 0) {
                        tertiaryPeriodUnitsString = res.getString(R.string.hour);
                        tertiaryPeriodUnits = tertiaryPeriodMins / 60;
                    } else {
                        tertiaryPeriodUnitsString = res.getString(R.string.minute);
                        tertiaryPeriodUnits = tertiaryPeriodMins;
                    }

                    String days;
                    String altDays;
                    // No days selected means the chime runs once
                    if (DayGroup.getIntFromBoolArray(chime.getDaysOn()) != DayGroup.NONE) {
                        days = DayGroup.getWeekDescription(chime.getDaysOn());
                        altDays = DayGroup.getWeekDescription(chime.getDaysOn(),
                                false);
                    } else {
                        days = getString(R.string.once);
                        altDays = getString(R.string.once);
                    }

                    // A tertiary period of exactly zero picks the two-period format. Any other
                    // value adds the third period and its unit to the string.
                    if (chime.getTertiaryPeriodMinutes() == 0) {
                        // Standard two option Tick-Tock
                        defaultDetails =
                                res.getString(R.string.chime_details_tick_tock,
                                        periodMins, periodUnits,
                                        secondaryPeriodUnits, secondaryPeriodUnitsString,
                                        chime.getStartTime().getFormattedTime(),
                                        chime.getEndTime().getFormattedTime(),
                                        days);

                        altDetails =
                                res.getString(R.string.chime_details_tick_tock, periodMins, periodUnits,
                                        secondaryPeriodUnits, secondaryPeriodUnitsString,
                                        chime.getStartTime().getFormattedTime(),
                                        chime.getEndTime().getFormattedTime(),
                                        altDays);
                    } else {
                        defaultDetails =
                                res.getString(R.string.chime_details_tick_tock_tack,
                                        periodMins, periodUnits,
                                        secondaryPeriodUnits, secondaryPeriodUnitsString,
                                        tertiaryPeriodUnits, tertiaryPeriodUnitsString,
                                        chime.getStartTime().getFormattedTime(),
                                        chime.getEndTime().getFormattedTime(),
                                        days);

                        altDetails =
                                res.getString(R.string.chime_details_tick_tock_tack,
                                        periodMins, periodUnits,
                                        secondaryPeriodUnits, secondaryPeriodUnitsString,
                                        tertiaryPeriodUnits, tertiaryPeriodUnitsString,
                                        chime.getStartTime().getFormattedTime(),
                                        chime.getEndTime().getFormattedTime(),
                                        altDays);
                    }
                    break;
                // An unrecognised type logs a failure but still binds a fallback text, so the row
                // renders instead of crashing the list.
                default:
                    KwadLogger.fail("Unknown chime");
                    defaultDetails = getString(R.string.chime_not_understandable);
                    altDetails = defaultDetails;
                    break;
            }

            // The default text is set first, so a disabled row, which gets no animator, keeps it
            // permanently.
            details.setText(defaultDetails);

            String ttsDescription = altDetails;
            // Only enabled rows get a next-run description and an animator.
            if (chime.isEnabled()) {
                StringBuilder nextDesc = new StringBuilder();
                Time skipUntil = chime.getSkippedUntilTime();
                // The skip description is prefixed only while the skip time lies in the future. A
                // null description adds nothing.
                if (skipUntil.isAfter(Clock.getCurrentTime())) {
                    String desc = chime.getSkippedUntilDesc(skipUntil);
                    if (desc != null) {
                        nextDesc.append(desc).append(" ");
                    }
                }
                nextDesc.append(chime.getNextChimeTimeDesc());

                // The details text alternates with the next run time description.
                ObjectAnimator flipper = ObjectAnimator.ofObject(
                        new AnimatedTextView(details), "text", detailSwitcher,
                        defaultDetails, nextDesc.toString());
                // With an infinite repeat count, each 5-second cycle restarts at the start value.
                // The details therefore show for 2.5 s and the next-time text for 2.5 s, over and
                // over.
                flipper.setRepeatCount(ValueAnimator.INFINITE);
                flipper.setDuration(5000).start();
                // Keyed by the row's TextView, so the next bind of that view, setListAdapter() or
                // onStop() can find and cancel this animator.
                flippers.put(details, flipper);

                // The spoken description joins the alternate details, the next-run text and the
                // enabled wording, so it does not flip with the visible text.
                ttsDescription = altDetails
                        + " " + nextDesc.toString()
                        + " "
                        + res.getString(R.string.currently_enabled);
            } else {
                // Disabled rows get only the alternate details plus the disabled wording.
                ttsDescription += (" "
                        + res.getString(R.string.currently_disabled));
            }

            details.setContentDescription(ttsDescription);
            details.setFocusable(false);
        }

        @Override
        public Object getItem(int position) {
            // super.getItem moves the adapter's cursor to the given position, so extractChime
            // reads that row. Callers receive a Chime, not a Cursor.
            Cursor cursor = (Cursor) super.getItem(position);
            return ChimeDBHelper.extractChime(cursor, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Called from onResume() and refresh(). The steps run in order: close the old cursor, cancel
     * and forget every row animator, then open a new cursor through the new adapter's constructor.
     */
    private void setListAdapter() {
        // The previous adapter's cursor and row flippers are released before a new query.
        if (chimeListAdapter != null) chimeListAdapter.changeCursor(null);
        for (ObjectAnimator flipper : flippers.values()) flipper.cancel();
        flippers.clear();
        chimeListAdapter = new ChimeListAdapter(getActivity());
        setListAdapter(chimeListAdapter);
    }

    /*
     * Set whether a chime is enabled and refresh the UI for all chimes.
     */
    private void setChimeEnabled(Chime chime, boolean isEnabled) {
        // The list is not rebuilt here directly. Its row reflects the new state only after the
        // adapter is replaced.
        ChimeDBHelper.getInstance(getContext()).setChimeEnabled(chime.getId(), isEnabled);
        NotificationManager notificationManager =
                (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationHelper.getChimeNotificationID(chime));
        ChimeBroadcastReceiver.sendRefreshUiBroadcast(chime.getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The fragment manager adds the returned view to the container, so it must not be attached
        // here.
        return inflater.inflate(R.layout.chime_list_fragment, container, false /* attachToParent */);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Returning true consumes the long press, so onListItemClick does not also fire. The
        // options offered depend on state: disabled chimes offer delete only; enabled single
        // sessions and day-less tick-tocks add skip and restart; other enabled chimes offer delete
        // and skip.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> l, View v, final int position, long id) {
                KwadLogger.d("long click");

                final Chime listItem = (Chime)chimeListAdapter.getItem(position);
                // Create a more options dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                if (listItem.isEnabled()) {
                    if (listItem.getChimeType() == Chime.SINGLE_SESSION
                            || (listItem.getChimeType() == Chime.TICK_TOCK
                            && DayGroup.getIntFromBoolArray(listItem.getDaysOn()) == DayGroup.NONE)) {
                        builder.setTitle(R.string.more_options).setItems(new CharSequence[]
                                        {getString(R.string.delete), getString(R.string.skip_for_a_while),
                                                getString(R.string.restart)},
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The values of which are indexes into the item array
                                        // above: 0 for delete, 1 for skip, 2 for restart.
                                        switch(which) {
                                            case 0:
                                                notifier.onChimeDeleteSelection(listItem.getId());
                                                break;
                                            case 1:
                                                Utils.openSkipDialog(getContext(), getLayoutInflater(),
                                                        listItem);
                                                break;
                                            case 2:
                                                // Restart re-enables the chime, lets its logic reset
                                                // its schedule from the current time, then persists
                                                // it.
                                                listItem.setEnabled(true);
                                                listItem.enableAsOf(Clock.getCurrentTime());
                                                Utils.saveChime(listItem);
                                                break;
                                        }
                                    }
                                });
                    } else {
                        builder.setTitle(R.string.more_options).setItems(new CharSequence[]
                                        {getString(R.string.delete), getString(R.string.skip_for_a_while)},
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch(which) {
                                            case 0:
                                                notifier.onChimeDeleteSelection(listItem.getId());
                                                break;
                                            case 1:
                                                Utils.openSkipDialog(getContext(),
                                                        getLayoutInflater(), listItem);
                                                break;
                                        }
                                    }
                                });
                    }
                } else {
                    builder.setTitle(R.string.more_options).setItems(new CharSequence[]
                                    {getString(R.string.delete)},
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch(which) {
                                        case 0:
                                            notifier.onChimeDeleteSelection(listItem.getId());
                                            break;
                                    }
                                }
                            });
                }
                builder.show();
                return true;
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        KwadLogger.d("in onListItemClick for ListFrag");
        // Translates the clicked position into the chime's database ID for the activity.
        Chime chime = (Chime) chimeListAdapter.getItem(position);
        notifier.onChimeSelected(chime.getId());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Create the menu with delete all if there is a chime listed.
        try(Cursor cursor = ChimeDBHelper.getInstance(getContext()).getAllChimesCursor()) {
            if(cursor.getCount() > 0) {
                inflater.inflate(R.menu.chime_list_fragment, menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.action_delete_all:
                notifier.onDeleteAllSelection();
                return true;
        }
        // Returning false for unhandled items lets the activity or other fragments handle them.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is built before the receiver is registered. A broadcast can therefore only
        // trigger refresh() once an adapter exists and the fragment is resumed.
        setListAdapter();
        LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(refreshReceiver,
                new IntentFilter("com.kwad.chime.action.REFRESH_UI"));
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so refresh broadcasts are ignored while paused.
        LocalBroadcastManager.getInstance(App.getContext()).unregisterReceiver(refreshReceiver);
        super.onPause();
    }

    @Override
    public void onStop() {
        if (chimeListAdapter != null) {
            // changeCursor(null) closes the old cursor and empties the list until the next
            // onResume, which also starts the rows' flippers again.
            chimeListAdapter.changeCursor(null);
        }
        // Animators are cancelled here too, so no row keeps animating after the fragment stops.
        for (ObjectAnimator flipper : flippers.values()) flipper.cancel();
        flippers.clear();
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity that does not implement ChimeListListener fails on attach, with a
            // message naming the activity.
            notifier = (ChimeListListener) activity;
        } catch(ClassCastException e) {
            throw new ClassCastException(activity + " must implement ChimeListListener");
        }
    }

    /*
     * Refresh the UI based on a change to one of the chimes.
     */
    public void refresh() {
        // Rebuilds the whole adapter with a new query rather than updating single rows.
        setListAdapter();
    }
}
