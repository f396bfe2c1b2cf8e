/*
 * Exercises the tool screens end to end under Robolectric. Buttons, dialogs, touches and
 * permission results are driven by hand, and the outcomes are read from the shared preferences,
 * the shadow notification and alarm managers, started activities and toasts. The dialog helpers
 * always act on the latest dialog shown, so each step must open its dialog before typing into it
 * or pressing a button. press() idles the main looper so that posted work finishes before the next
 * assertion. Reminder and timer tests measure alarm delays on the elapsed-realtime clock through
 * delay(). FileProvider's cached roots are cleared before and after every test, because each test
 * gets folders of its own.
 */
package com.selredor.ice_info_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;

import billing.BillingHelper;

/** The tool screens the start opens: my activity, shortcuts, memos, PIN help, notes, timer, feedback, donate. */
@RunWith(RobolectricTestRunner.class)
public class ScreensToolsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
    private final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    /** FileProvider keeps the roots of the first test's folders for good; every test has folders of its own. */
    @Before
    @After
    public void forgetFileProviderRoots() throws Exception {
        // The cache is a private static field, so it is reached by reflection and emptied through
        // its Map view.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private <T extends Activity> T open(Class<T> screen) {
        IceInfoHelper.initDefaultPreferences(context);
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static Dialog dialog() {
        // Every dialog helper goes through this method, so it acts on whichever dialog was shown
        // last.
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a dialog button (android.R.id.button1 is the positive one, 2 negative, 3 neutral). */
    private static void press(int button) {
        dialog().findViewById(button).performClick();
        // Idling after the click lets the dialog's handlers, and any work they post, finish before
        // the caller asserts.
        idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void myActivityNeedsNotificationsThenSavesClampedLimits() {
        // Notifications start off, so enabling screen time must be refused first. The two stored
        // screen times of 7200 and 3600 s must appear as 1:30 for the week.
        prefs.edit().putBoolean("Notif_enabledKey", false).putInt("ScreenTime1Key", 7200)
                .putInt("ScreenTime2Key", 3600).putBoolean("SensorStepAvail_Key", true).apply();
        MyActivityActivity a = open(MyActivityActivity.class);
        assertEquals("1:30", text(a, R.id.my_activity_week_screen_time));
        CheckBox screenTime = a.findViewById(R.id.my_activity_enable_screen_time);
        // With notifications off, the tick is undone at once and nothing is stored.
        screenTime.performClick();
        assertFalse(screenTime.isChecked());
        assertFalse(prefs.getBoolean("ScreenTimeOnKey", false));

        prefs.edit().putBoolean("Notif_enabledKey", true).apply();
        screenTime.performClick();
        assertTrue(prefs.getBoolean("ScreenTimeOnKey", false));
        // Once notifications are on, enabling screen time schedules two alarms.
        assertEquals(2, alarms.getScheduledAlarms().size());
        a.findViewById(R.id.my_activity_enable_steps).performClick();
        // Because a step sensor is reported present, enabling steps starts StepSensorService.
        assertEquals(StepSensorService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        a.findViewById(R.id.my_activity_enable_distance).performClick();
        // Distance first asks for a permission and stores nothing until the grant arrives.
        assertFalse(prefs.getBoolean("LocRequestOnKey", false));
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Robolectric does not answer permission requests, so the callback is invoked by hand with
        // the grant.
        a.onRequestPermissionsResult(1234, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(prefs.getBoolean("LocRequestOnKey", false));

        type(a, R.id.my_activity_limit_screen_time, "30");
        type(a, R.id.my_activity_limit_steps, "-5");
        a.save(null);
        // The limits are clamped on save: 30 typed for screen time is stored as 24, and -5 steps
        // as 0.
        assertEquals(24, prefs.getInt("ScreenTimeWeekMaxKey", 0));
        assertEquals(0, prefs.getInt("StepCountWeekMeanKey", -1));
    }

    @Test
    public void shortcutSlotsPickSaveAndDelete() {
        ShortcutActivity s = open(ShortcutActivity.class);
        // Slot 3 is filled by picking an app. The picker's result is fed back through
        // receiveResult, then the slot is named in the same dialog and confirmed.
        s.sc_3(null);
        dialog().findViewById(R.id.Select_app).performClick();
        Intent picker = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK_ACTIVITY, picker.getAction());
        Intent app = new Intent(context, MainActivity.class);
        shadowOf(s).receiveResult(picker, Activity.RESULT_OK, app);
        ((EditText) dialog().findViewById(R.id.Shortcut_name)).setText("Start");
        press(android.R.id.button1);
        // The chosen intent is stored as its URI string (flags 0).
        assertEquals(app.toUri(0), prefs.getString("Sc_intent_3", ""));
        assertEquals("Start", text(s, R.id.sc_title_3));
        assertNotNull(shadowOf(nm).getNotification(2456));

        s.sc_4(null);
        // Confirming with nothing picked stores an empty string, so the key is present but empty.
        press(android.R.id.button1);
        assertEquals("", prefs.getString("Sc_intent_4", null));
        s.sc_4(null);
        dialog().findViewById(R.id.Select_shortcut).performClick();
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"));
        // A shortcut result carries both the target intent and its name as extras, and the slot
        // stores both.
        shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, web).putExtra(Intent.EXTRA_SHORTCUT_NAME, "Site"));
        press(android.R.id.button1);
        assertEquals(web.toUri(0), prefs.getString("Sc_intent_4", ""));
        assertEquals("Site", prefs.getString("Sc_full_name_4", ""));
        s.sc_3(null);
        // The negative button clears slot 3's intent and its shown title.
        press(android.R.id.button2);
        assertEquals("", prefs.getString("Sc_intent_3", null));
        assertEquals("", text(s, R.id.sc_title_3));
    }

    /** Sets the shown memo's reminder through its dialog, at the clock time so many minutes from now. */
    private void remind(MemoActivity m, int minutes, boolean daily) throws InterruptedException {
        while (Calendar.getInstance().get(Calendar.SECOND) > 57) Thread.sleep(500);
        Calendar at = Calendar.getInstance();
        // A negative count gives a clock time that has already passed today.
        at.add(Calendar.MINUTE, minutes);
        m.btnSet_alarm(null);
        TimePicker picker = dialog().findViewById(R.id.timePicker);
        picker.setHour(at.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(at.get(Calendar.MINUTE));
        ((Switch) dialog().findViewById(R.id.alarm_daily)).setChecked(daily);
        press(android.R.id.button1);
    }

    /** Takes the next alarm off the schedule and gives its delay in minutes. */
    private double delay() {
        // Trigger times use the elapsed-realtime clock, so now is read from the same clock.
        // Example: a trigger 3,600,000 ms ahead gives 60.0 minutes.
        return (alarms.getNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime()) / 60_000.0;
    }

    private static void idle() {
        shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
    }

    @Test
    public void memoSavesRemindsThroughItsAlarmSharesAndDeletes() throws Exception {
        MemoActivity m = open(MemoActivity.class);
        // Moves to memo 2 first, so every key checked below ends in _2.
        m.btn_next(null);
        type(m, R.id.memo_title_edit, "Milk");
        type(m, R.id.memo_txt, "2 litres");
        m.memo_save(null);
        assertTrue(prefs.getBoolean("Memo_exists_2", false));
        m.btnDone(null);
        assertTrue(prefs.getBoolean("Memo_done_2", false));

        remind(m, 30, false);
        // A one-time reminder stores 1, and firing it resets the value to 0.
        assertEquals(1, prefs.getInt("Memo_timer_2", 0));
        alarms.getNextScheduledAlarm().operation.send();
        idle();
        assertEquals(" Memo 2: Milk", shadowOf(shadowOf(nm).getNotification(2459)).getContentTitle());
        assertEquals(0, prefs.getInt("Memo_timer_2", -1));
        // The reminder sets notification mode 14, the same value checked in the notification
        // receiver test.
        assertEquals(14, prefs.getInt("NotiModeKey", 0));

        remind(m, 30, false);
        // Opening the dialog again right after setting a reminder, and confirming it, must leave
        // no alarm scheduled.
        m.btnSet_alarm(null);
        press(android.R.id.button1);
        assertEquals(0, alarms.getScheduledAlarms().size());

        m.screenShot(null);
        Intent share = shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The screenshot goes out through a chooser whose inner intent streams screenShot.png by
        // its FileProvider URI.
        assertEquals("content://com.selredor.ice_info_plus.provider/images/screenShot.png",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        ((Switch) m.findViewById(R.id.notif_enable)).setChecked(false);
        assertFalse(prefs.getBoolean("Memo_show_2", true));
        // A reminder is set again so the check after the delete shows that it was cancelled.
        remind(m, 30, false);
        m.memo_delete(null);
        press(android.R.id.button1);
        assertEquals("", prefs.getString("Memo_title_2", null));
        assertEquals("the deleted memo's reminder is cancelled", 0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void memoReminderComesAtTheNextSuchTimeAndADailyOneReturnsADayLater() throws Exception {
        MemoActivity m = open(MemoActivity.class);
        remind(m, 60, false);
        // The tolerance is one minute, because the picker works in whole minutes.
        assertEquals(60, delay(), 1);
        m.btn_next(null);
        remind(m, -60, false);
        // A time 60 minutes ago cannot come again today, so the reminder falls tomorrow: 24 × 60 −
        // 60 = 1380 minutes.
        assertEquals(23 * 60, delay(), 1);
        m.btn_next(null);
        remind(m, 0, true);
        // For a daily reminder, the alarm title reads "d" from index 5 on.
        assertEquals("d", text(m, R.id.memo_title_alarm).substring(5));
        // peek leaves the alarm on the schedule, so delay() can still read it and find it due now.
        alarms.peekNextScheduledAlarm().operation.send();
        assertEquals(0, delay(), 0.1);
        idle();
        // After idling, the daily reminder has been armed again one day later, within 2 minutes.
        assertEquals(24 * 60, delay(), 2);
        assertEquals(2, prefs.getInt("Memo_timer_3", 0));
    }

    private static void tap(Activity a, int id) {
        // A bare ACTION_UP at (0,0) is the event the PIN cells respond to in these tests.
        a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void pinHelpEditsMarksFillsSavesWithHardCopySharesAndDeletes() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Saving a hard copy needs the storage permission and mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PinHelpActivity p = open(PinHelpActivity.class);
        View hardCopy = p.findViewById(R.id.hardcopy_enable);
        // A down and up pair inside the view switches hard copy on through touch rather than
        // through a click.
        hardCopy.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        hardCopy.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        assertTrue(prefs.getBoolean("Enable_hardcopyKey", false));
        type(p, R.id.A1, "7");
        p.pin_fill_1(null);
        // Filling puts a single digit into the last cell of the grid.
        assertTrue(text(p, R.id.D12).matches("[0-9]"));
        tap(p, R.id.A2);
        // Two taps on a filled cell clear it, and pin_fill_2 then refills it with one character.
        tap(p, R.id.A2);
        assertEquals("", text(p, R.id.A2));
        p.pin_fill_2(null);
        assertEquals(1, text(p, R.id.A2).length());
        p.btn_ShowPW(null);
        tap(p, R.id.A1);
        tap(p, R.id.A1);
        // With the password shown, each tap on A1 appends its 7, giving "77".
        assertEquals("77", text(p, R.id.password));

        p.pin_save(null);
        // The stored code begins with the first two cells' characters.
        assertTrue(prefs.getString("Pin_code_1", "").startsWith("7" + text(p, R.id.A2)));
        // With hard copy on, saving also writes Pin_help_01.png into the app's documents folder.
        assertTrue(new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Pin_help_01.png").exists());
        ((Switch) p.findViewById(R.id.notif_enable)).setChecked(true);
        assertTrue(prefs.getBoolean("Pin_code_show_1", false));
        assertNotNull(shadowOf(nm).getNotification(2456));
        p.screenShot(null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(p).getNextStartedActivity().getAction());
        p.pin_delete(null);
        press(android.R.id.button1);
        assertEquals("", text(p, R.id.A1));
        assertFalse(prefs.getBoolean("Pin_code_exists_1", true));
    }

    @Test
    public void pinGridComesBackCellByCellAfterPaging() {
        PinHelpActivity p = open(PinHelpActivity.class);
        type(p, R.id.A1, "12");
        // A cell keeps only one character, so typing "12" leaves "1".
        assertEquals("1", text(p, R.id.A1));
        type(p, R.id.B2, "x");
        type(p, R.id.D12, "#");
        p.pin_save(null);
        p.btn_next(null);
        // The counter reads page 2 of 30, and the new page starts empty.
        assertEquals("2/30", text(p, R.id.pin_nr));
        assertEquals("", text(p, R.id.B2));
        p.btn_prev(null);
        // Paging back restores each saved cell, including a letter and a symbol.
        assertEquals("1", text(p, R.id.A1));
        assertEquals("x", text(p, R.id.B2));
        assertEquals("#", text(p, R.id.D12));
    }

    private static void enterPin(String digits) {
        int[] boxes = {R.id.A, R.id.B, R.id.C, R.id.D};
        // Sets one digit per box, and no button is pressed; the dialog must react once the fourth
        // box is filled.
        for (int i = 0; i < 4; i++) ((EditText) dialog().findViewById(boxes[i])).setText(digits.substring(i, i + 1));
    }

    @Test
    public void myNotesPinLocksUnlocksAndWrongTriesOfferDelete() {
        prefs.edit().putInt("My_notes_numKey", 2).apply();
        MyNotesActivity n = open(MyNotesActivity.class);
        type(n, R.id.my_text, "safe");
        n.save(null);
        n.pin(null);
        enterPin("4321");
        // The PIN is stored as an int, so 4321 reads back as that number.
        assertEquals(4321, prefs.getInt("My_notes2_pinKey", 0));
        type(n, R.id.my_text, "safe 1234");
        n.save(null);
        assertEquals("safe 1234", prefs.getString("My_notes2Key", ""));

        // A fresh instance opens locked: the text hides the note, and FLAG_SECURE keeps the window
        // out of screenshots.
        n = Robolectric.buildActivity(MyNotesActivity.class).setup().get();
        assertEquals("Enter the PIN", text(n, R.id.my_text));
        assertTrue((n.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        n.pin(null);
        enterPin("1111");
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        enterPin("4321");
        assertEquals("safe 1234", text(n, R.id.my_text));
        n.pin(null);
        enterPin("0000");
        // Entering 0000 while unlocked clears the PIN to 0; the next dialog sets 4321 again for
        // the lockout case.
        assertEquals(0, prefs.getInt("My_notes2_pinKey", -1));
        n.pin(null);
        enterPin("4321");

        n = Robolectric.buildActivity(MyNotesActivity.class).setup().get();
        n.pin(null);
        // Four wrong entries in a row make the delete button visible, and deleting clears both the
        // note and the PIN.
        for (int i = 0; i < 4; i++) enterPin("0001");
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.deletePin).getVisibility());
        dialog().findViewById(R.id.deletePin).performClick();
        assertEquals("", prefs.getString("My_notes2Key", null));
        assertEquals(0, prefs.getInt("My_notes2_pinKey", -1));
    }

    @Test
    public void timerSavesRearmsAfterBootAndOpensItsChannel() throws Exception {
        TimerActivity t = open(TimerActivity.class);
        t.save(null);
        assertNotNull(shadowOf(nm).getNotification(2456));
        t.select(null);
        // Before the timer has fired, select starts no activity.
        assertEquals(null, shadowOf(t).getNextStartedActivity());

        prefs.edit().putBoolean("Timer_activeKey", true).putBoolean("Timer_counts_downKey", true)
                .putLong("Timer_count_down_start_timeKey", System.currentTimeMillis() - 60_000)
                .putLong("Timer_count_down_set_timeKey", 600_000).apply();
        TimerActivity.rescheduleTimer(context);
        // Taken with peek before delay() removes the alarm, so it can still be sent afterwards.
        PendingIntent timeUp = alarms.peekNextScheduledAlarm().operation;
        assertEquals(9, delay(), 0.1);
        timeUp.send();
        idle();
        assertEquals("Time is up", shadowOf(shadowOf(nm).getNotification(2458)).getContentTitle());
        t.select(null);
        // Once the time-up notification exists, select opens the settings of the ICEinfoTimer
        // channel.
        assertEquals("ICEinfoTimer", shadowOf(t).getNextStartedActivity().getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void feedbackOpensDonateRatesAndWritesAnEmail() {
        FeedbackActivity f = open(FeedbackActivity.class);
        assertEquals("Version: 1.0", text(f, R.id.versioLine2));
        f.findViewById(R.id.btnDonate).performClick();
        assertEquals(DonateActivity.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
        f.findViewById(R.id.btnRateThisApp).performClick();
        // Rating sets the rated flag and opens the market details page for the app's package.
        assertTrue(prefs.getBoolean("Feedback_ratedKey", false));
        assertEquals("market://details?id=com.selredor.ice_info_plus", shadowOf(f).getNextStartedActivity().getDataString());
        f.findViewById(R.id.btnFeedBack).performClick();
        press(android.R.id.button1);
        Intent mail = shadowOf(f).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        // Confirming the feedback dialog starts a mail chooser and finishes the screen.
        assertTrue(f.isFinishing());
    }

    @Test
    public void donationIsRefusedUnpaidAndRecordedOnlyWhenPaid() {
        DonateActivity d = open(DonateActivity.class);
        // Idles once so that work the screen posted while opening runs before the first click.
        idle();
        d.findViewById(R.id.btnDonate1).performClick();
        d.findViewById(R.id.btnDonate2).performClick();
        // Clicking the second donation while the first is still pending is refused with the shown
        // toast.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Another async operation in progress"));
        idle();
        // Without a granted purchase, the donated flag stays false.
        assertFalse(prefs.getBoolean("Feedback_donatedKey", true));

        // Grants the next purchase, so only this paid donation sets the donated flag.
        BillingHelper.grantNextPurchase();
        d.findViewById(R.id.btnDonate3).performClick();
        idle();
        assertTrue(prefs.getBoolean("Feedback_donatedKey", false));
    }
}
