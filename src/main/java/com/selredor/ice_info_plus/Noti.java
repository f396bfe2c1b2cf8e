/*
 * Builds a persistent notification whose collapsed and expanded custom views show one tool page at
 * a time, chosen by the stored mode number, and a second notification under id 2500 for the ICE
 * contacts. Settings and most state live in the Ice_info_plus_V1 preferences, while the static
 * RemoteViews, the two-tap arm flags, the activity tab, the countdown length and the game grid
 * live only in memory. Each rebuild runs buildNotification: createRemoteViews makes fresh views
 * and click intents, updateHeaderForMode nests the page for the mode into the header containers,
 * one per-mode fill method writes into it, and the result is posted under id 2456. Button taps
 * arrive as broadcasts in ButtonReceiver, whose handleClick changes preferences or flags and then
 * mostly calls updateNotification to rebuild everything. The fill methods write into the static
 * views, so they rely on createRemoteViews having run earlier in the same rebuild.
 */
package com.selredor.ice_info_plus;

import android.Manifest;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Silences deprecation warnings for the whole class, which calls several deprecated platform
 * methods such as Resources.getColor(int), KeyguardManager.inKeyguardRestrictedInputMode and the
 * single-argument Html.fromHtml.
 */
@SuppressWarnings("deprecation")
public final class Noti {

    /**
     * Two-tap guards. The first tap on panic, reset or a map-set button only arms its flag, and
     * the button turns yellow. The second tap performs the action and disarms it. A page change
     * clears all five flags. Being static, they start false again in a new process.
     */
    private static boolean panicArmed = false;
    private static boolean resetArmed = false;
    /**
     * One arm flag per saved place slot, 1 to 3. updateMapViews paints the armed slot's button
     * yellow.
     */
    private static boolean map1Armed = false;
    private static boolean map2Armed = false;
    private static boolean map3Armed = false;

    /**
     * Countdown length in milliseconds. The plus buttons build it up by 10 s, 1 min, 10 min, 1 h
     * or 10 h, and reset sets it back to zero. It is held only in memory. Starting the countdown
     * copies it to Timer_count_down_set_timeKey, and the repeat button reads it back from there.
     */
    private static long timerMillis;

    /**
     * Collapsed content view. createRemoteViews replaces it on every build, so a setter call made
     * on it outside a build is gone after the next rebuild.
     */
    private static RemoteViews smallHeader;
    /**
     * Expanded content view. Per-mode pages are nested into its merge container, and the fill
     * methods then reach the pages' views by id through this header.
     */
    private static RemoteViews largeHeader;
    /**
     * Page layouts, one per tool. createRemoteViews recreates all of them and wires their button
     * broadcasts, and updateHeaderForMode nests the page for the current mode into the headers.
     */
    private static RemoteViews quickDialLarge;
    private static RemoteViews memoLarge;
    private static RemoteViews memoSmall;
    private static RemoteViews memoLarge2;
    private static RemoteViews calcLarge;
    private static RemoteViews calcSmall;
    private static RemoteViews timerLarge;
    private static RemoteViews timerSmall;
    /**
     * ICE contacts page of the main notification. Its layout depends on Ice_info_2_enableKey.
     */
    private static RemoteViews iceLarge;
    /**
     * ICE contacts page of the separate notification, built by showIceNotification with the same
     * layout choice as iceLarge.
     */
    private static RemoteViews iceLarge2;
    private static RemoteViews iceAutoLarge;
    private static RemoteViews iceAutoSmall;
    private static RemoteViews mapLarge;
    private static RemoteViews shortcutLarge;
    private static RemoteViews pinHelpLarge;
    private static RemoteViews gameLarge;
    /**
     * Header views of the separate notification under id 2500. Only showIceNotification and
     * updateIceHeaderSection touch them.
     */
    private static RemoteViews iceSmallHeader;
    private static RemoteViews iceHeaderLarge;
    private static RemoteViews myActivityLarge;
    /**
     * Activity page tab. Tab 1 shows the unnumbered keys, tab 2 the keys numbered 1, and tab 3 the
     * average over slots 1 to 7. Each tab button selects its tab, or returns to 1 when pressed on
     * that tab again. A page change resets it to 1.
     */
    private static int myActivityTab = 1;
    /**
     * Cell texts of the game grid: 48 entries read as 4 rows of 12, or only the first 12 read as 2
     * rows of 6. updateGames replaces it from GamesActivity only when a new table is due, so
     * between builds it keeps the last table in memory.
     */
    private static String[] words = new String[48];


    //Notification
    protected static void showIceNotification(final Context context) {

        // Builds and posts the separate ICE notification under id 2500, with its own header views
        // and independent of the mode pages under id 2456. Both switches default to true, so unset
        // keys mean the notification is shown.
        final SharedPreferences pref = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        final Resources res = context.getResources();
        final NotificationManager notificationManager2 = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The non-short-circuit | reads both keys. Either one being false is enough to remove the
        // notification and skip building it.
        if (!(pref.getBoolean("Ice_own_notiKey", true)) | !(pref.getBoolean("Notif_enabledKey", true))) {
            notificationManager2.cancel(2500);
            return;
        }

        // New view objects on each call keep actions recorded by an earlier call from piling up in
        // them.
        iceSmallHeader = new RemoteViews(context.getPackageName(), R.layout.view_header_small_ice);
        iceHeaderLarge = new RemoteViews(context.getPackageName(), R.layout.view_header_large_ice);
        // With the second info enabled, the alternative layout is used and its extra text line is
        // filled from Ice_info_2_txtKey. Otherwise the plain layout is used, and no text is set.
        if (pref.getBoolean("Ice_info_2_enableKey",false)) {
            iceLarge2 = new RemoteViews(context.getPackageName(), R.layout.view_ice_large2);
            iceLarge2.setTextViewText(R.id.view_ice_2_txt, pref.getString("Ice_info_2_txtKey", ""));
        } else {
            iceLarge2 = new RemoteViews(context.getPackageName(), R.layout.view_ice_large);
        }

        //intents
        for (final int buttons : Arrays.asList(
                R.id.button_ice_1_call, R.id.button_ice_2_call, R.id.button_ice_3_call)) {
            // Each call button sends a broadcast to ButtonReceiver carrying its view id, which
            // handleClick maps to the matching stored number. The view id is also the request
            // code. PendingIntent matching ignores extras, so with one shared code all three
            // buttons would get the first PendingIntent and report the same id.
            final Intent intent = new Intent(context, ButtonReceiver.class)
                    .putExtra("id", buttons);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, buttons, intent, 0);
            iceLarge2.setOnClickPendingIntent(buttons, pendingIntent);
        }

        // The profile and map buttons start MyIntentService with codes 1 and 2. Each code is
        // passed both as an extra and as the request code, which keeps the two PendingIntents
        // apart. FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the same code.
        Intent serviceIntent1 = new Intent(context, MyIntentService.class);
        serviceIntent1.putExtra("IntentService_requestCode", 1);
        PendingIntent pendingIntentService1 = PendingIntent.getService(context, 1, serviceIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
        iceLarge2.setOnClickPendingIntent(R.id.button_ice_profile, pendingIntentService1);

        Intent serviceIntent2 = new Intent(context, MyIntentService.class);
        serviceIntent2.putExtra("IntentService_requestCode", 2);
        PendingIntent pendingIntentService2 = PendingIntent.getService(context, 2, serviceIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
        iceLarge2.setOnClickPendingIntent(R.id.button_ice_map, pendingIntentService2);

        //update views
        iceHeaderLarge.setTextViewText(R.id.view_header_ice, pref.getString("NotiMode_title_1", ""));
        iceSmallHeader.setTextViewText(R.id.view_header_ice, pref.getString("NotiMode_title_1","") + "   " + res.getString(R.string.Arrow_down));

        // Clearing the container before adding the page keeps repeated calls from nesting it more
        // than once.
        iceHeaderLarge.removeAllViews(R.id.view_header_ice_large_merge);
        iceHeaderLarge.addView(R.id.view_header_ice_large_merge, iceLarge2);
        iceSmallHeader.setViewVisibility(R.id.view_small_header_ice_dummy, View.VISIBLE);

        // Fills contact rows and button labels into iceHeaderLarge. It has to follow the addView
        // above, because those ids belong to the nested page.
        updateIceHeaderSection(context);

        //Notification creation
        final String CHANNEL_ID = "ICEinfo";
        final String CHANNEL_NAME = res.getString(R.string.AppLabel) + " " + res.getString(R.string.Noti_mode_ice_info);
        final NotificationCompat.Builder notificationBuilder;

        // The channel is created only when absent, and later calls leave an existing channel
        // unchanged. buildNotification uses the same id "ICEinfo" with a shorter name, so the name
        // shown depends on which of the two runs first on a device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // for Oreo and newer devices
            NotificationChannel notificationChannel = notificationManager2.getNotificationChannel(CHANNEL_ID);
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setSound(null, null);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager2.createNotificationChannel(notificationChannel);
            }
        }

        //Intents
        final Intent intent = new Intent(context, IceActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing IceActivity to the front instead of
        // stacking a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        notificationBuilder.setSmallIcon(R.drawable.ic_ice_invert);

        notificationBuilder.setContentIntent(pendingIntent);

        // The collapsed view gets the small ICE header and the expanded view the large one.
        // setOnlyAlertOnce keeps repeated posts under id 2500 from alerting again.
        notificationBuilder.setContent(iceSmallHeader);
        notificationBuilder.setCustomBigContentView(iceHeaderLarge);
        notificationBuilder.setSound(null);
        notificationBuilder.setOnlyAlertOnce(true);

        //build
        notificationManager2.notify(2500, notificationBuilder.build());
    }


    /**
     * Shows the calculator formula and result, read from Calc_formelKey and Calc_resultKey, in
     * both headers. buildNotification calls it in mode 16, after calcSmall and calcLarge are
     * nested, because the display ids belong to those pages.
     */
    protected static void updateCalc(final Context context) {
        final SharedPreferences pref = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        final Resources res = context.getResources();

        //update views
        smallHeader.setTextViewText(R.id.view_calc_display, pref.getString("Calc_formelKey", ""));
        smallHeader.setTextViewText(R.id.view_calc_result, pref.getString("Calc_resultKey", ""));
        largeHeader.setTextViewText(R.id.view_calc_display, pref.getString("Calc_formelKey", ""));
        largeHeader.setTextViewText(R.id.view_calc_result, pref.getString("Calc_resultKey", ""));

        // A non-empty stored memory paints the memory-set button dark green and an empty one
        // black, so the user can see whether a value is held.
        if (!(pref.getString("Calc_memoryKey","")).equals("")) {
            largeHeader.setTextColor(R.id.button_calc_mset, res.getColor(R.color.colorDarkGreen));
        }
        else {
            largeHeader.setTextColor(R.id.button_calc_mset, res.getColor(R.color.colorBlack));
        }
    }


