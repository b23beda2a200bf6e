/*
 * Shows a full-screen ringing screen for one chime, read from the launching intent, with controls
 * to dismiss, snooze, skip upcoming occurrences or turn the chime off. Dismiss, skip, turn-off and
 * back all end in stopRingingAndFinish, which records a dismissal, restores the chime's stream
 * volume and finishes. Snooze only finishes. Each onResume rebuilds the action rows and registers
 * stopRingingReceiver for both local and system broadcasts, so a stop or dismissal of the same
 * chime elsewhere closes this screen. It also sets window flags to show over the lock screen.
 * onPause treats leaving a screen that once had focus as a dismissal, and a banner ad is loaded
 * unless the app is ad free.
 */
package com.kwad.chime;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.kwad.utils.KwadLogger;
import com.kwad.utils.Time;

public class AlarmActivity extends Activity {
    /**
     * Closes this screen without dismissing and without restoring volume; only the
     * LocalBroadcastManager filter in onResume lists it, so it must be sent locally.
     */
    static final String ACTION_CLOSE_ALARM_ACTIVITY = "com.kwad.chime.action.CLOSE_ALARM_ACTIVITY";

    private FrameLayout adViewContainer;
    private AdView adView;
    private Chime chime;
    /**
     * Timestamp extra of the launching intent, or -1 when absent; used to ignore stop-ringing
     * syncs for earlier triggers and passed on to dismissal and snooze.
     */
    private long triggerTime;
    /**
     * Latched true the first time the window gains focus and never reset; onPause uses it to tell
     * a lock-screen launch apart from a real departure.
     */
    private volatile boolean hadFocus;
    /**
     * True from registration in onResume until onPause unregisters, so onDestroy unregisters only
     * when onPause skipped or failed that step.
     */
    private boolean receiversRegistered;

    /**
     * Registered twice in onResume: once with LocalBroadcastManager and once with the system. Both
     * are unregistered in onPause, except when the activity pauses without ever having had focus;
     * then onDestroy unregisters them.
     */
    private final BroadcastReceiver stopRingingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            KwadLogger.d("alarm activity got " + intent.getAction());
            // Without a loaded chime the id comparisons below would throw, so such a broadcast is
            // dropped.
            if (chime == null) {
                KwadLogger.w("stopRingingReceiver got an intent before local Chime was set");
                return;
            }
            // The close action carries no chime payload, so it is handled before the payload is
            // parsed.
            if (ACTION_CLOSE_ALARM_ACTIVITY.equals(intent.getAction())) {
                finish();
                return;
            }

            Chime c = ChimeBroadcastReceiver.getChime(intent);
            if (c == null) {
                KwadLogger.fail("stopRingingReceiver got an intent with no valid Chime data");
                return;
            }
            if ("com.kwad.chime.action.SYNC_STOP_RINGING".equals(intent.getAction())) {
                // The timestamp comes from the broadcast; one without it (a deletion) applies to
                // the trigger that is ringing.
                long ts = intent.getLongExtra("trigger_timestamp", triggerTime);
                // A sync for an older trigger leaves this one ringing: with triggerTime 1000, ts
                // 900 is ignored while ts 1000 or later stops it. False is passed so no new
                // dismissal is recorded.
                if (chime.idsMatch(c) && ts >= triggerTime) stopRingingAndFinish(false);
            } else if ("com.kwad.chime.action.TURN_CHIME_OFF".equals(intent.getAction())
                    || "com.kwad.chime.action.CHIME_DISMISSED".equals(intent.getAction())) {
                // Turn-off and dismissed broadcasts for the same chime stop ringing and also
                // record a dismissal here.
                if (chime.idsMatch(c))
                    stopRingingAndFinish(true);
            } else {
                KwadLogger.wtf("stopRingingReceiver got an intent that it wasn't designed for: " + intent.getAction());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        adViewContainer = findViewById(R.id.lyt_ad);
        // Without a chime there is nothing to show, so the activity closes at once and returns
        // before any views are filled.
        chime = ChimeBroadcastReceiver.getChime(getIntent());
        if (chime == null) {
            KwadLogger.fail("alarm activity opened with null chime");
            finish();
            return;
        }
        triggerTime = getIntent().getLongExtra("trigger_timestamp", -1);

        //show the title
        TextView txtTitle = findViewById(R.id.txt_name);
        txtTitle.setText(chime.getName());

        View btnDismiss = findViewById(R.id.btn_dismiss);
        btnDismiss.setOnClickListener(view -> stopRingingAndFinish(true));

        // The initialization callback only logs; handleAdView runs right away without waiting for
        // it.
        MobileAds.initialize(this, initializationStatus -> KwadLogger.d("ad initialization status: " + initializationStatus));
        handleAdView();
        KwadLogger.v("creating alarm activity");
    }

