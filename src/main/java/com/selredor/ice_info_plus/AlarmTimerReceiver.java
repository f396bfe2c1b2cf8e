/*
 * Posts the timer notification on the ICEinfoTimer channel under the fixed id 2458; tapping it
 * opens MainActivity.
 */
package com.selredor.ice_info_plus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.os.Build;

import androidx.core.app.NotificationCompat;

// Notification for Timer ****************************
public class AlarmTimerReceiver extends BroadcastReceiver {

    /**
     * Shows the timer notification. The request code is 1 when the extra is missing. Only code 1
     * stores NotiModeKey 10 and calls Noti.updateNotification; other codes just show the
     * notification.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Resources resources = context.getResources();

        String timerNotiTitle = resources.getString(R.string.Timer_notification_title);
        // The default of 1 means a broadcast without the extra takes the branch that updates the
        // notification mode.
        int timerRequestCode = intent.getIntExtra("Timer_requestCode", 1);

        if (timerRequestCode == 1) {
            // Notification starts here **************************************************************
            editor.putInt("NotiModeKey", 10);
            editor.apply();
            timerNotiTitle = resources.getString(R.string.Timer_notification_title);
            Noti.updateNotification(context);
        }

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .build();

        // Create NotificationManager and, on Android 8.0+, the notification channel
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelName = resources.getString(R.string.AppLabel) + " "+
                resources.getString(R.string.Noti_mode_timer);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created once on Android 8.0 and later; subsequent runs reuse the
            // existing one.
            if (notificationManager.getNotificationChannel("ICEinfoTimer") == null) {
                NotificationChannel channel = new NotificationChannel("ICEinfoTimer", channelName,
                        NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
            }
        }

        // CLEAR_TOP with SINGLE_TOP brings a running MainActivity forward instead of starting
        // another copy.
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 is also used by the memo receiver, but the target activity differs, so
        // the two PendingIntents stay separate.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Sort key "C" places this before memo notifications, which use "D", when they are ordered
        // by sort key.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "ICEinfoTimer")
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSortKey("C")
                .setSmallIcon(R.drawable.ic_noti_tools)
                .setContentTitle(timerNotiTitle)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setOngoing(false);

        // Each new timer notification replaces the previous one because the id is fixed.
        notificationManager.notify(2458, notificationBuilder.build());
    }
}
