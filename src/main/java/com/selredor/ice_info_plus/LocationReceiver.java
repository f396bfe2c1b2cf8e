/*
 * Receives batched location results broadcast with the LOCATION_UPDATES action, picks the most
 * accurate fix and records it in the "Ice_info_plus_V1" preferences. handleLocations chooses the
 * best fix, may append points to the map trail, stores the fix under the "2" keys and passes it to
 * processLocationUpdate. That method measures the distance from a stored reference point, writes a
 * status line and decides whether to switch between normal, fast or GPS tracking. Successive
 * broadcasts share state only through these preference keys.
 */
package com.selredor.ice_info_plus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.location.LocationResult;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LocationReceiver extends BroadcastReceiver {

    /**
     * Compares one fix with the reference point in LocLatiKey/LocLongKey. The reference moves only
     * when a change over 150 m with accuracy under 60 m is accepted, so small drifts are all
     * measured against the same point and can add up to a detected move.
     */
    private void processLocationUpdate(Context context, Location location) {
        SharedPreferences prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        final Resources resources = context.getResources();

        double LocLati_new = location.getLatitude();
        double LocLong_new = location.getLongitude();
        float LocAcc_new = location.getAccuracy();
        String LocProvider_new = location.getProvider();
        long LocTime_new = location.getTime();
        float LocDiff = 0;

        Location LocFirst = new Location("");
        // Preferences cannot hold doubles, so coordinates are stored as raw long bits. A missing
        // key decodes to 0.0, which marks "no reference yet".
        double LocLati_old = Double.longBitsToDouble(prefs.getLong("LocLatiKey", Double.doubleToLongBits(0.0f)));
        double LocLong_old = Double.longBitsToDouble(prefs.getLong("LocLongKey", Double.doubleToLongBits(0.0f)));

        // Initialize first "old" location
        if ((LocLati_old == 0.0) && (LocLong_old == 0.0)) {
            // On the first fix the reference is seeded with the new point, so the distance below
            // is 0 and no move is reported.
            editor.putLong("LocLatiKey", Double.doubleToLongBits(LocLati_new)) ;
            editor.putLong("LocLongKey", Double.doubleToLongBits(LocLong_new)) ;
            editor.apply();
            LocLati_old = LocLati_new;
            LocLong_old = LocLong_new;
        }

        LocFirst.setLatitude(LocLati_old);
        LocFirst.setLongitude(LocLong_old);


        Location LocSecond = new Location("");
        LocSecond.setLatitude(LocLati_new);
        LocSecond.setLongitude(LocLong_new);

        // A coordinate of exactly 0.0 in either fix skips the calculation and leaves LocDiff at 0.
        if ((LocLati_new != 0.0) && (LocLong_new != 0.0) && (LocLati_old != 0.0) && (LocLong_old != 0.0)) { // just in case

            // Begin calculation of distance

            // distance in meters
            LocDiff = LocFirst.distanceTo(LocSecond);

            editor.putFloat("LocDiffKey", LocDiff ).apply();

        }
        DateFormat df = new SimpleDateFormat("HH:mm");
        String resultdate = df.format(Calendar.getInstance().getTime()); // current time

        DecimalFormat metresFormat = new DecimalFormat("###0.0");

        // just monitoring in logcat
        Log.d("LocationReceiver", "Loc.diff=" + metresFormat.format(LocDiff) + "m   ");

        // Example: latitude 60.123456 formats as 60.1235. The replacements turn a locale decimal
        // comma into a dot and a Unicode minus sign into an ASCII hyphen.
        DecimalFormat coordinateFormat = new DecimalFormat("00.0000");
        String LocLatiStr = (coordinateFormat.format(LocLati_new)).replace(",", ".");
        LocLatiStr = LocLatiStr.replace("\u2212", "-");
        String LocLongStr = (coordinateFormat.format(LocLong_new)).replace(",", ".");
        LocLongStr = LocLongStr.replace("\u2212", "-");

        editor.putString("Status_4Key", resources.getString(R.string.Motion_gps_status) + resultdate + ":" + LocProvider_new + ":"
                + LocLatiStr + ", " + LocLongStr + ", " + resources.getString(R.string.Accuracy_short) + metresFormat.format(LocAcc_new) + "m");
        editor.apply();

        DateFormat df2 = new SimpleDateFormat("d.MM.yyy, HH:mm");
        resultdate = df2.format(Calendar.getInstance().getTime()); // current date


        // A move is accepted only when the jump exceeds 150 m, the fix is better than 60 m and GPS
        // tracking is not already running.
        if (LocDiff > 150 && LocAcc_new <60 && !prefs.getBoolean("LocGPSOnKey", false)) // GPS coordinates changed over 150 meters
        {
            if (prefs.getBoolean("SensorGpsUse_Key", true)) {
                // These puts have no apply of their own; the apply below commits them together
                // with the new reference.
                if (prefs.getInt("LocModeKey", 0)==1 && LocAcc_new<30 && !prefs.getBoolean("PanicAlertKey", false))
                {
                    editor.putString("LastActionKey", resources.getString(R.string.Motion_gps_changed) + metresFormat.format(LocDiff) + "m   " + resultdate);
                    editor.putString("LastActionModeKey", "LOCATION CHANGED");

                }
            }

            // accumulate the moved distance
            editor.putInt("DistanceKey", prefs.getInt("DistanceKey", 0) + (int) (LocDiff * 1.05f));

            // The reference advances to this fix and the still-counter restarts. The line above
            // adds the move plus 5 %, truncated, so a 200 m move adds 210.
            editor.putLong("LocLatiKey", Double.doubleToLongBits(LocLati_new));
            editor.putLong("LocLongKey", Double.doubleToLongBits(LocLong_new));
            editor.putFloat("LocAccKey", LocAcc_new);
            editor.putLong("LocTimeKey", LocTime_new);
            editor.putString("LocProviderKey", LocProvider_new);
            editor.putInt("LocModeCounterKey", 0);
            editor.apply();
            // Only a move under 2 km made outside mode 1 switches tracking; larger jumps are
            // recorded but leave the update mode unchanged.
            if(prefs.getInt("LocModeKey", 0)!=1 && LocDiff>0 && LocDiff<2000 ){
                // switch to GPS tracking if enabled, otherwise to fast location updates
                if (!prefs.getBoolean("LocGPSOnKey", false) && prefs.getBoolean("MapTrackingGpsOnKey", false)) {
                    editor.putBoolean("LocGPSOnKey", true).apply();
                    new GpsLocationTracker(context);
                } else {
                    MapActivity.startFastLocationUpdates(context);
                }
            }
        } else {

            // return from fast location update mode to normal mode after more than 20 updates without movement
            int LocModeCounter = prefs.getInt("LocModeCounterKey", 0);
            // Counts consecutive updates not accepted as moves. It is reset only when a move is
            // accepted or a switch is made.
            LocModeCounter++;
            editor.putInt("LocModeCounterKey", LocModeCounter).apply();
            // In mode 1, the 21st such update returns to normal updates.
            if (LocModeCounter > 20 && (prefs.getInt("LocModeKey", 0)==1)) {
                MapActivity.startNormalLocationUpdates(context);
            }
            else if( LocDiff>150 && LocDiff<2000 && (prefs.getInt("LocModeKey", 0)!=1) && LocAcc_new<500) {

                // This is reached when a 150 to 2000 m change was rejected above, either because
                // accuracy was 60 m or worse (here it must still be under 500 m) or because GPS
                // tracking is on. The reference stays unchanged, but faster tracking is still
                // requested.
                editor.putInt("LocModeCounterKey", 0);
                editor.apply();
                // switch to GPS tracking if enabled, otherwise to fast location updates
                if (!prefs.getBoolean("LocGPSOnKey", false) && prefs.getBoolean("MapTrackingGpsOnKey", false)) {
                    editor.putBoolean("LocGPSOnKey", true).apply();
                    new GpsLocationTracker(context);
                } else {
                    MapActivity.startFastLocationUpdates(context);
                }
            }
        }

    }

    // Collect formatted lat,long,accuracy values for debugging.
    static String formatLocations(final Context context, List<Location> locations) {
        // Produces one newline-terminated line per location, such as (60.12346, 24.98765, acc=12),
        // with accuracy rounded to whole metres.
        final DecimalFormat locationFormat = new DecimalFormat("#0.00000");
        final DecimalFormat accuracyFormat = new DecimalFormat("#0");
        if (locations.isEmpty()) {
            return "unknown_location";
        }
        final StringBuilder sb = new StringBuilder();

        for (Location location : locations) {
            sb.append("(");
            sb.append(locationFormat.format(location.getLatitude()).replace(',','.'));
            sb.append(", ");
            sb.append(locationFormat.format(location.getLongitude()).replace(',','.'));
            sb.append(", acc=");
            sb.append(accuracyFormat.format(location.getAccuracy()));
            sb.append(")");
            sb.append("\n");
        }
        return sb.toString();
    }

    // Handle the latest set of location updates.
    // Take latest location updates and go through known parameters to find the best location
    // Select best accuracy location.
    void handleLocations(final Context context, final List<Location> locations) {
        SharedPreferences prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        final Resources resources = context.getResources();

        double latitude_;
        double longitude_;
        float accuracy_ = 0.0f;
        float accuracy_best = 99999.0f; // default value. The smaller the better
        long latitude_long=0;
        long longitude_long=0;
        String LocProvider="";
        String LocTimeStamp="";
        Location location_best = null;

        if (locations.isEmpty()) {
            return;
        }
        for (Location location : locations) {
            accuracy_ = location.getAccuracy();
            latitude_ = location.getLatitude();
            longitude_ = location.getLongitude();

            // Trail points are appended as ";lat:lng" to MapLatLngStringKey. If LocGPSOnKey has
            // never been written, its default of true keeps points out of the trail.
            if( prefs.getBoolean("MapTrackingOnKey", false) // MapActivity tracking is on
                    && (!prefs.getBoolean("LocGPSOnKey", true)) // GPS tracking not active
                    && accuracy_<75 // accuracy is good enough
                    && latitude_!=0 && longitude_!=0)
            {
                String LatLngString_ = prefs.getString("MapLatLngStringKey", "");
                LatLngString_=LatLngString_+";"+String.valueOf(latitude_).replace(',','.')+":"+String.valueOf(longitude_).replace(',','.');
                editor.putString("MapLatLngStringKey", LatLngString_).apply();
            }

            // The strict comparison keeps the first of equally accurate fixes. A fix with accuracy
            // of 99999 m or worse is never chosen; if none qualifies, location_best stays null and
            // nothing below runs.
            if(accuracy_< accuracy_best) {
                SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

                latitude_long = Double.doubleToLongBits(latitude_);
                longitude_long = Double.doubleToLongBits(longitude_);
                LocTimeStamp = format.format(new Date());
                LocProvider=location.getProvider();

                accuracy_best=accuracy_;
                location_best=location;
            }
        }

        if(location_best!=null){
            // use current time from the system, not from the location update
            long locateTime = System.currentTimeMillis();

            editor.putLong("LocLati2Key", latitude_long);
            editor.putLong("LocLong2Key", longitude_long);
            editor.putFloat("LocAcc2Key", accuracy_best);
            editor.putLong("LocTime2Key", locateTime);
            editor.putString("LocTimeStamp2Key", LocTimeStamp );
            editor.putString("LocProvider2Key", LocProvider);
            editor.apply();
            processLocationUpdate(context, location_best);

            // For a one-shot request, updates stop unless continuous requests or map tracking are
            // on. The flag is then cleared, so later batches skip this block.
            if( prefs.getBoolean("LocRequestOnlyOnceKey",false) ) {
                if(!prefs.getBoolean("LocRequestOnKey",false) && !prefs.getBoolean("MapTrackingOnKey",false)) {
                    MapActivity.stopLocationUpdates(context);
                }
                editor.putBoolean("LocRequestOnlyOnceKey", false).apply();

                // Check panic alert
                if( prefs.getBoolean("PanicAlertKey", false))
                {
                    editor.putInt("Alarm1CounterKey", 0);
                    editor.putInt("Alarm2CounterKey", 0);
                    editor.putInt("Alarm3CounterKey", 0);
                    editor.apply();

                    // After new location found, start the alarm process right away
                    PendingIntent pendingIntent_alarm = PendingIntent.getBroadcast(context, 0,
                            new Intent(context, AlarmReceiver_Ice_Auto.class), PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager alarmManager_alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    // FLAG_CANCEL_CURRENT replaces any pending broadcast with request code 0.
                    // ELAPSED_REALTIME_WAKEUP fires about one second later, even if the device is
                    // asleep.
                    alarmManager_alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, pendingIntent_alarm);
                }
            }

        }

    }



    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            // Only broadcasts with this action are handled. extractResult returns null when the
            // intent carries no location result, and then nothing happens.
            if ("com.selredor.ice_info_plus.location_pendingintent.action.LOCATION_UPDATES".equals(action)) {
                final LocationResult result = LocationResult.extractResult(intent);
                if (result != null) {
                    final List<Location> locations = result.getLocations();
                    // The debug text is built before handleLocations runs and logged after it.
                    final String locationResultStr = formatLocations(context, locations);



                    handleLocations(context, locations);
                    Log.i("LocationReceiver", locationResultStr);

                }
            }
        }
    }
}
