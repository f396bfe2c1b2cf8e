/*
 * Robolectric tests of the app's start screen. They cover the defaults written on first start, the
 * terms dialog, and the notification and two alarms that follow agreement. They also check how
 * saving settings keeps or restarts those alarms, that step counting starts on first start, and
 * that every launcher button on the main screen opens a screen that builds. Preferences and the
 * alarm manager come straight from the application context, so assertions see what the activities
 * wrote.
 */
package com.selredor.ice_info_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);

    private final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    /** The first start, whose terms the user agrees to. */
    private MainActivity agree() {
        // setup() runs create, start and resume; on a first start this shows the terms dialog.
        // Idling after the positive click runs the work that click queued, such as posting the
        // notification and scheduling alarms.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(main.getMainLooper()).idle();
        return main;
    }

    /** When the pending alarms fire, soonest first. */
    private List<Long> alarmTimes() {
        List<Long> times = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) times.add(alarm.triggerAtTime);
        // Sorted so comparing two lists does not depend on the order in which the shadow returns
        // alarms.
        Collections.sort(times);
        return times;
    }

    @Test
    public void startSetsDefaultsAndAfterTheTermsShowsTheNotificationAndAlarms() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Defaults are written on create, before the terms are answered, while nothing is posted
        // until the user agrees.
        assertTrue(prefs.contains("NotiModeKey"));
        assertEquals(0, shadowOf(nm).size());

        agree();
        assertTrue(prefs.getBoolean("TermsAgreedKey", false));
        assertNotNull(shadowOf(nm).getNotification(2456));
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
    }

    @Test
    public void runningAlarmChainsKeepTheirNextAlarmAndASaveThatTurnsNotificationsBackOnRestartsThem() {
        agree();
        List<Long> times = alarmTimes();
        // Moving the clock five minutes means any rescheduling from the current time would give
        // new trigger times, so equal lists show that the restart and the unchanged save left the
        // running chains alone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Robolectric.buildActivity(MainActivity.class).setup();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_save).performClick();
        assertEquals(times, alarmTimes());

        Switch notifications = settings.findViewById(R.id.settings_notif_enabled);
        notifications.setChecked(false);
        settings.findViewById(R.id.settings_save).performClick();
        // With notifications off, firing each receiver once must end its chain: neither schedules
        // a next alarm.
        context.sendBroadcast(new Intent(context, Alarm_Slow_Receiver.class));
        context.sendBroadcast(new Intent(context, Alarm_Fast_Receiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, alarmTimes().size());
        notifications.setChecked(true);
        settings.findViewById(R.id.settings_save).performClick();
        // Turning notifications back on restarts both chains from now, one alarm a minute away and
        // the other two minutes away.
        long now = SystemClock.elapsedRealtime();
        assertEquals(Arrays.asList(now + 60 * 1000, now + 2 * 60 * 1000), alarmTimes());
    }

    @Test
    public void theFirstStartStartsStepCountingAndLaterStartsKeepTheUsersSensorChoice() {
        // Registers a step counter so the app finds the sensor on this device.
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        agree();
        List<String> started = new ArrayList<>();
        // Drains every service start recorded so far, since the step service need not be the first
        // one queued.
        for (Intent s; (s = shadowOf((Application) context).getNextStartedService()) != null; ) started.add(s.getComponent().getClassName());
        assertTrue(started.contains(StepSensorService.class.getName()));

        MyActivityActivity myActivity = Robolectric.buildActivity(MyActivityActivity.class).setup().get();
        myActivity.findViewById(R.id.my_activity_enable_steps).performClick();
        // The default true passed here makes a missing key fail, so only an explicit false written
        // by the toggle passes.
        assertFalse(prefs.getBoolean("SensorStepUse_Key", true));
        Robolectric.buildActivity(MainActivity.class).setup();
        // A later start of the main screen must not reset the user's choice to the first-start
        // value.
        assertFalse(prefs.getBoolean("SensorStepUse_Key", true));
    }

    @Test
    public void everyScreenOpensFromMain() throws Exception {
        prefs.edit().putBoolean("TermsAgreedKey", true).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher buttons are btnIce and its siblings under one LinearLayout.
        LinearLayout buttons = (LinearLayout) main.findViewById(R.id.btnIce).getParent();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            buttons.getChildAt(i).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            // Builds each started screen with the exact intent it received, so extras sent from
            // main are present; the simple name labels a failure.
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            assertNotNull(screen.getSimpleName(), Robolectric.buildActivity(screen, next).setup().get());
        }
        // Checked after the loop so a layout that gains or loses a button fails instead of passing
        // with a different set tested.
        assertEquals(14, buttons.getChildCount());
    }
}
