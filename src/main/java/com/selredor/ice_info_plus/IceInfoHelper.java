/*
 * Static helpers for the app's notifications, feedback dialogs, stored settings, sensor detection
 * and screenshot sharing, all working on one private SharedPreferences file, Ice_info_plus_V1.
 * initDefaultPreferences seeds each key only when it is missing, and the other helpers read those
 * keys with their own fallback values, so a key's name and type must match between writers and
 * readers. updateRestTimeAfterAction and showRestNotification both work on RestTimeSecKey, and the
 * former formats its record with formatSecondsAsTime. Each notification helper creates its channel
 * on first use and posts under its own fixed id. saveScreenshot produces the content URI that
 * shareImage hands to other apps, and clearCache can remove that file again.
 */
package com.selredor.ice_info_plus;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/*
Class with some global helper functions
 */


public final class IceInfoHelper {


    /**
     * Posts the high-priority rest notification under id 2460, titled with the app label and the
     * remaining time from RestTimeSecKey, with text as the body. purpose picks both the body style
     * and the one action button: 1, 2 and 3 add an action whose broadcast carries 101, 102 or 103
     * to Notification_Receiver, and 3 also uses an expandable big-text body. Any other value posts
     * only the body text and the tap-to-open intent.
     */
    static void showRestNotification(Context context, String text, int purpose) {
        // Rest time reached, inform user

        // load preferences
        Resources res = context.getResources();
        // All helpers here share this preferences file in MODE_PRIVATE. A
        // different name would start from empty settings.
        SharedPreferences pre = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        String title = res.getString(R.string.AppLabel);


        // sub holds the sign placed before the hours; it stays empty only for a positive remaining
        // time.
        String sub = "";
        // RestTimeSecKey is a signed count of seconds; a negative value means the rest time has
        // been passed, and its magnitude is shown after a minus. A missing key reads as 0, which
        // falls into the else branch and so shows -0:00.
        int rest = pre.getInt("RestTimeSecKey", 0);
        int hours = 0;
        int min = 0;
        // Example: rest = 5430 gives hours = 1 and min = (5430 - 3600) / 60 = 30, shown as 1:30.
        // rest = -90 gives hours = 0, min = 1 and sub = "-", shown as -0:01. Leftover seconds
        // below a full minute are dropped by integer division.
        if (rest > 0) {
            hours = rest / 3600;
            min = (rest - hours * 3600) / 60;
        } else {
            hours =  (-1 * rest) / 3600;
            min = (-1 * rest - hours * 3600) / 60;
            sub = "-";
        }
        String hour_string = String.valueOf(hours);
        String min_string = String.valueOf(min);
        // Minutes are padded to two digits so one hour five minutes reads 1:05, not 1:5; hours are
        // never padded.
        if(min < 10)
            min_string = "0" + min_string;
        // No space is inserted between the Notif_time_rest text and the sign or hours, so any
        // spacing there has to come from the string resource.
        title = title + ":  " + res.getString(R.string.Notif_time_rest) + sub + hour_string + ":" + min_string;


        // create channel for notifications if API level >= 26
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id is fixed. Once a channel with this id exists the creation block below is
        // skipped, so its name, importance, vibration and lock-screen visibility are applied only
        // when it is first created on a device.
        String channelId = "ICEinfoICEauto";
        CharSequence channelName = res.getString(R.string.AppLabel) + " " +
                res.getString(R.string.Noti_mode_ice_auto);
        // Notification channels exist only from API 26; on older versions the builder's priority
        // and visibility settings below take their place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mNotificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(
                        channelId,
                        channelName,
                        NotificationManager.IMPORTANCE_HIGH);
                // Configure the notification channel
                channel.enableVibration(true);
                // Public lock-screen visibility shows the full title and text while the device is
                // locked.
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mNotificationManager.createNotificationChannel(channel);
            }
        }

        // Open App pending intent
        Intent openAppIntent = new Intent(context, IceAutoActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an IceAutoActivity already in the task to the front,
        // finishing the activities above it, and delivers the intent to that instance instead of
        // starting a second one.
        openAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent on every call and
        // refreshes its intent rather than creating a new one.
        PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, 0, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // build notification
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setSortKey("A")
                        .setSmallIcon(R.drawable.ic_ice_invert)
                        .setContentTitle(title)
                        .setContentIntent(openAppPendingIntent);
        // Purpose 3 can carry longer text, so the big-text style lets the user expand it; the
        // other purposes show a single collapsed line.
        if (purpose == 3) {
            final NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
            notificationStyle.bigText(text);
            mBuilder.setStyle(notificationStyle);
        } else {
            mBuilder.setContentText(text);
        }

        // add broadcast receiver action for notification
        Intent broadcastIntent = new Intent(context.getApplicationContext(), Notification_Receiver.class);
        // The integer under ICE_info_plus_notification_receiver_key is the only thing that differs
        // between the three action intents, and it is chosen by the same purpose test as the
        // button label below.
        if(purpose == 1) {
            broadcastIntent.putExtra("ICE_info_plus_notification_receiver_key", 101);
        } else if(purpose == 2) {
            broadcastIntent.putExtra("ICE_info_plus_notification_receiver_key", 102);
        } else if(purpose == 3) {
            broadcastIntent.putExtra("ICE_info_plus_notification_receiver_key", 103);
        }
        // Request code 1 keeps this pending intent apart from the open-app one. Extras take no
        // part in matching pending intents, so every purpose shares this slot and
        // FLAG_UPDATE_CURRENT writes the latest key value into it.
        PendingIntent broadcastPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 1, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The button label matches the extra set above for the same purpose. Purposes other than 1
        // to 3 get no action button, so the pending intent built above is not attached.
        if(purpose == 1) {
            mBuilder.addAction(R.drawable.ic_text_ice, res.getString(R.string.Notif_reset_timer), broadcastPendingIntent);
        } else if(purpose == 2) {
            mBuilder.addAction(R.drawable.ic_text_ice, res.getString(R.string.Notif_disable_bat_low_sms), broadcastPendingIntent);
        } else if(purpose == 3) {
            mBuilder.addAction(R.drawable.ic_text_ice, res.getString(R.string.Open_app_info), broadcastPendingIntent);
        }

        // only show notification if the user enabled it
        if (pre.getBoolean("Notif_enabledKey", true)) {
            // Id 2460 is fixed, so a new rest notification replaces the earlier one instead of
            // stacking; the Flic and screen-time helpers post under 2461 and 2462 and so never
            // replace this one.
            mNotificationManager.notify(2460, mBuilder.build());
        }
    }


    /**
     * Shows a three-button dialog asking the user to donate. Yes opens DonateActivity without
     * storing anything, Never again stores Feedback_donatedKey as true, and Not now sets
     * Feedback_donate_hoursKey back to its initial value. context has to be able to host a dialog,
     * which an activity context can.
     */
    static void showDonateDialog(final Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // One editor is created up front and captured by the click listeners, so each button
        // writes only its own change when pressed; if the dialog is closed with Back or an outside
        // touch, no listener runs and nothing is written.
        final SharedPreferences.Editor editor = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE).edit();

        Resources res = context.getResources();
        builder.setTitle(res.getString(R.string.Ask_donating));
        builder.setPositiveButton(res.getString(R.string.Yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent donateIntent = new Intent(context, DonateActivity.class);
                context.startActivity(donateIntent);
            }
        });
        builder.setNeutralButton(res.getString(R.string.Ask_never_again), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                editor.putBoolean("Feedback_donatedKey", true);
                editor.apply();
                dialog.cancel();
            }
        });
        builder.setNegativeButton(res.getString(R.string.Ask_not_now), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // 504 hours is 21 * 24, the same value initDefaultPreferences seeds for
                // Feedback_donate_hoursKey.
                editor.putInt("Feedback_donate_hoursKey", 504);   // wait 3 more weeks
                editor.apply();
                dialog.cancel();
            }
        });

        // show builds and displays the dialog in one step and returns at once; every effect of
        // this method happens later, inside the button listeners.
        builder.show();
    }


    /**
     * Asks the user to rate the app. Yes and Never again both store Feedback_ratedKey as true, and
     * Yes also opens the store page. Not now sets Feedback_rate_hoursKey to 336, which is 14 * 24,
     * the initial value initDefaultPreferences seeds for that key.
     */
    static void showRatingDialog(final Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final SharedPreferences.Editor editor = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE).edit();

        Resources res = context.getResources();
        builder.setTitle(res.getString(R.string.Ask_rating));
        builder.setPositiveButton(res.getString(R.string.Yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The flag is stored before leaving for the store page, so it is recorded whether
                // or not a store activity starts.
                editor.putBoolean("Feedback_ratedKey", true);
                editor.apply();
                // Goto the Google Play market to rate, fall back to the web page if no market app exists
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // A market URI is handled only when a store app is installed; otherwise
                // startActivity throws ActivityNotFoundException and the same package is opened
                // through the web address instead.
                try {
                    context.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                }
            }
        });
        builder.setNeutralButton(res.getString(R.string.Ask_never_again), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                editor.putBoolean("Feedback_ratedKey", true);
                editor.apply();
                dialog.cancel();
            }
        });
        builder.setNegativeButton(res.getString(R.string.Ask_not_now), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                editor.putInt("Feedback_rate_hoursKey", 336);   // wait 2 more weeks
                editor.apply();
                dialog.cancel();
            }
        });

        // As in the donate dialog, the builder is shown directly and all changes happen in the
        // listeners.
        builder.show();
    }


    // update rest timer after ice action
    static void updateRestTimeAfterAction(Context context){

        // load preferences and create editor for saving
        SharedPreferences pre = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        // Does its work only when LastActionModeKey holds a non-empty value and clears that key at
        // the end, so a second call without a new action changes nothing. The remaining time is
        // read before it is reset, so the minimum record reflects the time left when the action
        // happened.
        SharedPreferences.Editor editor = pre.edit();
        Resources res = context.getResources();

        // Read before RestTimeSecKey is overwritten below; this is the value compared with the
        // stored minimum.
        int rest = pre.getInt("RestTimeSecKey", 0);

        // only valid if last action is not empty
        Log.d("Sub.checkMotion", "LastActionMode=" + pre.getString("LastActionModeKey", ""));
        // Compared with the empty string, which is also the fallback for a missing key, so a
        // missing key counts as no pending action.
        if (!pre.getString("LastActionModeKey", "").equals("")) {
            // set timestamp for statistics
            SimpleDateFormat format = new SimpleDateFormat("d.MM.yyy, HH:mm");
            Calendar calendar = Calendar.getInstance();
            String time = format.format(calendar.getTime());

            // only update statistics if this time is lower than before and
            // if the time is positive; if it is negative the difference will be
            // meaningless
            if ((rest < pre.getInt("MinRestTimeSecKey", 0)) && (rest >= 0)){

                // Example: with MinRestTimeSecKey at its seeded 28800 and rest = 3600, the minimum
                // becomes 3600 and Status_5Key becomes the Smallest_time_rest text, then 1:00, a
                // comma and the timestamp. A negative rest never counts, and while sport mode is
                // on no record is kept.
                if(!pre.getBoolean("SportModeKey", false)) {
                    editor.putInt("MinRestTimeSecKey", rest);   // set new smallest value
                    editor.putString("Status_5Key", res.getString(R.string.Smallest_time_rest) +
                            IceInfoHelper.formatSecondsAsTime(rest) +
                            " , " + time);
                }
            }

            // update rest timer after action, use the sport mode time if sport mode is on
            if(!pre.getBoolean("SportModeKey", true)) {
                // Outside sport mode the timer restarts from setTimeKey, seeded at 28800 seconds
                // (8:00); in sport mode from SportModeSetTimeKey. A missing key reads as 0 and
                // would set the remaining time to zero. The two SportModeKey reads use different
                // fallbacks, false above and true here, which only matters before
                // initDefaultPreferences has seeded the key.
                editor.putInt("RestTimeSecKey", pre.getInt("setTimeKey", 0));
            } else {
                editor.putInt("RestTimeSecKey", pre.getInt("SportModeSetTimeKey", 0));
            }

            // set last action back to default
            editor.putString("LastActionModeKey", "");
            // apply writes asynchronously; the new minimum, status line, reset timer and cleared
            // LastActionModeKey all land in the same commit.
            editor.apply();
        }
    }


    // check if given current time is in time range of given start and end time
    // return boolean
    static boolean isInTimeRange(String startTime, String endTime) {

        // actual time
        Calendar c = Calendar.getInstance();
        // Times are encoded as hour * 100 + minute, so 17:05 becomes 1705; since minutes stay
        // below 60 this keeps clock order under plain integer comparison.
        int actHour = c.get(Calendar.HOUR_OF_DAY);
        int actMin = c.get(Calendar.MINUTE);
        int actTime = 100 * actHour + actMin;

        // start time
        String startTime_array[] = startTime.split(":");
        // Both arguments must have the form H:MM with integer parts on either side of a colon;
        // spaces around the parts are trimmed, but a missing colon or a non-numeric part throws
        // instead of returning false.
        int start_hour = Integer.parseInt(startTime_array[0].trim());
        int start_min = Integer.parseInt(startTime_array[1].trim());
        int start_time = start_hour*100 + start_min;


        // stop time
        String endTime_array[] = endTime.split(":");
        int end_hour = Integer.parseInt(endTime_array[0].trim());
        int end_min = Integer.parseInt(endTime_array[1].trim());
        int end_time = end_hour*100 + end_min;

        // return true if we are in time range (start time 17:00 and end time 19:11) for example
        // or if we are in time range (start time 22:10 and end time 03:30))
        if(end_time > start_time) {
            // Range within one day: both bounds are exclusive, so with 17:00 to 19:11 the result
            // is false at exactly 17:00 and at 19:11 and true at 18:30.
            return (actTime > start_time && actTime < end_time);
        } else {
            // Range crossing midnight: with the seeded pause 22:22 to 08:08, end 808 is below
            // start 2222, so 23:00 (2300) and 07:00 (700) are inside and 12:00 is not. Equal start
            // and end also land here and give true at every minute except that one.
            return (actTime > start_time || actTime < end_time);
        }
    }


    // initialize value settings or only set them to given value if they do not exist
    // in shared preferences
    static void initDefaultPreferences(Context context) {

        // Seeds every key with a default but only where the file does not yet contain it, so
        // values the user has set survive and the method can run on every start. All puts go to
        // one editor and are written by the single apply at the end. Each key is put with one
        // type, and SharedPreferences getters throw ClassCastException when a key is read with
        // another type, so readers must use the same type as here.
        SharedPreferences pre = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        Resources res = context.getResources();

        // Terms of use
        if (!pre.contains("TermsAgreedKey")) {
            // A fresh install starts with the terms not agreed.
            editor.putBoolean("TermsAgreedKey", false);
        }

        // Alarm counter

        if (!pre.contains("Alarm_slow_counterKey")) {
            editor.putLong("Alarm_slow_counterKey", 0);
        }
        if (!pre.contains("Alarm_slow_counter_timeKey")) {
            editor.putString("Alarm_slow_counter_timeKey", "");
        }
        if (!pre.contains("Alarm_fast_counterKey")) {
            editor.putLong("Alarm_fast_counterKey", 0);
        }
        if (!pre.contains("Alarm_fast_counter_prevKey")) {
            editor.putLong("Alarm_fast_counter_prevKey", 0);
        }
        if (!pre.contains("Alarm_fast_counter_timeKey")) {
            editor.putString("Alarm_fast_counter_timeKey", "");
        }

        if (!pre.contains("NotiModeKey")) {
            // NotiModeKey starts at 1, and the loop below leaves Noti_mode_enable_1 as the only
            // enabled mode on a fresh file.
            editor.putInt("NotiModeKey", 1);
        }

        // Indices 1 to 20 (i < 21) each get an enable flag and a title.
        for (int i = 1;   i < 21;   i++) {
            if (!pre.contains("Noti_mode_enable_" + String.valueOf(i))) {
                editor.putBoolean("Noti_mode_enable_" + String.valueOf(i), false);
                // On a fresh file mode 1 is put twice, first false and then true; the editor keeps
                // the last put for a key, so mode 1 starts enabled and modes 2 to 20 disabled.
                if (i == 1)
                    editor.putBoolean("Noti_mode_enable_1", true);  // init with that value
            }

            if (!pre.contains("NotiMode_title_" + String.valueOf(i))) {
                // Every missing title is first put as empty and then, for 1, 3, 5, 6, 8, 10, 12,
                // 14, 16, 18 and 20, replaced by its string resource; the remaining indices keep
                // the empty title.
                editor.putString("NotiMode_title_" + String.valueOf(i), "");  // init with default values

                switch (i) {
                    case 1: editor.putString("NotiMode_title_" + String.valueOf(i), res.getString(R.string.Noti_mode_1));
                        break;
                    case 3: editor.putString("NotiMode_title_" + String.valueOf(i), res.getString(R.string.Noti_mode_3));
                        break;
                    case 5: editor.putString("NotiMode_title_" + String.valueOf(i), res.getString(R.string.Noti_mode_5));
                        break;
                    case 6: editor.putString("NotiMode_title_" + String.valueOf(i), res.getString(R.string.Noti_mode_6));
                        break;
                    case 8: editor.putString("NotiMode_title_" + String.valueOf(i), res.getString(R.string.Noti_mode_8));
                        break;
                    case 10: editor.putString("NotiMode_title_" + String.valueOf(i), res.getString(R.string.Noti_mode_10));
                        break;
                    case 12: editor.putString("NotiMode_title_" + String.valueOf(i), res.getString(R.string.Noti_mode_12));
                        break;
                    case 14: editor.putString("NotiMode_title_" + String.valueOf(i), res.getString(R.string.Noti_mode_14));
                        break;
                    case 16: editor.putString("NotiMode_title_" + String.valueOf(i), res.getString(R.string.Noti_mode_16));
                        break;
                    case 18: editor.putString("NotiMode_title_" + String.valueOf(i), res.getString(R.string.Noti_mode_18));
                        break;
                    case 20: editor.putString("NotiMode_title_" + String.valueOf(i), res.getString(R.string.Noti_mode_20));
                        break;
                }
            }
        }


        if (!pre.contains("Ice_text1Key")) {
            // Defaults taken from string resources are written once, in the language active on
            // that first run; later language changes do not update values already stored.
            editor.putString("Ice_text1Key", res.getString(R.string.Ice_profile));
        }
        if (!pre.contains("Ice_text2Key")) {
            editor.putString("Ice_text2Key", res.getString(R.string.Ice_more_info));
        }

        if (!pre.contains("Qd_phone_lockedKey")) {
            editor.putBoolean("Qd_phone_lockedKey", false);
        }

        // Five numbered slots, 1 to 5, each get a name, full name and number as empty strings and
        // a long id of 0 below.
        if (!pre.contains("Qd_name_1Key")) {
            editor.putString("Qd_name_1Key", "");
        }
        if (!pre.contains("Qd_name_2Key")) {
            editor.putString("Qd_name_2Key", "");
        }
        if (!pre.contains("Qd_name_3Key")) {
            editor.putString("Qd_name_3Key", "");
        }
        if (!pre.contains("Qd_name_4Key")) {
            editor.putString("Qd_name_4Key", "");
        }
        if (!pre.contains("Qd_name_5Key")) {
            editor.putString("Qd_name_5Key", "");
        }

        if (!pre.contains("Qd_full_name_1Key")) {
            editor.putString("Qd_full_name_1Key", "");
        }
        if (!pre.contains("Qd_full_name_2Key")) {
            editor.putString("Qd_full_name_2Key", "");
        }
        if (!pre.contains("Qd_full_name_3Key")) {
            editor.putString("Qd_full_name_3Key", "");
        }
        if (!pre.contains("Qd_full_name_4Key")) {
            editor.putString("Qd_full_name_4Key", "");
        }
        if (!pre.contains("Qd_full_name_5Key")) {
            editor.putString("Qd_full_name_5Key", "");
        }

        if (!pre.contains("Qd_num_1Key")) {
            editor.putString("Qd_num_1Key", "");
        }
        if (!pre.contains("Qd_num_2Key")) {
            editor.putString("Qd_num_2Key", "");
        }
        if (!pre.contains("Qd_num_3Key")) {
            editor.putString("Qd_num_3Key", "");
        }
        if (!pre.contains("Qd_num_4Key")) {
            editor.putString("Qd_num_4Key", "");
        }
        if (!pre.contains("Qd_num_5Key")) {
            editor.putString("Qd_num_5Key", "");
        }

        if (!pre.contains("Qd_whatsapp_Id_1Key")) {
            editor.putLong("Qd_whatsapp_Id_1Key", 0);
        }
        if (!pre.contains("Qd_whatsapp_Id_2Key")) {
            editor.putLong("Qd_whatsapp_Id_2Key", 0);
        }
        if (!pre.contains("Qd_whatsapp_Id_3Key")) {
            editor.putLong("Qd_whatsapp_Id_3Key", 0);
        }
        if (!pre.contains("Qd_whatsapp_Id_4Key")) {
            editor.putLong("Qd_whatsapp_Id_4Key", 0);
        }
        if (!pre.contains("Qd_whatsapp_Id_5Key")) {
            editor.putLong("Qd_whatsapp_Id_5Key", 0);
        }


        // my memo

        if (!pre.contains("Memo_indexKey")) {
            // The index keys start at 1, while the slot loop below numbers memos from 1 to 30.
            editor.putInt("Memo_indexKey", 1);
        }
        if (!pre.contains("Memo_notif_indexKey")) {
            editor.putInt("Memo_notif_indexKey", 1);
        }
        if (!pre.contains("Memo_modeKey")) {
            editor.putInt("Memo_modeKey", 0);
        }
        if (!pre.contains("Memo_overview_indexKey")) {
            editor.putInt("Memo_overview_indexKey", 1);
        }

        // Thirty memo slots, numbered 1 to 30 (i < 31), each get text, title, three flags, an int
        // timer and a timer string.
        for (int i = 1; i < 31; i++) {
            if (!pre.contains("Memo_" + String.valueOf(i))) {
                editor.putString("Memo_" + String.valueOf(i), "");
            }
            if (!pre.contains("Memo_title_" + String.valueOf(i))) {
                editor.putString("Memo_title_" + String.valueOf(i), "");
            }
            if (!pre.contains("Memo_exists_" + String.valueOf(i))) {
                editor.putBoolean("Memo_exists_" + String.valueOf(i), false);
            }
            if (!pre.contains("Memo_show_" + String.valueOf(i))) {
                editor.putBoolean("Memo_show_" + String.valueOf(i), false);
            }
            if (!pre.contains("Memo_done_" + String.valueOf(i))) {
                editor.putBoolean("Memo_done_" + String.valueOf(i), false);
            }
            if (!pre.contains("Memo_timer_" + String.valueOf(i))) {
                editor.putInt("Memo_timer_" + String.valueOf(i), 0);
            }
            if (!pre.contains("Memo_timer_time_" + String.valueOf(i))) {
                editor.putString("Memo_timer_time_" + String.valueOf(i), "");
            }
        }



        // calculator

        if (!pre.contains("Calc_formelKey")) {
            editor.putString("Calc_formelKey", "");
        }
        if (!pre.contains("Calc_resultKey")) {
            editor.putString("Calc_resultKey", "");
        }
        if (!pre.contains("Calc_memoryKey")) {
            editor.putString("Calc_memoryKey", "");
        }
        if (!pre.contains("Calc_dyn_resultKey")) {
            editor.putBoolean("Calc_dyn_resultKey", false);
        }


        // stop watch
        if (!pre.contains("Timer_activeKey")) {
            // On a fresh install no stopwatch is active and all its timestamps are 0.
            editor.putBoolean("Timer_activeKey", false);
        }
        if (!pre.contains("Timer_counts_upKey")) {
            editor.putBoolean("Timer_counts_upKey", false);
        }
        if (!pre.contains("Timer_counts_downKey")) {
            editor.putBoolean("Timer_counts_downKey", false);
        }
        if (!pre.contains("Timer_started_timeKey")) {
            editor.putLong("Timer_started_timeKey", 0);
        }
        if (!pre.contains("Timer_stopped_timeKey")) {
            editor.putLong("Timer_stopped_timeKey", 0);
        }

        if (!pre.contains("Timer_count_down_start_timeKey")) {
            editor.putLong("Timer_count_down_start_timeKey", 0);
        }
        if (!pre.contains("Timer_count_down_set_timeKey")) {
            editor.putLong("Timer_count_down_set_timeKey", 0);
        }


        // Stopwatch test
        if (!pre.contains("Timer_test1Key")) {
            editor.putInt("Timer_test1Key", 0);
        }
        if (!pre.contains("Timer_test2Key")) {
            editor.putInt("Timer_test2Key", 0);
        }
        if (!pre.contains("Timer_test3Key")) {
            editor.putInt("Timer_test3Key", 0);
        }
        if (!pre.contains("Timer_test_startKey")) {
            editor.putString("Timer_test_startKey", "");
        }





        // Ice profile

        if (!pre.contains("Ice_full_name_1Key")) {
            // Three contact slots, 1 to 3, each with a full name and a number.
            editor.putString("Ice_full_name_1Key", "");
        }
        if (!pre.contains("Ice_full_name_2Key")) {
            editor.putString("Ice_full_name_2Key", "");
        }
        if (!pre.contains("Ice_full_name_3Key")) {
            editor.putString("Ice_full_name_3Key", "");
        }

        if (!pre.contains("Ice_num_1Key")) {
            editor.putString("Ice_num_1Key", "");
        }
        if (!pre.contains("Ice_num_2Key")) {
            editor.putString("Ice_num_2Key", "");
        }
        if (!pre.contains("Ice_num_3Key")) {
            editor.putString("Ice_num_3Key", "");
        }

        if (!pre.contains("Ice_profileKey")) {
            editor.putString("Ice_profileKey", "");
        }

        if (!pre.contains("Ice_call_phone_lockedKey")) {
            // Calling from the profile while the phone is locked starts enabled on a fresh
            // install.
            editor.putBoolean("Ice_call_phone_lockedKey", true);
        }
        if (!pre.contains("Ice_profile_photoKey")) {
            editor.putBoolean("Ice_profile_photoKey", false);
        }
        if (!pre.contains("Ice_profile_photo_widthKey")) {
            // Width and height both default to 150; the height key is spelled heigth and must be
            // read under that exact name.
            editor.putInt("Ice_profile_photo_widthKey", 150);
        }
        if (!pre.contains("Ice_profile_photo_heigthKey")) {
            editor.putInt("Ice_profile_photo_heigthKey", 150);
        }


        // ICE Info

        if (!pre.contains("Ice_info_sel_indexKey")) {
            // The selection index starts at 1; the ten info slots below are numbered 1 to 10.
            editor.putInt("Ice_info_sel_indexKey", 1);
        }



        if (!pre.contains("Ice_info_1Key")) {
            editor.putString("Ice_info_1Key", "");
        }
        if (!pre.contains("Ice_info_2Key")) {
            editor.putString("Ice_info_2Key", "");
        }
        if (!pre.contains("Ice_info_3Key")) {
            editor.putString("Ice_info_3Key", "");
        }
        if (!pre.contains("Ice_info_4Key")) {
            editor.putString("Ice_info_4Key", "");
        }
        if (!pre.contains("Ice_info_5Key")) {
            editor.putString("Ice_info_5Key", "");
        }
        if (!pre.contains("Ice_info_6Key")) {
            editor.putString("Ice_info_6Key", "");
        }
        if (!pre.contains("Ice_info_7Key")) {
            editor.putString("Ice_info_7Key", "");
        }
        if (!pre.contains("Ice_info_8Key")) {
            editor.putString("Ice_info_8Key", "");
        }
        if (!pre.contains("Ice_info_9Key")) {
            editor.putString("Ice_info_9Key", "");
        }
        if (!pre.contains("Ice_info_10Key")) {
            editor.putString("Ice_info_10Key", "");
        }




        if (!pre.contains("Ice_on_topKey")) {
            editor.putBoolean("Ice_on_topKey", false);
        }
        if (!pre.contains("Ice_own_notiKey")) {
            editor.putBoolean("Ice_own_notiKey", false);
        }


        if (!pre.contains("Ice_info_2_enableKey")) {
            editor.putBoolean("Ice_info_2_enableKey", false);
        }
        if (!pre.contains("Ice_info_2_txtKey")) {
            editor.putString("Ice_info_2_txtKey", res.getString(R.string.Ice_info_2_hint));
        }




        // settings
        if (!pre.contains("onOffKey")) {
            editor.putBoolean("onOffKey", false);
        }
        if (!pre.contains("PauseOnKey")) {
            editor.putBoolean("PauseOnKey", false);
        }


        // app life time recorder
        if (!pre.contains("alarmRecFirsStartKey")) {
            editor.putBoolean("alarmRecFirsStartKey", false);
        }
        if (!pre.contains("alarmRecFirsStart2Key")) {
            editor.putBoolean("alarmRecFirsStart2Key", false);
        }
        if (!pre.contains("alarmRecPrevTimeKey")) {
            editor.putLong("alarmRecPrevTimeKey", 0);
        }
        if (!pre.contains("alarmRecPrevTimeStampKey")) {
            editor.putString("alarmRecPrevTimeStampKey", "");
        }
        if (!pre.contains("alarmRecLifeCounterKey")) {
            editor.putLong("alarmRecLifeCounterKey", 0);
        }
        if (!pre.contains("alarmLongestTimeDiffKey")) {
            editor.putLong("alarmLongestTimeDiffKey", 0);
        }

        if (!pre.contains("setTimeKey")) {
            // 28800 seconds is 8 hours, shown as 8:00 by formatSecondsAsTime. MinRestTimeSecKey
            // and RestTimeSecKey below start at the same value, so updateRestTimeAfterAction
            // records a new minimum only for a remaining time below 8:00.
            editor.putInt("setTimeKey", 28800);
        }


        if (!pre.contains("startPauseTimeKey")) {
            // Pause bounds are stored as H:MM strings in the form isInTimeRange parses; these
            // defaults cross midnight, so they use its wrap-around branch.
            editor.putString("startPauseTimeKey", "22:22");
        }
        if (!pre.contains("endPauseTimeKey")) {
            editor.putString("endPauseTimeKey", "08:08");
        }

        if (!pre.contains("ResetModeKey")) {
            editor.putInt("ResetModeKey", 2);
        }

        if (!pre.contains("messageKey")) {
            editor.putString("messageKey", res.getString(R.string.SMS_message_text));
        }
        if (!pre.contains("messageBatKey")) {
            editor.putString("messageBatKey", res.getString(R.string.SMS_messageBat_text));
        }

        if (!pre.contains("MinRestTimeSecKey")) {
            editor.putInt("MinRestTimeSecKey", 28800);
        }
        if (!pre.contains("RestTimeSecKey")) {
            editor.putInt("RestTimeSecKey", 28800);
        }

        if (!pre.contains("SportModeKey")){
            editor.putBoolean("SportModeKey", false);
        }
        if (!pre.contains("SportModeDisSensorsKey")){
            editor.putBoolean("SportModeDisSensorsKey", false);
        }

        if (!pre.contains("BatLowAlarmKey")){
            editor.putBoolean("BatLowAlarmKey", false);
        }
        if (!pre.contains("BatLowLimitKey")){
            editor.putInt("BatLowLimitKey", 3);
        }

        if (!pre.contains("BatLowAlarmCounterKey")){
            editor.putInt("BatLowAlarmCounterKey", 0);
        }



        // status message strings
        if (!pre.contains("Status_1Key")) {
            editor.putString("Status_1Key", "");
        }
        if (!pre.contains("Status_2Key")) {
            editor.putString("Status_2Key", "");
        }
        if (!pre.contains("Status_3Key")) {
            editor.putString("Status_3Key", "");
        }
        if (!pre.contains("Status_4Key")) {
            editor.putString("Status_4Key", "");
        }
        if (!pre.contains("Status_5Key")) {
            editor.putString("Status_5Key", "");
        }


        // day recorder
        if (!pre.contains("DayOfMonthKey")) {
            editor.putInt("DayOfMonthKey", 1);
        }
        if (!pre.contains("MontfOfYearKey")) {
            editor.putInt("MontfOfYearKey", 1);
        }

        // last action of user and its mode (used to recalculate time remaining to rest)
        if (!pre.contains("LastActionKey")) {
            editor.putString("LastActionKey", "");
        }
        if (!pre.contains("LastActionModeKey")) {
            // An empty LastActionModeKey is what updateRestTimeAfterAction treats as no pending
            // action, so a fresh install starts with none.
            editor.putString("LastActionModeKey", "");
        }


        // GPS tracker
        if (!pre.contains("LocRequestOnKey")) {
            editor.putBoolean("LocRequestOnKey", false);
        }
        if (!pre.contains("LocRequestOnlyOnceKey")) {
            editor.putBoolean("LocRequestOnlyOnceKey", false);
        }

        if (!pre.contains("LocGPSOnKey")) {
            editor.putBoolean("LocGPSOnKey", false);
        }

        if (!pre.contains("LocLatiKey")) {
            // Latitude and longitude are stored with putLong, so code storing coordinates here
            // must convert them to long and read them back with getLong.
            editor.putLong("LocLatiKey", 0);
        }
        if (!pre.contains("LocLongKey")) {
            editor.putLong("LocLongKey", 0);
        }
        if (!pre.contains("LocAccKey")) {
            editor.putFloat("LocAccKey", 0);
        }
        if (!pre.contains("LocDiffKey")) {
            editor.putFloat("LocDiffKey", 0);
        }
        if (!pre.contains("LocTimeKey")) {
            editor.putLong("LocTimeKey", 0);
        }
        if (!pre.contains("LocTimeStampKey")) {
            editor.putString("LocTimeStampKey", "");
        }

        if (!pre.contains("LocGPSstatusKey")) {
            editor.putInt("LocGPSstatusKey", 0);
        }
        if (!pre.contains("LocProviderKey")) {
            editor.putString("LocProviderKey", "");
        }

        if (!pre.contains("LocLimCounterKey")) {
            editor.putInt("LocLimCounterKey", 0);
        }

        if (!pre.contains("LocIsMovingKey")) {
            editor.putBoolean("LocIsMovingKey", false);
        }
        if (!pre.contains("LocModeKey")) {
            editor.putInt("LocModeKey", 2);
        }
        if (!pre.contains("LocModeCounterKey")) {
            editor.putInt("LocModeCounterKey", 0);
        }





        // second recorded gps position
        if (!pre.contains("LocLati2Key")) {
            editor.putLong("LocLati2Key", 0);
        }
        if (!pre.contains("LocLong2Key")) {
            editor.putLong("LocLong2Key", 0);
        }
        if (!pre.contains("LocAcc2Key")) {
            editor.putFloat("LocAcc2Key", 0);
        }
        if (!pre.contains("LocTime2Key")) {
            editor.putLong("LocTime2Key", 0);
        }
        if (!pre.contains("LocTimeStamp2Key")) {
            editor.putString("LocTimeStamp2Key", "");
        }

        if (!pre.contains("LocGPSstatus2Key")) {
            editor.putInt("LocGPSstatus2Key", 0);
        }
        if (!pre.contains("LocProvider2Key")) {
            editor.putString("LocProvider2Key", "");
        }



        // motion detection
        if (!pre.contains("Pos_xKey")) {
            editor.putFloat("Pos_xKey", 0);
        }
        if (!pre.contains("Pos_yKey")) {
            editor.putFloat("Pos_yKey", 0);
        }
        if (!pre.contains("Pos_zKey")) {
            editor.putFloat("Pos_zKey", 0);
        }
        if (!pre.contains("Pos2_xKey")) {
            editor.putFloat("Pos2_xKey", 0);
        }
        if (!pre.contains("Pos2_yKey")) {
            editor.putFloat("Pos2_yKey", 0);
        }
        if (!pre.contains("Pos2_zKey")) {
            editor.putFloat("Pos2_zKey", 0);
        }

        if (!pre.contains("AlarmCounterKey")) {
            editor.putInt("AlarmCounterKey", 0);
        }

        if (!pre.contains("StepCountKey")) {
            // StepCountKey is checked again in the step-count block below; both checks read the
            // stored file, not the pending edits, so on a fresh file it is put twice, both times
            // as 0.
            editor.putInt("StepCountKey", 0);
        }
        if (!pre.contains("StepCountStartKey")) {
            editor.putInt("StepCountStartKey", 0);
        }

        if (!pre.contains("SensorAccAvail_Key")) {
            // Every sensor availability and use flag starts false here; detectSensors overwrites
            // them from the sensors the device actually reports.
            editor.putBoolean("SensorAccAvail_Key", false);
        }
        if (!pre.contains("SensorGyroAvail_Key")) {
            editor.putBoolean("SensorGyroAvail_Key", false);
        }
        if (!pre.contains("SensorStepAvail_Key")) {
            editor.putBoolean("SensorStepAvail_Key", false);
        }
        if (!pre.contains("SensorGpsAvail_Key")) {
            editor.putBoolean("SensorGpsAvail_Key", false);
        }

        if (!pre.contains("SensorAccUse_Key")) {
            editor.putBoolean("SensorAccUse_Key", false);
        }
        if (!pre.contains("SensorGyroUse_Key")) {
            editor.putBoolean("SensorGyroUse_Key", false);
        }
        if (!pre.contains("SensorStepUse_Key")) {
            editor.putBoolean("SensorStepUse_Key", false);
        }
        if (!pre.contains("SensorGpsUse_Key")) {
            editor.putBoolean("SensorGpsUse_Key", false);
        }

        if (!pre.contains("SensorStepReg_Key")) {
            editor.putBoolean("SensorStepReg_Key", false);
        }
        if (!pre.contains("SensorSensitivity_Key")) {
            editor.putFloat("SensorSensitivity_Key", 1.0f);
        }

        // alarm 1
        if (!pre.contains("Ena1SMSKey")) {
            // Only alarm 1 starts with SMS, call and battery actions enabled; every flag of alarms
            // 2 and 3 starts false.
            editor.putBoolean("Ena1SMSKey", true);
        }
        if (!pre.contains("Ena1CallKey")) {
            editor.putBoolean("Ena1CallKey", true);
        }
        if (!pre.contains("Ena1LocKey")) {
            editor.putBoolean("Ena1LocKey", false);
        }
        if (!pre.contains("Ena1BatKey")) {
            editor.putBoolean("Ena1BatKey", true);
        }
        if (!pre.contains("Ena1SpareKey")) {
            editor.putBoolean("Ena1SpareKey", false);
        }
        if (!pre.contains("Alarm1DelayKey")) {
            editor.putInt("Alarm1DelayKey", 0);
        }
        if (!pre.contains("Alarm1CounterKey")) {
            editor.putInt("Alarm1CounterKey", 0);
        }

        // alarm 2
        if (!pre.contains("Ena2SMSKey")) {
            editor.putBoolean("Ena2SMSKey", false);
        }
        if (!pre.contains("Ena2CallKey")) {
            editor.putBoolean("Ena2CallKey", false);
        }
        if (!pre.contains("Ena2LocKey")) {
            editor.putBoolean("Ena2LocKey", false);
        }
        if (!pre.contains("Ena2BatKey")) {
            editor.putBoolean("Ena2BatKey", false);
        }
        if (!pre.contains("Ena2SpareKey")) {
            editor.putBoolean("Ena2SpareKey", false);
        }
        if (!pre.contains("Alarm2DelayKey")) {
            editor.putInt("Alarm2DelayKey", 0);
        }
        if (!pre.contains("Alarm2CounterKey")) {
            editor.putInt("Alarm2CounterKey", 0);
        }

        // alarm 3
        if (!pre.contains("Ena3SMSKey")) {
            editor.putBoolean("Ena3SMSKey", false);
        }
        if (!pre.contains("Ena3CallKey")) {
            editor.putBoolean("Ena3CallKey", false);
        }
        if (!pre.contains("Ena3LocKey")) {
            editor.putBoolean("Ena3LocKey", false);
        }
        if (!pre.contains("Ena3BatKey")) {
            editor.putBoolean("Ena3BatKey", false);
        }
        if (!pre.contains("Ena3SpareKey")) {
            editor.putBoolean("Ena3SpareKey", false);
        }
        if (!pre.contains("Alarm3DelayKey")) {
            editor.putInt("Alarm3DelayKey", 0);
        }
        if (!pre.contains("Alarm3CounterKey")) {
            editor.putInt("Alarm3CounterKey", 0);
        }


        // flic button
        if (!pre.contains("FlicButtonOnKey")) {
            editor.putBoolean("FlicButtonOnKey", false);
        }
        if (!pre.contains("FlicButtonConnectedKey")) {
            editor.putBoolean("FlicButtonConnectedKey", false);
        }
        if (!pre.contains("FlicButtonColorKey")) {
            editor.putString("FlicButtonColorKey", "");
        }
        if (!pre.contains("FlicButtonNameKey")) {
            editor.putString("FlicButtonNameKey", "");
        }

        if (!pre.contains("FlicButtonSingleClickKey")) {
            // Single, double and long click start with the three distinct values 1, 2 and 3.
            editor.putInt("FlicButtonSingleClickKey", 1);
        }
        if (!pre.contains("FlicButtonDoubleClickKey")) {
            editor.putInt("FlicButtonDoubleClickKey", 2);
        }
        if (!pre.contains("FlicButtonLongClickKey")) {
            editor.putInt("FlicButtonLongClickKey", 3);
        }

        if (!pre.contains("FlicButton_last_clickKey")) {
            editor.putString("FlicButton_last_clickKey", "");
        }
        if (!pre.contains("FlicButton_click_counterKey")) {
            editor.putInt("FlicButton_click_counterKey", 0);
        }


        if (!pre.contains("FlicButton_bat_voltKey")) {
            editor.putFloat("FlicButton_bat_voltKey", 9999);
        }
        if (!pre.contains("FlicButton_bat_levelKey")) {
            editor.putInt("FlicButton_bat_levelKey", 9999);
        }

        if (!pre.contains("FlicButtonBootKey")) {
            editor.putBoolean("FlicButtonBootKey", true);
        }
        if (!pre.contains("FlicButtonAudioVolumeKey")) {
            editor.putInt("FlicButtonAudioVolumeKey", 50);
        }



        // map
        if (!pre.contains("MapShowLocationKey")) {
            editor.putInt("MapShowLocationKey", 0);
        }
        if (!pre.contains("MapEmergencyCallNumberKey")) {
            editor.putString("MapEmergencyCallNumberKey", "");
        }

        if (!pre.contains("MapLatLngStringKey")) {
            editor.putString("MapLatLngStringKey", "");
        }
        if (!pre.contains("MapLatLngString2Key")) {
            editor.putString("MapLatLngString2Key", "");
        }


        // location tracking
        if (!pre.contains("MapTrackingOnKey")) {
            editor.putBoolean("MapTrackingOnKey", false);
        }
        if (!pre.contains("MapTrackingGpsOnKey")) {
            editor.putBoolean("MapTrackingGpsOnKey", false);
        }

        // show tracking location even if phone is locked
        if (!pre.contains("MapTrackingShowLockedKey")) {
            editor.putBoolean("MapTrackingShowLockedKey", false);
        }



        // my activity ***

        // screen time
        if (!pre.contains("ScreenTimeOnKey")) {
            // Screen time, step counts and distances below share one layout: a current value,
            // seven numbered slots 1 to 7 and a weekly mean.
            editor.putBoolean("ScreenTimeOnKey", false);
        }

        if (!pre.contains("ScreenTimeKey")) {
            editor.putInt("ScreenTimeKey", 0);
        }
        if (!pre.contains("ScreenTime1Key")) {
            editor.putInt("ScreenTime1Key", 0);
        }
        if (!pre.contains("ScreenTime2Key")) {
            editor.putInt("ScreenTime2Key", 0);
        }
        if (!pre.contains("ScreenTime3Key")) {
            editor.putInt("ScreenTime3Key", 0);
        }
        if (!pre.contains("ScreenTime4Key")) {
            editor.putInt("ScreenTime4Key", 0);
        }
        if (!pre.contains("ScreenTime5Key")) {
            editor.putInt("ScreenTime5Key", 0);
        }
        if (!pre.contains("ScreenTime6Key")) {
            editor.putInt("ScreenTime6Key", 0);
        }
        if (!pre.contains("ScreenTime7Key")) {
            editor.putInt("ScreenTime7Key", 0);
        }

        if (!pre.contains("ScreenTimeWeekMeanKey")) {
            editor.putInt("ScreenTimeWeekMeanKey", 0);
        }

        if (!pre.contains("ScreenTimeWeekMaxKey")) {
            editor.putInt("ScreenTimeWeekMaxKey", 12);
        }

        if(!pre.contains("ScreenTimeWeekMaxCounterKey")){
            editor.putInt("ScreenTimeWeekMaxCounterKey", 0);
        }

        // step count
        if (!pre.contains("StepCountKey")) {
            editor.putInt("StepCountKey", 0);
        }
        if (!pre.contains("StepCount1Key")) {
            editor.putInt("StepCount1Key", 0);
        }
        if (!pre.contains("StepCount2Key")) {
            editor.putInt("StepCount2Key", 0);
        }
        if (!pre.contains("StepCount3Key")) {
            editor.putInt("StepCount3Key", 0);
        }
        if (!pre.contains("StepCount4Key")) {
            editor.putInt("StepCount4Key", 0);
        }
        if (!pre.contains("StepCount5Key")) {
            editor.putInt("StepCount5Key", 0);
        }
        if (!pre.contains("StepCount6Key")) {
            editor.putInt("StepCount6Key", 0);
        }
        if (!pre.contains("StepCount7Key")) {
            editor.putInt("StepCount7Key", 0);
        }
        if (!pre.contains("StepCountWeekMeanKey")) {
            // Both checks of StepCountWeekMeanKey read the stored file, not the pending edits, so
            // on a fresh file both puts run and the later one is kept: the value written is 12345,
            // not 0.
            editor.putInt("StepCountWeekMeanKey", 0);
        }

        if (!pre.contains("StepCountWeekMeanKey")) {
            editor.putInt("StepCountWeekMeanKey", 12345);
        }

        // distance
        if (!pre.contains("DistanceKey")) {
            editor.putInt("DistanceKey", 0);
        }
        if (!pre.contains("Distance1Key")) {
            editor.putInt("Distance1Key", 0);
        }
        if (!pre.contains("Distance2Key")) {
            editor.putInt("Distance2Key", 0);
        }
        if (!pre.contains("Distance3Key")) {
            editor.putInt("Distance3Key", 0);
        }
        if (!pre.contains("Distance4Key")) {
            editor.putInt("Distance4Key", 0);
        }
        if (!pre.contains("Distance5Key")) {
            editor.putInt("Distance5Key", 0);
        }
        if (!pre.contains("Distance6Key")) {
            editor.putInt("Distance6Key", 0);
        }
        if (!pre.contains("Distance7Key")) {
            editor.putInt("Distance7Key", 0);
        }
        if (!pre.contains("DistanceWeekMeanKey")) {
            editor.putInt("DistanceWeekMeanKey", 0);
        }




        // location message
        if (!pre.contains("LocationStringKey")) {
            editor.putString("LocationStringKey", "");
        }

        // PINs

        if (!pre.contains("Pin_indexKey")) {
            editor.putInt("Pin_indexKey", 1);
        }

        if (!pre.contains("Pin_notif_indexKey")) {
            editor.putInt("Pin_notif_indexKey", 1);
        }
        if (!pre.contains("Enable_hardcopyKey")) {
            editor.putBoolean("Enable_hardcopyKey", false);
        }

        // 48 NUL characters replaced by spaces give a string of 48 spaces, the starting value of
        // each of the thirty Pin_code slots below.
        String defStr = new String(new char[48]).replace('\0', ' ');
        for (int i = 1; i < 31; i++) {
            if (!pre.contains("Pin_code_" + String.valueOf(i))) {
                editor.putString("Pin_code_" + String.valueOf(i), defStr);
            }

            if (!pre.contains("Pin_title_" + String.valueOf(i))) {
                editor.putString("Pin_title_" + String.valueOf(i), "");
            }

            if(!pre.contains("Pin_code_exists_"+String.valueOf(i))) {
                editor.putBoolean("Pin_code_exists_"+String.valueOf(i), false);
            }
            if(!pre.contains("Pin_code_show_"+String.valueOf(i))) {
                editor.putBoolean("Pin_code_show_"+String.valueOf(i), false);
            }
        }



        // Games

        if (!pre.contains("Game_nrKey")) {
            editor.putInt("Game_nrKey", 2);
        }

        if (!pre.contains("Game_updateKey")) {
            editor.putBoolean("Game_updateKey", false);
        }

        if (!pre.contains("Game_update_modeKey")) {
            editor.putBoolean("Game_update_modeKey", false);
        }


        // Find the difference

        if (!pre.contains("Game_1_activKey")) {
            editor.putInt("Game_1_activKey", 0);
        }
        if (!pre.contains("Game_1_levelKey")) {
            editor.putInt("Game_1_levelKey", 2);
        }
        if (!pre.contains("Game_1_table_bigKey")) {
            editor.putBoolean("Game_1_table_bigKey", false);
        }
        if (!pre.contains("Game_1_diff_indexKey")) {
            editor.putInt("Game_1_diff_indexKey", 999);
        }
        if (!pre.contains("Game_1_diff_index2Key")) {
            editor.putInt("Game_1_diff_index2Key", 999);
        }
        if (!pre.contains("Game_1_diff_index3Key")) {
            editor.putInt("Game_1_diff_index3Key", 999);
        }
        if (!pre.contains("Game_1_diff_index4Key")) {
            editor.putInt("Game_1_diff_index4Key", 999);
        }
        if (!pre.contains("Game_1_show_diffKey")) {
            editor.putBoolean("Game_1_show_diffKey", false);
        }
        if (!pre.contains("Game_1_wrong_answerKey")) {
            editor.putBoolean("Game_1_wrong_answerKey", false);
        }

        if (!pre.contains("Game_1_start_time_stampKey")) {
            // Game timestamps, counts and total times are stored with putLong and have to be read
            // with getLong.
            editor.putLong("Game_1_start_time_stampKey", 0);
        }
        if (!pre.contains("Game_1_stop_time_stampKey")) {
            editor.putLong("Game_1_stop_time_stampKey", 0);
        }

        if (!pre.contains("Game_1_total_countKey")) {
            editor.putLong("Game_1_total_countKey", 0);
        }
        if (!pre.contains("Game_1_correct_countKey")) {
            editor.putLong("Game_1_correct_countKey", 0);
        }
        if (!pre.contains("Game_1_mistake_countKey")) {
            editor.putLong("Game_1_mistake_countKey", 0);
        }
        if (!pre.contains("Game_1_total_timeKey")) {
            editor.putLong("Game_1_total_timeKey", 0);
        }


        // game 2

        if (!pre.contains("Game_2_levelKey")) {
            editor.putInt("Game_2_levelKey", 3);
        }

        if (!pre.contains("Game_2_table_bigKey")) {
            editor.putBoolean("Game_2_table_bigKey", false);
        }

        if (!pre.contains("Game_2_total_countKey")) {
            editor.putLong("Game_2_total_countKey", 0);
        }
        if (!pre.contains("Game_2_correct_countKey")) {
            editor.putLong("Game_2_correct_countKey", 0);
        }
        if (!pre.contains("Game_2_mistake_countKey")) {
            editor.putLong("Game_2_mistake_countKey", 0);
        }
        if (!pre.contains("Game_2_total_timeKey")) {
            editor.putLong("Game_2_total_timeKey", 0);
        }


        // word memo

        if (!pre.contains("Game_3_levelKey")) {
            editor.putInt("Game_3_levelKey", 1);
        }

        if (!pre.contains("Game_3_wordKey")) {
            editor.putString("Game_3_wordKey", "");
        }

        if (!pre.contains("Game_3_total_countKey")) {
            editor.putLong("Game_3_total_countKey", 0);
        }
        if (!pre.contains("Game_3_correct_countKey")) {
            editor.putLong("Game_3_correct_countKey", 0);
        }
        if (!pre.contains("Game_3_mistake_countKey")) {
            editor.putLong("Game_3_mistake_countKey", 0);
        }
        if (!pre.contains("Game_3_total_timeKey")) {
            editor.putLong("Game_3_total_timeKey", 0);
        }




        // shortcuts

        for (int i = 1; i < 31; i++) {
            // Thirty shortcut slots, 1 to 30, each start with mode 0 and empty intent and name
            // strings.
            if (!pre.contains("Sc_mode_"+String.valueOf(i))) {
                editor.putInt("Sc_mode_" + String.valueOf(i), 0);
            }
            if (!pre.contains("Sc_intent_"+String.valueOf(i))) {
                editor.putString("Sc_intent_" + String.valueOf(i), "");
            }
            if (!pre.contains("Sc_full_name_"+String.valueOf(i))) {
                editor.putString("Sc_full_name_" + String.valueOf(i), "");
            }
            if (!pre.contains("Sc_name_"+String.valueOf(i))) {
                editor.putString("Sc_name_" + String.valueOf(i), "");
            }
        }



        // general app stuff

        if (!pre.contains("DarkMode_enabledKey")) {
            editor.putBoolean("DarkMode_enabledKey", false);
        }

        if (!pre.contains("Notif_enabledKey")) {
            // Starts true, the same fallback all three notification helpers use when reading it,
            // so notifications are shown whether or not this has run yet.
            editor.putBoolean("Notif_enabledKey", true);
        }

        if (!pre.contains("Noti_toggleKey")) {
            editor.putBoolean("Noti_toggleKey", true);
        }

        if (!pre.contains("Noti_header_colorKey")) {
            editor.putInt("Noti_header_colorKey", 1);
        }
        if (!pre.contains("Noti_deco_modeKey")) {
            editor.putBoolean("Noti_deco_modeKey", false);
        }
        if (!pre.contains("Noti_expand_modeKey")) {
            editor.putBoolean("Noti_expand_modeKey", false);
        }


        if (!pre.contains("Backup_doneKey")) {
            editor.putString("Backup_doneKey", "");
        }
        if (!pre.contains("Restore_doneKey")) {
            editor.putString("Restore_doneKey", "");
        }

        if (!pre.contains("Ads_counterKey")) {
            editor.putInt("Ads_counterKey", 40);
        }
        if (!pre.contains("Ads_start_banner_hoursKey")) {
            editor.putInt("Ads_start_banner_hoursKey", 7*24);   // start banner after 1 week
        }

        if (!pre.contains("Feedback_donatedKey")) {
            editor.putBoolean("Feedback_donatedKey", false);
        }
        if (!pre.contains("Feedback_donate_hoursKey")) {
            // Hour delays are seeded as days times 24: 7*24 = 168, 21*24 = 504 and 14*24 = 336;
            // the donate and rate dialogs set their keys back to these same 504 and 336 on Not
            // now.
            editor.putInt("Feedback_donate_hoursKey", 21*24);   // show first after 3 weeks
        }
        if (!pre.contains("Feedback_ratedKey")) {
            editor.putBoolean("Feedback_ratedKey", false);
        }
        if (!pre.contains("Feedback_rate_hoursKey")) {
            editor.putInt("Feedback_rate_hoursKey", 14*24);   // show first after 2 weeks

        }

        // my notes

        if (!pre.contains("My_notes_numKey")) {
            editor.putInt("My_notes_numKey", 1);
        }

        if (!pre.contains("My_notes1Key")) {
            // Both note slots start with the same hint text.
            editor.putString("My_notes1Key", res.getString(R.string.MyNotes_hint));
        }
        if (!pre.contains("My_notes2Key")) {
            editor.putString("My_notes2Key", res.getString(R.string.MyNotes_hint));
        }

        if (!pre.contains("My_notes1_pinKey")) {
            editor.putInt("My_notes1_pinKey", 0);
        }
        if (!pre.contains("My_notes2_pinKey")) {
            editor.putInt("My_notes2_pinKey", 0);
        }

        if (!pre.contains("Last_activityKey")) {
            editor.putInt("Last_activityKey", 1);
        }


        // my profile

        if (!pre.contains("My_profile_pinKey")) {
            editor.putInt("My_profile_pinKey", 0);
        }

        if (!pre.contains("Ice_info_title1Key")) {
            // Ten title and text pairs, 1 to 10, each start with their own hint resource.
            editor.putString("Ice_info_title1Key", res.getString(R.string.Ice_info_title1_hint));
        }
        if (!pre.contains("Ice_info_text1Key")) {
            editor.putString("Ice_info_text1Key", res.getString(R.string.Ice_info_text1_hint));
        }

        if (!pre.contains("Ice_info_title2Key")) {
            editor.putString("Ice_info_title2Key", res.getString(R.string.Ice_info_title2_hint));
        }
        if (!pre.contains("Ice_info_text2Key")) {
            editor.putString("Ice_info_text2Key", res.getString(R.string.Ice_info_text2_hint));
        }

        if (!pre.contains("Ice_info_title3Key")) {
            editor.putString("Ice_info_title3Key", res.getString(R.string.Ice_info_title3_hint));
        }
        if (!pre.contains("Ice_info_text3Key")) {
            editor.putString("Ice_info_text3Key", res.getString(R.string.Ice_info_text3_hint));
        }
        if (!pre.contains("Ice_info_title4Key")) {
            editor.putString("Ice_info_title4Key", res.getString(R.string.Ice_info_title4_hint));
        }
        if (!pre.contains("Ice_info_text4Key")) {
            editor.putString("Ice_info_text4Key", res.getString(R.string.Ice_info_text4_hint));
        }
        if (!pre.contains("Ice_info_title5Key")) {
            editor.putString("Ice_info_title5Key", res.getString(R.string.Ice_info_title5_hint));
        }
        if (!pre.contains("Ice_info_text5Key")) {
            editor.putString("Ice_info_text5Key", res.getString(R.string.Ice_info_text5_hint));
        }
        if (!pre.contains("Ice_info_title6Key")) {
            editor.putString("Ice_info_title6Key", res.getString(R.string.Ice_info_title6_hint));
        }
        if (!pre.contains("Ice_info_text6Key")) {
            editor.putString("Ice_info_text6Key", res.getString(R.string.Ice_info_text6_hint));
        }
        if (!pre.contains("Ice_info_title7Key")) {
            editor.putString("Ice_info_title7Key", res.getString(R.string.Ice_info_title7_hint));
        }
        if (!pre.contains("Ice_info_text7Key")) {
            editor.putString("Ice_info_text7Key", res.getString(R.string.Ice_info_text7_hint));
        }
        if (!pre.contains("Ice_info_title8Key")) {
            editor.putString("Ice_info_title8Key", res.getString(R.string.Ice_info_title8_hint));
        }
        if (!pre.contains("Ice_info_text8Key")) {
            editor.putString("Ice_info_text8Key", res.getString(R.string.Ice_info_text8_hint));
        }
        if (!pre.contains("Ice_info_title9Key")) {
            editor.putString("Ice_info_title9Key", res.getString(R.string.Ice_info_title9_hint));
        }
        if (!pre.contains("Ice_info_text9Key")) {
            editor.putString("Ice_info_text9Key", res.getString(R.string.Ice_info_text9_hint));
        }
        if (!pre.contains("Ice_info_title10Key")) {
            editor.putString("Ice_info_title10Key", res.getString(R.string.Ice_info_title10_hint));
        }
        if (!pre.contains("Ice_info_text10Key")) {
            editor.putString("Ice_info_text10Key", res.getString(R.string.Ice_info_text10_hint));
        }



        // save to the preferences
        editor.apply();
    }






    // check which motion sensors are available, scan for a step counter and check the location providers
    // update preference file
    static void detectSensors(Context context) {
        // load pre file
        SharedPreferences pre = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        // Rewrites every availability and use flag from the current device, so it can run
        // repeatedly. Each flag is first put as false and then put as true if the sensor is found;
        // the editor keeps the last put, so a sensor missing from the list ends up false.
        // Everything is written by the one apply at the end.
        SharedPreferences.Editor editor = pre.edit();

        boolean accAvail = false;

        // get list of all connected sensors
        SensorManager mSensorManager = ((SensorManager)context.getSystemService(Context.SENSOR_SERVICE));
        // TYPE_ALL returns every sensor the device reports, and the scans below each walk this
        // same list and stop at their first match.
        List<Sensor> mList = mSensorManager.getSensorList(Sensor.TYPE_ALL);

        // check accelerometer
        editor.putBoolean("SensorAccAvail_Key", false);
        editor.putBoolean("SensorAccUse_Key", false);
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).getType() == Sensor.TYPE_ACCELEROMETER) {
                // acc is available
                accAvail = true;
                editor.putBoolean("SensorAccAvail_Key", true);
                editor.putBoolean("SensorAccUse_Key", true);
                break;
            }
        }
        // check the sensor stored under the gyro keys
        editor.putBoolean("SensorGyroAvail_Key", false);
        editor.putBoolean("SensorGyroUse_Key", false);
        for (int i = 0; i < mList.size(); i++) {
            // The sensor checked here is the uncalibrated magnetic field sensor, stored under the
            // gyro keys. It is marked available whenever present but marked for use only when no
            // accelerometer was found, so at most one of the two use flags ends up true.
            if (mList.get(i).getType() == Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED) {
                // sensor is available
                editor.putBoolean("SensorGyroAvail_Key", true);
                // use it as motion sensor if acc is not available
                if (!accAvail)
                    editor.putBoolean("SensorGyroUse_Key", true);
                else
                    editor.putBoolean("SensorGyroUse_Key", false);
                break;
            }
        }

        // check for step counter
        editor.putBoolean("SensorStepAvail_Key", false);
        editor.putBoolean("SensorStepUse_Key", false);
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).getType() == Sensor.TYPE_STEP_COUNTER) {
                // step counter is available
                editor.putBoolean("SensorStepAvail_Key", true);
                // A step counter found is both marked available and selected for use, independent
                // of the motion sensor choice above.
                editor.putBoolean("SensorStepUse_Key", true);
                break;
            }
        }

        // check for GPS
        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as available when any one of the GPS, network or passive providers is
        // currently enabled; isProviderEnabled reports the enabled state, so with location
        // switched off in the system settings this stores false even on hardware that has GPS.
        if( mLocationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) || mLocationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) || mLocationManager.isProviderEnabled( LocationManager.PASSIVE_PROVIDER )) {
            // GPS is available
            editor.putBoolean("SensorGpsAvail_Key", true);
        } else {
            editor.putBoolean("SensorGpsAvail_Key", false);
        }

        // save to the preferences
        editor.apply();
    }


    /**
     * Deletes a file, or a directory after all its contents, depth first; the children have to go
     * first because File.delete fails on a non-empty directory. It stops and returns false at the
     * first entry that cannot be deleted, leaving the remaining entries and the directory in
     * place, and returns true only when the whole tree is gone.
     */
    private static boolean deleteRecursively(File dir){
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // For a plain file the loop is skipped and this single delete decides the result.
        return dir.delete();
    }






    // show a notification for the Flic button
    // pass a notification string as parameter
    static void showFlicNotification(Context context, String mText) {

        // load preferences
        SharedPreferences pre = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        // Posts a dismissable notification with a fixed title and the given text under id 2461 on
        // the ICEinfoFlic channel; tapping it opens IceAutoActivity with its declared parent
        // activities beneath it. Nothing is shown when Notif_enabledKey is false.
        Resources res = context.getResources();

        // get notification manager
        String mTitle = res.getString(R.string.Flic_button_title);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A channel of its own, apart from the rest notification's, so its system settings can be
        // changed separately; as there, the channel is configured only when it is first created.
        String channelId = "ICEinfoFlic";
        CharSequence channelName = res.getString(R.string.AppLabel) + " " +
                res.getString(R.string.Flic);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mNotificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(
                        channelId,
                        channelName,
                        NotificationManager.IMPORTANCE_HIGH);
                // Configure the notification channel
                channel.enableVibration(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mNotificationManager.createNotificationChannel(channel);
            }
        }


        // build notification
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.ic_ice_invert)
                        .setContentTitle(mTitle)
                        .setContentText(mText)
                        .setOngoing(false);


        // open activity intent: start automation activity with its parent stack
        Intent openActivityIntent = new Intent(context, IceAutoActivity.class);
        TaskStackBuilder mStackBuilder = TaskStackBuilder.create(context);
        // addParentStack adds the parents declared for IceAutoActivity in the manifest, so Back
        // from the opened screen goes to its parent instead of leaving the app.
        mStackBuilder.addParentStack(IceAutoActivity.class);
        mStackBuilder.addNextIntent(openActivityIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT; the screen-time helper uses the same request
        // code, but its intent targets a different activity, so the two pending intents do not
        // overwrite each other.
        PendingIntent openActivityPendingIntent = mStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(openActivityPendingIntent);



        // only show notification if the user enabled it
        if (pre.getBoolean("Notif_enabledKey", true)) {
            // Id 2461 replaces an earlier Flic notification but leaves the rest and screen-time
            // notifications alone.
            mNotificationManager.notify(2461, mBuilder.build());
        }
    }




    // external storage helper functions

    // -------------------------------------------------------------------------------------------
    // check if external storage is available for read or write
    static boolean isExternalStorageAvailable() {
        // Readable storage: mounted read-write and mounted read-only both count; every other state
        // returns false.
        String extStorageState = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(extStorageState)
                || Environment.MEDIA_MOUNTED_READ_ONLY
                .equals(extStorageState));
    }


    // check if external storage is writable
    // returns boolean: writable / not writable
    static boolean isExternalStorageWritable() {
        String extStorageState = Environment.getExternalStorageState();
        // Writable only when mounted read-write; a read-only mount returns false here while
        // isExternalStorageAvailable returns true.
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            return true;
        }
        return false;
    }
    // -------------------------------------------------------------------------------------------



    // save a screenshot to the cache and return the uri
    static Uri saveScreenshot(Bitmap bmp, Context context) {
        // Writes bmp as a PNG to images/screenShot.png in the app cache and returns a content URI
        // for it, or null when writing fails. The file name is fixed, so each call replaces the
        // previous screenshot, and a URI handed out earlier then serves the new image.
        Uri bmpUri = null;

        // get cache dir of context and create a new "images" directory
        File imagesFolder = new File(context.getCacheDir(), "images");
        try {
            // mkdirs also creates missing parent directories and returns false when the folder
            // already exists, so its result is not needed; this lets the method run again after
            // clearCache has removed the cache tree.
            imagesFolder.mkdirs(); // don't forget to make the directory
            // if there is already old data from last screenshot available delete it
            File checkFile = new File(imagesFolder, "screenShot.png");
            if(checkFile.exists())
                checkFile.delete();

            // save the bitmap
            File file = new File(imagesFolder, "screenShot.png");
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so Bitmap.compress ignores the quality value 90 for this format.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);

            out.flush();
            out.close();

            // get the URI using fileprovider
            String myPackageName = context.getApplicationContext().getPackageName();
            // The authority is the package name plus .provider, which has to match a FileProvider
            // declared in the manifest with a path covering cache/images; otherwise getUriForFile
            // throws IllegalArgumentException.
            bmpUri = FileProvider.getUriForFile(context, myPackageName + ".provider", file);

        } catch (IOException e) {
            e.printStackTrace();
            // After an IOException the user sees a short toast and the method returns the initial
            // null, so callers must check the URI before sharing it.
            Toast.makeText(context, "IOException while trying to write file for sharing", Toast.LENGTH_SHORT).show();
        }
        return bmpUri;
    }






    // show a long toast at the bottom with the given background color
    static void showColoredToast(Context context, String msg, int backgroundColor) {

        // show toast at the bottom
        Toast tmpToast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        // The second setGravity replaces the first: the toast stays at the bottom and
        // FILL_HORIZONTAL stretches it across the screen width.
        tmpToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        tmpToast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);

        // backgroundColor is an ARGB color int. For example, 0xFF000000 is opaque black.
        tmpToast.getView().setBackgroundColor(backgroundColor);


        tmpToast.show();
    }






    // show a screen time notification
    static void showScreenTimeNotification(Context context, String mText) {

        // load preferences
        SharedPreferences pre = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        // Posts the screen-time message under id 2462 on its own ICEinfoScreenTime channel;
        // tapping it opens MyActivityActivity above its declared parents. As in the other helpers,
        // nothing is shown when Notif_enabledKey is false.
        Resources res = context.getResources();

        // get notification manager
        String mTitle = res.getString(R.string.my_act_screen_time);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // create channel for notifications if API level >= 26
        String channelId = "ICEinfoScreenTime";
        CharSequence channelName = res.getString(R.string.AppLabel) + " " +
                res.getString(R.string.my_act_screen_time);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created once with high importance, vibration and public lock-screen
            // visibility; an existing channel is used as it is.
            if (mNotificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(
                        channelId,
                        channelName,
                        NotificationManager.IMPORTANCE_HIGH);
                // Configure the notification channel
                channel.enableVibration(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mNotificationManager.createNotificationChannel(channel);
            }
        }


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.ic_noti_tools)
                        .setContentTitle(mTitle)
                        .setContentText(mText)
                        .setOngoing(false);



        // open activity intent: start my activity screen
        Intent openActivityIntent = new Intent(context, MyActivityActivity.class);
        TaskStackBuilder mStackBuilder = TaskStackBuilder.create(context);
        mStackBuilder.addParentStack(MyActivityActivity.class);
        mStackBuilder.addNextIntent(openActivityIntent);
        PendingIntent openActivityPendingIntent = mStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(openActivityPendingIntent);



        // only show notification if the user enabled it
        if (pre.getBoolean("Notif_enabledKey", true)) {
            // Id 2462 keeps this notification apart from the rest (2460) and Flic (2461)
            // notifications, replacing only an earlier screen-time one.
            mNotificationManager.notify(2462, mBuilder.build());
        }
    }


    // format time, turn seconds into h:mm
    // pass rest time in seconds as parameter and return turned string
    static String formatSecondsAsTime(int seconds) {
        // Returns hours and zero-padded minutes of the magnitude, dropping the sign and leftover
        // seconds. Example: 5430 and -5430 both give 1:30, 59 gives 0:00 and 28800 gives 8:00.
        // Hours are not capped, so 90000 gives 25:00. The split matches showRestNotification,
        // which adds a minus for values that are not positive.
        int hours = 0;
        int min = 0;
        if (seconds > 0) {
            hours = seconds / 3600;
            min = (seconds - hours * 3600) / 60;
        } else {
            hours =  (-1 * seconds) / 3600;
            min = (-1 * seconds - hours * 3600) / 60;
        }

        String hour_string = String.valueOf(hours);
        String min_string = String.valueOf(min);
        if(min < 10)
            min_string = "0" + min_string;
        return  hour_string + ":" + min_string;
    }





    // function to send an image uri to other apps
    static void shareImage(Uri uri, Context context) {
        // uri is expected to be a content URI such as saveScreenshot returns; the read grant below
        // lets the receiving app open it without access to this app's cache.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Provide the image uri to share to the other apps with intent
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // grant the receiving app read access to the uri
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The MIME type makes the chooser list apps whose filters accept image/png.
        shareIntent.setType("image/png");
        context.startActivity(Intent.createChooser(shareIntent, ""));
    }


    // clear cache of context
    static void clearCache(Context context) {
        try {
            // Deletes the whole cache tree, including the screenshot saveScreenshot writes. The
            // result of deleteRecursively is not checked, so a deletion that stops part way goes
            // unreported, and any exception is printed and swallowed, so callers never see an
            // error.
            File dir = context.getCacheDir();
            if (dir!= null && dir.isDirectory()) {
                deleteRecursively(dir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
