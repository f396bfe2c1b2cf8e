/*
 * Runs the screen for an automatic check-in watchdog. The user sets a countdown interval, up to
 * three emergency contacts with per-contact SMS, call, location and battery options, an alert
 * text, a pause window and a reset mode, all kept in the "Ice_info_plus_V1" SharedPreferences file
 * that the alarm receivers and other screens also read. Switching the watchdog on schedules
 * AlarmReceiver_Ice_Auto and AlarmReceiverMoni_Ice_Auto through AlarmManager, and a Handler-driven
 * updateTask redraws the screen from preferences every ten seconds. A paired Device gets a
 * listener from registerFlicButton that counts clicks and, outside test mode, runs
 * handleFlicAction, which dispatches on the stored action code to a manual reset, a panic alert, a
 * call, a location SMS or a looping sound. The static helpers use only their Context argument,
 * preferences, system services and the static player state, and runtime permissions are requested
 * as a chain advanced by request code in onRequestPermissionsResult.
 */
package com.selredor.ice_info_plus;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import device.util.BatteryLevel;
import device.util.Device;
import device.util.LocationCallback;
import device.util.g;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class IceAutoActivity extends AppCompatActivity {
    private static final String logTag = IceAutoActivity.class.getSimpleName();
    /**
     * Static, so the button listener built in registerFlicButton sees the same value as the
     * screen. While true, clicks are still counted and still vibrate, but handleFlicAction is
     * skipped. testFlic2 toggles it, and onStart, onResume, onPause and onStop each reset it to
     * false, so test mode lasts only while this screen stays in the foreground.
     */
    private static boolean testMode = false;
    // for audio
    static MediaPlayer mp;
    /**
     * Set by initAudio. playAlarmSound and stopAlarmSound use it directly, so initAudio must have
     * run before a sound is started.
     */
    static AudioManager audioManager;
    /**
     * Holds the listener currently attached to the button, so registerFlicButton and resetFlic2
     * can pass that same object to button.k before a new listener takes its place. It starts as a
     * plain d.a.a.d_2 instance.
     */
    static d.a.a.d_2 flicListener = new d.a.a.d_2();
    /**
     * Alarm-stream volume captured by initAudio just before a sound starts and written back by
     * stopAlarmSound; the initial 15 stays only until initAudio overwrites it.
     */
    static Integer originalVolume = 15;
    /**
     * Toggle state for click actions 6 and 7: set when a sound starts and cleared wherever the
     * sound is stopped, that is in handleFlicAction, Set, resetFlic2 and when the watchdog is
     * switched off.
     */
    static Boolean flicSoundPlaying = false;
    private TextView modeText, counterText, startPauseText, endPauseText, number1Text, number2Text, number3Text;
    private EditText messageEdit, batLowEdit;
    private Button smsEditButton, smsSaveButton, setTimeButton;
    private Switch onOffSwitch;
    /**
     * Copy of RestTimeSecKey taken on each refreshUi and handed to updateRestTimeDisplay.
     */
    private int restTimeSec;
    /**
     * Created in onResume, so it is null until the first resume; startUpdates and stopUpdates
     * catch the exception that use before then throws.
     */
    private Handler refreshHandler;
    /**
     * Obtained from g.N in onCreate and used by resetFlic2 to reach the known Device objects.
     */
    private g flicManager;
    /**
     * True between starting a scan in scanFlic2 and the scan's onUpdate callback; a second tap
     * while it is true cancels the scan instead of starting another.
     */
    private boolean scanning;
    private TextView flicActionText, flicStatusText;
    private Button scanFlicButton, testFlicButton, startLocButton, stopLocButton, fastLocButton;
    private TextView locStatusText;
    private AdView adView;
    /**
     * Decoded from LocLati2Key and LocLong2Key on every refreshUi and used only for the location
     * status text.
     */
    private double latitude, longitude;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private Context appContext;
    private Resources resources;

    ScrollView scrollView;
    /**
     * While true, refreshUi leaves the message and low-battery fields untouched, so the ten-second
     * redraw does not overwrite text being typed; sms_edit sets it and sms_save clears it.
     */
    private boolean editingSms = false;
    /**
     * Loaded from RestTimeSecKey by startUpdates after the first refresh.
     */
    private int countdown = 0;
    /**
     * Delay between updateTask runs: 10 000 ms gives one redraw every ten seconds.
     */
    private int refreshIntervalMs = 10000;
    /**
     * Captures the current alarm-stream volume so stopAlarmSound can put it back, then creates a
     * fresh MediaPlayer in the idle state. handleFlicAction calls it only on the path that starts
     * a sound, immediately before playAlarmSound.
     */
    static void initAudio(Context c) {
        audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        mp = new MediaPlayer();
    }

    /**
     * Does nothing unless onOffKey is true. It then takes one of two paths: when some contact
     * wants location, no location request or map tracking is already running and both location
     * permissions are granted, it asks MapActivity for a single location fix in mode 1; otherwise
     * it marks the panic, zeroes the three per-contact alarm counters and fires
     * AlarmReceiver_Ice_Auto about one second later. The location path also sets PanicAlertKey,
     * but it neither resets the counters nor schedules the receiver here.
     */
    static void triggerPanicAlert(Context applicationContext) {
        SharedPreferences apxPrefs = applicationContext.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor apxPrefsEditor = apxPrefs.edit();
        boolean onOff = apxPrefs.getBoolean("onOffKey", false);
        if (onOff) {
            // check if location needs to be saved
            boolean activate_location = apxPrefs.getBoolean("Ena1LocKey", false) || apxPrefs.getBoolean("Ena2LocKey", false) || apxPrefs.getBoolean("Ena3LocKey", false);
            boolean location_running = apxPrefs.getBoolean("LocRequestOnKey", false) || apxPrefs.getBoolean("MapTrackingOnKey", false);
            boolean fine_location_permission = ContextCompat.checkSelfPermission(applicationContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean coarse_location_permission = ContextCompat.checkSelfPermission(applicationContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean permission_to_log_loc = fine_location_permission && coarse_location_permission;
            // Example: location enabled for contact 2 only, nothing running and both permissions
            // granted gives true and takes the location-once path; with map tracking already on it
            // gives false and the receiver is fired directly.
            boolean isLocationSource_LowAcc_Requested = activate_location && (!location_running) && permission_to_log_loc;
            if (!isLocationSource_LowAcc_Requested) {
                apxPrefsEditor.putBoolean("PanicAlertKey", true);
                apxPrefsEditor.putInt("Alarm1CounterKey", 0);
                apxPrefsEditor.putInt("Alarm2CounterKey", 0);
                apxPrefsEditor.putInt("Alarm3CounterKey", 0);
                apxPrefsEditor.apply();
                Intent alarmIntent = new Intent(applicationContext, AlarmReceiver_Ice_Auto.class);
                // Request code 0 with the same receiver class matches the PendingIntent used in
                // onCreate and toggleWatchdog. FLAG_CANCEL_CURRENT cancels that one before
                // building a new one, so the alarm set next takes its place.
                PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(applicationContext, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
                // setExact with ELAPSED_REALTIME_WAKEUP fires one second from now, waking the
                // device if needed, and is not batched the way alarms set with set() can be.
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, pendingAlarmIntent);
            } else {
                apxPrefsEditor.putBoolean("PanicAlertKey", true);
                // LocModeKey 1 also turns fastLocButton green in refreshUi, and LocModeCounterKey
                // starts again from 0 for this request.
                apxPrefsEditor.putBoolean("LocRequestOnlyOnceKey", true);
                apxPrefsEditor.putInt("LocModeKey", 1);
                apxPrefsEditor.putInt("LocModeCounterKey", 0);
                apxPrefsEditor.apply();
                MapActivity.initLocationClient(applicationContext.getApplicationContext());
                MapActivity.startLocationUpdates(applicationContext.getApplicationContext());
                Log.d(logTag, " Request location only once");
            }
        }
    }

    /**
     * Looks up the stored number for contact 1, 2 or 3 and places a call to it. Any other
     * contact_nr leaves the number empty, a number of two characters or fewer is ignored, and
     * without the CALL_PHONE permission nothing is started; none of these cases reports an error.
     */
    static void callContact(Context applicationContext, int contact_nr) {
        SharedPreferences apxPrefs = applicationContext.getApplicationContext().getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        String number = "";
        switch (contact_nr) {
            case 1:
                number = apxPrefs.getString("Ice_num_1Key", "");
                break;
            case 2:
                number = apxPrefs.getString("Ice_num_2Key", "");
                break;
            case 3:
                number = apxPrefs.getString("Ice_num_3Key", "");
                break;
        }
        if (number.length() > 2) {
            // ACTION_CALL dials at once instead of opening the dialer, which is why the CALL_PHONE
            // check below is needed before starting it.
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            String phone = "tel:" + number;
            callIntent.setData(Uri.parse(phone));
            // NEW_TASK is required because callers pass an application or receiver context, and
            // starting an activity from a non-Activity context needs this flag.
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            boolean call_permission = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
            if (call_permission) {
            applicationContext.startActivity(callIntent);
                Log.d(logTag, "PHONE CALL " + phone);
            }
        }
    }

    /**
     * Runs the action chosen in setActionFlic2 and stored as FlicButtonSingleClickKey: 1 nothing,
     * 2 manual reset, 3 panic alert, 4 call contact 1, 5 SMS with location to contact 1, 6 and 7
     * start or stop a looping bark or siren sound. The default 0 and any unknown code match no
     * case and do nothing. It is called by the button listener and by the test button in the
     * action dialog.
     */
    static void handleFlicAction(Context applicationContext) {
        SharedPreferences apxPrefs = applicationContext.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor apxPrefsEditor = apxPrefs.edit();
        Resources resource = applicationContext.getResources();
        switch (apxPrefs.getInt("FlicButtonSingleClickKey", 0)) {
            case 1:
                // do nothing
                break;
            case 2:
                // Same writes as the confirm button in Set: the remaining time goes back to the
                // full setTimeKey interval, the last action is recorded and every alarm counter
                // and the panic flag are cleared. Unlike Set, a sound that is playing keeps
                // playing.
                apxPrefsEditor.putInt("RestTimeSecKey", apxPrefs.getInt("setTimeKey", 0));
                String action_time = new SimpleDateFormat("d.MM.yyy, HH:mm").format(Calendar.getInstance().getTime());
                String reset = resource.getString(R.string.Reset_manual);
                apxPrefsEditor.putString("LastActionKey", reset + " " + action_time);
                apxPrefsEditor.putString("LastActionModeKey", "RESET MANUAL");
                apxPrefsEditor.putInt("AlarmCounterKey", 0);
                apxPrefsEditor.putInt("Alarm1CounterKey", 0);
                apxPrefsEditor.putInt("Alarm2CounterKey", 0);
                apxPrefsEditor.putInt("Alarm3CounterKey", 0);
                apxPrefsEditor.putBoolean("PanicAlertKey", false);
                apxPrefsEditor.apply();
                break;
            case 3:
                triggerPanicAlert(applicationContext);
                break;
            case 4:
                callContact(applicationContext, 1);
                break;
            case 5:
                requestLocationAndSend(applicationContext);
                break;
            case 6:
                final AudioManager audioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
                // A sound starts only when none is flagged as playing and the ringer is normal;
                // every other state, including a silent or vibrate ringer, runs the stop branch.
                // Example: a first press with a normal ringer starts the bark, a second press
                // stops it and releases the player.
                if ( (!flicSoundPlaying) && (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)) {
                    flicSoundPlaying = true;
                    initAudio(applicationContext);
                    // The android.resource URI built from the package name and raw resource id
                    // lets MediaPlayer open the bundled audio file.
                    playAlarmSound("android.resource://" + applicationContext.getPackageName() + "/" + R.raw.dog, applicationContext);
                    Toast.makeText(applicationContext, resource.getString(R.string.Flic_button_test_action_stop_sound), Toast.LENGTH_SHORT).show();
                } else {
                    stopAlarmSound();
                    releaseMediaPlayer();
                    flicSoundPlaying = false;
                }
                break;
            case 7:
                final AudioManager audioManager2 = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
                // Same toggle as action 6 with the siren resource. Because both share
                // flicSoundPlaying, a press under action 7 also stops a sound that was started
                // under action 6.
                if ( (!flicSoundPlaying) && (audioManager2.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)) {
                    flicSoundPlaying = true;
                    initAudio(applicationContext);
                    playAlarmSound("android.resource://" + applicationContext.getPackageName() + "/" + R.raw.siren, applicationContext);
                    Toast.makeText(applicationContext, resource.getString(R.string.Flic_button_test_action_stop_sound), Toast.LENGTH_SHORT).show();
                } else {
                    stopAlarmSound();
                    releaseMediaPlayer();
                    flicSoundPlaying = false;
                }
        }
    }

    /**
     * Builds the two-line label for a contact button: the name, then the number with a bracketed
     * list of enabled features and the delay in whole minutes. Everything from the line break
     * after the name onward is drawn at 60 % size. An empty label comes back when both name and
     * number are empty.
     */
    private SpannableString buildContactLabel(int contactIndex) {
        String contactName = prefs.getString("Ice_full_name_" + contactIndex + "Key", "");
        String contactNumber = prefs.getString("Ice_num_" + contactIndex + "Key", "");
        boolean sms = prefs.getBoolean("Ena" + contactIndex + "SMSKey", false);
        // Example: number "12345" with SMS and LOC on and a delay of 900 s produces the
        // description "\n(SMS, LOC, 15min)" and the phone text "12345\n(SMS, LOC, 15min)", 23
        // characters long.
        String description = "\n(";
        if (sms) {
            description += "SMS";
        }
        if (prefs.getBoolean("Ena" + contactIndex + "CallKey", false)) {
            description += ", CALL";
        }
        if (prefs.getBoolean("Ena" + contactIndex + "LocKey", false)) {
            description += ", LOC";
        }
        if (prefs.getBoolean("Ena" + contactIndex + "BatKey", false)) {
            description += ", BAT";
        }
        // Integer division truncates: 900 s shows as 15min, 90 s as 1min and 0 as 0min.
        description += ", " + prefs.getInt("Alarm" + contactIndex + "DelayKey", 0) / 60 + "min";
        description += ")";
        String phoneText = contactNumber + description;
        String labelText = contactName + "\n" + phoneText;
        SpannableString styledLabel = new SpannableString(labelText);
        // The span starts at the newline after the name and runs to the end of the label, because
        // phoneEnd adds 1 for that newline to the name and phone text lengths. With a 3-character
        // name and the 23-character phone text above, the label has 27 characters and the span
        // covers indices 3 to 27.
        int phoneStart = contactName.length();
        int phoneEnd = contactName.length() + phoneText.length() + 1;
        styledLabel.setSpan(new RelativeSizeSpan(0.6F), phoneStart, phoneEnd, 0);
        // Tested after styling, so a contact with neither name nor number gets an empty label
        // instead of one that shows only the bracketed summary.
        if (contactName.length() == 0 && contactNumber.length() == 0) {
            return new SpannableString("");
        }
        return styledLabel;
    }

    /**
     * Looks up one address for the coordinates with the platform Geocoder in the default locale,
     * synchronously on the calling thread. The result is empty when the lookup throws IOException
     * or finds nothing. Otherwise it is the first address line followed by a newline, or, when
     * that line is missing, empty or the literal text "null", the locality, postal code and
     * country on separate lines.
     */
    static String reverseGeocode(Context ctx, double latitude_, double longitude_) {
        String address = "";
        Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());
        try {
            List <Address> addresses = geocoder.getFromLocation(latitude_, longitude_, 1);
            if (addresses != null) {
                if (addresses.size() > 0) {
                    Address adr = addresses.get(0);
                    StringBuilder addressStr = new StringBuilder();
                    if (adr.getAddressLine(0) != null && (adr.getAddressLine(0).length() > 0) && (!adr.getAddressLine(0).contentEquals("null"))) {
                        addressStr.append(adr.getAddressLine(0)).append("\n");
                    } else {
                        addressStr.append(adr.getLocality()).append("\n");
                        addressStr.append(adr.getPostalCode()).append("\n");
                        addressStr.append(adr.getCountryName());
                    }
                    address = addressStr.toString();
                }
            }
        }
        catch (IOException ignored) {
        }
        return address;
    }

    /**
     * Replaces the listener on the given Device with a new anonymous d.a.a.d_2 that stores battery
     * readings, counts and acts on clicks and logs connection state. The new listener is kept in
     * the static flicListener, so the next call or resetFlic2 can pass it to button.k. It captures
     * ctx and one preferences editor for as long as it stays attached.
     */
    public static void registerFlicButton(final Device button, final Context ctx) {
        final SharedPreferences prefs = ctx.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        Resources res = ctx.getResources();
        Log.d("IceAutoActivity: ", "Flic addListener");

        button.k(flicListener); // remove previous listener
        flicListener = new d.a.a.d_2() {
            @Override
            public void b(Device button, BatteryLevel batteryLevel) {
                // Voltage and percent are stored so refreshUi can show FlicButton_bat_levelKey in
                // the status line.
                prefsEditor.putFloat("FlicButton_bat_voltKey", batteryLevel.getVoltage());
                prefsEditor.putInt("FlicButton_bat_levelKey", batteryLevel.getPercent());
                prefsEditor.apply();

                // Any reading under 10 % posts the notification, so it is shown again on every
                // battery update while the level stays low.
                if (batteryLevel.getPercent() < 10) {
                    IceInfoHelper.showFlicNotification(ctx, res.getString(R.string.Flic_notif_bat_low));
                }

                Log.d("IceAutoActivity: ", "Flic2 onBatLevelUpdated: bat=" + batteryLevel.getPercent());
            }

            @Override
            public void c(Device button, boolean wasQueued, boolean lastQueued,
                             long timestamp, boolean isSingleClick, boolean isDoubleClick) {
                // ignore queued clicks older than 15 s
                if (wasQueued && button.i() - timestamp > 15000) {
                    return;
                }

                // Single and double clicks run the same action; a call with both flags false does
                // nothing at all.
                if (isSingleClick || isDoubleClick) {
                    // count clicks
                    Toast.makeText(ctx.getApplicationContext(), "Flic2  is clicked.", Toast.LENGTH_SHORT).show();
                    // The counter lives in preferences so refreshUi can show it; resetFlic2 and a
                    // successful scan set it back to 0.
                    prefsEditor.putInt("FlicButton_click_counterKey", prefs.getInt("FlicButton_click_counterKey", 0) + 1);
                    prefsEditor.apply();
                    ((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[]{0, 100}, -1);
                    // In test mode the click has already been counted and vibrated, but the stored
                    // action is not run; testFlic2 switches this mode on and off.
                    if (!testMode) {
                        Log.d("IceAutoActivity: ", "Flic2 is clicked, action: " + prefs.getInt("FlicButtonSingleClickKey", 0));
                        handleFlicAction(ctx);
                    }
                }
            }

            @Override
            public void h(Device button) {
                // These connection callbacks only log; no stored state changes in them.
                if (button.h() == 0) {
                    // it is disconnected
                    Log.d("IceAutoActivity: ", "Flic2 onDisconnected");
                }
            }

            @Override
            public void l(Device button, long timestamp) {
                if (button.h() == 3) {
                    Log.d("IceAutoActivity: ", "Flic2 onReady");
                }
            }
        };
        button.c(flicListener); // add new listener
    }

    /**
     * Plays the sound at the given URI string on the alarm stream, looping, through the static
     * player, then sets the alarm-stream volume to the stored FlicButtonAudioVolumeKey percentage
     * of its maximum. The default ringtone URI is used only if parsing throws. initAudio must have
     * run first, because mp and audioManager are used directly, and playback continues until
     * stopAlarmSound.
     */
    static void playAlarmSound(String action, Context applicationContext) {
        SharedPreferences apxPrefs = applicationContext.getApplicationContext().getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);

        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        try {
            Uri action_uri = Uri.parse(action);
            if (action_uri != null) {
                alert = action_uri;
            }
        } catch (Exception fail) {
            // keep the default ringtone
        }
        try {
            // The data source is set only on a player that is not playing. setDataSource, prepare
            // and start follow the MediaPlayer state order, and the stream type must be set before
            // prepare to take effect.
            if (!mp.isPlaying()) {
                mp.setDataSource(applicationContext, alert);
                mp.setAudioStreamType(AudioManager.STREAM_ALARM);
                mp.setLooping(true);
                mp.prepare();
                mp.start();
            }
        } catch (IOException e) {
            // sound could not be played
        }
        int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // Once the seek bar in setActionFlic2 has been released, the stored value is between 2 and
        // 100; an unset key reads 0 and so sets volume 0.
        float volumePercent = (apxPrefs.getInt("FlicButtonAudioVolumeKey", 0)) / 100.0F;
        // Worked example: with an alarm stream maximum of 7, a 50 % setting gives 3 after
        // truncation, and a 2 % setting gives 0.14, which truncates to 0.
        int volumeSet = (int) (streamMaxVolume * volumePercent);
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volumeSet, AudioManager.FLAG_PLAY_SOUND);
    }

    /**
     * Frees the static player; mp must then be replaced by initAudio before the next
     * playAlarmSound. Any exception, including one from a player that was never created, is
     * swallowed.
     */
    static void releaseMediaPlayer() {
        try {
            mp.release();
        } catch (Exception ignored) {
        }
    }

    /**
     * Click action 5: sends contact 1 the stored alert text, with a location link when one can be
     * had. With Ena1LocKey enabled (true when unset here) and both location permissions, it asks
     * the fused provider for the last known location; success stores it in the *2Key entries and
     * sends with location, failure sends without. The SMS is sent from those listeners, after this
     * method has already returned.
     */
    static void requestLocationAndSend(Context applicationContext) {
        SharedPreferences prefs = applicationContext.getApplicationContext().getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        boolean activate_location_1 = prefs.getBoolean("Ena1LocKey", true);
        boolean fineLocationPermission = ContextCompat.checkSelfPermission(applicationContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseLocationPermission = ContextCompat.checkSelfPermission(applicationContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean permission_to_log_loc = fineLocationPermission && coarseLocationPermission;

        boolean isLocationSource_LowAcc_Requested = activate_location_1 && permission_to_log_loc;
        if (isLocationSource_LowAcc_Requested) {
            Task<Location> locationTask = LocationServices.getFusedLocationProviderClient(applicationContext).getLastLocation();
            locationTask.addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    // SharedPreferences has no double type, so the coordinates are stored as their
                    // raw long bits and decoded with Double.longBitsToDouble in sendSmsAlert and
                    // refreshUi.
                    long longitude_ = Double.doubleToLongBits(location.getLongitude());
                    long latitude_ = Double.doubleToLongBits(location.getLatitude());
                    float accuracy_ = location.getAccuracy();
                    long time_ = location.getTime();
                    String timeStamp = sdf.format(new Date());
                    String provider = location.getProvider();
                    long currentTime = System.currentTimeMillis();
                    prefsEditor.putLong("LocLati2Key", latitude_);
                    prefsEditor.putLong("LocLong2Key", longitude_);
                    prefsEditor.putFloat("LocAcc2Key", accuracy_);
                    // LocTime2Key gets the current wall-clock time at this callback, so the age
                    // that sendSmsAlert reports is measured from this moment.
                    prefsEditor.putLong("LocTime2Key", currentTime);
                    prefsEditor.putString("LocTimeStamp2Key", timeStamp);
                    prefsEditor.putString("LocProvider2Key", provider);
                    prefsEditor.apply();
                    sendSmsAlert(applicationContext, true);
                    Log.d(logTag, "New loc: " + location.getLatitude()+ " / " + location.getLongitude());
                }
            });
            locationTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    sendSmsAlert(applicationContext, false);
                }
            });
        } else {
            sendSmsAlert(applicationContext, false);
        }
    }

    /**
     * Sends the stored alert text to contact 1 only, optionally followed by a map query with the
     * stored coordinates, their accuracy and their age. Nothing is sent unless SEND_SMS is granted
     * and the number has more than two characters. The sent and delivery PendingIntents are null,
     * so this call itself triggers no status broadcasts.
     */
    static void sendSmsAlert(Context applicationContext, boolean with_loc) {
        SharedPreferences apxPrefs = applicationContext.getApplicationContext().getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        Resources resources_ = applicationContext.getResources();
        String contact_number1 = apxPrefs.getString("Ice_num_1Key", "");
        String SMStext = apxPrefs.getString("messageKey", "");
        // df5 keeps five decimals for the coordinates and df0 rounds the accuracy to whole metres.
        DecimalFormat df5 = new DecimalFormat("#0.00000");
        DecimalFormat df0 = new DecimalFormat("#0");
        if (with_loc) {
            double latitude_ = Double.longBitsToDouble(apxPrefs.getLong("LocLati2Key", 0));
            double longitude_ = Double.longBitsToDouble(apxPrefs.getLong("LocLong2Key", 0));
            float accuracy_ = apxPrefs.getFloat("LocAcc2Key", 0);
            long time_ = apxPrefs.getLong("LocTime2Key", 0);
            long currentTime = System.currentTimeMillis();
            // Age in whole minutes, truncated. Example: a location stored 90 minutes ago gives
            // timeOld_ 90 and OldCheckTime 5 400 000 ms, above the one-hour limit of 3 600 000 ms,
            // so the not-valid text is appended; at 59 minutes it is not.
            long timeOld_ = (currentTime - time_) / 60000L;
            long OldCheckTime = (currentTime - time_);
            String oldNotValid = "";
            if (OldCheckTime > 60L * 60L * 1000L) {
                oldNotValid = " " + resources_.getString(R.string.text_old_not_valid);
            }
            SMStext = SMStext + " maps.google.com/maps?q=";
            // DecimalFormat follows the default locale, which may use a comma as decimal separator
            // or the Unicode minus sign; both are replaced so the link always carries dot decimals
            // and an ASCII minus. Example: "48,12345" becomes "48.12345".
            SMStext = SMStext + df5.format(latitude_).replace(",",".").replace("\u2212", "-");
            SMStext = SMStext + "," ;
            SMStext = SMStext + df5.format(longitude_).replace(",",".").replace("\u2212", "-");
            SMStext = SMStext + " (";
            SMStext = SMStext + resources_.getString(R.string.Accuracy_short);
            SMStext = SMStext + "=" + df0.format(accuracy_);
            SMStext = SMStext + "m, " ;
            SMStext = SMStext + timeOld_ + "min";
            SMStext = SMStext + " " + resources_.getString(R.string.text_old)+ oldNotValid;
            SMStext = SMStext + ")";
        }
        boolean sendSMSpermission = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
        if ((sendSMSpermission) && (contact_number1.length() > 2)) {
            SmsManager smsManager = SmsManager.getDefault();
            // On API 22 and above the default manager's subscription id is read only as a probe;
            // if reading it throws, a manager for subscription id 1 is used instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                Log.d("FlicReceiver ", "Checking SubscriptionId");
                try {
                    Log.d(logTag, "SubscriptionId is " + smsManager.getSubscriptionId());
                } catch (Exception ex) {
                    Log.d(logTag, String.valueOf(ex.getMessage()));
                    final int subId = 1;
                    Log.d(logTag, "Fixed SubscriptionId to" + subId);
                    smsManager = SmsManager.getSmsManagerForSubscriptionId(subId);
                }
            }
            // divideMessage splits text too long for one SMS into parts and
            // sendMultipartTextMessage sends them together; a short text gives a single part.
            ArrayList < String > SMSbody = smsManager.divideMessage(SMStext);
            smsManager.sendMultipartTextMessage(contact_number1, null, SMSbody, null, null);
            Log.d(logTag, "SMS sent to:" + contact_number1 + ": " + SMStext);
        }
    }

    /**
     * Runs when the user presses the on/off switch, after its checked state has already changed.
     * Switching on requires Notif_enabledKey; without it the switch is turned back off at once.
     * Otherwise a confirmation dialog opens whose buttons apply the change or flip the switch
     * back, and nothing is stored until one is pressed. The method returns while the dialog is
     * still open.
     */
    private void toggleWatchdog() {
        boolean notiEnabled = prefs.getBoolean("Notif_enabledKey", false);
        if (!notiEnabled && onOffSwitch.isChecked()) {
            Toast.makeText(getApplicationContext(), resources.getString(R.string.Ice_auto_no_gen_enable), Toast.LENGTH_LONG).show();
            onOffSwitch.setChecked(false);
            refreshUi();
            return;
        } else {
            if (onOffSwitch.isChecked()) {
                // A missing or short contact-1 number only warns; the dialog still opens and the
                // watchdog can still be started.
                if (prefs.getString("Ice_num_1Key", "").length() < 4) {
                    Toast.makeText(getApplicationContext(), resources.getString(R.string.No_phone_number), Toast.LENGTH_LONG).show();
                }
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(resources.getString(R.string.Watchdog_on));
                builder.setMessage("");
                builder.setPositiveButton(resources.getString(R.string.Yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Starting stores onOffKey, schedules the main receiver one second
                                // and the monitor receiver two minutes from now, and resets the
                                // remaining time, counters, toggle bit, panic flag and stored
                                // location to a fresh state, all written by the apply further
                                // down.
                                prefsEditor.putBoolean("onOffKey", true);
                                Intent alarmIntent = new Intent(getApplicationContext(), AlarmReceiver_Ice_Auto.class);
                                // Flag 0 with request code 0 gives the same PendingIntent identity
                                // that onCreate looks for with FLAG_NO_CREATE, so a later onCreate
                                // finds it and does not schedule again. The two receivers are
                                // different components, so their PendingIntents stay distinct
                                // although both use request code 0.
                                PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, 0);
                                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, pendingAlarmIntent);
                                getApplicationContext();
                                Intent alarmIntent_mon = new Intent(getApplicationContext(), AlarmReceiverMoni_Ice_Auto.class);
                                PendingIntent pendingAlarmIntent_mon = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent_mon, 0);
                                AlarmManager alarmManager_mon = (AlarmManager) getSystemService(ALARM_SERVICE);
                                // 1000 * 60 * 2 is 120 000 ms, two minutes.
                                alarmManager_mon.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000 * 60 * 2, pendingAlarmIntent_mon);
                                prefsEditor.putLong("LocLatiKey", 0);
                                prefsEditor.putLong("LocLongKey", 0);
                                prefsEditor.putBoolean("alarmRecFirsStart2Key", false);
                                int restTime = prefs.getInt("setTimeKey", 0);
                                prefsEditor.putInt("RestTimeSecKey", restTime);
                                prefsEditor.putInt("AlarmCounterKey", 0);
                                prefsEditor.putInt("Alarm1CounterKey", 0);
                                prefsEditor.putInt("Alarm2CounterKey", 0);
                                prefsEditor.putInt("Alarm3CounterKey", 0);
                                prefsEditor.putBoolean("AlarmRecToggleBitKey", false);
                                prefsEditor.putBoolean("BackgroundServiceDoneKey", true);
                                prefsEditor.putBoolean("PanicAlertKey", false);
                                updateRestTimeDisplay(true, prefs.getInt("setTimeKey", 0));
                                String startTime = new SimpleDateFormat("d.MM.yyy, HH:mm").format(Calendar.getInstance().getTime());
                                String clockStarted = resources.getString(R.string.Watchdog_started);
                                prefsEditor.putString("AlarmRecStatusKey", clockStarted + startTime);
                                prefsEditor.apply();
                                // stopUpdates before startUpdates removes any pending updateTask
                                // post, so restarting does not leave two refresh loops posting on
                                // the same handler.
                                stopUpdates();
                                startUpdates();
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                    // re-register the SMS status receivers
                                    try {
                                        SMSsendBroadReceiver SMSsend = SMSsendBroadReceiver.registered;
                                        IntentFilter intentFilter = new IntentFilter("ICE_INFO_PLUS_SMS_SENT");
                                        // Unregistering a receiver that was never registered
                                        // throws IllegalArgumentException. The catch then
                                        // registers the shared instance, so either path ends with
                                        // one receiver registered for this action.
                                        getApplicationContext().unregisterReceiver(SMSsend);
                                        getApplicationContext().registerReceiver(SMSsend, intentFilter);
                                    } catch (Exception e) {
                                        SMSsendBroadReceiver SMSsend = SMSsendBroadReceiver.registered;
                                        IntentFilter intentFilter = new IntentFilter("ICE_INFO_PLUS_SMS_SENT");
                                        getApplicationContext().registerReceiver(SMSsend, intentFilter);
                                    }
                                    // Same unregister-then-register step for the delivery-status
                                    // receiver and its own action.
                                    try {
                                        SMSdeliveryBroadReceiver SMSdelivery = SMSdeliveryBroadReceiver.registered;
                                        IntentFilter intentFilter = new IntentFilter("ICE_INFO_PLUS_SMS_DELIVERED");
                                        getApplicationContext().unregisterReceiver(SMSdelivery);
                                        getApplicationContext().registerReceiver(SMSdelivery, intentFilter);
                                    } catch (Exception ee) {
                                        SMSdeliveryBroadReceiver SMSdelivery = SMSdeliveryBroadReceiver.registered;
                                        IntentFilter intentFilter = new IntentFilter("ICE_INFO_PLUS_SMS_DELIVERED");
                                        getApplicationContext().registerReceiver(SMSdelivery, intentFilter);
                                    }
                                }
                            }
                        });
                builder.setNegativeButton(resources.getString(R.string.No),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // No keeps the watchdog off. The switch is unchecked in code, not
                                // by a press, so the change listener does not call toggleWatchdog
                                // again.
                                onOffSwitch.setChecked(false);
                            }
                        });
                final AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(resources.getString(R.string.Watchdog_off));
                builder.setMessage("");
                builder.setPositiveButton(resources.getString(R.string.Yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Stopping resets the remaining time to the full interval and
                                // clears the panic flag, records the stop time, unregisters both
                                // SMS status receivers while ignoring the error when one was not
                                // registered, and stops any button sound.
                                prefsEditor.putBoolean("onOffKey", false);
                                int restTime = prefs.getInt("setTimeKey", 0);
                                prefsEditor.putInt("RestTimeSecKey", restTime);
                                prefsEditor.putBoolean("PanicAlertKey", false);
                                String stopTime = new SimpleDateFormat("d.MM.yyy, HH:mm").format(Calendar.getInstance().getTime());
                                String clockStopped = resources.getString(R.string.Watchdog_stopped);
                                prefsEditor.putString("AlarmRecStatusKey", clockStopped + stopTime);
                                prefsEditor.apply();
                                stopUpdates();
                                startUpdates();
                                try {
                                    SMSsendBroadReceiver SMSsend = SMSsendBroadReceiver.registered;
                                    getApplicationContext().unregisterReceiver(SMSsend);
                                } catch (Exception ignored) {
                                }
                                try {
                                    SMSdeliveryBroadReceiver SMSdelivery = SMSdeliveryBroadReceiver.registered;
                                    getApplicationContext().unregisterReceiver(SMSdelivery);
                                } catch (Exception ignored) {
                                }
                                stopAlarmSound();
                                releaseMediaPlayer();
                                flicSoundPlaying = false;
                            }
                        });
                builder.setNegativeButton(resources.getString(R.string.No),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // No keeps the watchdog on by checking the switch again.
                                onOffSwitch.setChecked(true);
                            }
                        });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
        prefsEditor.apply();
    }

    /**
     * Writes back the alarm-stream volume captured by initAudio, then stops and resets the player
     * to its idle state. Every caller follows it with releaseMediaPlayer and clears
     * flicSoundPlaying. Any exception, such as from a player that never started or was already
     * released, is swallowed.
     */
    static void stopAlarmSound() {
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM,  originalVolume, AudioManager.FLAG_PLAY_SOUND);
            mp.stop();
            mp.reset();
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens a time picker preset to the stored pause end and, when a time is picked, stores it and
     * recolours both pause fields. The stored value must look like "H:MM"; an absent or empty key
     * leaves no second element after the split, so the method throws before the dialog opens.
     */
    public void EndPause(View v) {
        String endPauseTimeString;
        if (prefs.contains("endPauseTimeKey")) {
            endPauseTimeString = prefs.getString("endPauseTimeKey", "");
        } else {
            endPauseTimeString = "";
        }
        String [] endPauseWordsArray = endPauseTimeString.split(":");
        int beginHour = Integer.parseInt(endPauseWordsArray[0].trim());
        int beginMinute = Integer.parseInt(endPauseWordsArray[1].trim());
        TimePickerDialog.OnTimeSetListener myTimeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Minutes are padded to two digits and hours are not: 7 h 5 min is stored as
                // "7:05" and 23 h 45 min as "23:45", the same shape the parse above reads back.
                if (minute < 10) {
                    endPauseText.setText(hourOfDay + ":0" + minute);
                    prefsEditor.putString("endPauseTimeKey", hourOfDay + ":0" + minute);
                    prefsEditor.apply();
                } else {
                    endPauseText.setText(hourOfDay + ":" + minute);
                    prefsEditor.putString("endPauseTimeKey", hourOfDay + ":" +  minute);
                    prefsEditor.apply();
                }
                String temp_startPause = startPauseText.getText().toString();
                String temp_endPause = endPauseText.getText().toString();
                boolean enablePauseTime;
                // Both fields turn green only when neither is empty and
                // IceInfoHelper.isInTimeRange returns true for them; SportModeKey, which refreshUi
                // also consults, is not checked here.
                if (temp_startPause.equals("") || temp_endPause.equals("")) {
                    enablePauseTime = false;
                } else {
                    enablePauseTime = IceInfoHelper.isInTimeRange(temp_startPause, temp_endPause);
                }
                if (enablePauseTime) {
                    startPauseText.setBackground(getDrawable(R.drawable.button_own_green));
                    endPauseText.setBackground(getDrawable(R.drawable.button_own_green));
                } else {
                    startPauseText.setBackground(getDrawable(R.drawable.button_own_enter));
                    endPauseText.setBackground(getDrawable(R.drawable.button_own_enter));
                }
            }
        };
        // The last argument makes the picker follow the device's 12 or 24-hour setting.
        Dialog timeDialog = new TimePickerDialog(this, myTimeListener, beginHour, beginMinute, DateFormat.is24HourFormat(this));
        timeDialog.show();
    }

    /**
     * Asks for confirmation, then performs a manual reset: the remaining time goes back to
     * setTimeKey, the last action and its mode are recorded, all alarm counters and the panic flag
     * are cleared and any button sound is stopped. The counter is redrawn at once with
     * updateRestTimeDisplay rather than at the next refresh.
     */
    public void Set(View v) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(resources.getString(R.string.Reset_restTime));
        builder.setPositiveButton(resources.getString(R.string.Yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        int restTime = prefs.getInt("setTimeKey", 0);
                        prefsEditor.putInt("RestTimeSecKey", restTime);
                        boolean onOffKey = prefs.getBoolean("onOffKey", false);
                        updateRestTimeDisplay(onOffKey, restTime);
                        Calendar actionTime = Calendar.getInstance();
                        String resetTime = new SimpleDateFormat("d.MM.yyy, HH:mm").format(actionTime.getTime());
                        String reset = resources.getString(R.string.Reset_manual);
                        prefsEditor.putString("LastActionKey", reset + " " + resetTime);
                        prefsEditor.putString("LastActionModeKey", "RESET MANUAL");
                        prefsEditor.putInt("AlarmCounterKey", 0);
                        prefsEditor.putInt("Alarm1CounterKey", 0);
                        prefsEditor.putInt("Alarm2CounterKey", 0);
                        prefsEditor.putInt("Alarm3CounterKey", 0);
                        prefsEditor.putBoolean("PanicAlertKey", false);
                        prefsEditor.apply();
                        stopAlarmSound();
                        releaseMediaPlayer();
                        flicSoundPlaying = false;
                    }
                });
        builder.setNegativeButton(resources.getString(R.string.No),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same as EndPause but for startPauseTimeKey, with the same "H:MM" precondition, minute
     * padding and recolouring of both fields.
     */
    public void StartPause(View v) {
        String startPauseTimeString;
        if (prefs.contains("startPauseTimeKey")) {
            startPauseTimeString = prefs.getString("startPauseTimeKey", "");
        } else {
            startPauseTimeString = "";
        }
        String [] startPauseWordsArray = startPauseTimeString.split(":");
        int beginHour = Integer.parseInt(startPauseWordsArray[0].trim());
        int beginMinute = Integer.parseInt(startPauseWordsArray[1].trim());
        TimePickerDialog.OnTimeSetListener myTimeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (minute < 10) {
                    startPauseText.setText(hourOfDay + ":0" + minute);
                    prefsEditor.putString("startPauseTimeKey", hourOfDay + ":0" + minute);
                    prefsEditor.apply();
                } else {
                    startPauseText.setText(hourOfDay + ":" + minute);
                    prefsEditor.putString("startPauseTimeKey", hourOfDay + ":" +  minute);
                    prefsEditor.apply();
                }
                String temp_startPause = startPauseText.getText().toString();
                String temp_endPause = endPauseText.getText().toString();
                boolean enablePauseTime;
                if (temp_startPause.equals("") || temp_endPause.equals("")) {
                    enablePauseTime = false;
                } else {
                    enablePauseTime = IceInfoHelper.isInTimeRange(temp_startPause, temp_endPause);
                }
                if (enablePauseTime) {
                    startPauseText.setBackground(getDrawable(R.drawable.button_own_green));
                    endPauseText.setBackground(getDrawable(R.drawable.button_own_green));
                } else {
                    startPauseText.setBackground(getDrawable(R.drawable.button_own_enter));
                    endPauseText.setBackground(getDrawable(R.drawable.button_own_enter));
                }
            }
        };
        Dialog timeDialog = new TimePickerDialog(this, myTimeListener, beginHour, beginMinute, DateFormat.is24HourFormat(this));
        timeDialog.show();
    }

    /**
     * Checks whether a permission needed by an enabled contact feature is missing and, on API 23
     * and above, offers to start the request chain. Every Ena key defaults to true here, so an
     * unset flag counts as needing its permission. Example: calls enabled only for contact 3
     * without CALL_PHONE granted marks the call permission missing and shows the dialog. Yes
     * starts the chain at requestSmsPermission; Cancel ends it.
     */
    void requestPermissionsIfNeeded() {
        boolean sms_permission_missing = false;
        boolean activate_sms = prefs.getBoolean("Ena1SMSKey", true) || prefs.getBoolean("Ena2SMSKey", true) || prefs.getBoolean("Ena3SMSKey", true);
        boolean activate_sms_allowed = ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
        if (activate_sms && !activate_sms_allowed) {
            sms_permission_missing = true;
        }
        boolean fine_location_permission_missing = false;
        boolean activate_location = prefs.getBoolean("Ena1LocKey", true) || prefs.getBoolean("Ena2LocKey", true) || prefs.getBoolean("Ena3LocKey", true);
        boolean activate_location_allowed = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (activate_location && !activate_location_allowed) {
            fine_location_permission_missing = true;
        }
        boolean background_location_permission_missing = false;
        // Background location exists as a separate permission only from API 29, so it is checked
        // only there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            boolean activate_background_location = prefs.getBoolean("Ena1LocKey", true) || prefs.getBoolean("Ena2LocKey", true) || prefs.getBoolean("Ena3LocKey", true);
            boolean activate_background_location_allowed = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (activate_background_location && !activate_background_location_allowed) {
                background_location_permission_missing = true;
            }
        }
        boolean call_permission_missing = false;
        boolean activate_call = prefs.getBoolean("Ena1CallKey", true) || prefs.getBoolean("Ena2CallKey", true) || prefs.getBoolean("Ena3CallKey", true);
        boolean activate_call_allowed = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
        if (activate_call && !activate_call_allowed) {
            call_permission_missing = true;
        }
        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) && (sms_permission_missing || background_location_permission_missing || fine_location_permission_missing || call_permission_missing)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(resources.getString(R.string.Ice_auto_ask_permission));
            builder.setPositiveButton(resources.getString(R.string.Yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    requestSmsPermission();
                }
            });
            builder.setNegativeButton(resources.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }

    /**
     * Restarts MapActivity's fast location mode with its counter at 0. When LocGPSOnKey is false
     * it sets the key and creates a GpsLocationTracker, so later taps do not create another while
     * the key stays true.
     */
    public void fastLoc(View view) {
        prefsEditor.putInt("LocModeCounterKey", 0).apply();
        MapActivity.startFastLocationUpdates(getApplicationContext());
        boolean GPS_is_ON = prefs.getBoolean("LocGPSOnKey", false);
        if (!GPS_is_ON) {
            prefsEditor.putBoolean("LocGPSOnKey", true).apply();
            new GpsLocationTracker(getApplicationContext());
        }
    }

    public void flic_info(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(resources.getString(R.string.Flic_info));
        builder.setPositiveButton(resources.getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    public void info(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(resources.getString(R.string.Help_text3));
        builder.setPositiveButton(resources.getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Second step of the permission chain, after SMS. When fine location is missing for an enabled
     * feature it requests it with code 12001, either directly or from the Yes button of a
     * rationale dialog, and onRequestPermissionsResult then continues the chain. Cancel in that
     * dialog ends the chain here.
     */
    protected void requestLocationPermission() {
        boolean activate_location = prefs.getBoolean("Ena1LocKey", true) || prefs.getBoolean("Ena2LocKey", true) || prefs.getBoolean("Ena3LocKey", true);
        boolean activate_location_allowed = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // When fine location is not needed or is already granted, the chain goes on as after a
        // reply: to background location on API 29 and above, else to the call permission.
        if (!activate_location || activate_location_allowed) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                requestBackgroundLocationPermission();
            } else {
                requestCallPermission(); // no location permission needed, continue with call permission
            }
            return;
        }
        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(resources.getString(R.string.Location_ask_permission));
            builder.setMessage(resources.getString(R.string.Location_info_permission));
            builder.setPositiveButton(resources.getString(R.string.Yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(IceAutoActivity.this,
                                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                    12001);
                        }
                    });
            builder.setNegativeButton(resources.getString(R.string.Cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            Log.i(logTag, "Requesting permission");
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    12001);
        }
    }

    /**
     * Requests fine location like requestLocationPermission but without checking for enabled
     * features; scanFlic2 uses it. It shares request code 12001, so its result also continues the
     * chain into background location or the call permission.
     */
    protected void askFineLocationPermission() {
            // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(resources.getString(R.string.Location_ask_permission));
            builder.setMessage(resources.getString(R.string.Location_info_permission));
            builder.setPositiveButton(resources.getString(R.string.Yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(IceAutoActivity.this,
                                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                    12001);
                        }
                    });
            builder.setNegativeButton(resources.getString(R.string.Cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            Log.i(logTag, "Requesting permission");
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    12001);
        }
    }

    /**
     * Third step of the chain, on API 29 and above. If background location is missing for an
     * enabled feature, a due rationale only shows a toast and ends the chain before the call
     * permission; otherwise it is requested with code 12002, after whose result the chain goes on
     * to requestCallPermission.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    protected void requestBackgroundLocationPermission() {
        boolean activate_location = prefs.getBoolean("Ena1LocKey", true) || prefs.getBoolean("Ena2LocKey", true) || prefs.getBoolean("Ena3LocKey", true);
        boolean activate_location_allowed = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!activate_location || activate_location_allowed) {
            requestCallPermission(); // no background location permission needed, continue with call permission
            return;
        }
        // Should we show an explanation?
        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            Toast.makeText(this, resources.getString(R.string.Enable_to_send_Location_missing_in_permission), Toast.LENGTH_SHORT).show();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 12002);
        }
    }

    /**
     * Last step of the chain. CALL_PHONE is requested with code 12003, directly or after a
     * rationale dialog, only when some contact has calls enabled and the permission is missing;
     * its result ends the chain.
     */
    protected void requestCallPermission() {
        boolean activate_call = prefs.getBoolean("Ena1CallKey", true) || prefs.getBoolean("Ena2CallKey", true) || prefs.getBoolean("Ena3CallKey", true);
        boolean activate_call_allowed = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
        if (!activate_call || activate_call_allowed) {
            return; // all done
        }
        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CALL_PHONE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(resources.getString(R.string.Call_phone_ask_permission));
            builder.setMessage(resources.getString(R.string.Call_phone_info_permission));
            builder.setPositiveButton(resources.getString(R.string.Yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(IceAutoActivity.this,
                                    new String[]{Manifest.permission.CALL_PHONE},
                                    12003);
                        }
                    });
            builder.setNegativeButton(resources.getString(R.string.Cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // Request the permission. The result will be received in onRequestPermissionResult().
            Log.i(logTag, "Requesting permission");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    12003);
        }
    }

    /**
     * First step of the chain, started from the dialog in requestPermissionsIfNeeded. If SEND_SMS
     * is not needed or already granted it moves straight on to requestLocationPermission;
     * otherwise it requests it with code 12005, whose result continues to location.
     */
    protected void requestSmsPermission() {
        boolean activate_sms = prefs.getBoolean("Ena1SMSKey", true) || prefs.getBoolean("Ena2SMSKey", true) || prefs.getBoolean("Ena3SMSKey", true);
        boolean activate_sms_allowed = ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
        if (!activate_sms || activate_sms_allowed) {
            requestLocationPermission();
            return;
        }
        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.SEND_SMS)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(resources.getString(R.string.Send_sms_ask_permission));
            builder.setMessage(resources.getString(R.string.Send_sms_info_permission));
            builder.setPositiveButton(resources.getString(R.string.Yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(IceAutoActivity.this,
                                    new String[]{Manifest.permission.SEND_SMS},
                                    12005);
                        }
                    });
            builder.setNegativeButton(resources.getString(R.string.Cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // Request the permission. The result will be received in onRequestPermissionResult().
            Log.i(logTag, "Requesting permission");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.SEND_SMS},
                    12005);
        }
    }

    /**
     * Builds the screen, restarts the watchdog alarms when the watchdog is on but nothing is
     * scheduled, offers missing permissions, and loads the banner ad when allowed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags show the activity over the lock screen, turn the screen on and keep it on;
        // onPause clears them and onResume adds them again.
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
        );
        setContentView(R.layout.activity_ice_auto);
        // prefs, prefsEditor, appContext and resources are used by every instance method, so they
        // must be set before refreshUi runs below.
        prefs = getApplicationContext().getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        appContext = getApplicationContext();
        resources = getResources();
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Drawable overflowIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu); // set overflowMenuIcon
        Toolbar myToolbar = findViewById(R.id.ice_auto_toolbar);
        myToolbar.setTitleTextColor(getColor(R.color.colorWhite));
        myToolbar.setTitle(prefs.getString("NotiMode_title_3",""));
        myToolbar.setOverflowIcon(overflowIcon);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        myToolbar.setNavigationIcon(R.drawable.icon_white_arrow);
        scrollView = findViewById(R.id.ice_auto_scroll);
        number1Text = findViewById(R.id.btnNumber1);
        number2Text = findViewById(R.id.btnNumber2);
        number3Text = findViewById(R.id.btnNumber3);
        counterText = findViewById(R.id.Counter);
        onOffSwitch = findViewById(R.id.btnToggleOnOff);
        modeText = findViewById(R.id.btnMode);
        startPauseText = findViewById(R.id.btnStartPause);
        endPauseText = findViewById(R.id.btnEndPause);
        setTimeButton = findViewById(R.id.btnSetTime);
        messageEdit = findViewById(R.id.alert_message);
        batLowEdit = findViewById(R.id.bat_low);
        smsEditButton = findViewById(R.id.btnSMSedit);
        smsSaveButton = findViewById(R.id.btnSMSsave);
        LinearLayout layoutFlic2 = findViewById(R.id.ice_auto_flic2_layout);
        scanFlicButton = findViewById(R.id.btnScanFlic2);
        Button actionFlicButton = findViewById(R.id.btnActionFlic2);
        testFlicButton = findViewById(R.id.btnTestFlic2);
        flicActionText = findViewById(R.id.flicAction);
        flicStatusText = findViewById(R.id.flicStatus);
        startLocButton = findViewById(R.id.btnStartLoc);
        stopLocButton = findViewById(R.id.btnStopLoc);
        fastLocButton = findViewById(R.id.btnFastLoc);
        locStatusText = findViewById(R.id.locStatus);
        // refreshUi does not use refreshHandler, so it can run before the handler exists; the
        // periodic loop only starts in onResume.
        refreshUi();
        // resetFlic2 relies on flicManager, so it is set here once per activity instance.
        flicManager = g.N(getApplicationContext(), new Handler());
        // onOffKey defaults to true here, so an unset value also restores the alarms and runs the
        // permission check.
        if(prefs.getBoolean("onOffKey", true)) {
            Intent alarmIntent = new Intent(getApplicationContext(), AlarmReceiver_Ice_Auto.class);
            // With FLAG_NO_CREATE, getBroadcast returns null instead of creating a PendingIntent,
            // so alarmUp is true only when a matching broadcast for AlarmReceiver_Ice_Auto with
            // request code 0 already exists; only when none exists is the alarm set again for one
            // second from now.
            boolean alarmUp = (PendingIntent.getBroadcast(getApplicationContext(), 0,
                    alarmIntent,
                    PendingIntent.FLAG_NO_CREATE) != null);
            boolean preCheckPass = !alarmUp;
            if (preCheckPass) {
                PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, pendingAlarmIntent);
                prefsEditor.putBoolean("BackgroundServiceDoneKey", true);
                prefsEditor.apply();
                CharSequence text = resources.getString(R.string.Toast_AlarmRec_started);
                Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
                toast.show();
            }
            // The monitor receiver is checked the same way and restarted two minutes out; unlike
            // the main receiver, this sets no flag and shows no toast.
            Intent alarmIntent2 = new Intent(getApplicationContext(), AlarmReceiverMoni_Ice_Auto.class);
            boolean alarmUp2 = (PendingIntent.getBroadcast(getApplicationContext(), 0,
                    alarmIntent2,
                    PendingIntent.FLAG_NO_CREATE) != null);
            boolean preCheckPass2 = !alarmUp2;
            if (preCheckPass2) {
                PendingIntent pendingAlarmIntent2 = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent2, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager alarmManager2 = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmManager2.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000 * 60 * 2, pendingAlarmIntent2);
            }
            requestPermissionsIfNeeded();
        }
        adView = findViewById(R.id.adView);
        KeyguardManager km_start = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
        // inKeyguardRestrictedInputMode is true while the lock screen is up; no ad is loaded then.
        boolean needUnlock_start = km_start.inKeyguardRestrictedInputMode();
        boolean adds_allowed_3 = !(needUnlock_start);
        boolean adds_allowed_2 = (prefs.getInt("Ads_start_banner_hoursKey", 0) == 0);
        boolean adds_allowed_1 = !prefs.getBoolean("Feedback_donatedKey", false);
        // Ads load only when the user has not donated, Ads_start_banner_hoursKey is 0 and the
        // screen is unlocked; in every other case the view is hidden and destroyed.
        if (adds_allowed_1 && adds_allowed_2 && adds_allowed_3) {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    // do nothing required
                }
            });
            Bundle extras = new Bundle();
            extras.putString("npa", "1"); // non-personalized ads
            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            AdRequest adRequest = builder.build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
            if (adView != null) {
                adView.destroy();
            }
        }
        onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // react only to user touches, not to programmatic changes
                if (onOffSwitch.isPressed()) {
                    // refreshUi and updateRestTimeDisplay call setChecked in code, so without the
                    // isPressed test a redraw or a dialog button that changes the switch would
                    // open the confirmation dialog again.
                    toggleWatchdog();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_a, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        stopUpdates();
        g.L().X();
    }

    /**
     * Both notes entries store the slot, 1 or 2, in My_notes_numKey before starting
     * MyNotesActivity; that stored value is the only difference between them. Unhandled items go
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_my_notes_1:
                prefsEditor.putInt("My_notes_numKey", 1);
                prefsEditor.apply();
                Intent myNote1 = new Intent(this, MyNotesActivity.class);
                startActivity(myNote1);
                return true;
            case R.id.action_my_notes_2:
                prefsEditor.putInt("My_notes_numKey", 2);
                prefsEditor.apply();
                Intent myNote2 = new Intent(this, MyNotesActivity.class);
                startActivity(myNote2);
                return true;
            case R.id.action_main:
                Intent action_main_intent = new Intent(this, MainActivity.class);
                startActivity(action_main_intent);
                return true;
            case R.id.action_settings:
                Intent action_settings_intent = new Intent(this, SettingsActivity.class);
                startActivity(action_settings_intent);
                return true;
            case R.id.action_help:
                Intent action_help_intent = new Intent(this, HelpActivity.class);
                startActivity(action_help_intent);
                return true;
            case R.id.action_feedback:
                Intent action_feedback_intent = new Intent(this, FeedbackActivity.class);
                startActivity(action_feedback_intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pauses the ad, removes the lock-screen window flags while another screen is in front, and
     * leaves test mode.
     */
    @Override
    protected void onPause() {
        adView.pause();
        super.onPause();
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
        );
        testMode = false;
    }

    /**
     * Advances the permission chain by request code: 12005 (SMS) goes to location, 12001 (fine
     * location) to background location on API 29 and above or else to call, 12002 (background
     * location) to call, and 12003 (call) ends it. The next step runs whether the permission was
     * granted or denied, and a cancelled request with empty results is treated the same way. Other
     * codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        final int androidVers = android.os.Build.VERSION.SDK_INT;
        switch (requestCode) {
            case 12001: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1) {
                    int location_granted = grantResults[0];
                }
                if (androidVers >= android.os.Build.VERSION_CODES.Q) {
                    requestBackgroundLocationPermission();
                } else {
                    if (androidVers >= android.os.Build.VERSION_CODES.M) {
                        requestCallPermission();
                    }
                }
                break;
            }
            case 12002: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1) {
                    int background_location_granted = grantResults[0];
                }
                if (androidVers >= android.os.Build.VERSION_CODES.M) {
                    requestCallPermission();
                }
                break;
            }
            case 12003: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1) {
                    int call_granted = grantResults[0];
                }
                break;
            }
            case 12005: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1) {
                    int sms_granted = grantResults[0];
                }
                if (androidVers >= android.os.Build.VERSION_CODES.M) {
                    requestLocationPermission();
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Adds the lock-screen flags back, redraws, reloads the alert text and starts the refresh loop
     * on a new Handler.
     */
    @Override
    protected void onResume() {
        adView.resume();
        super.onResume();
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
        );
        testMode = false;
        refreshUi();
        boolean terms_agreed = prefs.getBoolean("TermsAgreedKey", true);
        boolean activated = prefs.getBoolean("onOffKey", true);
        if (!terms_agreed) {
            // do nothing
        } else {
            if (!activated) {
                // do nothing
            } else {
                // do nothing
            }
        }
        // Reloaded even while editingSms is true, so unsaved text in the message field is replaced
        // when the screen resumes.
        messageEdit.setText(prefs.getString("messageKey", ""));
        // The handler must exist before startUpdates, because updateTask posts itself on it.
        refreshHandler = new Handler();
        startUpdates();
        // Same receiver re-registration as in toggleWatchdog, on API 26 and above, repeated on
        // every resume.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // re-register the SMS status receivers
            try {
                SMSsendBroadReceiver SMSsend = SMSsendBroadReceiver.registered;
                IntentFilter intentFilter = new IntentFilter("ICE_INFO_PLUS_SMS_SENT");
                getApplicationContext().unregisterReceiver(SMSsend);
                getApplicationContext().registerReceiver(SMSsend, intentFilter);
            } catch (Exception e) {
                SMSsendBroadReceiver SMSsend = SMSsendBroadReceiver.registered;
                IntentFilter intentFilter = new IntentFilter("ICE_INFO_PLUS_SMS_SENT");
                getApplicationContext().registerReceiver(SMSsend, intentFilter);
            }
            try {
                SMSdeliveryBroadReceiver SMSdelivery = SMSdeliveryBroadReceiver.registered;
                IntentFilter intentFilter = new IntentFilter("ICE_INFO_PLUS_SMS_DELIVERED");
                getApplicationContext().unregisterReceiver(SMSdelivery);
                getApplicationContext().registerReceiver(SMSdelivery, intentFilter);
            } catch (Exception ee) {
                SMSdeliveryBroadReceiver SMSdelivery = SMSdeliveryBroadReceiver.registered;
                IntentFilter intentFilter = new IntentFilter("ICE_INFO_PLUS_SMS_DELIVERED");
                getApplicationContext().registerReceiver(SMSdelivery, intentFilter);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        testMode = false;
    }

    /**
     * Pauses the ad and stops the refresh loop while the screen is hidden; onResume starts it
     * again.
     */
    @Override
    protected void onStop() {
        if (adView != null) {
            adView.pause();
        }
        super.onStop();
        stopUpdates();
        testMode = false;
    }

    /**
     * Shows the remaining time as H:MM, with a minus sign once time has run out, blinks it below
     * 30 minutes and turns it red below 10 minutes, both only while active, and sets the switch.
     * Examples: 5430 s shows "1:30"; 1200 s shows "0:20" and blinks; 300 s shows "0:05", blinking
     * and red; -150 s shows "-0:02"; 0 takes the else branch and shows "-0:00".
     */
    void updateRestTimeDisplay(boolean activated, int seconds) {
        int hours, minutes;
        String minus = "", zero = "";
        if (seconds > 0) {
            hours = seconds / 3600;
            // Leftover seconds are dropped, so 59 s shows as "0:00" and 119 s as "0:01".
            minutes = (seconds - hours * 3600) / 60;
        } else {
            hours = -seconds / 3600;
            minutes = (-seconds - hours * 3600) / 60;
            minus = "-";
        }
        String hoursString = String.valueOf(hours);
        String minutesString = String.valueOf(minutes);
        if (minutes < 10) {
            zero = "0";
        }
        counterText.setText(minus + hoursString + ":" + zero + minutesString);
        Animation animation = new AlphaAnimation(0, 1); // fade in from invisible to fully visible
        // Both thresholds compare the signed value, so any negative time blinks and is red while
        // the watchdog is active.
        if ((seconds < 30 * 60) && activated) {
            animation.setDuration(500); // duration - half a second
            animation.setStartOffset(20);
            animation.setRepeatMode(Animation.REVERSE); // fade in and out alternately
            animation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
            counterText.startAnimation(animation);
        } else {
            counterText.clearAnimation();
        }
        if ((seconds < 10 * 60) && activated) {
            counterText.setTextColor(getColor(R.color.colorRed));
        } else {
            counterText.setTextColor(getColor(R.color.colorText));
        }
        // Set in code, so the switch listener ignores it because the switch is not pressed.
        onOffSwitch.setChecked(activated);
    }

    /**
     * After confirmation, calls f, then k with the current flicListener, then flicManager.H for
     * each Device in flicManager.K(), clears that list and calls flicManager.X(). It then clears
     * the stored button flags, click counter and last click, restores the scan button label, stops
     * any button sound and redraws.
     */
    public void resetFlic2(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(resources.getString(R.string.Flic_button_reset_txt));
        builder.setPositiveButton(resources.getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                for (Device button : flicManager.K()) {
                    button.f();
                    button.k(flicListener);
                    flicManager.H(button);
                }
                flicManager.K().clear();
                flicManager.X();
                prefsEditor.putBoolean("FlicButtonOnKey", false);
                prefsEditor.putBoolean("FlicButtonConnectedKey", false);
                prefsEditor.putInt("FlicButton_click_counterKey", 0);
                prefsEditor.putString("FlicButton_last_clickKey", "");
                prefsEditor.putBoolean("FlicButtonBootKey", false);
                prefsEditor.apply();
                scanFlicButton.setText(resources.getString(R.string.Flic_button_scan));
                scanFlicButton.setTextColor(Color.BLACK);
                stopAlarmSound();
                releaseMediaPlayer();
                flicSoundPlaying = false;
                refreshUi();
            }
        });
        builder.setNegativeButton(resources.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Starts or cancels a scan when no button is stored as connected; with one connected it only
     * shows a toast. Scanning needs fine location: without it the permission is requested and the
     * method returns, so the user has to tap again once it is granted. The button label switches
     * to cancel while scanning.
     */
    public void scanFlic2(View view) {
        boolean connected = prefs.getBoolean("FlicButtonOnKey", false);
        if (!connected) {
            if (scanning) {
                g.L().X();
                scanning = false;
                scanFlicButton.setText(resources.getString(R.string.Flic_button_scan));
            } else {
                final boolean permission = ContextCompat.checkSelfPermission(IceAutoActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (!permission) {
                    askFineLocationPermission();
                    return;
                }
                if (permission) {
                    scanFlicButton.setText(resources.getString(R.string.Flic_button_scan_cancel));
                    Toast.makeText(appContext, resources.getString(R.string.Flic_press_and_hold), Toast.LENGTH_LONG).show();
                    scanning = true;
                    g.L().W(new LocationCallback() {
                        @Override
                        public void onReset() {
                            Toast.makeText(appContext, resources.getString(R.string.Flic_found_flic_connected), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onUpdate(int errorCode, int subCode, Device button) {
                            // Any result ends the scanning state. Error code 0 marks the button
                            // connected, zeroes its click data and attaches a new listener to the
                            // found Device; any other code shows the error text from g.G in the
                            // status line and a toast.
                            scanning = false;
                            if (errorCode == 0) {
                                Toast.makeText(appContext, resources.getString(R.string.Flic_found_flic_scan_success), Toast.LENGTH_LONG).show();
                                prefsEditor.putBoolean("FlicButtonOnKey", true);
                                prefsEditor.putInt("FlicButton_click_counterKey", 0);
                                prefsEditor.putString("FlicButton_last_clickKey", "");
                                prefsEditor.apply();
                                scanFlicButton.setText(resources.getString(R.string.Flic_button_connected));
                                scanFlicButton.setTextColor(getColor(R.color.colorDarkGreen));
                                flicStatusText.setText(resources.getString(R.string.Flic_button_connected));
                                // A new empty d.a.a.d_2 is stored first, so registerFlicButton
                                // passes this new object, and not a listener from an earlier
                                // button, to button.k.
                                flicListener = new d.a.a.d_2();
                                registerFlicButton(button, appContext);
                                refreshUi();
                            } else {
                                flicStatusText.setText(resources.getString(R.string.Flic_error) + g.G(errorCode));
                                Toast.makeText(appContext, resources.getString(R.string.Flic_error) + g.G(errorCode), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onMessage(String uuid) {
                            Toast.makeText(appContext, resources.getString(R.string.Flic_found_flic), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onReady(Device button) {
                            Toast.makeText(appContext, resources.getString(R.string.Flic_found_paired), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        } else {
            Toast.makeText(appContext, resources.getString(R.string.Flic_already_connected), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens a dialog for choosing the single-click action and its sound volume. The seven boxes
     * act as one choice: checking one unchecks the others and saves its code, 1 to 7, at once, so
     * OK only redraws and closing the dialog does not undo a choice. Unchecking the checked box
     * saves nothing and leaves the previous code stored.
     */
    public void setActionFlic2(View view) {
        View mView = LayoutInflater.from(this).inflate(R.layout.flic2_action_set, null);
        final CheckBox actionNone = mView.findViewById(R.id.flic_action_none);
        final CheckBox actionReset = mView.findViewById(R.id.flic_action_reset);
        final CheckBox actionAlarm = mView.findViewById(R.id.flic_action_alarm);
        final CheckBox actionCall = mView.findViewById(R.id.flic_action_call1);
        final CheckBox actionSMS = mView.findViewById(R.id.flic_action_sms1);
        final CheckBox actionDog = mView.findViewById(R.id.flic_action_bark);
        final CheckBox actionSiren = mView.findViewById(R.id.flic_action_siren);
        final TextView audioVolumeTxt = mView.findViewById(R.id.flic_action_audio_volumeTxt);
        final SeekBar audioVolume = mView.findViewById(R.id.flic_action_audio_volume);
        Button testActionFlic = mView.findViewById(R.id.btnActionTestFlic2);
        int action = prefs.getInt("FlicButtonSingleClickKey", 0);
        actionNone.setChecked(false);
        actionReset.setChecked(false);
        actionAlarm.setChecked(false);
        actionCall.setChecked(false);
        actionSMS.setChecked(false);
        actionDog.setChecked(false);
        actionSiren.setChecked(false);
        audioVolumeTxt.setText(resources.getString(R.string.Flic_action_audio_volume) + String.valueOf(prefs.getInt("FlicButtonAudioVolumeKey", 0)+"%"));
        audioVolume.setProgress(prefs.getInt("FlicButtonAudioVolumeKey", 0));
        // A stored 0 or unknown code leaves every box unchecked.
        switch (action) {
            case 1:
                actionNone.setChecked(true);
                break;
            case 2:
                actionReset.setChecked(true);
                break;
            case 3:
                actionAlarm.setChecked(true);
                break;
            case 4:
                actionCall.setChecked(true);
                break;
            case 5:
                actionSMS.setChecked(true);
                break;
            case 6:
                actionDog.setChecked(true);
                break;
            case 7:
                actionSiren.setChecked(true);
                break;
        }
        actionNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionNone.isChecked()) {
                    actionNone.setChecked(true);
                    actionReset.setChecked(false);
                    actionAlarm.setChecked(false);
                    actionCall.setChecked(false);
                    actionSMS.setChecked(false);
                    actionDog.setChecked(false);
                    actionSiren.setChecked(false);
                    prefsEditor.putInt("FlicButtonSingleClickKey", 1).apply();
                }
            }
        });
        actionReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionReset.isChecked()) {
                    actionNone.setChecked(false);
                    actionReset.setChecked(true);
                    actionAlarm.setChecked(false);
                    actionCall.setChecked(false);
                    actionSMS.setChecked(false);
                    actionDog.setChecked(false);
                    actionSiren.setChecked(false);
                    prefsEditor.putInt("FlicButtonSingleClickKey", 2).apply();
                }
            }
        });
        actionAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionAlarm.isChecked()) {
                    actionNone.setChecked(false);
                    actionReset.setChecked(false);
                    actionAlarm.setChecked(true);
                    actionCall.setChecked(false);
                    actionSMS.setChecked(false);
                    actionDog.setChecked(false);
                    actionSiren.setChecked(false);
                    prefsEditor.putInt("FlicButtonSingleClickKey", 3).apply();
                }
            }
        });
        actionCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionCall.isChecked()) {
                    actionNone.setChecked(false);
                    actionReset.setChecked(false);
                    actionAlarm.setChecked(false);
                    actionCall.setChecked(true);
                    actionSMS.setChecked(false);
                    actionDog.setChecked(false);
                    actionSiren.setChecked(false);
                    prefsEditor.putInt("FlicButtonSingleClickKey", 4).apply();
                }
            }
        });
        actionSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionSMS.isChecked()) {
                    actionNone.setChecked(false);
                    actionReset.setChecked(false);
                    actionAlarm.setChecked(false);
                    actionCall.setChecked(false);
                    actionSMS.setChecked(true);
                    actionDog.setChecked(false);
                    actionSiren.setChecked(false);
                    prefsEditor.putInt("FlicButtonSingleClickKey", 5).apply();
                }
            }
        });
        actionDog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionDog.isChecked()) {
                    actionNone.setChecked(false);
                    actionReset.setChecked(false);
                    actionAlarm.setChecked(false);
                    actionCall.setChecked(false);
                    actionSMS.setChecked(false);
                    actionDog.setChecked(true);
                    actionSiren.setChecked(false);
                    prefsEditor.putInt("FlicButtonSingleClickKey", 6).apply();
                }
            }
        });
        actionSiren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionSiren.isChecked()) {
                    actionNone.setChecked(false);
                    actionReset.setChecked(false);
                    actionAlarm.setChecked(false);
                    actionCall.setChecked(false);
                    actionSMS.setChecked(false);
                    actionDog.setChecked(false);
                    actionSiren.setChecked(true);
                    prefsEditor.putInt("FlicButtonSingleClickKey", 7).apply();
                }
            }
        });
        // The label follows the bar while it moves; the value is saved only on release and raised
        // to at least 2, so a saved volume is never 0 %, although an unset key still reads 0.
        audioVolume.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        audioVolumeTxt.setText(resources.getString(R.string.Flic_action_audio_volume) + String.valueOf(progress)+"%");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        int audioTestVolume = audioVolume.getProgress();
                        if (audioTestVolume < 2) {
                            audioTestVolume = 2;
                        }
                        prefsEditor.putInt("FlicButtonAudioVolumeKey", audioTestVolume).apply();
                    }

                });
        // Runs the saved action directly, whatever testMode is, so a test really resets, alerts,
        // calls or sends. For actions 6 and 7 a second tap stops the sound.
        testActionFlic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleFlicAction(getApplicationContext());
                int actionFlic = prefs.getInt("FlicButtonSingleClickKey", 0);
                if (actionFlic == 6 || actionFlic == 7) {
                    Toast.makeText(appContext, resources.getString(R.string.Flic_button_test_action_stop_sound), Toast.LENGTH_SHORT).show();
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(mView)
                .setPositiveButton(resources.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        refreshUi();
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Layout click handlers for the three contact buttons; each opens showContactDialog for its
     * own contact number.
     */
    public void setContact1(View v) {
        showContactDialog(v, 1);
    }

    public void setContact2(View v) {
        showContactDialog(v, 2);
    }

    public void setContact3(View v) {
        showContactDialog(v, 3);
    }

    /**
     * Edits the watchdog interval. Preset boxes for 30 min, 1 h, 4 h and 8 h fill the text as
     * "HH:MM"; Save parses the text and, when it is valid and not zero, stores it as the interval,
     * restarts the remaining time at it and clears the counters.
     */
    public void setDelay(View v) {
        View mView = LayoutInflater.from(this).inflate(R.layout.delay_input, null);
        final CheckBox check0 = mView.findViewById(R.id.delay1CheckBox);
        final CheckBox check1 = mView.findViewById(R.id.delay2CheckBox);
        final CheckBox check2 = mView.findViewById(R.id.delay3CheckBox);
        final CheckBox check3 = mView.findViewById(R.id.delay4CheckBox);
        final EditText time = mView.findViewById(R.id.Time);
        time.setText("");
        time.append(IceInfoHelper.formatSecondsAsTime(prefs.getInt("setTimeKey", 0)));
        // set checkbox
        int setTimeSeconds0 = prefs.getInt("setTimeKey", 0);
        // A box is preselected only when the stored interval equals a preset exactly; any other
        // value leaves all four unchecked.
        if (setTimeSeconds0 == 30 * 60) {
            check0.setChecked(true);
        } else if (setTimeSeconds0 == 60 * 60) {
            check1.setChecked(true);
        } else if (setTimeSeconds0 == 4 * 60 * 60) {
            check2.setChecked(true);
        } else if (setTimeSeconds0 == 8 * 60 * 60) {
            check3.setChecked(true);
        }
        check0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check0.isChecked()) {
                    check1.setChecked(false);
                    check2.setChecked(false);
                    check3.setChecked(false);
                    time.setText("00:30");
                }
            }
        });
        check1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check1.isChecked()) {
                    check0.setChecked(false);
                    check2.setChecked(false);
                    check3.setChecked(false);
                    time.setText("01:00");
                }
            }
        });
        check2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check2.isChecked()) {
                    check0.setChecked(false);
                    check1.setChecked(false);
                    check3.setChecked(false);
                    time.setText("04:00");
                }
            }
        });
        check3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check3.isChecked()) {
                    check0.setChecked(false);
                    check1.setChecked(false);
                    check2.setChecked(false);
                    time.setText("08:00");
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(mView)
                .setPositiveButton(resources.getString(R.string.Save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final String timeString = time.getText().toString();
                        try {
                            if (TextUtils.isEmpty(timeString)) {
                                CharSequence text = resources.getString(R.string.Wrong_time_format);
                                Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
                                toast.show();
                                return;
                            }
                            // More than five characters is rejected, so "HH:MM" is the longest
                            // accepted form and "123:00" fails here.
                            if (time.length() > 5) {
                                CharSequence text = resources.getString(R.string.Wrong_time_format);
                                Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
                                toast.show();
                                return;
                            }
                            int hours, minutes;
                            // A leading colon means minutes only: ":45" splits into "" and "45"
                            // and gives 0 h 45 min.
                            if (timeString.indexOf(":") == 0) {
                                String[] splitString = timeString.split(":");
                                hours = 0;
                                minutes = Integer.parseInt(splitString[1].trim());
                            } else if (timeString.contains(":")) {
                                String[] splitString = timeString.split(":");
                                hours = Integer.parseInt(splitString[0].trim());
                                minutes = Integer.parseInt(splitString[1].trim());
                            } else {
                                // Without a colon, the number is read as hours: "3" gives 10 800
                                // s. Input like "1:" or letters throws during parsing; the catch
                                // shows the wrong format and nothing is saved.
                                hours = Integer.parseInt(timeString);
                                minutes = 0;
                            }
                            // 0 h 0 min only shows a toast; nothing is stored and the dialog still
                            // closes.
                            if (hours == 0 && minutes == 0) {
                                CharSequence text = resources.getString(R.string.hour_and_min_are_zero);
                                Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
                                toast.show();
                            } else {
                                setTimeButton.setText(IceInfoHelper.formatSecondsAsTime(hours * 60 * 60 + minutes * 60));
                                counterText.setText(IceInfoHelper.formatSecondsAsTime(hours * 60 * 60 + minutes * 60));
                                // The new value becomes the interval, the current remaining time
                                // and MinRestTimeSecKey at once, and Status_5Key is emptied.
                                prefsEditor.putInt("setTimeKey", hours * 60 * 60 + minutes * 60);
                                prefsEditor.putInt("RestTimeSecKey", hours * 60 * 60 + minutes * 60);
                                prefsEditor.putInt("MinRestTimeSecKey", hours * 60 * 60 + minutes * 60);
                                prefsEditor.putString("Status_5Key", "");
                                prefsEditor.putInt("AlarmCounterKey", 0);
                                prefsEditor.putInt("Alarm1CounterKey", 0);
                                prefsEditor.putInt("Alarm2CounterKey", 0);
                                prefsEditor.putInt("Alarm3CounterKey", 0);
                                prefsEditor.apply();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), resources.getString(R.string.Wrong_time_format), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(resources.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
        builder.show();
    }

    /**
     * Chooses between reset mode 1, which turns every sensor use flag off, and mode 2, which turns
     * on each sensor whose availability flag is true (true when unset). Saving with neither box
     * checked counts as mode 2, and a sensor marked unavailable keeps its previous use flag.
     */
    public void setMode(View v) {
        View mView = LayoutInflater.from(this).inflate(R.layout.ice_auto_mode_input, null);
        final CheckBox check_myself = mView.findViewById(R.id.mode1CheckBox);
        final CheckBox check_motion = mView.findViewById(R.id.mode2CheckBox);
        // set checkbox
        int mode_set = prefs.getInt("ResetModeKey", 0);
        if (mode_set == 1) {
            check_myself.setChecked(true);
        } else if (mode_set == 2) {
            check_motion.setChecked(true);
        }
        check_myself.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check_myself.isChecked()) {
                    check_motion.setChecked(false);
                }
            }
        });
        check_motion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check_motion.isChecked()) {
                    check_myself.setChecked(false);
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(mView)
                .setPositiveButton(resources.getString(R.string.Save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            if (check_myself.isChecked()) {
                                prefsEditor.putInt("ResetModeKey", 1);
                                prefsEditor.putBoolean("SensorAccUse_Key", false);
                                prefsEditor.putBoolean("SensorGyroUse_Key", false);
                                prefsEditor.putBoolean("SensorGpsUse_Key", false);
                                modeText.setText(resources.getString(R.string.Mode_myself));
                            } else {
                                prefsEditor.putInt("ResetModeKey", 2);
                                boolean accAvail = prefs.getBoolean("SensorAccAvail_Key", true);
                                if (accAvail) {
                                    prefsEditor.putBoolean("SensorAccUse_Key", true);
                                }
                                boolean gyroAvail = prefs.getBoolean("SensorGyroAvail_Key", true);
                                if (gyroAvail) {
                                    prefsEditor.putBoolean("SensorGyroUse_Key", true);
                                }
                                boolean gpsAvail = prefs.getBoolean("SensorGpsAvail_Key", true);
                                if (gpsAvail) {
                                    prefsEditor.putBoolean("SensorGpsUse_Key", true);
                                }
                                modeText.setText(resources.getString(R.string.Mode_motion));
                            }
                            prefsEditor.apply();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(resources.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
        builder.show();
    }

    /**
     * Unlocks the message and low-battery fields and sets editingSms, so refreshUi stops reloading
     * them until sms_save.
     */
    public void sms_edit(View view) {
        editingSms = true;
        messageEdit.setEnabled(true);
        batLowEdit.setEnabled(true);
        messageEdit.setBackground(getDrawable(R.drawable.button_own_green_enter));
        batLowEdit.setBackground(getDrawable(R.drawable.button_own_green_enter));
        smsEditButton.setBackground(getDrawable(R.drawable.button_own_green_enter));
        smsSaveButton.setBackground(getDrawable(R.drawable.button_own_enter));
    }

    /**
     * Saves the message and battery limit only when the message is not empty and the limit is 0 to
     * 100; an empty limit field counts as 0. Edit mode ends either way, so after invalid input the
     * next refresh loads the stored values back into the fields.
     */
    public void sms_save(View view) {
        final String messageString = messageEdit.getText().toString();
        if (messageString.length() == 0) {
            Toast.makeText(getApplicationContext(), resources.getString(R.string.Toast_message_empty), Toast.LENGTH_LONG).show();
        }
        String battString = batLowEdit.getText().toString();
        int battValue = 0;
        if (battString.length() > 0) {
            battValue = Integer.parseInt(battString);
        }
        if (battValue < 0 || battValue > 100) {
            Toast.makeText(getApplicationContext(), resources.getString(R.string.Toast_bat_limit_wrong), Toast.LENGTH_LONG).show();
        }
        if (messageString.length() > 0 && battValue >= 0 && battValue <= 100) {
            prefsEditor.putString("messageKey", messageString);
            prefsEditor.putInt("BatLowLimitKey", battValue);
            prefsEditor.apply();
            Toast.makeText(getApplicationContext(), resources.getString(R.string.Save_ok), Toast.LENGTH_LONG).show();
        }
        editingSms = false;
        messageEdit.setEnabled(false);
        batLowEdit.setEnabled(false);
        messageEdit.setBackground(getDrawable(R.drawable.button_own));
        batLowEdit.setBackground(getDrawable(R.drawable.button_own));
        smsEditButton.setBackground(getDrawable(R.drawable.button_own_enter));
        smsSaveButton.setBackground(getDrawable(R.drawable.button_own));
    }

    /**
     * The client is initialised before updates start; stopLoc below only stops the updates.
     */
    public void startLoc(View view) {
        MapActivity.initLocationClient(getApplicationContext());
        MapActivity.startLocationUpdates(getApplicationContext());
    }

    public void stopLoc(View view) {
        MapActivity.stopLocationUpdates(getApplicationContext());
    }

    /**
     * Toggles the static testMode that the button listener checks, tells the user which way it
     * went, and redraws so the action text and test button colour match.
     */
    public void testFlic2(View view) {
        if (!testMode) {
            testMode = true;
            flicActionText.setText(resources.getString(R.string.Flic_button_test_mode));
            Toast.makeText(appContext, resources.getString(R.string.Flic_toast_test_mode), Toast.LENGTH_SHORT).show();
        } else {
            testMode = false;
            Toast.makeText(appContext, resources.getString(R.string.Flic_toast_no_test_mode), Toast.LENGTH_SHORT).show();
        }
        refreshUi();
    }

    /**
     * Edits one contact's feature flags and alarm delay in a dialog; the name and number fields
     * are filled in but only the checkboxes are saved. Delay presets are 0, 15, 30 and 60 minutes,
     * and a stored value matching none of them preselects 0. The neutral button, offered only when
     * the number is empty, opens IceActivity.
     */
    void showContactDialog(View v, final int contact_nr) {
        final SharedPreferences apxPrefs = getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        final SharedPreferences.Editor apxPrefsEditor = apxPrefs.edit();
        final Resources res = getResources();
        View mView = LayoutInflater.from(this).inflate(R.layout.ice_auto_contact_setting, null);
        final TextView name = mView.findViewById(R.id.Name);
        final TextView number = mView.findViewById(R.id.Number);
        final CheckBox check_for_SMS = mView.findViewById(R.id.enable_SMSCheckBox);
        final CheckBox check_for_call = mView.findViewById(R.id.enable_phoneCheckBox);
        final CheckBox check_for_loc = mView.findViewById(R.id.enable_locCheckBox);
        final CheckBox check_for_bat = mView.findViewById(R.id.enable_batCheckBox);
        final CheckBox check0 = mView.findViewById(R.id.delay1CheckBox);
        final CheckBox check1 = mView.findViewById(R.id.delay2CheckBox);
        final CheckBox check2 = mView.findViewById(R.id.delay3CheckBox);
        final CheckBox check3 = mView.findViewById(R.id.delay4CheckBox);
        String full_name_key = "";
        String num_key = "";
        String sms_key = "";
        String call_key = "";
        String loc_key = "";
        String bat_key = "";
        String delay_key = "";
        // These keys are the same ones read by buildContactLabel, callContact and the permission
        // checks.
        switch (contact_nr) {
            case 1:
                full_name_key = "Ice_full_name_1Key";
                num_key = "Ice_num_1Key";
                sms_key = "Ena1SMSKey";
                call_key = "Ena1CallKey";
                loc_key = "Ena1LocKey";
                bat_key = "Ena1BatKey";
                delay_key = "Alarm1DelayKey";
                break;
            case 2:
                full_name_key = "Ice_full_name_2Key";
                num_key = "Ice_num_2Key";
                sms_key = "Ena2SMSKey";
                call_key = "Ena2CallKey";
                loc_key = "Ena2LocKey";
                bat_key = "Ena2BatKey";
                delay_key = "Alarm2DelayKey";
                break;
            case 3:
                full_name_key = "Ice_full_name_3Key";
                num_key = "Ice_num_3Key";
                sms_key = "Ena3SMSKey";
                call_key = "Ena3CallKey";
                loc_key = "Ena3LocKey";
                bat_key = "Ena3BatKey";
                delay_key = "Alarm3DelayKey";
                break;
        }
        name.setText(apxPrefs.getString(full_name_key, ""));
        number.setText(apxPrefs.getString(num_key, ""));
        check_for_SMS.setChecked(apxPrefs.getBoolean(sms_key, false));
        check_for_call.setChecked(apxPrefs.getBoolean(call_key, false));
        check_for_loc.setChecked(apxPrefs.getBoolean(loc_key, false));
        check_for_bat.setChecked(apxPrefs.getBoolean(bat_key, false));
        // preselect the delay checkbox
        final int[] setTimeSeconds = {0};
        setTimeSeconds[0] = apxPrefs.getInt(delay_key, 0);
        if (setTimeSeconds[0] == 0) {
            check0.setChecked(true);
        } else if (setTimeSeconds[0] == 15 * 60) {
            check1.setChecked(true);
        } else if (setTimeSeconds[0] == 30 * 60) {
            check2.setChecked(true);
        } else if (setTimeSeconds[0] == 60 * 60) {
            check3.setChecked(true);
        } else {
            check0.setChecked(true);
        }
        check0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check0.isChecked()) {
                    check1.setChecked(false);
                    check2.setChecked(false);
                    check3.setChecked(false);
                    setTimeSeconds[0] = 0;
                }
            }
        });
        check1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check1.isChecked()) {
                    check0.setChecked(false);
                    check2.setChecked(false);
                    check3.setChecked(false);
                    setTimeSeconds[0] = 15 * 60;
                }
            }
        });
        check2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check2.isChecked()) {
                    check0.setChecked(false);
                    check1.setChecked(false);
                    check3.setChecked(false);
                    setTimeSeconds[0] = 30 * 60;
                }
            }
        });
        check3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check3.isChecked()) {
                    check0.setChecked(false);
                    check1.setChecked(false);
                    check2.setChecked(false);
                    setTimeSeconds[0] = 60 * 60;
                }
            }
        });
        final String finalDelay_key = delay_key;
        final String finalSms_key = sms_key;
        final String finalCall_key = call_key;
        final String finalLoc_key = loc_key;
        final String finalBat_key = bat_key;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Intent IceSettingsIntent = new Intent(this, IceActivity.class);
        builder.setTitle(res.getString(R.string.Contact_input_title))
                .setView(mView)
                .setPositiveButton(res.getString(R.string.Save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Unchecking the selected box leaves setTimeSeconds[0] unchanged, so the
                        // case with no box checked writes 0 explicitly instead of that last value.
                        if (check0.isChecked() || check1.isChecked() || check2.isChecked() || check3.isChecked()) {
                            apxPrefsEditor.putInt(finalDelay_key, setTimeSeconds[0]);
                        } else {
                            apxPrefsEditor.putInt(finalDelay_key, 0);
                        }
                        if (check_for_SMS.isChecked()) {
                            apxPrefsEditor.putBoolean(finalSms_key, true);
                        } else {
                            apxPrefsEditor.putBoolean(finalSms_key, false);
                        }
                        if (check_for_call.isChecked()) {
                            apxPrefsEditor.putBoolean(finalCall_key, true);
                        } else {
                            apxPrefsEditor.putBoolean(finalCall_key, false);
                        }
                        if (check_for_loc.isChecked()) {
                            apxPrefsEditor.putBoolean(finalLoc_key, true);
                        } else {
                            apxPrefsEditor.putBoolean(finalLoc_key, false);
                        }
                        if (check_for_bat.isChecked()) {
                            apxPrefsEditor.putBoolean(finalBat_key, true);
                        } else {
                            apxPrefsEditor.putBoolean(finalBat_key, false);
                        }
                        apxPrefsEditor.apply();
                        refreshUi();
                    }
                })
                .setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
        // Tested against the stored number, not the text in the dialog.
        if (apxPrefs.getString(num_key, "").equals("")) {
            builder.setNeutralButton(getResources().getString(R.string.Noti_mode_1), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            startActivity(IceSettingsIntent);
                        }
                    }
            );
        }
        builder.show();
    }

    /**
     * Starts the refresh loop: updateTask posts itself again on each run, so this one call keeps
     * it going until stopUpdates.
     */
    void startUpdates() {
        try {
            // The first refresh runs synchronously here. refreshHandler must already exist,
            // because it is created in onResume; otherwise the postDelayed call inside throws and
            // only the stack trace is printed.
            updateTask.run();
            countdown = prefs.getInt("RestTimeSecKey", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the pending updateTask post so the loop stops; before the handler exists the
     * exception is printed and ignored.
     */
    void stopUpdates() {
        try {
            refreshHandler.removeCallbacks(updateTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws the whole screen from preferences: background, switch, mode, interval, pause fields,
     * contact labels, remaining time, alert fields unless editing, button status and action, and
     * location status. It runs from onCreate, onResume, each updateTask run and several dialog
     * buttons.
     */
    void refreshUi() {
        // The location controls and their status are hidden on every refresh, while their colours
        // and text are still updated further down.
        startLocButton.setVisibility(View.GONE);
        stopLocButton.setVisibility(View.GONE);
        fastLocButton.setVisibility(View.GONE);
        locStatusText.setVisibility(View.GONE);
        // The dark background is used only when DarkMode_enabledKey is true (true when unset) and
        // the system reports night mode; every other case gets the light background.
        boolean useDarkMode = prefs.getBoolean("DarkMode_enabledKey", true);
        if (useDarkMode) {
            int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (nightModeFlags) {
                case Configuration.UI_MODE_NIGHT_YES:
                    scrollView.setBackgroundColor(getResources().getColor(R.color.colorBackgroundDarkMode));
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                    scrollView.setBackgroundColor(getResources().getColor(R.color.colorBackgroundLight));
                    break;
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    scrollView.setBackgroundColor(getResources().getColor(R.color.colorBackgroundLight));
                    break;
            }
        } else {
            scrollView.setBackgroundColor(getResources().getColor(R.color.colorBackgroundLight));
        }
        String StartPauseString= "", EndPauseString = "";
        StartPauseString = prefs.getString("startPauseTimeKey", "");
        EndPauseString = prefs.getString("endPauseTimeKey", "");
        boolean enablePauseTime = IceInfoHelper.isInTimeRange(StartPauseString, EndPauseString);
        boolean enable = prefs.getBoolean("onOffKey", false);
        onOffSwitch.setChecked(enable);
        int modeValue = prefs.getInt("ResetModeKey", 0);
        if (modeValue == 1) {
            modeText.setText(resources.getString(R.string.Mode_myself));
        } else {
            modeText.setText(resources.getString(R.string.Mode_motion));
        }
        setTimeButton.setText(IceInfoHelper.formatSecondsAsTime(prefs.getInt("setTimeKey", 0)));
        startPauseText.setText(StartPauseString);
        endPauseText.setText(EndPauseString);
        // SportModeKey, true when unset, forces the pause fields to the neutral colour whatever
        // the pause times are.
        if (prefs.getBoolean("SportModeKey", true)) {
            enablePauseTime = false;
        }
        if (enablePauseTime) {
            startPauseText.setBackground(getDrawable(R.drawable.button_own_green));
            endPauseText.setBackground(getDrawable(R.drawable.button_own_green));
        } else {
            startPauseText.setBackground(getDrawable(R.drawable.button_own_enter));
            endPauseText.setBackground(getDrawable(R.drawable.button_own_enter));
        }
        number1Text.setText(buildContactLabel(1));
        number2Text.setText(buildContactLabel(2));
        number3Text.setText(buildContactLabel(3));
        restTimeSec = prefs.getInt("RestTimeSecKey", 0);
        updateRestTimeDisplay(enable, restTimeSec);
        if (!editingSms) {
            messageEdit.setEnabled(false);
            batLowEdit.setEnabled(false);
            messageEdit.setText(prefs.getString("messageKey", ""));
            batLowEdit.setText(String.valueOf(prefs.getInt("BatLowLimitKey", 0)));
        }
        flicStatusText.setText(resources.getString(R.string.Flic_clicks) + prefs.getInt("FlicButton_click_counterKey", 0) + ",   " +
                resources.getString(R.string.Flic_bat_level) + prefs.getInt("FlicButton_bat_levelKey", 0) + "%");
        // An unset FlicButtonOnKey counts as connected here, which shows the test button and the
        // status line.
        boolean flicConnected = prefs.getBoolean("FlicButtonOnKey", true);
        if (flicConnected) {
            scanFlicButton.setText(resources.getString(R.string.Flic_button_connected));
            scanFlicButton.setTextColor(getColor(R.color.colorDarkGreen));
            testFlicButton.setVisibility(View.VISIBLE);
            flicStatusText.setVisibility(View.VISIBLE);
        } else {
            scanFlicButton.setText(resources.getString(R.string.Flic_button_scan));
            scanFlicButton.setTextColor(getColor(R.color.colorBlack));
            testFlicButton.setVisibility(View.GONE);
            flicStatusText.setVisibility(View.GONE);
        }
        switch (prefs.getInt("FlicButtonSingleClickKey", 0)) {
            case 1:
                flicActionText.setText(resources.getString(R.string.Flic_action_nothing));
                break;
            case 2:
                flicActionText.setText(resources.getString(R.string.Flic_action_reset));
                break;
            case 3:
                flicActionText.setText(resources.getString(R.string.Flic_action_alarm));
                break;
            case 4:
                flicActionText.setText(resources.getString(R.string.Flic_action_call));
                break;
            case 5:
                flicActionText.setText(resources.getString(R.string.Flic_action_sms));
                break;
            case 6:
                flicActionText.setText(resources.getString(R.string.Flic_action_dog));
                break;
            case 7:
                flicActionText.setText(resources.getString(R.string.Flic_action_siren));
                break;
        }
        // Test mode replaces the action text chosen by the switch above.
        if (testMode) {
            testFlicButton.setTextColor(getColor(R.color.colorDarkGreen));
            flicActionText.setText(resources.getString(R.string.Flic_button_test_mode));
        } else {
            testFlicButton.setTextColor(getColor(R.color.colorBlack));
        }
        boolean location_on = prefs.getBoolean("LocRequestOnKey", false);
        if (location_on) {
            startLocButton.setTextColor(getColor(R.color.colorDarkGreen));
        } else {
            startLocButton.setTextColor(getColor(R.color.colorBlack));
        }
        int locationFastMode = prefs.getInt("LocModeKey", 0);
        if (locationFastMode == 1) {
            fastLocButton.setTextColor(getColor(R.color.colorDarkGreen));
        } else {
            fastLocButton.setTextColor(getColor(R.color.colorBlack));
        }
        final DecimalFormat df5 = new DecimalFormat("#0.00000");
        // With no stored location both keys read 0, which decodes to 0.0.
        latitude = Double.longBitsToDouble(prefs.getLong("LocLati2Key", 0));
        longitude = Double.longBitsToDouble(prefs.getLong("LocLong2Key", 0));
        // reverseGeocode runs synchronously here, once on every refresh.
        String addressStr = reverseGeocode(appContext, latitude, longitude);
        String locationResultString = "Date: " +
                prefs.getString("LocTimeStamp2Key", "") + "\n" +
                "Lati: " + df5.format(latitude) + "\n"  +
                "Long: " + df5.format(longitude) + "\n" +
                "Diff: " + prefs.getFloat("LocDiffKey", 0) + "\n"  +
                "Acc : " + prefs.getFloat("LocAcc2Key", 0) + "\n"  +
                "Provider: " + prefs.getString("LocProvider2Key", "") + "\n"  +
                "Distance: " + prefs.getInt("DistanceKey", 0) + "\n" +
                "Mode: " + prefs.getInt("LocModeKey", 0) + "\n" + "\n" +
                addressStr;
        locStatusText.setText(locationResultString);
    }

    // refreshes the screen periodically
    Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            // Each run redraws, then posts itself again after refreshIntervalMs, so the loop
            // continues until stopUpdates removes the post. It also clears the lock-screen window
            // flags that onCreate and onResume add.
            refreshUi();
            refreshHandler.postDelayed(updateTask, refreshIntervalMs);
            final android.view.Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
            );
        }
    };
}
