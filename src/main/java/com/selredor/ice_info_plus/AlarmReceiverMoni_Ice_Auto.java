/*
 * Runs an hourly watchdog that checks whether the background service is alive, using
 * AlarmRecToggleBitKey in the shared preferences. Each run expects the flag to have become true
 * since the previous run and clears it. Finding it still false while monitoring is on counts as a
 * stopped service. In that case it re-arms AlarmReceiver_Ice_Auto if that alarm is gone, starts
 * BackgroundService_Ice_Auto, resets the step sensor flag and stores a timestamped error status.
 * It then schedules itself one hour later, or cancels itself when onOffKey or Notif_enabledKey is
 * off. Until the flag key exists in the preferences, the receiver does nothing, not even
 * rescheduling.
 */
package com.selredor.ice_info_plus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AlarmReceiverMoni_Ice_Auto extends BroadcastReceiver {

    private static final String logTag = AlarmReceiverMoni_Ice_Auto.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        final int apiVers = Build.VERSION.SDK_INT;
        Log.d(logTag, "onReceive");

        // Check if BackgroundService runs, using a toggle bit
        SharedPreferences prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Resources resources = context.getResources();

        if (prefs.contains("AlarmRecToggleBitKey")) {

            // With monitoring switched off, the flag is only cleared and no restart is attempted;
            // the alarm is cancelled further down.
            if (!prefs.getBoolean("onOffKey",true)) {
                editor.putBoolean("AlarmRecToggleBitKey",false);

            } else if (prefs.getBoolean("AlarmRecToggleBitKey",true)) {
                // Bit was set since the last check, clear it again for the next check
                editor.putBoolean("AlarmRecToggleBitKey", false);
                editor.apply();

                Log.d(logTag, "BackgroundService is running");

            } else {
                Log.d(logTag , "ERROR, BackgroundService NOT running!!");

                // Check if AlarmReceiver was started, in case AlarmReceiver was not started, start it again
                Intent receiverIntentSender = new Intent(context, AlarmReceiver_Ice_Auto.class);
                // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this only
                // probes. It matches because AlarmReceiver_Ice_Auto arms itself with the same
                // component and request code 0.
                boolean alarmReceiverUp =
                        (PendingIntent.getBroadcast(context, 0,
                                receiverIntentSender, PendingIntent.FLAG_NO_CREATE) != null);

                if (!alarmReceiverUp) {
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                            receiverIntentSender, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // The restarted receiver fires about one second later; set() is inexact.
                    manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, pendingIntent);
                    // Setting BackgroundServiceDoneKey lets AlarmReceiver_Ice_Auto take its start
                    // branch on that first run.
                    editor.putBoolean("BackgroundServiceDoneKey", true);
                    editor.apply();
                    Log.d(logTag , "ERROR,AlarmReceiver NOT running, started again!!");
                }

                // If Bitkey not set, Start BackgroundService_Ice_Auto
                if (apiVers >= Build.VERSION_CODES.O) {
                    // From Android 8.0, a service started from the background must use
                    // startForegroundService.
                    context.startForegroundService(new Intent(context, BackgroundService_Ice_Auto.class));
                } else {
                    context.startService(new Intent(context, BackgroundService_Ice_Auto.class));
                }

                // Reset step sensor registration flag
                editor.putBoolean("SensorStepReg_Key", false);

                // Set App Status
                SimpleDateFormat df = new SimpleDateFormat("d.MM.yyy, HH:mm");
                String dateString = df.format(Calendar.getInstance().getTime());
                editor.putString("AlarmRecStatusKey", "(M)" +
                        resources.getString(R.string.Watchdog_background_error) + dateString);
            }
            // This commits whatever the branch taken above left pending.
            editor.apply();

            //  Set next cyclic alarm
            Intent receiverIntentSenderNext = new Intent(context, AlarmReceiverMoni_Ice_Auto.class);
            // FLAG_CANCEL_CURRENT replaces the pending self-alarm, so only one watchdog alarm
            // exists at a time.
            PendingIntent pendingIntentNext = PendingIntent.getBroadcast(context, 0,
                    receiverIntentSenderNext, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager managerNext = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // just check if smartphone monitoring enabled, else cancel alarm
            if (prefs.getBoolean("onOffKey",true) == true &&
                    prefs.getBoolean("Notif_enabledKey",false) == true) {

                // finally create the new alarm
                if (apiVers >= Build.VERSION_CODES.M) {
                    // setAndAllowWhileIdle may fire during Doze; the delay is 3,600,000 ms, one
                    // hour.
                    managerNext.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + (1000 * 60 * 60), pendingIntentNext);

                } else {
                    managerNext.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + (1000 * 60 * 60), pendingIntentNext);
                }

            } else {
                // Cancelling matches on the equal PendingIntent built above, which stops the
                // hourly chain until something schedules it again.
                managerNext.cancel(pendingIntentNext);
                Log.d(logTag, "Alarm cancelled!!");
            }
        }
    }
}