    /**
     * Starts a direct phone call to phoneNumber. With the keyguard active and allowedIfLocked
     * false, only a toast appears. An empty number does nothing. Without the CALL_PHONE
     * permission, a toast explains why no call starts.
     */
    private static void callNumber(final Context context, final String phoneNumber, final boolean allowedIfLocked) {
        final SharedPreferences pref = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        final Resources res = context.getResources();
        final KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        final boolean isKeyguardActive = km.inKeyguardRestrictedInputMode();

        // The lock check comes first, so a locked phone shows the lock toast even for an empty
        // number.
        if (!(allowedIfLocked) && isKeyguardActive) {
            Toast.makeText(context, res.getString(R.string.Call_disabled_phone_locked), Toast.LENGTH_LONG).show();
        } else if (phoneNumber.length() > 0) {
            final Intent intent = new Intent(Intent.ACTION_CALL);
            // The stored number goes into the tel: URI unchanged. FLAG_ACTIVITY_NEW_TASK is
            // required because the context here comes from a broadcast receiver, not from an
            // activity.
            intent.setData(Uri.parse("tel:" + phoneNumber));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Permission is checked at tap time, so a permission granted later takes effect
            // without rebuilding the notification.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                context.startActivity(intent);
                Log.d("NotiTools: ", "PHONE CALL" + phoneNumber);
            } else {
                // Show an explanation to the user.
                Toast.makeText(context, res.getString(R.string.Call_phone_no_permission), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Starts a voice call in an external messaging app by viewing a contacts data row with that
     * app's call MIME type. The lock rule reads Qd_phone_lockedKey, defaulting to true, so an
     * unset key allows these calls on a locked screen.
     */
    private static void callWhatsApp(final Context context, final long whatsAppContactId) {
        final SharedPreferences pref = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        final Resources res = context.getResources();

        final KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        final boolean isKeyguardActive = km.inKeyguardRestrictedInputMode();

        if (!(pref.getBoolean("Qd_phone_lockedKey", true)) && isKeyguardActive) {
            Toast.makeText(context, res.getString(R.string.Call_disabled_phone_locked), Toast.LENGTH_LONG).show();
        } else if (whatsAppContactId > 0) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                // The id names a row of the contacts data table. The type string and setPackage
                // restrict the intent to the calling action of that one app.
                final String callUri = "content://com.android.contacts/data/" + String.valueOf(whatsAppContactId);
                final Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(callUri), "vnd.android.cursor.item/vnd.com.whatsapp.voip.call");
                intent.setPackage("com.whatsapp");
                context.startActivity(intent);
                Log.d("NotiTools: ", "WHATSAPP CALL" + whatsAppContactId);
            } else {
                // Show an explanation to the user.
                Toast.makeText(context, res.getString(R.string.Call_phone_no_permission), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Converts meters to kilometers as text: one decimal below 100 km, none from 100 km up. For
     * example, 3333 gives 3.333 and prints "3.3", 12345 prints "12.3", and 150000 prints "150". A
     * DecimalFormat built from a pattern uses the default locale's symbols, so the separator can
     * be a comma.
     */
    private static String formatMetersAsKm(final int meters) {
        final DecimalFormat decimalFormat1 = new DecimalFormat("#0.0");
        final DecimalFormat decimalFormat2 = new DecimalFormat("#0.0");
        final DecimalFormat decimalFormat3 = new DecimalFormat("#0");
        final float floatValue = meters/1000f;
        final String formattedValue;

        if (floatValue < 10f) formattedValue = decimalFormat1.format(floatValue);
        else if (floatValue < 100f) formattedValue = decimalFormat2.format(floatValue);
        else formattedValue = decimalFormat3.format(floatValue);

        return formattedValue;
    }


    /**
     * Parses the marked-up titles built by the memo and PIN views. From Android N the mode
     * argument is required, and FROM_HTML_MODE_LEGACY keeps the older parsing. Earlier versions
     * use the single-argument form.
     */
    @SuppressWarnings("deprecation")
    private static Spanned toHtml(final String htmlString) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(htmlString);
        }
    }


    /**
     * Fills the game page. It regenerates the grid when due, sets title and colors from the last
     * answer, runs or freezes the chronometer, and adds grid rows with the difference cells
     * highlighted. It reads only preferences and the static words table; handleClick sets the keys
     * that drive it.
     */
    protected static void updateGames(final Context context) {
        final SharedPreferences pref = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        final Resources res = context.getResources();

        // A new table is due when a round runs, no result is shown and Game_updateKey is set, or
        // whenever Game_update_modeKey is set. Starting a round sets exactly that first state, so
        // the first build of a round draws a fresh table. Both flags are cleared even for a game
        // number outside 1 to 3, which keeps the old table.
        if (((pref.getInt("Game_1_activKey", 0) == 1)
                & (!(pref.getBoolean("Game_1_show_diffKey", true))) & (pref.getBoolean("Game_updateKey", true)))
                | (pref.getBoolean("Game_update_modeKey", true))) {
            switch (pref.getInt("Game_nrKey", 0)) {
                case 1:
                    words = GamesActivity.createGame1Table(context);
                    break;
                case 2:
                    words = GamesActivity.createGame2Table(context);
                    break;
                case 3:
                    words = GamesActivity.createGame3Table(context);
                    break;
            }
            editor.putBoolean("Game_updateKey", false);
            editor.putBoolean("Game_update_modeKey", false);
            editor.apply();
        }

        final int arrayRows;
        final long offset;
        final int highlightColor;

        //title
        if (pref.getBoolean("Game_1_wrong_answerKey", true)) {
            // A wrong answer shows a red title and a red chronometer background, uses red for the
            // difference cells, and adds 30000 ms to the shown time. That matches the 30 s added
            // to the saved result in handleClick.
            largeHeader.setTextViewText(R.id.view_game1_header, res.getString(R.string.Games_game_wrong));
            largeHeader.setTextColor(R.id.view_game1_header, Color.RED);
            largeHeader.setInt(R.id.view_game1_chrono, "setBackgroundColor", Color.RED);
            offset = 30000;
            highlightColor = Color.RED;
        } else {
            // A correct answer highlights in green with no penalty. Without a result to show, the
            // title names the game. Color 0 never reaches a cell in that case, because cells are
            // painted only while Game_1_show_diffKey is set.
            if (pref.getBoolean("Game_1_show_diffKey", true)) {
                largeHeader.setTextViewText(R.id.view_game1_header, res.getString(R.string.Games_game_correct));
                largeHeader.setTextColor(R.id.view_game1_header, res.getColor(R.color.colorDarkGreen));
                offset = 0;
                highlightColor = Color.GREEN;
            } else {
                offset = 0;
                highlightColor = 0;
                switch (pref.getInt("Game_nrKey", 0)) {
                    case 1:
                        largeHeader.setTextViewText(R.id.view_game1_header, res.getString(R.string.Games_game_1_header));
                        break;
                    case 2:
                        largeHeader.setTextViewText(R.id.view_game1_header, res.getString(R.string.Games_game_2_header));
                        break;
                    case 3:
                        // Game 3 appends the stored target word to its title.
                        largeHeader.setTextViewText(R.id.view_game1_header, res.getString(R.string.Games_game_3_header) +" "+pref.getString("Game_3_wordKey",""));
                        break;
                }
            }
        }

        //display chrono and buttons
        if (pref.getInt("Game_1_activKey", 0) == 1) {
            largeHeader.setTextViewText(R.id.button_game1_start, res.getString(R.string.Games_game_stop));
            // A running round counts from its stored start, also when the view is rebuilt.
            largeHeader.setChronometer(R.id.view_game1_chrono, SystemClock.elapsedRealtime() - (System.currentTimeMillis() - pref.getLong("Game_1_start_time_stampKey", 0)), null, true);
            // The yes and no answer buttons are offered only while a round runs.
            largeHeader.setViewVisibility(R.id.button_game1_yes, View.VISIBLE);
            largeHeader.setViewVisibility(R.id.button_game1_no, View.VISIBLE);
        } else {
            largeHeader.setTextViewText(R.id.button_game1_start, res.getString(R.string.Games_game_start));
            // A stopped round shows stop minus start plus any penalty, frozen. For example, 45000
            // ms between the stamps after a wrong answer sets the base 75000 ms back, so it reads
            // 01:15. Stamps written with the same time, as on start or stop, give 00:00.
            final long cTime = (pref.getLong("Game_1_stop_time_stampKey", 0) - pref.getLong("Game_1_start_time_stampKey", 0));
            largeHeader.setChronometer(R.id.view_game1_chrono, SystemClock.elapsedRealtime() - cTime - offset, null, false);
            largeHeader.setViewVisibility(R.id.button_game1_yes, View.INVISIBLE);
            largeHeader.setViewVisibility(R.id.button_game1_no, View.INVISIBLE);
        }

        //display list
        final int index0 = pref.getInt("Game_1_diff_indexKey",0);
        final int index1 = pref.getInt("Game_1_diff_index2Key",0);
        final int index2 = pref.getInt("Game_1_diff_index3Key",0);
        final int index3 = pref.getInt("Game_1_diff_index4Key",0);

        final int switchKey = pref.getInt("Game_nrKey",0);
        final boolean bigTable;
        // Games 1 and 2 can use either grid size. Game 3, or any other number, uses the 48-cell
        // grid.
        if (switchKey == 1) { bigTable = pref.getBoolean("Game_1_table_bigKey",true);}
        else if (switchKey == 2) { bigTable = pref.getBoolean("Game_2_table_bigKey",true);}
        else { bigTable = true; }

        if (bigTable) {
            arrayRows = 4;

            // Row r shows words[12r] to words[12r+11]; row 2, for example, shows entries 24 to 35.
            for (int rows = 0; rows < arrayRows; rows++) {
                final RemoteViews gameRow = new RemoteViews(context.getPackageName(), R.layout.game_1_row_12);
                gameRow.setTextViewText(R.id.value_1,words[0+rows*12]);
                gameRow.setTextViewText(R.id.value_2,words[1+rows*12]);
                gameRow.setTextViewText(R.id.value_3,words[2+rows*12]);
                gameRow.setTextViewText(R.id.value_4,words[3+rows*12]);
                gameRow.setTextViewText(R.id.value_5,words[4+rows*12]);
                gameRow.setTextViewText(R.id.value_6,words[5+rows*12]);
                gameRow.setTextViewText(R.id.value_7,words[6+rows*12]);
                gameRow.setTextViewText(R.id.value_8,words[7+rows*12]);
                gameRow.setTextViewText(R.id.value_9,words[8+rows*12]);
                gameRow.setTextViewText(R.id.value_10,words[9+rows*12]);
                gameRow.setTextViewText(R.id.value_11,words[10+rows*12]);
                gameRow.setTextViewText(R.id.value_12,words[11+rows*12]);


                // With a result shown and a difference present, each cell whose flat index equals
                // one of the four stored indexes gets the highlight color. Example: index 27 lies
                // in row 2 (27 = 24 + 3), so that row's value_4 is painted.
                if ((index0 < 48) & pref.getBoolean("Game_1_show_diffKey", true)) {
                    if ((0+rows*12 == index0) | (0+rows*12 == index1) | (0+rows*12 == index2) | (0+rows*12 == index3)) {
                        gameRow.setInt(R.id.value_1, "setBackgroundColor", highlightColor);
                    }
                    if ((1+rows*12 == index0) | (1+rows*12 == index1) | (1+rows*12 == index2) | (1+rows*12 == index3)) {
                        gameRow.setInt(R.id.value_2, "setBackgroundColor", highlightColor);
                    }
                    if ((2+rows*12 == index0) | (2+rows*12 == index1) | (2+rows*12 == index2) | (2+rows*12 == index3)) {
                        gameRow.setInt(R.id.value_3, "setBackgroundColor", highlightColor);
                    }
                    if ((3+rows*12 == index0) | (3+rows*12 == index1) | (3+rows*12 == index2) | (3+rows*12 == index3)) {
                        gameRow.setInt(R.id.value_4, "setBackgroundColor", highlightColor);
                    }
                    if ((4+rows*12 == index0) | (4+rows*12 == index1) | (4+rows*12 == index2) | (4+rows*12 == index3)) {
                        gameRow.setInt(R.id.value_5, "setBackgroundColor", highlightColor);
                    }
                    if ((5+rows*12 == index0) | (5+rows*12 == index1) | (5+rows*12 == index2) | (5+rows*12 == index3)) {
                        gameRow.setInt(R.id.value_6, "setBackgroundColor", highlightColor);
                    }
                    if ((6+rows*12 == index0) | (6+rows*12 == index1) | (6+rows*12 == index2) | (6+rows*12 == index3)) {
                        gameRow.setInt(R.id.value_7, "setBackgroundColor", highlightColor);
                    }
                    if ((7+rows*12 == index0) | (7+rows*12 == index1) | (7+rows*12 == index2) | (7+rows*12 == index3)) {
                        gameRow.setInt(R.id.value_8, "setBackgroundColor", highlightColor);
                    }
                    if ((8+rows*12 == index0) | (8+rows*12 == index1) | (8+rows*12 == index2) | (8+rows*12 == index3)) {
                        gameRow.setInt(R.id.value_9, "setBackgroundColor", highlightColor);
                    }
                    if ((9+rows*12 == index0) | (9+rows*12 == index1) | (9+rows*12 == index2) | (9+rows*12 == index3)) {
                        gameRow.setInt(R.id.value_10, "setBackgroundColor", highlightColor);
                    }
                    if ((10+rows*12 == index0) | (10+rows*12 == index1) | (10+rows*12 == index2) | (10+rows*12 == index3)) {
                        gameRow.setInt(R.id.value_11, "setBackgroundColor", highlightColor);
                    }
                    if ((11+rows*12 == index0) | (11+rows*12 == index1) | (11+rows*12 == index2) | (11+rows*12 == index3)) {
                        gameRow.setInt(R.id.value_12, "setBackgroundColor", highlightColor);
                    }
                }
                // A result on a grid with no difference paints every cell green, whatever the
                // answer, to show there was nothing to find.
                if ((index0 >= 48) & pref.getBoolean("Game_1_show_diffKey", true)) {
                    gameRow.setInt(R.id.value_1, "setBackgroundColor", Color.GREEN);
                    gameRow.setInt(R.id.value_2, "setBackgroundColor", Color.GREEN);
                    gameRow.setInt(R.id.value_3, "setBackgroundColor", Color.GREEN);
                    gameRow.setInt(R.id.value_4, "setBackgroundColor", Color.GREEN);
                    gameRow.setInt(R.id.value_5, "setBackgroundColor", Color.GREEN);
                    gameRow.setInt(R.id.value_6, "setBackgroundColor", Color.GREEN);
                    gameRow.setInt(R.id.value_7, "setBackgroundColor", Color.GREEN);
                    gameRow.setInt(R.id.value_8, "setBackgroundColor", Color.GREEN);
                    gameRow.setInt(R.id.value_9, "setBackgroundColor", Color.GREEN);
                    gameRow.setInt(R.id.value_10, "setBackgroundColor", Color.GREEN);
                    gameRow.setInt(R.id.value_11, "setBackgroundColor", Color.GREEN);
                    gameRow.setInt(R.id.value_12, "setBackgroundColor", Color.GREEN);
                }

                // Rows are appended to the game page's container. The views come fresh from
                // createRemoteViews, so rows from earlier builds are not present.
                largeHeader.addView(R.id.view_game1, gameRow);
            }
        } else {
            // Small grid: 2 rows of 6 taken from words[0] to words[11]. Only the first two indexes
            // are compared.
            arrayRows = 2;
            for (int rows = 0; rows < arrayRows; rows++) {
                final RemoteViews gameRow = new RemoteViews(context.getPackageName(), R.layout.game_1_row_6);
                gameRow.setTextViewText(R.id.value_1, words[0 + rows * 6]);
                gameRow.setTextViewText(R.id.value_2, words[1 + rows * 6]);
                gameRow.setTextViewText(R.id.value_3, words[2 + rows * 6]);
                gameRow.setTextViewText(R.id.value_4, words[3 + rows * 6]);
                gameRow.setTextViewText(R.id.value_5, words[4 + rows * 6]);
                gameRow.setTextViewText(R.id.value_6, words[5 + rows * 6]);

                // Here the cutoff is 12, the cell count of the small grid. For example, row 1's
                // value_3 is index 8 (6 + 2).
                if ((index0 < 12) & pref.getBoolean("Game_1_show_diffKey", true)) {
                    if (((0 + rows * 6 == index0) | (0 + rows * 6 == index1))) { gameRow.setInt(R.id.value_1, "setBackgroundColor", highlightColor); }
                    if (((1 + rows * 6 == index0) | (1 + rows * 6 == index1))) { gameRow.setInt(R.id.value_2, "setBackgroundColor", highlightColor); }
                    if (((2 + rows * 6 == index1) | (2 + rows * 6 == index0))) { gameRow.setInt(R.id.value_3, "setBackgroundColor", highlightColor); }
                    if (((3 + rows * 6 == index1) | (3 + rows * 6 == index0))) { gameRow.setInt(R.id.value_4, "setBackgroundColor", highlightColor); }
                    if (((4 + rows * 6 == index1) | (4 + rows * 6 == index0))) { gameRow.setInt(R.id.value_5, "setBackgroundColor", highlightColor); }
                    if (((5 + rows * 6 == index1) | (5 + rows * 6 == index0))) { gameRow.setInt(R.id.value_6, "setBackgroundColor", highlightColor); }
                }
                // The same all-green marking as in the big grid, for indexes from 12 up.
                if ((index0 >= 12) & pref.getBoolean("Game_1_show_diffKey", true)) {
                    gameRow.setInt(R.id.value_1, "setBackgroundColor", Color.GREEN);
                    gameRow.setInt(R.id.value_2, "setBackgroundColor", Color.GREEN);
                    gameRow.setInt(R.id.value_3, "setBackgroundColor", Color.GREEN);
                    gameRow.setInt(R.id.value_4, "setBackgroundColor", Color.GREEN);
                    gameRow.setInt(R.id.value_5, "setBackgroundColor", Color.GREEN);
                    gameRow.setInt(R.id.value_6, "setBackgroundColor", Color.GREEN);
                }

                largeHeader.addView(R.id.view_game1, gameRow);
            }
        }
    }


    /**
     * Draws a drawable at its intrinsic size into a new ARGB_8888 bitmap. It needs a positive
     * intrinsic width and height, since createBitmap rejects sizes of zero or less. setBounds to
     * the full canvas makes the drawable fill it.
     */
    private static Bitmap drawableToBitmap (Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }


    //button id
    private static void handleClick(final Context context, final int id) {

        //button id
        Log.d("handleClick:", String.valueOf(id));
        // Carries out a tap on a notification button, identified by the view id that
        // ButtonReceiver takes from the broadcast. Most cases store new state and then rebuild the
        // whole notification through updateNotification. The quick-dial and messaging-app calls do
        // not rebuild. Any id not listed goes to Calculator.onButton, so the calculator keys and
        // an intent without an id all end there.
        final SharedPreferences pref = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        final Resources res = context.getResources();

        switch (id) {
            case R.id.button_back:
                // Steps back through the 20 pages, skipping page 1 while the ICE info has its own
                // notification and wrapping from below 1 to 20. It stops at the first page whose
                // Noti_mode_enable_ key is true; unset keys count as enabled. Example: on page 3,
                // with page 2 disabled and the own notification on, the walk tries 2, skips 1 to
                // 0, wraps to 20 and stops there if 20 is enabled. After 20 steps without a hit,
                // the last value stays.
                int prevPage = pref.getInt("NotiModeKey", 0);
                for (int a = 0; a < 20; a++) {
                    prevPage--;
                    if (prevPage == 1 & pref.getBoolean("Ice_own_notiKey", true)) prevPage--;
                    if (prevPage < 1) prevPage = 20;
                    if (pref.getBoolean("Noti_mode_enable_" + String.valueOf(prevPage), true)) break;
                }
                editor.putInt("NotiModeKey", prevPage);
                // Leaving a page resets the memo page to its overview, stops any game round and
                // hides its result.
                editor.putInt("Memo_modeKey", 0);
                editor.putInt("Game_1_activKey", 0);
                editor.putInt("Game_1_diff_indexKey", 999);
                editor.putBoolean("Game_1_show_diffKey", false);
                editor.apply();

                // Disarming here keeps a half-finished two-tap action from firing on the next
                // page.
                panicArmed = false;
                resetArmed = false;
                map3Armed = false;
                map2Armed = false;
                map1Armed = false;
                myActivityTab = 1;
                updateNotification(context);
                break;

            case R.id.button_forw:
                // The same walk forward. Past 20 it wraps to 1, and page 1 is skipped to 2 while
                // the ICE info has its own notification. Example: from 20 it goes to 1 and then to
                // 2, and checks whether 2 is enabled.
                int nextPage = pref.getInt("NotiModeKey", 0);
                for (int a = 0; a < 20; a++) {
                    nextPage++;
                    if (nextPage > 20) nextPage = 1;
                    if (nextPage == 1 & pref.getBoolean("Ice_own_notiKey", true)) nextPage++;
                    if (pref.getBoolean("Noti_mode_enable_" + String.valueOf(nextPage), true)) break;
                }
                editor.putInt("NotiModeKey", nextPage);
                editor.putInt("Memo_modeKey", 0);
                editor.putInt("Game_1_activKey", 0);
                editor.putInt("Game_1_diff_indexKey", 999);
                editor.putBoolean("Game_1_show_diffKey", false);
                editor.apply();

                panicArmed = false;
                resetArmed = false;
                map3Armed = false;
                map2Armed = false;
                map1Armed = false;
                myActivityTab = 1;
                updateNotification(context);
                break;

            case R.id.view_small_header:
                // Tapping the collapsed header, its bottom strip or the expand button asks for the
                // expanded view. buildNotification attaches the large header while Noti_toggleKey
                // is true.
                editor.putBoolean("Noti_toggleKey", true).apply();
                updateNotification(context);
                break;

            case R.id.view_small_header_bottom:
                editor.putBoolean("Noti_toggleKey", true).apply();
                updateNotification(context);
                break;

            case R.id.button_expand_more:
                editor.putBoolean("Noti_toggleKey", true).apply();
                updateNotification(context);
                break;

            case R.id.button_expand_less:
                // A collapse lasts for one build only. buildNotification writes Noti_toggleKey
                // back to true after posting, so the next rebuild offers the large view again.
                editor.putBoolean("Noti_toggleKey", false).apply();
                updateNotification(context);
                break;

            case R.id.button_ice_auto_reset:
                // The second tap of the reset button restores the remaining seconds to the
                // configured time, records a manual-reset entry with date and time, and zeroes all
                // four alarm counters. The first tap only arms it.
                if (resetArmed) {
                    resetArmed = false;

                    editor.putInt("RestTimeSecKey", pref.getInt("setTimeKey", 0));
                    SimpleDateFormat dateFormat = new SimpleDateFormat("d.MM.yyy, HH:mm");
                    String currentDateTimeString = dateFormat.format(Calendar.getInstance().getTime());
                    editor.putString("LastActionKey", res.getString(R.string.Reset_manual) + " " + currentDateTimeString);
                    editor.putString("LastActionModeKey", "RESET MANUAL");

                    editor.putInt("AlarmCounterKey", 0);
                    editor.putInt("Alarm1CounterKey", 0);
                    editor.putInt("Alarm2CounterKey", 0);
                    editor.putInt("Alarm3CounterKey", 0);
                    editor.apply();
                } else {
                    resetArmed = true;
                }
                updateNotification(context);
                break;

            case R.id.button_ice_auto_panic:
                // The second tap of the panic button sets PanicAlertKey and takes one of three
                // routes. The first tap only arms it and turns the button yellow.
                if (panicArmed) {
                    panicArmed = false;

                    // The first route needs location enabled for at least one of the three slots,
                    // no location request or map tracking already running, and both location
                    // permissions. The non-short-circuit operators evaluate every part.
                    final boolean mapPeriodicLocationRequest = (pref.getBoolean("Ena1LocKey", false)
                            | pref.getBoolean("Ena2LocKey", false) | pref.getBoolean("Ena3LocKey", false))
                            & !(pref.getBoolean("LocRequestOnKey", false)) & !(pref.getBoolean("MapTrackingOnKey", false))
                            & ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            & ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                    if (mapPeriodicLocationRequest) {
                        // Asks MapActivity for location updates in mode 1, with the once-only flag
                        // set and the mode counter at 0. Unlike the other two routes, this one
                        // leaves the alarm counters as they are.
                        editor.putBoolean("PanicAlertKey", true);
                        editor.putBoolean("LocRequestOnlyOnceKey", true);
                        editor.putInt("LocModeKey", 1);
                        editor.putInt("LocModeCounterKey", 0);
                        editor.apply();
                        MapActivity.initLocationClient(context.getApplicationContext());
                        MapActivity.startLocationUpdates(context.getApplicationContext());
                        Log.d("Noti", " Request location only once");

                    } else if (pref.getBoolean("onOffKey", false)) {
                        // The second route, taken when onOffKey is set, zeroes the three per-alarm
                        // counters and fires AlarmReceiver_Ice_Auto about one second from now.
                        editor.putBoolean("PanicAlertKey", true);

                        editor.putInt("Alarm1CounterKey", 0);
                        editor.putInt("Alarm2CounterKey", 0);
                        editor.putInt("Alarm3CounterKey", 0);
                        editor.apply();

                        final Intent intent = new Intent(context, AlarmReceiver_Ice_Auto.class); // Build the intent
                        // FLAG_CANCEL_CURRENT drops any pending broadcast with request code 0 for
                        // that receiver before making a new one. ELAPSED_REALTIME_WAKEUP fires
                        // even while the device sleeps.
                        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, pendingIntent);

                    } else {
                        // The third route, taken when onOffKey is off, zeroes the counters and
                        // starts the background service directly.
                        editor.putBoolean("PanicAlertKey", true);

                        editor.putInt("Alarm1CounterKey", 0);
                        editor.putInt("Alarm2CounterKey", 0);
                        editor.putInt("Alarm3CounterKey", 0);
                        editor.apply();

                        //start background service
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // From Oreo on, a service started while the app is in the background
                            // must be started as a foreground service.
                            context.startForegroundService(new Intent(context, BackgroundService_Ice_Auto.class));
                        } else {
                            context.startService(new Intent(context, BackgroundService_Ice_Auto.class));
                        }
                    }

                } else {
                    panicArmed = true;
                }
                updateNotification(context);
                break;

            case R.id.button_ice_1_call:
                // ICE calls read Ice_call_phone_lockedKey, which defaults to allowing calls on a
                // locked screen, and they rebuild the notification afterwards.
                callNumber(context, pref.getString("Ice_num_1Key", ""), pref.getBoolean("Ice_call_phone_lockedKey", true));

                updateNotification(context);
                break;

            case R.id.button_ice_2_call:
                callNumber(context, pref.getString("Ice_num_2Key", ""), pref.getBoolean("Ice_call_phone_lockedKey", true));

                updateNotification(context);
                break;

            case R.id.button_ice_3_call:
                callNumber(context, pref.getString("Ice_num_3Key", ""), pref.getBoolean("Ice_call_phone_lockedKey", true));

                updateNotification(context);
                break;

            case R.id.button_map_1_set:
                // The map-set buttons are two-tap as well. The first tap arms the slot. The second
                // copies the last stored position from LocLati2Key and LocLong2Key into that place
                // slot and marks it set. With no position stored, both copied values are 0.
                if (!map1Armed) {
                    map1Armed = true;
                } else {
                    map1Armed = false;

                    //save
                    editor.putLong("Place1LocLatiKey", pref.getLong("LocLati2Key", 0));
                    editor.putLong("Place1LocLongKey", pref.getLong("LocLong2Key", 0));
                    editor.putBoolean("Place1LocKey", true);
                    editor.apply();

                    Toast.makeText(context, res.getString(R.string.Toast_location_is_set), Toast.LENGTH_LONG).show();
                }

                updateNotification(context);
                break;

            case R.id.button_map_2_set:
                if (!map2Armed) {
                    map2Armed = true;
                } else {
                    map2Armed = false;

                    //save
                    editor.putLong("Place2LocLatiKey", pref.getLong("LocLati2Key", 0));
                    editor.putLong("Place2LocLongKey", pref.getLong("LocLong2Key", 0));
                    editor.putBoolean("Place2LocKey", true);
                    editor.apply();

                    Toast.makeText(context, res.getString(R.string.Toast_location_is_set), Toast.LENGTH_LONG).show();
                }

                updateNotification(context);
                break;

            case R.id.button_map_3_set:
                if (!map3Armed) {
                    map3Armed = true;
                } else {
                    map3Armed = false;

                    //save
                    editor.putLong("Place3LocLatiKey", pref.getLong("LocLati2Key", 0));
                    editor.putLong("Place3LocLongKey", pref.getLong("LocLong2Key", 0));
                    editor.putBoolean("Place3LocKey", true);
                    editor.apply();

                    Toast.makeText(context, res.getString(R.string.Toast_location_is_set), Toast.LENGTH_LONG).show();
                }

                updateNotification(context);
                break;

            case R.id.button_timer_start:
                // Start depends on the mode. Outside countdown mode it starts counting up from
                // now. In countdown mode it starts a countdown of timerMillis and sets an exact
                // wakeup alarm for its end. The chronometer calls on the headers here are
                // discarded on rebuild, because createRemoteViews makes new header objects. What
                // the notification shows comes from updateTimerViews reading the saved keys.
                if (!(pref.getBoolean("Timer_counts_downKey", true))) {
                    largeHeader.setChronometer(R.id.view_timer_chrono, SystemClock.elapsedRealtime(), null, true);
                    smallHeader.setChronometer(R.id.view_timer_small_chrono, SystemClock.elapsedRealtime(), null, true);

                    // The wall-clock start is saved so updateTimerViews can compute elapsed time
                    // after any rebuild.
                    editor.putLong("Timer_started_timeKey", System.currentTimeMillis());
                    editor.putBoolean("Timer_activeKey", true);
                    editor.putBoolean("Timer_counts_upKey", true);

                    editor.putBoolean("Timer_counts_downKey", false);
                    final Date currentTime = new Date();
                    final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                    editor.putString("Timer_test_startKey", timeFormat.format(currentTime));
                    editor.apply();
                    updateNotification(context);
                } else {
                    if ((pref.getBoolean("Timer_counts_downKey", true))) {
                        largeHeader.setChronometer(R.id.view_timer_chrono, SystemClock.elapsedRealtime() - timerMillis, null, true);
                        smallHeader.setChronometer(R.id.view_timer_small_chrono, SystemClock.elapsedRealtime() - timerMillis, null, true);
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            largeHeader.setChronometerCountDown(R.id.view_timer_chrono, true);
                            smallHeader.setChronometerCountDown(R.id.view_timer_small_chrono, true);
                        }

                        //setting an alarm
                        final Intent intent = new Intent(context.getApplicationContext(), AlarmTimerReceiver.class);
                        // The receiver class and request code 1 identify this alarm, and reset
                        // builds the same intent to cancel it. Example: two 1-minute taps and one
                        // 10-second tap give 130000 ms, so the alarm fires 2:10 after start.
                        intent.putExtra("Timer_requestCode", 1);
                        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timerMillis, pendingIntent);

                        //save
                        editor.putLong("Timer_count_down_start_timeKey", System.currentTimeMillis());
                        // Start time and length together let updateTimerViews compute the time
                        // left as start + length - now. timerMillis itself is not cleared, so a
                        // later start in countdown mode reuses it.
                        editor.putLong("Timer_count_down_set_timeKey", timerMillis);

                        editor.putBoolean("Timer_activeKey", true);
                        editor.putBoolean("Timer_counts_upKey", false);
                        editor.putBoolean("Timer_counts_downKey", true);
                        editor.apply();
                        updateNotification(context);
                    }
                }
                break;

