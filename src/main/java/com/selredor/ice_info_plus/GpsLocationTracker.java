/*
 * Requests GPS fixes on construction, when fine-location permission is granted and the GPS
 * provider is enabled, and shares the results with the rest of the app through the
 * Ice_info_plus_V1 preferences. A handler task checks once a second and stops updates after about
 * five minutes without a fix under 75 m accuracy, or as soon as LocGPSOnKey is false. Each good
 * fix is saved as secondary values and, while MapTrackingOnKey is on, appended to a track string.
 * A fix that moves over 80 m from the stored primary position with accuracy under 60 m replaces
 * that position and adds to DistanceKey. Other fixes raise a counter that eventually clears
 * LocGPSOnKey, which ends the run.
 */
package com.selredor.ice_info_plus;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.Context.LOCATION_SERVICE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GpsLocationTracker implements LocationListener {

    /**
     * Log tag comes from MapActivity's simple name, so these logs share that tag.
     */
    private static final String tag = MapActivity.class.getSimpleName();
    private final Context context;
    /**
     * Reassigned from the same named file in each callback; the timer task reads whatever was set
     * last.
     */
    private SharedPreferences prefs;


    protected LocationManager locationManager;
    protected boolean gpsEnabled = false;

    private long minDistance = 0;           // minimum distance between location updates
    private long minInterval = 30000;       // minimum time between location updates (ms)
    private Handler handler;

    private float accuracy;
    private long fixTime;
    private String provider;
    private double latitude;
    private double longitude;
    /**
     * At 300 and one tick per second, locating stops at the 301st tick, about five minutes after
     * counter was last reset.
     */
    private float timeoutSeconds = 60 * 5;   // request location timeout in seconds

    /**
     * Seconds since locating started or since the last fix under 75 m accuracy; shared by the
     * timer task and onLocationChanged.
     */
    private int counter = 0;
    // checks once a second whether the location request has timed out
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            counter = counter + 1;
            // Both sides are always evaluated; an absent or false LocGPSOnKey ends locating on the
            // very first check, so that flag must be true before locating starts.
            if ((counter > timeoutSeconds) | !prefs.getBoolean("LocGPSOnKey", false)) {
                stopLocating();
                stopTimer();
                Log.d(getTag(), " location request timeout or GPS off");
            } else {
                handler.postDelayed(timeoutTask, 1000); // every 1 second check for timeout
            }
            Log.d(getTag(), " timer counter= " + String.valueOf(counter));
        }
    };

    static String getTag() {
        return tag;
    }

    /**
     * Construction alone runs the permission check, the update request and the timer start.
     */
    public GpsLocationTracker(Context context) {
        this.context = context;
        startLocating();
    }

    private void startTimer() {
        counter = 0;
        try {
            // Runs the first check synchronously, which sets counter to 1 and schedules the later
            // checks on handler.
            timeoutTask.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopTimer() {
        try {
            // If locating never started, handler is null and the resulting exception is caught
            // here.
            handler.removeCallbacks(timeoutTask); // no error here if not running
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected void startLocating() {
        // ------------------ Location manager -------------------------------
        prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        Log.d(tag, "start getLocation");
        // Without fine-location permission nothing is requested and no timer starts.
        if (ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) == PERMISSION_GRANTED) {

            try {

                // 9999 stands for no fix yet, above every accuracy threshold tested in
                // onLocationChanged.
                this.accuracy = 9999;
                locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                if (!gpsEnabled) {
                    Log.d(tag, " No GPS permission!");
                } else {
                    counter = 0;
                    // In this call minInterval is the time limit in ms and minDistance is the distance
                    // limit in metres, so 0 adds no distance filter.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minInterval, minDistance, this);

                    // init GPS signal tracking timer
                    handler = new Handler();
                    // handler must exist before this call because the first check posts to it; it
                    // is bound to the calling thread's looper.
                    startTimer();

                }


            } catch (Exception e) {
                e.printStackTrace();
                Log.d(tag, " No location permission, error:" + e.getMessage());
            }
        }


    }

    protected void stopLocating() {
        prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Clearing LocGPSOnKey also makes a running timer stop at its next check.
        editor.putBoolean("LocGPSOnKey", false).apply();
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(this);
                Log.d(tag, " removeUpdate done");
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(tag, " removeUpdate error:" + e.getMessage());
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Resources resources = context.getResources();

        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.accuracy = location.getAccuracy();
        this.fixTime = location.getTime();
        this.provider = location.getProvider();
        long nowTime = System.currentTimeMillis();
        // Age of the fix in ms, used only in the log line.
        long oldMillis = nowTime - fixTime;
        Log.d(tag, provider + "=" + String.valueOf(latitude) + ", " + String.valueOf(longitude)
                + ", accuracy=" + String.valueOf(accuracy)
                + ", old=" + String.valueOf(oldMillis / 1000) + "sec"
        );

        // accurate fix: use for mapping
        if (accuracy < 75 && latitude != 0 && longitude != 0) {
            // A good fix restarts the timeout count.
            counter = 0;
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            // save secondary values
            editor.putLong("LocLati2Key", Double.doubleToLongBits(latitude));
            editor.putLong("LocLong2Key", Double.doubleToLongBits(longitude));
            editor.putFloat("LocAcc2Key", this.accuracy);
            // Secondary time is the receive time, while the primary LocTimeKey below stores the
            // fix time.
            editor.putLong("LocTime2Key", nowTime);
            editor.putString("LocTimeStamp2Key", sdf.format(new Date()));
            editor.putString("LocProvider2Key", provider);
            editor.apply();
            // add mapping data while MapTrackingOnKey switch is on
            if (prefs.getBoolean("MapTrackingOnKey", false) && accuracy < 75 && latitude != 0 && longitude != 0) {
                String beforeString = prefs.getString("MapLatLngStringKey", "");
                // Each point is appended as ";lat:lng", for example ";60.1:24.9", so the string
                // starts with a separator and keeps growing while tracking stays on.
                editor.putString("MapLatLngStringKey", beforeString + ";"
                        + String.valueOf(latitude).replace(',', '.') + ":"
                        + String.valueOf(longitude).replace(',', '.')
                ).apply();
            }

        }

        // let's check accuracy and distance moved
        Location oldLoc = new Location("");
        double oldLatitude, oldLongitude;
        // An unset key reads as 0 bits, which decodes to 0.0 and means no primary position yet.
        oldLatitude = Double.longBitsToDouble(prefs.getLong("LocLatiKey", 0));  // get old accurate place
        oldLongitude = Double.longBitsToDouble(prefs.getLong("LocLongKey", 0));
        oldLoc.setLatitude(oldLatitude);
        oldLoc.setLongitude(oldLongitude);
        float locationDifference = 0;
        Location newLoc = new Location("");
        newLoc.setLatitude(latitude);
        newLoc.setLongitude(longitude);
        // With no primary position or a zero coordinate the difference stays 0, so the fix falls
        // into the else branch below.
        if (latitude != 0 && longitude != 0 && oldLatitude != 0 && oldLongitude != 0) {
            locationDifference = oldLoc.distanceTo(newLoc);
            editor.putFloat("LocDiffKey", locationDifference).apply();
        }

        DecimalFormat df = new DecimalFormat("###0.0");
        Log.d(tag, "Loc.diff=" + df.format(locationDifference) + "m   ");
        SimpleDateFormat date_format = new SimpleDateFormat("HH:mm");
        Date today = Calendar.getInstance().getTime();
        String system_time = date_format.format(today);

        // copy new accurate positioning data to primary values
        if ((locationDifference > 80) && (accuracy < 60)) {
            if (prefs.getInt("LocModeKey", 0) == 1 && accuracy < 30) {
                if (!prefs.getBoolean("PanicAlertKey", false)) {
                    editor.putString("LastActionKey", resources.getString(R.string.Motion_gps_changed) + df.format(locationDifference) + "m   " + system_time);
                    editor.putString("LastActionModeKey", "LOCATION CHANGED");
                }
            }
            // Adds 5% and truncates: a 100 m jump adds 104, as 1.05F is just under 1.05.
            editor.putInt("DistanceKey", prefs.getInt("DistanceKey", 0) + (int) (locationDifference * 1.05F));
            editor.putLong("LocLatiKey", Double.doubleToLongBits(latitude));
            editor.putLong("LocLongKey", Double.doubleToLongBits(longitude));
            editor.putFloat("LocAccKey", accuracy);
            editor.putLong("LocTimeKey", fixTime);
            editor.putString("LocProviderKey", provider);
            editor.putInt("LocModeCounterKey", 0);                                // reset mode counter
            editor.apply();
        } else {
            // mode is still glued to known location - increase counter for timeout
            int modeCounter = prefs.getInt("LocModeCounterKey", 0) + 1;
            editor.putInt("LocModeCounterKey", modeCounter).apply();
            if (modeCounter > 20) {
                editor.putBoolean("LocGPSOnKey", false).apply();

            }
        }

        // build location text
        DecimalFormat degreeFormat = new DecimalFormat("#0.00000");
        DecimalFormat dfm = new DecimalFormat("#0");
        String locationMessage = "";
        locationMessage += "(GPS: " + degreeFormat.format(latitude) + ", "
                + degreeFormat.format(this.longitude)
                + ", acc=" + dfm.format(this.accuracy) + ")"
                + "\n";

    }

    @Override
    public void onProviderDisabled(String providerName) {
        prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Log.d(tag, " onProviderDisabled: " + providerName);

        // save GPS provider status
        if (providerName.equals("gps")) {
            // Status 0 records the gps provider as off; onStatusChanged stores other status values
            // under the same key.
            editor.putInt("LocGPSstatusKey", 0).apply();
        }

    }

    // Location provider has been enabled
    @Override
    public void onProviderEnabled(String providerName) {
        Log.d(tag, " onProviderEnabled: " + providerName);
    }

    // Location provider has changed Status
    @Override
    public void onStatusChanged(String providerName, int status, Bundle extras) {
        prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // save GPS provider status
        Log.d(tag, " onStatusChanged: " + providerName + String.valueOf(status));

        // Only the gps provider's status is kept; other providers are just logged.
        if (providerName.equals("gps")) {
            editor.putInt("LocGPSstatusKey", status).apply();
        }

    }

}
