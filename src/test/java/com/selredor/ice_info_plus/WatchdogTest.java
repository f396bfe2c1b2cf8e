/*
 * Drives the ICE watchdog through Robolectric with a clock that only moves when the test moves it.
 * armWatchdog seeds the shared preferences, grants permissions, sets the battery level, turns on
 * auto-scheduled alarms and fires the first alarm broadcast. After that, minutes() advances the
 * main looper one minute at a time, and runServices() builds each BackgroundService_Ice_Auto the
 * alarms started. The field running keeps at most one such run and destroys it once it has stopped
 * itself. Each test then reads the preferences, the notification with id 2460, the last SMS sent
 * on subscription 1 and the next started activity.
 */
package com.selredor.ice_info_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.Calendar;
import java.util.HexFormat;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The ICE watchdog: its alarm chain, the service's runs, warnings, calls and SMS. */
@RunWith(RobolectricTestRunner.class)
public class WatchdogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests seed the watchdog's settings and read its state through this file; Robolectric gives
     * each test a fresh application, so values do not carry over between tests.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Defaults, three contacts, the permissions, and the watchdog on as its switch leaves it. */
    private void armWatchdog(int seconds) {
        // Defaults are written first; the edit below then sets every value the tests depend on.
        IceInfoHelper.initDefaultPreferences(app);
        shadowOf(app).grantPermissions("android.permission.CALL_PHONE", "android.permission.SEND_SMS",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        // setTimeKey and RestTimeSecKey both get the same number of seconds, so the countdown
        // starts full; armWatchdog(3600), for example, leaves the 3600 that later assertions
        // compare against.
        prefs.edit().putBoolean("Notif_enabledKey", true).putBoolean("onOffKey", true)
                .putString("Ice_num_1Key", "+111").putString("Ice_num_2Key", "+222").putString("Ice_num_3Key", "+333")
                .putBoolean("Ena2SMSKey", true).putBoolean("Ena3SMSKey", true).putBoolean("Ena2CallKey", true).putBoolean("Ena3CallKey", true)
                .putInt("setTimeKey", seconds).putInt("RestTimeSecKey", seconds)
                .putBoolean("BackgroundServiceDoneKey", true).apply();
        // The level is set before the first alarm fires, so the first run already reads 80 of 100.
        battery(80);
        // With auto-scheduling on, each alarm the app sets is delivered once the looper clock
        // reaches its time, so minutes() alone keeps the chain going.
        ShadowAlarmManager.setAutoSchedule(true);
        app.sendBroadcast(new Intent(app, AlarmReceiver_Ice_Auto.class));
        runServices();
    }

    private void battery(int percent) {
        // Sticky, so a receiver registered later still gets the last level, and each call replaces
        // the one before; with a scale of 100 the level is the percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", percent).putExtra("scale", 100));
    }

    /** Lets the clock run; due alarms fire and the services they start run. */
    private void minutes(int m) {
        // This steps one minute at a time rather than calling idleFor(m minutes), so the services
        // each alarm starts run before the next alarm is due.
        for (int i = 0; i < m; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            runServices();
        }
    }

    /**
     * The current service run between calls; null when none is alive.
     */
    private ServiceController<BackgroundService_Ice_Auto> running;

    /** Runs the services the alarms started; a run that stopped itself (at once or after its sensor reading) ends. */
    private void runServices() {
        // Posted work, such as alarm receivers and sensor callbacks, runs first so that a stop it
        // causes is seen by the check below.
        shadowOf(Looper.getMainLooper()).idle();
        endStoppedRun();
        Intent started;
        // This drains every started-service intent. Only BackgroundService_Ice_Auto intents are
        // built; other intents are dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(BackgroundService_Ice_Auto.class.getName())) {
                // Only onCreate is driven here, with the started intent attached.
                running = Robolectric.buildService(BackgroundService_Ice_Auto.class, started).create();
                // Checked at once for a run that stops itself during onCreate, as the first test
                // expects when no magnetometer is present.
                endStoppedRun();
            }
        }
    }

    private void endStoppedRun() {
        if (running != null && shadowOf(running.get()).isStoppedBySelf()) {
            running.destroy();
            running = null;
        }
    }

    private String warning() {
        // Returns null when no notification with this id is showing, which lets tests compare
        // against a missing warning.
        Notification n = shadowOf(nm).getNotification(2460);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    private ShadowSmsManager.TextMultipartParams lastSms() {
        // Messages are read as a multipart send, so callers join the parts to get the whole text.
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams();
    }

    @Test
    public void runCountsDownWarnsThenCallsAndTextsContactOneWithTheLocation() {
        // The location is stored as raw double bits in longs; 60.25 and -24.5 come back in the SMS
        // with five decimals. LocTime2Key is set to now so the age reads 0min.
        prefs.edit().putLong("LocLati2Key", Double.doubleToLongBits(60.25)).putLong("LocLong2Key", Double.doubleToLongBits(-24.5))
                .putFloat("LocAcc2Key", 12).putBoolean("Ena1LocKey", true).putLong("LocTime2Key", System.currentTimeMillis())
                .putBoolean("SensorGyroUse_Key", true).apply();
        armWatchdog(15 * 60);
        assertNull("a run with no magnetometer to read ends at once", running);
        // Six minutes off a fifteen-minute countdown leaves 900 - 360 = 540 seconds, which is
        // 9*60.
        minutes(6);
        assertEquals(9 * 60, prefs.getInt("RestTimeSecKey", 0));
        assertEquals("Watchdog sends the alarm soon", warning());
        // Nine more minutes reach the full fifteen, so the alarm call and SMS go to contact one.
        minutes(9);
        assertAlarmTo("+111", true);
        assertEquals("I need help. My location: maps.google.com/maps?q=60.25000,-24.50000 (acc=12m, 0min old)",
                String.join("", lastSms().getParts()));
    }

    private void assertAlarmTo(String number, boolean call) {
        // getNextStartedActivity removes the activity from the queue; when no call is expected, no
        // activity may have been started at all.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(call ? "tel:" + number : null, next == null ? null : next.getDataString());
        assertEquals(number, lastSms().getDestinationAddress());
    }

    @Test
    public void alarmsGoToContactsOneTwoThreeEachAfterItsDelayWithOneCallAndThreeTexts() {
        // With a 60-second countdown, contact one is alarmed by minute 3. Contact two follows at
        // minute 18, which is 3 + 15, and contact three at minute 33, which is 3 + 30. By minute
        // 15, contact one has had three texts but only one call.
        prefs.edit().putInt("Alarm2DelayKey", 15 * 60).putInt("Alarm3DelayKey", 30 * 60).apply();
        armWatchdog(60);
        minutes(3);
        assertAlarmTo("+111", true);
        minutes(12);
        assertAlarmTo("+111", false);
        assertEquals(3, prefs.getInt("Alarm1CounterKey", 0));
        minutes(3);
        assertAlarmTo("+222", true);
        minutes(12);
        assertAlarmTo("+222", false);
        minutes(3);
        assertAlarmTo("+333", true);
    }

    @Test
    public void deliveredSmsStopsTheRepeatsForThatContact() {
        armWatchdog(60);
        Robolectric.buildActivity(IceAutoActivity.class).setup();
        minutes(3);
        assertAlarmTo("+111", true);
        // Sent reports are fired with RESULT_OK and no fill-in, as for a message the radio
        // accepted.
        for (PendingIntent report : lastSms().getSentIntents()) send(report, null);
        // The fill-in's format and pdu extras are merged into each delivery report's intent.
        for (PendingIntent report : lastSms().getDeliveryIntents()) send(report, statusReport("41"));
        assertEquals("a report of a failed delivery stops nothing", 1, prefs.getInt("Alarm1CounterKey", 0));
        for (PendingIntent report : lastSms().getDeliveryIntents()) send(report, statusReport("00"));
        // After the report with status 00, the counter is 9999, and contact two is alarmed within
        // three more minutes instead of contact one being repeated.
        assertEquals(9999, prefs.getInt("Alarm1CounterKey", 0));
        minutes(3);
        assertAlarmTo("+222", true);
    }

    /** A GSM status report (TS 23.040) for +111 with the given TP-Status, as the radio hands it on. */
    private static Intent statusReport(String status) {
        return new Intent().putExtra("format", "3gpp")
                .putExtra("pdu", HexFormat.of().parseHex("0006010381" + "11F1" + "62211161000000" + "62211161000000" + status));
    }

    private void send(PendingIntent report, Intent fillIn) {
        try {
            // The fill-in intent supplies the extras the receiver reads.
            report.send(app, Activity.RESULT_OK, fillIn);
        } catch (PendingIntent.CanceledException e) {
            // A cancelled report fails the test instead of passing silently.
            throw new AssertionError(e);
        }
        // Idling lets the report receivers run before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the default time zone so that the local clock shows hour:minute now. */
    private static void clockAt(int hour, int minute) {
        // These are the minutes past midnight UTC, in the range 0 to 1439.
        long utcMinute = Calendar.getInstance().getTimeInMillis() / 60000 % 1440;
        // The offset is kept between -720 and 719 minutes. For example, to show 23:30 (1410) at
        // 10:00 UTC (600): (1410 - 600 + 720) mod 1440 = 90, and 90 - 720 = -630, so UTC-10:30
        // turns 10:00 into 23:30.
        long offset = Math.floorMod(hour * 60 + minute - utcMinute + 720, 1440) - 720;
        // SimpleTimeZone takes the raw offset in milliseconds and has no daylight saving here.
        TimeZone.setDefault(new SimpleTimeZone((int) offset * 60000, "test"));
    }

    @Test
    public void pauseWindowAcrossMidnightHoldsTheCountdown() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // At 23:30 and again at 03:00, thirty minutes leave the countdown at 3600, so the
            // pause covers both sides of midnight. At noon, thirty minutes take off at least
            // twenty.
            clockAt(23, 30);
            armWatchdog(3600);
            minutes(30);
            assertEquals(3600, prefs.getInt("RestTimeSecKey", 0));
            clockAt(3, 0);
            minutes(30);
            assertEquals(3600, prefs.getInt("RestTimeSecKey", 0));
            clockAt(12, 0);
            minutes(30);
            assertTrue(prefs.getInt("RestTimeSecKey", 0) <= 3600 - 20 * 60);
        } finally {
            // The zone is restored so that later tests in the same JVM are not shifted.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void lowBatteryWarnsThenTextsTheMarkedContactsThenWaitsForPower() {
        // Only contact two is marked for battery texts, so the SMS below must go to +222.
        prefs.edit().putBoolean("Ena1BatKey", false).putBoolean("Ena2BatKey", true).apply();
        armWatchdog(8 * 3600);
        // Stages every three minutes: first a warning plus MainActivity opened, then the SMS, then
        // waiting; power at 50% sets the counter back to 0.
        battery(2);
        minutes(3);
        assertEquals("Battery very low", warning());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        minutes(3);
        assertEquals("Battery very low, SMS sent", warning());
        assertEquals("+222", lastSms().getDestinationAddress());
        assertTrue(String.join("", lastSms().getParts()).startsWith(prefs.getString("messageBatKey", "?")));
        minutes(6);
        assertEquals("Battery very low, waiting for power", warning());
        battery(50);
        minutes(3);
        assertEquals(0, prefs.getInt("BatLowAlarmCounterKey", -1));
    }

    @Test
    public void monitorRestartsAStalledChain() {
        IceInfoHelper.initDefaultPreferences(app);
        // The toggle bit starts cleared. The monitor's first broadcast restarts the chain: it sets
        // the "(M)" status, schedules two alarms and starts a run that sets the bit.
        prefs.edit().putBoolean("Notif_enabledKey", true).putBoolean("onOffKey", true).putBoolean("AlarmRecToggleBitKey", false).apply();
        battery(80);
        app.sendBroadcast(new Intent(app, AlarmReceiverMoni_Ice_Auto.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getString("AlarmRecStatusKey", "").startsWith("(M)"));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
        runServices();
        assertTrue(prefs.getBoolean("AlarmRecToggleBitKey", false));
        // With the bit set, the second monitor broadcast only clears it and starts no service.
        app.sendBroadcast(new Intent(app, AlarmReceiverMoni_Ice_Auto.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("AlarmRecToggleBitKey", true));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void panicClickSendsAtOnceWithAFreshFix() {
        // The eight-hour countdown keeps the timer from firing, so any alarm within the minute
        // comes from the panic click.
        prefs.edit().putBoolean("Ena1LocKey", true).putInt("FlicButtonSingleClickKey", 3).apply();
        armWatchdog(8 * 3600);
        IceAutoActivityTest.press(IceAutoActivityTest.pair(Robolectric.buildActivity(IceAutoActivity.class).setup().get()));
        assertTrue(prefs.getBoolean("PanicAlertKey", false));
        // The fix delivered after the click is the one the SMS reports, with an accuracy of 8m and
        // an age of 0min.
        BackgroundTest.deliver(BackgroundTest.fix("fused", 60.1, 24.2, 8));
        minutes(1);
        assertAlarmTo("+111", true);
        assertTrue(String.join("", lastSms().getParts()).endsWith("q=60.10000,24.20000 (acc=8m, 0min old)"));
    }

    private void shake(Sensor acc, float x, float y, float z) {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The reading goes to every registered listener; the runServices call below then ends a
        // run that stopped after reading it.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{x, y, z}).build());
        runServices();
    }

    @Test
    public void motionOverTheSensitivityLimitResetsTheCountdown() {
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is added before the watchdog is armed, so the run can find an accelerometer.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(acc);
        prefs.edit().putBoolean("SensorAccUse_Key", true).apply();
        armWatchdog(3600);
        shake(acc, 0, 0, 9.8f);
        minutes(3);
        assertEquals(3600, prefs.getInt("RestTimeSecKey", 0));
        // 0.5 on x stays under the sensitivity limit, so three minutes count down: 3600 - 180 =
        // 3420. The next shake moves x by 3 and z by 3, which goes over the limit and resets the
        // countdown to 3600.
        shake(acc, 0.5f, 0, 9.8f);
        minutes(3);
        assertEquals(3420, prefs.getInt("RestTimeSecKey", 0));
        shake(acc, 3, 0, 6.8f);
        minutes(3);
        assertEquals(3600, prefs.getInt("RestTimeSecKey", 0));
    }
}
