/*
 * Runs as a periodic alarm that starts or stops BackgroundService_Ice_Auto and then reschedules
 * itself. The service is started only when BackgroundServiceDoneKey is true and at least one of
 * four feature switches is on. The key is then reset, so another start needs it set true again, as
 * the watchdog does. In every other case the service is stopped. Independently, location updates
 * are switched between slow and normal by the pause window. The alarm is re-armed every 3 minutes,
 * or every 10 inside the pause window, while Notif_enabledKey and a feature are on, and is
 * cancelled otherwise.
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

public class AlarmReceiver_Ice_Auto extends BroadcastReceiver {

    private static final String logTag = AlarmReceiver_Ice_Auto.class.getSimpleName();
    /**
     * Both fields are reassigned at the start of every onReceive and are only read within that
     * call.
     */
    private Context context;
    private SharedPreferences prefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        final int apiVers = Build.VERSION.SDK_INT;

        Log.d(logTag, "onReceive");

        this.context = context;
        // Object reference to the Resources object for the application
        Resources resources = context.getResources();
        prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // True when any one of the four features is switched on; all default to off.
        boolean isServiceEN = prefs.getBoolean("onOffKey",false) ||
                prefs.getBoolean("ScreenTimeOnKey",false) ||
                prefs.getBoolean("LocRequestOnKey",false) ||
                prefs.getBoolean("MapTrackingOnKey",false);

        boolean pauseCurrentTime = false;

        // Is there a pause time set?
        String startPauseTime = prefs.getString("startPauseTimeKey", "");
        String endPauseTime = prefs.getString("endPauseTimeKey", "");

        // Both pause times must be non-empty; if either is empty, the current time never counts as
        // paused.
        if (!startPauseTime.equals("") && !endPauseTime.equals(""))
            pauseCurrentTime = IceInfoHelper.isInTimeRange(startPauseTime, endPauseTime);

        // START SERVICE ****************************************************************
        if (prefs.getBoolean("BackgroundServiceDoneKey",false) && isServiceEN) {
            // START SERVICE:
            if (isServiceEN) {

                if (apiVers >= Build.VERSION_CODES.O) {
                    this.context.startForegroundService(new Intent(this.context,
                            BackgroundService_Ice_Auto.class));
                } else {
                    this.context.startService(new Intent(this.context,
                            BackgroundService_Ice_Auto.class));
                }

                // Reset BackgroundServiceDoneKey after each service start
                editor.putBoolean("BackgroundServiceDoneKey",false);
                editor.apply();
            }

        // STOP SERVICE ***********************************************************************
        } else {
            // This branch also runs while features are on but BackgroundServiceDoneKey is false,
            // so the service is stopped in that case too.
            Intent stopIntent = new Intent(this.context, BackgroundService_Ice_Auto.class);
            this.context.stopService(stopIntent);
        }

        // Re-init AlarmManager
        Intent receiverIntentSender = new Intent(context, AlarmReceiver_Ice_Auto.class);
        // Request code 0 for this component is what the watchdog probes with FLAG_NO_CREATE to see
        // whether this alarm chain is alive.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                receiverIntentSender, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // MAP LOCATION MANAGER CODE, let this run despite smart phone monitoring disabled ***************
        if (prefs.getBoolean("LocRequestOnKey",false)) {
            // Switch the location updates depending on the pause time
            if (pauseCurrentTime && prefs.getInt("LocModeKey", 0) == 2) {
                MapActivity.startSlowLocationUpdates(context);
            } else if (!pauseCurrentTime && prefs.getInt("LocModeKey", 0) == 3) {
                MapActivity.startNormalLocationUpdates(context);
            }
        }

        // just check if smartphone monitoring enabled, else cancel alarm
        if (isServiceEN && prefs.getBoolean("Notif_enabledKey",false)) {
            // Calculate 3 minutes (180 * 1000 = secs)  in ms
            int alarmTimerTime = 3 * 60 * 1000;
            // The interval is 180,000 ms normally and 600,000 ms while paused.
            if (pauseCurrentTime) {
                // if in pause time slow down the check interval time to 10 minutes
                alarmTimerTime = 10 * 60 * 1000;
            }

            // finally create the new alarm
            if (apiVers >= Build.VERSION_CODES.M) {
                // Inside the pause window the inexact set() lets the system batch the alarm;
                // otherwise setExact keeps the 3-minute cadence. Neither call is allowed while
                // idle.
                if (pauseCurrentTime) {
                    manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + alarmTimerTime, pendingIntent);
                } else {
                    manager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + alarmTimerTime, pendingIntent);
                }

            } else {
                manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + alarmTimerTime, pendingIntent);
            }

        } else {
            // or cancel the alarm
            manager.cancel(pendingIntent);
            // After cancelling, nothing re-arms this receiver until another component schedules
            // it.
            Log.d(logTag, "Alarm cancelled!!");
        }
    }
}
