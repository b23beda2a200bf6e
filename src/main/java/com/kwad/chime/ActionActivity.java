/*
 * Shows or saves an alarm chime that another app asked for. A set-alarm intent aimed straight at
 * this activity is turned into a chime with the receiver's builder, while a forwarded intent
 * carries a prebuilt chime. In both cases a chime that qualifies for skipping the UI is saved and
 * the activity closes. Otherwise the settings fragment opens, and its listener callbacks finish
 * the activity or delete the chime.
 */
package com.kwad.chime;

import android.os.Bundle;
import android.provider.AlarmClock;

import androidx.appcompat.app.AppCompatActivity;

public class ActionActivity extends AppCompatActivity implements ChimeSettingsFragment.ChimeSettingsListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action);

        // Any other action loads nothing and leaves the empty layout showing.
        if (AlarmClock.ACTION_SET_ALARM.equals(getIntent().getAction())) {
            Chime chime = ActionBroadcastReceiver.getChime(getIntent());
            handleChime(chime);
        } else if (ActionBroadcastReceiver.FULL_CHIME_DATA.equals(getIntent().getAction())) {
            //chime was built somewhere else and passed along whole
            Chime chime = getIntent().getParcelableExtra(ActionBroadcastReceiver.FULL_CHIME_DATA);
            handleChime(chime);
        }
    }

    private void handleChime(Chime chime) {
        // Uses the same skip rule as the receiver, so both entry routes decide alike.
        if (ActionBroadcastReceiver.shouldSkipUi(getIntent(), chime)) {
            Utils.saveChime(chime);
            finish();
        } else {
            openChime(chime);
        }
    }

    private void openChime(Chime chime) {
        final ChimeSettingsFragment frag = ChimeSettingsFragment.newInstance(chime);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_placeholder, frag, "tag_settings_frag")
                .commit();
    }

    @Override
    public void onSuperSettingsUpgradeRequest() {
        //unused here
    }

    @Override
    public void onChimeSettingsDone() {
        finish();
    }

    @Override
    public void onChimeDeleteSelection(int chimeId) {
        // This only removes the stored chime by id; the activity does not close here.
        ChimeDBHelper.getInstance(this).deleteChime(chimeId);
    }
}
