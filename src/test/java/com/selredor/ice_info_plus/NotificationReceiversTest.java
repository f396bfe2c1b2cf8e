/*
 * Drives the app's notification actions and its memo reminder alarm under Robolectric, and reads
 * the results back from the shared preferences file and from the shadow notification and alarm
 * managers. Each test first fills the default preferences and then overrides only the keys it
 * needs. Pending intents are fired with send(), and the main looper is then idled so the work they
 * start has run before the assertions. The memo test arms memo 5 through restoreAlarms, fires the
 * alarm, and checks the notification, the preferences and the alarm that is scheduled again.
 */
package com.selredor.ice_info_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The watchdog notification's buttons (Notification_Receiver) and the memo reminder alarm. */
@RunWith(RobolectricTestRunner.class)
public class NotificationReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the preferences file the app code reads, so asserting on it checks what the
     * receivers wrote.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Posts the rest time notification for the purpose and taps its button. */
    private void tapButtonOf(int purpose) throws Exception {
        IceInfoHelper.showRestNotification(app, "text", purpose);
        // Only actions[0] is sent, so the purpose passed above is the only thing that decides the
        // branch taken; idle() lets the queued work finish.
        shadowOf(nm).getNotification(2460).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buttonsResetTheTimerStopTheBatterySmsAndOpenTheAppSettings() throws Exception {
        IceInfoHelper.initDefaultPreferences(app);
        // A negative remaining time (-60) with a set time of 7200 s shows that purpose 1 resets
        // the remaining time to the set time.
        prefs.edit().putInt("RestTimeSecKey", -60).putInt("setTimeKey", 7200).apply();
        tapButtonOf(1);
        assertEquals(7200, prefs.getInt("RestTimeSecKey", 0));
        assertEquals(app.getString(R.string.ICE_auto_timer_is_reset), ShadowToast.getTextOfLatestToast());
        tapButtonOf(2);
        // After purpose 2, the battery low counter must read 4; its earlier value comes from
        // initDefaultPreferences.
        assertEquals(4, prefs.getInt("BatLowAlarmCounterKey", 0));
        tapButtonOf(3);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Purpose 3 opens the details settings page for the app's own package.
        assertEquals("package:com.selredor.ice_info_plus", settings.getDataString());
    }

    @Test
    public void memoReminderShowsTheMemoAndArmsItAgainForTheNextDay() throws Exception {
        IceInfoHelper.initDefaultPreferences(app);
        // The reminder time is one minute ahead in HH:mm, so the armed alarm lies about a minute
        // away.
        String nextMinute = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + 60000));
        // Memo_timer_5 = 2 marks a daily reminder, which is why the 24 hour re-arm is checked
        // below.
        prefs.edit().putString("Memo_title_5", "Call Ann").putInt("Memo_timer_5", 2)
                .putString("Memo_timer_time_5", nextMinute).apply();
        MemoActivity.restoreAlarms(app);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the armed alarm's pending intent directly instead of waiting for its time.
        shadowOf(am).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification memo = shadowOf(nm).getNotification(2459);
        assertEquals(" Memo 5: Call Ann", memo.extras.getString(Notification.EXTRA_TITLE));
        // The reminder sets notification mode 14 and records memo 5 as the memo being shown.
        assertEquals(14, prefs.getInt("NotiModeKey", 0));
        assertEquals(5, prefs.getInt("Memo_notif_indexKey", 0));
        assertNotNull(shadowOf(nm).getNotification(2456));
        ScheduledAlarm again = shadowOf(am).getNextScheduledAlarm();
        // The daily memo is armed again exactly 24 h ahead on the elapsed-realtime clock; the
        // equality holds only if the test clock has not moved since the alarm fired.
        assertEquals(SystemClock.elapsedRealtime() + 24 * 3600000L, again.triggerAtTime);
        // The new alarm's intent carries the memo number as its request code extra.
        assertEquals(5, shadowOf(again.operation).getSavedIntent().getIntExtra("MemoTimer_requestCode", 0));
        // Tapping the memo notification must open MemoActivity.
        memo.contentIntent.send();
        assertEquals(MemoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
