/*
 * Runs as a 15-minute alarm that counts its own runs, refreshes notifications, warns about missing
 * SMS or call permissions and rolls the daily statistics. Each run first increments
 * Alarm_fast_counterKey and stores its time. The rest runs only when Notif_enabledKey is on;
 * otherwise the alarm cancels itself. When the day of month changes, seven-day histories for
 * screen time, steps and distance move back one slot and the map track is trimmed to its last
 * point. Months are also tracked.
 */
package com.selredor.ice_info_plus;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Alarm_Fast_Receiver extends BroadcastReceiver {

    private static final String logTag = Alarm_Fast_Receiver.class.getSimpleName();

    /**
     * Warns only when monitoring is on, an SMS or call slot is enabled (all default to enabled),
     * and the matching permission is missing. At least one of the three ICE numbers must also be
     * non-empty. The notice goes through IceInfoHelper.showRestNotification with 3.
     */
    void notifyMissingPermissions(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        Resources resources = context.getResources();
        boolean accessLost = false;

        if (prefs.getBoolean("onOffKey",false)) {

            // only notify if phone numbers are contained which are active
            if (prefs.getBoolean("Ena1SMSKey" , true) ||
                    prefs.getBoolean("Ena2SMSKey" , true) ||
                    prefs.getBoolean("Ena3SMSKey" , true)) {

                if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) !=
                        PackageManager.PERMISSION_GRANTED) {
                    accessLost = true;
                }
            }

            // only notify if phone numbers are contained which are active
            if (prefs.getBoolean("Ena1CallKey" , true) ||
                    prefs.getBoolean("Ena2CallKey" , true) ||
                    prefs.getBoolean("Ena3CallKey" , true)) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    accessLost = true;
                }
            }

            // don't send notification unless a contact phone number is set
            if (accessLost == true) {
                // Either permission being missing is enough, but an empty contact list suppresses
                // the warning.
                if (prefs.getString("Ice_num_1Key", "").length() > 0 ||
                        prefs.getString("Ice_num_2Key", "").length() > 0 ||
                        prefs.getString("Ice_num_3Key", "").length() > 0) {

                    IceInfoHelper.showRestNotification(context,
                            resources.getString(R.string.Permissions_missing_notification),
                            3);
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(logTag, "onReceive");

        SharedPreferences prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        long fastAlarmCount = prefs.getLong("Alarm_fast_counterKey",0);

        fastAlarmCount++;
        editor.putLong("Alarm_fast_counterKey",fastAlarmCount);

        // The run time is stored as a formatted text string, not a timestamp.
        SimpleDateFormat dfTimeFastAlarm = new SimpleDateFormat("dd-MM-yyy HH:mm");
        String dateStringFastTime = dfTimeFastAlarm.format(new Date());
        editor.putString("Alarm_fast_counter_timeKey", dateStringFastTime);
        editor.apply();

        // Request code 0 for this component; FLAG_CANCEL_CURRENT replaces any pending fast alarm
        // so only one chain runs.
        PendingIntent pendingIntentFast = PendingIntent.getBroadcast(context, 0,
                new Intent(context, Alarm_Fast_Receiver.class),
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager managerFast = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // check if any notification mode is active, else cancel alarm
        boolean notiModesEN = false;
        // Checks modes 1 to 20; a key never written defaults to true, so unset modes count as
        // enabled.
        for (int i = 1; i < 21; i++) {
            if (prefs.getBoolean("Noti_mode_enable_" + String.valueOf(i), true))
                notiModesEN = true;
        }

        // Since Notif_enabledKey is also required by the outer AND, this condition is true exactly
        // when Notif_enabledKey is true.
        if ((prefs.getBoolean("Notif_enabledKey",false) ||
                prefs.getBoolean("onOffKey", false) ||
                prefs.getBoolean("ScreenTimeOnKey", false) ||
                prefs.getBoolean("LocRequestOnKey", false) ||
                prefs.getBoolean("MapTrackingOnKey", false) ||
                notiModesEN) &&
                prefs.getBoolean("Notif_enabledKey", false)) {

            notifyMissingPermissions(context);

            // show notification, if notification mode 1 is enabled
            if (prefs.getBoolean("Noti_mode_enable_" + String.valueOf(1), true) == true) {
                PowerManager powMan = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // isInteractive reports whether the device is ready for user interaction, which is
                // used here as the screen-on test.
                boolean screenOn = powMan.isInteractive();
                int notiMode = prefs.getInt("NotiModeKey", 0);

                if (!screenOn)
                    editor.apply();

                // Only when the screen is off, the mode is not already 1 and Ice_on_topKey is on.
                // Mode 1 is applied before Noti.updateNotification is called.
                if (!screenOn && notiMode != 1 && prefs.getBoolean("Ice_on_topKey", true)) {
                    // Set required App mode notification = 1 for non-interactive mode
                    editor.putInt("NotiModeKey", 1);
                    editor.apply();
                    // Show notification
                    Noti.updateNotification(context);
                }

                // Ice_own_notiKey defaults to true, so the app's own notification is shown unless
                // it is switched off.
                if (prefs.getBoolean("Ice_own_notiKey",true)) {
                    // SHOW NORMAL ICE INFO APP
                    Noti.showIceNotification(context);
                }
            }
            // Runs on every enabled pass, so after the mode-1 branch above the notification is
            // updated twice.
            Noti.updateNotification(context);

            // Set next fast alarm in 15 minutes
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The delay is 900,000 ms; the L suffix makes the arithmetic long.
                managerFast.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + 15 * 60 * 1000L, pendingIntentFast);

            } else {
                managerFast.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + 15 * 60 * 1000L, pendingIntentFast);
            }

            // ***** Daily Statistics ****************
            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH is zero-based, so January is 0.
            int currentDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
            int currentMonthOfYear = cal.get(Calendar.MONTH);

            // The stored default is 0 and days run from 1 to 31, so the first run always performs
            // the daily rollover.
            if (currentDayOfMonth != prefs.getInt("DayOfMonthKey", 0)) {
                editor.putInt("DayOfMonthKey", currentDayOfMonth);
                editor.putBoolean("stepCountFirsStartKey", false);

                // shift all screen statistics up
                editor.putInt("ScreenTime7Key", prefs.getInt("ScreenTime6Key", 0));
                editor.putInt("ScreenTime6Key", prefs.getInt("ScreenTime5Key", 0));
                editor.putInt("ScreenTime5Key", prefs.getInt("ScreenTime4Key", 0));
                editor.putInt("ScreenTime4Key", prefs.getInt("ScreenTime3Key", 0));
                editor.putInt("ScreenTime3Key", prefs.getInt("ScreenTime2Key", 0));
                editor.putInt("ScreenTime2Key", prefs.getInt("ScreenTime1Key", 0));
                editor.putInt("ScreenTime1Key", prefs.getInt("ScreenTimeKey", 0));
                editor.putInt("ScreenTimeKey", 0);

                // shift all step count statistics up
                editor.putInt("StepCount7Key", prefs.getInt("StepCount6Key", 0));
                editor.putInt("StepCount6Key", prefs.getInt("StepCount5Key", 0));
                editor.putInt("StepCount5Key", prefs.getInt("StepCount4Key", 0));
                editor.putInt("StepCount4Key", prefs.getInt("StepCount3Key", 0));
                editor.putInt("StepCount3Key", prefs.getInt("StepCount2Key", 0));
                editor.putInt("StepCount2Key", prefs.getInt("StepCount1Key", 0));
                editor.putInt("StepCount1Key", prefs.getInt("StepCountKey", 0));
                editor.putInt("StepCountKey", 0);

                // shift all distance statistics up
                editor.putInt("Distance7Key", prefs.getInt("Distance6Key", 0));
                editor.putInt("Distance6Key", prefs.getInt("Distance5Key", 0));
                editor.putInt("Distance5Key", prefs.getInt("Distance4Key", 0));
                editor.putInt("Distance4Key", prefs.getInt("Distance3Key", 0));
                editor.putInt("Distance3Key", prefs.getInt("Distance2Key", 0));
                editor.putInt("Distance2Key", prefs.getInt("Distance1Key", 0));
                editor.putInt("Distance1Key", prefs.getInt("DistanceKey", 0));
                editor.putInt("DistanceKey", 0);

                // map tracking, keep previous geo locations and start again from the last one
                String mapLatLngString = prefs.getString("MapLatLngStringKey","");
                // The full previous track is kept in MapLatLngString2Key before trimming.
                editor.putString("MapLatLngString2Key", mapLatLngString);

                // The trimmed track keeps the text from the last ';' onward. Example: "1,2;3,4"
                // becomes ";3,4", so tracking resumes from the last point.
                if (mapLatLngString.length() > 0) {
                    editor.putString("MapLatLngStringKey", mapLatLngString.substring(
                            mapLatLngString.lastIndexOf(";"), mapLatLngString.length()));
                } else {
                    editor.putString("MapLatLngStringKey","");
                }
                editor.apply();
                notifyMissingPermissions(context);
            }

            // remember the current month
            if (currentMonthOfYear != prefs.getInt("MontfOfYearKey", 0)) {
                editor.putInt("MontfOfYearKey", currentMonthOfYear);
                editor.apply();
            }

        } else {
            // Cancelling stops the 15-minute chain, including the counter and daily statistics,
            // until it is scheduled again elsewhere.
            managerFast.cancel(pendingIntentFast);
            Log.d(logTag, "Alarm cancelled!!");
        }
    }
}
