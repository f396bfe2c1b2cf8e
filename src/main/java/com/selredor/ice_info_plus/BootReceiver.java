/*
 * Handles the broadcast registered for this receiver and, once the terms are agreed and
 * notifications are enabled, rebuilds the app's runtime state. It restores the notifications and
 * the note and timer alarms, zeroes the counters that Alarm_Slow_Receiver uses to watch the fast
 * alarm, and schedules the fast alarm at one minute and the slow alarm at two. When any automatic
 * feature flag is on, it also schedules the Ice_Auto alarm and its monitor only if they are not
 * already pending, resets the stored last-action, location and alarm values, and on Android 8 and
 * later re-registers the SMS sent and delivered receivers. It then starts the step counter,
 * location updates and the foreground service as the settings require.
 */
package com.selredor.ice_info_plus;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Objects;

public class BootReceiver extends BroadcastReceiver
{
    @SuppressLint({"WrongConstant", "InvalidWakeLockTag", "SimpleDateFormat"})
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final int SDK_int = android.os.Build.VERSION.SDK_INT;

        SharedPreferences sp = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        Log.d("BootReceiver: ", "starting");
        // requireNonNull throws when the broadcast carries no action, which ends onReceive before
        // any preference is written.
        Log.d("BootReceiver: ", Objects.requireNonNull(intent.getAction()));

        //Set boot flag
        editor.putBoolean("FlicButtonBootKey", true).apply();

        //Check that user has agreed the terms
        boolean TermsAgreed = sp.getBoolean("TermsAgreedKey", false);

        if (TermsAgreed && sp.getBoolean("Notif_enabledKey", false))
        {
            //Set notification
            Noti.updateNotification(context);

            if (sp.getBoolean("Ice_own_notiKey", true))
            {
                //SHOW ICE NOTIFICATION
                Noti.showIceNotification(context);
            }

            //Restore note alarms
            MemoActivity.restoreAlarms(context);

            //Restore timer alarms
            TimerActivity.rescheduleTimer(context);

            //----------------------------------------------------------------------------------
            // Reset alarm counters
            //----------------------------------------------------------------------------------
            editor.putLong("Alarm_fast_counterKey", 0L);
            // Because the fast and previous counters are both zeroed, the first slow run two
            // minutes later sees them equal and restarts the fast alarm, unless the fast receiver,
            // due at one minute, has already raised its counter.
            editor.putLong("Alarm_fast_counter_prevKey", 0L);
            editor.putLong("Alarm_slow_counterKey", 0L);
            editor.putString("Alarm_fast_counter_timeKey", "");
            editor.putString("Alarm_slow_counter_timeKey", "");
            editor.putBoolean("LocGPSOnKey", false);
            editor.apply();

            //----------------------------------------------------------------------------------
            // Start slow alarm after 2 minutes
            //----------------------------------------------------------------------------------
            Intent intentAm1 = new Intent(context, Alarm_Slow_Receiver.class);
            // Request code 0 and FLAG_CANCEL_CURRENT match the PendingIntent that
            // Alarm_Slow_Receiver builds for itself, so both refer to the same alarm and later
            // reschedules or cancels replace this one.
            PendingIntent pendingIntentAlarmm1 = PendingIntent.getBroadcast(context, 0, intentAm1, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmAm1 = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // This first run uses plain set; the later hourly runs are re-armed by the slow
            // receiver itself.
            alarmAm1.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 2 * 60 * 1000, pendingIntentAlarmm1);
            Log.d("BootReceiver: ", "Alarm_Slow_Receiver started");

            //----------------------------------------------------------------------------------
            // Start fast alarm after 1 minute
            //----------------------------------------------------------------------------------
            Intent intentAm2 = new Intent(context, Alarm_Fast_Receiver.class);
            PendingIntent pendingIntentAlarmm2 = PendingIntent.getBroadcast(context, 0, intentAm2, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmAm2 = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmAm2.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1 * 60 * 1000, pendingIntentAlarmm2);
            Log.d("BootReceiver: ", "Alarm_Fast_Receiver started");

            //----------------------------------------------------------------------------------
            // Start Ice_Auto alarms if needed
            //----------------------------------------------------------------------------------

            if (sp.getBoolean("onOffKey", true) || sp.getBoolean("ScreenTimeOnKey", false) || sp.getBoolean("LocRequestOnKey", false) || sp.getBoolean("MapTrackingOnKey", false))
            {
                Intent alarmIntent2 = new Intent(context, AlarmReceiver_Ice_Auto.class);

                // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this
                // detects a pending Ice_Auto alarm without creating one.
                boolean alarmUp2 = (PendingIntent.getBroadcast(context, 0, alarmIntent2, PendingIntent.FLAG_NO_CREATE) != null);

                if (!alarmUp2) //Start only if the alarm is not already set
                {
                    // Flags 0 creates the PendingIntent, or reuses an existing match, without
                    // cancelling anything.
                    PendingIntent pending_intent_alarm2 = PendingIntent.getBroadcast(context, 0, alarmIntent2, 0);
                    AlarmManager alarm2 = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    alarm2.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1 * 60 * 1000, pending_intent_alarm2);
                    // This flag is set again further down, so it ends up true whether or not this
                    // branch ran.
                    editor.putBoolean("BackgroundServiceDoneKey", true);
                    editor.apply();

                    Log.d("BootReceiver: ", "AlarmReceiver_Ice_Auto started");
                }

                //----------------------------------------------------------------------------------
                // Start AlarmReceiverMoni_Ice_Auto after 3 minutes
                //----------------------------------------------------------------------------------

                Intent alarmIntent3 = new Intent(context, AlarmReceiverMoni_Ice_Auto.class);

                boolean alarmUp3 = (PendingIntent.getBroadcast(context, 0, alarmIntent3, PendingIntent.FLAG_NO_CREATE) != null);

                if (!alarmUp3) //Start only if the alarm is not already set
                {
                    PendingIntent pending_intent_alarm = PendingIntent.getBroadcast(context, 0, alarmIntent3, 0);
                    AlarmManager alarm3 = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    // The monitor is due three minutes after this point, two minutes after the
                    // Ice_Auto alarm.
                    alarm3.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3 * 60 * 1000, pending_intent_alarm);
                    Log.d("BootReceiver: ", "AlarmReceiverMoni_Ice_Auto started");
                }

