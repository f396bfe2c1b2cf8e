/*
 * Hourly wake-up alarm handler: it records its own run count and, while notifications are enabled,
 * refreshes the notifications, counts down the feedback and ad hour counters, re-arms itself one
 * hour ahead and restarts the fast alarm if that alarm has stopped firing. All state is shared
 * with other components through the "Ice_info_plus_V1" preferences. The fast alarm's liveness is
 * judged by comparing its counter with a snapshot saved here one run earlier. When notifications
 * are off or every mode is disabled, the alarm is cancelled instead, so the hourly chain stops
 * until something schedules it again.
 */
package com.selredor.ice_info_plus;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Alarm_Slow_Receiver extends BroadcastReceiver{

    private static final String TAG = Alarm_Slow_Receiver.class.getSimpleName();

    @SuppressLint({"InvalidWakeLockTag", "LongLogTag"})
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "onReceive");

        final int SDK_int = Build.VERSION.SDK_INT;

        SharedPreferences sp = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        //Update slow alarm run count and time
        long alarmSlowCounter = sp.getLong("Alarm_slow_counterKey", 0);
        // The counter and its timestamp are written on every run, even when the alarm is about to
        // be cancelled, so they always show the last time this receiver fired.
        alarmSlowCounter++;
        editor.putLong("Alarm_slow_counterKey", alarmSlowCounter);
        editor.putString("Alarm_slow_counter_timeKey", new SimpleDateFormat("dd-MM-yyy HH:mm").format(new Date()));
        editor.apply();

        Intent alarmIntent_am = new Intent(context, Alarm_Slow_Receiver.class);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this
        // receiver; the same object is used below both to reschedule and to cancel, because
        // AlarmManager matches alarms by intent.
        PendingIntent pending_intent_am = PendingIntent.getBroadcast(context, 0, alarmIntent_am, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        //check if at least one notification mode is enabled
        boolean notiModeEnabled = false;

        // Modes 1 to 20 are checked, and a missing key counts as enabled, so the flag stays false
        // only when all twenty are stored as false.
        for(int n = 1; n < 21; n++)
        {
            if (sp.getBoolean("Noti_mode_enable_" + String.valueOf(n), true))
            {
                notiModeEnabled = true;
            }
        }

        if (notiModeEnabled && sp.getBoolean("Notif_enabledKey", false))
        {
            //NOTIFICATION MODE ON
            if (sp.getBoolean("Noti_mode_enable_" + String.valueOf(1), true)) {
                PowerManager pwrm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // isInteractive serves as the screen-on test here.
                boolean screenOn = pwrm.isInteractive();

                // Switch to notification mode 1 while the screen is off
                int noti_mode = sp.getInt("NotiModeKey", 0);

                // The switch to mode 1 happens once per screen-off period: if the stored mode is
                // already 1, nothing is rewritten and the notification is not rebuilt.
                if (!screenOn && noti_mode !=1 && sp.getBoolean("Ice_on_topKey", true))
                {
                    editor.putInt("NotiModeKey", 1);
                    editor.apply();
                    Noti.updateNotification(context);
                }

                //SHOW ICE NOTIFICATION if Ice notification is not disabled
                if (sp.getBoolean("Ice_own_notiKey", true))
                {
                    Noti.showIceNotification(context);
                }
            }

            //Count down hours until the rate request
            if (!sp.getBoolean("Feedback_ratedKey", false))
            {
                int feedback_rate_hours = sp.getInt("Feedback_rate_hoursKey", 0);
                // Each run takes one hour off the count, with no lower bound here, so a stored 0
                // becomes -1 on the next run.
                feedback_rate_hours = feedback_rate_hours - 1;
                editor.putInt("Feedback_rate_hoursKey", feedback_rate_hours);
            }

            //Donate
            if (!sp.getBoolean("Feedback_donatedKey", false))
            {
                int feedback_donate_hours = sp.getInt("Feedback_donate_hoursKey", 0);
                feedback_donate_hours = feedback_donate_hours - 1;
                editor.putInt("Feedback_donate_hoursKey", feedback_donate_hours);

                int ads_banner_hours = sp.getInt("Ads_start_banner_hoursKey", 0);
                // Unlike the rate and donate counters, the banner counter stops at zero: a stored
                // 1 becomes 0 and then stays 0.
                if (ads_banner_hours > 0)
                {
                    int ads_banner_hours_left = ads_banner_hours - 1;
                    editor.putInt("Ads_start_banner_hoursKey", ads_banner_hours_left);
                }
            }

            // The counter edits are applied before updateNotification, so they are already stored
            // when the notification is rebuilt.
            editor.apply();
            Noti.updateNotification(context);

            //SET NEXT SLOW ALARM AGAIN ONLY IF NOTIF MODE IS ON OTHERWISE ALARM IS CANCELLED
            if (SDK_int >= Build.VERSION_CODES.M) {
                // On API 23 and later setAndAllowWhileIdle lets the alarm fire during Doze, while
                // older versions use plain set; both schedule one hour after now on the
                // elapsed-realtime clock, which keeps counting while the device sleeps.
                alarm.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, pending_intent_am);
            } else {
                alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, pending_intent_am);
            }

            //Fast alarm check
            //If alarm_fast_count value is same as previous hour, i.e. alarm_fast is not triggered, alarm is started again here
            if (sp.getLong("Alarm_fast_counterKey", 0) == sp.getLong("Alarm_fast_counter_prevKey", 0))
            {
                intent = new Intent(context, Alarm_Fast_Receiver.class);
                pending_intent_am = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1 * 60 * 1000, pending_intent_am);
                Log.d("AlarmSlow: ","Alarm fast started again!!");
            }
            //And update alarm_fast_previous counter here
            editor.putLong("Alarm_fast_counter_prevKey", sp.getLong("Alarm_fast_counterKey", 0));
            editor.apply();
        }
        else
        {
            //CANCEL SLOW ALARM if notifications are disabled or no notification modes enabled
            alarm.cancel(pending_intent_am);
            Log.d(TAG, "Alarm cancelled!!");
        }
    }
}