    /**
     * Rebuilds the snooze, skip, description and turn-off controls from the chime's next time.
     * With no next time, skip and turn-off are hidden.
     */
    private void setStatusActions() {
        if (chime == null) {
            KwadLogger.fail("trying to set status actions with null chime");
            return;
        }
        Time nextTime = chime.getNextChimeTime();

        /*
         * Set up the next chime row
         */
        View skipLayout = findViewById(R.id.lyt_skip_inputs);
        if (nextTime != null) {
            int period = chime.getPeriodMinutes();
            // Snooze would collide with the next chime once now reaches half a period before it:
            // with period 10 and next time 8:30 the cutoff is 8:25, and any time from 8:25 on
            // counts as interfering.
            boolean interferes = System.currentTimeMillis() >= nextTime.addMinutes(-period / 2).toMillis();
            KwadLogger.d("won't interfere: " + !interferes);

            // Snooze is offered only for periods of at least 6 minutes that still leave room
            // before the next chime.
            boolean showSnooze = period >= 6 && !interferes;
            Button btnSnooze = findViewById(R.id.btn_snooze);
            if (showSnooze) {
                btnSnooze.setOnClickListener(v -> {
                    // Only finish is called here; onPause then runs stopRingingAndFinish(true) if
                    // the window ever had focus.
                    ChimeBroadcastReceiver.snoozeIfPossible(chime, triggerTime);
                    finish();
                });
                btnSnooze.setVisibility(View.VISIBLE);
            } else {
                btnSnooze.setVisibility(View.GONE);
            }

            skipLayout.setVisibility(View.VISIBLE);
            final Spinner spinnerOptions = findViewById(R.id.spnr_skip_options);
            final View skipNNLayout = findViewById(R.id.lyt_skip_next_n);
            final Button skipBtn = findViewById(R.id.btn_skip);

            // Only position 2 needs the count field, and the other choices hide it; positions
            // match the skip button's switch below.
            spinnerOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    switch (i) {
                        case 0: // skip next
                            skipNNLayout.setVisibility(View.GONE);
                            break;
                        case 1: // skip rest of day
                            skipNNLayout.setVisibility(View.GONE);
                            break;
                        case 2: // skip next n
                            skipNNLayout.setVisibility(View.VISIBLE);
                            break;
                        default:
                            KwadLogger.fail("Invalid skip option: " + i);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // Without the upgrade only skip-next is offered: the spinner and count field are
            // hidden and the button skips one occurrence.
            boolean superSettingsUpgrade = App.hasSuperSettingsUpgrade();
            if (!superSettingsUpgrade) {
                spinnerOptions.setVisibility(View.GONE);
                skipNNLayout.setVisibility(View.GONE);
                skipBtn.setText(R.string.skip_next);
                skipBtn.setOnClickListener(v -> {
                    chime.skipNextN(1);
                    Utils.saveChime(chime);
                    stopRingingAndFinish(true);
                });
            } else {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
                // The saved skip option preselects the spinner, defaulting to position 0, skip
                // next.
                int skipNotificationOption = sp.getInt("pref_notifications_skip_option", 0);
                spinnerOptions.setSelection(skipNotificationOption);
                // Each choice changes the chime, saves it, then stops ringing with a dismissal.
                skipBtn.setOnClickListener(v -> {
                    int selectedItemPos = spinnerOptions.getSelectedItemPosition();
                    switch (selectedItemPos) {
                        case 0: // skip next
                            chime.skipNextN(1);
                            Utils.saveChime(chime);
                            stopRingingAndFinish(true);
                            break;
                        case 1: // skip rest of day
                            chime.skipRestOfDay();
                            Utils.saveChime(chime);
                            stopRingingAndFinish(true);
                            break;
                        case 2: // skip next n
                            EditText edtSkipNN = skipLayout.findViewById(R.id.edt_skip_count);
                            int skipCount = Utils.parseInt(edtSkipNN.getText().toString());
                            // A negative count shows a toast and leaves the alarm ringing; zero is
                            // passed on to skipNextN.
                            if (skipCount < 0) {
                                KwadLogger.e("Invalid skip count");
                                Toast.makeText(App.getContext(), R.string.invalid_input, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            chime.skipNextN(skipCount);
                            Utils.saveChime(chime);
                            stopRingingAndFinish(true);
                            break;
                        default:
                            KwadLogger.fail("Invalid skip option: " + selectedItemPos);
                    }
                });
            }
        } else {   // if next chime time is null, don't show the skip options
            skipLayout.setVisibility(View.GONE);
        }

        // nextTime may be null here; the description is still set in that case.
        String desc = chime.getNextChimeTimeDesc(nextTime);
        TextView txtDesc = findViewById(R.id.txt_desc);
        txtDesc.setText(desc);

        View btnTurnOff = findViewById(R.id.btn_turn_off);
        if (nextTime == null)
            btnTurnOff.setVisibility(View.GONE);
        else {
            btnTurnOff.setOnClickListener(v -> {
                // Disables the chime by id before finishing with a dismissal.
                ChimeBroadcastReceiver.setChimeEnabled(chime.getId(), false);
                stopRingingAndFinish(true);
            });
            btnTurnOff.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume because snooze availability depends on the current time.
        setStatusActions();

        //register receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kwad.chime.action.SYNC_STOP_RINGING");
        filter.addAction(AlarmActivity.ACTION_CLOSE_ALARM_ACTIVITY);
        // Sync and close actions arrive through LocalBroadcastManager while turn-off and dismissed
        // arrive as system broadcasts, so the same receiver is registered twice.
        LocalBroadcastManager.getInstance(this).registerReceiver(stopRingingReceiver, filter);

        filter = new IntentFilter();
        filter.addAction("com.kwad.chime.action.TURN_CHIME_OFF");
        filter.addAction("com.kwad.chime.action.CHIME_DISMISSED");

        // The exported flag exists from API 33; RECEIVER_NOT_EXPORTED keeps other apps' broadcasts
        // out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stopRingingReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stopRingingReceiver, filter);
        }
        receiversRegistered = true;

        //turn screen on
        Window window = getWindow();
        // Together these show the alarm over a locked screen, wake the display and keep it on
        // while ringing.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (adView != null)
            adView.resume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        KwadLogger.d("owfc: " + hasFocus);
        // OR-assignment latches focus, so losing it later never clears the flag.
        hadFocus |= hasFocus;
    }

    @Override
    public void onPause() {
        KwadLogger.d("hfdop: " + hasWindowFocus() + ", hf: " + hadFocus);
        if (!hadFocus && !hasWindowFocus()) {
            /*If this activity had never had focus (i.e. if the alarm was triggered during
            a locked screen scenario), don't do everything below*/
            KwadLogger.d("aa pausing in lock screen scenario");
            super.onPause();
            return;
        }
        KwadLogger.d("aa pausing");

        // Both unregistrations share one try; if either throws, receiversRegistered stays true and
        // onDestroy tries again.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(stopRingingReceiver);
            unregisterReceiver(stopRingingReceiver);
            receiversRegistered = false;
        } catch (Exception e) {
            KwadLogger.fail("tried to unregister unregistered receiver", e);
        }
        if (adView != null)
            adView.pause();

        // Leaving after focus counts as a dismissal, including the snooze path that only called
        // finish.
        stopRingingAndFinish(true);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The chime's notification is cancelled and a UI refresh is broadcast for its id.
        nm.cancel(NotificationHelper.getChimeNotificationID(chime));
        ChimeBroadcastReceiver.sendRefreshUiBroadcast(chime.getId());

        super.onPause();
    }

    @Override
    protected void onStop() {
        KwadLogger.d("aa stopping");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        KwadLogger.d("aa destroying");
        // Needed only when onPause returned early or its unregistration threw; otherwise the flag
        // is already false.
        if (receiversRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(stopRingingReceiver);
            unregisterReceiver(stopRingingReceiver);
        }
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back records a dismissal and restores volume instead of the default finish alone.
        stopRingingAndFinish(true);
    }

    /**
     * Shared exit. dismiss false is used by sync-driven stops; the stream volume is restored
     * either way before finishing.
     */
    private void stopRingingAndFinish(boolean dismiss) {
        KwadLogger.d("alarm activity straf (" + dismiss + ")");
        if (dismiss) ChimeMetadataSyncHelper.dismissChime(chime, triggerTime);
        ChimeBroadcastReceiver.restoreStreamVolume(chime.getStreamType());
        finish();
    }

    /**
     * Ad-free users get the container hidden; otherwise one AdView is created and configured once.
     */
    private void handleAdView() {
        if (App.isAdFree()) {
            adViewContainer.setVisibility(View.GONE);
        } else {
            if (adView == null) {
                adView = new AdView(this);
                // Posting defers setup until after the current layout pass, so the container has
                // been laid out before Utils.getAdSize reads it.
                adViewContainer.post(() -> {
                    if (KwadLogger.DEBUG_MODE)
                        adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111"); //test ID
                    else
                        adView.setAdUnitId(getString(R.string.admob_id));

                    // Clearing first leaves this ad view as the container's only child.
                    adViewContainer.removeAllViews();
                    adViewContainer.addView(adView);
                    AdSize adSize = Utils.getAdSize(this, adViewContainer);
                    adView.setAdSize(adSize);
                    try {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        adView.loadAd(adRequest);
                    } catch (Exception e) {
                        KwadLogger.e("ad loading failed again: " + e.getMessage(), e);
                    }

                });
            }
            adViewContainer.setVisibility(View.VISIBLE);
        }
    }
}
