package com.kwad.chime;

import static android.app.Activity.RESULT_CANCELED;
import static android.content.Context.AUDIO_SERVICE;
import static android.content.Context.NOTIFICATION_SERVICE;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.kwad.utils.Day;
import com.kwad.utils.DayGroup;
import com.kwad.utils.KwadLogger;
import com.kwad.utils.Time;

import java.util.ArrayList;

/**
 * Lets user define a Chime profile with a variety of options.
 */
public class ChimeSettingsFragment extends Fragment implements Utils.PermissionHandler {

    //Request code for the ringtone picker result
    private static final int REQUEST_CODE_RINGTONE = 1;

    //Used to store & restore this fragment's chime
    private static final String CHIME_ID = "chime_id";

    private NotificationManager notificationManager;

    /**
     * Activities that contain this fragment must implement this interface in
     * order to receive event callbacks.
     */
    public interface ChimeSettingsListener {
        void onSuperSettingsUpgradeRequest();
        void onChimeSettingsDone();
        void onChimeDeleteSelection(int chimeID);
    }

    private ViewModelProvider viewModelProvider;
    private ChimeSettingsListener notifier;
    private Chime chime;
    private boolean awaitingNewTime = false;
    private EditText edtName;
    private CheckBox chkVibe, chkNotiLed;
    private CheckBox chkShowNoti, chkPersistent;
    private Button btnRingtone;
    private volatile boolean isSettingUp = false;
    private int callingViewID = -1;
    //Fallback context for the time picker dialog
    private Activity attachedActivity;

