/*
 * Schedules, cancels and reschedules the broadcast that sounds each chime, starts background alarm
 * scheduling and backend transfer work, and drives the permission and warning dialogs the chime
 * screens show. setNextAlarm works out a trigger time and hands it to setAlarm, while cancelAlarm
 * rebuilds the same broadcast PendingIntent so AlarmManager can match and drop it; both key that
 * PendingIntent on the chime's notification ID. Edits made in the skip dialog, and chimes disabled
 * for lack of a next time, are persisted through saveChime. Several methods read and write flags
 * in App.getPrefs(), which is how one-time cancellations, permission rejections and per-URI
 * warnings are remembered across calls.
 */
package com.kwad.chime;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdSize;
import com.kwad.utils.KwadLogger;
import com.kwad.utils.Time;

import java.util.HashSet;
import java.util.Set;

public class Utils {

    /**
     * Cancels the alarm for a chime.
     *
     * @param chime a reference to the chime to cancel
     */
    public static void cancelAlarm(Chime chime) {
        // The action, target receiver and request code must match those used in setAlarm, because
        // AlarmManager cancels by PendingIntent equality, which compares the intent's action,
        // component and data but ignores extras; that is why the trigger_timestamp extra need not
        // be repeated here.
        Intent intent = new Intent(App.getContext(), ChimeBroadcastReceiver.class);
        intent.setAction("com.kwad.chime.action.SOUND_CHIME");
        intent.putExtra("_id", chime.getId());
        intent.putExtra("firebase_id", chime.getFirebaseID());
        // FLAG_IMMUTABLE only exists from API 23, so older releases get FLAG_UPDATE_CURRENT alone.
        int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                App.getContext(),
                NotificationHelper.getChimeNotificationID(chime),
                intent,
                pendingIntentFlags);
        AlarmManager alarmManager = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Runs once, and only on API 34 and later: it cancels the six jobs by ID through the plain
     * system scheduler rather than getNamespacedJobScheduler, so only jobs in the default
     * namespace are removed, then records the pref flag so later calls return early.
     */
    static void cancelChimerJobsInDefaultNamespace() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            return;
        if (App.getPrefs().getBoolean("default_namespace_jobs_cancelled", false))
            return; // already done
        KwadLogger.d("Cancelling default namespace jobs");
        JobScheduler jobScheduler = (JobScheduler) App.getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(App.JOB_ID_PERIODIC);
        jobScheduler.cancel(App.JOB_ID_LAST_RESORT_ONE);
        jobScheduler.cancel(App.JOB_ID_LAST_RESORT_TWO);
        jobScheduler.cancel(App.JOB_ID_SCHEDULE_ALARMS);
        jobScheduler.cancel(App.JOB_ID_SCHEDULE_ALARMS_BACKUP);
        jobScheduler.cancel(App.JOB_ID_BACKEND_TRANSFER);
        App.getPrefs().edit().putBoolean("default_namespace_jobs_cancelled", true).apply();
    }

    /**
     * Converts the ad container's width from pixels to dp by dividing by the display density, e.g.
     * 1080 px at density 2.625 gives 411 dp after truncation, and asks the ads library for an
     * anchored adaptive banner of that width in the current orientation.
     */
    @NonNull
    static AdSize getAdSize(Activity activity, FrameLayout frameLayoutAd) {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = frameLayoutAd.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (widthPixels == 0) {
            widthPixels = outMetrics.widthPixels;
        }

        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * The preference is stored as a string, so it is parsed here; a value that is not a whole
     * number, such as "70%", is logged and the built-in 70 is returned instead.
     */
    public static int getDefaultCustomVolumePercentage() {
        String defVolStr = App.getPrefs().getString("pref_custom_volume_percentage", "70");
        int defaultCustomVolumePercentage = 70;
        try {
            defaultCustomVolumePercentage = Integer.parseInt(defVolStr);
        } catch (NumberFormatException e) {
            KwadLogger.fail("Invalid default volume percentage: " + defVolStr, e);
        }
        return defaultCustomVolumePercentage;
    }

    /**
     * Safely get an int value from an object that holds either an int or a long.
     *
     * @param object the value to convert
     * @return the int value of that object
     * @throws IllegalArgumentException if object is not an int or long
     */
    public static int getInt(Object object) {
        // A Long is narrowed with a plain cast, which keeps only the low 32 bits, so 4294967297L
        // yields 1; any type other than Integer or Long, such as Double, throws.
        if (object == null)
            throw new IllegalArgumentException("Tried to get int from a null object");
        if (object instanceof Long)
            return (int) ((long) object);
        if (object instanceof Integer)
            return (Integer) object;
        throw new IllegalArgumentException("'" + object + "' is neither an int nor a long");
    }

    /**
     * Safely get a long value from an object that holds either an int or a long.
     *
     * @param object the value to convert
     * @return the long value of that object
     * @throws IllegalArgumentException if object is not an int or long
     */
    public static long getLong(Object object) {
        if (object == null)
            throw new IllegalArgumentException("Tried to get long from a null object");
        // An Integer is widened without loss, so 5 becomes 5L; null and every other type throw
        // IllegalArgumentException.
        if (object instanceof Long)
            return (long) object;
        if (object instanceof Integer)
            return (int) object;
        throw new IllegalArgumentException("'" + object + "' is neither an int nor a long");
    }

    @NonNull
    public static JobScheduler getNamespacedJobScheduler(@NonNull final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return context.getApplicationContext()
                    .getSystemService(JobScheduler.class)
                    .forNamespace("chime_jobs");
        } else {
            return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }
    }

    /**
     * Starts the work that schedules alarms and returns false only when, on API 31 and later, both
     * the expedited and the regular job fail to schedule. From API 31 it queues a persisted
     * expedited job for AlarmSchedulingJobService; below that it starts OnStartService directly.
     */
    public static boolean initiateAlarmScheduling(Context context) {
        final Intent i = new Intent(context, OnStartService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            final JobScheduler jobScheduler = getNamespacedJobScheduler(context);
            int jobId = App.JOB_ID_SCHEDULE_ALARMS;
            // Scheduling with an ID that is already pending replaces that job, so when the main
            // job is still queued the backup ID is used and both stay queued.
            if (jobScheduler.getPendingJob(App.JOB_ID_SCHEDULE_ALARMS) != null) {
                KwadLogger.w("Main alarm scheduling EJ already scheduled.");
                jobId = App.JOB_ID_SCHEDULE_ALARMS_BACKUP;
            }
            JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(App.getContext(), AlarmSchedulingJobService.class)).setPersisted(true).setExpedited(true);
            int result = jobScheduler.schedule(builder.build());
            if (result != JobScheduler.RESULT_SUCCESS) {
                KwadLogger.wtf("Failed to schedule alarm scheduling job");
                // fall back if EJs won't work for some reason
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    try {
                        context.startForegroundService(i);
                        return true;
                    } catch (Exception e) {
                        KwadLogger.wtf("Chimer not allowed to start FGS!!!", e);
                    }
                }
                result = jobScheduler.schedule(builder.setExpedited(false).build());
                if (result != JobScheduler.RESULT_SUCCESS) {
                    KwadLogger.fail("Chimer failed to schedule regular alarm scheduler job");
                    return false;
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 to 30 the service is started in the foreground, since background service
            // starts are restricted from API 26.
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }
        return true;
    }

    /**
     * Returns true at once when BackendTransferHelper reports the transfer COMPLETE, so nothing is
     * started for finished work. Otherwise it follows the same ladder as initiateAlarmScheduling
     * but with the single JOB_ID_BACKEND_TRANSFER, so a new call replaces a job that is still
     * pending instead of adding a second one.
     */
    public static boolean initiateBackendTransfer(Context context) {
        int currentTransferStatus = BackendTransferHelper.getCurrentTransferStatus();
        if (currentTransferStatus == BackendTransferHelper.COMPLETE) {
            return true; // transfer already succeeded
        }
        final Intent i = new Intent(context, BackendTransferService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            final JobScheduler jobScheduler = getNamespacedJobScheduler(context);
            int jobId = App.JOB_ID_BACKEND_TRANSFER;
            JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(App.getContext(), BackendTransferJobService.class)).setPersisted(true).setExpedited(true);
            int result = jobScheduler.schedule(builder.build());
            if (result != JobScheduler.RESULT_SUCCESS) {
                KwadLogger.wtf("Failed to schedule backend transfer job");
                // fall back if EJs won't work for some reason
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    try {
                        context.startForegroundService(i);
                        return true;
                    } catch (Exception e) {
                        KwadLogger.wtf("Chimer not allowed to start FGS!!!", e);
                    }
                }
                result = jobScheduler.schedule(builder.setExpedited(false).build());
                if (result != JobScheduler.RESULT_SUCCESS) {
                    KwadLogger.fail("Chimer failed to schedule regular backend transfer job");
                    return false;
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }
        return true;
    }

    public static boolean isExternalStorageAvailable() {
        // Counts both the mounted and the mounted read-only states as available; any other state,
        // such as removed or unmounted, gives false.
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    /**
     * Checks if we need to (and possibly shows dialog explaining we need to) request the permission to read
     * external storage (READ_MEDIA_AUDIO on Android 13+), and requests it if the user ok's it.
     * Does nothing before Marshmallow.
     *
     * @param explicitUserRequest is the user explicitly asking for this
     */
    static void maybeRequestExternalStoragePermission(PermissionHandler hook, boolean explicitUserRequest) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        String permission;
        // From Android 13 broad storage reads were split into per-media permissions, so audio
        // access is requested as READ_MEDIA_AUDIO there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        } else {
            permission = Manifest.permission.READ_MEDIA_AUDIO;
        }
        if (ContextCompat.checkSelfPermission(hook.getActivity(), permission)
                == PackageManager.PERMISSION_GRANTED) {
            KwadLogger.i(permission + " permission already granted.");
            return;
        }
        if (!isExternalStorageAvailable()) {
            KwadLogger.i("External storage isn't available");
            return;
        }
        int message;
        // The two prefs gate the prompt differently: an explicit request goes on only when
        // read_external_storage_permission_required is true, and an implicit one only when
        // read_external_storage_permission_rejected is false. Pressing the negative button below
        // sets required to false and rejected to true, so after that both kinds of call return
        // without prompting until something else resets those flags.
        boolean isPermissionRequired = App.getPrefs().getBoolean("read_external_storage_permission_required", false);
        if (explicitUserRequest) {
            if (!isPermissionRequired) {
                KwadLogger.d("Skipping permission request because isPermissionRequired is false");
                return;
            }
        } else {
            boolean hasBeenRejected = App.getPrefs().getBoolean("read_external_storage_permission_rejected", false);
            if (hasBeenRejected) {
                KwadLogger.d("Skipping permission request because hasBeenRejected is true");
                return;
            }
        }
        // When the system says a rationale should be shown, the user sees the explanation first
        // and the permission is only requested if they press OK; otherwise the system request is
        // made directly. The wording depends on both the API level and whether the permission is
        // marked as required.
        if (ActivityCompat.shouldShowRequestPermissionRationale(hook.getActivity(), permission)) {
            KwadLogger.d("Showing " + permission + " explanation");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                message = isPermissionRequired ? R.string.read_external_storage_permission_is_required : R.string.read_external_storage_permission_may_be_required;
            } else {
                message = isPermissionRequired ? R.string.read_media_audio_permission_is_required : R.string.read_media_audio_permission_may_be_required;
            }
            new AlertDialog.Builder(hook.getActivity())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> hook.requestPermissions(new String[]{permission},
                            App.REQUEST_CODE_PERMISSION_REQUEST))
                    .setNegativeButton(R.string.i_dont_want_to, (dialog, which) -> App.getPrefs().edit()
                            .putBoolean("read_external_storage_permission_required", false)
                            .putBoolean("read_external_storage_permission_rejected", true)
                            .apply())
                    .show();
        } else {
            KwadLogger.d("Showing " + permission + " request");
            hook.requestPermissions(new String[]{permission}, App.REQUEST_CODE_PERMISSION_REQUEST);
        }
    }

    /**
     * Returns true only when it has shown the full-screen intent dialog; before API 34, and when
     * NotificationManager already allows full-screen intents, it returns false without showing
     * anything. OK opens the system page for this package's full-screen intent setting, whose
     * outcome is not read here.
     */
    static boolean maybeRequestFullScreenIntentPermission(PermissionHandler hook) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // T-
            KwadLogger.v("T- build");
            return false;
        }
        final Activity activity = hook.getActivity();
        final NotificationManager nm = activity.getSystemService(NotificationManager.class);
        if (nm.canUseFullScreenIntent()) {
            KwadLogger.d("Can use full screen intent");
            return false;
        }
        Intent i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                .setData(Uri.parse("package:" + activity.getPackageName()));
        KwadLogger.d("Showing USE_FULL_SCREEN_INTENT permission explanation");
        new AlertDialog.Builder(activity)
                .setMessage(R.string.full_screen_intent_denied)
                .setPositiveButton(R.string.grant_permission, (dialog, which) -> activity.startActivity(i))
                .setNegativeButton(R.string.leave_disabled, null)
                .show();
        return true;
    }

    /**
     * Does nothing while notifications are enabled. Below API 33 there is no runtime permission,
     * so the dialog can only send the user to settings: the app's notification page from API 26,
     * or the general application settings list before it.
     */
    static void maybeRequestNotificationPermission(PermissionHandler hook) {
        final Activity activity = hook.getActivity();
        final NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm.areNotificationsEnabled()) {
            KwadLogger.d("Can post notifications");
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Intent i;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            } else {
                i = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
            }
            KwadLogger.d("Showing POST_NOTIFICATIONS permission explanation");
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.notifications_disabled)
                    .setPositiveButton(R.string.grant_permission, (dialog, which) -> activity.startActivity(i))
                    .setNegativeButton(R.string.leave_disabled, null)
                    .show();
        } else {
            // On API 33 and later notifications can be off while the permission is granted, and
            // then no dialog is shown.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {
                KwadLogger.i("POST_NOTIFICATIONS permission already granted.");
                return;
            }
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.post_notifications_permission_is_required)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // The system permission prompt is used only for the first OK; the pref is
                        // set after every OK, so later presses open the app's notification
                        // settings page instead.
                        if (!App.getPrefs().getBoolean("post_notifications_permission_requested", false)) {
                            hook.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                    App.REQUEST_CODE_PERMISSION_REQUEST);
                        } else {
                            activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
                        }
                        App.getPrefs().edit().putBoolean("post_notifications_permission_requested", true).apply();
                    })
                    .setNegativeButton(R.string.i_dont_want_to, null)
                    .show();
        }
    }

    /**
     * Determine whether we should show the "this ringtone might not be usable" dialog to the user.
     *
     * @param context          context from which to display the dialog
     * @param uri              URI of the potentially-unusable ringtone
     * @param continuationTask what to do if the user wants to pick a different ringtone anyways
     * @return whether or not we showed the dialog regarding a potentially-unusable ringtone.
     * if we did, should probably not take action with the encountered ringtone
     */
    static boolean maybeShowRingtoneUnusableDialog(Context context,
                                                   Chime chime,
                                                   Uri uri,
                                                   DialogInterface.OnClickListener continuationTask) {
        String uriString = uri.toString();

        Set<String> recentFileExceptions
                = App.getPrefs().getStringSet("file_uri_exception_encountered_list", null);
        // A URI counts as having failed before only if it is in the stored exception set; a
        // missing set is treated as empty.
        boolean previouslyEncounteredException = recentFileExceptions != null && recentFileExceptions.contains(uriString);

        // file uris are generally unsafe on N+ and above, so warn the user about using them
        // if they're going to be set as a chime that might notify in the future.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && uriString.startsWith("file://")
                && (chime == null || chime.isPersistent() || chime.showNotification())) {
            // don't warn the user if they're already used to this ringtone
            Set<String> priorWarnedUris
                    = App.getPrefs().getStringSet("warned_file_uri_list", null);
            Set<String> warnedUris;
            // Each file URI is warned about once: the first visit adds it to warned_file_uri_list
            // and shows the dialog, and a later visit returns false with no dialog, even when the
            // URI is in the exception set.
            if (priorWarnedUris == null) {
                warnedUris = new HashSet<>();
            } else if (!priorWarnedUris.contains(uriString)) {
                warnedUris = new HashSet<>(priorWarnedUris);
            } else {
                // we don't need to remember the ringtone we selected if we've
                // already warned about using a file chime
                return false;
            }
            warnedUris.add(uriString);
            // the set returned by getStringSet must not be modified, so a copy is stored instead
            App.getPrefs().edit().putStringSet("warned_file_uri_list", warnedUris).apply();

            // A URI already known to fail gets the stronger wording and an OK that runs
            // continuationTask, and the method returns true so the caller holds off using it; a
            // URI that only might fail gets an OK that just dismisses, and false is returned so
            // the caller goes on.
            int title = previouslyEncounteredException ? R.string.ringtone_unusable_title
                    : R.string.ringtone_potentially_unusable_title;
            int message = previouslyEncounteredException ? R.string.ringtone_unusable_message
                    : R.string.ringtone_potentially_unusable_message;
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message);
            if (previouslyEncounteredException) {
                builder.setPositiveButton(android.R.string.ok, continuationTask);
                // The negative button is added only when continuationTask is non-null; with a null
                // task OK simply dismisses.
                if (continuationTask != null)
                    builder.setNegativeButton(R.string.i_dont_want_to, null);
            } else {
                builder.setPositiveButton(android.R.string.ok, null);
            }
            builder.show();
            return previouslyEncounteredException;
        }
        return false;
    }

    /**
     * Shows a dialog for skipping the next or several alarms
     */
    public static void openSkipDialog(Context context, LayoutInflater layoutInflater, final Chime chime) {
        // Builds the dialog from chime_skip_dialog: the spinner picks one of four modes, the
        // matching input layout is shown, and OK applies the mode to the chime and persists it
        // through saveChime. Modes 1 to 3 need the super settings upgrade, checked both when
        // picked and again on OK.
        KwadLogger.d("opening skip dialog");
        @SuppressLint("InflateParams") View dialogView = layoutInflater.inflate(R.layout.chime_skip_dialog, null);
        Spinner spnrSkipOption = dialogView.findViewById(R.id.spnr_skip_options);
        View lytSkipNextN = dialogView.findViewById(R.id.lyt_skip_next_n);
        View lytSkipUntil = dialogView.findViewById(R.id.lyt_skip_until);
        EditText edtSkipUntil = dialogView.findViewById(R.id.edt_skip_until);
        // The default "until" time is one hour from now. The picker replaces it.
        final Time[] skipUntil = {Clock.getCurrentTime().addHours(1)};
        edtSkipUntil.setText(skipUntil[0].getFormattedTime());
        // skipUntil is a one-element array so the picker callback can replace the chosen time from
        // inside a lambda, which may only capture effectively final locals; the picker opens on
        // the current choice, in the device's 12- or 24-hour style.
        edtSkipUntil.setOnClickListener(v -> new TimePickerDialog(context, (picker, hourOfDay, minute) -> {
            skipUntil[0] = new Time(hourOfDay, minute);
            edtSkipUntil.setText(skipUntil[0].getFormattedTime());
        }, skipUntil[0].getHour(), skipUntil[0].getMinutes(), DateFormat.is24HourFormat(context)).show());
        spnrSkipOption.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0: // skip next time
                        lytSkipNextN.setVisibility(View.GONE);
                        lytSkipUntil.setVisibility(View.GONE);
                        break;
                    case 1: // skip rest of day
                        // Without the upgrade a toast explains why and the spinner goes back to
                        // position 0, skip next time.
                        if (!App.hasSuperSettingsUpgrade()) {
                            Toast.makeText(context, R.string.upgrade_required_advanced_settings, Toast.LENGTH_LONG).show();
                            spnrSkipOption.setSelection(0);
                        }
                        lytSkipNextN.setVisibility(View.GONE);
                        lytSkipUntil.setVisibility(View.GONE);
                        break;
                    case 2: // skip next N
                        if (!App.hasSuperSettingsUpgrade()) {
                            Toast.makeText(context, R.string.upgrade_required_advanced_settings, Toast.LENGTH_LONG).show();
                            spnrSkipOption.setSelection(0);
                        } else {
                            lytSkipNextN.setVisibility(View.VISIBLE);
                            lytSkipUntil.setVisibility(View.GONE);
                        }
                        break;
                    case 3: // skip until
                        if (!App.hasSuperSettingsUpgrade()) {
                            Toast.makeText(context, R.string.upgrade_required_advanced_settings, Toast.LENGTH_LONG).show();
                            spnrSkipOption.setSelection(0);
                        } else {
                            lytSkipNextN.setVisibility(View.GONE);
                            lytSkipUntil.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        KwadLogger.fail("Unknown skip option");
                        lytSkipNextN.setVisibility(View.GONE);
                        lytSkipUntil.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Reads the spinner position on OK rather than state kept by the listener, so
                    // the upgrade check is repeated before any change is made. Cases 1 to 3 leave
                    // the chime untouched and unsaved when the upgrade is absent, and the dialog
                    // still closes.
                    int skipOption = spnrSkipOption.getSelectedItemPosition();
                    switch (skipOption) {
                        case 0: // skip next time
                            chime.skipNextN(1);
                            saveChime(chime);
                            break;
                        case 1: // skip rest of day
                            if (!App.hasSuperSettingsUpgrade()) {
                                Toast.makeText(context, R.string.upgrade_required_advanced_settings, Toast.LENGTH_LONG).show();
                            } else {
                                chime.skipRestOfDay();
                                saveChime(chime);
                            }
                            return;
                        case 2: // skip next N
                            if (!App.hasSuperSettingsUpgrade()) {
                                Toast.makeText(context, R.string.upgrade_required_advanced_settings, Toast.LENGTH_LONG).show();
                            } else {
                                EditText edtSkipCount = dialogView.findViewById(R.id.edt_skip_count);
                                // parseInt gives 0 for a blank field, so an empty count is passed
                                // on as skipNextN(0), while text such as "3x" gives -1 and is
                                // rejected below, as is any negative number such as -2.
                                int n = parseInt(edtSkipCount.getText().toString());
                                if (n < 0) { // -1 indicates invalid input
                                    KwadLogger.e("Invalid skip count");
                                    Toast.makeText(context, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                chime.skipNextN(n);
                                saveChime(chime);
                            }
                            return;
                        case 3: // skip until
                            if (!App.hasSuperSettingsUpgrade()) {
                                Toast.makeText(context, R.string.upgrade_required_advanced_settings, Toast.LENGTH_LONG).show();
                            } else {
                                // The chime is skipped until the next occurrence of that time,
                                // tomorrow when it has already passed today.
                                Time now = Clock.getCurrentTime();
                                // Moves from now by the difference between the chosen and current
                                // time of day in minutes. Example: at 22:30, choosing 07:15 gives
                                // 435 - 1350 = -915 minutes, i.e. 07:15 earlier today, which is
                                // not after now, so one day is added; choosing 23:00 gives +30
                                // minutes and is kept.
                                Time until = now.addMinutes(skipUntil[0].getHour() * 60 + skipUntil[0].getMinutes()
                                        - now.getHour() * 60 - now.getMinutes());
                                if (!until.isAfter(now)) {
                                    until = until.addDays(1);
                                }
                                chime.setSkippedUntil(until);
                                saveChime(chime);
                            }
                            break;
                        default:
                            KwadLogger.fail("Unknown skip option");
                            return;
                    }
                });
        // The neutral button appears only while the chime's skipped-until time lies in the future;
        // it passes a count of 0 to skipNextN and saves.
        if (chime.getSkippedUntilTime().isAfter(Clock.getCurrentTime())) {
            builder.setNeutralButton(R.string.skip_none, (dialog, which) -> {
                chime.skipNextN(0);
                saveChime(chime);
            });
        }
        builder.show();
    }

    /**
     * Get the int value of the given string
     *
     * @param numStr the string to read
     * @return the int value, or 0 for a blank string or "-", or -1 for invalid string
     */
    public static int parseInt(String numStr) {
        // numStr must not be null, as trim is called on it. Examples: " 42 " gives 42, "-" gives
        // 0, "-7" gives -7, and "4.5" or "99999999999" give -1 because Integer.parseInt rejects
        // them; callers that need a count therefore treat any negative result as invalid.
        numStr = numStr.trim();
        if (numStr.isEmpty() || "-".equals(numStr)) // parseInt unhelpfully throws exceptions on these
            return 0;
        try {
            return Integer.parseInt(numStr);
        } catch (Exception e) {
            KwadLogger.fail("Invalid 'int' value given", e);
            return -1;
        }
    }

    /**
     * Save chime in the appropriate DB.
     * If cloud sync is possible, save chime to Firebase, else in SQLite
     *
     * @param chime Chime to save.
     */
    public static void saveChime(Chime chime) {
        // Exactly one store is written per call, chosen by App.canCloudSync at that moment.
        if (App.canCloudSync()) {
            FirebaseDBHelper.saveChime(chime);
        } else {
            ChimeDBHelper.getInstance(App.getContext()).saveChime(chime);
        }
    }

    /**
     * Determines the next alarm time for the given chime and sets it
     *
     * @param chime     the chime that requires an alarm time
     * @param showToast whether to show a toast with the time to the next chime
     */
    public static void setNextAlarm(Chime chime, boolean showToast) {
        // A disabled chime has its pending alarm removed instead of a new one set.
        if (!chime.isEnabled()) {
            cancelAlarm(chime);
            return;
        }
        KwadLogger.d("setting next alarm for " + chime.getName());
        // A null from getNextChimeTime is logged as a failure for repeat sessions, as a warning
        // for alarm chimes and not at all for other types; in every case the chime is disabled and
        // saved and no alarm is set.
        Time triggerTime = chime.getNextChimeTime();
        if (triggerTime == null) {
            if (chime.getChimeType() == Chime.REPEAT_SESSION) {
                KwadLogger.fail("repeat session chime returned null trigger time");
            } else if (chime.getChimeType() == Chime.ALARM) {
                KwadLogger.w("alarm chime returned null trigger time");
            }
            // no next time to chime, so the chime gets disabled, in the cloud too when synced
            chime.disable();
            saveChime(chime);
            return;
        }
        // A trigger time already in the past would fire at once, so the start time is used
        // instead, advanced a day at a time until isDayOn accepts its day; e.g. a start time on
        // Saturday with only weekdays on moves two days to Monday.
        if (triggerTime.isBefore(Clock.getCurrentTime())) {
            KwadLogger.e("still getting trigger times that are before now");
            KwadLogger.fail("got trigger time before now. current time: " + System.currentTimeMillis()
                    + ", triggerTime: " + triggerTime.toMillis());
            // fall back to the start time, moved to the first day the chime is on
            triggerTime = chime.getStartTime();
            while (!chime.isDayOn(triggerTime.getDay()))
                triggerTime = triggerTime.addDays(1);
        }
        setAlarm(chime, showToast, triggerTime);
    }

    /**
     * Sets alarm for given chime at given time
     *
     * @param chime       Chime for which to set alarm
     * @param triggerTime Trigger time of the alarm (next time it will sound)
     */
    public static void setAlarm(Chime chime, boolean showToast, Time triggerTime) {
        // The method is public and can be reached without setNextAlarm, so the enabled check is
        // made again here.
        if (!chime.isEnabled()) {
            cancelAlarm(chime);
            return;
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with
        // these, so the receiver sees the newest trigger_timestamp rather than one from an earlier
        // call.
        Intent intent = new Intent(App.getContext(), ChimeBroadcastReceiver.class);
        intent.setAction("com.kwad.chime.action.SOUND_CHIME");
        intent.putExtra("_id", chime.getId());
        intent.putExtra("firebase_id", chime.getFirebaseID());
        // the trigger time, expressed in ms, is included as an intent extra
        intent.putExtra("trigger_timestamp", triggerTime.toMillis());
        int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(App.getContext(),
                NotificationHelper.getChimeNotificationID(chime),
                intent,
                pendingIntentFlags);
        KwadLogger.d("next alarm time is " + triggerTime);
        // alarmTime converts the wall-clock target to the elapsed-realtime base that
        // ELAPSED_REALTIME_WAKEUP uses, so later changes to the wall clock do not move the alarm.
        // Example: 5,000,000 ms since boot and a target 60,000 ms ahead give 5,060,000; a target
        // already passed gives a value below now and fires at once.
        long alarmTime = SystemClock.elapsedRealtime(); // elapsed time since boot in milliseconds
        long millisecondsFromNow = triggerTime.toMillis() - System.currentTimeMillis();
        alarmTime += millisecondsFromNow;
        AlarmManager alarmMgr = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);
        // From API 31 exact alarms need a special permission; without it the alarm is set
        // inexactly, still allowed to fire in Doze, and an error notification offers a button that
        // opens the exact-alarm settings page for this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmMgr.canScheduleExactAlarms()) {
            alarmMgr.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, pendingIntent);
            // show notification regarding inexact alarms
            NotificationCompat.Builder builder = NotificationHelper.getErrorsNotificationBuilder()
                    .setContentTitle(App.getContext().getString(R.string.exact_scheduling_permission_denied))
                    .setContentText(App.getContext().getString(R.string.chimes_may_be_unreliable))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(App.getContext().getString(R.string.alarm_permission_explanation)))
                    .setAutoCancel(true);
            builder.addAction(R.drawable.settings, App.getContext().getString(R.string.grant_permission), PendingIntent
                    .getActivity(App.getContext(), 65533,
                            new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).setData(Uri.parse("package:" + App.getContext().getPackageName())), PendingIntent.FLAG_IMMUTABLE));
            NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            //noinspection ConstantConditions
            notificationManager.notify(NotificationHelper.NOTIFICATION_ID_ALARM_PERMISSION_DENIED,
                    builder.build());
        } else {
            // Chimes on the alarm stream use setAlarmClock, which takes the wall-clock trigger
            // time rather than alarmTime and carries a second PendingIntent opening this chime's
            // settings in HomeActivity, with request code notification ID plus
            // ChimeBroadcastReceiver.REQUEST_CODE_BASE. Other streams get an exact
            // elapsed-realtime alarm that may fire in Doze from API 23, or a plain exact one
            // before that.
            if (chime.getStreamType() == AudioManager.STREAM_ALARM) {
                Intent chimeSettingsIntent = new Intent(App.getContext(), HomeActivity.class);
                chimeSettingsIntent.setAction("com.kwad.chime.action.OPEN_CHIME_SETTINGS");
                chimeSettingsIntent.putExtra("_id", chime.getId());
                chimeSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerTime.toMillis(),
                        PendingIntent.getActivity(App.getContext(), NotificationHelper.getChimeNotificationID(chime) + ChimeBroadcastReceiver.REQUEST_CODE_BASE,
                                chimeSettingsIntent, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? 0 : PendingIntent.FLAG_IMMUTABLE)),
                        pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmMgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, pendingIntent);
            } else {
                alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, pendingIntent);
            }
        }
        // make a toast with the time to the next chime
        if (showToast && chime.getChimeType() != Chime.ALARM) {
            Toast.makeText(App.getContext(), chime.getNextChimeTimeDesc(triggerTime), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lets the permission helpers work against whatever screen hosts them: getActivity supplies
     * the context for dialogs and permission checks, and requestPermissions is always called in
     * this class with App.REQUEST_CODE_PERMISSION_REQUEST.
     */
    interface PermissionHandler {
        Activity getActivity();

        void requestPermissions(String[] permissions, int requestCode);

        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