            case R.id.button_timer_stop:
                // Stop acts only while counting up. The first press freezes the display at the
                // elapsed time and marks the timer inactive. A press while already inactive also
                // clears both stamps and both mode flags, so the display returns to 00:00.
                if (pref.getBoolean("Timer_counts_upKey", true)) {
                    editor.putLong("Timer_stopped_timeKey", System.currentTimeMillis());
                    final long timeUsed = System.currentTimeMillis() - pref.getLong("Timer_started_timeKey", 0);

                    largeHeader.setChronometer(R.id.view_timer_chrono, SystemClock.elapsedRealtime() - timeUsed, null, false);
                    smallHeader.setChronometer(R.id.view_timer_small_chrono, SystemClock.elapsedRealtime() - timeUsed, null, false);

                    // Timer_activeKey is read before it is cleared below, so this tells whether
                    // the timer was already stopped before this press. The zero stop stamp put
                    // here overrides the one put above, since both go through the same editor.
                    if (!pref.getBoolean("Timer_activeKey", false)) {
                        editor.putLong("Timer_started_timeKey", 0);
                        editor.putLong("Timer_stopped_timeKey", 0);

                        editor.putBoolean("Timer_counts_upKey", false);
                        editor.putBoolean("Timer_counts_downKey", false);

                        editor.apply();
                        largeHeader.setTextViewText(R.id.view_timer_chrono, "00:00");
                        smallHeader.setTextViewText(R.id.view_timer_small_chrono, "");
                    }
                    editor.putBoolean("Timer_activeKey", false);

                    editor.apply();
                    updateNotification(context);
                }
                break;

            case R.id.button_timer_reset:
                // Reset zeroes the in-memory length and every saved stamp and flag, then cancels
                // the end alarm.
                timerMillis = 0;

                //save
                editor.putLong("Timer_started_timeKey", 0);
                editor.putLong("Timer_count_down_start_timeKey", 0);
                editor.putLong("Timer_stopped_timeKey", 0);
                editor.putBoolean("Timer_activeKey", false);

                editor.putBoolean("Timer_counts_upKey", false);
                editor.putBoolean("Timer_counts_downKey", false);
                editor.apply();