                //----------------------------------------------------------------------------------
                // Reset last action, location and alarm values in preferences
                //----------------------------------------------------------------------------------

                Calendar.getInstance();
                // The timestamp uses the device's default locale and time zone.
                String dateString = new SimpleDateFormat("d.MM.yyy, HH:mm").format(Calendar.getInstance().getTime());
                editor.putString("LastActionKey", "Reset after phone restart: "+ dateString);
                editor.putString("LastActionModeKey", "PHONE RESTART");

                editor.putLong("LocLatiKey", 0L);
                editor.putLong("LocLongKey", 0L);
                editor.putBoolean("alarmRecFirsStart2Key", false);

                // The remaining time restarts from the configured setTimeKey value, or 9999 when
                // that key has never been stored.
                int setTime = sp.getInt("setTimeKey", 9999);
                editor.putInt("RestTimeSecKey", setTime);
                editor.putInt("AlarmCounterKey", 0);
                editor.putInt("Alarm1CounterKey", 0);
                editor.putInt("Alarm2CounterKey", 0);
                editor.putInt("Alarm3CounterKey", 0);
                editor.putBoolean("AlarmRecToggleBitKey", false);
                editor.putBoolean("BackgroundServiceDoneKey", true);
                editor.putBoolean("PanicAlertKey", false);
                editor.apply();

                // Register SMS sent and delivered receivers
                if (SDK_int >= Build.VERSION_CODES.O)
                {
                    try
                    {
                        SMSsendBroadReceiver SMSreceiver;
                        IntentFilter SMSfilter;
                        // Both receivers are the shared static instances held in `registered`, so
                        // the same object is unregistered and registered again rather than a new
                        // one on every broadcast.
                        SMSreceiver = SMSsendBroadReceiver.registered;
                        SMSfilter = new IntentFilter("ICE_INFO_PLUS_SMS_SENT");
                        // Registered on the application context, so the receiver outlives this
                        // onReceive call. The catch branch registers the shared instance if the
                        // unregister call throws because it was not registered yet.
                        context.getApplicationContext().unregisterReceiver(SMSreceiver);
                        context.getApplicationContext().registerReceiver(SMSreceiver, SMSfilter);
                    }
                    catch (Exception ee)
                    {
                        SMSsendBroadReceiver SMSreceiver = SMSsendBroadReceiver.registered;
                        IntentFilter SMSfilter = new IntentFilter("ICE_INFO_PLUS_SMS_SENT");
                        context.getApplicationContext().registerReceiver(SMSreceiver,SMSfilter);
                    }

                    //Delivered broadcast receiver
                    try
                    {
                        SMSdeliveryBroadReceiver SMSreceivedDelivery;
                        IntentFilter SMSfilterDelivery;
                        SMSreceivedDelivery = SMSdeliveryBroadReceiver.registered;
                        SMSfilterDelivery = new IntentFilter("ICE_INFO_PLUS_SMS_DELIVERED");
                        // The delivery receiver follows the same unregister-then-register pattern
                        // under its own action string.
                        context.getApplicationContext().unregisterReceiver(SMSreceivedDelivery);
                        context.getApplicationContext().registerReceiver(SMSreceivedDelivery, SMSfilterDelivery);
                    }
                    catch (Exception ee)
                    {
                        SMSdeliveryBroadReceiver SMSreceivedDelivery = SMSdeliveryBroadReceiver.registered;
                        IntentFilter SMSfilterDelivery = new IntentFilter("ICE_INFO_PLUS_SMS_DELIVERED");
                        context.getApplicationContext().registerReceiver(SMSreceivedDelivery, SMSfilterDelivery);
                    }
                    Log.d("BootReceiver: ", "SMS Broadreceivers started");
                }
            }

            //Start Step Counter service if enabled
            if (sp.getBoolean("SensorStepUse_Key", true))
            {
                Intent stepCounterIntent_bare = new Intent(context,StepSensorService.class);
                // From API 26 a service started from the background has to go through
                // startForegroundService; older versions use startService.
                if(SDK_int >= Build.VERSION_CODES.O)
                {
                    context.startForegroundService(stepCounterIntent_bare);
                }
                else
                {
                    context.startService(stepCounterIntent_bare);
                }
            }

            //Start Location Service if setting is ON
            if (sp.getBoolean("LocRequestOnKey", false) || sp.getBoolean("MapTrackingOnKey", false))
            {
                // The location client is initialised before updates are requested, and this order
                // is kept here.
                MapActivity.initLocationClient(context);
                MapActivity.startLocationUpdates(context);
            }

            //Start ForegroundService on Oreo
            if(SDK_int >= Build.VERSION_CODES.O)
            {
                //Restart foreground service because of rebooted phone in Android Oreo
                Intent startServiceIntent2 = new Intent(context, ForegroundService.class);
                // On API 26 and later this foreground service is started whenever the terms and
                // notification preconditions hold, regardless of the feature flags.
                context.startForegroundService(startServiceIntent2);
            }
        }
    }
}
