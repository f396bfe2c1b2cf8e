/*
 * Keeps 30 numbered memo slots, each with a title, a body, a done flag, a notification flag and an
 * optional reminder alarm, all stored in the Ice_info_plus_V1 preferences under keys ending in the
 * slot number. The paging buttons change the current slot and store it as Memo_indexKey. refreshUi
 * then redraws the controls from that slot's stored values and rebuilds the notification through
 * Noti. Alarms go through AlarmManager with the slot number as request code, and their delay is
 * worked out from a stored HH:mm string; restoreAlarms repeats that work for each slot whose timer
 * is set. The activity can also share a picture of the title and memo fields and open the memo
 * notification channel settings, and it shows or hides a banner ad based on stored flags.
 */
package com.selredor.ice_info_plus;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Every handler reads or writes the slot in currentIndex, so onCreate must set the views and
 * preference fields before any button can act. The memo data itself lives only in preferences,
 * never in fields.
 */
public class MemoActivity extends AppCompatActivity {

    TextView pageIndicator;
    ScrollView mainScroll;
    Switch notifySwitch;
    EditText memoEdit;
    EditText titleEdit;
    Button alarmButton;
    Button doneButton;
    /**
     * Opened on the application context in onCreate; most handlers reuse this one editor and end
     * each batch of puts with apply().
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Only used to preset the time picker to the current time; the saved alarm takes the picker's
     * own values.
     */
    private int alarmHour;
    private int alarmMinute;
    /**
     * The slot on screen, 1 to 30 after paging. It reads 0 when Memo_indexKey was never stored,
     * and the page label then shows 0/30.
     */
    private int currentIndex;
    private Resources resources;
    private Context appContext;
    private AdView adView;
    /**
     * These two are looked up again on each screenShot call rather than copied from titleEdit and
     * memoEdit.
     */
    private EditText screenTitleEdit = null;
    private EditText screenMemoEdit = null;
    TextView alarmTimeText;

