/*
 * Drives the ICE auto screen under Robolectric: its on/off switch, countdown, mode, pause, contact
 * and alert dialogs, permission questions, periodic counter refresh and the paired button's
 * actions. Results are checked in Ice_info_plus_V1, toasts, alarms and started activities. Each
 * test starts through open, which resets defaults, grants permissions and sets up the activity.
 * Dialog helpers then click the latest dialog's buttons and idle the main looper so the handlers
 * finish before the asserts. pair and press are static and are also called from BackgroundTest.
 */
package com.selredor.ice_info_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import device.util.Device;
import device.util.g;

/** The ICE auto screen and the Flic button's actions. */
@RunWith(RobolectricTestRunner.class)
public class IceAutoActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);

    /**
     * Writes defaults, grants only the listed permissions and stores onOffKey and contact number
     * +111 before setup() builds and resumes the activity.
     */
    private IceAutoActivity open(boolean on, String... granted) {
        IceInfoHelper.initDefaultPreferences(app);
        shadowOf(app).grantPermissions(granted);
        prefs.edit().putBoolean("onOffKey", on).putString("Ice_num_1Key", "+111").apply();
        return Robolectric.buildActivity(IceAutoActivity.class).setup().get();
    }

    private IceAutoActivity open(boolean on) {
        return open(on, "android.permission.CALL_PHONE", "android.permission.SEND_SMS",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION");
    }

    /**
     * Always the most recently shown AlertDialog, so each call after a click sees the dialog that
     * click opened.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idles the looper after the click so that work the button posted has run.
     */
    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The switch reports itself pressed only for the duration of the click, as with a finger
     * press.
     */
    private static void toggle(IceAutoActivity a) {
        Switch s = a.findViewById(R.id.btnToggleOnOff);
        s.setPressed(true);
        s.performClick();
        s.setPressed(false);
    }

    /** Opens a screen button's dialog, ticks the boxes and saves. */
    private static void choose(IceAutoActivity a, int button, int... boxes) {
        // Boxes are clicked in the dialog the button just opened, and its positive button then
        // saves.
        a.findViewById(button).performClick();
        for (int box : boxes) dialog().findViewById(box).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Sets hour and minute on the latest time picker and confirms; no idle follows.
     */
    private static void pick(IceAutoActivity a, int button, int hour, int minute) {
        a.findViewById(button).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Types a time as hours:minutes into the countdown dialog and confirms.
     */
    private static void countdown(IceAutoActivity a, String typed) {
        a.findViewById(R.id.btnSetTime).performClick();
        ((EditText) dialog().findViewById(R.id.Time)).setText(typed);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void switchArmsAndStopsTheWatchdogAndResetSetsTheTimeBack() {
        // With notifications off, the switch is refused with a toast and onOffKey stays false.
        IceAutoActivity a = open(false);
        prefs.edit().putBoolean("Notif_enabledKey", false).apply();
        toggle(a);
        assertEquals("Enable the notification first", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("onOffKey", true));

        // Arming asks for confirmation; it is expected to reset the remaining 5 s to 28800 s
        // (eight hours) and schedule two alarms.
        prefs.edit().putBoolean("Notif_enabledKey", true).putInt("RestTimeSecKey", 5).apply();
        toggle(a);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("onOffKey", false));
        assertEquals(28800, prefs.getInt("RestTimeSecKey", 0));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // getNextScheduledAlarm removes the alarm it returns, so these two lines check
        // AlarmReceiver_Ice_Auto first and AlarmReceiverMoni_Ice_Auto second.
        assertEquals(".AlarmReceiver_Ice_Auto", shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getShortClassName());
        assertEquals(".AlarmReceiverMoni_Ice_Auto", shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getShortClassName());

        // Set, once confirmed, must bring an overdue watchdog (-300 s) back to 28800 s and zero
        // Alarm1CounterKey.
        prefs.edit().putInt("RestTimeSecKey", -300).putInt("Alarm1CounterKey", 2).apply();
        a.Set(null);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(28800, prefs.getInt("RestTimeSecKey", 0));
        assertEquals(0, prefs.getInt("Alarm1CounterKey", -1));

        // A second confirmed toggle turns the watchdog off.
        toggle(a);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("onOffKey", true));
    }

    @Test
    public void countdownTakesPresetsAndTypedTimesAndRefusesAWrongFormat() {
        IceAutoActivity a = open(false);
        // delay2CheckBox is expected to give a set time of 3600 s.
        choose(a, R.id.btnSetTime, R.id.delay2CheckBox);
        assertEquals(3600, prefs.getInt("setTimeKey", 0));
        // 1:30 is 1*3600 + 30*60 = 5400 s.
        countdown(a, "1:30");
        assertEquals(5400, prefs.getInt("RestTimeSecKey", 0));
        // A non-digit and a minute part of 300 are both refused, and the set time stays 5400.
        countdown(a, "1:3x");
        countdown(a, "10:300");
        assertEquals("Wrong time format", ShadowToast.getTextOfLatestToast());
        assertEquals(5400, prefs.getInt("setTimeKey", 0));
    }

    @Test
    public void modePauseAndContactDialogsSaveTheirSettings() {
        IceAutoActivity a = open(false);
        prefs.edit().putString("Ice_full_name_2Key", "Ann").putString("Ice_num_2Key", "+222").apply();
        // mode1CheckBox maps to ResetModeKey 1, and the button label follows.
        choose(a, R.id.btnMode, R.id.mode1CheckBox);
        assertEquals(1, prefs.getInt("ResetModeKey", 0));
        assertEquals("Mode: myself", ((TextView) a.findViewById(R.id.btnMode)).getText().toString());

        pick(a, R.id.btnStartPause, 23, 5);
        pick(a, R.id.btnEndPause, 6, 30);
        // Hours are stored without a leading zero and minutes with two digits: 23:05 and 6:30.
        assertEquals("23:05", prefs.getString("startPauseTimeKey", ""));
        assertEquals("6:30", prefs.getString("endPauseTimeKey", ""));

        // Only SMS, location and the third delay are ticked, so calls stay off and the delay is
        // 1800 s; the label shows name, number and (SMS, LOC, 30min).
        choose(a, R.id.btnNumber2, R.id.enable_SMSCheckBox, R.id.enable_locCheckBox, R.id.delay3CheckBox);
        assertTrue(prefs.getBoolean("Ena2SMSKey", false));
        assertTrue(prefs.getBoolean("Ena2LocKey", false));
        assertFalse(prefs.getBoolean("Ena2CallKey", true));
        assertEquals(1800, prefs.getInt("Alarm2DelayKey", 0));
        assertEquals("Ann\n+222\n(SMS, LOC, 30min)", ((TextView) a.findViewById(R.id.btnNumber2)).getText().toString());
    }

    @Test
    public void alertTextAndBatteryLimitAreSavedAndALimitOutOfRangeIsRefused() {
        IceAutoActivity a = open(false);
        EditText text = a.findViewById(R.id.alert_message);
        EditText limit = a.findViewById(R.id.bat_low);
        // Each round presses edit, fills both fields and saves.
        a.findViewById(R.id.btnSMSedit).performClick();
        text.setText("Help me");
        limit.setText("150");
        a.findViewById(R.id.btnSMSsave).performClick();
        // 150 is outside 0 to 100, so the save is refused and BatLowLimitKey stays at 3, the value
        // it had before.
        assertEquals("Battery limit must be between 0 and 100", ShadowToast.getTextOfLatestToast());
        assertEquals(3, prefs.getInt("BatLowLimitKey", 0));
        a.findViewById(R.id.btnSMSedit).performClick();
        text.setText("Help me");
        limit.setText("15");
        a.findViewById(R.id.btnSMSsave).performClick();
        // A limit of 15 is accepted together with the text.
        assertEquals("Help me", prefs.getString("messageKey", ""));
        assertEquals(15, prefs.getInt("BatLowLimitKey", 0));
    }

    /** Pairs the stand-in's button through the screen's scan. */
    static Device pair(IceAutoActivity a) {
        // Clicks the scan button and idles, then returns the last Device in the list from
        // g.L().K().
        a.findViewById(R.id.btnScanFlic2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return g.L().K().get(g.L().K().size() - 1);
    }

    /**
     * Idles after the press so the click's handling has run before the caller asserts.
     */
    static void press(Device button) {
        button.press(false, button.i(), true, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void flicButtonPairsTakesAnActionTestsAndResets() {
        IceAutoActivity a = open(false);
        Device button = pair(a);
        // Pairing turns FlicButtonOnKey on and shows a toast.
        assertTrue(prefs.getBoolean("FlicButtonOnKey", false));
        assertEquals("Flic button connected", ShadowToast.getTextOfLatestToast());

        // flic_action_call1 is stored as single-click action 4 and labelled Action: call.
        choose(a, R.id.btnActionFlic2, R.id.flic_action_call1);
        assertEquals(4, prefs.getInt("FlicButtonSingleClickKey", 0));
        assertEquals("Action: call", ((TextView) a.findViewById(R.id.flicAction)).getText().toString());

        // In test mode a press is counted, but no activity such as a call is started.
        a.findViewById(R.id.btnTestFlic2).performClick();
        press(button);
        assertEquals(1, prefs.getInt("FlicButton_click_counterKey", 0));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Reset, once confirmed, turns FlicButtonOnKey off and empties the device list.
        a.resetFlic2(null);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("FlicButtonOnKey", true));
        assertTrue(g.L().K().isEmpty());
    }

    /**
     * Counts the receivers registered for the SMS delivery report action.
     */
    private long reportReceivers() {
        return shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.intentFilter.hasAction("ICE_INFO_PLUS_SMS_DELIVERED")).count();
    }

    @Test
    public void infoDialogsTenSecondRefreshAndPermissionQuestion() {
        // With only CALL_PHONE granted the screen asks, and after confirmation the first
        // permission requested is SEND_SMS.
        IceAutoActivity a = open(true, "android.permission.CALL_PHONE");
        assertEquals("Some permissions are missing. Allow them now?", shadowOf(dialog()).getMessage().toString());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.permission.SEND_SMS", shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // With SMS and fine location granted and location sharing on for contact 1, the next
        // question requests background location.
        shadowOf(app).grantPermissions("android.permission.SEND_SMS", "android.permission.ACCESS_FINE_LOCATION");
        prefs.edit().putBoolean("Ena1LocKey", true).apply();
        a.requestPermissionsIfNeeded();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.permission.ACCESS_BACKGROUND_LOCATION", shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        // Building a second screen must leave the number of report receivers unchanged.
        long reportReceivers = reportReceivers();
        Robolectric.buildActivity(IceAutoActivity.class).setup();
        assertEquals("a second screen replaces the SMS report receiver", reportReceivers, reportReceivers());

        a.info(null);
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("The watchdog sends an SMS"));
        a.flic_info(null);
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("A Flic button"));

        // 3*3600 + 7*60 = 11220 s; after the ten-second refresh, the counter shows it as
        // hours:minutes, 3:07.
        prefs.edit().putInt("RestTimeSecKey", 3 * 3600 + 7 * 60).apply();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("3:07", ((TextView) a.findViewById(R.id.Counter)).getText().toString());
    }

    @Test
    public void flicClickActionsAndBatteryUpdates() {
        IceAutoActivity a = open(false);
        Device button = pair(a);
        // RestTimeSecKey 100 makes the reset by action 2 visible as 28800.
        prefs.edit().putInt("RestTimeSecKey", 100).apply();
        // Each raw sound gets media info with a 1000 ms duration and no preparation delay, so the
        // shadow MediaPlayer can play it.
        for (int raw : new int[]{R.raw.dog, R.raw.siren}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + raw)),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Actions 6 and 7 each appear twice: the first press starts a sound and the second stops
        // it.
        int[] actions = {1, 2, 4, 5, 6, 6, 7, 7};
        boolean sound = false;
        for (int action : actions) {
            prefs.edit().putInt("FlicButtonSingleClickKey", action).apply();
            press(button);
            switch (action) {
                case 6:
                case 7:
                    // sound = !sound flips the expectation before comparing it with
                    // flicSoundPlaying, so it alternates true, false, true, false.
                    assertEquals(sound = !sound, IceAutoActivity.flicSoundPlaying);
                    assertTrue(!sound || IceAutoActivity.mp.isPlaying());
                    // 50 % of the alarm stream's 7 steps; the music stream has 15
                    if (sound) assertEquals(3, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_ALARM));
                    break;
                case 2:
                    assertEquals(28800, prefs.getInt("RestTimeSecKey", 0));
                    assertEquals("RESET MANUAL", prefs.getString("LastActionModeKey", ""));
                    break;
                case 4:
                    // Action 4 starts a call activity to contact 1's number, and action 5 sends
                    // that number a multipart SMS on subscription 1.
                    assertEquals("tel:+111", shadowOf(app).getNextStartedActivity().getDataString());
                    break;
                case 5:
                    assertEquals("+111", shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams().getDestinationAddress());
                    break;
            }
        }
        // Every press is counted, eight in all.
        assertEquals(actions.length, prefs.getInt("FlicButton_click_counterKey", 0));

        // A battery report of 2.5 is expected to store level 8 and post notification 2461.
        button.battery(2.5f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, prefs.getInt("FlicButton_bat_levelKey", 0));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(2461));
    }
}
