/*
 * Shows the timer screen. onCreate loads preferences and resources, sets up the toolbar with its
 * title and up arrow, finds the scroll view and calls refreshDisplay; onStart and onResume call
 * refreshDisplay again. refreshDisplay picks the background colour from the dark-mode setting and
 * the system night mode, then splits a run time from "Timer_started_timeKey" into hours, minutes
 * and seconds that go to the log. The public methods taking a View are click handlers; they show
 * an info dialog, confirm a save, open the timer channel settings, or write fixed values for
 * feedback and ads. The static rescheduleTimer needs only a Context and re-arms a running
 * count-down alarm.
 */
package com.selredor.ice_info_plus;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

public class TimerActivity extends androidx.appcompat.app.AppCompatActivity {
    private Resources resources;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    ScrollView scrollView;

    @TargetApi(Build.VERSION_CODES.O)

    public static void rescheduleTimer(Context context) {
        SharedPreferences sp = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);

        if (sp.getBoolean("Timer_activeKey", true) && sp.getBoolean("Timer_counts_downKey", true) ) { // is active timer
            long currentTimeMillis = System.currentTimeMillis();
            long timer_start = sp.getLong("Timer_count_down_start_timeKey", 0L);
            long down_timer_set = sp.getLong("Timer_count_down_set_timeKey", 0L);
            long alarm_time = down_timer_set - (currentTimeMillis - timer_start);

            if(alarm_time > 0) {

                Intent timerIntent = new Intent(context.getApplicationContext(), AlarmTimerReceiver.class);
                timerIntent.putExtra("Timer_requestCode", 1);
                // Request code 1 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for
                // the same receiver and code, so the old alarm can no longer fire alongside the
                // new one.
                PendingIntent alarmIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 1, timerIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device when the alarm is
                // due.
                alarms.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + alarm_time, alarmIntent);

                Log.i("NotiTools", "down_timer_set:" + String.valueOf(down_timer_set));
                Log.i("NotiTools", "currentTimeMillis:" + String.valueOf(System.currentTimeMillis()));
                Log.i("NotiTools", "elapsedRealtime:" + String.valueOf(SystemClock.elapsedRealtime()));
                Log.i("NotiTools", "alarm_time:" + String.valueOf(alarm_time));
                Log.i("NotiTools", "Timer is set again after reboot");
            }
        }
    }


    private void refreshDisplay() {
        if (prefs.getBoolean("DarkMode_enabledKey", true)) {
            // The mask keeps only the night-mode bits of uiMode, so the switch compares against
            // the three night constants.
            int mode = this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (mode) {
                case Configuration.UI_MODE_NIGHT_YES:
                    this.scrollView.setBackgroundColor(this.getColor(R.color.colorBackgroundDarkMode));
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                    this.scrollView.setBackgroundColor(this.getColor(R.color.colorBackgroundLight));
                    break;
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    this.scrollView.setBackgroundColor(this.getColor(R.color.colorBackgroundLight));
                    break;
            }
        } else {
            // With the dark-mode setting off, the light background is used whatever the system
            // mode.
            this.scrollView.setBackgroundColor(this.getColor(R.color.colorBackgroundLight));
        }

        long elapsedRealtime = SystemClock.elapsedRealtime();
        Log.d("TimerActivity:now",String.valueOf(elapsedRealtime));
        // With no stored start the default 0 makes run_time the full time since boot.
        long run_time = elapsedRealtime - prefs.getLong("Timer_started_timeKey", 0L);
        Log.d("TimerActivity:run_time:",String.valueOf(run_time));
        Long part = Long.valueOf((run_time / 3600)); //h
        int h = part.intValue();
        Log.d("TimerActivity:h=",String.valueOf(h));
        // Example: run_time 7384 gives h = 2, leaving 184, then m = 3, leaving s = 4; the values
        // only go to the log.
        run_time = run_time - h * 3600;
        Log.d("TimerActivity:run_time:",String.valueOf(run_time));
        part = Long.valueOf((run_time / 60)); //m
        int m = part.intValue();
        Log.d("TimerActivity:m=",String.valueOf(m));
        run_time = run_time - m * 60;
        Log.d("TimerActivity:run_time:",String.valueOf(run_time));
        part = Long.valueOf(run_time);
        int s = part.intValue();
        Log.d("TimerActivity:s=",String.valueOf(s));
    }


    /**
     * The OK button's listener is empty; pressing it just closes the dialog.
     */
    public void info(View view) {
        // InfosAuswahl
        androidx.appcompat.app.AlertDialog.Builder alert;
        alert = new androidx.appcompat.app.AlertDialog.Builder(this);
        alert.setTitle(resources.getString(R.string.Timer_info));
        alert.setMessage(resources.getString(R.string.Timer_info_txt));
        alert.setPositiveButton(resources.getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {   }
        });
        alert.show();
    }





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);

        prefs = getApplicationContext().getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        editor = this.prefs.edit();
        this.resources = getResources();
        Drawable menu_icon = androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu);

        Toolbar toolbar = findViewById(R.id.timer_toolbar);
        toolbar.setTitleTextColor(getColor(R.color.colorWhite));
        // The title comes from the preference "NotiMode_title_10" and is empty when that key is
        // missing.
        toolbar.setTitle(prefs.getString("NotiMode_title_10", ""));
        toolbar.setOverflowIcon(menu_icon);
        setSupportActionBar(toolbar);

