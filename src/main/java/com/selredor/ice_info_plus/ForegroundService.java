/*
 * Runs as a started foreground service that posts a persistent notification on creation and then
 * registers a listener for every device returned by the Flic manager. onCreate caches the
 * resources and application context first, because showForegroundNotification reads both, and
 * calls startForeground before any device work. If the saved flag FlicButtonOnKey is set but no
 * devices are found, the flag is cleared and the user gets a warning notification. onStartCommand
 * returns START_STICKY, and binding is not supported.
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
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import device.util.Device;
import device.util.g;

public class ForegroundService extends Service {

    g flicManager;
    Resources resources;
    Context appContext;

    private void showForegroundNotification()
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String title = resources.getString(R.string.AppLabel);
        String channelName = resources.getString(R.string.AppLabel) + " ICE Auto";

        // Notification channels exist only from API 26 (O); on older versions NotificationCompat
        // ignores the channel id given to the builder. The channel is created only when it is
        // missing, so an existing "ICEinfo" channel keeps its current settings.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Quiet channel without sound
            if (notificationManager.getNotificationChannel("ICEinfo") == null) {
                NotificationChannel notificationChannel = new NotificationChannel("ICEinfo", channelName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setSound(null, null);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(notificationChannel);

            }
        }

        Intent openAppIntent = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
        // stacking a new copy when the notification is tapped.
        openAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "ICEinfo")
                        .setSmallIcon(R.drawable.ic_noti_tools)
                        .setTicker("setTicker")
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(title)
                        .setContentIntent(pendingIntent)
                        .setContentText(resources.getString(R.string.Notification_channel_fg));

        Notification notification = builder.build();

        // A notification from Noti.buildNotification is used whenever it is non-null; otherwise
        // the locally built one is used. Both paths post under the same id, 2456.
        if(Noti.buildNotification(appContext)!=null) {
            startForeground(2456, Noti.buildNotification(appContext)) ;
        }
        else {
            startForeground(2456, notification);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = this.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Both fields must be set before showForegroundNotification runs, since it reads them.
        resources = this.getResources();
        appContext = getApplicationContext();

        Log.i("Foregroundservice ", "onCreate");

        showForegroundNotification();

        prefs.getBoolean("FlicButtonBootKey", false);

        // Reconnect the saved Flic buttons and see if they can be found
        flicManager = g.N(getApplicationContext(), new Handler());
        // nbrFlics is taken from one call to K(); the loop below calls K() again and iterates over
        // that result.
        int nbrFlics = flicManager.K().size();

        Log.d("Foregroundservice: ","Flics found: " + nbrFlics + "pcs" );
        if(nbrFlics >0)
            {
            for(Device item : flicManager.K())
            {
                item.e();

                // Set listener for the Flic button
                IceAutoActivity.registerFlicButton( item,getApplicationContext());

                Log.d("Foregroundservice: ","Flic listener started" );
            }}
        else
            {Log.d("Foregroundservice: ","No Flic buttons found" );}

        // Notify user if Flic reconnection not successful
        if (prefs.getBoolean("FlicButtonOnKey", false))
        {
            // This runs only when reconnection was expected and failed. Clearing the flag means
            // the warning is not repeated on later recreations until the flag is set again.
            if( nbrFlics==0)
            {
                editor.putBoolean("FlicButtonOnKey", false);
                editor.apply();
                IceInfoHelper.showFlicNotification(getApplicationContext(), resources.getString(R.string.Flic_notif_not_reconnected));
            }
        }

    }

    // Recreate the service with START_STICKY if it's destroyed.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;

    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }

}