                //chrono
                largeHeader.setChronometer(R.id.view_timer_chrono, 0, null, false);
                smallHeader.setChronometer(R.id.view_timer_small_chrono, 0, null, false);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    largeHeader.setChronometerCountDown(R.id.view_timer_chrono, false);
                    smallHeader.setChronometerCountDown(R.id.view_timer_small_chrono, false);
                }

                largeHeader.setTextViewText(R.id.view_timer_chrono, "00:00");
                smallHeader.setTextViewText(R.id.view_timer_small_chrono, "");

                //Cancel alarm
                final Intent intent = new Intent(context.getApplicationContext(), AlarmTimerReceiver.class);
                intent.putExtra("Timer_requestCode", 1);
                // Alarm cancellation matches on the intent and the request code, not on extras, so
                // this rebuilt intent identifies the alarm set by start.
                final PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);

                updateNotification(context);
                break;

            case R.id.button_timer_plus_1:
                // The length can only grow while the timer is neither counting up nor running.
                // Both keys default to true, so with unset keys the taps do nothing. A valid tap
                // switches the timer into countdown mode and adds 10 s.
                if ((!(pref.getBoolean("Timer_counts_upKey", true))) & !(pref.getBoolean("Timer_activeKey", true))) {
                    //Timer mode
                    editor.putBoolean("Timer_counts_downKey", true);
                    timerMillis = timerMillis + 10000;
                }
                editor.apply();
                updateNotification(context);
                break;

            case R.id.button_timer_plus_2:
                if ((!(pref.getBoolean("Timer_counts_upKey", true))) & !(pref.getBoolean("Timer_activeKey", true))) {
                    //Timer mode
                    editor.putBoolean("Timer_counts_downKey", true);
                    timerMillis = timerMillis + 60000;

                }
                editor.apply();
                updateNotification(context);
                break;

            case R.id.button_timer_plus_3:
                if ((!(pref.getBoolean("Timer_counts_upKey", true))) & !(pref.getBoolean("Timer_activeKey", true))) {
                    //Timer mode
                    editor.putBoolean("Timer_counts_downKey", true);
                    timerMillis = timerMillis + 600000;
                }
                editor.apply();
                updateNotification(context);
                break;

            case R.id.button_timer_plus_4:
                if ((!(pref.getBoolean("Timer_counts_upKey", true))) & !(pref.getBoolean("Timer_activeKey", true))) {
                    //Timer mode
                    editor.putBoolean("Timer_counts_downKey", true);
                    timerMillis = timerMillis + 3600000;

                }
                editor.apply();
                updateNotification(context);
                break;

            case R.id.button_timer_plus_5:
                if ((!(pref.getBoolean("Timer_counts_upKey", true))) & !(pref.getBoolean("Timer_activeKey", true))) {
                    //Timer mode
                    editor.putBoolean("Timer_counts_downKey", true);
                    // 36000000 ms is 10 hours.
                    timerMillis = timerMillis + 36000000;

                }
                editor.apply();
                updateNotification(context);
                break;

            case R.id.button_timer_repeat:
                if ((!(pref.getBoolean("Timer_counts_upKey", true))) & !(pref.getBoolean("Timer_activeKey", true))) {
                    //Timer mode
                    editor.putBoolean("Timer_counts_downKey", true);

                    // Repeat loads the length of the last started countdown. Writing it back
                    // leaves the stored value unchanged.
                    timerMillis = pref.getLong("Timer_count_down_set_timeKey", 0);
                    editor.putLong("Timer_count_down_set_timeKey", timerMillis);

                }
                editor.apply();
                updateNotification(context);
                break;

            case R.id.button_memo_prev:
                // The overview pages through memos five at a time, starting at 1, 6, 11, 16, 21 or
                // 26. Prev clamps at 1 and next clamps at 26, so the last page shows memos 26 to
                // 30. From an unset index 0, next gives 5.
                int prevIndex = pref.getInt("Memo_overview_indexKey", 0) - 5;
                if (prevIndex < 1) prevIndex = 1;
                editor.putInt("Memo_overview_indexKey", prevIndex);
                editor.apply();
                updateNotification(context);
                break;

            case R.id.button_memo_up:
                editor.putInt("Memo_overview_indexKey", 1);
                editor.apply();
                updateNotification(context);
                break;

            case R.id.button_memo_next:
                int nextIndex = pref.getInt("Memo_overview_indexKey", 0) + 5;
                if (nextIndex > 26) nextIndex = 26;
                editor.putInt("Memo_overview_indexKey", nextIndex);
                editor.apply();
                updateNotification(context);
                break;

            case R.id.button_memo2_prev:
                // Steps to the previous memo that both exists and is shown, wrapping from 1 to 30
                // and trying at most 30 slots. Both keys default to true, so unset slots count as
                // present. Example: from 1, the first slot tried is 30.
                int prevMemoIndex = pref.getInt("Memo_notif_indexKey", 0);
                for (int a = 0; a < 30; a++) {
                    if (--prevMemoIndex < 1) prevMemoIndex = 30;
                    if (pref.getBoolean("Memo_exists_" + String.valueOf(prevMemoIndex), true)
                            & pref.getBoolean("Memo_show_" + String.valueOf(prevMemoIndex), true)) break;
                }
                editor.putInt("Memo_notif_indexKey", prevMemoIndex);
                editor.apply();
                updateNotification(context);
                break;

            case R.id.button_memo2_done:
                int memoIndex = pref.getInt("Memo_notif_indexKey", 0);
                // Toggles the done mark of the memo in view. An unset mark counts as done, so the
                // first tap clears it.
                if (pref.getBoolean("Memo_done_" + String.valueOf(memoIndex), true))
                    editor.putBoolean("Memo_done_" + String.valueOf(memoIndex), false);
                else editor.putBoolean("Memo_done_" + String.valueOf(memoIndex), true);

                editor.putInt("Memo_notif_indexKey", memoIndex);
                editor.apply();
                updateNotification(context);
                break;

            case R.id.button_memo2_up:
                editor.putInt("Memo_modeKey", 0);
                editor.apply();
                updateNotification(context);
                break;

            case R.id.button_memo2_next:
                int nextMemoIndex = pref.getInt("Memo_notif_indexKey", 0);
                for (int a = 0; a < 30; a++) {
                    if (++nextMemoIndex > 30) nextMemoIndex = 1;
                    if (pref.getBoolean("Memo_exists_" + String.valueOf(nextMemoIndex), true)
                            & pref.getBoolean("Memo_show_" + String.valueOf(nextMemoIndex), true)) break;
                }
                editor.putInt("Memo_notif_indexKey", nextMemoIndex);
                editor.apply();
                updateNotification(context);
                break;

            // Each of the five overview rows opens its memo in detail mode, at the overview start
            // plus the row offset 0 to 4. Example: start 6 and the third row give memo 8.
            case R.id.button_memo_header1:
                editor.putInt("Memo_modeKey", 1);
                editor.putInt("Memo_notif_indexKey", pref.getInt("Memo_overview_indexKey", 0) + 0);
                editor.apply();
                updateNotification(context);
                break;

            case R.id.button_memo_header2:
                editor.putInt("Memo_modeKey", 1);
                editor.putInt("Memo_notif_indexKey", pref.getInt("Memo_overview_indexKey", 0) + 1);
                editor.apply();
                updateNotification(context);
                break;

            case R.id.button_memo_header3:
                editor.putInt("Memo_modeKey", 1);
                editor.putInt("Memo_notif_indexKey", pref.getInt("Memo_overview_indexKey", 0) + 2);
                editor.apply();
                updateNotification(context);
                break;

            case R.id.button_memo_header4:
                editor.putInt("Memo_modeKey", 1);
                editor.putInt("Memo_notif_indexKey", pref.getInt("Memo_overview_indexKey", 0) + 3);
                editor.apply();
                updateNotification(context);
                break;

            case R.id.button_memo_header5:
                editor.putInt("Memo_modeKey", 1);
                editor.putInt("Memo_notif_indexKey", pref.getInt("Memo_overview_indexKey", 0) + 4);
                editor.apply();
                updateNotification(context);
                break;

            case R.id.button_pin_next:
                // PIN codes page like memos. Next and prev skip slots that do not exist or are
                // hidden, wrapping within 1 to 30.
                int nextPinIndex = pref.getInt("Pin_notif_indexKey", 0);
                for (int a = 0; a < 30; a++) {
                    if (++nextPinIndex > 30) nextPinIndex = 1;
                    if (pref.getBoolean("Pin_code_exists_" + String.valueOf(nextPinIndex), true) & pref.getBoolean("Pin_code_show_" + String.valueOf(nextPinIndex), true))
                        break;
                }
                editor.putInt("Pin_notif_indexKey", nextPinIndex);
                editor.apply();
                updateNotification(context);
                break;


            case R.id.button_pin_prev:
                int prevPinIndex = pref.getInt("Pin_notif_indexKey", 0);
                for (int a = 0; a < 30; a++) {
                    if (--prevPinIndex < 1) prevPinIndex = 30;
                    if (pref.getBoolean("Pin_code_exists_" + String.valueOf(prevPinIndex), true) & pref.getBoolean("Pin_code_show_" + String.valueOf(prevPinIndex), true))
                        break;
                }
                editor.putInt("Pin_notif_indexKey", prevPinIndex);
                editor.apply();
                updateNotification(context);
                break;

            case R.id.button_qd_1_call:
                // Quick-dial phone calls default to being blocked on a locked screen, and they do
                // not rebuild the notification.
                callNumber(context, pref.getString("Qd_num_1Key", ""), pref.getBoolean("Qd_phone_lockedKey", false));
                break;

            case R.id.button_qd_2_call:
                callNumber(context, pref.getString("Qd_num_2Key", ""), pref.getBoolean("Qd_phone_lockedKey", false));
                break;

            case R.id.button_qd_3_call:
                callNumber(context, pref.getString("Qd_num_3Key", ""), pref.getBoolean("Qd_phone_lockedKey", false));
                break;

            case R.id.button_qd_4_call:
                callNumber(context, pref.getString("Qd_num_4Key", ""), pref.getBoolean("Qd_phone_lockedKey", false));
                break;

            case R.id.button_qd_5_call:
                callNumber(context, pref.getString("Qd_num_5Key", ""), pref.getBoolean("Qd_phone_lockedKey", false));
                break;

            case R.id.button_qd_1_wa_call:
                // Messaging-app calls take the stored contact data id, which is 0 when none is
                // set.
                callWhatsApp(context, pref.getLong("Qd_whatsapp_Id_1Key", 0));
                break;

            case R.id.button_qd_2_wa_call:
                callWhatsApp(context, pref.getLong("Qd_whatsapp_Id_2Key", 0));
                break;

            case R.id.button_qd_3_wa_call:
                callWhatsApp(context, pref.getLong("Qd_whatsapp_Id_3Key", 0));
                break;

            case R.id.button_qd_4_wa_call:
                callWhatsApp(context, pref.getLong("Qd_whatsapp_Id_4Key", 0));
                break;

            case R.id.button_qd_5_wa_call:
                callWhatsApp(context, pref.getLong("Qd_whatsapp_Id_5Key", 0));
                break;

            case R.id.button_my_activity_btn1:
                // The tab buttons toggle. btn1 switches between tabs 2 and 1, and btn2 between
                // tabs 3 and 1. Pressing btn1 on tab 3 goes to tab 2.
                if (myActivityTab != 2) {
                    myActivityTab = 2;
                } else {
                    myActivityTab = 1;
                }
                updateNotification(context);
                break;

            case R.id.button_my_activity_btn2:
                if (myActivityTab != 3) {
                    myActivityTab = 3;
                } else {
                    myActivityTab = 1;
                }
                updateNotification(context);
                break;

            case R.id.button_game1_start:
                // Start toggles the round. Either way the old result is hidden, the index becomes
                // 999, and both stamps get the same time, so a stopped round shows 00:00. A new
                // round also clears the wrong-answer mark. Game_updateKey makes the next
                // updateGames draw a new table once the round is running.
                if (pref.getInt("Game_1_activKey", 0) == 0) {
                    editor.putInt("Game_1_activKey", 1);
                    editor.putInt("Game_1_diff_indexKey", 999);
                    editor.putBoolean("Game_1_show_diffKey", false);
                    editor.putBoolean("Game_1_wrong_answerKey", false);
                } else {
                    editor.putInt("Game_1_activKey", 0);
                    editor.putInt("Game_1_diff_indexKey", 999);
                    editor.putBoolean("Game_1_show_diffKey", false);
                }
                editor.putBoolean("Game_updateKey", true);
                final long timeStamp = System.currentTimeMillis();
                editor.putLong("Game_1_start_time_stampKey", timeStamp);
                editor.putLong("Game_1_stop_time_stampKey", timeStamp);
                editor.apply();
                updateNotification(context);
                break;

            case R.id.button_game1_yes:
                // Yes claims a difference. It is right when the stored index is below 48, and the
                // plain time is saved. Otherwise it is wrong, and the saved time gets the 30000 ms
                // penalty. Either way the round ends with its result shown.
                final long timeStamp2 = System.currentTimeMillis();
                if (pref.getInt("Game_1_diff_indexKey", 0) < 48) {
                    editor.putInt("Game_1_activKey", 0);
                    editor.putBoolean("Game_1_show_diffKey", true);
                    editor.putLong("Game_1_stop_time_stampKey", timeStamp2);
                    GamesActivity.saveGameResult(context, true, timeStamp2 - pref.getLong("Game_1_start_time_stampKey", 0));
                } else {
                    editor.putInt("Game_1_activKey", 0);
                    editor.putBoolean("Game_1_show_diffKey", true);
                    editor.putBoolean("Game_1_wrong_answerKey", true);
                    editor.putLong("Game_1_stop_time_stampKey", timeStamp2);
                    GamesActivity.saveGameResult(context, false, timeStamp2 - pref.getLong("Game_1_start_time_stampKey", 0) + 30000);
                }
                editor.apply();
                updateNotification(context);
                break;

            case R.id.button_game1_no:
                // No claims the grid has no difference. With a difference present the answer is
                // wrong, and the round ends with the penalty. With none it is right: the time is
                // saved, and the round goes on with a new table and a fresh start stamp.
                if (pref.getInt("Game_1_diff_indexKey", 0) < 48) {
                    editor.putInt("Game_1_activKey", 0);
                    editor.putBoolean("Game_1_show_diffKey", true);
                    editor.putBoolean("Game_1_wrong_answerKey", true);
                    final long timeStamp3 = System.currentTimeMillis();
                    editor.putLong("Game_1_stop_time_stampKey", timeStamp3);
                    GamesActivity.saveGameResult(context, false, timeStamp3 - pref.getLong("Game_1_start_time_stampKey", 0) + 30000);
                } else {
                    editor.putBoolean("Game_updateKey", true);
                    editor.putInt("Game_1_activKey", 1);
                    final long timeStamp3 = System.currentTimeMillis();
                    GamesActivity.saveGameResult(context, true, timeStamp3 - pref.getLong("Game_1_start_time_stampKey", 0));
                    editor.putLong("Game_1_start_time_stampKey", timeStamp3);
                }
                editor.apply();
                updateNotification(context);
                break;

            default:
                // Calculator keys land here. The rebuild then redraws the display from the calc
                // keys in preferences through updateCalc.
                Calculator.onButton(context, id);

                updateNotification(context);
                break;
        }

    }


    /**
     * Shows the remaining ICE auto time, the pause range and the button states.
     * @param context - Application context
     */
    private static void updateIceAuto(final Context context) {

        // Every text and color here is derived from preferences on each build. The panic and reset
        // arm flags decide the two button styles.
        final SharedPreferences pref = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        final Resources res = context.getResources();

        final int RemainingTime = pref.getInt("RestTimeSecKey", 0);
        final boolean isOnOff = pref.getBoolean("onOffKey", false);
        final String startPauseTime = pref.getString("startPauseTimeKey","");
        final String endPauseTime = pref.getString("endPauseTimeKey","");
        boolean isInPauseTime;

        if (startPauseTime.equals("")|endPauseTime.equals("")) {
            isInPauseTime = true; //if not set, assume pause
        } else {
            isInPauseTime = IceInfoHelper.isInTimeRange(startPauseTime, endPauseTime);
        }

        String restSign = "";
        int restHour, restMin, restSec;
        // Zero does not count as positive, so it shows as -0:00. A negative value is mirrored and
        // prefixed with a minus.
        if (pref.getInt("RestTimeSecKey", 0) > 0) {
            restSec = RemainingTime;
        } else {
            restSec = RemainingTime * (-1);
            restSign = "-";
        }

        // Only whole hours and minutes are shown, and leftover seconds are dropped. Example: 3725
        // s gives 1 h with 125 s left, which is 2 min, shown as 1:02. -90 s shows as -0:01.
        restHour = restSec / 3600;
        restSec = restSec - (3600 * restHour);
        restMin = restSec / 60;

        String restHourSt = String.valueOf(restHour);
        String restMinSt = String.valueOf(restMin);
        String prefix1 = "";
        // Minutes below 10 get a leading zero; hours never do.
        if (restMin < 10) {
            prefix1 = "0";
        }
        String infoText = "";
        String badgeCounter;

        // Inside the pause window, the pause range turns dark green and the badge gets the pause
        // suffix.
        if (isInPauseTime) {
            infoText = " (" + res.getString(R.string.Notif_pause) + ")";
            iceAutoLarge.setTextColor(R.id.view_ice_auto_night, res.getColor(R.color.colorDarkGreen));
        } else {
            iceAutoLarge.setTextColor(R.id.view_ice_auto_night, res.getColor(R.color.colorBlack));
            }

        // With the check off, panic and reset are hidden and the small header reads OFF.
        if (!isOnOff) {
            iceAutoLarge.setTextViewText(R.id.view_ice_auto_on, "OFF");
            iceAutoLarge.setTextColor(R.id.view_ice_auto_on, res.getColor(R.color.colorRed));
            iceAutoLarge.setViewVisibility(R.id.button_ice_auto_panic, View.INVISIBLE);
            iceAutoLarge.setViewVisibility(R.id.button_ice_auto_reset, View.INVISIBLE);

            //HEADER
            smallHeader.setTextViewText(R.id.view_ice_auto_small_status, "OFF");
            badgeCounter = "OFF";
        } else {

            // The badge text is the remaining-time label, the signed time, and the pause suffix
            // when inside the window.
            badgeCounter = res.getString(R.string.Notif_time_rest) + " " + restSign + restHourSt + ":" + prefix1 + restMinSt + infoText;

            //large view
            iceAutoLarge.setTextViewText(R.id.view_ice_auto_on, "ON");
            iceAutoLarge.setTextColor(R.id.view_ice_auto_on, res.getColor(R.color.colorDarkGreen));
            iceAutoLarge.setViewVisibility(R.id.button_ice_auto_panic, View.VISIBLE);
            iceAutoLarge.setViewVisibility(R.id.button_ice_auto_reset, View.VISIBLE);

            //HEADER (small view)
            smallHeader.setTextViewText(R.id.view_ice_auto_small_status,badgeCounter);
        }

        //Clock
        String timeSt = restSign + restHourSt + ":" + prefix1 + restMinSt;
        // The large clock shows the time even while the check is off.
        iceAutoLarge.setTextViewText(R.id.view_ice_auto_time, timeSt);

        //Night time
        timeSt = startPauseTime +" - "+ endPauseTime;
        iceAutoLarge.setTextViewText(R.id.view_ice_auto_night, timeSt);

        //Panic button
        if (panicArmed) {
            iceAutoLarge.setInt(R.id.button_ice_auto_panic, "setBackgroundResource", R.drawable.button_own_yellow);
            iceAutoLarge.setTextViewText(R.id.button_ice_auto_panic, res.getString(R.string.Notif_panic_alert_tap_again));
        } else {
            iceAutoLarge.setInt(R.id.button_ice_auto_panic, "setBackgroundResource", R.drawable.button_own_emergency);
            iceAutoLarge.setTextViewText(R.id.button_ice_auto_panic, res.getString(R.string.Notif_panic_alert));
        }

        //Reset button
        if (resetArmed) {
            iceAutoLarge.setInt(R.id.button_ice_auto_reset, "setBackgroundResource", R.drawable.button_own_yellow);
            iceAutoLarge.setTextViewText(R.id.button_ice_auto_reset, res.getString(R.string.Notif_reset_timer_tap_again));
        } else {
            iceAutoLarge.setInt(R.id.button_ice_auto_reset, "setBackgroundResource", R.drawable.button_own_enter);
            iceAutoLarge.setTextViewText(R.id.button_ice_auto_reset, res.getString(R.string.Notif_reset_timer));
        }

    }


    /**
     * Fills the ICE page of the main notification. Each contact row is shown only when its stored
     * number is non-empty, and GONE removes empty rows from the layout. The name view receives the
     * number itself.
     */
    private static void updateIceSection(final Context context) {
        final SharedPreferences pref = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        final Resources res = context.getResources();

        final String iceNumber1 = pref.getString("Ice_num_1Key","");
        final String iceNumber2 = pref.getString("Ice_num_2Key","");
        final String iceNumber3 = pref.getString("Ice_num_3Key","");

        if (iceNumber1.length() > 0) {
            largeHeader.setTextViewText(R.id.view_ice_1_name, iceNumber1);
            largeHeader.setViewVisibility(R.id.view_ice_1_name, View.VISIBLE);
            largeHeader.setViewVisibility(R.id.button_ice_1_call, View.VISIBLE);
        } else {
            largeHeader.setViewVisibility(R.id.view_ice_1_name, View.GONE);
            largeHeader.setViewVisibility(R.id.button_ice_1_call, View.GONE);
        }

        if (iceNumber2.length() > 0) {
            largeHeader.setTextViewText(R.id.view_ice_2_name, iceNumber2);
            largeHeader.setViewVisibility(R.id.view_ice_2_name, View.VISIBLE);
            largeHeader.setViewVisibility(R.id.button_ice_2_call, View.VISIBLE);
        } else {
            largeHeader.setViewVisibility(R.id.view_ice_2_name, View.GONE);
            largeHeader.setViewVisibility(R.id.button_ice_2_call, View.GONE);
        }

        if (iceNumber3.length() > 0) {
            largeHeader.setTextViewText(R.id.view_ice_3_name, iceNumber3);
            largeHeader.setViewVisibility(R.id.view_ice_3_name, View.VISIBLE);
            largeHeader.setViewVisibility(R.id.button_ice_3_call, View.VISIBLE);
        } else {
            largeHeader.setViewVisibility(R.id.view_ice_3_name, View.GONE);
            largeHeader.setViewVisibility(R.id.button_ice_3_call, View.GONE);
        }

        largeHeader.setTextViewText(R.id.button_ice_profile, pref.getString("Ice_text1Key",""));
        largeHeader.setTextViewText(R.id.button_ice_map, pref.getString("Ice_text2Key",""));

        // On a locked screen, the map button is shown only with the fine location permission.
        // Unlocked, it is visible.
        final KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean isKeyguardActive = km.inKeyguardRestrictedInputMode();

        if (isKeyguardActive) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                largeHeader.setViewVisibility(R.id.button_ice_map, View.VISIBLE);
            } else {
                largeHeader.setViewVisibility(R.id.button_ice_map, View.INVISIBLE);
            }
        } else {
            largeHeader.setViewVisibility(R.id.button_ice_map, View.VISIBLE);
        }
    }


    /**
     * Writes the same contact rows and labels for the separate ICE notification into
     * iceHeaderLarge. It returns at once unless Ice_own_notiKey is true, and it leaves the map
     * button's visibility as the layout has it.
     */
    private static void updateIceHeaderSection(final Context context) {
        final SharedPreferences pref = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        final Resources res = context.getResources();

        if (!(pref.getBoolean("Ice_own_notiKey",true))) return;

        final String iceNumber1 = pref.getString("Ice_num_1Key","");
        final String iceNumber2 = pref.getString("Ice_num_2Key","");
        final String iceNumber3 = pref.getString("Ice_num_3Key","");

        if (iceNumber1.length() > 0) {
            iceHeaderLarge.setTextViewText(R.id.view_ice_1_name, iceNumber1);
            iceHeaderLarge.setViewVisibility(R.id.view_ice_1_name, View.VISIBLE);
            iceHeaderLarge.setViewVisibility(R.id.button_ice_1_call, View.VISIBLE);
        } else {
            iceHeaderLarge.setViewVisibility(R.id.view_ice_1_name, View.GONE);
            iceHeaderLarge.setViewVisibility(R.id.button_ice_1_call, View.GONE);
        }

        if (iceNumber2.length() > 0) {
            iceHeaderLarge.setTextViewText(R.id.view_ice_2_name, iceNumber2);
            iceHeaderLarge.setViewVisibility(R.id.view_ice_2_name, View.VISIBLE);
            iceHeaderLarge.setViewVisibility(R.id.button_ice_2_call, View.VISIBLE);
        } else {
            iceHeaderLarge.setViewVisibility(R.id.view_ice_2_name, View.GONE);
            iceHeaderLarge.setViewVisibility(R.id.button_ice_2_call, View.GONE);
        }

        if (iceNumber3.length() > 0) {
            iceHeaderLarge.setTextViewText(R.id.view_ice_3_name, iceNumber3);
            iceHeaderLarge.setViewVisibility(R.id.view_ice_3_name, View.VISIBLE);
            iceHeaderLarge.setViewVisibility(R.id.button_ice_3_call, View.VISIBLE);
        } else {
            iceHeaderLarge.setViewVisibility(R.id.view_ice_3_name, View.GONE);
            iceHeaderLarge.setViewVisibility(R.id.button_ice_3_call, View.GONE);
        }

        iceHeaderLarge.setTextViewText(R.id.button_ice_profile, pref.getString("Ice_text1Key",""));
        iceHeaderLarge.setTextViewText(R.id.button_ice_map, pref.getString("Ice_text2Key",""));
    }


    /**
     * Makes every RemoteViews from scratch and wires its buttons. RemoteViews record each setter
     * call as an action, so new objects per build keep actions from piling up. Each ButtonReceiver
     * broadcast carries the view id both as an extra and as the request code. Flags 0 reuse an
     * existing matching PendingIntent unchanged.
     */
    private static void createRemoteViews(final Context context) {

        final SharedPreferences pref = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);

        //remote views
        smallHeader = new RemoteViews(context.getPackageName(), R.layout.view_header_small);
        largeHeader = new RemoteViews(context.getPackageName(), R.layout.view_header_large);
        quickDialLarge = new RemoteViews(context.getPackageName(), R.layout.view_quickdial_large);
        memoLarge = new RemoteViews(context.getPackageName(), R.layout.view_memo_large);
        memoLarge2 = new RemoteViews(context.getPackageName(), R.layout.view_memo_large2);
        memoSmall = new RemoteViews(context.getPackageName(), R.layout.view_memo_small);
        calcLarge = new RemoteViews(context.getPackageName(), R.layout.view_calc_large);
        calcSmall = new RemoteViews(context.getPackageName(), R.layout.view_calc_small);
        timerLarge = new RemoteViews(context.getPackageName(), R.layout.view_timer_large);
        timerSmall = new RemoteViews(context.getPackageName(), R.layout.view_timer_small);
        // The same ICE layout choice as in showIceNotification.
        if (pref.getBoolean("Ice_info_2_enableKey",false)) {
            iceLarge = new RemoteViews(context.getPackageName(), R.layout.view_ice_large2);
            iceLarge.setTextViewText(R.id.view_ice_2_txt, pref.getString("Ice_info_2_txtKey", ""));
        } else {
            iceLarge = new RemoteViews(context.getPackageName(), R.layout.view_ice_large);
        }
        iceAutoLarge = new RemoteViews(context.getPackageName(), R.layout.view_ice_auto_large);
        iceAutoSmall = new RemoteViews(context.getPackageName(), R.layout.view_ice_auto_small);
        mapLarge = new RemoteViews(context.getPackageName(), R.layout.view_map_large);
        myActivityLarge = new RemoteViews(context.getPackageName(), R.layout.view_my_activity_large);
        shortcutLarge = new RemoteViews(context.getPackageName(), R.layout.view_shortcut_large);
        pinHelpLarge = new RemoteViews(context.getPackageName(), R.layout.view_pin_help_large);
        gameLarge = new RemoteViews(context.getPackageName(), R.layout.view_game_1);

        //intents
        largeHeader.addView(R.id.view_header_large_merge, iceLarge);
        for (final int buttons : Arrays.asList(
                R.id.button_back, R.id.button_forw, R.id.button_expand_less)) {
            final Intent intent = new Intent(context, ButtonReceiver.class)
                    .putExtra("id", buttons);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, buttons, intent, 0);
            largeHeader.setOnClickPendingIntent(buttons, pendingIntent);
        }

        // The large header's logo opens MainActivity.
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        largeHeader.setOnClickPendingIntent(R.id.view_large_header_logo, pendingIntent);

        // The expand button and both collapsed header areas send their own ids, and handleClick
        // treats all three as a request to expand.
        smallHeader.setOnClickPendingIntent(R.id.button_expand_more,
                PendingIntent.getBroadcast(context, R.id.button_expand_more,
                        new Intent(context, ButtonReceiver.class).putExtra("id", R.id.button_expand_more), 0));

        smallHeader.setOnClickPendingIntent(R.id.view_small_header,
                PendingIntent.getBroadcast(context, R.id.view_small_header,
                        new Intent(context, ButtonReceiver.class).putExtra("id", R.id.view_small_header), 0));

        smallHeader.setOnClickPendingIntent(R.id.view_small_header_bottom,
                PendingIntent.getBroadcast(context, R.id.view_small_header_bottom,
                        new Intent(context, ButtonReceiver.class).putExtra("id", R.id.view_small_header_bottom), 0));

        //quick dial
        for (final int buttons : Arrays.asList(
                R.id.button_qd_1_call, R.id.button_qd_2_call, R.id.button_qd_3_call, R.id.button_qd_4_call, R.id.button_qd_5_call,
                R.id.button_qd_1_wa_call, R.id.button_qd_2_wa_call, R.id.button_qd_3_wa_call, R.id.button_qd_4_wa_call, R.id.button_qd_5_wa_call)) {

            intent = new Intent(context, ButtonReceiver.class)
                    .putExtra("id", buttons);
            pendingIntent = PendingIntent.getBroadcast(context, buttons, intent, 0);
            quickDialLarge.setOnClickPendingIntent(buttons, pendingIntent);
        }

        //memo
        for (final int buttons : Arrays.asList(
                R.id.button_memo_header1, R.id.button_memo_header2, R.id.button_memo_header3, R.id.button_memo_header4, R.id.button_memo_header5,
                R.id.button_memo_prev, R.id.button_memo_up, R.id.button_memo_next)) {

            intent = new Intent(context, ButtonReceiver.class)
                    .putExtra("id", buttons);
            pendingIntent = PendingIntent.getBroadcast(context, buttons, intent, 0);
            memoLarge.setOnClickPendingIntent(buttons, pendingIntent);
        }

        for (final int buttons : Arrays.asList(
                R.id.button_memo2_prev, R.id.button_memo2_done, R.id.button_memo2_up, R.id.button_memo2_next)) {

            intent = new Intent(context, ButtonReceiver.class)
                    .putExtra("id", buttons);
            pendingIntent = PendingIntent.getBroadcast(context, buttons, intent, 0);
            memoLarge2.setOnClickPendingIntent(buttons, pendingIntent);
        }

        //shortcuts
        final String scintent1 = pref.getString("Sc_intent_1", "");
        // An empty shortcut slot gets a null PendingIntent, so its icon does nothing on tap.
        PendingIntent scPendingIntent = !(scintent1.equals("")) ? shortcutPendingIntent(context, scintent1) : null;
        shortcutLarge.setOnClickPendingIntent(R.id.view_sc_icon_1, scPendingIntent);

        final String scintent2 = pref.getString("Sc_intent_2", "");
        scPendingIntent = !(scintent2.equals("")) ? shortcutPendingIntent(context, scintent2) : null;
        shortcutLarge.setOnClickPendingIntent(R.id.view_sc_icon_2, scPendingIntent);

        final String scintent3 = pref.getString("Sc_intent_3", "");
        scPendingIntent = !(scintent3.equals("")) ? shortcutPendingIntent(context, scintent3) : null;
        shortcutLarge.setOnClickPendingIntent(R.id.view_sc_icon_3, scPendingIntent);

        final String scintent4 = pref.getString("Sc_intent_4", "");
        scPendingIntent = !(scintent4.equals("")) ? shortcutPendingIntent(context, scintent4) : null;
        shortcutLarge.setOnClickPendingIntent(R.id.view_sc_icon_4, scPendingIntent);

        final String scintent5 = pref.getString("Sc_intent_5", "");
        scPendingIntent = !(scintent5.equals("")) ? shortcutPendingIntent(context, scintent5) : null;
        shortcutLarge.setOnClickPendingIntent(R.id.view_sc_icon_5, scPendingIntent);

        final String scintent6 = pref.getString("Sc_intent_6", "");
        scPendingIntent = !(scintent6.equals("")) ? shortcutPendingIntent(context, scintent6) : null;
        shortcutLarge.setOnClickPendingIntent(R.id.view_sc_icon_6, scPendingIntent);

        final String scintent7 = pref.getString("Sc_intent_7", "");
        scPendingIntent = !(scintent7.equals("")) ? shortcutPendingIntent(context, scintent7) : null;
        shortcutLarge.setOnClickPendingIntent(R.id.view_sc_icon_7, scPendingIntent);

        final String scintent8 = pref.getString("Sc_intent_8", "");
        scPendingIntent = !(scintent8.equals("")) ? shortcutPendingIntent(context, scintent8) : null;
        shortcutLarge.setOnClickPendingIntent(R.id.view_sc_icon_8, scPendingIntent);

        final String scintent9 = pref.getString("Sc_intent_9", "");
        scPendingIntent = !(scintent9.equals("")) ? shortcutPendingIntent(context, scintent9) : null;
        shortcutLarge.setOnClickPendingIntent(R.id.view_sc_icon_9, scPendingIntent);

        final String scintent10 = pref.getString("Sc_intent_10", "");
        scPendingIntent = !(scintent10.equals("")) ? shortcutPendingIntent(context, scintent10) : null;
        shortcutLarge.setOnClickPendingIntent(R.id.view_sc_icon_10, scPendingIntent);

        //pin help
        for (final int buttons : Arrays.asList(
                R.id.button_pin_prev, R.id.button_pin_next)) {
            intent = new Intent(context, ButtonReceiver.class)
                    .putExtra("id", buttons);
            pendingIntent = PendingIntent.getBroadcast(context, buttons, intent, 0);
            pinHelpLarge.setOnClickPendingIntent(buttons, pendingIntent);
        }

        //Calc
        for (final int buttons : Arrays.asList(
                R.id.calc_digit_0, R.id.calc_digit_1, R.id.calc_digit_2, R.id.calc_digit_3, R.id.calc_digit_4,
                R.id.calc_digit_5, R.id.calc_digit_6, R.id.calc_digit_7, R.id.calc_digit_8, R.id.calc_digit_9,
                R.id.button_calc_clear, R.id.button_calc_delete, R.id.button_calc_dot, R.id.button_calc_equal,
                R.id.button_calc_divide, R.id.button_calc_multiply, R.id.button_calc_subtract, R.id.button_calc_add,
                R.id.button_calc_mset, R.id.button_calc_mread)) {

            intent = new Intent(context, ButtonReceiver.class)
                    .putExtra("id", buttons);

            // The small and large calculator pages share each key's intent and request code, so
            // the second getBroadcast returns the same PendingIntent as the first.
            pendingIntent = PendingIntent.getBroadcast(context, buttons, intent, 0);
            calcSmall.setOnClickPendingIntent(buttons, pendingIntent);
            pendingIntent = PendingIntent.getBroadcast(context, buttons, intent, 0);
            calcLarge.setOnClickPendingIntent(buttons, pendingIntent);
        }

        //Timer
        for (final int buttons : Arrays.asList(
                R.id.button_timer_start, R.id.button_timer_stop, R.id.button_timer_reset,
                R.id.button_timer_plus_1, R.id.button_timer_plus_2, R.id.button_timer_plus_3,
                R.id.button_timer_plus_4, R.id.button_timer_plus_5, R.id.button_timer_repeat)) {

            intent = new Intent(context, ButtonReceiver.class)
                    .putExtra("id", buttons);
            pendingIntent = PendingIntent.getBroadcast(context, buttons, intent, 0);
            timerLarge.setOnClickPendingIntent(buttons, pendingIntent);
        }

        //Ice info
        for (final int buttons : Arrays.asList(
                R.id.button_ice_1_call, R.id.button_ice_2_call, R.id.button_ice_3_call)) {
            intent = new Intent(context, ButtonReceiver.class)
                    .putExtra("id", buttons);
            pendingIntent = PendingIntent.getBroadcast(context, buttons, intent, 0);
            iceLarge.setOnClickPendingIntent(buttons, pendingIntent);
        }

        //Ice auto
        for (final int buttons : Arrays.asList(
                R.id.button_ice_auto_panic, R.id.button_ice_auto_reset)) {
            intent = new Intent(context, ButtonReceiver.class)
                    .putExtra("id", buttons);
            pendingIntent = PendingIntent.getBroadcast(context, buttons, intent, 0);
            iceAutoLarge.setOnClickPendingIntent(buttons, pendingIntent);
        }

        //Map
        for (final int buttons : Arrays.asList(
                R.id.button_map_1_set, R.id.button_map_2_set, R.id.button_map_3_set)) {
            intent = new Intent(context, ButtonReceiver.class)
                    .putExtra("id", buttons);
            pendingIntent = PendingIntent.getBroadcast(context, buttons, intent, 0);
            mapLarge.setOnClickPendingIntent(buttons, pendingIntent);
        }

        //My Activity
        for (final int buttons : Arrays.asList(
                R.id.button_my_activity_btn1, R.id.button_my_activity_btn2)) {
            intent = new Intent(context, ButtonReceiver.class)
                    .putExtra("id", buttons);
            pendingIntent = PendingIntent.getBroadcast(context, buttons, intent, 0);
            myActivityLarge.setOnClickPendingIntent(buttons, pendingIntent);
        }

        //Games
        for (final int buttons : Arrays.asList(
                R.id.button_game1_start, R.id.button_game1_yes, R.id.button_game1_no)) {
            intent = new Intent(context, ButtonReceiver.class)
                    .putExtra("id", buttons);
            pendingIntent = PendingIntent.getBroadcast(context, buttons, intent, 0);
            gameLarge.setOnClickPendingIntent(buttons, pendingIntent);
        }
    }


    /**
     * Paints armed map-set buttons yellow and the others with the normal background. Each
     * show-place button appears only once its place slot has been saved.
     */
    private static void updateMapViews(final Context context) {
        final SharedPreferences pref = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        final Resources res = context.getResources();

        //Place buttons
        if (map1Armed) { mapLarge.setInt(R.id.button_map_1_set, "setBackgroundResource", R.drawable.button_own_yellow); }
        else { mapLarge.setInt(R.id.button_map_1_set, "setBackgroundResource", R.drawable.button_own_enter); }

        if (map2Armed) { mapLarge.setInt(R.id.button_map_2_set, "setBackgroundResource", R.drawable.button_own_yellow); }
        else { mapLarge.setInt(R.id.button_map_2_set, "setBackgroundResource", R.drawable.button_own_enter); }

        if (map3Armed) { mapLarge.setInt(R.id.button_map_3_set, "setBackgroundResource", R.drawable.button_own_yellow); }
        else { mapLarge.setInt(R.id.button_map_3_set, "setBackgroundResource", R.drawable.button_own_enter); }

        if (pref.getBoolean("Place1LocKey", false)) { mapLarge.setViewVisibility(R.id.button_map_1_show, View.VISIBLE); }
        else { mapLarge.setViewVisibility(R.id.button_map_1_show, View.INVISIBLE); }
        if (pref.getBoolean("Place2LocKey", false)) { mapLarge.setViewVisibility(R.id.button_map_2_show, View.VISIBLE); }
        else { mapLarge.setViewVisibility(R.id.button_map_2_show, View.INVISIBLE); }
        if (pref.getBoolean("Place3LocKey", false)) { mapLarge.setViewVisibility(R.id.button_map_3_show, View.VISIBLE); }
        else { mapLarge.setViewVisibility(R.id.button_map_3_show, View.INVISIBLE); }
    }


    /**
     * Shows one memo in detail: a marked-up title "N: title", the memo text, an alarm label when
     * the memo has a timer, and the done state. Memo_notif_indexKey picks the memo.
     */
    protected static void updateMemoDetail(final Context context) {
        final SharedPreferences pref = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        final Resources res = context.getResources();

        boolean memoDone;

        final int memoIndex = pref.getInt("Memo_notif_indexKey",0);

        final StringBuilder strBuilder = new StringBuilder(50);
        // The <html> prefix goes through toHtml, so markup in a stored title is rendered rather
        // than shown as text.
        strBuilder.append("<html>");
        strBuilder.append(memoIndex);
        strBuilder.append(": ");
        strBuilder.append(pref.getString("Memo_title_" + memoIndex, ""));
        String strhtml = strBuilder.toString();
        memoDone = pref.getBoolean("Memo_done_" + String.valueOf(memoIndex), true);

        // The alarm labels are hidden first and shown again only when the memo has a timer set.
        largeHeader.setViewVisibility(R.id.view_memo2_header_alarm, View.GONE);
        smallHeader.setViewVisibility(R.id.view_memo_display_alarm, View.GONE);

        if (pref.getBoolean("Memo_exists_" + String.valueOf(memoIndex), true) & pref.getBoolean("Memo_show_" + String.valueOf(memoIndex), true)) {

            //detail view
            largeHeader.setTextViewText(R.id.view_memo2_header, toHtml(strhtml));
            largeHeader.setTextViewText(R.id.view_memo2, pref.getString("Memo_" + String.valueOf(memoIndex), ""));
            smallHeader.setTextViewText(R.id.view_memo_display, toHtml(strhtml));

            if (pref.getInt("Memo_timer_" + String.valueOf(memoIndex), 0) != 0) {
                largeHeader.setViewVisibility(R.id.view_memo2_header_alarm, View.VISIBLE);
                smallHeader.setViewVisibility(R.id.view_memo_display_alarm, View.VISIBLE);

                final String timeSt = pref.getString("Memo_timer_time_" + String.valueOf(memoIndex), "");

                //update views
                String displayString = timeSt;
                // Timer type 2 adds a "d" after the stored time text.
                if (pref.getInt("Memo_timer_" + String.valueOf(memoIndex), 0) == 2)
                    displayString = timeSt + "d";
                largeHeader.setTextViewText(R.id.view_memo2_header_alarm, displayString);
                smallHeader.setTextViewText(R.id.view_memo_display_alarm, displayString);
            }
        } else {
            // A memo that does not exist clears the title and shows the nothing-to-show text. One
            // that exists but is hidden leaves the views as the layout has them.
            if (!pref.getBoolean("Memo_exists_" + String.valueOf(memoIndex), true)) {
                largeHeader.setTextViewText(R.id.view_memo2_header, "");
                largeHeader.setTextViewText(R.id.view_memo2, res.getString(R.string.Memo_nothing_to_show));
                smallHeader.setTextViewText(R.id.view_memo_display, "");
            }
        }

        //Done button
        if (memoDone) {
            // An unset done mark counts as done and paints the button green.
            largeHeader.setInt(R.id.button_memo2_done, "setBackgroundResource", R.drawable.button_own_green);
        } else {
            largeHeader.setInt(R.id.button_memo2_done, "setBackgroundResource", R.drawable.button_own);
        }
    }


    /**
     * Fills up to five overview rows starting at Memo_overview_indexKey, then clears the memo line
     * of the small header. An index above 30 ends the loop, so rows past memo 30 keep the layout's
     * content. A start of 26 shows memos 26 to 30.
     */
    protected static void updateMemoOverview(final Context context) {
        final SharedPreferences pref = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        final Resources res = context.getResources();

        boolean memoDone;

        final int firstIndex = pref.getInt("Memo_overview_indexKey",0);

        //overview
        for (int a = 0; a < 5; a++) {
            final int memoIndex = firstIndex+a;
            if (memoIndex > 30) break;

            StringBuilder strBuilder = new StringBuilder(50);
            strBuilder.append("<html>");
            strBuilder.append(memoIndex);
            strBuilder.append(": ");
            strBuilder.append(pref.getString("Memo_title_" + String.valueOf(memoIndex), ""));
            String strhtml = strBuilder.toString();
            // An unset done key counts as done. Rows not done get the remove icon but stay
            // invisible, so only done rows show a mark.
            memoDone = pref.getBoolean("Memo_done_" + String.valueOf(memoIndex), true);

            //update views
            switch (a) {
                case 0:
                    largeHeader.setTextViewText(R.id.view_memo_header1, toHtml(strhtml));

                    if (memoDone) {
                        largeHeader.setViewVisibility(R.id.view_memo_done1, View.VISIBLE);
                        largeHeader.setImageViewResource(R.id.view_memo_done1, R.drawable.ic_done_black_24dp);
                    } else {
                        largeHeader.setViewVisibility(R.id.view_memo_done1, View.INVISIBLE);
                        largeHeader.setImageViewResource(R.id.view_memo_done1, R.drawable.ic_remove_black_24dp);
                    }
                    break;
                case 1:
                    largeHeader.setTextViewText(R.id.view_memo_header2, toHtml(strhtml));

                    if (memoDone) {
                        largeHeader.setViewVisibility(R.id.view_memo_done2, View.VISIBLE);
                        largeHeader.setImageViewResource(R.id.view_memo_done2, R.drawable.ic_done_black_24dp);
                    } else {
                        largeHeader.setViewVisibility(R.id.view_memo_done2, View.INVISIBLE);
                        largeHeader.setImageViewResource(R.id.view_memo_done2, R.drawable.ic_remove_black_24dp);
                    }
                    break;
                case 2:
                    largeHeader.setTextViewText(R.id.view_memo_header3, toHtml(strhtml));

                    if (memoDone) {
                        largeHeader.setViewVisibility(R.id.view_memo_done3, View.VISIBLE);
                        largeHeader.setImageViewResource(R.id.view_memo_done3, R.drawable.ic_done_black_24dp);
                    } else {
                        largeHeader.setViewVisibility(R.id.view_memo_done3, View.INVISIBLE);
                        largeHeader.setImageViewResource(R.id.view_memo_done3, R.drawable.ic_remove_black_24dp);
                    }
                    break;
                case 3:
                    largeHeader.setTextViewText(R.id.view_memo_header4, toHtml(strhtml));

                    if (memoDone) {
                        largeHeader.setViewVisibility(R.id.view_memo_done4, View.VISIBLE);
                        largeHeader.setImageViewResource(R.id.view_memo_done4, R.drawable.ic_done_black_24dp);
                    } else {
                        largeHeader.setViewVisibility(R.id.view_memo_done4, View.INVISIBLE);
                        largeHeader.setImageViewResource(R.id.view_memo_done4, R.drawable.ic_remove_black_24dp);
                    }
                    break;
                case 4:
                    largeHeader.setTextViewText(R.id.view_memo_header5, toHtml(strhtml));

                    if (memoDone) {
                        largeHeader.setViewVisibility(R.id.view_memo_done5, View.VISIBLE);
                        largeHeader.setImageViewResource(R.id.view_memo_done5, R.drawable.ic_done_black_24dp);
                    } else {
                        largeHeader.setViewVisibility(R.id.view_memo_done5, View.INVISIBLE);
                        largeHeader.setImageViewResource(R.id.view_memo_done5, R.drawable.ic_remove_black_24dp);
                    }
                    break;
            }
        }

        smallHeader.setTextViewText(R.id.view_memo_display, "");
        smallHeader.setViewVisibility(R.id.view_memo_display_alarm, View.INVISIBLE);
        smallHeader.setTextViewText(R.id.view_memo_display_alarm, "");
    }


    /**
     * Fills the activity page for the selected tab. Screen time is in seconds and is compared in
     * whole hours with ScreenTimeWeekMaxKey. Steps are compared with StepCountWeekMeanKey.
     * Distances are stored in meters.
     */
    private static void updateActivityViews(final Context context) {
        final SharedPreferences pref = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        final Resources res = context.getResources();
        final DecimalFormat decimalFormatter = new DecimalFormat("#0.00");

        //update views
        final String timeTxt;
        if (myActivityTab == 1) {
            timeTxt = IceInfoHelper.formatSecondsAsTime(pref.getInt("ScreenTimeKey", 0));
            myActivityLarge.setTextViewText(R.id.view_my_activity_screen_time, timeTxt);
            // The comparison uses whole hours. For example, 7300 s is 2 h, which shows red when
            // the maximum is 1 and black when it is 2.
            if (pref.getInt("ScreenTimeKey", 0) / 3600 > pref.getInt("ScreenTimeWeekMaxKey", 0)) {
                myActivityLarge.setTextColor(R.id.view_my_activity_screen_time, Color.RED);
            } else {
                myActivityLarge.setTextColor(R.id.view_my_activity_screen_time, Color.BLACK);
            }

            myActivityLarge.setTextViewText(R.id.view_my_activity_steps, String.valueOf(pref.getInt("StepCountKey", 0)));
            if (pref.getInt("StepCountKey", 0) > pref.getInt("StepCountWeekMeanKey", 0)) {
                myActivityLarge.setTextColor(R.id.view_my_activity_steps, res.getColor(R.color.colorDarkGreen));
            } else {
                myActivityLarge.setTextColor(R.id.view_my_activity_steps, Color.BLACK);
            }

            // Meters become kilometers with two decimals, so 1234 gives 1.23km. The separator
            // follows the default locale.
            myActivityLarge.setTextViewText(R.id.view_my_activity_distance, decimalFormatter.format((float) pref.getInt("DistanceKey", 0) / 1000) + "km");
            myActivityLarge.setTextColor(R.id.button_my_activity_btn1, Color.BLACK);
            myActivityLarge.setTextColor(R.id.button_my_activity_btn2, Color.BLACK);

        } else if (myActivityTab == 2) {
            timeTxt = IceInfoHelper.formatSecondsAsTime(pref.getInt("ScreenTime1Key", 0));
            myActivityLarge.setTextViewText(R.id.view_my_activity_screen_time, timeTxt);
            if (pref.getInt("ScreenTime1Key", 0) / 3600 > pref.getInt("ScreenTimeWeekMaxKey", 0)) {
                myActivityLarge.setTextColor(R.id.view_my_activity_screen_time, Color.RED);
            } else {
                myActivityLarge.setTextColor(R.id.view_my_activity_screen_time, Color.BLACK);
            }

            myActivityLarge.setTextViewText(R.id.view_my_activity_steps, String.valueOf(pref.getInt("StepCount1Key", 0)));
            if (pref.getInt("StepCount1Key", 0) > pref.getInt("StepCountWeekMeanKey", 0)) {
                // The two-argument getColor needs API 23. Below that, the steps text is not
                // recolored when above the mean.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    myActivityLarge.setTextColor(R.id.view_my_activity_steps, res.getColor(R.color.colorDarkGreen, null));
                }
            } else {
                myActivityLarge.setTextColor(R.id.view_my_activity_steps, Color.BLACK);
            }

            myActivityLarge.setTextViewText(R.id.view_my_activity_distance, decimalFormatter.format((float) pref.getInt("Distance1Key", 0) / 1000) + "km");
            myActivityLarge.setTextColor(R.id.button_my_activity_btn1, Color.YELLOW);
            myActivityLarge.setTextColor(R.id.button_my_activity_btn2, Color.BLACK);

        } else {
            String countKey;
            int sTime = 0;
            int timeCount = 0;
            int steps = 0;
            int stepsCount = 0;
            float distance = 0;
            int distanceCount = 0;

            // Tab 3 averages over slots 1 to 7 and counts a slot only where its own value is
            // positive, so empty days do not pull the average down. Example: steps 4000, 0 and
            // 6000 give 10000 / 2 = 5000.
            for (int a = 1; a < 8; a++) {
                //screen time
                countKey = "ScreenTime" + a + "Key";
                final int slotScreenTime = pref.getInt(countKey, 0);
                if (slotScreenTime > 0) {
                    sTime = sTime + slotScreenTime;
                    timeCount++;
                }

                //steps
                countKey = "StepCount" + a + "Key";
                final int slotSteps = pref.getInt(countKey, 0);
                if (slotSteps > 0) {
                    steps = steps + slotSteps;
                    stepsCount++;
                }

                //distance
                countKey = "Distance" + a + "Key";
                final float slotDistance = pref.getInt(countKey, 0);
                // Distance counts a slot when any of its three values is positive, so a day with
                // screen time but no distance adds 0 and lowers the distance average.
                if (slotDistance > 0 | slotScreenTime > 0 | slotSteps > 0) {
                    distance = distance + slotDistance;
                    distanceCount++;
                }
            }
            //update views
            if (timeCount > 0) {
                timeTxt = IceInfoHelper.formatSecondsAsTime(sTime/timeCount);
                myActivityLarge.setTextViewText(R.id.view_my_activity_screen_time, timeTxt);
            } else {
                myActivityLarge.setTextViewText(R.id.view_my_activity_screen_time, "-");
            }

            if (stepsCount > 0) {
                myActivityLarge.setTextViewText(R.id.view_my_activity_steps, String.valueOf(steps/stepsCount));
                if (steps/stepsCount > pref.getInt("StepCountWeekMeanKey", 0)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        myActivityLarge.setTextColor(R.id.view_my_activity_steps, res.getColor(R.color.colorDarkGreen, null));
                    }
                }
                else {
                    myActivityLarge.setTextColor(R.id.view_my_activity_steps, Color.BLACK);
                }
            } else {
                myActivityLarge.setTextViewText(R.id.view_my_activity_steps, "-");
            }

            if (distanceCount > 0) {
                // The cast applies to distance before the integer division, and
                // formatMetersAsKm then divides by 1000. Example: a total of 10001 over 3
                // slots gives 3333, shown as "3.3km".
                myActivityLarge.setTextViewText(R.id.view_my_activity_distance, formatMetersAsKm((int) distance / distanceCount) + "km");
            } else {
                myActivityLarge.setTextViewText(R.id.view_my_activity_distance, "-km");
            }

            // Yellow marks the active tab's button; the other stays black.
            myActivityLarge.setTextColor(R.id.button_my_activity_btn1, Color.BLACK);
            myActivityLarge.setTextColor(R.id.button_my_activity_btn2, Color.YELLOW);
        }
    }


    /**
     * Shows one stored PIN grid: a marked-up title and 4 rows of 12 cells, one character per cell,
     * with spaces blanked. Pin_notif_indexKey picks the code. The code string is read at offsets 0
     * to 47, so it relies on holding at least 48 characters.
     */
    protected static void updatePinViews(final Context context) {
        final SharedPreferences pref = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        final Resources res = context.getResources();

        final int pinIndex = pref.getInt("Pin_notif_indexKey", 0);

        final StringBuilder strBuilder = new StringBuilder(50);
        strBuilder.append("<html>");
        strBuilder.append(pinIndex + ": " + pref.getString("Pin_title_" + pinIndex, ""));

        if (pref.getBoolean("Pin_code_exists_" + pinIndex, true) & pref.getBoolean("Pin_code_show_" + pinIndex, true)) {
            largeHeader.setTextViewText(R.id.view_pin_header, toHtml(strBuilder.toString()));

            for (int a = 0; a < 4; a++) {
                final RemoteViews pinRow = new RemoteViews(context.getPackageName(), R.layout.pin_one_row);
                // Row a takes characters 12a to 12a+11; row 2, for example, shows characters 24 to
                // 35.
                pinRow.setTextViewText(R.id.value_1, (pref.getString("Pin_code_" + pinIndex, "")).substring(0 + a * 12 + 0, 0 + a * 12 + 1).replace(" ", ""));
                pinRow.setTextViewText(R.id.value_2, (pref.getString("Pin_code_" + pinIndex, "")).substring(0 + a * 12 + 1, 0 + a * 12 + 2).replace(" ", ""));
                pinRow.setTextViewText(R.id.value_3, (pref.getString("Pin_code_" + pinIndex, "")).substring(0 + a * 12 + 2, 0 + a * 12 + 3).replace(" ", ""));
                pinRow.setTextViewText(R.id.value_4, (pref.getString("Pin_code_" + pinIndex, "")).substring(0 + a * 12 + 3, 0 + a * 12 + 4).replace(" ", ""));
                pinRow.setTextViewText(R.id.value_5, (pref.getString("Pin_code_" + pinIndex, "")).substring(0 + a * 12 + 4, 0 + a * 12 + 5).replace(" ", ""));
                pinRow.setTextViewText(R.id.value_6, (pref.getString("Pin_code_" + pinIndex, "")).substring(0 + a * 12 + 5, 0 + a * 12 + 6).replace(" ", ""));
                pinRow.setTextViewText(R.id.value_7, (pref.getString("Pin_code_" + pinIndex, "")).substring(0 + a * 12 + 6, 0 + a * 12 + 7).replace(" ", ""));
                pinRow.setTextViewText(R.id.value_8, (pref.getString("Pin_code_" + pinIndex, "")).substring(0 + a * 12 + 7, 0 + a * 12 + 8).replace(" ", ""));
                pinRow.setTextViewText(R.id.value_9, (pref.getString("Pin_code_" + pinIndex, "")).substring(0 + a * 12 + 8, 0 + a * 12 + 9).replace(" ", ""));
                pinRow.setTextViewText(R.id.value_10, (pref.getString("Pin_code_" + pinIndex, "")).substring(0 + a * 12 + 9, 0 + a * 12 + 10).replace(" ", ""));
                pinRow.setTextViewText(R.id.value_11, (pref.getString("Pin_code_" + pinIndex, "")).substring(0 + a * 12 + 10, 0 + a * 12 + 11).replace(" ", ""));
                pinRow.setTextViewText(R.id.value_12, (pref.getString("Pin_code_" + pinIndex, "")).substring(0 + a * 12 + 11, 0 + a * 12 + 12).replace(" ", ""));
                largeHeader.addView(R.id.view_pin, pinRow);
            }

        } else {
            // A missing or hidden code clears only the title, and no rows are added.
            largeHeader.setTextViewText(R.id.view_pin_header, "");
            }
    }


    /**
     * Shows up to five quick-dial rows. A row without a name is removed with GONE. A named row
     * keeps each call button's space with INVISIBLE when its number or contact id is missing.
     */
    protected static void updateQuickDialViews(final Context context) {
        final SharedPreferences pref = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        final Resources res = context.getResources();

        final String name1 = pref.getString("Qd_name_1Key","");
        final String name2 = pref.getString("Qd_name_2Key","");
        final String name3 = pref.getString("Qd_name_3Key","");
        final String name4 = pref.getString("Qd_name_4Key","");
        final String name5 = pref.getString("Qd_name_5Key","");

        final String num1 = pref.getString("Qd_num_1Key","");
        final String num2 = pref.getString("Qd_num_2Key","");
        final String num3 = pref.getString("Qd_num_3Key","");
        final String num4 = pref.getString("Qd_num_4Key","");
        final String num5 = pref.getString("Qd_num_5Key","");

        final long waContactId1 = pref.getLong("Qd_whatsapp_Id_1Key", 0);
        final long waContactId2 = pref.getLong("Qd_whatsapp_Id_2Key", 0);
        final long waContactId3 = pref.getLong("Qd_whatsapp_Id_3Key", 0);
        final long waContactId4 = pref.getLong("Qd_whatsapp_Id_4Key", 0);
        final long waContactId5 = pref.getLong("Qd_whatsapp_Id_5Key", 0);

        if (name1.length() > 0) {
            largeHeader.setTextViewText(R.id.view_qd_1_name, pref.getString("Qd_name_1Key",""));
            largeHeader.setViewVisibility(R.id.view_qd_1_name, View.VISIBLE);
            if (num1.length() > 0) largeHeader.setViewVisibility(R.id.button_qd_1_call, View.VISIBLE);
            else largeHeader.setViewVisibility(R.id.button_qd_1_call, View.INVISIBLE);
            if (waContactId1 > 0) largeHeader.setViewVisibility(R.id.button_qd_1_wa_call, View.VISIBLE);
            else largeHeader.setViewVisibility(R.id.button_qd_1_wa_call, View.INVISIBLE);
        } else {
            largeHeader.setViewVisibility(R.id.view_qd_1_name, View.GONE);
            largeHeader.setViewVisibility(R.id.button_qd_1_call, View.GONE);
            largeHeader.setViewVisibility(R.id.button_qd_1_wa_call, View.GONE);
        }
        if (name2.length() > 0) {
            largeHeader.setTextViewText(R.id.view_qd_2_name, pref.getString("Qd_name_2Key",""));
            largeHeader.setViewVisibility(R.id.view_qd_2_name, View.VISIBLE);
            if (num2.length() > 0) largeHeader.setViewVisibility(R.id.button_qd_2_call, View.VISIBLE);
            else largeHeader.setViewVisibility(R.id.button_qd_2_call, View.INVISIBLE);
            if (waContactId2 > 0) largeHeader.setViewVisibility(R.id.button_qd_2_wa_call, View.VISIBLE);
            else largeHeader.setViewVisibility(R.id.button_qd_2_wa_call, View.INVISIBLE);
        } else {
            largeHeader.setViewVisibility(R.id.view_qd_2_name, View.GONE);
            largeHeader.setViewVisibility(R.id.button_qd_2_call, View.GONE);
            largeHeader.setViewVisibility(R.id.button_qd_2_wa_call, View.GONE);
        }
        if (name3.length() > 0) {
            largeHeader.setTextViewText(R.id.view_qd_3_name, pref.getString("Qd_name_3Key",""));
            largeHeader.setViewVisibility(R.id.view_qd_3_name, View.VISIBLE);
            if (num3.length() > 0) largeHeader.setViewVisibility(R.id.button_qd_3_call, View.VISIBLE);
            else largeHeader.setViewVisibility(R.id.button_qd_3_call, View.INVISIBLE);
            if (waContactId3 > 0) largeHeader.setViewVisibility(R.id.button_qd_3_wa_call, View.VISIBLE);
            else largeHeader.setViewVisibility(R.id.button_qd_3_wa_call, View.INVISIBLE);
        } else {
            largeHeader.setViewVisibility(R.id.view_qd_3_name, View.GONE);
            largeHeader.setViewVisibility(R.id.button_qd_3_call, View.GONE);
            largeHeader.setViewVisibility(R.id.button_qd_3_wa_call, View.GONE);
        }
        if (name4.length() > 0) {
            largeHeader.setTextViewText(R.id.view_qd_4_name, pref.getString("Qd_name_4Key",""));
            largeHeader.setViewVisibility(R.id.view_qd_4_name, View.VISIBLE);
            if (num4.length() > 0) largeHeader.setViewVisibility(R.id.button_qd_4_call, View.VISIBLE);
            else largeHeader.setViewVisibility(R.id.button_qd_4_call, View.INVISIBLE);
            if (waContactId4 > 0) largeHeader.setViewVisibility(R.id.button_qd_4_wa_call, View.VISIBLE);
            else largeHeader.setViewVisibility(R.id.button_qd_4_wa_call, View.INVISIBLE);
        } else {
            largeHeader.setViewVisibility(R.id.view_qd_4_name, View.GONE);
            largeHeader.setViewVisibility(R.id.button_qd_4_call, View.GONE);
            largeHeader.setViewVisibility(R.id.button_qd_4_wa_call, View.GONE);
        }
        if (name5.length() > 0) {
            largeHeader.setTextViewText(R.id.view_qd_5_name, pref.getString("Qd_name_5Key",""));
            largeHeader.setViewVisibility(R.id.view_qd_5_name, View.VISIBLE);
            if (num5.length() > 0) largeHeader.setViewVisibility(R.id.button_qd_5_call, View.VISIBLE);
            else largeHeader.setViewVisibility(R.id.button_qd_5_call, View.INVISIBLE);
            if (waContactId5 > 0) largeHeader.setViewVisibility(R.id.button_qd_5_wa_call, View.VISIBLE);
            else largeHeader.setViewVisibility(R.id.button_qd_5_wa_call, View.INVISIBLE);
        } else {
            largeHeader.setViewVisibility(R.id.view_qd_5_name, View.GONE);
            largeHeader.setViewVisibility(R.id.button_qd_5_call, View.GONE);
            largeHeader.setViewVisibility(R.id.button_qd_5_wa_call, View.GONE);
        }
    }


    /**
     * Returns the icon of the activity that a stored shortcut intent points to, as a bitmap. The
     * stored string is an intent serialized as a URI. It returns null for an empty string or when
     * no activity is found.
     */
    static Bitmap loadShortcutIcon(final Context context, final String bookmarkIntentName)  {
        Bitmap shortcutIcon = null;
        Intent shortcutIntent = null;

        if (!(bookmarkIntentName.equals(""))) {
            try {
                shortcutIntent = Intent.parseUri(bookmarkIntentName, 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        if (!(bookmarkIntentName.equals(""))) {
            try {
                // getActivityIcon throws NameNotFoundException when nothing matches. That case
                // leaves the result null, and setImageViewBitmap then receives null.
                final Drawable bookmarkIcon = context.getPackageManager().getActivityIcon(shortcutIntent);
                shortcutIcon = drawableToBitmap(bookmarkIcon);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return shortcutIcon;
    }


    /**
     * Builds the activity PendingIntent for a stored shortcut. Every shortcut slot uses request
     * code 0 and flags 0; intents that differ in action, data, component or categories still get
     * separate PendingIntents.
     */
    private static PendingIntent shortcutPendingIntent(final Context context, final String bookmarkIntentName) {
        Intent shortcutIntent = null;

        if (!(bookmarkIntentName.equals(""))) {
            try {
                shortcutIntent = Intent.parseUri(bookmarkIntentName, 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        return PendingIntent.getActivity(context, 0, shortcutIntent, 0);
    }


    /**
     * Clears both header merge containers, then, for the current mode, sets the title, nests that
     * mode's page and points the header tap at the matching activity. Only modes 1, 3, 5, 6, 8,
     * 10, 12, 14, 16, 18 and 20 are handled. Any other value leaves both containers empty.
     */
    private static void updateHeaderForMode(final Context context) {
        final SharedPreferences pref = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        final Resources res = context.getResources();

        largeHeader.removeAllViews(R.id.view_header_large_merge);
        smallHeader.removeAllViews(R.id.view_header_small_merge);

        switch (pref.getInt("NotiModeKey",0)) {
            case 1:
                largeHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_1",""));
                smallHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_1",""));

                largeHeader.addView(R.id.view_header_large_merge, iceLarge);

                // Modes without a small page make the dummy view of the collapsed header visible.
                // Modes 3, 10, 14 and 16 add a small page and hide it.
                smallHeader.setViewVisibility(R.id.view_small_header_dummy, View.VISIBLE);

                //Header click
                Intent intent = new Intent(context, IceActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                largeHeader.setOnClickPendingIntent(R.id.view_header, pendingIntent);

                // The ICE profile and map buttons start MyIntentService with codes 1 and 2, the
                // same codes showIceNotification uses.
                Intent serviceIntent1 = new Intent(context, MyIntentService.class);
                serviceIntent1.putExtra("IntentService_requestCode", 1);
                PendingIntent pendingIntentService1 = PendingIntent.getService(context, 1, serviceIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
                iceLarge.setOnClickPendingIntent(R.id.button_ice_profile, pendingIntentService1);

                Intent serviceIntent2 = new Intent(context, MyIntentService.class);
                serviceIntent2.putExtra("IntentService_requestCode", 2);
                PendingIntent pendingIntentService2 = PendingIntent.getService(context, 2, serviceIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
                iceLarge.setOnClickPendingIntent(R.id.button_ice_map, pendingIntentService2);
                break;

            case 3:
                largeHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_3",""));
                smallHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_3",""));

                largeHeader.addView(R.id.view_header_large_merge, iceAutoLarge);
                smallHeader.addView(R.id.view_header_small_merge, iceAutoSmall);

                smallHeader.setViewVisibility(R.id.view_small_header_dummy, View.GONE);
                // Mode 3 also hides the collapsed logo here, which buildNotification hides later
                // in every mode.
                smallHeader.setViewVisibility(R.id.view_small_header_logo, View.GONE);

                //Header click
                intent = new Intent(context, IceAutoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                largeHeader.setOnClickPendingIntent(R.id.view_header, pendingIntent);
                break;

            case 5:
                largeHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_5",""));
                smallHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_5",""));

                largeHeader.addView(R.id.view_header_large_merge, mapLarge);

                smallHeader.setViewVisibility(R.id.view_small_header_dummy, View.VISIBLE);

                //Header click
                intent = new Intent(context, MapActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                largeHeader.setOnClickPendingIntent(R.id.view_header, pendingIntent);

                //special
                serviceIntent1 = new Intent(context, MyIntentService.class);
                serviceIntent1.putExtra("IntentService_requestCode", 2);
                pendingIntentService1 = PendingIntent.getService(context, 2, serviceIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
                mapLarge.setOnClickPendingIntent(R.id.button_map_show_current_loc, pendingIntentService1);

                serviceIntent2 = new Intent(context, MyIntentService.class);
                serviceIntent2.putExtra("IntentService_requestCode", 10);
                pendingIntentService2 = PendingIntent.getService(context, 10, serviceIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
                mapLarge.setOnClickPendingIntent(R.id.button_map_1_show, pendingIntentService2);

                serviceIntent2 = new Intent(context, MyIntentService.class);
                serviceIntent2.putExtra("IntentService_requestCode", 11);
                pendingIntentService2 = PendingIntent.getService(context, 11, serviceIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
                mapLarge.setOnClickPendingIntent(R.id.button_map_2_show, pendingIntentService2);

                serviceIntent2 = new Intent(context, MyIntentService.class);
                serviceIntent2.putExtra("IntentService_requestCode", 12);
                pendingIntentService2 = PendingIntent.getService(context, 12, serviceIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
                mapLarge.setOnClickPendingIntent(R.id.button_map_3_show, pendingIntentService2);
                break;

            case 6:
                largeHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_6",""));
                smallHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_6",""));

                largeHeader.addView(R.id.view_header_large_merge, myActivityLarge);
                smallHeader.setViewVisibility(R.id.view_small_header_dummy, View.VISIBLE);

                //Header click
                intent = new Intent(context, MyActivityActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                largeHeader.setOnClickPendingIntent(R.id.view_header, pendingIntent);
                break;

            case 8:
                largeHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_8",""));
                smallHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_8",""));

                largeHeader.addView(R.id.view_header_large_merge, quickDialLarge);
                smallHeader.setViewVisibility(R.id.view_small_header_dummy, View.VISIBLE);

                //Header click
                intent = new Intent(context, QuickdialActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                largeHeader.setOnClickPendingIntent(R.id.view_header, pendingIntent);
                break;

            case 10:
                largeHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_10",""));
                smallHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_10",""));

                largeHeader.addView(R.id.view_header_large_merge, timerLarge);
                smallHeader.addView(R.id.view_header_small_merge, timerSmall);
                smallHeader.setViewVisibility(R.id.view_small_header_dummy, View.GONE);

                //Header click
                intent = new Intent(context, TimerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                largeHeader.setOnClickPendingIntent(R.id.view_header, pendingIntent);
                break;

            case 12:
                largeHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_12",""));
                smallHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_12",""));

                largeHeader.addView(R.id.view_header_large_merge, shortcutLarge);
                smallHeader.setViewVisibility(R.id.view_small_header_dummy, View.VISIBLE);

                //Header click
                intent = new Intent(context, ShortcutActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                largeHeader.setOnClickPendingIntent(R.id.view_header, pendingIntent);
                break;

            case 14:
                largeHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_14",""));
                smallHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_14",""));

                // The memo mode decides between the detail and the overview page. The small memo
                // page is added either way.
                if (pref.getInt("Memo_modeKey",0) != 0) {
                    largeHeader.addView(R.id.view_header_large_merge, memoLarge2);
                } else {
                    largeHeader.addView(R.id.view_header_large_merge, memoLarge);
                }
                smallHeader.addView(R.id.view_header_small_merge, memoSmall);
                smallHeader.setViewVisibility(R.id.view_small_header_dummy, View.GONE);

                //Header click
                intent = new Intent(context, MemoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                largeHeader.setOnClickPendingIntent(R.id.view_header, pendingIntent);
                break;

            case 16:
                largeHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_16",""));
                smallHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_16",""));

                // The calculator gets both a large and a small page, so its keys also work while
                // the notification is collapsed.
                largeHeader.addView(R.id.view_header_large_merge, calcLarge);
                smallHeader.addView(R.id.view_header_small_merge, calcSmall);
                smallHeader.setViewVisibility(R.id.view_small_header_dummy, View.GONE);

                //Header click
                intent = new Intent(context, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                largeHeader.setOnClickPendingIntent(R.id.view_header, pendingIntent);
                break;

            case 18:
                largeHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_18",""));
                smallHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_18",""));

                largeHeader.addView(R.id.view_header_large_merge, pinHelpLarge);
                smallHeader.setViewVisibility(R.id.view_small_header_dummy, View.VISIBLE);

                //Header click
                intent = new Intent(context, PinHelpActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                largeHeader.setOnClickPendingIntent(R.id.view_header, pendingIntent);
                break;

            case 20:
                largeHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_20",""));
                smallHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_20",""));

                largeHeader.addView(R.id.view_header_large_merge, gameLarge);
                smallHeader.setViewVisibility(R.id.view_small_header_dummy, View.VISIBLE);

                //Header click
                intent = new Intent(context, GamesActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                largeHeader.setOnClickPendingIntent(R.id.view_header, pendingIntent);
                break;
            }
    }


    /**
     * Sets the ten shortcut titles and icons. Each rebuild asks the PackageManager for every icon
     * again through loadShortcutIcon, and empty slots get a null bitmap.
     */
    protected static void updateShortcutViews(final Context context) {
        final SharedPreferences pref = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        final Resources res = context.getResources();

        String title = pref.getString("Sc_name_1","");
        largeHeader.setTextViewText(R.id.view_sc_title_1, title);
        title = pref.getString("Sc_name_2","");
        largeHeader.setTextViewText(R.id.view_sc_title_2, title);
        title = pref.getString("Sc_name_3","");
        largeHeader.setTextViewText(R.id.view_sc_title_3, title);
        title = pref.getString("Sc_name_4","");
        largeHeader.setTextViewText(R.id.view_sc_title_4, title);
        title = pref.getString("Sc_name_5","");
        largeHeader.setTextViewText(R.id.view_sc_title_5, title);
        title = pref.getString("Sc_name_6","");
        largeHeader.setTextViewText(R.id.view_sc_title_6, title);
        title = pref.getString("Sc_name_7","");
        largeHeader.setTextViewText(R.id.view_sc_title_7, title);
        title = pref.getString("Sc_name_8","");
        largeHeader.setTextViewText(R.id.view_sc_title_8, title);
        title = pref.getString("Sc_name_9","");
        largeHeader.setTextViewText(R.id.view_sc_title_9, title);
        title = pref.getString("Sc_name_10","");
        largeHeader.setTextViewText(R.id.view_sc_title_10, title);

        final String scintent1 = pref.getString("Sc_intent_1", "");
        largeHeader.setImageViewBitmap(R.id.view_sc_icon_1, loadShortcutIcon(context, scintent1));
        final String scintent2 = pref.getString("Sc_intent_2", "");
        largeHeader.setImageViewBitmap(R.id.view_sc_icon_2, loadShortcutIcon(context, scintent2));
        final String scintent3 = pref.getString("Sc_intent_3", "");
        largeHeader.setImageViewBitmap(R.id.view_sc_icon_3, loadShortcutIcon(context, scintent3));
        final String scintent4 = pref.getString("Sc_intent_4", "");
        largeHeader.setImageViewBitmap(R.id.view_sc_icon_4, loadShortcutIcon(context, scintent4));
        final String scintent5 = pref.getString("Sc_intent_5", "");
        largeHeader.setImageViewBitmap(R.id.view_sc_icon_5, loadShortcutIcon(context, scintent5));
        final String scintent6 = pref.getString("Sc_intent_6", "");
        largeHeader.setImageViewBitmap(R.id.view_sc_icon_6, loadShortcutIcon(context, scintent6));
        final String scintent7 = pref.getString("Sc_intent_7", "");
        largeHeader.setImageViewBitmap(R.id.view_sc_icon_7, loadShortcutIcon(context, scintent7));
        final String scintent8 = pref.getString("Sc_intent_8", "");
        largeHeader.setImageViewBitmap(R.id.view_sc_icon_8, loadShortcutIcon(context, scintent8));
        final String scintent9 = pref.getString("Sc_intent_9", "");
        largeHeader.setImageViewBitmap(R.id.view_sc_icon_9, loadShortcutIcon(context, scintent9));
        final String scintent10 = pref.getString("Sc_intent_10", "");
        largeHeader.setImageViewBitmap(R.id.view_sc_icon_10, loadShortcutIcon(context, scintent10));
    }


    /**
     * Redraws the timer page from the saved keys, so it is correct after any rebuild. Every flag
     * read defaults to true, so missing keys read as active, counting up and counting down at
     * once.
     */
    private static void updateTimerViews(final Context context) {
        final int SDK_INT = Build.VERSION.SDK_INT;
        final SharedPreferences pref = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        final Resources res = context.getResources();

        final long timeUsed;
        final boolean isTimerRunning;

        //elapsed time
        if (pref.getBoolean("Timer_activeKey",true)) {
            // Running: elapsed time is now minus start. Stopped with a stop stamp: stop minus
            // start. Otherwise it is 0.
            timeUsed = System.currentTimeMillis() - pref.getLong("Timer_started_timeKey", 0);
            isTimerRunning = true;
        }
        else {
            if (pref.getLong("Timer_stopped_timeKey", 0) != 0) {
                timeUsed = pref.getLong("Timer_stopped_timeKey", 0) - pref.getLong("Timer_started_timeKey", 0);
                isTimerRunning = false;
            } else {
                timeUsed = 0;
                isTimerRunning = false;
            }
        }

        //chronometer
        if (pref.getBoolean("Timer_counts_upKey",true)) {
            // Counting up: the base lies timeUsed before now. The first pair of calls sets the
            // chronometer stopped, and the second pair, applied after it, sets the actual running
            // state. Example: 95000 ms elapsed shows 01:35.
            largeHeader.setChronometer(R.id.view_timer_chrono, (SystemClock.elapsedRealtime() - timeUsed), null, false);
            smallHeader.setChronometer(R.id.view_timer_small_chrono, (SystemClock.elapsedRealtime() - timeUsed), null, false);
            largeHeader.setChronometer(R.id.view_timer_chrono, (SystemClock.elapsedRealtime() - timeUsed), null, isTimerRunning);
            smallHeader.setChronometer(R.id.view_timer_small_chrono, (SystemClock.elapsedRealtime() - timeUsed), null, isTimerRunning);
            if (SDK_INT > Build.VERSION_CODES.M) {
                largeHeader.setChronometerCountDown(R.id.view_timer_chrono, false);
                smallHeader.setChronometerCountDown(R.id.view_timer_small_chrono, false);
            }
        } else {
            if ((pref.getBoolean("Timer_activeKey",true)) & (pref.getBoolean("Timer_counts_downKey",true))) {
                // Running countdown: the time left is start + length - now, and the base lies that
                // far ahead. Example: a length of 600000 started 150000 ms ago leaves 450000,
                // shown as 07:30 and counting down.
                final long timeLeft = (pref.getLong("Timer_count_down_start_timeKey",0) + pref.getLong("Timer_count_down_set_timeKey",0)) - System.currentTimeMillis();
                largeHeader.setChronometer(R.id.view_timer_chrono, (SystemClock.elapsedRealtime() + timeLeft), null, isTimerRunning);
                smallHeader.setChronometer(R.id.view_timer_small_chrono, (SystemClock.elapsedRealtime() + timeLeft), null, isTimerRunning);

                if (SDK_INT > Build.VERSION_CODES.M) {
                    largeHeader.setChronometerCountDown(R.id.view_timer_chrono, true);
                    smallHeader.setChronometerCountDown(R.id.view_timer_small_chrono, true);
                }
            } else {
                if (pref.getBoolean("Timer_counts_downKey",true)) {
                    // Countdown being set up: the chosen length from timerMillis is shown stopped,
                    // in the large header only. Example: 130000 ms shows 02:10. With neither mode
                    // set, 00:00 replaces the chronometer text.
                    largeHeader.setChronometer(R.id.view_timer_chrono, (SystemClock.elapsedRealtime() - timerMillis), null, false);
                } else {
                    largeHeader.setTextViewText(R.id.view_timer_chrono, "00:00");
                    smallHeader.setTextViewText(R.id.view_timer_small_chrono, "");
                }
            }
        }

        //buttons
        if (pref.getBoolean("Timer_counts_upKey",true)) {
            if (pref.getBoolean("Timer_activeKey",true)) {
                // Start is green while counting up and stop is green once paused. In countdown
                // mode both stay black.
                largeHeader.setTextColor(R.id.button_timer_start, res.getColor(R.color.colorDarkGreen));
                largeHeader.setTextColor(R.id.button_timer_stop, res.getColor(R.color.colorBlack));
            } else {
                largeHeader.setTextColor(R.id.button_timer_start, res.getColor(R.color.colorBlack));
                largeHeader.setTextColor(R.id.button_timer_stop, res.getColor(R.color.colorDarkGreen));
            }
        } else {
            largeHeader.setTextColor(R.id.button_timer_start, res.getColor(R.color.colorBlack));
            largeHeader.setTextColor(R.id.button_timer_stop, res.getColor(R.color.colorBlack));
        }

        //stop button
        if (pref.getBoolean("Timer_counts_downKey",true)) {
            // Stop has no role in countdown mode, so it is hidden there.
            largeHeader.setViewVisibility(R.id.button_timer_stop, View.INVISIBLE);
        } else {
            largeHeader.setViewVisibility(R.id.button_timer_stop, View.VISIBLE);
        }

        //count down buttons
        if (pref.getBoolean("Timer_counts_upKey",true) | pref.getBoolean("Timer_activeKey",true)) {
            // The plus and repeat buttons show only while the timer is neither counting up nor
            // running.
            largeHeader.setViewVisibility(R.id.button_timer_plus_1, View.GONE);
            largeHeader.setViewVisibility(R.id.button_timer_plus_2, View.GONE);
            largeHeader.setViewVisibility(R.id.button_timer_plus_3, View.GONE);
            largeHeader.setViewVisibility(R.id.button_timer_plus_4, View.GONE);
            largeHeader.setViewVisibility(R.id.button_timer_plus_5, View.GONE);
            largeHeader.setViewVisibility(R.id.button_timer_repeat, View.GONE);
        } else {
            largeHeader.setViewVisibility(R.id.button_timer_plus_1, View.VISIBLE);
            largeHeader.setViewVisibility(R.id.button_timer_plus_2, View.VISIBLE);
            largeHeader.setViewVisibility(R.id.button_timer_plus_3, View.VISIBLE);
            largeHeader.setViewVisibility(R.id.button_timer_plus_4, View.VISIBLE);
            largeHeader.setViewVisibility(R.id.button_timer_plus_5, View.VISIBLE);
            largeHeader.setViewVisibility(R.id.button_timer_repeat, View.VISIBLE);
        }

        // Before API 24 these buttons are hidden in every case, in line with the API checks around
        // setChronometerCountDown, which exists from API 24.
        if (SDK_INT < Build.VERSION_CODES.N) {
            largeHeader.setViewVisibility(R.id.button_timer_plus_1, View.INVISIBLE);
            largeHeader.setViewVisibility(R.id.button_timer_plus_2, View.INVISIBLE);
            largeHeader.setViewVisibility(R.id.button_timer_plus_3, View.INVISIBLE);
            largeHeader.setViewVisibility(R.id.button_timer_plus_4, View.INVISIBLE);
            largeHeader.setViewVisibility(R.id.button_timer_plus_5, View.INVISIBLE);
            largeHeader.setViewVisibility(R.id.button_timer_repeat, View.INVISIBLE);
        }
    }


    /**
     * Posts the built notification under id 2456, or cancels that id when none was built.
     * buildNotification also posts it, and posting twice under one id replaces the notification
     * rather than adding a second.
     */
    protected static void updateNotification(final Context context) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification notification = buildNotification(context);
        if (notification != null) notificationManager.notify(2456, notification);
        else notificationManager.cancel(2456);
    }


    /**
     * Builds the main notification: checks the switches, recreates the views, nests the page for
     * the mode, fills it, applies header options and colors, and posts the result under id 2456.
     * When all 20 page switches are false or Notif_enabledKey is false, it cancels every
     * notification of the app, the ICE one under id 2500 included, and returns null.
     */
    protected static Notification buildNotification(final Context context) {

        final SharedPreferences pref = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        final Resources res = context.getResources();
        final NotificationManager notificationManager2 = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int modeKey = pref.getInt("NotiModeKey", 0);

        Notification notification = null;
        boolean enabled = false;

        //notification off?
        for (int a = 1; a < 21; a++) {
            // Unset page switches count as enabled, so this check passes unless all twenty are
            // explicitly false.
            if (pref.getBoolean("Noti_mode_enable_" + String.valueOf(a), true)) enabled = true;
        }

        if (!enabled | !(pref.getBoolean("Notif_enabledKey", true))) {
            notificationManager2.cancelAll();
            return null;
        }

        //Create remote views
        createRemoteViews(context);

        //Show views
        updateHeaderForMode(context);

        // Order matters: createRemoteViews made the views, updateHeaderForMode nested the page,
        // and only now can the fill methods reach the page ids. Any other mode fills nothing.
        switch (modeKey) {
            case 1:
                largeHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_1",""));
                // The collapsed title goes to the collapsed header's own view id.
                smallHeader.setTextViewText(R.id.view_small_header, pref.getString("NotiMode_title_1",""));
                updateIceSection(context);
                break;

            case 3:
                largeHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_3",""));
                smallHeader.setTextViewText(R.id.view_small_header, pref.getString("NotiMode_title_3",""));
                updateIceAuto(context);
                break;

            case 5:
                largeHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_5",""));
                smallHeader.setTextViewText(R.id.view_small_header, pref.getString("NotiMode_title_5",""));
                updateMapViews(context);
                break;

            case 6:
                largeHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_6",""));
                smallHeader.setTextViewText(R.id.view_small_header, pref.getString("NotiMode_title_6",""));
                updateActivityViews(context);
                break;

            case 8:
                largeHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_8",""));
                smallHeader.setTextViewText(R.id.view_small_header, pref.getString("NotiMode_title_8",""));
                updateQuickDialViews(context);
                break;

            case 10:
                largeHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_10",""));
                smallHeader.setTextViewText(R.id.view_small_header, pref.getString("NotiMode_title_10",""));
                updateTimerViews(context);
                break;

            case 12:
                largeHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_12",""));
                smallHeader.setTextViewText(R.id.view_small_header, pref.getString("NotiMode_title_12",""));
                updateShortcutViews(context);
                break;

            case 14:
                largeHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_14",""));
                smallHeader.setTextViewText(R.id.view_small_header, pref.getString("NotiMode_title_14",""));
                if (pref.getInt("Memo_modeKey",0) == 0) {
                    updateMemoOverview(context);
                } else {
                    updateMemoDetail(context);
                }
                break;

            case 16:
                largeHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_16",""));
                smallHeader.setTextViewText(R.id.view_small_header, pref.getString("NotiMode_title_16",""));
                updateCalc(context);
                break;

            case 18:
                largeHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_18",""));
                smallHeader.setTextViewText(R.id.view_small_header, pref.getString("NotiMode_title_18",""));
                updatePinViews(context);
                break;

            case 20:
                largeHeader.setTextViewText(R.id.view_header, pref.getString("NotiMode_title_20",""));
                smallHeader.setTextViewText(R.id.view_small_header, pref.getString("NotiMode_title_20",""));
                updateGames(context);
                break;

        }

        // The decorated style hides both logos. The next line hides the collapsed logo in every
        // case.
        if (pref.getBoolean("Noti_deco_modeKey", true)) {
            largeHeader.setViewVisibility(R.id.view_large_header_logo, View.GONE);
            smallHeader.setViewVisibility(R.id.view_small_header_logo, View.GONE);
        }
        smallHeader.setViewVisibility(R.id.view_small_header_logo, View.GONE);

        // The expand and collapse buttons show only in expand mode. Without it, the large view is
        // attached on every build.
        if (pref.getBoolean("Noti_expand_modeKey", true)) {
            largeHeader.setViewVisibility(R.id.button_expand_less, View.VISIBLE);
            smallHeader.setViewVisibility(R.id.button_expand_more, View.VISIBLE);
        } else {
            largeHeader.setViewVisibility(R.id.button_expand_less, View.GONE);
            smallHeader.setViewVisibility(R.id.button_expand_more, View.GONE);
        }

        //Colors
        final int colorKey = pref.getInt("Noti_header_colorKey", 1);

        int color = ContextCompat.getColor(context, R.color.colorBackgroundHeader);
        int color2 = ContextCompat.getColor(context, R.color.colorBackgroundHeaderButtons);

        switch (colorKey) {
            case 1: {
                color = ContextCompat.getColor(context, R.color.colorBackgroundHeader);
                color2 = ContextCompat.getColor(context, R.color.colorBackgroundHeaderButtons);
                break;
            }

            case 2: {
                color = ContextCompat.getColor(context, R.color.colorBackgroundHeader2);
                color2 = ContextCompat.getColor(context, R.color.colorBackgroundHeaderButtons2);
                break;
            }

            case 3: {
                color = ContextCompat.getColor(context, R.color.colorBackgroundHeader3);
                color2 = ContextCompat.getColor(context, R.color.colorBackgroundHeaderButtons3);
                break;
            }

            case 4: {
                color = ContextCompat.getColor(context, R.color.colorBackgroundHeader4);
                color2 = ContextCompat.getColor(context, R.color.colorBackgroundHeaderButtons4);
                break;
            }

            case 5: {
                color = ContextCompat.getColor(context, R.color.colorBackgroundHeader5);
                color2 = ContextCompat.getColor(context, R.color.colorBackgroundHeaderButtons5);
                break;
            }

            case 6: {
                color = ContextCompat.getColor(context, R.color.colorBackgroundHeader6);
                color2 = ContextCompat.getColor(context, R.color.colorBackgroundHeaderButtons6);
                break;
            }
        }

        //small mode
        smallHeader.setInt(R.id.view_small_header_title, "setBackgroundColor", color);
        // Every collapsed element, plus the small memo and timer pages, takes the header color, so
        // the collapsed notification reads as one band.
        smallHeader.setInt(R.id.view_small_header, "setBackgroundColor", color);
        smallHeader.setInt(R.id.button_back, "setBackgroundColor", color);
        smallHeader.setInt(R.id.view_small_header_logo, "setBackgroundColor", color);
        smallHeader.setInt(R.id.button_forw, "setBackgroundColor", color);
        smallHeader.setInt(R.id.button_expand_more, "setBackgroundColor", color);
        smallHeader.setInt(R.id.view_header_space, "setBackgroundColor", color);
        smallHeader.setInt(R.id.view_header_space2, "setBackgroundColor", color);
        smallHeader.setInt(R.id.view_small_header_dummy, "setBackgroundColor", color);
        smallHeader.setInt(R.id.view_small_header_bottom, "setBackgroundColor", color);

        memoSmall.setInt(R.id.view_memo_small, "setBackgroundColor", color);

        timerSmall.setInt(R.id.view_timer_small, "setBackgroundColor", color);

        //large mode
        largeHeader.setInt(R.id.view_header_space, "setBackgroundColor", color);
        largeHeader.setInt(R.id.view_large_header_logo, "setBackgroundColor", color);
        largeHeader.setInt(R.id.view_header, "setBackgroundColor", color);
        largeHeader.setInt(R.id.button_expand_less, "setBackgroundColor", color);
        largeHeader.setInt(R.id.view_header_space2, "setBackgroundColor", color);
        // Only the large header's body takes the second color.
        largeHeader.setInt(R.id.view_large_header, "setBackgroundColor", color2);

        //Small bottom header
        if (pref.getInt("NotiModeKey", 0) == 1) {
            // The pull-down hint appears only on page 1.
            smallHeader.setTextViewText(R.id.view_small_header_bottom, res.getString(R.string.Pull_down));
        } else {
            smallHeader.setTextViewText(R.id.view_small_header_bottom, "");
        }

        //small clock view
        if (pref.getBoolean("onOffKey",false) | pref.getBoolean("ScreenTimeOnKey",false) | pref.getBoolean("LocRequestOnKey",false) | pref.getBoolean("MapTrackingOnKey",false)) {
            // While any background feature runs, the forward button shows the last stored alarm
            // time stamp. Otherwise it shows the current time in the locale's short format.
            smallHeader.setTextViewText(R.id.button_forw, pref.getString("alarmRecPrevTimeStampKey", ""));
        } else {
            final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            final Date currentTime = new Date();
            final String timeStampString = timeFormat.format(currentTime);
            smallHeader.setTextViewText(R.id.button_forw, timeStampString);
        }

        //Notification creation
        final String CHANNEL_ID = "ICEinfo";
        // The same channel id as the ICE notification; a channel is created only when none exists
        // under that id.
        final String CHANNEL_NAME = res.getString(R.string.AppLabel);
        NotificationChannel notificationChannel;
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // for Oreo and newer devices
            notificationChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setSound(null, null);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        //Intents
        Intent appIntent = new Intent(context, MainActivity.class);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        //Notification builder - global
        final NotificationCompat.Builder notificationBuilder;
        notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // PRIORITY_MAX matters on devices before Oreo. From Oreo on, the channel's importance
        // applies instead.
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        // The sort key orders this notification among the app's other notifications that carry
        // sort keys.
        notificationBuilder.setSortKey("B");
        // A tap on the notification outside its buttons opens the start screen.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        notificationBuilder.setContent(smallHeader);
        notificationBuilder.setSound(null);
        notificationBuilder.setOnlyAlertOnce(true);

        //individual builder
        if (modeKey == 1 | modeKey == 3) {
            // Modes 1 and 3 use the ICE status icon; the other modes use the tools icon.
            notificationBuilder.setSmallIcon(R.drawable.ic_ice_invert);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.ic_noti_tools);
        }
        //Decoration?
        if (pref.getBoolean("Noti_deco_modeKey", true)) {
            // The decorated style wraps the custom views in the system frame, with app name and
            // time.
            notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        }

        //Expand?
        if (pref.getBoolean("Noti_toggleKey", true) | !(pref.getBoolean("Noti_expand_modeKey", true))) {
            //Show view
            notificationBuilder.setCustomBigContentView(largeHeader);
        }

        //build
        notification = notificationBuilder.build();
        // Posted here as well as in updateNotification, so callers that only need the object still
        // get it shown.
        notificationManager.notify(2456, notification);
        // Resetting the toggle after every build makes a collapse last for one build only.
        editor.putBoolean("Noti_toggleKey", true).apply();

        return notification;
    }

    /**
     * Receives every button broadcast wired in createRemoteViews and showIceNotification, and
     * passes the view id on. A missing id arrives as 0 and ends in the calculator branch of
     * handleClick.
     */
    public static class ButtonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            handleClick(context, intent.getIntExtra("id", 0));
        }
    }
}