    /**
     * Sets the alarm again for each slot whose Memo_timer_ is nonzero and whose Memo_timer_time_
     * is not empty, because alarms set through AlarmManager are cleared on reboot. The delay runs
     * from now to the next time the clock shows the stored HH:mm, so one-time (1) and daily (2)
     * timers are both set for their next clock time.
     */
    public static void restoreAlarms(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("Ice_info_plus_V1", MODE_PRIVATE);
        Resources resources = context.getResources();
        // Slots are numbered 1 to 30; slot 0 is never scanned.
        for (int index = 1; index < 31; index++) {
            if (!prefs.getString("Memo_timer_time_" + String.valueOf(index), "").equals("")) {
                if (prefs.getInt("Memo_timer_" + String.valueOf(index), 0) != 0) {

                   String timerTime = prefs.getString("Memo_timer_time_" + String.valueOf(index), "");
                    // Formatting now as HH:mm and parsing it back drops the date and the seconds,
                    // so both times become minutes on the same reference day and can be
                    // subtracted.
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    String currentDateandTime = sdf.format(new Date());

                    Date nowTime = null;
                    Date alarmTime = null;
                    int minutes = 0;
                    long millis;
                    try {

                        sdf = new SimpleDateFormat("HH:mm");
                        nowTime = sdf.parse(currentDateandTime);
                        alarmTime = sdf.parse(timerTime);
                        millis = alarmTime.getTime() - nowTime.getTime();
                        // A negative difference means the time has already passed today, so the
                        // delay wraps past midnight. Example: now 22:30 and alarm 07:15 give 90
                        // minutes to 24:00 plus 435 minutes after 00:00, which is 525 minutes.
                        if (millis < 0) {

                            sdf = new SimpleDateFormat("HH:mm");
                            // SimpleDateFormat is lenient by default, so 24:00 parses to 00:00 of
                            // the next day, and endday minus nowTime is the time left until
                            // midnight.
                            Date endday = sdf.parse("24:00");
                            Date startday = sdf.parse("00:00");
                            long millsTillMidnight = endday
                                    .getTime() - nowTime.getTime();
                            long millsTillAlarm = alarmTime
                                    .getTime() - startday.getTime();
                            millis = (millsTillMidnight + millsTillAlarm);
                        }
                        // Whole minutes only; an alarm at the current minute gives 0 and fires at
                        // once. The current seconds were dropped, so the alarm lands at the chosen
                        // minute plus those seconds, for example 07:15:40 when set at 22:30:40.
                        minutes = (int) (millis / (1000 * 60));


                        Log.i("Time to alarm", "Mins: " + minutes);


                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // The slot number is both the request code and the MemoTimer_requestCode
                    // extra, so each slot owns one PendingIntent. FLAG_CANCEL_CURRENT replaces any
                    // earlier one for that slot instead of adding a second alarm.
                    Intent alarmIntent = new Intent(context.getApplicationContext(), AlarmMemoReceiver.class);
                    alarmIntent.putExtra("MemoTimer_requestCode", index);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), index, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // ELAPSED_REALTIME_WAKEUP counts from the boot clock and wakes the device. The
                    // delay stays below 1440 minutes, so minutes*60*1000 stays under 86,400,000
                    // and fits in an int.
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                            + minutes*60*1000, pendingIntent);

                }
            }
        }
        Log.i("NotiTools", "MemoTimers are set again after reboot");
    }


    //***************** Functions ************************************************************************************************************************************
    private void refreshUi() {


        // Redraws all controls from the stored data of the slot in Memo_indexKey, then rebuilds
        // the notification, so handlers that write slot data call this to keep the screen and the
        // notification in step. A missing DarkMode_enabledKey counts as enabled, and the
        // background then follows the system night mode; when the flag is off, the background is
        // always light.
        if (prefs.getBoolean("DarkMode_enabledKey", true)) {

            switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_YES:
                    // Night mode is active, we're using the dark theme
                    mainScroll.setBackgroundColor(getColor(R.color.colorBackgroundDarkMode));
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                    // Night mode is not active, we're using the light theme
                    mainScroll.setBackgroundColor(getColor(R.color.colorBackgroundLight));
                    break;
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    // Night mode state is unknown, we're using the light theme
                    mainScroll.setBackgroundColor(getColor(R.color.colorBackgroundLight));
                    break;

            }
        } else {
            mainScroll.setBackgroundColor(getColor(R.color.colorBackgroundLight));
        }

        // Reads the slot back from preferences rather than using currentIndex, so the paging
        // methods must store Memo_indexKey before they call this.
        currentIndex = prefs.getInt("Memo_indexKey", 0);
        pageIndicator.setText(currentIndex + "/" + String.valueOf(30));
        titleEdit.setText(prefs.getString("Memo_title_" + String.valueOf(currentIndex), ""));
        memoEdit.setText(prefs.getString("Memo_" + String.valueOf(currentIndex), ""));
        // Missing Memo_show_ and Memo_done_ keys read as true, so a slot never saved shows the
        // switch on and the done tint green.
        if (prefs.getBoolean("Memo_show_" + String.valueOf(currentIndex), true)) {
            notifySwitch.setChecked(true);
        } else {
            notifySwitch.setChecked(false);
        }

        // Memo_timer_ holds 0 for no alarm, 1 for a one-time alarm and 2 for a daily one, as
        // btnSet_alarm writes them. Any positive value colours the button green and shows the
        // stored HH:mm.
        if (prefs.getInt("Memo_timer_" + String.valueOf(currentIndex), 0) > 0) {
            alarmButton.setTextColor(getColor(R.color.colorDarkGreen));
        }else  {
            alarmButton.setTextColor(getColor(R.color.colorBlack));
        }

        if (prefs.getInt("Memo_timer_" + String.valueOf(currentIndex), 0) > 0) {
            alarmTimeText.setVisibility(View.VISIBLE);
            alarmTimeText.setText(prefs.getString("Memo_timer_time_" + String.valueOf(currentIndex), ""));
        }
        else  {
            alarmTimeText.setVisibility(View.GONE);
            alarmTimeText.setText("");
        }
        // A daily alarm gets d after its time, for example 07:15d.
        if (prefs.getInt("Memo_timer_" + String.valueOf(currentIndex), 0) == 2) {
            alarmTimeText.append("d");
        }

        if (prefs.getBoolean("Memo_done_"+ String.valueOf(currentIndex), true)) {
            doneButton.setCompoundDrawableTintList(ColorStateList.valueOf(getColor(R.color.colorDarkGreen)));
        } else {
            doneButton.setCompoundDrawableTintList(ColorStateList.valueOf(Color.BLACK));
        }

        // Runs on every refresh, so paging alone also rebuilds the notification.
        Noti.updateNotification(appContext);
    }

    /**
     * Empties the title and body of the current slot and marks it as not existing, not shown and
     * not done, then redraws from preferences. Memo_timer_time_ keeps its stored string; the
     * zeroed timer is what hides it.
     */
    public  void clearMemo() {
        prefsEditor.putString("Memo_" + String.valueOf(currentIndex), "");
        prefsEditor.putString("Memo_title_" + String.valueOf(currentIndex), "");
        prefsEditor.putBoolean("Memo_exists_" + String.valueOf(currentIndex), false);
        prefsEditor.putBoolean("Memo_show_" + String.valueOf(currentIndex), false);
        prefsEditor.putBoolean("Memo_done_" + String.valueOf(currentIndex), false);
        // A zero Memo_timer_ keeps restoreAlarms from rescheduling this slot and hides the alarm
        // time in refreshUi. A pending alarm of the slot is cancelled as btnSet_alarm does.
        prefsEditor.putInt("Memo_timer_" + String.valueOf(currentIndex), 0);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(getApplicationContext(),
                currentIndex, new Intent(getApplicationContext(), AlarmMemoReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT));
        memoEdit.setText("");
        // apply() comes before refreshUi, and its reads already see the new values because apply
        // updates the in-memory preferences at once.
        prefsEditor.apply();
        refreshUi();
        Noti.updateNotification(getApplicationContext());
    }

    /**
     * Draws each view into its own bitmap at the given size, then stacks them on a light grey
     * canvas: header at the top left, content from y = headerHeight, and a 20 pixel grey strip
     * left at the bottom. Example: a 1080×150 header and a 1080×900 content give a 1080×1070
     * result. The result is as wide as the content, so a wider header is cut off on the right.
     */
    public Bitmap captureViews(View contentView, View headerView, int contentWidth, int contentHeight, int headerWidth, int headerHeight) {

        Bitmap contentBitmap = Bitmap.createBitmap(contentWidth, contentHeight, Bitmap.Config.ARGB_8888);
        Bitmap headerBitmap = Bitmap.createBitmap(headerWidth, headerHeight, Bitmap.Config.ARGB_8888);

        Bitmap resultBitmap = Bitmap.createBitmap(contentWidth, contentHeight + headerHeight + 20, Bitmap.Config.ARGB_8888);


        Canvas contentCanvas = new Canvas(contentBitmap);
        contentView.draw(contentCanvas);

        Canvas headerCanvas = new Canvas(headerBitmap);
        headerView.draw(headerCanvas);

        Canvas resultCanvas = new Canvas(resultBitmap);
        resultCanvas.drawColor(Color.LTGRAY);
        resultCanvas.drawBitmap(headerBitmap, new Matrix(), null);
        // Placing the content at headerHeight puts it right under the header with no gap, which
        // leaves the extra 20 pixels at the bottom.
        resultCanvas.drawBitmap(contentBitmap, 0f, headerHeight, null);
        return resultBitmap;
    }

    /**
     * Toggles the done flag of the current slot. A missing key reads as true, so the first tap on
     * a never-marked slot stores false; memo_save also resets the flag to false.
     */
    public  void btnDone(View views) {
        if (!prefs.getBoolean("Memo_done_"+ String.valueOf(currentIndex), true)) {
            prefsEditor.putBoolean("Memo_done_" + String.valueOf(currentIndex), true);
        } else {
            prefsEditor.putBoolean("Memo_done_" + String.valueOf(currentIndex), false);

        }
        prefsEditor.apply();
        refreshUi();
    }

    public void btnSet_alarm(View view) {
            // When an alarm is set (Memo_timer_ nonzero), the button asks whether to delete it.
            // Otherwise it opens a 24-hour time picker preset to now and, on Save, sets the alarm
            // and stores its type and time.
            if (prefs.getInt("Memo_timer_" + String.valueOf(currentIndex), 0) != 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(MemoActivity.this);
                final Resources res = getResources();
                builder.setMessage(res.getString(R.string.Memo_delete_alarm));
                builder.setPositiveButton(res.getString(R.string.Ok),
                        new DialogInterface.OnClickListener() {

                            // Builds a PendingIntent with the same receiver class and request code
                            // used when the alarm was set, which is what AlarmManager.cancel
                            // matches on. Clearing the stored time and type as well makes
                            // restoreAlarms and refreshUi skip this slot.
                            public void onClick(DialogInterface dialog, int whichButton) {

                                alarmButton.setTextColor(getColor(R.color.colorBlack));
                                int memoIndex = currentIndex;
                                Intent alarmIntent = new Intent(getApplicationContext(), AlarmMemoReceiver.class);
                                alarmIntent.putExtra("MemoTimer_requestCode", memoIndex);
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), memoIndex, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                alarmManager.cancel(pendingIntent);
                                Toast.makeText(getApplicationContext(), res.getString(R.string.Memo_alarm_deleted), Toast.LENGTH_SHORT).show();
                                prefsEditor.putInt("Memo_timer_" + String.valueOf(currentIndex), 0);
                                prefsEditor.putString("Memo_timer_time_" + String.valueOf(currentIndex), "");
                                prefsEditor.apply();
                                Noti.updateNotification(getApplicationContext());
                                refreshUi();

                            }
                        });
                builder.setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                builder.show();

            }
            else {

                alarmButton.setTextColor(getColor(R.color.colorDarkGreen));
                // A second editor on the same preferences file; its puts are applied only in the
                // Save handler.
                SharedPreferences.Editor editor = getSharedPreferences("Ice_info_plus_V1", MODE_PRIVATE).edit();
                final Resources res = getResources();
                LayoutInflater li = LayoutInflater.from(MemoActivity.this);
                View alarmInputView = li.inflate( R.layout.memo_alarm_input, null);
                final TimePicker timePicker = alarmInputView.findViewById(R.id.timePicker);
                final Switch dailySwitch = alarmInputView.findViewById(R.id.alarm_daily);

                // The picker shows 24-hour time, matching the HH:mm strings that are stored and
                // parsed elsewhere.
                timePicker.setIs24HourView(true);
                Calendar now = Calendar.getInstance();
                alarmHour = now.get(Calendar.HOUR_OF_DAY);
                alarmMinute = now.get(Calendar.MINUTE);
                timePicker.setHour(alarmHour);
                timePicker.setMinute(alarmMinute);
                AlertDialog.Builder builder = new AlertDialog.Builder(MemoActivity.this);
                builder.setView(alarmInputView).setPositiveButton(res.getString(R.string.Save),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                int hour = timePicker.getHour();
                                int minute = timePicker.getMinute();


                                        int memoIndex = currentIndex;
                                        String alarmTime = "";
                                        String currentDateandTime = "";
                                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                                        currentDateandTime = sdf.format(new Date());

                                        Date nowTime = null;
                                        Date alarmDate = null;
                                        int totalMinutes = 0;
                                        int minutes = 0;
                                        int hours = 0;
                                        int days = 0;
                                        long millis;
                                        try {

                                                // Zero-pads both parts so the stored string is
                                                // always HH:mm; for example, 7 and 5 become 07:05,
                                                // the form restoreAlarms and refreshUi expect.
                                                String hourStr = "";
                                                String minuteStr = "";
                                                hourStr = String.valueOf(hour);
                                                if (hour < 10) {
                                                    hourStr = "0"+hourStr;
                                                }
                                                minuteStr = String.valueOf(minute);
                                                if (minute < 10) {
                                                    minuteStr = "0"+minuteStr;
                                                }
                                                alarmTime = hourStr + ":" + minuteStr;

                                            sdf = new SimpleDateFormat("HH:mm");
                                            nowTime = sdf.parse(currentDateandTime);
                                            alarmDate = sdf.parse(alarmTime);
                                            millis = alarmDate.getTime() - nowTime.getTime();
                                            // The same midnight wrap as in restoreAlarms: a time
                                            // earlier than now is taken as tomorrow's.
                                            if (millis < 0) {

                                                sdf = new SimpleDateFormat("HH:mm");
                                                Date endday = sdf.parse("24:00");
                                                Date startday = sdf.parse("00:00");
                                                long millsTillMidnight = endday
                                                        .getTime() - nowTime.getTime();
                                                long millsTillAlarm = alarmDate
                                                        .getTime() - startday.getTime();
                                                millis = (millsTillMidnight + millsTillAlarm);
                                            }
                                            // Both branches give a delay under 24 hours, at most
                                            // 1439 minutes, so days comes out 0 and hours and
                                            // minutes split the delay for the toast. Example: 525
                                            // minutes gives hours 8 and minutes 45, shown as
                                            // 08:45.
                                            totalMinutes = (int) (millis / (1000 * 60));
                                            days = (int) (millis / (1000 * 60 * 60 * 24));
                                            hours = (int) ((millis - (1000 * 60 * 60 * 24 * days)) / (1000 * 60 * 60));
                                            minutes = (int) (millis - (1000 * 60 * 60 * 24 * days) - (1000 * 60 * 60 * hours)) / (1000 * 60);

                                            Log.i("Time to alarm", "Mins: " + totalMinutes);


                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        // One PendingIntent per slot, keyed by the slot as request
                                        // code; FLAG_CANCEL_CURRENT drops any earlier one for the
                                        // same slot.
                                        Intent alarmIntent = new Intent(getApplicationContext(), AlarmMemoReceiver.class);
                                        alarmIntent.putExtra("MemoTimer_requestCode", memoIndex);
                                        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), memoIndex, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                                        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                                                        + totalMinutes * 60 * 1000, pendingIntent);

                                        String hourStr = String.valueOf(hours);
                                        String minuteStr = String.valueOf(minutes);
                                        if (hours < 10) {
                                            hourStr = "0" + hourStr;
                                        }
                                        if (minutes < 10) {
                                            minuteStr = "0" + minuteStr;
                                        }


                                        // The toast shows how long until the alarm, not the
                                        // alarm's clock time.
                                        Toast.makeText(getApplicationContext(), res.getString(R.string.Memo_remeinder_after) + " " + hourStr + ":" + minuteStr, Toast.LENGTH_SHORT).show();

                                        // 2 marks a daily alarm and 1 a one-time alarm.
                                        // restoreAlarms and the button colour only test for
                                        // nonzero, and refreshUi adds the d suffix for 2.
                                        if (dailySwitch.isChecked()) {
                                            editor.putInt("Memo_timer_" + String.valueOf(currentIndex), 2);
                                        } else {
                                            editor.putInt("Memo_timer_" + String.valueOf(currentIndex), 1);
                                        }
                                        editor.putString("Memo_timer_time_" + String.valueOf(currentIndex), alarmTime);
                                        editor.apply();
                                        refreshUi();
                                        Noti.updateNotification(getApplicationContext());


                                }


                        });
                // The Cancel handler is empty: the dialog closes and nothing is stored.
                builder.setNeutralButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
                builder.show();
            }
    }

    /**
     * Steps forward through slots 1 to 30 and wraps 30 back to 1. The slot is stored before
     * refreshUi, which reads it back from preferences. From the unset state 0, the first step
     * lands on 1.
     */
    public  void btn_next(View views) {

        currentIndex=currentIndex+1;
        if (currentIndex > 30) {
            currentIndex = 1;
        }
        prefsEditor.putInt("Memo_indexKey", currentIndex);
        prefsEditor.apply();
        refreshUi();

    }

    public  void btn_prev(View views) {

        // Steps back with wrap, so 1 goes to 30; from the unset state 0 this also gives 30.
        currentIndex=currentIndex-1;
        if (currentIndex <= 0) {
            currentIndex = 30;
        }
        prefsEditor.putInt("Memo_indexKey", currentIndex);
        prefsEditor.apply();
        refreshUi();

    }

    public  void info(View views) {

        // Shows the memo help text in an AndroidX dialog; OK only closes it.
        androidx.appcompat.app.AlertDialog.Builder infoBuilder = new androidx.appcompat.app.AlertDialog.Builder(MemoActivity.this);
        infoBuilder.setTitle(resources.getString(R.string.Memo_info));
        infoBuilder.setMessage(resources.getString(R.string.Memo_info_txt));
        infoBuilder.setPositiveButton(resources.getString(R.string.Ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        infoBuilder.show();
    }

    /**
     * Asks for confirmation and only then calls clearMemo, which also cancels the slot's alarm.
     */
    public  void memo_delete(View views) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MemoActivity.this);
        final Resources res = getResources();
        builder.setMessage(res.getString(R.string.Delete_pin));
        builder.setPositiveButton(res.getString(R.string.Ok),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        clearMemo();
                        Toast.makeText(getApplicationContext(), res.getString(R.string.Delete_ok), Toast.LENGTH_LONG).show();

                    }
                });
        builder.setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Stores the title and body of the current slot and marks the slot as existing unless both are
     * empty, in which case it is also hidden. When there is text, Memo_show_ is only switched on
     * if the switch is checked and otherwise keeps its stored value. Every save clears the done
     * flag and lowers Ads_counterKey by one.
     */
    public  void memo_save(View views) {

        prefsEditor.putString("Memo_title_" + String.valueOf(currentIndex), titleEdit.getText().toString());
        prefsEditor.apply();
        prefsEditor.putString("Memo_" + String.valueOf(currentIndex), memoEdit.getText().toString());
        // A memo with only a title, or only a body, still counts as existing.
        if (memoEdit.getText().toString().equals("") && titleEdit.getText().toString().equals("")) {
            prefsEditor.putBoolean("Memo_exists_" + String.valueOf(currentIndex), false);
            prefsEditor.putBoolean("Memo_show_" + String.valueOf(currentIndex), false);
        } else {
            prefsEditor.putBoolean("Memo_exists_" + String.valueOf(currentIndex), true);
            if (notifySwitch.isChecked()) {
                prefsEditor.putBoolean("Memo_show_" + String.valueOf(currentIndex), true);
            }
        }
        prefsEditor.putBoolean("Memo_done_"+ String.valueOf(currentIndex), false);
        prefsEditor.apply();
        Toast.makeText(getApplicationContext(), resources.getString(R.string.Save_ok), Toast.LENGTH_SHORT).show();
        Noti.updateNotification(getApplicationContext());

        boolean adsDisabled;

        if (prefs.getBoolean("Feedback_donatedKey", true)) {
            adsDisabled = true;
        } else {
            adsDisabled = false;
        }


        //Decrease ads counter
        prefsEditor.putInt("Ads_counterKey", prefs.getInt("Ads_counterKey", 0) - 1);
        prefsEditor.apply();
    }



    //***************** Base activity functions *******************************************************************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: prefs, the editor, the context and the resources are set first because
        // refreshUi and the handlers use them, and every view field must be found before the first
        // refreshUi.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memo);
        prefs = getApplicationContext().getSharedPreferences("Ice_info_plus_V1", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        appContext = getApplicationContext();
        resources = getResources();


        Drawable overflowIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu);
        Toolbar toolbar = findViewById(R.id.memo_toolbar);
        toolbar.setTitleTextColor(getColor(R.color.colorWhite));
        // The toolbar title is the string stored under NotiMode_title_14, or empty when it is
        // unset.
        toolbar.setTitle(prefs.getString("NotiMode_title_" + String.valueOf(14), ""));
        toolbar.setOverflowIcon(overflowIcon);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.icon_white_arrow);
        // refreshUi below overwrites this with the stored Memo_indexKey.
        currentIndex = 1;
        mainScroll = findViewById(R.id.main_scroll);
        pageIndicator = findViewById(R.id.memo_nr);
        notifySwitch = findViewById(R.id.notif_enable);
        memoEdit = findViewById(R.id.memo_txt);
        titleEdit = findViewById(R.id.memo_title_edit);
        alarmButton = findViewById(R.id.btnSetAlarm);
        doneButton = findViewById(R.id.btnDone);
        alarmTimeText = findViewById(R.id.memo_title_alarm);
        refreshUi();
        // Repeats what refreshUi already set; with no stored index, both give 0 and the label
        // 0/30.
        currentIndex = prefs.getInt("Memo_indexKey", 0);
        pageIndicator.setText(currentIndex + "/" + String.valueOf(30));

        //ADS
        boolean adsDisabled;
        boolean install48HoursBefore;

        // The banner loads only when Feedback_donatedKey is false or missing and
        // Ads_start_banner_hoursKey is 0 or missing.
        if (prefs.getBoolean("Feedback_donatedKey", false)) {
            adsDisabled = true;
        } else {
            adsDisabled = false;
        }
        if (prefs.getInt("Ads_start_banner_hoursKey", 0) == 0) {
            install48HoursBefore = true;
        } else {
            install48HoursBefore = false;
        }

        adView = findViewById(R.id.adView);
        if (!adsDisabled && install48HoursBefore) {
            // Initialization and the ad request start together; the completion listener does
            // nothing.
            MobileAds.initialize(MemoActivity.this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) { }
            });
            Bundle extras = new Bundle();
            // An npa extra of 1 asks AdMob for non-personalized ads.
            extras.putString("npa", "1");
            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
            adView.loadAd(adRequest);
        } else {
            // With ads off, the view is hidden and destroyed; the lifecycle methods below still
            // call pause, resume and destroy on it.
            adView.setVisibility(View.GONE);
            if (adView != null) {
                adView.destroy();
            }
        }


        // Runs on user taps and also when refreshUi sets the switch from a slot's stored value,
        // because setChecked notifies the listener when the state changes. Both branches keep
        // Memo_show_ of the current slot and Memo_notif_indexKey in step, then rebuild the
        // notification.
        notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {

                if (notifySwitch.isChecked()) {

                    boolean hasNotes = false;
                    boolean hasNotesAfterUpdate = false;

                    // A slot counts as shown when both Memo_exists_ and Memo_show_ are true.
                    // Missing keys read as true, so a never-saved slot counts too.
                    for (int index = 1; index < 31; index++) {
                        if (prefs.getBoolean("Memo_exists_" + String.valueOf(index), true)) {
                            if (prefs.getBoolean("Memo_show_" + String.valueOf(index), true)){
                                hasNotes = true;
                            }
                        }
                    }

                    // When no slot was shown before, the current slot becomes the notification's
                    // slot, as long as it exists.
                    if (!hasNotes) {
                        if (prefs.getBoolean("Memo_exists_" + String.valueOf(currentIndex), true)) {
                            prefsEditor.putInt("Memo_notif_indexKey", currentIndex);
                        }
                    }

                    // Only a slot marked as existing is stored as shown; for an empty slot, the
                    // switch stays on but nothing is written.
                    if (prefs.getBoolean("Memo_exists_" + String.valueOf(currentIndex), true)) {
                        prefsEditor.putBoolean("Memo_show_" + String.valueOf(currentIndex), true);
                    }

                    // Reads after apply see the new values, since apply updates the in-memory
                    // preferences at once.
                    prefsEditor.apply();


                    for (int index = 1; index < 31; index++) {
                        if (prefs.getBoolean("Memo_exists_" + String.valueOf(index), true)) {
                            if (prefs.getBoolean("Memo_show_" + String.valueOf(index), true)) {
                                hasNotesAfterUpdate = true;
                            }
                        }
                    }

                    Noti.updateNotification(getApplicationContext());
                } else {
                    // The current slot is hidden first, so the scan below only finds other shown
                    // slots.
                    prefsEditor.putBoolean("Memo_show_" + String.valueOf(currentIndex), false);
                    prefsEditor.apply();

                    boolean hasShownNotes = false;

                    for (int index = 1; index < 31; index++) {
                        if (prefs.getBoolean("Memo_exists_" + String.valueOf(index), true)) {
                            if (prefs.getBoolean("Memo_show_" + String.valueOf(index), true)) {
                                hasShownNotes = true;
                            }
                        }
                    }

                    // With no shown slot left, the notification index is not touched here, but the
                    // notification is still rebuilt without the hidden memo.
                    if (hasShownNotes) {
                        // The index moves only when the notification points at the slot that was
                        // just hidden.
                        int notifIndex = prefs.getInt("Memo_notif_indexKey", 0);
                        if (notifIndex == currentIndex) {
                            // Move the notification to the next memo that is shown
                            for (int tries = 0; tries < 30; tries++) {
                                // Wraps 30 to 1 and checks the other slots in order; setting tries
                                // to 30 ends the loop at the first shown slot. Since hasShownNotes
                                // holds, one of the 30 steps finds one. Example: hiding slot 5
                                // while slots 9 and 2 are shown moves the index to 9.
                                notifIndex = notifIndex + 1;
                                if (notifIndex > 30) {
                                    notifIndex = 1;
                                }
                                if (prefs.getBoolean("Memo_exists_" + String.valueOf(notifIndex), true)) {
                                    if (prefs.getBoolean("Memo_show_" + String.valueOf(notifIndex), true)) {
                                        tries = 30;
                                    }
                                }
                            }

                            prefsEditor.putInt("Memo_notif_indexKey", notifIndex);
                            prefsEditor.apply();
                        }
                    }
                    // The notification is rebuilt whether or not the index moved.
                    Noti.updateNotification(getApplicationContext());
                }

            }
        });



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates menu_a, whose item ids onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.menu_a, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item starts another activity. The two My notes entries first store 1 or 2 in
        // My_notes_numKey and then open the same MyNotesActivity.
        switch (item.getItemId()) {

            case R.id.action_main:
                startActivity(new Intent(this, MainActivity.class));
                return true;
            case R.id.action_my_notes_1:
                prefsEditor.putInt("My_notes_numKey", 1);
                prefsEditor.apply();
                startActivity(new Intent(this, MyNotesActivity.class));
                return true;
            case R.id.action_my_notes_2:
                prefsEditor.putInt("My_notes_numKey", 2);
                prefsEditor.apply();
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

    @Override
    protected void onPause() {
        // The banner is paused and resumed with the activity; onStart and onStop repeat the same
        // calls.
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        adView.resume();
        super.onResume();
        // Redraws each time the activity returns, so changes made elsewhere to the stored slot
        // show up, and lowers Ads_counterKey by one on each resume.
        refreshUi();

        //Decrease ads counter
        boolean adsDisabled;
        if (prefs.getBoolean("Feedback_donatedKey", true)) {
            adsDisabled = true;
        } else {
            adsDisabled = false;
        }

        prefsEditor.putInt("Ads_counterKey", prefs.getInt("Ads_counterKey", 0) - 1);
        prefsEditor.apply();
    }

    @Override
    protected void onStart() {
        adView.resume();
        super.onStart();
    }

    @Override
    protected void onStop() {
        adView.pause();
        super.onStop();
    }

    public void screenShot(View views) {

        // Renders the title field above the memo field at their current on-screen sizes and passes
        // the bitmap to IceInfoHelper.saveScreenshot. The sizes come from layout, and
        // Bitmap.createBitmap rejects a zero width or height.
        screenTitleEdit = findViewById(R.id.memo_title_edit);
        screenMemoEdit = findViewById(R.id.memo_txt);

        int titleHeight = screenTitleEdit.getHeight();
        int titleWidth = screenTitleEdit.getWidth();

        int memoHeight = screenMemoEdit.getHeight();
        int memoWidth = screenMemoEdit.getWidth();


        //create the bitmap from the title and memo views
        Bitmap bitmap = captureViews(screenMemoEdit,screenTitleEdit , memoWidth, memoHeight, titleWidth, titleHeight);

        Uri uri = IceInfoHelper.saveScreenshot(bitmap, getApplicationContext());
         // Sharing starts only when saving returned a Uri.
         if (uri != null) {
             IceInfoHelper.shareImage(uri, this);
         }

    }

    /**
     * On Android 8 and later, opens the system settings page of the ICEinfoMemo channel. Nothing
     * happens on older versions or when that channel has not been created yet.
     */
    public void select(View views) {

        //Open the notification channel settings, available since Android 8
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notiManag = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notiChannel;
            notiChannel = notiManag.getNotificationChannel("ICEinfoMemo");

            if (notiChannel != null) {
                Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, "ICEinfoMemo");
                startActivity(intent);
            }
        }
    }



}
