package com.selredor.ice_info_plus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

/**
 * Start screen. It writes the default preferences and, until the terms are agreed, the sensor
 * flags. It asks once for the terms, then shows the notifications, starts the fast and slow alarm
 * chains and offers the donate and rating prompts when their hours have run out. Each button
 * opens one screen.
 */
public class MainActivity extends AppCompatActivity {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    ScrollView scrollView;

    /**
     * Starts the slow alarm after 2 minutes and the fast alarm after 1 minute, with the same
     * intents, request codes and flags as BootReceiver. Each receiver then re-arms itself. A chain
     * whose PendingIntent exists keeps its next alarm (FLAG_NO_CREATE only probes, as in
     * BootReceiver) unless restart is set: a receiver's own stop leaves its PendingIntent in place.
     */
    static void startAlarmChains(Context context, boolean restart) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent slowIntent = new Intent(context, Alarm_Slow_Receiver.class);
        if (restart || PendingIntent.getBroadcast(context, 0, slowIntent, PendingIntent.FLAG_NO_CREATE) == null) {
            PendingIntent slow = PendingIntent.getBroadcast(context, 0, slowIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 2 * 60 * 1000, slow);
        }
        Intent fastIntent = new Intent(context, Alarm_Fast_Receiver.class);
        if (restart || PendingIntent.getBroadcast(context, 0, fastIntent, PendingIntent.FLAG_NO_CREATE) == null) {
            PendingIntent fast = PendingIntent.getBroadcast(context, 0, fastIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1 * 60 * 1000, fast);
        }
    }

    /** Whether Alarm_Slow_Receiver goes on: notifications on and at least one page enabled. */
    static boolean alarmChainsRun(SharedPreferences prefs) {
        boolean page = false;
        for (int n = 1; n < 21; n++) page |= prefs.getBoolean("Noti_mode_enable_" + n, true);
        return page && prefs.getBoolean("Notif_enabledKey", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = getApplicationContext().getSharedPreferences("Ice_info_plus_V1", MODE_PRIVATE);
        editor = prefs.edit();
        Context context = getApplicationContext();

        IceInfoHelper.initDefaultPreferences(context);
        // Once, with the defaults: later starts keep the user's sensor Use choices.
        if (!prefs.getBoolean("TermsAgreedKey", false)) IceInfoHelper.detectSensors(context);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setTitleTextColor(getColor(R.color.colorWhite));
        toolbar.setOverflowIcon(ContextCompat.getDrawable(context, R.drawable.ic_stat_menu));
        // The start screen has no parent, so it shows no Up arrow.
        setSupportActionBar(toolbar);

        scrollView = findViewById(R.id.main_scroll);
        refreshDisplay();

        if (prefs.getBoolean("TermsAgreedKey", false)) {
            start();
            // Alarm_Slow_Receiver counts both hours down past 0 until the user has donated or rated.
            if (!prefs.getBoolean("Feedback_donatedKey", false) && prefs.getInt("Feedback_donate_hoursKey", 0) <= 0) {
                IceInfoHelper.showDonateDialog(this);
            } else if (!prefs.getBoolean("Feedback_ratedKey", false) && prefs.getInt("Feedback_rate_hoursKey", 0) <= 0) {
                IceInfoHelper.showRatingDialog(this);
            }
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.Terms_title);
            alert.setMessage(R.string.Terms_text);
            alert.setCancelable(false);
            alert.setPositiveButton(R.string.Terms_agree, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    editor.putBoolean("TermsAgreedKey", true);
                    editor.apply();
                    start();
                }
            });
            alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alert.show();
        }
    }

    /**
     * Shows the tools notification and the ICE notification, starts the alarm chains that are not
     * running and, as BootReceiver does, the step counter service.
     */
    private void start() {
        Context context = getApplicationContext();
        Noti.updateNotification(context);
        // Cancels notification 2500 itself when Ice_own_notiKey is off.
        Noti.showIceNotification(context);
        startAlarmChains(context, false);
        if (prefs.getBoolean("SensorStepUse_Key", true)) {
            ContextCompat.startForegroundService(context, new Intent(context, StepSensorService.class));
        }
    }

    /** Sets the background from the system night mode only when DarkMode_enabledKey is true. */
    private void refreshDisplay() {
        if (prefs.getBoolean("DarkMode_enabledKey", true)
                && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            scrollView.setBackgroundColor(getColor(R.color.colorBackgroundDarkMode));
        } else {
            scrollView.setBackgroundColor(getColor(R.color.colorBackgroundLight));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshDisplay();
    }

    /** Opens the screen of the tapped button. */
    public void open(View view) {
        Class<?> screen;
        switch (view.getId()) {
            case R.id.btnIce: screen = IceActivity.class; break;
            case R.id.btnIceAuto: screen = IceAutoActivity.class; break;
            case R.id.btnMap: screen = MapActivity.class; break;
            case R.id.btnMyActivity: screen = MyActivityActivity.class; break;
            case R.id.btnQuickdial: screen = QuickdialActivity.class; break;
            case R.id.btnTimer: screen = TimerActivity.class; break;
            case R.id.btnShortcut: screen = ShortcutActivity.class; break;
            case R.id.btnMemo: screen = MemoActivity.class; break;
            case R.id.btnPinHelp: screen = PinHelpActivity.class; break;
            case R.id.btnGames: screen = GamesActivity.class; break;
            case R.id.btnMyNotes: screen = MyNotesActivity.class; break;
            case R.id.btnSettings: screen = SettingsActivity.class; break;
            case R.id.btnHelp: screen = HelpActivity.class; break;
            default: screen = FeedbackActivity.class; break;
        }
        startActivity(new Intent(this, screen));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_a, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_main:
                startActivity(new Intent(this, MainActivity.class));
                return true;
            case R.id.action_my_notes_1:
                editor.putInt("My_notes_numKey", 1);
                editor.apply();
                startActivity(new Intent(this, MyNotesActivity.class));
                return true;
            case R.id.action_my_notes_2:
                editor.putInt("My_notes_numKey", 2);
                editor.apply();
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
                return super.onOptionsItemSelected(item);
        }
    }
}