    /**
     * Factory method, packages the relevant chime data
     * @param chimeID chime ID to load
     * @return new instance of {@link ChimeSettingsFragment}
     */
    static ChimeSettingsFragment newInstance(int chimeID) {
        final ChimeSettingsFragment fragment = new ChimeSettingsFragment();
        final Bundle args = new Bundle();
        args.putInt(CHIME_ID, chimeID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory method, packages the relevant chime data
     * @param chime full chime data to load
     * @return new instance of {@link ChimeSettingsFragment}
     */
    static ChimeSettingsFragment newInstance(@NonNull Chime chime) {
        final ChimeSettingsFragment fragment = new ChimeSettingsFragment();
        final Bundle args = new Bundle();
        // The key must match the one onCreate checks before CHIME_ID.
        args.putParcelable("full_chime_data", chime);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        notificationManager = (NotificationManager) getContext().getSystemService(NOTIFICATION_SERVICE);

        viewModelProvider = new ViewModelProvider(this);
        ChimeViewModel viewModel = viewModelProvider.get(ChimeViewModel.class);

        // Arguments are read in order of precedence: full chime data, then a chime ID, then the
        // chime under ID -1. The keys must match those written by the two newInstance methods.
        if (getArguments() == null) {
            chime = viewModel.getChime(-1);
        } else if (getArguments().containsKey("full_chime_data")) {
            chime = getArguments().getParcelable("full_chime_data");
        } else if (getArguments().containsKey(CHIME_ID)){
            chime = viewModel.getChime(getArguments().getInt(CHIME_ID));
        } else {
            //shouldn't ever get here
            chime = viewModel.getChime(-1);
        }
        // A null from either source also falls back to getChime(-1), so chime is non-null once
        // onCreate returns.
        if (chime == null) {
            KwadLogger.fail("Chime was null in CSF.onCreate()");
            chime = viewModel.getChime(-1);
        }

        // Storage permission is requested up front when the chime has a ringtone, since reading
        // its title may need it.
        if (ChimeProcessor.getEffectiveRingtone(chime) != null) {
            Utils.maybeRequestExternalStoragePermission(this, true);
        }
    }

    @Override
    public View onCreateView(
    		LayoutInflater inflater,
    		ViewGroup container,
    		Bundle savedInstanceState
    ) {
        return inflater.inflate(
        		R.layout.chime_settings_fragment,
        		container,
        		false
        );
    }

    @Override
    public void onViewCreated(
    		@NonNull View rootView,
    		Bundle savedInstanceState
    ) {
        //Set up cancel button
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(
        		v -> notifier.onChimeSettingsDone()
        );

        //Set up save button
        rootView.findViewById(R.id.btn_save).setOnClickListener(
        		v -> {
        	        // Taking focus from the name box fires its focus listener, which writes the
        	        // typed name into the chime before saving.
        	        v.requestFocus();
        			if (saveChime()) {
        			    KwadLogger.v("chime saved");
        				notifier.onChimeSettingsDone();
        			}
        	    }
        );

        //Name box
        edtName = rootView.findViewById(R.id.edt_name);
        edtName.requestFocus();
        edtName.setOnFocusChangeListener(
        		(v, hasFocus) -> {
        	        // The name is written only when focus leaves the box, not on each keystroke.
        	        // saveChime also reads the box directly.
        	        if (isSettingUp) return;
        			if (!hasFocus) {
        			    String name = ((EditText) v).getText().toString();
        				chime.setName(name);
        			}
        	    }
        );

        //Enable/disable toggle
        final ToggleButton tglEnabled = rootView.findViewById(R.id.tgl_enabled);
        tglEnabled.setOnClickListener(
        		v -> {
        	        if (isSettingUp) return;
        			chime.setEnabled(((ToggleButton) v).isChecked());
        			updateChimeTimeList();
        	    }
        );

        //"Repeat" spinner - determines which chime type's options are shown
        final Spinner spnrRepeat = rootView.findViewById(R.id.spnr_repeat);
        spnrRepeat.setOnItemSelectedListener(
        		new OnItemSelectedListener() {            
        			@Override
        			public void onItemSelected(
        					AdapterView<?> parent,
        					View v,
        					int position,
        					long id
        			) {
        				if (isSettingUp) return;
        				// Spinner positions don't match chime type numbers. Position 0 is type 2,
        				// 1 is type 1, 2 is type 3 and 3 is type 4. showChimeSettings maps them
        				// back, so reordering the spinner entries means changing both places.
        				switch (position) {
        				case 0:
        					//Chime with run length and timeout
        					chime.setChimeType(Chime.SINGLE_SESSION);
        					//Show/hide layouts
        					rootView.findViewById(R.id.lyt_end).setVisibility(GONE);
        					rootView.findViewById(R.id.lyt_repeat_options_run_length)
                                .setVisibility(VISIBLE);
        					rootView.findViewById(R.id.lyt_repeat_options_repeat)
                                .setVisibility(GONE);
        					rootView.findViewById(R.id.lyt_timeout).setVisibility(VISIBLE);
        					//Set the start label text
        					((TextView) rootView.findViewById(R.id.txt_start)).setText(
        						getString(R.string.start)
        					);
        					rootView.findViewById(R.id.lyt_tick_tock).setVisibility(GONE);
        					break;
        				case 1:
        					//Chime with end time and timeout
        					chime.setChimeType(Chime.REPEAT_SESSION);
        					//Show/hide layouts
        					rootView.findViewById(R.id.lyt_end).setVisibility(VISIBLE);
        					rootView.findViewById(R.id.lyt_repeat_options_run_length)
                                .setVisibility(GONE);
        					rootView.findViewById(R.id.lyt_repeat_options_repeat)
                                .setVisibility(VISIBLE);
        					rootView.findViewById(R.id.lyt_timeout).setVisibility(VISIBLE);
        					//Set the start label text
        					((TextView) rootView.findViewById(R.id.txt_start)).setText(
        						getString(R.string.start)
        					);
        					rootView.findViewById(R.id.lyt_tick_tock).setVisibility(GONE);
        					break;
        				case 2:
        					//Handle absolute time Chime
        					chime.setChimeType(Chime.ALARM);
        					//Show/hide layouts
        					rootView.findViewById(R.id.lyt_end).setVisibility(GONE);
        					rootView.findViewById(R.id.lyt_repeat_options_run_length)
                                .setVisibility(GONE);
        					rootView.findViewById(R.id.lyt_repeat_options_repeat)
                                .setVisibility(VISIBLE);
        					rootView.findViewById(R.id.lyt_timeout).setVisibility(GONE);
        					//Set the start label text
        					((TextView) rootView.findViewById(R.id.txt_start)).setText(
        						getString(R.string.time)
        					);
        					rootView.findViewById(R.id.lyt_tick_tock).setVisibility(GONE);
        					break;
        				case 3:
                            //Handle tick-tock chime
                            chime.setChimeType(Chime.TICK_TOCK);
                            //Show/hide layouts
                            rootView.findViewById(R.id.lyt_end)
                                    .setVisibility(VISIBLE);
                            rootView.findViewById(R.id.lyt_repeat_options_run_length)
                                    .setVisibility(GONE);
                            rootView.findViewById(R.id.lyt_repeat_options_repeat)
                                    .setVisibility(VISIBLE);
                            rootView.findViewById(R.id.lyt_timeout).setVisibility(GONE);
                            //Set the start label text
                            ((TextView) rootView.findViewById(R.id.txt_start)).setText(
                                    getString(R.string.start)
                            );
                            rootView.findViewById(R.id.lyt_tick_tock)
                                    .setVisibility(VISIBLE);
                            break;
        				}
        				// Rewrites every widget from the chime so the layouts just made visible
        				// show its stored values, then rebuilds the time list for the new type.
        				showChimeSettings();
        				updateChimeTimeList();
        			}
            
        			@Override
        			public void onNothingSelected(AdapterView<?> parent) {
        				//Do nothing
        			}
        		}
        );

        //Day toggles
        final ToggleButton tglSun = rootView.findViewById(R.id.tgl_sun);
        tglSun.setOnClickListener(
        		v -> {
        			if (isSettingUp) return;
        			chime.setDayOn(Day.SUNDAY, ((ToggleButton) v).isChecked());
        			updateChimeTimeList();
        		}
        );
        final ToggleButton tglMon = rootView.findViewById(R.id.tgl_mon);
        tglMon.setOnClickListener(
        		v -> {
        			if (isSettingUp) return;
        			chime.setDayOn(Day.MONDAY, ((ToggleButton) v).isChecked());
        			updateChimeTimeList();
        		}
        );
        final ToggleButton tglTues = rootView.findViewById(R.id.tgl_tues);
        tglTues.setOnClickListener(
        		v -> {
        			if (isSettingUp) return;
        			chime.setDayOn(Day.TUESDAY, ((ToggleButton) v).isChecked());
        			updateChimeTimeList();
        		}
        );
        final ToggleButton tglWed = rootView.findViewById(R.id.tgl_wed);
        tglWed.setOnClickListener(
        		v -> {
        			if (isSettingUp) return;
        			chime.setDayOn(Day.WEDNESDAY, ((ToggleButton) v).isChecked());
        			updateChimeTimeList();
        		}
        );
        final ToggleButton tglThurs = rootView.findViewById(R.id.tgl_thurs);
        tglThurs.setOnClickListener(
        		v -> {
        			if (isSettingUp) return;
        			chime.setDayOn(Day.THURSDAY, ((ToggleButton) v).isChecked());
        			updateChimeTimeList();
        		}
        );
        final ToggleButton tglFri = rootView.findViewById(R.id.tgl_fri);
        tglFri.setOnClickListener(
        		v -> {
        			if (isSettingUp) return;
        			chime.setDayOn(Day.FRIDAY, ((ToggleButton) v).isChecked());
        			updateChimeTimeList();
        		}
        );
        final ToggleButton tglSat = rootView.findViewById(R.id.tgl_sat);
        tglSat.setOnClickListener(
        		v -> {
        			if (isSettingUp) return;
        			chime.setDayOn(Day.SATURDAY, ((ToggleButton) v).isChecked());
        			updateChimeTimeList();
        		}
        );

        //Start and end time TextViews
        final TextView txtStartTime = rootView.findViewById(R.id.txt_start_time);
        txtStartTime.setOnClickListener(
        		v -> {
        			if (isSettingUp) return;
        			openTimePickerDialog(v.getId(), chime.getStartTime(), getActivity());
                }
        );
        final TextView txtEndTime = rootView.findViewById(R.id.txt_end_time);
        txtEndTime.setOnClickListener(
        		v -> {
        			if (isSettingUp) return;
        			openTimePickerDialog(v.getId(), chime.getEndTime(), getActivity());
        		}
        );

        //Timeout settings
        final EditText edtTimeout = rootView.findViewById(R.id.edt_timeout);
        final Spinner spnrTimeout = rootView.findViewById(R.id.spnr_timeout);
        spnrTimeout.setOnItemSelectedListener(
        		new OnItemSelectedListener() {            
        			@Override
        			public void onItemSelected(
        					AdapterView<?> parent,
        					View v,
        					int position,
        					long id
        			) {
        				if (isSettingUp) return;
        				updateTimeout();
        			}
            
        			@Override
        			public void onNothingSelected(AdapterView<?> parent) {
        				//Do nothing
        			}
    		    }
        );
        edtTimeout.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void onTextChanged(
                    		CharSequence s,
                    		int start,
                    		int before,
                    		int count
                    ) {
                        if (isSettingUp) return;
                        updateTimeout();
                    }

                    @Override
                    public void beforeTextChanged(
                    		CharSequence s,
                    		int start,
                    		int count,
                    		int after
                    ) {
                        //Do nothing
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        //Do nothing
                    }
                }
        );

        final EditText edtTick = rootView.findViewById(R.id.edt_tick);
        final Spinner spnrTick = rootView.findViewById(R.id.spnr_tick);
        spnrTick.setOnItemSelectedListener(
                new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent,
                            View v,
                            int position,
                            long id
                    ) {
                        if (isSettingUp) return;
                        updateTickTimeout();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        //Do nothing
                    }
                }
        );
        edtTick.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void onTextChanged(
                            CharSequence s,
                            int start,
                            int before,
                            int count
                    ) {
                        if (isSettingUp) return;
                        updateTickTimeout();
                    }

                    @Override
                    public void beforeTextChanged(
                            CharSequence s,
                            int start,
                            int count,
                            int after
                    ) {
                        //Do nothing
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        //Do nothing
                    }
                }
        );
        final EditText edtTock = rootView.findViewById(R.id.edt_tock);
        final Spinner spnrTock = rootView.findViewById(R.id.spnr_tock);
        spnrTock.setOnItemSelectedListener(
                new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent,
                            View v,
                            int position,
                            long id
                    ) {
                        if (isSettingUp) return;
                        updateTockTimeout();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        //Do nothing
                    }
                }
        );
        edtTock.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void onTextChanged(
                            CharSequence s,
                            int start,
                            int before,
                            int count
                    ) {
                        if (isSettingUp) return;
                        updateTockTimeout();
                    }

                    @Override
                    public void beforeTextChanged(
                            CharSequence s,
                            int start,
                            int count,
                            int after
                    ) {
                        //Do nothing
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        //Do nothing
                    }
                }
        );

        final EditText edtTack = rootView.findViewById(R.id.edt_tack);
        final Spinner spnrTack = rootView.findViewById(R.id.spnr_tack);
        spnrTack.setOnItemSelectedListener(
                new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent,
                            View v,
                            int position,
                            long id
                    ) {
                        if (isSettingUp) return;
                        updateTackTimeout();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        //Do nothing
                    }
                }
        );
        edtTack.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void onTextChanged(
                            CharSequence s,
                            int start,
                            int before,
                            int count
                    ) {
                        if (isSettingUp) return;
                        updateTackTimeout();
                    }

                    @Override
                    public void beforeTextChanged(
                            CharSequence s,
                            int start,
                            int count,
                            int after
                    ) {
                        //Do nothing
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        //Do nothing
                    }
                }
        );

        //Run Length settings
        final EditText edtRunLength = rootView.findViewById(R.id.edt_run_length);
        final Spinner spnrRunLength = rootView.findViewById(R.id.spnr_run_length);
        spnrRunLength.setOnItemSelectedListener(
                new OnItemSelectedListener() {            
        			@Override
        			public void onItemSelected(
        					AdapterView<?> parent,
        					View v,
        					int position,
        					long id
        			) {
        				if (isSettingUp) return;
        				updateRunLength();
        			}
            
        			@Override
        			public void onNothingSelected(AdapterView<?> parent) {
        				//Do nothing
        			}
    		    }
        );
        edtRunLength.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void onTextChanged(
                    		CharSequence s,
                    		int start,
                    		int before,
                    		int count
                    ) {
                        if (isSettingUp) return;
                        updateRunLength();
                    }

                    @Override
                    public void beforeTextChanged(
                    		CharSequence s,
                    		int start,
                    		int count,
                    		int after
                    ) {
                        //Do nothing
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        //Do nothing
                    }
                }
        );
        btnRingtone = rootView.findViewById(R.id.btn_select_ringtone);
        btnRingtone.setOnClickListener(
        		v -> {
        			if (isSettingUp) return;
            		// When the channel exists, the sound is picked in system settings and onResume
            		// copies it back into the chime. Without a channel the app's own picker is
            		// used.
            		if (notificationChannelExists()) {
            			openNotificationChannelSettings();
            		}
            		else {
            		    //Show the ringtone picker
            			openRingtonePicker();
            		}
            	}
        );
        
        //Some devices don't allow volume adjustment, and so the volume settings are
        // hidden there
        AudioManager audioManager = (AudioManager) App.getContext().getSystemService(AUDIO_SERVICE);
        // On devices with fixed volume the volume layout is hidden and these listeners are never
        // attached, so the mode and percentage can't change here.
        boolean volAdjustmentAllowed = !audioManager.isVolumeFixed();
        
        if (volAdjustmentAllowed) {
	        final Spinner spnrVolumeMode = rootView.findViewById(R.id.spnr_volume_mode);
	        spnrVolumeMode.setOnItemSelectedListener(
	        		new OnItemSelectedListener() {
	        			@Override
	        			public void onItemSelected(
	        					AdapterView<?> parent,
	        					View v,
	        					int position,
	        					long id
	        			) {
	        				if (isSettingUp) return;
	        				switch (position) {
	        				case 0:
	        					// Mode 0 hides the seek bar. Only mode 2 uses it.
	        					chime.setStreamAdjustmentMode(Chime.SYSTEM_LEVEL);
	        					rootView.findViewById(R.id.sk_volume)
	        					.setVisibility(GONE);
	        					break;
	        				case 1:
	        					//Handle simple "use default" or "set just media volume"
	        					chime.setStreamAdjustmentMode(Chime.APP_DEFAULT);
	        					rootView.findViewById(R.id.sk_volume)
	        					.setVisibility(GONE);
	        					break;        							
	        				case 2:
	        					//Handle advanced settings
	        					chime.setStreamAdjustmentMode(Chime.INDIVIDUAL);
	        					rootView.findViewById(R.id.sk_volume)
	        					.setVisibility(VISIBLE);

	        					break;
	        				default:
	        					// An unexpected position is logged, and the chime and readout are
	        					// left unchanged.
	        					KwadLogger.fail("Invalid volume mode position: " + position);
	        					return;
	        				}
	        				updateVolumeValue();
	        			}
		            
	        			@Override
	        			public void onNothingSelected(
	        					AdapterView<?> parent
	        			) {
	        				//Do nothing
	        			}
	        		}
	        );
	        ((SeekBar) rootView.findViewById(R.id.sk_volume)).setOnSeekBarChangeListener(
	        		new SeekBar.OnSeekBarChangeListener() {
	        			@Override
	        			public void onProgressChanged(
	        					SeekBar seekBar,
	        					int progress,
	        					boolean fromUser
	        			) {
	        			    //Only react to changes made by the user
	        				if (!fromUser) return;
	        				// Maps progress 0..max to a percentage in steps of 100 / (max + 1), so
	        				// the lowest step is never 0%. With a max of 9, progress 0 gives 100 *
	        				// 1 / 10 = 10% and progress 9 gives 100%. The reverse mapping in
	        				// showChimeSettings must stay in step with this one.
	        				chime.setStreamAdjustmentPercentage((int) (
	        						100.0f * (progress + 1)
	        								/ (seekBar.getMax() + 1)
	        				));
	        				updateVolumeValue();
	        			}
	        		
	        			@Override
	        			public void onStartTrackingTouch(SeekBar seekBar) {
	        				//Do nothing
	        			}
	        		
	        			@Override
	        			public void onStopTrackingTouch(SeekBar seekBar) {
	        				//Do nothing
	        			}
	                }
	        );
        } else {
        	
        	//Hide volume modification layout
        	rootView.findViewById(R.id.lyt_volume_adjustment).setVisibility(GONE);
        }
        
        //Checkbox listeners
        //Vibration checkboxes
        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        boolean vibrateExists = vibrator.hasVibrator();
        chkVibe = rootView.findViewById(R.id.chk_vibrate);
        // The vibrate box is hidden only when the device has no vibrator and cloud sync is also
        // unavailable.
        if (!vibrateExists && !App.canCloudSync()) {
            chkVibe.setVisibility(GONE);
        }

        chkNotiLed = rootView.findViewById(R.id.chk_notification_led);

        //Receive notification checkbox
        chkShowNoti = rootView.findViewById(R.id.chk_show_notification);
        //Set up battery optimization warning appearance and interaction
        final View txtShowNotiWarning = rootView.findViewById(
                R.id.txt_app_standby_warning_show_notifications
        );
        final PowerManager powerManager = (PowerManager) getContext().getSystemService(
                Context.POWER_SERVICE
        );
        // isIgnoringBatteryOptimizations exists only on API 23 and later. Below that, the warnings
        // keep their layout visibility and have no click action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isIgnoringOptimizations = powerManager.isIgnoringBatteryOptimizations(
                    getContext().getPackageName()
            );
            // The battery warning shows only while the box is unchecked and the app is not exempt
            // from battery optimization. The same rule is applied again in the listener, in
            // showChimeSettings and in onResume.
            txtShowNotiWarning.setVisibility(
            		chkShowNoti.isChecked() || isIgnoringOptimizations
                            ? GONE
                            : VISIBLE
            );
            txtShowNotiWarning.setOnClickListener(v -> requestBatteryOptimization());
        }
        chkShowNoti.setOnCheckedChangeListener(
        		(v, isChecked) -> {
        			if (isSettingUp) return;
                    //If we get a check & we lack notification permission
                    if (isChecked && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            && !notificationManager.areNotificationsEnabled()) {
                        //Uncheck the box and request notification permission
                        chkShowNoti.setChecked(false);
                        // setChecked(false) above runs this listener again with false, storing
                        // false. The local is then cleared so this outer call stores false as
                        // well, not the stale true.
                        Utils.maybeRequestNotificationPermission(this);
                        //Keep it unchecked until the user checks it again
                        isChecked = false;
                    }
        			chime.setShowNotification(isChecked);
        			// Same LED rule as the persistence listener: enabled only when the
        			// notification is shown and the chime is not persistent.
        			chkNotiLed.setEnabled(chime.showNotification() && !chime.isPersistent());
                    //Show/hide warning as needed
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        txtShowNotiWarning.setVisibility(
                                isChecked || powerManager.isIgnoringBatteryOptimizations(
                                        getContext().getPackageName()
                                )
                                        ? View.GONE
                                        : View.VISIBLE
                        );
                    }
        		}
        );

        //"Persistent " checkbox
        chkPersistent = rootView.findViewById(R.id.chk_persistence);
        chkPersistent.setOnCheckedChangeListener(
            (v, isChecked) -> {
                if (isSettingUp) return;
                //If we got a check & we lack notification permission
                if (isChecked && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        && !notificationManager.areNotificationsEnabled()) {
                    //Uncheck the box and request notification permission
                    chkPersistent.setChecked(false);
                    // As with the notification box, the nested listener call from
                    // setChecked(false) stores false, and the local is cleared so this call does
                    // the same.
                    Utils.maybeRequestNotificationPermission(this);
                    //Keep it unchecked until the user checks it again
                    isChecked = false;
                }
                //If we got a check & we lack full-screen intent permission,
                // request it
                if (isChecked && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                        && Utils.maybeRequestFullScreenIntentPermission(this)) {
                    //Uncheck the box
                    chkPersistent.setChecked(false);
                    // A true result from the full-screen intent helper unchecks the box.
                    // Persistence is stored only once that helper returns false.
                    isChecked = false;
                }
                chime.setPersistence(isChecked);
                // A persistent chime always shows its notification, so the show-notification box
                // is locked. The LED box is enabled only for a shown, non-persistent notification.
                chkShowNoti.setEnabled(!isChecked);
                chkNotiLed.setEnabled(!isChecked && chime.showNotification());
            }
        );

        //Custom stream checkbox
        final CheckBox chkAlarmStream = rootView.findViewById(R.id.chk_stream_alarm);
        //Set up battery optimization warning appearance and interaction
        final View txtAlarmWarning = rootView.findViewById(R.id.txt_app_standby_warning_alarm);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Note that powerManager was set up when setting showNotification checkbox
            boolean isIgnoringOptimizations = powerManager.isIgnoringBatteryOptimizations(
                    getContext().getPackageName()
            );

            txtAlarmWarning.setVisibility(
            		chkAlarmStream.isChecked() || isIgnoringOptimizations
                            ? View.GONE
                            : View.VISIBLE
            );
            txtAlarmWarning.setOnClickListener(v -> requestBatteryOptimization());
            updateDndVolumeWarningVisibility(rootView.findViewById(R.id.txt_dnd_volume_warning));
        }
        chkAlarmStream.setOnCheckedChangeListener(
        		(v, isChecked) -> {
                    if (isSettingUp) return;
        			// Without the upgrade the box is forced back to checked, so such chimes keep
        			// the alarm stream. Their warning and volume readout are left as they were.
        			if (App.hasSuperSettingsUpgrade()) {
        				chime.setStreamType(isChecked
        						? AudioManager.STREAM_ALARM
                                : AudioManager.STREAM_NOTIFICATION);
        				//Show/hide warning as needed
        				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        					//Note that powerManager was set up when setting showNotification
                            // checkbox
        					boolean isIgnoredOptimization = powerManager.isIgnoringBatteryOptimizations(
                                    getContext().getPackageName()
                            );

        					txtAlarmWarning.setVisibility((isChecked || isIgnoredOptimization)
                                            ? GONE
                                            : VISIBLE
                    );
        				}
        				updateVolumeValue();
        			} else {
        				//Keep the alarm stream selected
        				chkAlarmStream.setChecked(true);
        				//Prompt to upgrade to use this feature
        				showAdvancedUpgradeRequiredDialog();
        			}
        		}
        );
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Fall back to a default chime if none was loaded
        if (chime == null) {
            ChimeViewModel viewModel = viewModelProvider.get(ChimeViewModel.class);
            //shouldn't ever get here
            chime = viewModel.getChime(-1);
        } 
        // Kept as a fallback context for the time picker when getActivity() returns null.
        attachedActivity = getActivity();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after the system restores widget state, so the chime's values replace whatever the
        // widgets restored.
        showChimeSettings();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            //Show/hide battery warnings as needed
            View txtShowNotiWarning = getActivity().findViewById(
                    R.id.txt_app_standby_warning_show_notifications
            );
            PowerManager powerManager = (PowerManager) getContext().getSystemService(
            		Context.POWER_SERVICE
            );
            boolean isIgnoringOptimizations = powerManager.isIgnoringBatteryOptimizations(
                    getContext().getPackageName()
            );

            // Checked again on resume, because the exemption or notification permission may have
            // changed in system settings while away.
            txtShowNotiWarning.setVisibility((chkShowNoti.isChecked() || isIgnoringOptimizations)
                            ? View.GONE
                            : View.VISIBLE
            );
            View txtAlarmWarning = getActivity().findViewById(R.id.txt_app_standby_warning_alarm);
            CheckBox chkAlarmStream = getActivity().findViewById(R.id.chk_stream_alarm);
            txtAlarmWarning.setVisibility((chkAlarmStream.isChecked() || isIgnoringOptimizations)
                            ? GONE
                            : VISIBLE
            );
            View txtDndVolumeWarning = getActivity().findViewById(R.id.txt_dnd_volume_warning);
            updateDndVolumeWarningVisibility(txtDndVolumeWarning);

            //If we lack notification permission, uncheck the notification checkbox if it's
            // checked
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            && !notificationManager.areNotificationsEnabled()
            ) {
                // Unchecking runs the box's listener, which stores false into the chime unless a
                // setup is in progress.
                chkShowNoti.setChecked(false);
            }

            //When resuming from other apps, check if the user changed the notification
            // channel settings. If so, sync those changes with the new changes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = notificationManager.getNotificationChannel(
                        NotificationHelper.getChimeNotificationChannelID(chime)
                );
                // On API 26+ an existing channel owns sound, vibration and lights, and the user
                // can change them in system settings. Each resume copies the channel's values over
                // the chime's and refreshes the matching widgets.
                if (channel != null) {
                    //Update ringtone
                    chime.setRingtone(channel.getSound());
                    AudioManager audioManager = (AudioManager) getContext().getSystemService(AUDIO_SERVICE);
                    //Show volume adjustment layout or not
                	View lytVolAdjust = getActivity().findViewById(
                			R.id.lyt_volume_adjustment
                	);
                	//Hide volume adjustment if no ringtone
                    if (channel.getSound() == null) {
                    	lytVolAdjust.setVisibility(GONE);
                    }
                    
                	//Show volume adjustment if system allows it
                	else if (!audioManager.isVolumeFixed()) {
                		lytVolAdjust.setVisibility(VISIBLE);
                	}
                
                    //Update vibration
                    chime.setVibrate(channel.shouldVibrate());
                    //Update LED
                    chime.setNotificationLed(channel.shouldShowLights());
                    //Refresh ringtone text
                    setRingtoneButtonText();
                    //Update vibration checkbox
                    chkVibe.setChecked(chime.shouldVibrate());
                    //Update LED
                    chkNotiLed.setChecked(chime.notificationLedOn());
                }
            }
        }
    }

    /**
     * Updates chime time list near bottom of fragment
     */
    private void updateChimeTimeList() {
        // Nothing to list without a chime.
        if (chime == null) return;

        //Find the bottom text box
        TextView txtAlarmTimes = getActivity().findViewById(R.id.txt_chime_times);

        //Hide and return for absolute time chimes
        if (chime.getChimeType() == Chime.ALARM) {
            // Absolute-time chimes have no list of upcoming times, so the box is hidden.
            txtAlarmTimes.setVisibility(GONE);
            return;
        } else {
            txtAlarmTimes.setVisibility(VISIBLE);
        }

        //If chime is disabled
        if (!chime.isEnabled()) {
            //Set the text
            txtAlarmTimes.setText(R.string.chime_is_off);
            //If the chime is enabled
        } else {
            //Show the reason the chime is invalid
            if (!chime.isValid()) {
                String invalidReason = chime.getInvalidReason();
                if (invalidReason != null && !invalidReason.isEmpty()) {
                    txtAlarmTimes.setText(invalidReason);
                } else {
                    //Shouldn't ever get here
                    KwadLogger.fail("Didn't get a good reason why the Chime was invalid");
                    //Show nothing
                    txtAlarmTimes.setVisibility(GONE);
                }
            //A valid chime
            } else {
                //Build string showing next four alarm times
                ArrayList<Time> nextFourTimes = new ArrayList<>();
                // Starting point for the loop. Each pass asks for the time after the previous one
                // and stops at the first null, so the list holds between zero and four times.
                Time time = chime.getNextEligibleChimeTime();
                //Add four times
                for (int i = 0; i < 4; i++) {
                    time = chime.getNextChimeTimeAfter(time);
                    //Stop if there isn't a valid next time
                    if (time == null) {
                        break;
                    }
                    nextFourTimes.add(time);
                }

                // An empty list gets its own message instead of the plural string.
                if (nextFourTimes.isEmpty()) {
                    //Show a message if there aren't any alarm times to display
                    txtAlarmTimes.setText(R.string.no_next_alarm_time);
                } else {
                    //Build the text, adding day names as necessary
                    Time prevTime = nextFourTimes.get(0);
                    StringBuilder timesBuilder = new StringBuilder(prevTime.getFormattedTime());
                    timesBuilder.append(" ");
                    //Add the day
                    if (prevTime.isToday()) {
                        timesBuilder.append(getString(R.string.today));
                    } else if (prevTime.isTomorrow()) {
                        timesBuilder.append(getString(R.string.tomorrow));
                    } else {
                        //Get day name
                        String weekdayString = App.getContext().getString(
                                prevTime.getDay().fullStringResourceId
                        );
                        // A day name equal to today's day that isn't today means the time is a
                        // week ahead, so it gets the next_day wording.
                        if (prevTime.getDay() == Time.getCurrentDay()) {
                            timesBuilder.append(getString(R.string.next_day, weekdayString));
                        } else {
                            timesBuilder.append(getString(R.string.on_day, weekdayString));
                        }
                    }
                    //Iterate remaining times
                    for (int i = 1; i < nextFourTimes.size(); i++) {
                        // A later time gets a day label only when more than 24 hours or a change
                        // of day separates it from the one before. Times on the same day show just
                        // the clock time.
                        time = nextFourTimes.get(i);
                        timesBuilder.append(", ");
                        timesBuilder.append(time.getFormattedTime());
                        //If there's more than 24 hours between times or
                        // if it's a different day
                        if ((prevTime.hoursBetween(time) > 24) || prevTime.getDay() != time.getDay()) {
                            timesBuilder.append(" ");
                            if (time.isTomorrow()) {
                                timesBuilder.append(getString(R.string.tomorrow));
                            } else {
                                //Get day name
                                String weekdayString = App.getContext().getString(
                                		time.getDay().fullStringResourceId
                                );
                                if (time.getDay() == Time.getCurrentDay()) {
                                    timesBuilder.append(getString(R.string.next_day, weekdayString));
                                } else {
                                    timesBuilder.append(getString(R.string.on_day, weekdayString));
                                }
                            }
                        }
                        prevTime = time;
                    }
                    // The plural form is picked from the number of times (one to four), and the
                    // joined list is its argument.
                    String alarmTimesString = timesBuilder.toString();
                    //Get correct plural version of string
                    alarmTimesString = getResources().getQuantityString(
                    		R.plurals.next_alarm_times,
                    		nextFourTimes.size(),
                    		alarmTimesString
                    );
                    //And update the text view
                    txtAlarmTimes.setText(alarmTimesString);
                }
            }
        }
    }

    /**
     * Applies an existing chime's settings to UI
     */
    private void showChimeSettings() {
        if (chime == null) return;

        // While this flag is set, every widget listener returns at once. The setText, setSelection
        // and setChecked calls below then only mirror the chime, without writing back into it or
        // rebuilding the time list. It must be cleared at the end of this method, so any early
        // return added between here and there would leave every control ignoring the user.
        isSettingUp = true;

        //Set name
        if (chime.hasName()) {
            edtName.setText(chime.getName());
        }

        //Set enable/disable toggle
        ((ToggleButton) getActivity().findViewById(
        		R.id.tgl_enabled)
		).setChecked(chime.isEnabled());

        //Chime type (repeat) button
        Spinner spnrRepeat = getActivity().findViewById(R.id.spnr_repeat);
        // This reverses the spinner mapping in onViewCreated. Type 2 has no case of its own and
        // reaches default, which selects position 0, the same position the unknown type 0 gets.
        switch (chime.getChimeType()) {
            case Chime.UNKNOWN:
                //Default to the first option
                KwadLogger.fail("Encountered UNKNOWN chime type in ChimeSettingsFragment.");
                spnrRepeat.setSelection(0);
                break;
            case Chime.REPEAT_SESSION:
                spnrRepeat.setSelection(1);
                break;
            case Chime.ALARM:
                spnrRepeat.setSelection(2);
                break;
            case Chime.TICK_TOCK:
                spnrRepeat.setSelection(3);
                break;
            default:
                spnrRepeat.setSelection(0);
                break;
        }

        //Days-on toggles
        ((ToggleButton) getActivity().findViewById(R.id.tgl_sun)).setChecked(
        		chime.isDayOn(Day.SUNDAY)
        );
        ((ToggleButton) getActivity().findViewById(R.id.tgl_mon)).setChecked(
        		chime.isDayOn(Day.MONDAY)
        );
        ((ToggleButton) getActivity().findViewById(R.id.tgl_tues)).setChecked(
        		chime.isDayOn(Day.TUESDAY)
        );
        ((ToggleButton) getActivity().findViewById(R.id.tgl_wed)).setChecked(
        		chime.isDayOn(Day.WEDNESDAY)
        );
        ((ToggleButton) getActivity().findViewById(R.id.tgl_thurs)).setChecked(
        		chime.isDayOn(Day.THURSDAY)
        );
        ((ToggleButton) getActivity().findViewById(R.id.tgl_fri)).setChecked(
        		chime.isDayOn(Day.FRIDAY)
        );
        ((ToggleButton) getActivity().findViewById(R.id.tgl_sat)).setChecked(
        		chime.isDayOn(Day.SATURDAY)
        );

        //Start and end times
        ((TextView) getActivity().findViewById(R.id.txt_start_time)).setText(
                chime.getStartTime().getFormattedTime()
        );

        TextView txtEndTime = getActivity().findViewById(R.id.txt_end_time);
        // Only types 1 and 4 have an end time. For other types the end time text keeps its layout
        // value.
        if ((chime.getChimeType() == Chime.REPEAT_SESSION) || chime.getChimeType() == Chime.TICK_TOCK) {
            txtEndTime.setText(chime.getEndTime().getFormattedTime());
        }

        //Timeout widgets
        int timeout = chime.getPeriodMinutes();

        EditText edtTimerTimeout = getActivity().findViewById(R.id.edt_timeout);
        Spinner spnrTimeout = getActivity().findViewById(R.id.spnr_timeout);
        //If the timeout is evenly divisible by 60, set the spinner to hours
        if ((timeout % 60) == 0) {
            edtTimerTimeout.setText(String.valueOf(timeout / 60));
            spnrTimeout.setSelection(1);
        }
        //Otherwise, set the spinner to minutes
        else {
            edtTimerTimeout.setText(String.valueOf(chime.getPeriodMinutes()));
            spnrTimeout.setSelection(0);
        }

        //TICK widgets
        EditText edtTickTimout = getActivity().findViewById(R.id.edt_tick);
        Spinner spnrTick = getActivity().findViewById(R.id.spnr_tick);
        //If the timeout is evenly divisible by 60, set the spinner to hours
        if ((timeout % 60) == 0) {
            edtTickTimout.setText(String.valueOf(timeout / 60));
            spnrTick.setSelection(1);
        }
        //Otherwise, set the spinner to minutes
        else {
            edtTickTimout.setText(String.valueOf(timeout));
            spnrTick.setSelection(0);
        }
        int tock = chime.getSecondaryPeriodMinutes();
        EditText edtTockTimeout = getActivity().findViewById(R.id.edt_tock);
        Spinner spnrTock = getActivity().findViewById(R.id.spnr_tock);
        //If the timeout is evenly divisible by 60, set the spinner to hours
        if ((tock % 60) == 0) {
            edtTockTimeout.setText(String.valueOf(tock / 60));
            spnrTock.setSelection(1);
        }
        //Otherwise, set the spinner to minutes
        else {
            edtTockTimeout.setText(String.valueOf(tock));
            spnrTock.setSelection(0);
        }

        int tack = chime.getTertiaryPeriodMinutes();
        EditText edtTackTimeout = getActivity().findViewById(R.id.edt_tack);
        Spinner spnrTack = getActivity().findViewById(R.id.spnr_tack);
        //If the timeout is evenly divisible by 60, set the spinner to hours
        if ((tack % 60) == 0 && tack != 0) {
            edtTackTimeout.setText(String.valueOf(tack / 60));
            spnrTack.setSelection(1);
        }
        //Otherwise, set the spinner to minutes
        else {
            edtTackTimeout.setText(String.valueOf(tack));
            spnrTack.setSelection(0);
        }

        //Run Length widgets
        int runLength = chime.getRunLengthMinutes();
        EditText edtRunLength = getActivity().findViewById(R.id.edt_run_length);
        Spinner spnrRunLength = getActivity().findViewById(R.id.spnr_run_length);
        //If the runLength is evenly divisible by 60, set the spinner to hours
        if ((runLength % 60) == 0) {
            edtRunLength.setText(String.valueOf(runLength / 60));
            spnrRunLength.setSelection(1);
        }
        //Otherwise, set the spinner to minutes
        else {
            edtRunLength.setText(String.valueOf(runLength));
            spnrRunLength.setSelection(0);
        }

        setRingtoneButtonText();

        //Stream adjustment settings group
        Spinner spnrVolumeMode = getActivity().findViewById(R.id.spnr_volume_mode);
        SeekBar skVolume = getActivity().findViewById(R.id.sk_volume);
        //Authoritative stream adjustment mode comes from chime
        switch (chime.getStreamAdjustmentMode()) {
	        case Chime.SYSTEM_LEVEL:
	        	//Set to do not adjust volume
	        	spnrVolumeMode.setSelection(0);
        		break;
	        case Chime.APP_DEFAULT:
	        	//Set to just media volume
	            spnrVolumeMode.setSelection(1);
        		break;
	        case Chime.INDIVIDUAL:
	        	//Set to advanced mode
	            spnrVolumeMode.setSelection(2);
	            break;
        	default:
        		KwadLogger.fail("Unknown stream adjustment mode: "
                        + chime.getStreamAdjustmentMode());
        		//Set to don't adjust volume
        		spnrVolumeMode.setSelection(0);
        }
        // This is the inverse of the seek bar listener's mapping. With a max of 9 and 50%: 0.5 *
        // 10 - 1 = 4, which the listener turns back into 100 * 5 / 10 = 50. A percentage that
        // isn't a multiple of 100 / (max + 1) is truncated to the step below.
        skVolume.setProgress(
        		(int) ((
        				chime.getStreamAdjustmentPercentage() / 100.0f)
        				* (skVolume.getMax() + 1)
        		) - 1
        );
        updateVolumeValue();
        
        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        boolean vibrateExists = vibrator.hasVibrator();
        //Remove vibrate checkbox if we lack both cloud perms and vibrator
        if (!vibrateExists && !App.canCloudSync()) {
            chkVibe.setVisibility(GONE);
        }
        //Otherwise update checkbox value & listener
        else {
            chkVibe.setChecked(chime.shouldVibrate());
            // With a channel, vibration belongs to it, so tapping the box opens the channel's
            // system settings instead of editing the chime directly.
            if (notificationChannelExists()) {
                //Replace listener with custom channel listener
                chkVibe.setOnClickListener(v -> openNotificationChannelSettings());
            } else {
                //Replace custom channel listener with normal checkbox listener
                chkVibe.setOnCheckedChangeListener(
                        (buttonView, isChecked) -> chime.setVibrate(isChecked)
                );
            }
        }

        //Check if notifications are enabled or not, if needed
        boolean notificationsEnabled = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                || notificationManager.areNotificationsEnabled();

        //Channel-specific settings
        Button modifyButton = getActivity().findViewById(R.id.btn_modify_notification_settings);
        //If the channel exists, show the button and hide the LED checkbox
        if (notificationChannelExists()) {
            // Same rule for the LED: with a channel, the LED box is hidden and this button edits
            // the channel instead.
            modifyButton.setVisibility(VISIBLE);
            chkNotiLed.setVisibility(GONE);
            modifyButton.setOnClickListener(v -> openNotificationChannelSettings());
        } else {
            //Hide the button and show the LED checkbox
            modifyButton.setVisibility(GONE);
            chkNotiLed.setVisibility(VISIBLE);
            chkNotiLed.setChecked(chime.notificationLedOn());
            chkNotiLed.setOnCheckedChangeListener(
                    (v, isChecked) -> chime.setNotificationLed(isChecked)
            );
        }

        //Show notification checkbox
        chkShowNoti.setChecked(notificationsEnabled && chime.showNotification());
        // The channel button is usable only while the chime shows notifications.
        modifyButton.setEnabled(chime.showNotification());
        //Show/hide battery warnings as needed
        View txtShowNotiWarning = getActivity().findViewById(
                R.id.txt_app_standby_warning_show_notifications
        );
        PowerManager powerManager = (PowerManager) getContext().getSystemService(
        		Context.POWER_SERVICE
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


            txtShowNotiWarning.setVisibility(
                    (chkShowNoti.isChecked()
                            || powerManager.isIgnoringBatteryOptimizations(
                    			getContext().getPackageName()	
    				)) ? View.GONE : View.VISIBLE
            );
        }

        //Persistence checkbox
        chkPersistent.setChecked(notificationsEnabled && chime.isPersistent());
        //Persistent chimes always show notifications
        chkShowNoti.setEnabled(!chkPersistent.isChecked());
        //LED can't be on while persistent
        chkNotiLed.setEnabled(chkShowNoti.isChecked() && !chkPersistent.isChecked());

        //Stream type checkbox
        CheckBox chkAlarmStream = getActivity().findViewById(R.id.chk_stream_alarm);
        chkAlarmStream.setChecked(chime.getStreamType() == AudioManager.STREAM_ALARM);
        //Show/hide alarm battery warning as needed
        View txtAlarmWarning = getActivity().findViewById(
                R.id.txt_app_standby_warning_alarm
        );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            txtAlarmWarning.setVisibility(
                    (chkAlarmStream.isChecked()
                            || powerManager.isIgnoringBatteryOptimizations(
                    			getContext().getPackageName()
            				)) ? GONE : VISIBLE
            );
            View txtDndVolumeWarning = getActivity().findViewById(R.id.txt_dnd_volume_warning);
            updateDndVolumeWarningVisibility(txtDndVolumeWarning);
        }

        updateChimeTimeList();
        isSettingUp = false;
    }


    /**
     * Displays an alert telling the user that they don't have an upgrade and requesting that
     * they upgrade.
     */
    private void showAdvancedUpgradeRequiredDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setMessage(
    			App.getContext().getString(
    					R.string.upgrade_required_advanced_settings
    			)
    	);
    	builder.setPositiveButton(
    			R.string.upgrade_yes,
    			(dialog, which) ->
                        //If they want to upgrade
                        notifier.onSuperSettingsUpgradeRequest()
    	);
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }
    
    /**
     * Opens the system ringtone picker
     */
    private void openRingtonePicker() {
        Intent pickerIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

        //Check if the chime has a ringtone
        if (chime.hasCustomRingtone()) {
            KwadLogger.d("has custom ringtone");
            //Use the ringtone from the chime for existing ringtone
            pickerIntent.putExtra(
            		android.media.RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
            		chime.getRingtone()
            );
        } else {
            //Get ringtone string from SharedPreferences
            Uri defaultRingtone = Uri.parse(
					PreferenceManager.getDefaultSharedPreferences(
							getActivity()
							).getString(
							"pref_notifications_ringtone",
							Settings.System.DEFAULT_RINGTONE_URI.toString()
					)
			);

            // The picker opens on the app's default sound, or on the system default ringtone when
            // the preference is unset.
            pickerIntent.putExtra(
					android.media.RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
					defaultRingtone
			);
        }

        //Offer all sound types
        pickerIntent.putExtra(
				RingtoneManager.EXTRA_RINGTONE_TYPE,
				RingtoneManager.TYPE_ALL
		)

        //Show a "silent" option
        .putExtra(
				RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true
		)

        //Show a "sound default" option
        .putExtra(
				RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true
		);

        // The result arrives in onActivityResult under REQUEST_CODE_RINGTONE.
        startActivityForResult(pickerIntent, REQUEST_CODE_RINGTONE);
    }
    
    /**
     * Changes the ringtone button text to reflect the current ringtone
     */
    private void setRingtoneButtonText() {
        try {
            String ringtoneName = null; 
            if (chime.hasCustomRingtone()) {
                //If we have made a custom ringtone choice
                if (chime.getRingtone() != null) {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                    		getContext(),
                    		chime.getRingtone()
                    );
                    if (ringtone == null) {
                        KwadLogger.i("Couldn't get custom ringtone name");
                        Toast.makeText(
                                getActivity(),
                                R.string.sound_not_found,
								Toast.LENGTH_SHORT
                        ).show();
                        //See if permission is missing
                        Utils.maybeRequestExternalStoragePermission(this, false);
                        // A sound that can't be found shows a toast, asks for storage permission
                        // and labels the button with the system's unknown name.
                        ringtoneName = getString(android.R.string.unknownName);
                    } else {
                        //Get ringtone name
                        ringtoneName = ringtone.getTitle(getContext());
                    }

                } else {
                    //we have defined a custom silent sound
                	ringtoneName = getString(R.string.silent);
                }

            } else {
                //If we haven't defined a custom sound,
                // use either the app default or system default
                String defaultRingtoneName = App.getPrefs().getString(
						"pref_notifications_ringtone",
						Settings.System.DEFAULT_RINGTONE_URI.toString()
				);
                // An empty default preference means silent, shown as the default label with the
                // silent name.
                if ((defaultRingtoneName == null) 
                		|| TextUtils.isEmpty(defaultRingtoneName)
                ) {
                    ringtoneName = getString(
                    		R.string.ringtone_default,
                    		getString(R.string.silent)
                    );  
                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                    		getContext(),
                    		Uri.parse(defaultRingtoneName)
                    );
                    if (ringtone == null) {
                    	KwadLogger.i("Couldn't get ringtone name");
                    	Toast.makeText(
                                getActivity(),
                                R.string.sound_not_found,
                                Toast.LENGTH_SHORT)
                        .show();
                    	//See if permission is missing
                        Utils.maybeRequestExternalStoragePermission(this, false);
                    	//Use a generic, safe string
                    	ringtoneName = getString(android.R.string.unknownName);
                    } else {
                    	//Use the actual ringtone name
                    	ringtoneName = getString(
                    			R.string.ringtone_default,
                    			ringtone.getTitle(getContext())
                        );
                    }
                }          
            }
            btnRingtone.setText(getString(R.string.ringtone, ringtoneName));
        } catch (SecurityException e) {
            // Reading a ringtone title without storage permission throws SecurityException. The
            // need is recorded in the preferences and the permission is requested, and the button
            // text stays as it was.
            KwadLogger.logException(e);
            //Mark that the permission is required
            App.getPrefs().edit()
            .putBoolean("read_external_storage_permission_required", true)
            .apply();
            //Ask for the permission if needed
            Utils.maybeRequestExternalStoragePermission(this, false);
        }       
    }
    
    /**
     * Checks if the current chime is a saved chime
     * @return true if it's a saved chime
     */
    private boolean isSavedChime() {
        // -1 marks a chime that has not been saved.
        return ( chime.getId() != -1 );
    }

    /**
     * Tells whether the system notification channel for this Chime exists or not.
     * Notification channels only exist on API 26+.
     */
    private boolean notificationChannelExists() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //Don't use notification channels on pre-API 26
            return false;
        } else {
            NotificationChannel channel = notificationManager.getNotificationChannel(
                    NotificationHelper.getChimeNotificationChannelID(chime)
            );
            return (channel != null);
        }
    }

    /**
     * Opens system settings dialog for Chime notification channel. Only works for
     * API >= 26.
     */
    private void openNotificationChannelSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        .putExtra(
        		Settings.EXTRA_APP_PACKAGE,
        		getContext().getPackageName()
        		)
        .putExtra(
        		Settings.EXTRA_CHANNEL_ID,
        		NotificationHelper.getChimeNotificationChannelID(chime)
        );
        startActivity(intent);
    }

    /**
     * Opens system settings dialog to request disabling battery optimization.
     */
    private void requestBatteryOptimization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The request intent must name this app's package as a package: URI.
        intent.setData(Uri.parse("package:" + getContext().getPackageName()));
        startActivity(intent);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu appears only for saved chimes. The skip entry is hidden while the chime is
        // disabled.
        if (isSavedChime()) {
            inflater.inflate(R.menu.chime_settings_fragment, menu);

            //Hide skip-for option if chime is disabled
            MenuItem item = menu.findItem(R.id.action_skip_for_a_while);
            item.setVisible(chime.isEnabled());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.action_skip_for_a_while) {
            Utils.openSkipDialog(getContext(), getLayoutInflater(), chime);
            return true;
        } else if (itemId == R.id.action_delete_chime) {
            // The host handles deletion, given only the ID.
            notifier.onChimeDeleteSelection(chime.getId());
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        // Only results under this request code are handled here. Others go to the superclass.
        if (requestCode != App.REQUEST_CODE_PERMISSION_REQUEST) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        //Check which permission was granted, if any
        for (int i = 0; i < permissions.length; i++) {
            KwadLogger.d("Processing notification "
                + permissions[i] + " granted="
                + grantResults[i]);
            switch (permissions[i]) {
                // Both storage permissions lead to the same step: once granted, the ringtone title
                // can be read and the button text is rebuilt.
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                case Manifest.permission.READ_MEDIA_AUDIO:
                    //If permission was granted
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        //Regenerate text if needed
                        setRingtoneButtonText();
                    }
                    break;
                case Manifest.permission.POST_NOTIFICATIONS:
                    //If permission was not granted
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        // A denied notification permission unchecks the box, and its listener then
                        // stores false into the chime.
                        chkShowNoti.setChecked(false);
                    }
                    break;
                default:
                    KwadLogger.e("Unhandled permission: " + permissions[i]);
                    break;
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        KwadLogger.v("got result in fragment: " + requestCode + ", "
        		+ resultCode + " and intent: " + intent);
        if (requestCode == REQUEST_CODE_RINGTONE) {
            // A cancelled picker or a missing result leaves the current ringtone unchanged.
            if (resultCode == RESULT_CANCELED || intent == null) return;
            //Otherwise, get the ringtone
            Bundle extras = intent.getExtras();
            if (extras == null) {
                KwadLogger.e("result didn't have any extras");
                return;
            }
            if (!intent.hasExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI)) {
                KwadLogger
                .e("result didn't have ringtone. result had " 
                        + extras.keySet().toString());
                return;
            }
            Uri ringtoneUri
            	= intent.getParcelableExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            //If user selected "silent"
            if (ringtoneUri == null) {
                // A null picked URI is the picker's silent option. It is stored as null, and the
                // volume controls are then hidden below.
                KwadLogger.v("ringtone was null");
            } else {
                Utils.maybeRequestExternalStoragePermission(this, true);
                KwadLogger.v("ringtone name is " + ringtoneUri);
                // Checked before setRingtone, so a sound the chime can't use is never stored. The
                // dialog's button opens the picker again.
                if (maybeShowRingtoneUnusableDialog(ringtoneUri)) return;
            }
            //Update ringtone and text
            chime.setRingtone(ringtoneUri);
            setRingtoneButtonText();

            //Show volume adjustment layout or not
            AudioManager audioManager = (AudioManager) getContext().getSystemService(AUDIO_SERVICE);
        	View lytVolAdjust = getActivity()
            		.findViewById(R.id.lyt_volume_adjustment);
            //Hide volume adjustment if no ringtone
            if (ringtoneUri == null) {
            	lytVolAdjust.setVisibility(GONE);
            }
            //Show volume adjustment if system allows it
            else if (!audioManager.isVolumeFixed()) {
        		lytVolAdjust.setVisibility(VISIBLE);
        	}
            
       }
    }

    /**
     * Shows an "unusable ringtone" dialog if the selected sound can't be used by the
     * Chime, e.g. because the app lacks read perms.
     *
     * @param ringtoneUri URI of ringtone to be used by Chime
     *
     * @return true if the dialog was shown, false if not
     */
    private boolean maybeShowRingtoneUnusableDialog(Uri ringtoneUri) {
        return Utils.maybeShowRingtoneUnusableDialog(
        		getContext(),
        		chime,
                ringtoneUri,
                (dialog, which) -> openRingtonePicker()
		);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only the ID is stored. onCreate reads the fragment's arguments, not this bundle.
        outState.putInt(CHIME_ID, chime.getId());
        super.onSaveInstanceState(outState);
    }

    /**
     * Updates the timeout value for a chime of type 1 or 2
     */
    private void updateTimeout() {
        //Only chime types 1 and 2 use the timeout
        if (chime.getChimeType() != Chime.SINGLE_SESSION && chime.getChimeType() != Chime.REPEAT_SESSION) {
            return;
        }

        // Reads the text box rather than the chime, so the spinner listener and the text listener
        // both store whatever is typed now, read with the current unit.
        int timeout = Utils.parseInt(
        		((EditText) getActivity()
        				.findViewById(R.id.edt_timeout)
        				).getText().toString()
        );

        //Set period based on spinner
        Spinner spnrTimeout = getActivity().findViewById(R.id.spnr_timeout);
        // Spinner position 1 is the hours entry, matching the selection made in showChimeSettings.
        if (spnrTimeout.getSelectedItemPosition() == 1) {
            chime.setPeriodHours(timeout);
        } else {
            chime.setPeriodMinutes(timeout);
        }

        updateChimeTimeList();
    }

    /**
     * Updates the timeout value for a Tick chime
     */
    private void updateTickTimeout() {
        //If it's not a TICK_TOCK chime, return
        if (chime.getChimeType() != Chime.TICK_TOCK) {
            return;
        }

        int timeout = Utils.parseInt(((EditText)getActivity().findViewById(R.id.edt_tick)).getText().toString());

        //Set period based on spinner
        Spinner spnrTick = getActivity().findViewById(R.id.spnr_tick);
        if (spnrTick.getSelectedItemPosition() == 1) {
            // Hours are turned into minutes before storing, so 3 with hours selected stores 180.
            chime.setPeriodMinutes(timeout * 60);
        } else {
            chime.setPeriodMinutes(timeout);
        }

        updateChimeTimeList();
    }

    private void updateTockTimeout() {
        //If it's not a TICK_TOCK chime, return
        if (chime.getChimeType() != Chime.TICK_TOCK) {
            return;
        }

        int timeout = Utils.parseInt(((EditText)getActivity().findViewById(R.id.edt_tock)).getText().toString());

        //Set period based on spinner
        Spinner spnrTock = getActivity().findViewById(R.id.spnr_tock);
        if (spnrTock.getSelectedItemPosition() == 1) {
            // Same conversion as the tick period: 2 with hours selected stores 120 minutes.
            chime.setSecondaryPeriodMinutes(timeout * 60);
        } else {
            chime.setSecondaryPeriodMinutes(timeout);
        }

        updateChimeTimeList();
    }

    private void updateTackTimeout() {
        //If it's not a TICK_TOCK chime, return
        if (chime.getChimeType() != Chime.TICK_TOCK) {
            return;
        }

        int timeout = Utils.parseInt(((EditText)getActivity().findViewById(R.id.edt_tack)).getText().toString());

        //Set period based on spinner
        Spinner spnrTack = getActivity().findViewById(R.id.spnr_tack);
        if (spnrTack.getSelectedItemPosition() == 1) {
            // Same conversion again. A tertiary period of 0 is kept in minutes when it is shown
            // again.
            chime.setTertiaryPeriodMinutes(timeout * 60);
        } else {
            chime.setTertiaryPeriodMinutes(timeout);
        }

        updateChimeTimeList();
    }

    /**
     * Updates the run length value for a chime of type 2
     */
    private void updateRunLength() {
        //Only chime type 2 uses the run length
        if (chime.getChimeType() != Chime.SINGLE_SESSION) {
            return;
        }

        try {
            // Integer.parseInt throws on empty or non-numeric text, so clearing the box lands in
            // the catch below. The timeout boxes use Utils.parseInt instead.
            int runLength = Integer.parseInt(
                    ((EditText) getActivity().findViewById(R.id.edt_run_length)).getText().toString()
            );

            //Set run length based on spinner
            Spinner spnrRunLength = getActivity().findViewById(R.id.spnr_run_length);
            if (spnrRunLength.getSelectedItemPosition() == 1) {
                chime.setRunLengthHours(runLength);
            } else {
                chime.setRunLengthMinutes(runLength);
            }
        } catch (Exception e) {
            //Mark the run length as invalid
            chime.setRunLengthMinutes(-1);
        }

        updateChimeTimeList();
    }

    /**
     * Updates the stream or system volume text readout
     */
    private void updateVolumeValue() {
        int volumePercentage;
        int resource = R.string.percentage;

        //Authoritative stream adjustment mode comes from chime
        switch (chime.getStreamAdjustmentMode()) {
	        // Modes 0 and 1 (with pref_use_system_volume on) fall through to the system volume
	        // readout below. Mode 0 shows it as a percentage, and mode 1 uses the system_level
	        // string. Mode 1 with a custom default and mode 2 show their stored percentages and
	        // return early.
	        case Chime.SYSTEM_LEVEL:
	        	//Show the current system volume
	        	break;
	        case Chime.APP_DEFAULT:
	        	//Only the default volume setting matters here
	        	if (App.getPrefs().getBoolean("pref_use_system_volume", true)) {
                    KwadLogger.d("default system %");
                    resource = R.string.system_level;
		        } else {
	                volumePercentage = Utils.getDefaultCustomVolumePercentage();
	                //Set the text
	        		((TextView) getActivity().findViewById(R.id.txt_volume_value)).setText(
                            getString(
                                    R.string.percentage,
                                    volumePercentage
                            )
	        		);
		            updateDndVolumeWarningVisibility(
                            getActivity().findViewById(R.id.txt_dnd_volume_warning)
                    );
	        		//Finished
	        		return;
		        }
		    break;
	        case Chime.INDIVIDUAL:
	            //Set percentage value label to chime volume
	            volumePercentage = chime.getStreamAdjustmentPercentage();
	            //Set the text
	    		((TextView) getActivity().findViewById(R.id.txt_volume_value)).setText(
                        getString(
                                R.string.percentage,
                                volumePercentage
                        )
	    		);
	            updateDndVolumeWarningVisibility(
                        getActivity().findViewById(R.id.txt_dnd_volume_warning)
                );
	    		//Finished
	    		return;
	    	default:
	    		KwadLogger.fail("Unknown stream adjustment mode: " 
	    				+ chime.getStreamAdjustmentMode());
	    		return;
        }
        //Get system volume
        AudioManager audioManager = (AudioManager) App.getContext().getSystemService(
        		AUDIO_SERVICE
        );
        //Calculate absolute volume level
        int streamMin = 0;
        // The minimum stream volume is read only on API 28 and later. Earlier versions use 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            streamMin = audioManager.getStreamMinVolume(chime.getStreamType());
        }

        // This is the stream's percentage of its range above the minimum. With min 1, max 7 and
        // current 4: (4 - 1) * 100 / (7 - 1) = 50. Math.max keeps the result from going below 0.
        volumePercentage = Math.max(
        		0,
        		(int) (
        				(
        						audioManager.getStreamVolume(chime.getStreamType())
        								- streamMin
            			) * 100.0f / (audioManager.getStreamMaxVolume(
				    chime.getStreamType()
				) - streamMin)
        	    )
		);
        //Log the stream volume stats
        KwadLogger.d("cur vol: " + audioManager.getStreamVolume(chime.getStreamType()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            KwadLogger.d("min vol: " + audioManager.getStreamMinVolume(chime.getStreamType()));
        }

        // An alarm stream reading 0% is logged with every input of the calculation before the
        // shown value is replaced.
        if (volumePercentage == 0 && chime.getStreamType() == AudioManager.STREAM_ALARM) {
            KwadLogger.e("streamType=" + chime.getStreamType());
            KwadLogger.e("streamVol=" + audioManager.getStreamVolume(chime.getStreamType()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                KwadLogger.e("streamMin=" + audioManager.getStreamMinVolume(chime.getStreamType()));
            }
            KwadLogger.e("streamMax=" + audioManager.getStreamMaxVolume(chime.getStreamType()));
            KwadLogger.e("minCalcVol=" + streamMin);
            KwadLogger.e("manufacturer=" + Build.MANUFACTURER);

            //Log that the alarm stream reads as 0%
            KwadLogger.wtf("System volume at 0%", new Exception("system volume at 0%"));
            //And force the shown value
            volumePercentage = Build.MANUFACTURER.equalsIgnoreCase("Samsung") ? 50 : 0;
        }

        //Set the text
		((TextView) getActivity().findViewById(R.id.txt_volume_value)).setText(
				getString(resource, volumePercentage)
		);
        // The DND warning appears only on API 24 and later, for a non-alarm stream, without
        // notification policy access, and only when the chime really changes the volume. That
        // means mode 2, or mode 1 with pref_use_system_volume off. Mode 0 never shows it.
        updateDndVolumeWarningVisibility(
        		getActivity().findViewById(R.id.txt_dnd_volume_warning)
        );
    }

    /**
     * Shows/hides Do Not Disturb volume warning as needed
     * @param textView warning textView
     */
    private void updateDndVolumeWarningVisibility(View textView) {
        //Do the check
        boolean isDndVolumeAdjustment =
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && chime.getStreamType() != AudioManager.STREAM_ALARM
                && !notificationManager.isNotificationPolicyAccessGranted()
				&& chime.getStreamAdjustmentMode()
                != Chime.SYSTEM_LEVEL
				&& (chime.getStreamAdjustmentMode()
                        != Chime.APP_DEFAULT
                        || !App.getPrefs().getBoolean(
						"pref_use_system_volume",
						true)
                );
        //Show/hide the warning
        textView.setVisibility(isDndVolumeAdjustment
                ? View.VISIBLE
                : View.GONE
        );
    }

    /**
     * Opens a time picker to choose a new time for the chime
     */
    private void openTimePickerDialog(
    		final int callingViewID,
    		Time curTime,
    		Context context
    ) {
    	// getActivity() returns null while the fragment is detached. The last attached activity is
    	// used instead, then the application context.
    	if (context == null) {
    		KwadLogger.w("null context when opening time picker dialog");
    		context = (attachedActivity != null)
    				? attachedActivity
                    : App.getContext();
    	}
        TimePickerDialog timePicker = new TimePickerDialog(
        		context,
        		(TimePicker view, int hourOfDay, int minute) -> {
        			KwadLogger
					.d("hour: " + hourOfDay
        			+ " minutes: " + minute);
        			// Only the hour and minute come from the picker. The day is always the current
        			// day.
        			Time newTime = new Time(
        					Time.getCurrentDay(),
        					hourOfDay,
        					minute
        			);
        			changeTime(newTime);
                },
        		curTime.getHour(),
        		curTime.getMinutes(),
                DateFormat.is24HourFormat(context)
        );

        //Set onDismissListener to clear the flag again
        timePicker.setOnDismissListener(dialog -> {
        			// Clearing here means a picker closed without a chosen time leaves changeTime
        			// nothing to do.
        			awaitingNewTime = false;
        			this.callingViewID = -1;
        		}
        );

        //Receives result in changeTime
        awaitingNewTime = true;
        // Set before show() so the callback knows which field opened the picker. changeTime
        // dispatches on this ID.
        this.callingViewID = callingViewID;

        timePicker.show();
    }

    /**
     * Changes the Time for a certain field
     * @param newTime the new time to set
     */
    private void changeTime(Time newTime) {
		//If we are actually waiting for a new time
    	if (awaitingNewTime) {
    		// Only the start and end text views open the picker. Any other ID is logged and
    		// ignored, though the flags are still cleared.
    		if (callingViewID == R.id.txt_end_time) {
	    			chime.setEndTime(newTime);
	                //Update end time text view
	    			TextView txtEndTime = getActivity().findViewById(R.id.txt_end_time);
	                txtEndTime.setText(chime.getEndTime().getFormattedTime());			
    		} else if (callingViewID == R.id.txt_start_time) {
	    			chime.setStartTime(newTime);
	    			TextView txtStartTimes = getActivity().findViewById(
	    					R.id.txt_start_time
	    			);
	    			txtStartTimes.setText(chime.getStartTime().getFormattedTime());
    		} else {
	    			KwadLogger.e("callingViewID was wrong");
	    	}
    		//Clear the flag now that we've read the new time in
	    	awaitingNewTime = false;
	    	//Reset calling view ID
	    	this.callingViewID = -1;

	    	//Update "next alarm times" text view
	    	updateChimeTimeList();
    	}
	}
    
    /**
     * Saves chime data
     * @return true if the chime was saved
     */
    private boolean saveChime() {
        //If the user hasn't upgraded, return
        if (!App.hasSuperSettingsUpgrade()) {
            //TICK-TOCK chimes are only available to upgraded users
            if (chime.getChimeType() == Chime.TICK_TOCK) {
                // Tick-tock chimes and any volume mode other than 1 need the upgrade. The chime
                // stays unsaved and the user is offered the upgrade.
                showAdvancedUpgradeRequiredDialog();
                return false;
            }

            //Only the default volume mode is available to users who haven't upgraded
            if (chime.getStreamAdjustmentMode() != Chime.APP_DEFAULT) {
                showAdvancedUpgradeRequiredDialog();
                return false;
            }
        }

        //Check if the chime's ringtone is available, if needed
        if (chime.getRingtone() != null) {
            //Request read perms if needed
            Utils.maybeRequestExternalStoragePermission(this, true);
            // A ringtone the chime can't use stops the save. The dialog offers the picker again,
            // and this fragment stays open.
            if (maybeShowRingtoneUnusableDialog(chime.getRingtone())) return false;
        }

        // Reads the timeout and run length from their boxes once more, so the chime holds what is
        // shown. Each does nothing for a chime type that doesn't use it.
        updateTimeout();
        updateRunLength();

        //Set name to EditText value
        String name = edtName.getText().toString();
        chime.setName(name);

        //If we have a notification channel built
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        		&& notificationChannelExists()
        ) {
            //Update the channel info with the chime name, since it may have changed
            NotificationChannel channel = notificationManager.getNotificationChannel(
                    NotificationHelper.getChimeNotificationChannelID(chime)
            );
            // Creating a channel with an ID that already exists updates the name of the existing
            // channel, so a renamed chime is shown under its new name in system settings.
            channel.setName(chime.getName());
            notificationManager.createNotificationChannel(channel);
        }

        //Assume the start time doesn't need resetting
        boolean resettable = false;
        //Only check start times when the chime is enabled
        if (chime.isEnabled()) {
            //If it's an absolute time chime with no days on
            if (	(chime.getChimeType() == Chime.ALARM)
            		&& (DayGroup.getIntFromBoolArray(chime.getDaysOn()) == DayGroup.NONE)
            ){
            	// An absolute-time chime with no days set is enabled from now and never asks about
            	// resetting its start.
            	chime.enableAsOf(Clock.getCurrentTime());
            	//Nothing else matters
            	resettable = false;
            }

            //Check if it's a type 2 chime and the start time is before the current time
            else if (	(chime.getChimeType() == Chime.SINGLE_SESSION)
                    && chime.getStartTime().isBefore(Clock.getCurrentTime())
            ) {
                //If it's an existing chime
                if (chime.getId() != -1 || chime.getFirebaseID() != null) {
                    //Indicate that the time needs to be reset (done below)
                    resettable = true;
                } else {
                    //Set start time to the current time (AKA start it immediately)
                    chime.setStartNow();
                    //No need to show dialog
                    resettable = false;
                }
            }

            //Check if it's a tick chime and the start time is before the current time
            else if (	(chime.getChimeType() == Chime.TICK_TOCK)
                    && (DayGroup.getIntFromBoolArray(chime.getDaysOn()) == DayGroup.NONE)
                    && (chime.getStartTime().isBefore(Clock.getCurrentTime())
            )) {
                //If it's an existing chime
                if (chime.getId() != -1 || chime.getFirebaseID() != null) {
                    //Indicate that the time needs to be reset (done below)
                    resettable = true;
                } else {
                    //Set start time to the current time (AKA start it immediately)
                    chime.enableAsOf(Clock.getCurrentTime());
                    //No need to show dialog
                    resettable = false;
                }
            }
        }

        //If we have an invalid input(s)
        if (!chime.isValid()) {
            //Display an alert
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
            .setTitle(R.string.invalid_chime_settings);
            //Set the message to the correct error
            String invalidReason = chime.getInvalidReason();
            // Validity is checked after the start-time changes above, so a chime moved to start
            // now is judged with its new start. With no reason text the dialog shows only its
            // title.
            if (invalidReason != null && !invalidReason.isEmpty()) {
                builder.setMessage(invalidReason);
            } else {
                KwadLogger.fail("Didn't get a good reason why the Chime was invalid");
            }
            //Display a positive button
            builder.setPositiveButton(
                android.R.string.ok,
                //Simply dismiss the dialog
                (dialog, which) -> dialog.dismiss()
            ).show();

            //Return so that the settings activity isn't exited
            return false;
        }
        //If the chime overlaps multiple days
        if (chime.timeRangeOverlapsDays()
        		&& ((chime.getChimeType() == Chime.REPEAT_SESSION) || (chime.getChimeType() == Chime.TICK_TOCK))
        ) {
        	//Warn the user that behavior might not be exactly what they think it is
        	Toast.makeText(
        			getContext(),
        			R.string.time_range_overlaps_days, 
        			Toast.LENGTH_LONG
			).show();
        }

        //Persistent chimes need the full-screen intent permission
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                && chime.isPersistent()
                && Utils.maybeRequestFullScreenIntentPermission(this)) {
            //Return so user can potentially choose to grant perm
            return false;
        }

        // Saved before the reset dialog opens, because that dialog reloads the chime by ID.
        // resettable is true only for a type 2 chime, or a type 4 chime with no days on, whose
        // start is already past and that has an ID other than -1 or a non-null Firebase ID. New
        // chimes of those kinds were moved to start now above instead.
        Utils.saveChime(chime);

        //If time needs to be reset
        if (resettable) {
            //Show dialog that will ask whether or not to reset
            ResetChimeStartTimeDialogFragment.newInstance(chime).show(
                    getFragmentManager(),
                    null
            );
        }
        return true;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        //Make sure the parent implements the right interface
        super.onAttach(activity);
        try {
            // A host that doesn't implement ChimeSettingsListener fails here at attach time,
            // before any button can call notifier.
            notifier = (ChimeSettingsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement ChimeSettingsListener");
        }
        attachedActivity = activity;
    }

    /**
     * Gets the ID of the Chime being displayed
     * @return the ID of the displayed Chime
     */
    public int getChimeID() {
        // Returns -1 when no chime is loaded, the same value an unsaved chime has.
        if (chime == null) {
            KwadLogger.e("Chime was null in CSF");
            return -1;
        }
        return chime.getId();
    }

    /**
     * Displays a dialog asking whether or not a newly saved chime's time should be reset to
     * come only in the future.
     */
    public static class ResetChimeStartTimeDialogFragment extends DialogFragment {

        /**
         * Factory method, packages the relevant chime data into its bundle
         * @param chime chime to reset
         * @return new instance of {@link ResetChimeStartTimeDialogFragment}
         */
        static ResetChimeStartTimeDialogFragment newInstance(Chime chime) {
            // Only the ID travels in the arguments, and the chime is reloaded in onCreateDialog.
            // It must therefore already be saved under that ID.
            Bundle args = new Bundle();
            args.putInt(CHIME_ID, chime.getId());

            ResetChimeStartTimeDialogFragment fragment = new ResetChimeStartTimeDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ViewModelProvider viewModelProvider = new ViewModelProvider(this);
            ChimeViewModel viewModel = viewModelProvider.get(ChimeViewModel.class);

            //Get the chime by the ID from arguments; otherwise the ID is -1
            int chimeID = (getArguments() != null) ? getArguments().getInt(CHIME_ID) : -1;
            // With no arguments the ID is -1.
            Chime chime = viewModel.getChime(chimeID);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.confirm_reset_start_time)
            .setPositiveButton(R.string.reset_yes, (dialog, which) -> {
                //Enable the chime starting now
                chime.enableAsOf(Clock.getCurrentTime());
                Utils.saveChime(chime);
            })
            .setNegativeButton(R.string.reset_no, (dialog, which) -> {
                    //Nothing to do, the dialog just closes
                }
            );
            return builder.create();
        }
    }
}
