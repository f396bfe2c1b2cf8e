/*
 * Robolectric tests of the app's tools notification and its pages, driven the way a user would.
 * Each test seeds preferences, posts the notification with show(), inflates the posted RemoteViews
 * with view() and clicks buttons so their PendingIntents run. click() idles the main looper after
 * each tap, and tap() re-inflates the posted notification before every id, so each click acts on
 * the views posted after the one before. Assertions read preferences, scheduled alarms, started
 * activities and services, and toasts. The separate ICE and timer notifications and
 * MyIntentService are reached from the same pages.
 */
package com.selredor.ice_info_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/** The tools notification (2456): each page shown and its buttons tapped through their PendingIntents. */
@RunWith(RobolectricTestRunner.class)
public class NotiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    /** The app's defaults, then the page enabled and shown. */
    private void show(int page) {
        IceInfoHelper.initDefaultPreferences(app);
        // The page flag and the current page are written after the defaults, so the defaults
        // cannot overwrite them.
        prefs.edit().putBoolean("Noti_mode_enable_" + page, true).putInt("NotiModeKey", page).apply();
        Noti.updateNotification(app);
    }

    private Notification posted() {
        return shadowOf(nm).getNotification(2456);
    }

    private View view(int id) {
        // Builds a fresh view tree from the currently posted big content view on each call. This
        // throws while that view is absent, as after collapsing.
        return posted().bigContentView.apply(app, null).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static void click(View v) {
        v.performClick();
        // Clicking fires the PendingIntent, and idling lets its target run and repost the
        // notification before the next read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int... ids) {
        for (int id : ids) click(view(id));
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void lockScreen() {
        // Puts the keyguard into restricted input mode; the tests below expect calls to be blocked
        // after this.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
    }

    @Test
    public void showsThePageInItsColoursAndStyleAndIsCancelledWhenOff() {
        // Header colour 3 and the decorated style are set before posting, so the first post uses
        // both.
        prefs.edit().putInt("Noti_header_colorKey", 3).putBoolean("Noti_deco_modeKey", true).apply();
        show(10);
        assertEquals(prefs.getString("NotiMode_title_10", null), text(R.id.view_header));
        assertEquals(ContextCompat.getColor(app, R.color.colorBackgroundHeader3),
                ((ColorDrawable) view(R.id.view_header).getBackground()).getColor());
        assertEquals(Notification.DecoratedCustomViewStyle.class.getName(), posted().extras.getString(Notification.EXTRA_TEMPLATE));
        // The collapsed view of the timer page holds the small chronometer.
        assertNotNull(posted().contentView.apply(app, null).findViewById(R.id.view_timer_small_chrono));

        prefs.edit().putBoolean("Notif_enabledKey", false).apply();
        Noti.updateNotification(app);
        assertEquals(0, shadowOf(nm).size());
        // Disabling pages 1 and 10 leaves no enabled page here, so the notification is cancelled
        // even though notifications are on.
        prefs.edit().putBoolean("Notif_enabledKey", true).putBoolean("Noti_mode_enable_1", false)
                .putBoolean("Noti_mode_enable_10", false).apply();
        Noti.updateNotification(app);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void pagesTurnCollapseExpandAndTheHeaderOpensScreens() {
        // Expand mode provides the collapse button, and page 20 gives a second page to turn to.
        prefs.edit().putBoolean("Noti_expand_modeKey", true).putBoolean("Noti_mode_enable_20", true).apply();
        show(10);
        tap(R.id.button_forw);
        assertEquals(20, prefs.getInt("NotiModeKey", 0));
        // Back goes from 20 to 10 and then to 1, which the defaults enable.
        tap(R.id.button_back, R.id.button_back);
        assertEquals(1, prefs.getInt("NotiModeKey", 0));

        tap(R.id.button_expand_less);
        // Collapsing reposts without a big content view, so view() cannot be used; the expand
        // button is taken from the collapsed view instead.
        assertNull(posted().bigContentView);
        click(posted().contentView.apply(app, null).findViewById(R.id.button_expand_more));
        assertNotNull(posted().bigContentView);

        // On page 1, the header opens IceActivity, while the logo and the notification body open
        // the main screen.
        tap(R.id.view_header);
        assertEquals(IceActivity.class.getName(), started().getComponent().getClassName());
        tap(R.id.view_large_header_logo);
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(posted().contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void icePageAndOwnIceNotificationCallAndOpenProfileAndMap() {
        // Contact 2 has a number but no name, so its name field shows the number.
        prefs.edit().putString("Ice_num_2Key", "+4912345").apply();
        show(1);
        assertEquals("+4912345", text(R.id.view_ice_2_name));
        // Contact 1 has no number, so its call button is hidden.
        assertEquals(View.GONE, view(R.id.button_ice_1_call).getVisibility());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        tap(R.id.button_ice_2_call);
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+4912345", call.getDataString());

        lockScreen();
        // Calling while locked is switched off, so the tap starts nothing and shows a toast
        // instead.
        prefs.edit().putBoolean("Ice_call_phone_lockedKey", false).apply();
        tap(R.id.button_ice_2_call);
        assertNull(started());
        assertEquals(app.getString(R.string.Call_disabled_phone_locked), ShadowToast.getTextOfLatestToast());
        tap(R.id.button_ice_profile);
        // The profile button hands off to a service with request code 1 rather than starting an
        // activity.
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("IntentService_requestCode", 0));

        prefs.edit().putBoolean("Ice_own_notiKey", true).apply();
        Noti.showIceNotification(app);
        // The separate ICE notification, id 2500, repeats the contact views and adds a map button
        // that queues request code 2.
        View ice = shadowOf(nm).getNotification(2500).bigContentView.apply(app, null);
        assertEquals("+4912345", ((TextView) ice.findViewById(R.id.view_ice_2_name)).getText().toString());
        click(ice.findViewById(R.id.button_ice_map));
        assertEquals(2, shadowOf(app).getNextStartedService().getIntExtra("IntentService_requestCode", 0));
    }

    @Test
    public void iceAutoPageShowsTheRestTimeAndResetsAndPanicsOnTheSecondTap() {
        // 3725 seconds is 1 h 2 min 5 s, shown as 1:02 with the seconds dropped.
        prefs.edit().putBoolean("onOffKey", true).putInt("RestTimeSecKey", 3725).apply();
        show(3);
        assertEquals("ON 1:02", text(R.id.view_ice_auto_on) + " " + text(R.id.view_ice_auto_time));
        // The night window comes from the defaults.
        assertEquals("22:22 - 08:08", text(R.id.view_ice_auto_night));
        // The first reset tap only arms the button and changes its label; the remaining time is
        // untouched.
        tap(R.id.button_ice_auto_reset);
        assertEquals(3725, prefs.getInt("RestTimeSecKey", 0));
        assertEquals(app.getString(R.string.Notif_reset_timer_tap_again), text(R.id.button_ice_auto_reset));
        tap(R.id.button_ice_auto_reset);
        // The second tap resets the time to 28800 seconds, eight hours, and logs a manual reset.
        assertEquals(28800, prefs.getInt("RestTimeSecKey", 0));
        assertEquals("RESET MANUAL", prefs.getString("LastActionModeKey", ""));

        tap(R.id.button_ice_auto_panic);
        assertFalse(prefs.getBoolean("PanicAlertKey", false));
        // The panic button also needs two taps; the second raises the flag and schedules the ICE
        // auto receiver one second ahead on the elapsed-realtime clock.
        tap(R.id.button_ice_auto_panic);
        assertTrue(prefs.getBoolean("PanicAlertKey", false));
        ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.triggerAtTime);
        assertEquals(AlarmReceiver_Ice_Auto.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void mapPageSetsAPlaceFromTheLastFixOnTheSecondTapAndShowsIt() {
        prefs.edit().putLong("LocLati2Key", Double.doubleToLongBits(52.52))
                .putLong("LocLong2Key", Double.doubleToLongBits(13.40)).apply();
        show(5);
        // Place 2 is not set yet, so its show button is invisible but keeps its space.
        assertEquals(View.INVISIBLE, view(R.id.button_map_2_show).getVisibility());
        tap(R.id.button_map_2_set);
        assertFalse(prefs.getBoolean("Place2LocKey", false));
        // The first tap only arms; the second copies the last fix into place 2.
        tap(R.id.button_map_2_set);
        assertEquals(52.52, Double.longBitsToDouble(prefs.getLong("Place2LocLatiKey", 0)), 0);
        assertEquals(13.40, Double.longBitsToDouble(prefs.getLong("Place2LocLongKey", 0)), 0);
        assertEquals(View.VISIBLE, view(R.id.button_map_2_show).getVisibility());

        // The place 2 show button queues request code 11 and the current location button queues
        // code 2, read back in that order.
        tap(R.id.button_map_2_show, R.id.button_map_show_current_loc);
        assertEquals(11, shadowOf(app).getNextStartedService().getIntExtra("IntentService_requestCode", 0));
        assertEquals(2, shadowOf(app).getNextStartedService().getIntExtra("IntentService_requestCode", 0));
    }

    @Test
    public void myActivityPageShowsTodayYesterdayAndMean() {
        // Keys without a digit hold today, and keys ending in 1 and 2 hold earlier days: seconds
        // of screen time, steps and metres.
        prefs.edit().putInt("ScreenTimeKey", 7380).putInt("StepCountKey", 4200).putInt("DistanceKey", 2345)
                .putInt("ScreenTime1Key", 3600).putInt("StepCount1Key", 1000).putInt("Distance1Key", 500)
                .putInt("StepCount2Key", 3000).putInt("Distance2Key", 1500).apply();
        show(6);
        // 7380 seconds is 2 h 3 min, shown as 2:03, and 2345 metres shows as 2.35km.
        assertEquals("2:03 4200 2.35km", text(R.id.view_my_activity_screen_time) + " "
                + text(R.id.view_my_activity_steps) + " " + text(R.id.view_my_activity_distance));
        tap(R.id.button_my_activity_btn1);
        // The first button switches to the day stored under the keys ending in 1.
        assertEquals("1:00 1000 0.50km", text(R.id.view_my_activity_screen_time) + " "
                + text(R.id.view_my_activity_steps) + " " + text(R.id.view_my_activity_distance));
        tap(R.id.button_my_activity_btn2);
        // The second button shows means: steps (1000 + 3000) / 2 = 2000 and distance (500 + 1500)
        // / 2 = 1000 metres, printed as 1.0km.
        assertEquals("1:00 2000 1.0km", text(R.id.view_my_activity_screen_time) + " "
                + text(R.id.view_my_activity_steps) + " " + text(R.id.view_my_activity_distance));
    }

    @Test
    public void quickDialCallsAndWhatsappCallsButNotWhenLocked() {
        // Quick-dial entry 2 gets a name, a number and a contact data id for the messaging-app
        // call.
        prefs.edit().putString("Qd_name_2Key", "Bob").putString("Qd_num_2Key", "0301234")
                .putLong("Qd_whatsapp_Id_2Key", 77).apply();
        show(8);
        assertEquals("Bob", text(R.id.view_qd_2_name));
        assertEquals(View.VISIBLE, view(R.id.button_qd_2_wa_call).getVisibility());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        tap(R.id.button_qd_2_call);
        assertEquals("tel:0301234", started().getDataString());
        tap(R.id.button_qd_2_wa_call);
        Intent wa = started();
        // The messaging call opens contact data row 77 and is bound to that app's package.
        assertEquals("content://com.android.contacts/data/77", wa.getDataString());
        assertEquals("com.whatsapp", wa.getPackage());

        lockScreen();
        tap(R.id.button_qd_2_call);
        // With the phone locked and default preferences, the quick-dial call starts nothing.
        assertNull(started());
    }

    @Test
    public void timerStopwatchAndCountdownWhoseAlarmPostsTheTimerNotification() throws Exception {
        show(10);
        // Starting with no time added runs the timer as a stopwatch that counts up.
        tap(R.id.button_timer_reset, R.id.button_timer_start);
        assertTrue(prefs.getBoolean("Timer_counts_upKey", false));
        tap(R.id.button_timer_stop);
        assertFalse(prefs.getBoolean("Timer_activeKey", true));
        // A second stop on a stopped timer clears the display to 00:00.
        tap(R.id.button_timer_stop);
        assertEquals("00:00", text(R.id.view_timer_chrono));

        // Two plus_2 taps and one plus_1 tap total 130000 ms, 2 min 10 s, which is when the
        // countdown alarm is set.
        tap(R.id.button_timer_plus_2, R.id.button_timer_plus_2, R.id.button_timer_plus_1, R.id.button_timer_start);
        ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 130000, alarm.triggerAtTime);
        // The page is turned to 1 so the next check shows that the alarm switches back to the
        // timer page.
        prefs.edit().putInt("NotiModeKey", 1).apply();
        // Fires the countdown by sending the alarm's PendingIntent directly; its handler restores
        // page 10 and posts the timer notification, id 2458.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, prefs.getInt("NotiModeKey", 0));
        Notification timer = shadowOf(nm).getNotification(2458);
        assertEquals(app.getString(R.string.Timer_notification_title), timer.extras.getString(Notification.EXTRA_TITLE));
        timer.contentIntent.send();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());

        tap(R.id.button_timer_reset);
        // Reset cancels the pending countdown alarm.
        assertNull(shadowOf(am).getNextScheduledAlarm());
        // Repeat restores the last countdown length, so start schedules the same 130000 ms again.
        tap(R.id.button_timer_repeat, R.id.button_timer_start);
        assertEquals(SystemClock.elapsedRealtime() + 130000, shadowOf(am).getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void shortcutsPageShowsEachShortcutAndATapLaunchesIt() {
        // The shortcut's target is saved as an intent URI string, and a tap on its icon launches
        // that screen.
        prefs.edit().putString("Sc_name_3", "Help")
                .putString("Sc_intent_3", new Intent(app, HelpActivity.class).toUri(0)).apply();
        show(12);
        assertEquals("Help", text(R.id.view_sc_title_3));
        // The icon holds a bitmap drawable rather than staying empty.
        assertNotNull(((BitmapDrawable) ((ImageView) view(R.id.view_sc_icon_3)).getDrawable()).getBitmap());
        tap(R.id.view_sc_icon_3);
        assertEquals(HelpActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void memosPageOverviewDetailAndDone() {
        prefs.edit().putBoolean("Memo_exists_2", true).putBoolean("Memo_show_2", true)
                .putString("Memo_title_2", "Eggs").putString("Memo_2", "Buy six")
                .putBoolean("Memo_exists_4", true).putBoolean("Memo_show_4", true).putString("Memo_title_4", "Milk").apply();
        show(14);
        // In the overview, the row for memo 2 shows its number and title.
        assertEquals("2: Eggs", text(R.id.view_memo_header2));
        tap(R.id.button_memo_next);
        // The next overview page starts its first row at 6, with no title since memo 6 is unset.
        assertEquals("6: ", text(R.id.view_memo_header1));
        // Up returns to the first overview page, and tapping row 2 opens memo 2's detail with its
        // text.
        tap(R.id.button_memo_up, R.id.button_memo_header2);
        assertEquals("2: Eggs Buy six", text(R.id.view_memo2_header) + " " + text(R.id.view_memo2));
        tap(R.id.button_memo2_done);
        assertTrue(prefs.getBoolean("Memo_done_2", false));
        // Next in the detail skips memo 3, which does not exist, and lands on memo 4.
        tap(R.id.button_memo2_next);
        assertEquals("4: Milk", text(R.id.view_memo2_header));
        tap(R.id.button_memo2_up);
        // Up from memo 4 returns to the overview page that holds it.
        assertEquals("4: Milk", text(R.id.view_memo_header4));
    }

    @Test
    public void calculatorPageShowsFormulaResultAndMemory() {
        show(16);
        // 7 / 2 = 3.5; memory set stores the result and colours its button dark green.
        tap(R.id.calc_digit_7, R.id.button_calc_divide, R.id.calc_digit_2, R.id.button_calc_equal, R.id.button_calc_mset);
        assertEquals("7/2 = 3.5", text(R.id.view_calc_display) + " = " + text(R.id.view_calc_result));
        assertEquals(ContextCompat.getColor(app, R.color.colorDarkGreen), ((TextView) view(R.id.button_calc_mset)).getCurrentTextColor());
        // Clear empties the display, and memory read brings 3.5 back.
        tap(R.id.button_calc_clear, R.id.button_calc_mread);
        assertEquals("3.5", text(R.id.view_calc_display));
    }

    @Test
    public void calculatorMemoryIsReadOnlyWhereANumberMayStart() {
        show(16);
        tap(R.id.calc_digit_2, R.id.button_calc_dot, R.id.calc_digit_5, R.id.button_calc_equal, R.id.button_calc_mset,
                R.id.button_calc_clear, R.id.calc_digit_1, R.id.button_calc_dot, R.id.calc_digit_5, R.id.button_calc_mread);
        // Memory holds 2.5; reading it right after typing 1.5 leaves 1.5, because the read is
        // ignored inside a number.
        assertEquals("1.5", text(R.id.view_calc_display));
        // After an operator a number may start, so the read inserts 2.5 and equals gives 1.5 + 2.5
        // = 4.
        tap(R.id.button_calc_add, R.id.button_calc_mread, R.id.button_calc_equal);
        assertEquals("1.5+2.5 = 4", text(R.id.view_calc_display) + " = " + text(R.id.view_calc_result));
    }

    @Test
    public void pinPageShowsTheCodesGridAndTurns() {
        // Code 3 is 1234 padded with spaces to 48 characters; code 2 does not exist.
        prefs.edit().putBoolean("Pin_code_exists_1", true).putBoolean("Pin_code_show_1", true)
                .putBoolean("Pin_code_exists_3", true).putBoolean("Pin_code_show_3", true).putString("Pin_title_3", "Bank")
                .putString("Pin_code_3", String.format("%-48s", "1234")).apply();
        show(18);
        // Next skips the missing code 2 and lands on code 3.
        tap(R.id.button_pin_next);
        assertEquals("3: Bank", text(R.id.view_pin_header));
        ViewGroup grid = (ViewGroup) view(R.id.view_pin);
        assertEquals(4, grid.getChildCount());
        assertEquals("4", ((TextView) grid.getChildAt(0).findViewById(R.id.value_4)).getText().toString());
        // Cell 4 of the first row holds the last digit, 4; cell 5 holds a padding space and shows
        // as empty.
        assertEquals("", ((TextView) grid.getChildAt(0).findViewById(R.id.value_5)).getText().toString());
        tap(R.id.button_pin_prev);
        // Back returns to code 1 and stores it as the page's index.
        assertEquals(1, prefs.getInt("Pin_notif_indexKey", 0));
    }

    @Test
    public void gamesPageStartsScoresARightAnswerAndStops() {
        prefs.edit().putInt("Game_nrKey", 1).apply();
        show(20);
        tap(R.id.button_game1_start);
        assertEquals(app.getString(R.string.Games_game_stop), text(R.id.button_game1_start));
        assertEquals(2, ((ViewGroup) view(R.id.view_game1)).getChildCount());
        // The round has a difference when its index is below 48; the right answer is yes in that
        // case and no otherwise.
        boolean marked = prefs.getInt("Game_1_diff_indexKey", 999) < 48;
        tap(marked ? R.id.button_game1_yes : R.id.button_game1_no);
        assertEquals(1L, prefs.getLong("Game_1_correct_countKey", 0));
        // A right yes ends the game by itself; after a right no the test stops the game with the
        // start button, which now reads stop.
        if (!marked) tap(R.id.button_game1_start);
        assertEquals(0, prefs.getInt("Game_1_activKey", -1));
        // A stopped game hides its answer buttons.
        assertEquals(View.INVISIBLE, view(R.id.button_game1_yes).getVisibility());
    }

    @Test
    public void serviceOpensTheIceProfileTheMapAndEachPlace() {
        // Places 1 to 3 are set so that each of their show buttons queues a service start.
        prefs.edit().putBoolean("Place1LocKey", true).putBoolean("Place2LocKey", true).putBoolean("Place3LocKey", true).apply();
        show(1);
        tap(R.id.button_ice_profile);
        show(5);
        tap(R.id.button_map_show_current_loc, R.id.button_map_1_show, R.id.button_map_2_show, R.id.button_map_3_show);
        // Expected screens for the five queued starts: the profile, the current location, then
        // places 1 to 3.
        String[] screens = {"IceActivity", "MapActivity", "MapActivity", "MapActivity", "MapActivity"};
        for (int i = 0; i < screens.length; i++) {
            Intent intent = shadowOf(app).getNextStartedService();
            // Runs the service's handler directly with each queued intent; the handler starts the
            // screen and records which location the map shows.
            Robolectric.buildService(MyIntentService.class, intent).create().get().onHandleIntent(intent);
            assertEquals(app.getPackageName() + "." + screens[i], started().getComponent().getClassName());
            // The profile and current location leave MapShowLocationKey at 0, while places 1 to 3
            // (i = 2, 3, 4) give i − 1 = 1, 2, 3.
            assertEquals(i < 2 ? 0 : i - 1, prefs.getInt("MapShowLocationKey", 0));
        }
    }

    @Test
    public void pageTurnsSkipDisabledPagesAndTheIcePageWithItsOwnNotification() {
        // The ICE page gets its own notification, and page 3 is enabled.
        prefs.edit().putBoolean("Ice_own_notiKey", true).putBoolean("Noti_mode_enable_3", true).apply();
        show(20);
        tap(R.id.button_forw);
        // Forward from 20 wraps past the end and skips page 1 while ICE has its own notification,
        // landing on 3.
        assertEquals(3, prefs.getInt("NotiModeKey", 0));
        tap(R.id.button_back);
        assertEquals(20, prefs.getInt("NotiModeKey", 0));
        prefs.edit().putBoolean("Ice_own_notiKey", false).apply();
        tap(R.id.button_forw);
        // With the own notification off, page 1 is back in the cycle and forward from 20 lands on
        // it.
        assertEquals(1, prefs.getInt("NotiModeKey", 0));
    }

    @Test
    public void timerAddsEachStepAndShowsElapsedAndRemainingTime() {
        show(10);
        tap(R.id.button_timer_reset, R.id.button_timer_plus_1, R.id.button_timer_plus_2, R.id.button_timer_plus_3,
                R.id.button_timer_plus_4, R.id.button_timer_plus_5, R.id.button_timer_start);
        // The five steps total 40270000 ms, which is 11 h 11 min 10 s.
        assertEquals(SystemClock.elapsedRealtime() + 40270000, shadowOf(am).getNextScheduledAlarm().triggerAtTime);
        // started 4.5 minutes ago (half a second of slack for the run itself)
        prefs.edit().putLong("Timer_count_down_start_timeKey", System.currentTimeMillis() - 269500).apply();
        Noti.updateNotification(app);
        // 40270000 − 269500 = 40000500 ms left, or 11 h 6 min 40.5 s, shown as 11:06:40.
        assertEquals("11:06:40", text(R.id.view_timer_chrono));

        tap(R.id.button_timer_reset, R.id.button_timer_start);
        // Backdating the stopwatch start by 65000 ms makes it read 01:05 when stopped.
        prefs.edit().putLong("Timer_started_timeKey", System.currentTimeMillis() - 65000).apply();
        tap(R.id.button_timer_stop);
        assertEquals("01:05", text(R.id.view_timer_chrono));
    }

    @Test
    public void gameScoresAWrongAnswerWithItsTimeAndThePenalty() {
        prefs.edit().putInt("Game_nrKey", 3).apply();
        show(20);
        tap(R.id.button_game1_start);
        // Backdated 5000 ms so the answer time is known.
        prefs.edit().putLong("Game_1_start_time_stampKey", System.currentTimeMillis() - 5000).apply();
        tap(prefs.getInt("Game_1_diff_indexKey", 999) < 48 ? R.id.button_game1_no : R.id.button_game1_yes);
        assertEquals(1L, prefs.getLong("Game_3_mistake_countKey", 0));
        long time = prefs.getLong("Game_3_total_timeKey", 0);
        // The 5000 ms spent answering must land between 35000 and 36000 ms in total, so the wrong
        // answer adds 30000 ms on top of it.
        assertTrue(String.valueOf(time), time >= 35000 && time < 36000);
        // The header switches to the wrong-answer text.
        assertEquals(app.getString(R.string.Games_game_wrong), text(R.id.view_game1_header));
    }
}
