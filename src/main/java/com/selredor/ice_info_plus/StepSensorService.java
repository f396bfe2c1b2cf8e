/*
 * Counts steps in a foreground service from the cumulative step-counter sensor. onCreate caches
 * resources and preferences, registers the sensor listener when "SensorStepUse_Key" is on (default
 * true), then posts the foreground notification. onDestroy unregisters the listener. Each sensor
 * event compares the sensor total with a stored baseline ("StepCountStartKey") and a stored count
 * ("StepCountKey"). A change is saved only once more than 10 new steps have built up. Every event,
 * saved or not, ends by calling IceInfoHelper.updateRestTimeAfterAction.
 */
package com.selredor.ice_info_plus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class StepSensorService extends Service {
    private static final String TAG = StepSensorService.class.getSimpleName();
    private SharedPreferences prefs;
    private Resources resources;
    private SharedPreferences.Editor editor;

    public StepSensorService() {}


    /**
     * Creates the "ICEinfo" channel if it is missing, builds a notification that opens
     * MainActivity, and promotes the service to the foreground with it; Noti.updateNotification
     * then refreshes the app's other notification.
     */
    private void showForegroundNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String title_txt = this.resources.getString(R.string.AppLabel);
        String channel_name_stepsensor = resources.getString(R.string.AppLabel) + " StepSensor";

// Create a Notification channel
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = mNotificationManager.getNotificationChannel("ICEinfo");
            // An existing channel is left as is, so its name, silent sound and lock-screen
            // visibility are applied only when it is first created.
            if (channel == null) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                channel = new NotificationChannel("ICEinfo", channel_name_stepsensor, importance);
                channel.setSound(null,null);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mNotificationManager.createNotificationChannel(channel);
            }
        }

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
        // stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent notificationPendingIntent =
                PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

//Notification start
        NotificationCompat.Builder builder_fg = new NotificationCompat.Builder(this, "ICEinfo");
        builder_fg.setSmallIcon(R.drawable.ic_noti_tools);
        builder_fg.setTicker("setTicker");
        builder_fg.setWhen(System.currentTimeMillis());
        // Set the title.
        builder_fg.setContentTitle(title_txt);
        // Set the text.
        builder_fg.setContentText(resources.getString(R.string.Notification_channel_fg));
        // Get the pending intent that should be fired when the notification is clicked.
        builder_fg.setContentIntent(notificationPendingIntent);

        // startForeground() will display the notification.
        Notification notification = builder_fg.build();
        // The service's notification keeps the id 2456.
        startForeground(2456, notification);

        Noti.updateNotification(getApplicationContext());
    }



    //------------  Service functions --------------
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.resources = getResources();
        this.prefs = getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        this.editor = this.prefs.edit();
        SensorManager sensorManager;
        Sensor sensor;

        // StepCounter
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (prefs.getBoolean("SensorStepUse_Key", true)) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        showForegroundNotification();
        Log.d(TAG, "onCreate");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(TAG, "onStart ,Received start id " + startId + ": " + intent);
        // START_STICKY asks the system to recreate the service after killing it, which runs
        // onCreate again and re-registers the listener.
        return Service.START_STICKY;
    }


    public void onDestroy() {
        super.onDestroy();

        // StepCounter
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor sensor;
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // Devices without a step-counter sensor get null here, so nothing is unregistered.
        if (sensor != null) {
            sensorManager.unregisterListener(sensorListener, sensor);
            Log.d("StepSensorService: ", "unregisterListener: Step counter " );
        }

        Log.d("StepSensorService: ", "onDestroy");
    }

    SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.d(TAG, " Accuracy: Sensor:" + sensor + "Acc= " + String.valueOf(accuracy));
        }


        @Override
        public void onSensorChanged(SensorEvent event) {
            Log.d(TAG, "onSensorChanged= " + event.sensor.getType());
            if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
                // TYPE_STEP_COUNTER reports the steps since the last reboot as a float in
                // values[0], so the value only grows until the device restarts.
                float sensor_steps = event.values[0]; // float
                int step_total = Math.round(sensor_steps);
                Log.d(TAG, "Step counter=" + String.valueOf(step_total));

//start Event
                if (!prefs.getBoolean("stepCountFirsStartKey", false) ) {
                    editor.putInt("StepCountKey", 0);
                    editor.putInt("StepCountStartKey", step_total);
                    editor.putBoolean("stepCountFirsStartKey", true);
                    editor.apply();
                    Log.d(TAG, "Step counting start 2");
                }

                // New steps = total - baseline - counted, e.g. baseline 1000, count 50, sensor
                // 1070 gives 20. Reads right after apply see the new values because apply updates
                // the in-memory preferences at once.
                int step_diff = step_total - prefs.getInt("StepCountStartKey", 0) - prefs.getInt("StepCountKey", 0);
// Sensor total dropped below the stored start: move the start
                if (step_diff < 0) {
                    // Example after a reboot: sensor 30 with count 50 sets the baseline to -20; a
                    // later total of 45 then gives 45 + 20 - 50 = 15 new steps, so counting
                    // resumes from the stored count.
                    editor.putInt("StepCountStartKey", step_total - prefs.getInt("StepCountKey", 0));
                    editor.apply();
                }
//  add and save
                if (step_diff > 10) {
                    // Get date
                    SimpleDateFormat dateFormat = new SimpleDateFormat("d.MM.yyy, HH:mm");
                    Date date = Calendar.getInstance().getTime();
                    String now = dateFormat.format(date);

                    DecimalFormat decimalFormat = new DecimalFormat("0");
                    // Shows the raw sensor total and the count including the new steps, e.g.
                    // sensor 1070 with count 50 and diff 20 shows 70.
                    String step_total_txt = resources.getString(R.string.Motion_step_status) + decimalFormat.format(sensor_steps)  + ", " +
                            resources.getString(R.string.Motion_step_today)  + "=" + decimalFormat.format(prefs.getInt("StepCountKey", 0) + step_diff);

                    // After this write, baseline + count equals the current sensor total again, so
                    // the next difference starts from zero.
                    editor.putInt("StepCountKey", prefs.getInt("StepCountKey", 0) + step_diff);
                    editor.putString("Status_3Key", step_total_txt);

                    // Last Action
                    if (prefs.getInt("ResetModeKey", 0) == 2 ) { // only step changes
                        String lastAction = resources.getString(R.string.Motion_step_changed) + decimalFormat.format(prefs.getInt("StepCountKey", 0) + step_diff) + " , "
                                + now;
                        editor.putString("LastActionKey", lastAction).putString("LastActionModeKey", "STEP COUNTER CHANGED");
                    }
                    editor.apply();

                    Log.d(TAG, step_total_txt);
                }

            }

            // Runs for every event, including other sensor types and events below the 10-step
            // threshold.
            IceInfoHelper.updateRestTimeAfterAction(getApplicationContext());
        }
    };






}
