/*
 * Handles a memo alarm by reading the memo's request code from the intent and looking up that
 * memo's timer mode in the shared preferences. A one-time timer (1) is cleared, and a recurring
 * timer (2) is re-armed for the next occurrence of its stored HH:mm time. Any other mode returns
 * without notifying. Per-memo state lives in keys ending in the request code (Memo_timer_N,
 * Memo_timer_time_N, Memo_title_N). The same code is the PendingIntent request code, so each memo
 * has its own alarm. Before the high-priority notification is posted, the mode and memo index keys
 * are applied and Noti.updateNotification is called.
 */
package com.selredor.ice_info_plus;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

// Notification for MemoActivity ****************************
public class AlarmMemoReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Resources resources = context.getResources();

        // A missing extra falls back to memo 1.
        int requestCode = intent.getIntExtra("MemoTimer_requestCode", 1);
        // Example: request code 3 with stored title "Dentist" gives " Memo 3: Dentist"; with no
        // stored title the text ends after the colon.
        String memoTitle = " Memo " + String.valueOf(requestCode) + ": ";
                memoTitle += prefs.getString("Memo_title_"+ String.valueOf(requestCode), "");

        if (prefs.getInt("Memo_timer_"+String.valueOf(requestCode), 0) == 1) {
            // 1 = One-time Memo timer, clear it
            editor.putInt("Memo_timer_"+String.valueOf(requestCode), 0);
            // Emptying the stored time together with mode 0 means a later broadcast for this memo
            // hits the else branch and returns.
            editor.putString("Memo_timer_time_"+String.valueOf(requestCode), "");

        } else if (prefs.getInt("Memo_timer_"+String.valueOf(requestCode), 0) == 2) {
            // 2 = Recurring Memo timer, regenerate alarm time
            String nextTimerTimeS = prefs.getString("Memo_timer_time_"+String.valueOf(requestCode), "");
            // Both the current time and the target are reduced to HH:mm and parsed with the same
            // pattern, so they land on the same base day and their difference is only the
            // time-of-day gap; seconds of the current time are dropped.
            SimpleDateFormat df = new SimpleDateFormat("HH:mm");
            int minutesLeftToAlarm = 0;
            try {
                String currentTime = df.format(new Date());
                SimpleDateFormat fmt = new SimpleDateFormat("HH:mm");
                Date currentTimeD = fmt.parse(currentTime);
                Date nextTimerTimeD = fmt.parse(nextTimerTimeS);
                // Example: now 08:15 and memo time 09:00 give 2,700,000 ms, which is 45 minutes.
                long alarmTime = nextTimerTimeD.getTime() - currentTimeD.getTime();

                if (alarmTime < 0) {
                    // for the case midnight in between (negative alarm time diff)
                    Date midnight24 = fmt.parse("24:00");
                    Date midnight00 = fmt.parse("00:00");
                    // SimpleDateFormat is lenient by default, so "24:00" parses as midnight one
                    // day after "00:00". Example: now 23:30, memo 00:15 gives 30 minutes to
                    // midnight plus 15 after it, 45 minutes in total.
                    long totalTimeMidnight = midnight24.getTime() - currentTimeD.getTime();
                    long timeAfterMidnight = nextTimerTimeD.getTime() - midnight00.getTime();
                    alarmTime = totalTimeMidnight + timeAfterMidnight;
                }

                // Below 2 minutes, such as 0 when the alarm
                // fires right at the memo time, the next run is pushed a full day, 1440 minutes.
                minutesLeftToAlarm = (int) (alarmTime / (1000 * 60));
                Log.i("Time to alarm", "Mins: "+minutesLeftToAlarm);
                if (minutesLeftToAlarm < 2) {
                    // one more full day
                    minutesLeftToAlarm = (60*24);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure, such as an empty stored time, leaves the delay at 0 minutes.
                minutesLeftToAlarm = 0;
            }

            // Re-init Memo timer receiver
            Intent receiverIntentMemoTimer = new Intent(context.getApplicationContext(), AlarmMemoReceiver.class);
            // The request code must travel in the extra, otherwise the next firing would read the
            // default and act on memo 1.
            receiverIntentMemoTimer.putExtra("MemoTimer_requestCode", requestCode);
            // FLAG_CANCEL_CURRENT replaces any alarm already pending for this memo's request code,
            // so a memo never has two alarms.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                    requestCode, receiverIntentMemoTimer, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME_WAKEUP counts from boot, so clock changes do not shift it, and it
            // wakes the device. A full day is 60000 × 1440 = 86,400,000 ms, which still fits the
            // int product.
            manager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + (1000 * 60 * minutesLeftToAlarm)), pendingIntent);
        } else {
            return;
        }

        // Notification starts here ********************************************************
        editor.putInt("NotiModeKey", 14);
        // Both index keys are pointed at the memo that just fired.
        editor.putInt("Memo_notif_indexKey", requestCode);
        editor.putInt("Memo_indexKey", requestCode);
        // Applied before Noti.updateNotification so that later reads see the new mode and memo
        // index, together with the timer entries changed above.
        editor.apply();
        Noti.updateNotification(context);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .build();

        // Create NotificationManager and, on Android 8.0+, the notification channel
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelName = resources.getString(R.string.AppLabel) + " "+
                resources.getString(R.string.Noti_mode_memo);

        // Channels exist only from Android 8.0; the channel is created once and later runs reuse
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel("ICEinfoMemo") == null) {
                NotificationChannel channel = new NotificationChannel("ICEinfoMemo", channelName,
                        NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
            }
        }

        // Tapping opens MemoActivity; CLEAR_TOP with SINGLE_TOP reuses a running instance instead
        // of stacking a new one.
        Intent notificationIntent = new Intent(context, MemoActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means all memo notifications share one activity
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Priority and defaults govern sound and heads-up below Android 8.0; from 8.0 on, the
        // channel importance does.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "ICEinfoMemo")
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSortKey("D")
                .setSmallIcon(R.drawable.ic_noti_tools)
                .setColor(Color.RED)
                .setContentIntent(pendingIntent)
                .setContentTitle(memoTitle)
                .setDefaults(Notification.DEFAULT_ALL)
                .setOngoing(false);

        // The fixed id 2459 makes each memo notification replace the previous one; the timer
        // notification uses 2458, so both can be shown at once.
        notificationManager.notify(2459, notificationBuilder.build());
    }
}
