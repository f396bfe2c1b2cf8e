/*
 * Vibrates once each time it is started, then stops itself. The setting "SilentModeKey" (default
 * true) picks a single 100 ms buzz; otherwise a longer three-part pattern is used. In both
 * patterns -1 means no repeat. A CountDownTimer ends the service 10 s after the latest start, and
 * onDestroy cancels that timer.
 */
package com.selredor.ice_info_plus;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import androidx.annotation.Nullable;

public class VibrateService extends Service {
    /**
     * Lifetime after each start in milliseconds; the timer's 1000 ms tick does nothing.
     */
    private static long timeoutMs = 10000;
    CountDownTimer timer;

    public VibrateService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("VibrateService: ", "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final SharedPreferences prefs = getSharedPreferences(
                "Ice_info_plus_V1", Context.MODE_PRIVATE);
        Log.i("VibrateService: ", "onStart ,Received start id " + startId + ": " + intent);

        // A new timer is made on every start command and replaces the running one, so the service
        // stops 10 s after the latest start; onDestroy cancels it.
        if (timer != null) timer.cancel();
        timer = new CountDownTimer(timeoutMs, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Log.d("VibrateService: ", "10sec count finished");
                stopSelf();
            }
        };

        timer.start();
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (prefs.getBoolean("SilentModeKey", true)) {
            // The first entry is the delay before vibrating, so the single 100 ms buzz starts
            // immediately.
            long[] vibratePattern = new long[]{0, 100};
            vibrator.vibrate(vibratePattern, -1);
        } else {
            // ring pause ring pause long ring
            long[] vibratePattern = new long[]{0, 1000, 100, 1000, 100, 2000};
            // The pattern is 1000 ms on, 100 ms off, 1000 ms on, 100 ms off, 2000 ms on, so it
            // ends about 4.2 s after the start, well inside the 10 s lifetime.
            vibrator.vibrate(vibratePattern, -1);
        }
        // If the system kills and recreates the service, onStartCommand runs again, vibrating once
        // more and starting a fresh 10 s timer.
        return Service.START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onDestroy() {

        timer.cancel();
        super.onDestroy();
        Log.d("VibrateService: ", "onDestroy");
    }
}
