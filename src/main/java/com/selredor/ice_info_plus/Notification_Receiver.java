/*
 * Handles taps on notification buttons, with an int extra picking the action. 101 resets the rest
 * timer in preferences to the last set time, 102 writes 4 to the low-battery alarm counter, and
 * 103 opens the system settings page for this app's package. A missing extra gives 0, and 0 or any
 * unknown code does nothing. Toasts appear only while the device is interactive.
 */
package com.selredor.ice_info_plus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

public class Notification_Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Create or pull up preferences
        SharedPreferences prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);

        // Create SharedPreferences editor
        SharedPreferences.Editor editor = prefs.edit();



        Resources resources = context.getResources();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive is true while the screen is on and ready for input; toasts are skipped
        // otherwise.
        boolean isScreenOn =  powerManager.isInteractive();


        int buttonPressed = intent.getIntExtra( "ICE_info_plus_notification_receiver_key", 0);
        Log.d("Notif_receiver:", String.valueOf(buttonPressed));

        // Example: with setTimeKey at 300 the rest time becomes 300 again; with no set time stored
        // it becomes 0.
        if(buttonPressed == 101) {
            // Reset ICE RestTimeSec to latest set time value
            editor.putInt("RestTimeSecKey", prefs.getInt("setTimeKey", 0)).apply();
            if(isScreenOn){
                Toast.makeText(context.getApplicationContext(), resources.getString(R.string.ICE_auto_timer_is_reset), Toast.LENGTH_LONG).show();
            }
            Log.d("Notif_receiver: ", "Reset ice auto rest time from notification");

        }

        if(buttonPressed == 102) {
            // Disable low bat SMS alarms
            editor.putInt("BatLowAlarmCounterKey", 4).apply();
            if(isScreenOn) {
                Toast.makeText(context.getApplicationContext(), resources.getString(R.string.Bat_almost_empty_disabled), Toast.LENGTH_LONG).show();
            }
            Log.d("Notif_receiver:", "Low bat SMS disabled by user");

        }

        if(buttonPressed == 103) {
            // Open this apps setting page
            final Intent settingsIntent = new Intent();
            settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            settingsIntent.setData(Uri.fromParts("package", "com.selredor.ice_info_plus", null));
            // A receiver's context is not an activity, so starting one from here needs
            // FLAG_ACTIVITY_NEW_TASK.
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(settingsIntent);
        }
    }
}