// Enable the Up button
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.icon_white_arrow);

        this.scrollView = findViewById(R.id.main_scroll);

        // Must follow the findViewById above, since refreshDisplay sets the scroll view's
        // background.
        refreshDisplay();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_a, menu);
        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_main:
                startActivity(new Intent(this, MainActivity.class));
                return true;
            case R.id.action_my_notes_1:
                // The notes screen is chosen by writing its number before starting
                // MyNotesActivity; apply updates the in-memory value at once, so the new activity
                // reads 1 or 2.
                this.editor.putInt("My_notes_numKey", 1);
                this.editor.apply();
                startActivity(new Intent(this, MyNotesActivity.class));
                return true;
            case R.id.action_my_notes_2:
                this.editor.putInt("My_notes_numKey", 2);
                this.editor.apply();
                startActivity(new Intent(this, MyNotesActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_feedback:
                startActivity(new Intent(this, FeedbackActivity.class));
                return true;
            case R.id.action_help:
                startActivity(new Intent(this, HelpActivity.class));
                return true;
            default:
                // Items not listed here, including the up arrow, go to the superclass.
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        refreshDisplay();
    }


    @Override
    protected void onStart() {
        super.onStart();
        refreshDisplay();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }



    /**
     * Writes nothing itself; it confirms with a toast and asks Noti to rebuild the notification
     * from the stored settings.
     */
    public void save(View view) {
        Toast.makeText(getApplicationContext(), this.resources.getString(R.string.Save_ok), Toast.LENGTH_SHORT).show();
        Noti.updateNotification(getApplicationContext());

    }

    /**
     * Opens the system settings for the "ICEinfoTimer" channel only on API 26 and later and only
     * if that channel exists; otherwise the tap does nothing.
     */
    public void select(View view) {
        // open channel settings Android 8
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel timerChannel = mNotificationManager.getNotificationChannel("ICEinfoTimer");
            if (timerChannel != null) {
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, "ICEinfoTimer");
                startActivity(intent);
            }
        }
    }

    /**
     * Sets the donation flag to false, fixed hour values for donate and rate, and the ads counter
     * to 2, then confirms with a toast.
     */
    public void test(View view) {
        editor.putBoolean("Feedback_donatedKey", false);
        editor.putInt("Feedback_donate_hoursKey", 2);
        editor.putInt("Feedback_rate_hoursKey", 3);
        editor.putInt("Ads_counterKey", 2);
        editor.apply();
        Toast.makeText(getApplicationContext(), "Test", Toast.LENGTH_LONG).show();
    }

}
