/*
 * Drives the app's background pieces under Robolectric: alarm chains, location broadcasts, the GPS
 * tracker, the step, vibrate and foreground services and the boot receiver. Each result is checked
 * through the preferences file Ice_info_plus_V1 and the shadow notification, alarm and service
 * records. Every test but the vibrate one seeds values through defaults() first. Each then
 * advances the main looper with idle or idleFor, so that scheduled alarms, posted tasks and
 * broadcasts run before the asserts.
 */
package com.selredor.ice_info_plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;

import com.google.android.gms.location.LocationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Arrays;

import device.util.Device;

/** Background work: the fast and slow alarms, location, steps, vibration, boot and the foreground service. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * All fields point at the same Robolectric application, so the preferences written by the code
     * under test are the ones read back here.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    /**
     * Resets to the defaults from IceInfoHelper, then returns an unapplied editor with
     * notifications on; callers chain their own values and must call apply, or nothing beyond the
     * defaults is written.
     */
    private SharedPreferences.Editor defaults() {
        IceInfoHelper.initDefaultPreferences(app);
        return prefs.edit().putBoolean("Notif_enabledKey", true);
    }

    /**
     * Moves the main looper's clock forward by d and runs every task and alarm due in that span;
     * without it, delayed work never fires in a test.
     */
    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /**
     * Builds a fix stamped with the current wall-clock time; acc becomes the Location accuracy in
     * metres.
     */
    static Location fix(String provider, double lat, double lng, float acc) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(acc);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** A batch of fused fixes as the location client delivers it to LocationReceiver. */
    static void deliver(Location... fixes) {
        Application app = RuntimeEnvironment.getApplication();
        // Sends the batch as an explicit broadcast to LocationReceiver, with the fixes wrapped in
        // a LocationResult in the order given; the idle that follows lets the receiver finish
        // before the caller asserts.
        app.sendBroadcast(new Intent("com.selredor.ice_info_plus.location_pendingintent.action.LOCATION_UPDATES")
                .setClass(app, LocationReceiver.class)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Arrays.asList(fixes))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fastAndSlowAlarmsRollTheDayCountTheHoursAndRestartAStalledFastAlarm() {
        // The test seeds DayOfMonthKey 0 and 500 steps, so two minutes of looper time are expected
        // to move 500 into StepCount1Key and zero StepCountKey.
        defaults().putBoolean("onOffKey", true).putString("Ice_num_1Key", "+111")
                .putInt("DayOfMonthKey", 0).putInt("StepCountKey", 500).apply();
        // Makes the shadow AlarmManager fire its alarms as the looper clock passes their trigger
        // times.
        ShadowAlarmManager.setAutoSchedule(true);
        MainActivity.startAlarmChains(app, false);
        idle(Duration.ofMinutes(2));
        assertEquals(500, prefs.getInt("StepCount1Key", 0));
        assertEquals(0, prefs.getInt("StepCountKey", -1));
        assertNotNull(shadowOf(nm).getNotification(2456));
        assertEquals("Permissions are missing", shadowOf(nm).getNotification(2460).extras.getString(Notification.EXTRA_BIG_TEXT));
        // Each hour counter is expected one below its day count in hours: 14*24-1 = 335, 21*24-1 =
        // 503 and 7*24-1 = 167.
        assertEquals(14 * 24 - 1, prefs.getInt("Feedback_rate_hoursKey", 0));
        assertEquals(21 * 24 - 1, prefs.getInt("Feedback_donate_hoursKey", 0));
        assertEquals(7 * 24 - 1, prefs.getInt("Ads_start_banner_hoursKey", 0));

        // FLAG_NO_CREATE fetches the existing broadcast PendingIntent for request code 0, so
        // cancelling it removes the scheduled fast alarm; the following 62 minutes must still
        // bring the fast counter to 2.
        am.cancel(PendingIntent.getBroadcast(app, 0, new Intent(app, Alarm_Fast_Receiver.class), PendingIntent.FLAG_NO_CREATE));
        idle(Duration.ofMinutes(62));
        assertEquals(2, prefs.getLong("Alarm_fast_counterKey", 0));
    }

    @Test
    public void locationBroadcastKeepsTheBestFixTracksAndSwitchesToFastModeOnAMove() {
        // With tracking on and both location permissions granted, the fix with accuracy 10 m is
        // expected to win over the one with 40 m, so LocAcc2Key is 10 and the stored latitude is
        // 60.0001.
        defaults().putBoolean("MapTrackingOnKey", true).apply();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        deliver(fix("fused", 60.0, 24.0, 40), fix("fused", 60.0001, 24.0, 10));
        assertEquals(10f, prefs.getFloat("LocAcc2Key", 0), 0);
        // LocLatiKey holds the double's raw bits in a long, so it is read back with
        // Double.longBitsToDouble.
        assertEquals(60.0001, Double.longBitsToDouble(prefs.getLong("LocLatiKey", 0)), 1e-9);
        deliver(fix("fused", 60.0031, 24.0, 20));
        assertEquals(60.0031, Double.longBitsToDouble(prefs.getLong("LocLatiKey", 0)), 1e-9);
        // The 0.003 degrees of latitude from 60.0001 to 60.0031 are about 334 m; times 1.05 and
        // truncated to int that is 350, checked with a tolerance of 2.
        assertEquals((int) (334 * 1.05f), prefs.getInt("DistanceKey", 0), 2);
        // After the two batches, the track string is expected to split on ';' into four pieces.
        assertEquals(3, prefs.getString("MapLatLngStringKey", "").split(";").length - 1);
        // LocModeKey 1 after the move is the fast mode named in the test.
        assertEquals(1, prefs.getInt("LocModeKey", 0));
    }

    @Test
    public void moveIsCountedFromTheLastAcceptedPlaceOnlyWithGoodAccuracy() {
        // Starts already in mode 1 with GPS use on, so each batch is judged as a possible move.
        defaults().putInt("LocModeKey", 1).putBoolean("SensorGpsUse_Key", true).apply();
        deliver(fix("fused", 60.0, 24.0, 10));
        // A step of 0.0009 degrees is about 100 m; the test expects no distance and an empty
        // LastActionModeKey, and the default '?' shows the key was written.
        deliver(fix("fused", 60.0009, 24.0, 10));
        assertEquals(0, prefs.getInt("DistanceKey", -1));
        assertEquals("", prefs.getString("LastActionModeKey", "?"));
        // Accuracy 100 m: the same 200 m jump is expected not to count.
        deliver(fix("fused", 60.0018, 24.0, 100));
        assertEquals(0, prefs.getInt("DistanceKey", -1));
        // With accuracy 20 m, the move from 60.0, the last accepted place, to 60.0018 is about 200
        // m, which gives 200*1.05 = 210.
        deliver(fix("fused", 60.0018, 24.0, 20));
        assertEquals((int) (200 * 1.05f), prefs.getInt("DistanceKey", 0), 2);
        assertEquals("LOCATION CHANGED", prefs.getString("LastActionModeKey", ""));
    }

    @Test
    public void gpsTrackerStoresFixesCountsMovesAndStopsAfterFiveQuietMinutes() {
        // Both tracking flags are on and the GPS provider is enabled in the shadow
        // LocationManager, so a GPS request can be registered.
        defaults().putBoolean("MapTrackingOnKey", true).putBoolean("MapTrackingGpsOnKey", true).apply();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        deliver(fix("fused", 60.0, 24.0, 10));
        // A 0.002 degree jump, about 222 m, is expected to switch the GPS tracker on.
        deliver(fix("fused", 60.002, 24.0, 10));
        assertTrue(prefs.getBoolean("LocGPSOnKey", false));
        // simulateLocation hands the GPS fix to the listeners registered on the shadow manager;
        // the test expects it stored as provider gps, appended as ';60.003:24.0' and taken as the
        // current latitude.
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 60.003, 24.0, 5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("gps", prefs.getString("LocProvider2Key", ""));
        assertTrue(prefs.getString("MapLatLngStringKey", "").endsWith(";60.003:24.0"));
        assertEquals(60.003, Double.longBitsToDouble(prefs.getLong("LocLatiKey", 0)), 1e-9);
        // 301 seconds without a new fix is just past five minutes; the tracker must then clear
        // LocGPSOnKey and remove its listeners.
        idle(Duration.ofSeconds(301));
        assertFalse(prefs.getBoolean("LocGPSOnKey", true));
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void stepServiceCountsStepsAndResetsTheWatchdogInMotionMode() {
        // RestTimeSecKey starts at 60, so the later value 28800, eight hours, shows the watchdog
        // was reset by motion.
        defaults().putInt("RestTimeSecKey", 60).putBoolean("SensorStepUse_Key", true).apply();
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sm).addSensor(counter);
        StepSensorService service = Robolectric.buildService(StepSensorService.class).create().get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Counter readings of 1000 and then 1050 must yield 50 steps, so the first reading serves
        // as a baseline rather than as steps.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[]{1000}).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[]{1050}).build());
        assertEquals(50, prefs.getInt("StepCountKey", 0));
        assertEquals(28800, prefs.getInt("RestTimeSecKey", 0));
    }

    @Test
    public void vibrateServiceVibratesAndStopsAfterTenSeconds() {
        prefs.edit().putBoolean("SilentModeKey", false).apply();
        ServiceController<VibrateService> vibrate = Robolectric.buildService(VibrateService.class, new Intent(app, VibrateService.class));
        vibrate.create().startCommand(0, 1);
        Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Android patterns alternate off and on from an initial delay: start at once, buzz 1 s,
        // pause 0.1 s, buzz 1 s, pause 0.1 s, buzz 2 s.
        assertArrayEquals(new long[]{0, 1000, 100, 1000, 100, 2000}, shadowOf(v).getPattern());
        idle(Duration.ofSeconds(10));
        assertTrue(shadowOf(vibrate.get()).isStoppedBySelf());
    }

    @Test
    public void bootRestoresNotificationAlarmsAndServices() {
        // Seeds an overdue watchdog (-100 s) and a set time of 3600 s; after boot, RestTimeSecKey
        // is expected back at 3600.
        defaults().putBoolean("TermsAgreedKey", true).putBoolean("onOffKey", true).putBoolean("SensorStepUse_Key", true)
                .putInt("setTimeKey", 3600).putInt("RestTimeSecKey", -100).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(nm).getNotification(2456));
        // Four alarms are expected to be scheduled by the boot handling.
        assertEquals(4, shadowOf(am).getScheduledAlarms().size());
        assertEquals(3600, prefs.getInt("RestTimeSecKey", 0));
        // getNextStartedService pops started services in order, so the step service must start
        // before the foreground service.
        assertEquals(StepSensorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void foregroundServiceShowsItsNotificationAndReconnectsTheFlicButton() {
        defaults().apply();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        // Pairs a button on a fully set up ICE auto screen, and only then builds the foreground
        // service; a later press must be counted in FlicButton_click_counterKey.
        Device button = IceAutoActivityTest.pair(Robolectric.buildActivity(IceAutoActivity.class).setup().get());
        button.f();
        shadowOf(Looper.getMainLooper()).idle();
        ForegroundService service = Robolectric.buildService(ForegroundService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, button.h());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        IceAutoActivityTest.press(button);
        assertEquals(1, prefs.getInt("FlicButton_click_counterKey", 0));
    }
}
