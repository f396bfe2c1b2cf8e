/*
 * Shows a weekly activity dashboard of screen-on time, step counts and distance for today and the
 * seven previous days, all read from the private SharedPreferences file "Ice_info_plus_V1". Each
 * day's value is highlighted against limits the user sets, and a mean of the positive past days is
 * shown. onCreate binds the views, registers the three checkbox listeners and calls updateUi,
 * which re-reads every value; updateUi runs again after each change and from onStart and onResume.
 * The checkboxes drive background work: screen time schedules alarms, steps start or stop
 * StepSensorService, and distance starts location updates through MapActivity or asks for location
 * permission, which onRequestPermissionsResult finishes. save stores clamped limits, and an ad
 * banner is loaded or removed and follows the activity lifecycle.
 */
package com.selredor.ice_info_plus;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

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

import java.text.DecimalFormat;

/**
 * Every view field below is assigned by findViewById in onCreate before the first updateUi call,
 * and updateUi dereferences all of them, so updateUi must not run before that binding.
 */
public class MyActivityActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Root scroll view whose background colour updateUi switches between the dark and light
     * colours.
     */
    ScrollView mainScroll;

    CheckBox enableScreenTime;
    /**
     * todayScreenTime shows ScreenTimeKey, dayN shows ScreenTimeNKey for N from 1 to 7, and
     * weekScreenTime shows the mean of the positive day 1 to 7 values, with today left out.
     */
    TextView todayScreenTime, day1ScreenTime, day2ScreenTime, day3ScreenTime, day4ScreenTime, day5ScreenTime, day6ScreenTime, day7ScreenTime, weekScreenTime;
    /**
     * Holds the screen-time limit in whole hours (ScreenTimeWeekMaxKey), which
     * screenTimeBackground compares against seconds divided by 3600; save clamps it to 1..24.
     */
    EditText limitScreenTime;

    CheckBox enableSteps;
    TextView todaySteps, day1Steps, day2Steps, day3Steps, day4Steps, day5Steps, day6Steps, day7Steps, weekSteps;
    /**
     * Holds the step threshold (StepCountWeekMeanKey) that stepsBackground compares against; save
     * clamps it to 0..99999.
     */
    EditText limitSteps;

    CheckBox enableDistance;
    TextView todayDistance, day1Distance, day2Distance, day3Distance, day4Distance, day5Distance, day6Distance, day7Distance, weekDistance;

    /**
     * updateUi blanks this view on every refresh.
     */
    TextView locationsTest;

    private SharedPreferences prefs;
    /**
     * One editor is shared by every write path in the activity, and changes only reach the file
     * when some path calls apply().
     */
    private SharedPreferences.Editor prefsEditor;

    private Resources resources;
    /**
     * Application context, used to reach the alarm service and to start the step service, so that
     * neither depends on this activity instance.
     */
    private Context appContext;
    /**
     * Assigned in onCreate before any listener can run, and read only by requestLocationPermission
     * for the background-location option label on Android 11 and later.
     */
    PackageManager packageManager;

    private AdView adView;

    /**
     * Returns false at the first permission that is not granted. It returns true below Android M,
     * when context or permissions is null, or when the array is empty. Passing fine and coarse
     * together requires both, which is why the distance listener checks each one separately and
     * ORs the results.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Re-reads every shown value from prefs instead of caching it, so it can be called after any
     * preference write and the screen will match storage. The background follows the system night
     * mode only while DarkMode_enabledKey is true, which is the default; otherwise it is always
     * light.
     */
    private void updateUi() { // Updates UI
        // Dark mode
        if (prefs.getBoolean("DarkMode_enabledKey", true)) {
            // Masking uiMode keeps only the night-mode bits, so the three cases cover every value
            // of those bits.
            switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_YES:
                    // Night mode is active, we're using dark theme
                    mainScroll.setBackgroundColor(getResources().getColor(R.color.colorBackgroundDarkMode));
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                    // Night mode is not active, we're using the light theme
                    mainScroll.setBackgroundColor(getResources().getColor(R.color.colorBackgroundLight));
                    break;
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    mainScroll.setBackgroundColor(getResources().getColor(R.color.colorBackgroundLight));
                    break;
            }
        } else {
            mainScroll.setBackgroundColor(getResources().getColor(R.color.colorBackgroundLight));
        }

        // screen on time
        enableScreenTime.setChecked(prefs.getBoolean("ScreenTimeOnKey", false));
        // The stored value is a number of seconds, and the same value decides the highlight
        // through screenTimeBackground.
        todayScreenTime.setText(IceInfoHelper.formatSecondsAsTime(prefs.getInt("ScreenTimeKey", 0)));
        todayScreenTime.setBackgroundResource(screenTimeBackground(prefs.getInt("ScreenTimeKey", 0)));
        day1ScreenTime.setText(IceInfoHelper.formatSecondsAsTime(prefs.getInt("ScreenTime1Key", 0)));
        day1ScreenTime.setBackgroundResource(screenTimeBackground(prefs.getInt("ScreenTime1Key", 0)));
        day2ScreenTime.setText(IceInfoHelper.formatSecondsAsTime(prefs.getInt("ScreenTime2Key", 0)));
        day2ScreenTime.setBackgroundResource(screenTimeBackground(prefs.getInt("ScreenTime2Key", 0)));
        day3ScreenTime.setText(IceInfoHelper.formatSecondsAsTime(prefs.getInt("ScreenTime3Key", 0)));
        day3ScreenTime.setBackgroundResource(screenTimeBackground(prefs.getInt("ScreenTime3Key", 0)));
        day4ScreenTime.setText(IceInfoHelper.formatSecondsAsTime(prefs.getInt("ScreenTime4Key", 0)));
        day4ScreenTime.setBackgroundResource(screenTimeBackground(prefs.getInt("ScreenTime4Key", 0)));
        day5ScreenTime.setText(IceInfoHelper.formatSecondsAsTime(prefs.getInt("ScreenTime5Key", 0)));
        day5ScreenTime.setBackgroundResource(screenTimeBackground(prefs.getInt("ScreenTime5Key", 0)));
        day6ScreenTime.setText(IceInfoHelper.formatSecondsAsTime(prefs.getInt("ScreenTime6Key", 0)));
        day6ScreenTime.setBackgroundResource(screenTimeBackground(prefs.getInt("ScreenTime6Key", 0)));
        day7ScreenTime.setText(IceInfoHelper.formatSecondsAsTime(prefs.getInt("ScreenTime7Key", 0)));
        day7ScreenTime.setBackgroundResource(screenTimeBackground(prefs.getInt("ScreenTime7Key", 0)));
        // The limit box shows stored hours, and shows 0 until a value has been saved.
        limitScreenTime.setText(String.valueOf(prefs.getInt("ScreenTimeWeekMaxKey", 0)));

        // steps
        enableSteps.setChecked(prefs.getBoolean("SensorStepUse_Key", false));
        // Step counts are shown as raw integers, highlighted green only when they are above the
        // saved threshold.
        todaySteps.setText(String.valueOf(prefs.getInt("StepCountKey", 0)));
        todaySteps.setBackgroundResource(stepsBackground(prefs.getInt("StepCountKey", 0)));
        day1Steps.setText(String.valueOf(prefs.getInt("StepCount1Key", 0)));
        day1Steps.setBackgroundResource(stepsBackground(prefs.getInt("StepCount1Key", 0)));
        day2Steps.setText(String.valueOf(prefs.getInt("StepCount2Key", 0)));
        day2Steps.setBackgroundResource(stepsBackground(prefs.getInt("StepCount2Key", 0)));
        day3Steps.setText(String.valueOf(prefs.getInt("StepCount3Key", 0)));
        day3Steps.setBackgroundResource(stepsBackground(prefs.getInt("StepCount3Key", 0)));
        day4Steps.setText(String.valueOf(prefs.getInt("StepCount4Key", 0)));
        day4Steps.setBackgroundResource(stepsBackground(prefs.getInt("StepCount4Key", 0)));
        day5Steps.setText(String.valueOf(prefs.getInt("StepCount5Key", 0)));
        day5Steps.setBackgroundResource(stepsBackground(prefs.getInt("StepCount5Key", 0)));
        day6Steps.setText(String.valueOf(prefs.getInt("StepCount6Key", 0)));
        day6Steps.setBackgroundResource(stepsBackground(prefs.getInt("StepCount6Key", 0)));
        day7Steps.setText(String.valueOf(prefs.getInt("StepCount7Key", 0)));
        day7Steps.setBackgroundResource(stepsBackground(prefs.getInt("StepCount7Key", 0)));
        // The step threshold also decides every green highlight on this screen.
        limitSteps.setText(String.valueOf(prefs.getInt("StepCountWeekMeanKey", 0)));

        // location
        enableDistance.setChecked(prefs.getBoolean("LocRequestOnKey", false));
        // Distances are stored as integers and formatDistance shows them divided by 1000.
        todayDistance.setText(formatDistance(prefs.getInt("DistanceKey", 0)));
        day1Distance.setText(formatDistance(prefs.getInt("Distance1Key", 0)));
        day2Distance.setText(formatDistance(prefs.getInt("Distance2Key", 0)));
        day3Distance.setText(formatDistance(prefs.getInt("Distance3Key", 0)));
        day4Distance.setText(formatDistance(prefs.getInt("Distance4Key", 0)));
        day5Distance.setText(formatDistance(prefs.getInt("Distance5Key", 0)));
        day6Distance.setText(formatDistance(prefs.getInt("Distance6Key", 0)));
        day7Distance.setText(formatDistance(prefs.getInt("Distance7Key", 0)));

        // averages
        int weekScreenTimeSum = 0, weekScreenTimeCount = 0;
        int weekStepsSum = 0, weekStepsCount = 0;
        float weeksDistanceSum = 0;
        int weeksDistanceCount = 0;
        for (int i = 1; i < 8; i++) {
            int screenTime = prefs.getInt("ScreenTime" + i + "Key", 0);
            if (screenTime > 0) {
                weekScreenTimeSum += screenTime;
                weekScreenTimeCount++;
            }
            int steps = prefs.getInt("StepCount" + i + "Key", 0);
            if (steps > 0) {
                weekStepsSum += steps;
                weekStepsCount++;
            }
            // A day counts toward the distance mean when any of its three metrics is positive, so
            // a day with steps but no distance lowers the mean. Distances of 5000 and 0, where the
            // second day had 100 steps, give 5000 / 2 = 2500, shown as "2.5".
            float distance = prefs.getInt("Distance" + i + "Key", 0);
            if (distance > 0 || screenTime > 0 || steps > 0) {
                weeksDistanceSum += distance;
                weeksDistanceCount++;
            }
        }
        if (weekScreenTimeCount > 0) {
            // Integer division truncates the mean; for example, 7201 / 2 gives 3600.
            int realWeekMean = weekScreenTimeSum / weekScreenTimeCount;
            weekScreenTime.setText(IceInfoHelper.formatSecondsAsTime(realWeekMean));
            weekScreenTime.setBackgroundResource(screenTimeBackground(realWeekMean));
        } else {
            weekScreenTime.setText("0");
        }
        if (weekStepsCount > 0) {
            int realStepsMean = weekStepsSum / weekStepsCount;
            weekSteps.setText(String.valueOf(realStepsMean));
            weekSteps.setBackgroundResource(stepsBackground(realStepsMean));
        } else {
            weekSteps.setText("0");
        }
        if (weeksDistanceCount > 0) {
            // The cast binds to weeksDistanceSum before the division, so this is integer division
            // on the sum truncated to int.
            weekDistance.setText(formatDistance((int) weeksDistanceSum / weeksDistanceCount));
        } else {
            weekDistance.setText("0");
        }

        locationsTest.setText("");
    }

    /**
     * Whole hours are compared by integer division, so the red stroke appears only when the full
     * hours strictly exceed the limit. With a limit of 2, 10799 s gives 2 (plain) and 10800 s
     * gives 3 (red). With the default limit of 0, any value of 3600 s or more is red.
     */
    int screenTimeBackground(int screenTime) {
        int max = prefs.getInt("ScreenTimeWeekMaxKey", 0);
        if (screenTime / 3600 > max) {
            return R.drawable.button_own_red_stroke;
        } else {
            return R.drawable.button_own;
        }
    }

    /**
     * The green stroke requires a count strictly above the threshold: with a threshold of 8000,
     * 8000 stays plain and 8001 turns green. With the default threshold of 0, every positive count
     * is green.
     */
    int stepsBackground(int steps) {
        int mean = prefs.getInt("StepCountWeekMeanKey", 0);
        if (steps > mean) {
            return R.drawable.button_own_green_stroke;
        } else {
            return R.drawable.button_own;
        }
    }

    /**
     * Divides the stored integer by 1000, then shows one decimal below 100 and none from 100
     * upward. For example, 1234 gives "1.2", 45678 gives "45.7" and 150000 gives "150".
     * DecimalFormat uses the default locale, so the decimal separator can be a comma.
     */
    String formatDistance(int distance) {
        String distanceText;
        float distanceFloat = ((float) distance / 1000.0f);
        DecimalFormat df = new DecimalFormat("#0.0");
        DecimalFormat df2 = new DecimalFormat("#0.0");
        DecimalFormat df3 = new DecimalFormat("#0");
        if (distanceFloat < 10.0f) {
            distanceText = df.format(distanceFloat);
        } else if (distanceFloat < 100.0f) {
            distanceText = df2.format(distanceFloat);
        } else {
            distanceText = df3.format(distanceFloat);
        }
        return distanceText;
    }

    /**
     * The Yes button opens the system app-details screen for this app's package in a new task so
     * the user can grant the permission there. Cancel dismisses the dialog and calls updateUi, so
     * the checkboxes go back to their stored state.
     */
    public void showPermissionSettingsDialog(final Activity activity, String info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(this.resources.getString(R.string.Open_permission_manager_ask));
        builder.setMessage(info);
        builder.setPositiveButton(this.resources.getString(R.string.Yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", "com.selredor.ice_info_plus", null));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyActivityActivity.this.startActivity(intent);
            }
        });
        builder.setNegativeButton(this.resources.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                updateUi();
            }
        });
        builder.show();
    }

    /**
     * Chooses between three paths. When a rationale should be shown, Android 11 and later get the
     * settings dialog, but only while fine location is still missing; older versions get an
     * explanation dialog whose Yes button asks for the permission. Otherwise it asks directly.
     * Every request uses code 1234, which onRequestPermissionsResult checks.
     */
    void requestLocationPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // getBackgroundPermissionOptionLabel exists only from Android 11, which the
                    // enclosing version check guarantees; the label is added to the dialog text.
                    CharSequence backgroundPermissionOptionLabel = this.packageManager.getBackgroundPermissionOptionLabel();
                    showPermissionSettingsDialog(this, this.resources.getString(R.string.Location_info_permission)
                            + this.resources.getString(R.string.Location_info_permission_android_11)
                            + backgroundPermissionOptionLabel + "\n\n"
                            + this.resources.getString(R.string.Open_permission_manager_info));
                }
            } else {
                // Stays empty except on Android 10 exactly, where an extra explanation string is
                // appended to the message.
                String android10Info = "";
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(this.resources.getString(R.string.Location_ask_permission));
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    android10Info = this.resources.getString(R.string.Location_info_permission_android_10);
                }
                builder.setMessage(this.resources.getString(R.string.Location_info_permission) + android10Info);
                // Yes asks for fine location only; the answer arrives in
                // onRequestPermissionsResult under request code 1234.
                builder.setPositiveButton(this.resources.getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Request permission
                        ActivityCompat.requestPermissions(MyActivityActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                1234);
                    }
                });
                builder.setNegativeButton(this.resources.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                builder.show();
            }
        } else {
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            Log.i(TAG, "Requesting permission");
            // The request code must match the 1234 checked in onRequestPermissionsResult, or the
            // result is ignored.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1234);
        }
    }

    /**
     * Handles two alarms in turn. For each receiver, FLAG_NO_CREATE looks for an existing
     * PendingIntent and returns null when there is none; only then is one created and a one-shot
     * wakeup alarm set. Both use request code 0, but their Intents name different receiver
     * classes, so the platform treats them as distinct PendingIntents. Calling this again while
     * they still exist schedules nothing new.
     */
    void scheduleAlarms() {
        // AlarmManager-Receiver
        AlarmManager manager = (AlarmManager) this.appContext.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntentBackground = new Intent(getApplicationContext(), AlarmReceiver_Ice_Auto.class);

        boolean backgroundAlarmSet = (PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntentBackground,
                PendingIntent.FLAG_NO_CREATE) != null);
        if (!backgroundAlarmSet) {
            PendingIntent backgroundPendingIntent;
            backgroundPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntentBackground,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Set the alarm to start
            manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + 1000), backgroundPendingIntent);

            // This flag is written, and the toast shown, only when the background alarm was newly
            // scheduled in this call.
            prefsEditor.putBoolean("BackgroundServiceDoneKey", true);
            prefsEditor.apply();
            Toast.makeText(getApplicationContext(), this.resources.getString(R.string.Toast_AlarmRec_started), Toast.LENGTH_LONG).show();
        }
        // The monitor alarm is checked on its own, so it is scheduled even when the background
        // alarm already existed.
        Intent alarmIntentMonitor = new Intent(getApplicationContext(), AlarmReceiverMoni_Ice_Auto.class);

        boolean monitorAlarmSet = (PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntentMonitor,
                PendingIntent.FLAG_NO_CREATE) != null);
        if (!monitorAlarmSet) {
            PendingIntent monitorPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                    alarmIntentMonitor, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            // Set the alarm to start
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + 120000), monitorPendingIntent);
        }
    }

    /**
     * Click handler taking the clicked View. It shows a help dialog whose OK button has no action
     * of its own, so pressing it only closes the dialog.
     */
    public void info(View view) {
        androidx.appcompat.app.AlertDialog.Builder dialog;
        dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.my_act_info_titel));
        dialog.setMessage(getResources().getString(R.string.Help_text5));
        dialog.setPositiveButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        dialog.show();
    }

    /**
     * The order matters: prefs, the editor and resources must exist before the views are bound and
     * updateUi runs, and updateUi must run before the listeners are registered so the checkboxes
     * start in their stored state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_activity);

        // Prefs
        prefs = getApplicationContext().getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        appContext = getApplicationContext();

        resources = getResources();

        // Toolbar
        Drawable overflowDrawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu);

        Toolbar toolbar = findViewById(R.id.my_activity_toolbar);
        toolbar.setTitleTextColor(getColor(R.color.colorWhite));
        // The toolbar title comes from a stored string and is empty when none has been stored.
        toolbar.setTitle(prefs.getString("NotiMode_title_6", ""));
        toolbar.setOverflowIcon(overflowDrawable);

        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was called on the line
        // above; the custom navigation icon is then set on the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.icon_white_arrow);

        // Text Views
        mainScroll = findViewById(R.id.main_scroll);

        enableScreenTime = findViewById(R.id.my_activity_enable_screen_time);
        todayScreenTime = findViewById(R.id.my_activity_today_screen_time);
        day1ScreenTime = findViewById(R.id.my_activity_day1_screen_time);
        day2ScreenTime = findViewById(R.id.my_activity_day2_screen_time);
        day3ScreenTime = findViewById(R.id.my_activity_day3_screen_time);
        day4ScreenTime = findViewById(R.id.my_activity_day4_screen_time);
        day5ScreenTime = findViewById(R.id.my_activity_day5_screen_time);
        day6ScreenTime = findViewById(R.id.my_activity_day6_screen_time);
        day7ScreenTime = findViewById(R.id.my_activity_day7_screen_time);
        weekScreenTime = findViewById(R.id.my_activity_week_screen_time);
        limitScreenTime = findViewById(R.id.my_activity_limit_screen_time);

        enableSteps = findViewById(R.id.my_activity_enable_steps);
        todaySteps = findViewById(R.id.my_activity_today_steps);
        day1Steps = findViewById(R.id.my_activity_day1_steps);
        day2Steps = findViewById(R.id.my_activity_day2_steps);
        day3Steps = findViewById(R.id.my_activity_day3_steps);
        day4Steps = findViewById(R.id.my_activity_day4_steps);
        day5Steps = findViewById(R.id.my_activity_day5_steps);
        day6Steps = findViewById(R.id.my_activity_day6_steps);
        day7Steps = findViewById(R.id.my_activity_day7_steps);
        weekSteps = findViewById(R.id.my_activity_week_steps);
        limitSteps = findViewById(R.id.my_activity_limit_steps);

        enableDistance = findViewById(R.id.my_activity_enable_distance);
        todayDistance = findViewById(R.id.my_activity_today_distance);
        day1Distance = findViewById(R.id.my_activity_day1_distance);
        day2Distance = findViewById(R.id.my_activity_day2_distance);
        day3Distance = findViewById(R.id.my_activity_day3_distance);
        day4Distance = findViewById(R.id.my_activity_day4_distance);
        day5Distance = findViewById(R.id.my_activity_day5_distance);
        day6Distance = findViewById(R.id.my_activity_day6_distance);
        day7Distance = findViewById(R.id.my_activity_day7_distance);
        weekDistance = findViewById(R.id.my_activity_week_distance);

        locationsTest = findViewById(R.id.my_activity_locations_test);

        // Assigned before the listeners are registered, because the distance path can reach
        // requestLocationPermission, which reads it.
        packageManager = getPackageManager();
        // Update views
        updateUi();

        // When the click arrives, isChecked already shows the new state. Turning it on requires
        // Notif_enabledKey; without it the box is unchecked and the method returns before writing
        // anything. Turning it off only clears ScreenTimeOnKey, and no alarms are cancelled here.
        enableScreenTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (enableScreenTime.isChecked()) {
                    if (!prefs.getBoolean("Notif_enabledKey", false)) {
                        Toast.makeText(getApplicationContext(), resources.getString(R.string.Ice_auto_no_gen_enable), Toast.LENGTH_LONG).show();
                        enableScreenTime.setChecked(false);
                        updateUi();
                        return;
                    }
                    prefsEditor.putBoolean("ScreenTimeOnKey", true);

                    scheduleAlarms();
                } else {
                    prefsEditor.putBoolean("ScreenTimeOnKey", false);
                }
                prefsEditor.apply();
                updateUi();
            }
        });

        // Steps can be enabled only when SensorStepAvail_Key is true. Otherwise nothing is
        // written, and updateUi then sets the box back to the stored SensorStepUse_Key value.
        enableSteps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (prefs.getBoolean("SensorStepAvail_Key", false)) {
                    if (enableSteps.isChecked()) {
                        if (!prefs.getBoolean("Notif_enabledKey", false)) {
                            Toast.makeText(getApplicationContext(), resources.getString(R.string.Ice_auto_no_gen_enable), Toast.LENGTH_LONG).show();
                            enableSteps.setChecked(false);
                            updateUi();
                            return;
                        }
                        prefsEditor.putBoolean("SensorStepUse_Key", true);
                        // On Android O and later a service started in the background must be
                        // started as a foreground service, hence the version split.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            appContext.startForegroundService(new Intent(appContext, StepSensorService.class));
                        } else {
                            appContext.startService(new Intent(appContext, StepSensorService.class));
                        }
                    } else {
                        prefsEditor.putBoolean("SensorStepUse_Key", false);
                        // Unchecking stops StepSensorService directly and clears the flag.
                        stopService(new Intent(getApplicationContext(), StepSensorService.class));
                    }
                } else {
                    enableSteps.setChecked(false);
                    Toast.makeText(getApplicationContext(), resources.getString(R.string.my_act_no_step_sensor),
                            Toast.LENGTH_LONG).show();
                }
                prefsEditor.apply();
                updateUi();
            }
        });

        // Enable distance measurement on checkbox click
        enableDistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Enabling needs Notif_enabledKey and then either fine or coarse location. With
                // permission, the location state keys are reset and MapActivity's location client
                // is started. Without it, the box is unchecked and the permission is requested,
                // and onRequestPermissionsResult re-enables it on a grant.
                if (enableDistance.isChecked()) {
                    if (!prefs.getBoolean("Notif_enabledKey", false)) {
                        Toast.makeText(getApplicationContext(), resources.getString(R.string.Ice_auto_no_gen_enable), Toast.LENGTH_LONG).show();
                        enableDistance.setChecked(false);
                        updateUi();
                        return;
                    }
                    String[] stringPermissionFineLocation = {"android.permission.ACCESS_FINE_LOCATION"};
                    String[] stringPermissionCoarseLocation = {"android.permission.ACCESS_COARSE_LOCATION"};

                    // The two checks run separately and are ORed, because a single call with both
                    // permissions would need both to be granted.
                    if (hasPermissions(MyActivityActivity.this, stringPermissionFineLocation) || hasPermissions(MyActivityActivity.this, stringPermissionCoarseLocation)) {
                        prefsEditor.putBoolean("LocRequestOnKey", true);
                        prefsEditor.putInt("LocModeKey", 2);
                        // The mode, its change counter and LocDiffKey are reset before updates
                        // start, so a new session starts from fixed values.
                        prefsEditor.putInt("LocModeCounterKey", 0); // reset change counter
                        prefsEditor.putFloat("LocDiffKey", 0);
                        MapActivity.initLocationClient(getApplicationContext());
                        MapActivity.startLocationUpdates(getApplicationContext());
                    } else {
                        enableDistance.setChecked(false);
                        requestLocationPermission();
                    }
                    // LocationStringKey is cleared whether or not the permission was present.
                    prefsEditor.putString("LocationStringKey", "");
                    prefsEditor.apply();

                } else {
                    prefsEditor.putBoolean("LocRequestOnKey", false);
                    // Location updates are also used by map tracking, so they are stopped only
                    // when MapTrackingOnKey is false.
                    if (!prefs.getBoolean("MapTrackingOnKey", false)) {
                        MapActivity.stopLocationUpdates(getApplicationContext());
                    }
                }
                prefsEditor.apply();
                updateUi();
            }
        });

        adView = findViewById(R.id.adView);

        // Ads
        if (!prefs.getBoolean("Feedback_donatedKey", false) && prefs.getInt("Ads_start_banner_hoursKey", 0) == 0) {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            // Ads
            Bundle extras = new Bundle();
            // This extras bundle is attached to the request through AdMobAdapter.
            extras.putString("npa", "1");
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
        if (prefs.getBoolean("Feedback_donatedKey", true)) {

        }
        // Ads_counterKey drops by one on each creation and again in onResume, so one fresh launch
        // lowers it by two, and no lower bound is applied.
        prefsEditor.putInt("Ads_counterKey", prefs.getInt("Ads_counterKey", 0) - 1);
        prefsEditor.apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_a, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

    /**
     * The two notes items store which notes slot, 1 or 2, to open in My_notes_numKey and apply
     * that write before starting MyNotesActivity. Unmatched items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_my_notes_1:
                prefsEditor.putInt("My_notes_numKey", 1);
                prefsEditor.apply();
                startActivity(new Intent(this, MyNotesActivity.class));
                return true;
            case R.id.action_my_notes_2:
                prefsEditor.putInt("My_notes_numKey", 2);
                prefsEditor.apply();
                startActivity(new Intent(this, MyNotesActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_feedback:
                startActivity(new Intent(this, FeedbackActivity.class));
                return true;
            case R.id.action_help:
                startActivity(new Intent(this, HelpActivity.class));
                return true;
            case R.id.action_main:
                startActivity(new Intent(this, MainActivity.class));
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        adView.pause();
        super.onPause();
    }

    /**
     * Only request code 1234 is handled, and only grantResults[0] is checked, since fine location
     * is the only permission requested under that code. An empty array means the request was
     * interrupted. Unlike the checkbox path, a grant writes only LocRequestOnKey and leaves
     * LocModeKey, LocModeCounterKey and LocDiffKey unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");
        if (requestCode == 1234) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                enableDistance.setChecked(true);
                // apply() is chained onto the editor returned by putBoolean, so this flag is
                // stored at once.
                prefsEditor.putBoolean("LocRequestOnKey", true).apply();
                MapActivity.initLocationClient(getApplicationContext());
                MapActivity.startLocationUpdates(getApplicationContext());
            } else {
                // Permission denied: offer to open the app settings screen.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(this.resources.getString(R.string.Open_permission_manager_ask));
                builder.setMessage(this.resources.getString(R.string.Open_permission_manager_info));

                builder.setPositiveButton(this.resources.getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", "com.selredor.ice_info_plus", null));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(this.resources.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Refreshing here shows values that background work stored while the activity was not in the
     * foreground.
     */
    @Override
    protected void onResume() {
        adView.resume();
        super.onResume();
        updateUi();

        if (prefs.getBoolean("Feedback_donatedKey", true)) {
        }
        prefsEditor.putInt("Ads_counterKey", prefs.getInt("Ads_counterKey", 0) - 1);
        prefsEditor.apply();
    }

    /**
     * A normal start runs updateUi here and again in onResume; each call only re-reads prefs, so
     * running it twice is harmless.
     */
    @Override
    protected void onStart() {
        adView.resume();
        super.onStart();
        updateUi();
    }

    @Override
    protected void onStop() {
        adView.pause();
        super.onStop();
    }

    /**
     * Click handler that does nothing unless both fields are non-empty. Screen hours are clamped
     * to 1..24 and steps to 0..99999, so "30" becomes 24, "0" becomes 1 and "-5" steps becomes 0.
     * Text that is not a valid int throws and shows a toast. If only the steps text fails, the
     * screen-time value already put into the shared editor stays pending and is written by the
     * next apply() anywhere in this activity.
     */
    public void save(View view) {
        if (limitScreenTime.getText().length() > 0 && limitSteps.getText().length() > 0) {
            try {
                int newScreenTime = Integer.parseInt(limitScreenTime.getText().toString());

                if (newScreenTime < 1) {
                    newScreenTime = 1;
                }
                if (newScreenTime > 24) {
                    newScreenTime = 24;
                }
                prefsEditor.putInt("ScreenTimeWeekMaxKey", newScreenTime);
                int stepsNew = Integer.parseInt(limitSteps.getText().toString());

                if (stepsNew < 0) {
                    stepsNew = 0;
                }
                if (stepsNew > 99999) {
                    stepsNew = 99999;
                }
                prefsEditor.putInt("StepCountWeekMeanKey", stepsNew);
                prefsEditor.apply();
                Toast.makeText(getApplicationContext(), resources.getString(R.string.MyNotes_save), Toast.LENGTH_LONG).show();
                updateUi();
            } catch (Exception exception) {
                exception.printStackTrace();
                Toast.makeText(getApplicationContext(), resources.getString(R.string.Settings_wrong_number), Toast.LENGTH_LONG).show();
            }
        }
    }
}
