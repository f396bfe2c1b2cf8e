/*
 * Shows the user's last known position on a map screen, with its address. It also lets the user
 * save three marker places, draw today's and yesterday's recorded tracks, call a stored emergency
 * number, and switch background location tracking on or off. Almost all state lives in one
 * SharedPreferences file, where coordinates are kept as the raw long bits of doubles, and update()
 * reads that file back to redraw the screen. onCreate binds the views and asks for the map,
 * onMapReady then centers it or opens a requested marker, and onResume starts a handler loop that
 * calls update() once a minute until onPause or onStop removes it. The static location methods
 * share one fused client and one request object, and each mode switch removes the previous
 * request, matched by an equal PendingIntent aimed at LocationReceiver, before it issues the new
 * one.
 */
package com.selredor.ice_info_plus;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own map callback: onCreate passes it to getMapAsync, and onMapReady passes
 * it to the my-location button and dot listeners.
 */
public class MapActivity extends AppCompatActivity implements GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMyLocationClickListener, OnMapReadyCallback {

    private static final String TAG = MapActivity.class.getSimpleName();
    /**
     * Opened once in onCreate from the application context. The single editor is shared by many
     * listeners and dialogs, and every write through it is followed by apply().
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private Resources resources;
    private Context context;
    private AdView adView;
    /**
     * The text view lists the points that drawTestTrack has revealed. The count is reset to 0 in
     * onStart and grows by one on each drawTestTrack call, so each press shows one more point.
     */
    TextView trackingTestData;
    int testDataCount;
    /**
     * Only drawTestTrack uses these two, keeping the last two test points between calls so it can
     * measure the step from one point to the next.
     */
    Location previousLocation = new Location("");
    Location currentLocation = new Location("");
    private View transparentView;
    private ScrollView scrollView;
    /**
     * update() refreshes this from the keyguard state, and update() also reads it to decide
     * whether the track buttons may show on the lock screen.
     */
    protected boolean keyguardLocked;
    private LinearLayout settingsLayout;
    private TextView locStatus, marker1, marker2, marker3, markerSet1, markerSet2, markerSet3, markerZoom,
            showTrack, showTrack2, showTestTrack, emergencyCall, locationDisabled, trackingOptions;
    private Switch trackingSwitch, trackingGpsSwitch, trackingLockedSwitch;
    /**
     * Stays null until onMapReady, so the drawing and marker methods can only work after the map
     * has been delivered.
     */
    private GoogleMap mMap;

    private double lastLatitude;
    private double lastLongitude;
    /**
     * The marker dialog's current-location button fills these from preferences before it checks
     * accuracy and age.
     */
    private float lastAccuracy;
    private long lastTime;
    private Toolbar toolbar;
    private Handler handler;
    /**
     * 60 * 1000 = 60,000 ms, so the screen refreshes once a minute while the activity is resumed.
     */
    private int refreshInterval = 60 * 1000;

    /**
     * Called when the user taps the blue my-location dot. It toasts the coordinates in full
     * precision, and accuracy and altitude in whole metres, so an accuracy of 12.6 shows as "13m".
     */
    @Override
    public void onMyLocationClick(Location location) {
        DecimalFormat formatNoDecimals = new DecimalFormat("#0");
        Toast.makeText(this,
                resources.getString(R.string.map_location_txt) + "\n"
                        + location.getLatitude() + ", " + location.getLongitude() + "\n"
                        + resources.getString(R.string.Accuracy_short) + "=" + formatNoDecimals.format(location.getAccuracy()) + "m" + ",   "
                        + resources.getString(R.string.Altitude_short) + "=" + formatNoDecimals.format(location.getAltitude()) + "m",
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Returning false leaves the event unconsumed, so the map still does its own default of moving
     * the camera to the user's position.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        // We return false to allow further behavior later from the library.
        return false;
    }

    /**
     * Each run refreshes the screen and then posts itself again, so one call keeps a one-minute
     * chain going until removeCallbacks breaks it.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            update(null);
            handler.postDelayed(refreshRunnable, refreshInterval);
        }
    };

    /**
     * Called from onResume after the Handler is created. Calling run() directly gives an immediate
     * refresh and also schedules the next one.
     */
    void startRefreshing() {
        // Run once to update right away
        try {
            refreshRunnable.run();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void stopRefreshing() {
        // Stop updates
        try {
            // Removing by runnable identity drops whichever repost is pending. Removing when
            // nothing is queued does nothing, so the three lifecycle callers may all run it.
            handler.removeCallbacks(refreshRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the edit dialog for one of the three markers. The dialog's buttons show the typed
     * point in a map viewer, copy the last stored location in, or delete the marker. Save parses
     * the two text fields, stores them and draws the marker.
     */
    public void showSetLocationDialog(View view, final int markerNumber) {
        final SharedPreferences prefs = getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        View dialogView = LayoutInflater.from(MapActivity.this).inflate(R.layout.map_set_location, null);
        final String markerLatitude;
        final String markerLongitude;
        final String markerPlaceSet;
        final EditText markerLatitudeEditText = dialogView.findViewById(R.id.set_loc_lati);
        final EditText markerLongitudeEditText = dialogView.findViewById(R.id.set_loc_long);
        final Button markerShow = dialogView.findViewById(R.id.show_loc);
        final Button markerSet = dialogView.findViewById(R.id.set_loc);
        final Button markerDelete = dialogView.findViewById(R.id.delete_loc);
        DecimalFormat formatFiveDecimals = new DecimalFormat("#0.00000"); // Five decimals after comma
        // Each marker number picks three preference keys: latitude bits, longitude bits, and a
        // boolean that says whether the marker is set.
        if (markerNumber == 1) {
            markerLatitude = "Place1LocLatiKey";
            markerLongitude = "Place1LocLongKey";
            markerPlaceSet = "Place1LocKey";
        } else if (markerNumber == 2) {
            markerLatitude = "Place2LocLatiKey";
            markerLongitude = "Place2LocLongKey";
            markerPlaceSet = "Place2LocKey";
        } else if (markerNumber == 3) {
            markerLatitude = "Place3LocLatiKey";
            markerLongitude = "Place3LocLongKey";
            markerPlaceSet = "Place3LocKey";
        } else {
            markerLatitude = "";
            markerLongitude = "";
            markerPlaceSet = "";
        }
        // Coordinates are stored with Double.doubleToLongBits. The default of 0 decodes to 0.0, so
        // an unset marker shows "0.00000" in both fields.
        double lati = Double.longBitsToDouble(prefs.getLong(markerLatitude, 0));
        double longi = Double.longBitsToDouble(prefs.getLong(markerLongitude, 0));
        // DecimalFormat follows the default locale, which can give a comma decimal and a U+2212
        // minus sign. Replacing both yields text that Double.parseDouble accepts when it is saved
        // back, so -3.5 printed as "−3,50000" becomes "-3.50000".
        markerLatitudeEditText.setText(formatFiveDecimals.format(lati).replace(",", ".").replace("\u2212", "-"));
        markerLongitudeEditText.setText(formatFiveDecimals.format(longi).replace(",", ".").replace("\u2212", "-"));
        // Refreshes the main screen before the dialog appears, so the status text and marker
        // labels are current.
        update(null);
        ///////Show location button:
        markerShow.setOnClickListener(v -> {
            try {
                Intent Showintent = new Intent();
                Showintent.setAction(Intent.ACTION_VIEW);
                Showintent.addCategory(Intent.CATEGORY_BROWSABLE);
                // The typed text is what gets shown, so unsaved edits can be previewed. A field
                // that doesn't parse throws into the catch below, and no viewer opens.
                double showLati = Double.parseDouble(markerLatitudeEditText.getText().toString());
                double showLongi = Double.parseDouble(markerLongitudeEditText.getText().toString());
                DecimalFormat showFormat = new DecimalFormat("#0.00000");
                // Five decimals
                Showintent.setData(Uri.parse("http://maps.google.com/maps?q=" + showFormat.format(showLati).replace(",", ".").replace("\u2212", "-") + "," +
                        showFormat.format(showLongi).replace(",", ".").replace("\u2212", "-")));
                startActivity(Showintent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        ///////Current location button:
        markerSet.setOnClickListener(v -> {
            try {
                SharedPreferences prefs1 = this.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor1 = prefs1.edit();
                // These keys hold the last location that update() stored from the fused provider,
                // together with its accuracy and the time it was read.
                double lastLatitude2 = Double.longBitsToDouble(prefs1.getLong("LocLati2Key", 0));
                double lastLongitude2 = Double.longBitsToDouble(prefs1.getLong("LocLong2Key", 0));
                lastAccuracy = prefs1.getFloat("LocAcc2Key", 0);
                lastTime = prefs1.getLong("LocTime2Key", 0);
                // Age in milliseconds. 1000 * 120 = 120,000 ms, so a location older than two
                // minutes is refused with a toast.
                long age = System.currentTimeMillis() - lastTime;
                if (age > 1000 * 120) {
                    // Shown in seconds, so an age of 150,000 ms appears as "150".
                    String tooOld2 = Long.toString(age / 1000); // Age in seconds
                    // Past 9,999,000 ms (9999 s) the text is capped at ">9999", which also covers
                    // a lastTime of 0 when nothing was ever stored.
                    if (age > 9999000) {
                        tooOld2 = ">9999";
                    }
                    Toast.makeText(this.getApplicationContext(),
                            resources.getString(R.string.Toast_Loc_too_old_home) +
                                    tooOld2 +
                                    resources.getString(R.string.Toast_Loc_too_old2_home),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Only fixes better than 100 m are copied: an accuracy of 35.0 is stored,
                    // while 140.0 shows the accuracy toast instead.
                    if (lastAccuracy < 100.0F) {
                        // The raw long bits are copied, not the text, so the stored marker equals
                        // the last location exactly, with no rounding.
                        prefsEditor1.putLong(markerLatitude, prefs1.getLong("LocLati2Key", 0));
                        prefsEditor1.putLong(markerLongitude, prefs1.getLong("LocLong2Key", 0));
                        prefsEditor1.putBoolean(markerPlaceSet, true); // This is just to show if is set or not
                        prefsEditor1.apply();
                        // The fields then show the copied point to five decimals. Pressing Save
                        // afterwards parses these texts and overwrites the exact value with the
                        // rounded one.
                        markerLatitudeEditText.setText(formatFiveDecimals.format(lastLatitude2).replace(",", ".").replace("\u2212", "-"));
                        markerLongitudeEditText.setText(formatFiveDecimals.format(lastLongitude2).replace(",", ".").replace("\u2212", "-"));
                    } else {
                        Toast.makeText(this.getApplicationContext(),
                                resources.getString(R.string.Toast_Acc_too_bad_home) +
                                        String.valueOf(lastAccuracy) +
                                        "m", Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        ///////Delete button:
        markerDelete.setOnClickListener(v -> {
            try {
                SharedPreferences prefs1 = this.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor1 = prefs1.edit();
                // Zeroes both fields and stored values and clears the flag. map_zoom_markers
                // treats a zero latitude or longitude as an absent marker.
                markerLatitudeEditText.setText("0");
                markerLongitudeEditText.setText("0");
                prefsEditor1.putLong(markerLatitude, 0);
                prefsEditor1.putLong(markerLongitude, 0);
                prefsEditor1.putBoolean(markerPlaceSet, false); // This is just to show if is set or not
                prefsEditor1.apply();
                // update() turns the marker's label back to black and hides its show button,
                // because the flag is now false.
                update(null);
                Toast.makeText(this.getApplicationContext(),
                        resources.getString(R.string.Toast_location_is_deleted),
                        Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Open the set loc option dialog:
        AlertDialog.Builder setLocation = new AlertDialog.Builder(MapActivity.this);
        setLocation.setTitle(resources.getString(R.string.map_set_marker) + " " + markerNumber + ":");
        setLocation.setView(dialogView);
        // Save parses both fields before anything is written, so a bad number leaves the stored
        // marker unchanged.
        setLocation.setPositiveButton(
                resources.getString(R.string.Save),
                (dialog, id) -> {
                    SharedPreferences prefs1 = this.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor1 = prefs1.edit();
                    try {
                        // If either field does not parse, nothing is stored and a toast says so.
                        // update() below still runs.
                        double latitude = Double.parseDouble(markerLatitudeEditText.getText().toString());
                        double longitude = Double.parseDouble(markerLongitudeEditText.getText().toString());
                        // Stored as long bits, in the same form the rest of the class reads back
                        // with longBitsToDouble.
                        prefsEditor1.putLong(markerLatitude, Double.doubleToLongBits(latitude));
                        prefsEditor1.putLong(markerLongitude, Double.doubleToLongBits(longitude));
                        prefsEditor1.putBoolean(markerPlaceSet, true);
                        prefsEditor1.apply();
                        String locMsg = "";
                        locMsg += "\nLat: " + formatFiveDecimals.format(latitude).replace(",", ".").replace("\u2212", "-");
                        locMsg += "\nLong: " + formatFiveDecimals.format(longitude).replace(",", ".").replace("\u2212", "-");
                        Toast.makeText(getApplicationContext(),
                                resources.getString(R.string.Toast_location_is_set) + locMsg, Toast.LENGTH_LONG).show();
                        Log.d("Loc Set: Location: " + markerNumber, locMsg);
                        // Adds the marker on the map and moves the camera to it at zoom 13.
                        showMarker(null, markerNumber); // Show the marker on the map
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), resources.getString(R.string.Settings_wrong_number), Toast.LENGTH_LONG).show();
                    }
                    update(null);
                }
        );
        setLocation.setNegativeButton(resources.getString(R.string.Cancel),
                (dialog, id) -> dialog.cancel());
        setLocation.show();
    } //END SET_LOCATION DIALOG

    // Draw track
    void drawTrack(String location, int color) {
        // Draws every "lat:lon" pair of a track string as one polyline and fits the camera to it.
        // Callers check that the string starts with ';', the form the pairs are stored in.
        int pos;
        List<LatLng> latCoordList = new ArrayList<>();
        pos = 0;
        // Pick up the lat/long coordinates between ';'-characters inside the locations string
        do {
            // Only a ';' begins a pair. After a pair is read, pos moves onto the next ';' or to
            // the end, so the next pass starts on a separator.
            if (location.charAt(pos) == ';') {
                pos++;
                int indexOfNext = location.indexOf(";", pos);
                // The last pair is closed by the end of the string.
                if (indexOfNext < 0) indexOfNext = location.length();
                String latLonPair = location.substring(pos, indexOfNext);
                // The text before the first ':' is the latitude and the rest is the longitude. A
                // pair that doesn't parse throws NumberFormatException out of this method.
                String latString = latLonPair.substring(0, latLonPair.indexOf(':'));
                String lonString = latLonPair.substring(latLonPair.indexOf(':') + 1);
                // Add lat and long coordinates as LatLng points
                latCoordList.add(new LatLng(Double.parseDouble(latString), Double.parseDouble(lonString)));
                pos = indexOfNext;
            }
        } while (pos < location.length());
        // Now draw.
        if (latCoordList.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.width(5.f);
            // red = -65536, blue = -16776961, green = -16711936
            polylineOptions.color(color);
            for (LatLng latLng : latCoordList) {
                polylineOptions.add(latLng);
                builder.include(latLng);
            }
            mMap.addPolyline(polylineOptions);
            // The bounds cover every point, and the camera animates to fit them with 100 px
            // padding. This form of newLatLngBounds needs a laid-out map, which holds once the
            // track buttons can be pressed.
            LatLngBounds bounds = builder.build();
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 100);
            mMap.animateCamera(cu);
        }
    }

    // Draw TEST track
    void drawTestTrack(String location, int color) {
        // Like drawTrack, but it draws only the first testDataCount pairs and lists each pair with
        // its distance from the previous point, so repeated presses reveal the track one point at
        // a time.
        int pos;

        List<LatLng> latCoordList = new ArrayList<>();
        pos = 0;
        // The listing is rebuilt from scratch on each call, while testDataCount keeps growing
        // until onStart resets it.
        trackingTestData.setText("");
        testDataCount++;
        DecimalFormat formatForTesting = new DecimalFormat("#0");
        // Stays 0 for every point of the first call, because no real previous point exists yet.
        float distance = 0;
        // Pick up the lat/long coordinates between ';'-characters inside the locations string
        int count = 0;
        do {
            if (location.charAt(pos) == ';') {
                pos++;
                int indexOfNext = location.indexOf(";", pos);
                if (indexOfNext < 0) indexOfNext = location.length();
                String latLonPair = location.substring(pos, indexOfNext);
                String latString = latLonPair.substring(0, latLonPair.indexOf(':'));
                String lonString = latLonPair.substring(latLonPair.indexOf(':') + 1);
                latCoordList.add(new LatLng(Double.parseDouble(latString), Double.parseDouble(lonString)));
                // previous takes the old current before current gets the new point, so each
                // distance is the step between consecutive points. Across calls, the first point
                // is measured from the last point of the previous call.
                previousLocation.set(currentLocation);
                currentLocation.setLatitude(Double.parseDouble(latString));
                currentLocation.setLongitude(Double.parseDouble(lonString));
                // On the first call current still holds the initial Location at 0,0, so measuring
                // from it would give a meaningless step.
                if (testDataCount > 1) {
                    distance = previousLocation.distanceTo(currentLocation);
                }
                // distanceTo gives metres, shown without decimals, for example "60.1:24.9
                // diff=37".
                trackingTestData.append(latLonPair + " diff=" + formatForTesting.format(distance) + "\n");
                count++;
                pos = indexOfNext;
            }
        } while (pos < location.length() && count < testDataCount);

        // Now draw.
        if (latCoordList.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.width(5.f);
            // red = -65536, blue = -16776961, green = -16711936
            polylineOptions.color(color);
            for (LatLng latLng : latCoordList) {
                polylineOptions.add(latLng);
                builder.include(latLng);
            }
            mMap.addPolyline(polylineOptions);
            LatLngBounds bounds = builder.build();
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 100);
            mMap.animateCamera(cu);
        }
    }

    // Refresh the screen
    public void update(View view) {
        // Refreshes everything on screen from preferences and then asks the fused provider for a
        // fresher last location, which updates the status text when it arrives. The test-track
        // controls are always hidden here.
        showTestTrack.setVisibility(View.GONE);
        trackingTestData.setVisibility(View.GONE);

        /* Set the theme for the scroll view. */
        if (prefs.getBoolean("DarkMode_enabledKey", true)) {
            switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                case Configuration.UI_MODE_NIGHT_NO:
                    // Night mode is not active, we're using the light theme
                    scrollView.setBackgroundColor(getColor(R.color.colorBackgroundLight));
                    break;
                case Configuration.UI_MODE_NIGHT_YES: // Night mode is active, we're using dark theme
                    scrollView.setBackgroundColor(getColor(R.color.colorBackgroundDarkMode));
                    break;
            }
        } else {
            // Dark mode not chosen, so background clolor is the light one:
            scrollView.setBackgroundColor(getColor(R.color.colorBackgroundLight));
        }

        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        // While the keyguard is up, the toolbar and settings are hidden, so a user on the lock
        // screen sees only the map and the location info.
        if (km.inKeyguardRestrictedInputMode()) {
            keyguardLocked = true;
            // Hide toolbar and settings on the lock screen:
            toolbar.setVisibility(View.GONE);
            settingsLayout.setVisibility(View.GONE);
        } else {
            keyguardLocked = false;
            toolbar.setVisibility(View.VISIBLE);
            settingsLayout.setVisibility(View.VISIBLE);
        }

        // With location services off, the whole scroll view is hidden and only the
        // location-disabled message shows.
        if (!isLocationEnabled()) {
            scrollView.setVisibility(View.INVISIBLE);
            locationDisabled.setVisibility(View.VISIBLE);
        } else {
            scrollView.setVisibility(View.VISIBLE);
            locationDisabled.setVisibility(View.GONE);
        }

        DecimalFormat formatThreeDecimals = new DecimalFormat("#0.000"); // Three decimals after comma
        DecimalFormat formatNoDecimals = new DecimalFormat("#0");
        // Shows the stored location at once. The fused callback below may replace it a moment
        // later.
        double lastLatitude2 = Double.longBitsToDouble(prefs.getLong("LocLati2Key", 0));
        double lastLongitude2 = Double.longBitsToDouble(prefs.getLong("LocLong2Key", 0));
        long lastTime2 = prefs.getLong("LocTime2Key", 0);
        String dispTime;

        // Geocoder lookup runs on this thread and gives "" when no address is found or the lookup
        // fails.
        String locationAddress = getAddressFromLocation(context, lastLatitude2, lastLongitude2);
        long newTime = System.currentTimeMillis();
        long age = newTime - lastTime2;
        String timeStamp = prefs.getString("LocTimeStamp2Key", "");
        // The stamp ends in "HH:mm:ss" and the first ':' follows the hour, so pos-2 to pos+3 cuts
        // "HH:mm". A time of 14:07:59 shows as "    (14:07)". An empty stamp gives "    ()".
        int pos = timeStamp.indexOf(":");
        if (pos > 0) {
            dispTime = "    (" + timeStamp.substring(pos - 2, pos + 3) + ")";
        } else {
            dispTime = "    ()";
        }
        // 1000 * 60 * 10 = 600,000 ms. Since update() runs every minute, this toast repeats on
        // each refresh while the stored location stays older than ten minutes.
        if (age > 1000 * 60 * 10) {
            // Warn about a too old location.
            String tooOld = resources.getString(R.string.Toast_Loc_too_old);
            Toast.makeText(getApplicationContext(), tooOld, Toast.LENGTH_LONG).show();
        }

        // Built as HTML so the two degree-minute lines can be bold. Accuracy shows in whole
        // metres, and the decimal pair in parentheses uses three decimals with dot separators.
        String locationStatus = resources.getString(R.string.map_location_txt) +
                dispTime + "<br><b>" +
                formatLatitude(lastLatitude2, 3) + "</b><br><b>" +
                formatLongitude(lastLongitude2, 3) + "</b><br>" +
                resources.getString(R.string.map_accuracy_txt) +
                formatNoDecimals.format(prefs.getFloat("LocAcc2Key", 0)) + "m<br>" +
                "(" + resources.getString(R.string.map_latitude_short_txt) +
                formatThreeDecimals.format(lastLatitude2).replace(",", ".") + " , " +
                resources.getString(R.string.map_longitude_short_txt) +
                formatThreeDecimals.format(lastLongitude2).replace(",", ".") + ")" +
                "<br><br>" +
                locationAddress
                ;

        locStatus.setText(Html.fromHtml(locationStatus));

        // Each set marker gets a dark green label and a visible show button. An unset one is
        // black, with its button invisible but still taking space.
        if (prefs.getBoolean("Place1LocKey", false)) {
            marker1.setVisibility(View.VISIBLE);
            markerSet1.setTextColor(getColor(R.color.colorDarkGreen));
        } else {
            marker1.setVisibility(View.INVISIBLE);
            markerSet1.setTextColor(getColor(R.color.colorBlack));
        }
        if (prefs.getBoolean("Place2LocKey", false)) {
            marker2.setVisibility(View.VISIBLE);
            markerSet2.setTextColor(getColor(R.color.colorDarkGreen));
        } else {
            marker2.setVisibility(View.INVISIBLE);
            markerSet2.setTextColor(getColor(R.color.colorBlack));
        }
        if (prefs.getBoolean("Place3LocKey", false)) {
            marker3.setVisibility(View.VISIBLE);
            markerSet3.setTextColor(getColor(R.color.colorDarkGreen));
        } else {
            marker3.setVisibility(View.INVISIBLE);
            markerSet3.setTextColor(getColor(R.color.colorBlack));
        }
        // The zoom-to-all button shows when any one of the three markers is set.
        if (prefs.getBoolean("Place1LocKey", false)
                || prefs.getBoolean("Place2LocKey", false)
                || prefs.getBoolean("Place3LocKey", false)) {
            markerZoom.setVisibility(View.VISIBLE);
        } else {
            markerZoom.setVisibility(View.INVISIBLE);
        }
        // The track buttons need tracking on, and either an unlocked screen or the user's choice
        // to show them on the lock screen.
        if (prefs.getBoolean("MapTrackingOnKey", false) &&
                (!keyguardLocked || prefs.getBoolean("MapTrackingShowLockedKey", false))) {
            showTrack.setVisibility(View.VISIBLE);
            showTrack2.setVisibility(View.VISIBLE);
        } else {
            showTrack.setVisibility(View.INVISIBLE);
            showTrack2.setVisibility(View.INVISIBLE);
        }

        // Tracking:
        trackingSwitch.setChecked(prefs.getBoolean("MapTrackingOnKey", false));
        trackingGpsSwitch.setChecked(prefs.getBoolean("MapTrackingGpsOnKey", false));
        trackingLockedSwitch.setChecked(prefs.getBoolean("MapTrackingShowLockedKey", false));
        // The GPS and lock-screen options and the tracking options link only appear while tracking
        // is on.
        if (prefs.getBoolean("MapTrackingOnKey", false)) {
            trackingLockedSwitch.setVisibility(View.VISIBLE);
            trackingGpsSwitch.setVisibility(View.VISIBLE);
            trackingOptions.setVisibility(View.VISIBLE);
        } else {
            trackingLockedSwitch.setVisibility(View.GONE);
            trackingGpsSwitch.setVisibility(View.GONE);
            trackingOptions.setVisibility(View.GONE);
        }

        // Hide if not set
        emergencyCall.setText(prefs.getString("MapEmergencyCallNumberKey", ""));
        if (prefs.getString("MapEmergencyCallNumberKey", "").equals("")) {
            emergencyCall.setVisibility(View.GONE);
        } else {
            emergencyCall.setVisibility(View.VISIBLE);
        }

        // Get the location to update:
        // ---------------------------------------------------------------------------------------------
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            FusedLocationProviderClient fusedLocationClient;
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            // getLastLocation can deliver null when no fix is cached, in which case nothing is
            // stored or redrawn.
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                                double lat = location.getLatitude();
                                double lon = location.getLongitude();
                                long latAsLong2 = Double.doubleToLongBits(lat);
                                long lonAsLong2 = Double.doubleToLongBits(lon);
                                float acc = location.getAccuracy();
                                String timeStamp = formatter.format(new Date());
                                String provider = location.getProvider();
                                // The time stored is when this read happened, not when the fix was
                                // taken, so the later two- and ten-minute age checks count from
                                // this moment.
                                long locTime = System.currentTimeMillis();
                                prefsEditor.putLong("LocLati2Key", latAsLong2);
                                prefsEditor.putLong("LocLong2Key", lonAsLong2);
                                prefsEditor.putFloat("LocAcc2Key", acc);
                                prefsEditor.putLong("LocTime2Key", locTime);
                                prefsEditor.putString("LocTimeStamp2Key", timeStamp);
                                prefsEditor.putString("LocProvider2Key", provider);
                                // apply() updates the in-memory preferences at once, so the
                                // getString and getFloat reads just below already see these new
                                // values.
                                prefsEditor.apply();

                                String locationAddress2 = getAddressFromLocation(context, lat, lon);
                                String timeStamp2 = prefs.getString("LocTimeStamp2Key", "");
                                int pos = timeStamp2.indexOf(":");
                                String dispTime2;
                                if (pos > 0) {
                                    dispTime2 = "    (" + timeStamp2.substring(pos - 2, pos + 3) + ")";
                                } else {
                                    dispTime2 = "    ()";
                                }
                                // The same layout as the status above, filled from this fresh fix.
                                String locationStatus2 = resources.getString(R.string.map_location_txt) +
                                        dispTime2 + "<br><b>" +
                                        formatLatitude(lat, 3) + "</b><br><b>" +
                                        formatLongitude(lon, 3) + "</b><br>" +
                                        resources.getString(R.string.map_accuracy_txt) +
                                        formatNoDecimals.format(prefs.getFloat("LocAcc2Key", 0)) + "m<br>" +
                                        "(" + resources.getString(R.string.map_latitude_short_txt) +
                                        formatThreeDecimals.format(lat).replace(",", ".") + " , " +
                                        resources.getString(R.string.map_longitude_short_txt) +
                                        formatThreeDecimals.format(lon).replace(",", ".") + ")" +
                                        "<br><br>" +
                                        locationAddress2
                                        ;
                                locStatus.setText(Html.fromHtml(locationStatus2));
                                Log.d(TAG, "New loc: " + location.getLatitude() + " / " + location.getLongitude());
                            }
                        }
                    });
        }
    } // END UPDATE

    ////////////////////////////START COORDINATE FORMATTING:////////////////////////////////////:

    public String formatLongitude(double longitude, int decimals) {
        // Reduce the amount of decimals in the coordinate. The sign is left out, as East or West
        // tells it.
        String coordinateString = Location.convert(Math.abs(longitude), Location.FORMAT_MINUTES);
        // Location.convert with FORMAT_MINUTES gives "degrees:minutes.fraction". formatCoordinate
        // cuts the fraction and adds the degree and minute marks.
        coordinateString = formatCoordinate(coordinateString, decimals);
        // The sign was dropped above, so the hemisphere is added as text. Zero and negative
        // longitudes get the West text. For example -22.33445 becomes "22° 20.067'" followed by
        // the West text.
        if (longitude > 0) {
            coordinateString += " " + resources.getString(R.string.East_short);
        } else {
            coordinateString += " " + resources.getString(R.string.West_short);
        }
        return coordinateString;
    }

    /**
     * Same steps as formatLongitude. A latitude above 0 gets the North text, while zero and
     * negatives get the South text.
     */
    public String formatLatitude(double latitude, int decimals) {
        // Reduce the amount of decimals in the coordinate
        String coordinateString = Location.convert(Math.abs(latitude), Location.FORMAT_MINUTES);
        coordinateString = formatCoordinate(coordinateString, decimals);
        if (latitude > 0) {
            coordinateString += " " + resources.getString(R.string.North_short);
        } else {
            coordinateString += " " + resources.getString(R.string.South_short);
        }
        return coordinateString;
    }

    private static String formatCoordinate(String coordinateData, int decimals) {
        // Only the first comma becomes a dot, so that a comma decimal can still be found by
        // indexOf(".") below.
        String coordinateString = coordinateData.replaceFirst(",", ".");
        // Example: 60.123456 converts to "60:7.40736". The '.' is at index 4, so decimalPoint is
        // 5. With 3 decimals the text is cut to "60:7.407" and ends as "60° 7.407'". A shorter
        // fraction, or none ("60:30"), is left as it is.
        int decimalPoint = coordinateString.indexOf(".") + 1;
        // decimalPoint is 0 when the text has no '.', and the first test then leaves the text
        // uncut.
        if (decimalPoint > 0 && (decimalPoint + decimals) < coordinateString.length()) {
            coordinateString = coordinateString.substring(0, decimalPoint + decimals);
        }
        // Only the first ':' separates degrees from minutes. The minute mark is then always
        // appended.
        coordinateString = coordinateString.replaceFirst(":", "° ");
        coordinateString += "'";
        return coordinateString;
    }

    //////////////////////////////END COORDINATE FORMATTING////////////////////////////

    // Geocoder returns the address for the coordinates
    public static String getAddressFromLocation(Context context, double latitude, double longitude) {
        // Static, taking a Context, so it works without an activity. It returns "" both when no
        // address is found and when the Geocoder throws IOException, so callers can append the
        // result without checks.
        String result = "";
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            List<Address> addressList = geocoder.getFromLocation(
                    latitude,
                    longitude,
                    // Get just a single address.
                    1);

            // Handle case where no address was found.
            if (addressList == null || addressList.size() == 0) {
                result = "";
            } else {
                // If an address is found, read it into the result.
                Address address = addressList.get(0);
                StringBuilder sb = new StringBuilder();
                if (address.getAddressLine(0) == null ||
                        address.getAddressLine(0).length() <= 0 ||
                        address.getAddressLine(0).contentEquals("null")) {
                    // Get other address info if Address line is not known:
                    sb.append(address.getLocality()).append("\n");
                    sb.append(address.getPostalCode()).append("\n");
                    sb.append(address.getCountryName());
                } else {
                    // Address line is known, use it:
                    sb.append(address.getAddressLine(0)).append("\n");
                }
                result = sb.toString();
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable connect to Geocoder", e);
        }
        return result;
    }

    /**
     * Creates the shared fused client once per process and builds the default request with it.
     * Later calls do nothing while the client exists.
     */
    public static void initLocationClient(Context context) {
        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(context);
            createLocationRequest(context);
            Log.i(TAG, "Init location client");
        }
    }

    ////////////// LOCATION SERVICE START ///////////////

    private static LocationRequest locationRequest;
    /**
     * Both fields are static, so every context and every mode method share one client and one
     * request object, and each mode changes that object in place.
     */
    private static FusedLocationProviderClient locationClient;
    /**
     * Builds the request only while none exists, in the normal mode, and records mode 2. A later
     * call keeps whatever interval a mode method last set.
     */
    private static void createLocationRequest(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        if (locationRequest == null) {
            // MODE_2
            locationRequest = new LocationRequest();
            locationRequest.setInterval(1000 * 180); // Normal = 1000 * 180: 3 minutes
            locationRequest.setFastestInterval(1000 * 90); // Normal = 1000 * 90: slightly less, 1.5 minutes
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            locationRequest.setMaxWaitTime(1000 * 180); // Normal value 1000 * 180
            prefsEditor.putInt("LocModeKey", 2).apply();
            Log.i(TAG, "Location request created, normal mode");
        }
    }

    // MODE_2
    public static void startNormalLocationUpdates(Context context) {
        // Switches to mode 2: 3-minute interval, 90 s fastest and balanced power. It clears
        // LocGPSOnKey, removes any running request and then requests again.
        final SharedPreferences prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("LocGPSOnKey", false).apply();
        // Removal matches by an equal PendingIntent, so the previous mode's updates stop before
        // the new request starts. Without a client, initLocationClient creates it together with a
        // default request.
        if (locationClient != null) {
            Log.i(TAG, "Removing location updates");
            locationClient.removeLocationUpdates(getLocationPendingIntent(context));
        } else {
            initLocationClient(context);
        }
        if (locationRequest == null)
            locationRequest = new LocationRequest();

        // Without both permissions nothing is requested, LocModeKey is left unchanged, and any
        // earlier updates stay removed.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationRequest.setInterval(1000 * 180); // Normal = 1000 * 180: 3 minutes
            locationRequest.setFastestInterval(1000 * 90); // Normal = 1000 * 90: slightly less, 1.5 minutes
            locationRequest.setMaxWaitTime(1000 * 180); // Normal value 1000 * 180
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            // Updates are delivered by broadcast to LocationReceiver, not to this activity.
            locationClient.requestLocationUpdates(locationRequest, getLocationPendingIntent(context));
            prefsEditor.putInt("LocModeKey", 2).apply();
            Log.i(TAG, "Location request normal mode");
        }
    }

    // MODE_1
    public static void startFastLocationUpdates(Context context) {
        // Switches to mode 1 with high accuracy and one-minute updates. Unlike modes 2 and 3, it
        // leaves LocGPSOnKey as it is.
        final SharedPreferences prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        if (locationClient != null) {
            Log.i(TAG, "Removing location updates");
            locationClient.removeLocationUpdates(getLocationPendingIntent(context));
        } else {
            initLocationClient(context);
        }
        if (locationRequest == null)
            locationRequest = new LocationRequest();

        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationRequest.setInterval(1000 * 60); // 1 minute
            locationRequest.setFastestInterval(1000 * 45); // 45 seconds
            locationRequest.setMaxWaitTime(1000 * 120); // 2 minutes
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            locationClient.requestLocationUpdates(locationRequest, getLocationPendingIntent(context));
            prefsEditor.putInt("LocModeKey", 1).apply();
            Log.i(TAG, "Location request fast mode");
        }
    }

    // MODE_3
    public static void startSlowLocationUpdates(Context context) {
        // Switches to mode 3 with 10-minute updates and balanced power, clearing LocGPSOnKey first
        // like mode 2.
        final SharedPreferences prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("LocGPSOnKey", false).apply();
        if (locationClient != null) {
            Log.i(TAG, "Removing location updates");
            locationClient.removeLocationUpdates(getLocationPendingIntent(context));
        } else {
            initLocationClient(context);
        }
        if (locationRequest == null)
            locationRequest = new LocationRequest();

        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationRequest.setInterval(1000 * 600); // 10 min
            locationRequest.setFastestInterval(1000 * 300); // 5 min
            locationRequest.setMaxWaitTime(1000 * 600); // 10 min
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            locationClient.requestLocationUpdates(locationRequest, getLocationPendingIntent(context));
            prefsEditor.putInt("LocModeKey", 3).apply();
            Log.i(TAG, "Location request slow mode");
        }
    }

    /**
     * An explicit intent to LocationReceiver with a fixed action and request code 0, so each call
     * yields a PendingIntent equal to the last. Removal depends on that equality, and
     * FLAG_UPDATE_CURRENT keeps one shared PendingIntent instead of making a new one.
     */
    private static PendingIntent getLocationPendingIntent(Context context) {
        Intent intent = new Intent(context, LocationReceiver.class);
        intent.setAction("com.selredor.ice_info_plus.location_pendingintent.action.LOCATION_UPDATES");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Starts updates with the current shared request. initLocationClient must run first: with no
     * client this does nothing.
     */
    public static void startLocationUpdates(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        createLocationRequest(context);
        if (locationClient != null) {
            try {
                Log.i(TAG, "Starting location updates");
                // requestLocationUpdates throws SecurityException without location permission. It
                // is caught and printed, and then the counter below is not reset.
                locationClient.requestLocationUpdates(locationRequest, getLocationPendingIntent(context));
                // Resets LocModeCounterKey to 0 each time updates start.
                prefsEditor.putInt("LocModeCounterKey", 0);
                prefsEditor.apply();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the broadcast updates and clears LocRequestOnKey. With no client yet, neither
     * happens.
     */
    public static void stopLocationUpdates(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        if (locationClient != null) {
            Log.i(TAG, "Removing location updates");
            locationClient.removeLocationUpdates(getLocationPendingIntent(context));
            prefsEditor.putBoolean("LocRequestOnKey", false).apply();
        }
    }

    /**
     * All listed permissions must be granted. Below API 23 permissions come at install time, so
     * the check is skipped and true is returned, as it is for a null context or array.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Asks for fine location with request code 10. If the user declined before, an explanation
     * dialog comes first, and its Cancel hides the scroll view.
     */
    protected void requestLocationPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            AlertDialog.Builder setAskPermission = new AlertDialog.Builder(this);
            setAskPermission.setTitle(resources.getString(R.string.Location_ask_permission));
            setAskPermission.setMessage(resources.getString(R.string.Location_info_permission));
            setAskPermission.setPositiveButton(resources.getString(R.string.Yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ActivityCompat.requestPermissions(MapActivity.this,
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                            10);
                }
            });
            setAskPermission.setNegativeButton(resources.getString(R.string.Cancel),
                    (dialog, id) -> {
                        scrollView.setVisibility(View.INVISIBLE);
                        dialog.cancel();
                    });
            setAskPermission.show();
        } else {
            Log.i(TAG, "Requesting permission");
            ActivityCompat.requestPermissions(MapActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 10);
            // onRequestPermissionsResult handles the case where the user grants the permission.
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 10: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0) {
                    Log.i(TAG, "User interaction was cancelled.");
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    scrollView.setVisibility(View.VISIBLE);
                    // The screen refreshes so the location read in update(), which needs the
                    // permission, runs at once.
                    update(null);
                } else {
                    // Offer to open the app's permission settings
                    scrollView.setVisibility(View.INVISIBLE);
                    AlertDialog.Builder setOpenSettings = new AlertDialog.Builder(this);
                    setOpenSettings.setTitle(resources.getString(R.string.Open_permission_manager_ask));
                    setOpenSettings.setMessage(resources.getString(R.string.Open_permission_manager_info));
                    setOpenSettings.setPositiveButton(resources.getString(R.string.Yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The package name must match the app id for the details page to open
                            // on this app.
                            Uri uri = Uri.fromParts("package", "com.selredor.ice_info_plus", null);
                            intent.setData(uri);
                            // NEW_TASK opens Settings as its own task.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });
                    setOpenSettings.setNegativeButton(resources.getString(R.string.Cancel),
                            (dialog, id) -> dialog.cancel());
                    setOpenSettings.show();
                }
                break;
            }
            case 11: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0) {
                    Log.i(TAG, "User interaction was cancelled.");
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, nothing more to do.
                } else {
                    // Offer to open the app's permission settings
                    AlertDialog.Builder setOpenSettings = new AlertDialog.Builder(this);
                    setOpenSettings.setTitle(resources.getString(R.string.Open_permission_manager_ask));
                    setOpenSettings.setMessage(resources.getString(R.string.Open_permission_manager_info));
                    setOpenSettings.setPositiveButton(resources.getString(R.string.Yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", "com.selredor.ice_info_plus", null);
                            intent.setData(uri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });
                    setOpenSettings.setNegativeButton(resources.getString(R.string.Cancel),
                            (dialog, id) -> dialog.cancel());
                    setOpenSettings.show();
                }
                break;
            }
            case 12: {
                if (grantResults.length <= 0) {
                    Log.i(TAG, "User interaction was cancelled.");
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Phone call permission granted: continue setting the number
                    set_emergency_number(null);
                } else {
                    // Offer to open the app's permission settings
                    AlertDialog.Builder setOpenSettings = new AlertDialog.Builder(this);
                    setOpenSettings.setTitle(resources.getString(R.string.Open_permission_manager_ask));
                    setOpenSettings.setMessage(resources.getString(R.string.Open_permission_manager_info));
                    setOpenSettings.setPositiveButton(resources.getString(R.string.Yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", "com.selredor.ice_info_plus", null);
                            intent.setData(uri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });
                    setOpenSettings.setNegativeButton(resources.getString(R.string.Cancel),
                            (dialog, id) -> dialog.cancel());
                    setOpenSettings.show();
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    //requestCallPhonePermission() is called from set_emergency_number(View view)
    void requestCallPhonePermission() {
        // Same pattern as requestLocationPermission, for CALL_PHONE with code 12, whose grant
        // reopens set_emergency_number.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CALL_PHONE)) {
            AlertDialog.Builder setAskPermission = new AlertDialog.Builder(this);
            setAskPermission.setTitle(resources.getString(R.string.Call_phone_ask_permission));
            setAskPermission.setMessage(resources.getString(R.string.Call_phone_info_permission));
            setAskPermission.setPositiveButton(resources.getString(R.string.Yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    ActivityCompat.requestPermissions(MapActivity.this,
                            new String[]{android.Manifest.permission.CALL_PHONE},
                            12);
                }
            });
            setAskPermission.setNegativeButton(resources.getString(R.string.Cancel),
                    (dialog, id) -> dialog.cancel());
            setAskPermission.show();
        } else {
            Log.i(TAG, "Requesting permission");
            ActivityCompat.requestPermissions(MapActivity.this, new String[]{android.Manifest.permission.CALL_PHONE}, 12);
        }
    }

    ///////////////START BUTTONS HANDLING///////////////

    public void info(View view) {
        // Shows the help text in a plain dialog with one OK button.
        AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
        builder.setMessage(resources.getString(R.string.Help_text4));
        builder.setPositiveButton(resources.getString(R.string.Ok),
                (dialog, id) -> dialog.cancel());
        builder.show();

    }

    public void startLoc(View view) {
        // The client must exist before startLocationUpdates, which does nothing without it.
        initLocationClient(this.getApplicationContext());
        startLocationUpdates(this.getApplicationContext());
    }

    public void stopLoc(View view) {
        // Removes updates and clears LocRequestOnKey.
        stopLocationUpdates(this.getApplicationContext());
    }

    public boolean isLocationEnabled() {
        return isLocationServiceOn(this);
    }

    /**
     * On API 19 and up, any LOCATION_MODE other than OFF counts as on. If the setting can't be
     * read, the value stays OFF and the result is false.
     */
    public boolean isLocationServiceOn(Context context) {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            // Below API 19 a non-empty string from the settings read counts as on.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Offers to clear today's or yesterday's track and reset their distances, applying only the
     * boxes ticked when Yes is pressed. The tracking switch also opens it when tracking is turned
     * off.
     */
    public void tracking_options(View v) {
        this.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE).edit();
        View dialogView = LayoutInflater.from(MapActivity.this).inflate(R.layout.map_delete_tracking, null);
        final CheckBox delTodayMapCheckBox = dialogView.findViewById(R.id.del_today_cb);
        final CheckBox delYesterdayMapCheckBox = dialogView.findViewById(R.id.del_yesterday_cb);
        final CheckBox deleteZeroesTodayCheckBox = dialogView.findViewById(R.id.zero_distance_today_cb);
        final CheckBox deleteZeroesYesterdayCheckBox = dialogView.findViewById(R.id.zero_distance_yesterday_cb);
        AlertDialog.Builder delTracking = new AlertDialog.Builder(MapActivity.this);
        delTracking.setTitle(resources.getString(R.string.map_tracking_options_title));
        delTracking.setView(dialogView);
        delTracking.setPositiveButton(resources.getString(R.string.Yes),
                (dialog, id) -> {
                    SharedPreferences.Editor prefsEditor = this.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE).edit();
                    try {
                        // MapLatLngStringKey holds today's track and MapLatLngString2Key
                        // yesterday's, in the ";lat:lon" form drawTrack reads.
                        if (delTodayMapCheckBox.isChecked()) {
                            // Clear today path
                            prefsEditor.putString("MapLatLngStringKey", "");
                        }
                        if (delYesterdayMapCheckBox.isChecked()) {
                            // Clear yesterday path
                            prefsEditor.putString("MapLatLngString2Key", "");
                        }
                        if (deleteZeroesTodayCheckBox.isChecked()) {
                            // Reset today's distance
                            prefsEditor.putInt("DistanceKey", 0);
                        }
                        if (deleteZeroesYesterdayCheckBox.isChecked()) {
                            // Reset yesterday's distance
                            prefsEditor.putInt("Distance1Key", 0);
                        }
                        // A single apply() writes all the chosen clears together.
                        prefsEditor.apply();
                        update(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    update(null);
                }
        );
        delTracking.setNegativeButton(resources.getString(R.string.Cancel),
                (dialog, id) -> dialog.cancel());
        delTracking.show();
    }

    /**
     * Adds a semi-transparent marker for each stored place and fits the camera around them with
     * 200 px padding.
     */
    public void map_zoom_markers(View v) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        double lat, lon;

        lat = Double.longBitsToDouble(prefs.getLong("Place1LocLatiKey", 0));
        lon = Double.longBitsToDouble(prefs.getLong("Place1LocLongKey", 0));
        // A zero latitude or longitude counts as unset, matching what Delete stores, so a place
        // exactly on the equator or prime meridian is left out.
        if (lat != 0 && lon != 0) {
            builder.include(new LatLng(lat, lon));
            mMap.addMarker(new MarkerOptions().position(new LatLng(lat, lon))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_1))
                    .alpha(0.7f))
                    .showInfoWindow();
        }
        lat = Double.longBitsToDouble(prefs.getLong("Place2LocLatiKey", 0));
        lon = Double.longBitsToDouble(prefs.getLong("Place2LocLongKey", 0));
        if (lat != 0 && lon != 0) {
            builder.include(new LatLng(lat, lon));
            mMap.addMarker(new MarkerOptions().position(new LatLng(lat, lon))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_2))
                    .alpha(0.7f))
                    .showInfoWindow();
        }
        lat = Double.longBitsToDouble(prefs.getLong("Place3LocLatiKey", 0));
        lon = Double.longBitsToDouble(prefs.getLong("Place3LocLongKey", 0));
        if (lat != 0 && lon != 0) {
            builder.include(new LatLng(lat, lon));
            BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getApplicationContext().getResources(),
                    R.drawable.ic_arrow_downward_black_24dp));
            mMap.addMarker(new MarkerOptions().position(new LatLng(lat, lon))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_3))
                    .alpha(0.7f))
                    .showInfoWindow();
        }
        // LatLngBounds.Builder.build() needs at least one included point, and update() shows this
        // button only when one of the Place flags is set.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 200);
        mMap.animateCamera(cu);
    }

    /**
     * The three marker_N methods are click targets that take a View, and onMapReady calls them
     * with null.
     */
    public void marker_1(View view) {
        showMarker(view, 1);
    }

    public void marker_2(View view) {
        showMarker(view, 2);
    }

    public void marker_3(View view) {
        showMarker(view, 3);
    }

    /**
     * Adds the chosen marker with its info window and jumps the camera to it at zoom 13 without
     * animation. A number other than 1 to 3 adds no marker and moves to 0,0.
     */
    public void showMarker(View v, int markerNumber) {
        SharedPreferences prefs = this.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        double lat = 0, lon = 0;
        LatLng latLng;
        // The marker is drawn from the stored bits even if the place is unset, in which case it
        // lands at 0,0.
        switch (markerNumber) {
            case 1:
                lat = Double.longBitsToDouble(prefs.getLong("Place1LocLatiKey", 0));
                lon = Double.longBitsToDouble(prefs.getLong("Place1LocLongKey", 0));
                mMap.addMarker(new MarkerOptions().position(new LatLng(lat, lon))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_1)))
                        .showInfoWindow();
                break;
            case 2:
                lat = Double.longBitsToDouble(prefs.getLong("Place2LocLatiKey", 0));
                lon = Double.longBitsToDouble(prefs.getLong("Place2LocLongKey", 0));
                mMap.addMarker(new MarkerOptions().position(new LatLng(lat, lon))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_2)))
                        .showInfoWindow();
                break;
            case 3:
                lat = Double.longBitsToDouble(prefs.getLong("Place3LocLatiKey", 0));
                lon = Double.longBitsToDouble(prefs.getLong("Place3LocLongKey", 0));
                mMap.addMarker(new MarkerOptions().position(new LatLng(lat, lon))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_3)))
                        .showInfoWindow();
                break;
        }
        latLng = new LatLng(lat, lon);
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latLng, 13);
        mMap.moveCamera(cu);
    }

    /**
     * The three setLocation_N methods open the marker dialog for their number.
     */
    public void setLocation_1(View view) {
        showSetLocationDialog(view, 1);
    }

    public void setLocation_2(View view) {
        showSetLocationDialog(view, 2);
    }

    public void setLocation_3(View view) {
        showSetLocationDialog(view, 3);
    }

    /**
     * Dials the stored number at once with ACTION_CALL, which needs CALL_PHONE. Without the
     * permission it only shows a toast and does not ask. With no stored number it does nothing.
     */
    public void emergency_call(View v) {
        if (hasPermissions(this, android.Manifest.permission.CALL_PHONE)) {
            String emergencyNo = prefs.getString("MapEmergencyCallNumberKey", "");

            if (emergencyNo.length() > 0) {
                Intent phoneCall = new Intent(Intent.ACTION_CALL);
                phoneCall.setData(Uri.parse("tel:" + emergencyNo));
                phoneCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Call startActivity() from outside of an Activity context requires the FLAG_ACTIVITY_NEW_TASK
                // A second check on the application context, which is the context used to start
                // the call.
                if (ContextCompat.checkSelfPermission(this.getApplicationContext(), android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    this.getApplicationContext().startActivity(phoneCall);
                    Log.d("Map: ", "PHONE CALL" + emergencyNo);
                } else {
                    Toast.makeText(this.getApplicationContext(),
                            resources.getString(R.string.Call_phone_no_permission),
                            Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(this.getApplicationContext(),
                    resources.getString(R.string.Call_phone_no_permission),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Asks for CALL_PHONE first, since the stored number is only useful for direct calls. After a
     * grant, code 12 in onRequestPermissionsResult calls this again to open the dialog.
     */
    public void set_emergency_number(View view) {
        if (hasPermissions(this, android.Manifest.permission.CALL_PHONE)) {
            final SharedPreferences prefs = getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            View dialogView = LayoutInflater.from(MapActivity.this).inflate(R.layout.map_set_phone_number, null);
            final EditText editText = dialogView.findViewById(R.id.set_phone);
            editText.setText(prefs.getString("MapEmergencyCallNumberKey", ""));

            AlertDialog.Builder setPhoneNumber = new AlertDialog.Builder(MapActivity.this);
            setPhoneNumber.setTitle(resources.getString(R.string.map_set_phone_number));
            setPhoneNumber.setView(dialogView);
            setPhoneNumber.setPositiveButton(resources.getString(R.string.Save),
                    (dialog, id) -> {
                        try {
                            // The number is stored exactly as typed. emergency_call later prefixes
                            // it with "tel:".
                            String phoneNo = editText.getText().toString();
                            prefsEditor.putString("MapEmergencyCallNumberKey", phoneNo).apply();
                            Toast.makeText(getApplicationContext(),
                                    resources.getString(R.string.Save_ok),
                                    Toast.LENGTH_LONG).show();
                            Log.d("Map phone set:", phoneNo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // update() puts the new number on the call button and shows it.
                        update(null);
                    }
            );
            // Delete stores "", which makes update() remove the call button.
            setPhoneNumber.setNeutralButton(resources.getString(R.string.Delete),
                    (dialog, id) -> {
                        prefsEditor.putString("MapEmergencyCallNumberKey", "").apply();
                        update(null);
                        Toast.makeText(getApplicationContext(),
                                resources.getString(R.string.Delete_ok),
                                Toast.LENGTH_LONG).show();
                        dialog.cancel();
                    });
            setPhoneNumber.setNegativeButton(resources.getString(R.string.Cancel),
                    (dialog, id) -> dialog.cancel());
            setPhoneNumber.show();
        } else {
            requestCallPhonePermission();
        }
    }

    public void front_page(View view) {
        // Opens MainActivity on top of this screen without finishing it.
        Intent frontPage = new Intent(this, MainActivity.class);
        startActivity(frontPage);
    }

    /**
     * Draws today's track in red. The leading-';' check keeps drawTrack away from strings it can't
     * walk.
     */
    public void show_track(View view) {
        String locationString = prefs.getString("MapLatLngStringKey", "");
        if (locationString.length() > 0 && locationString.substring(0, 1).equals(";")) {
            // String: E.g. ";40.12345:-22.33445;40.12345:-22.33445; ...
            drawTrack(locationString, Color.RED); // -65536 : RED,   -16776961: BLUE, -16711936: GREEN
        } else {
            Toast.makeText(getApplicationContext(), resources.getString(R.string.map_nothing_to_show), Toast.LENGTH_LONG).show();
        }
    }

    public void show_test_track(View view) {
        // Only checks that the string is non-empty before drawing the test track in green.
        if (prefs.getString("MapLatLngStringKey", "").length() > 0) {
            // String: E.g. ";40.12345:-22.33445;40.12345:-22.33445; ...
            drawTestTrack(prefs.getString("MapLatLngStringKey", ""), Color.GREEN); // -65536 : RED,   -16776961: BLUE, -16711936: GREEN
        } else {
            Toast.makeText(getApplicationContext(), resources.getString(R.string.map_nothing_to_show), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Yesterday's track in blue, with the same guard as show_track.
     */
    public void show_track_yesterday(View view) {
        String locationString = prefs.getString("MapLatLngString2Key", "");
        if (locationString.length() > 0 && locationString.substring(0, 1).equals(";")) {
            drawTrack(locationString, Color.BLUE);
        } else {
            Toast.makeText(getApplicationContext(), resources.getString(R.string.map_nothing_to_show), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Popup menu linking to the app's other screens. Each handled item returns true, and unknown
     * items return false.
     */
    public void menu(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_a, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                Context context = getApplicationContext();
                switch (menuItem.getItemId()) {
                    case R.id.action_main:
                        Intent Main_Activity = new Intent(context, MainActivity.class);
                        startActivity(Main_Activity);
                        return true;
                    case R.id.action_help:
                        Intent help = new Intent(context, HelpActivity.class);
                        startActivity(help);
                        return true;
                    case R.id.action_feedback:
                        Intent feedback = new Intent(context, FeedbackActivity.class);
                        startActivity(feedback);
                        return true;
                    case R.id.action_my_notes_1:
                        // Stores 1 or 2 under My_notes_numKey before MyNotesActivity opens.
                        prefsEditor.putInt("My_notes_numKey", 1);
                        prefsEditor.apply();
                        Intent myNotes1 = new Intent(context, MyNotesActivity.class);
                        startActivity(myNotes1);
                        return true;
                    case R.id.action_my_notes_2:
                        prefsEditor.putInt("My_notes_numKey", 2);
                        prefsEditor.apply();
                        Intent myNotes2 = new Intent(context, MyNotesActivity.class);
                        startActivity(myNotes2);
                        return true;
                    case R.id.action_settings:
                        Intent settings = new Intent(context, SettingsActivity.class);
                        startActivity(settings);
                        return true;
                    default:
                        return false;
                }
            }
        });

        popup.show();
    }

    ///////////////END BUTTONS HANDLING///////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binds the views, requests the map, runs a first update(), sets up or removes the banner,
        // and attaches the listeners for the touch overlay and the three switches.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);

        // Show over the lock screen and turn the screen on
        Window window = getWindow();
        // Lets this screen appear over the lock screen and turn the display on. update() then
        // hides the toolbar and settings while locked.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Same preferences file as the rest of the class, opened on the application context and
        // kept for the activity's life.
        prefs = this.getApplicationContext().getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        context = this.getApplicationContext();
        resources = this.getResources();

        // Set up menu
        Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu);
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitleTextColor(this.getColor(R.color.colorWhite));
        // The toolbar title comes from the "NotiMode_title_5" preference and is empty when that is
        // unset.
        toolbar.setTitle(prefs.getString("NotiMode_title_5", ""));
        toolbar.setOverflowIcon(drawable);
        setSupportActionBar(toolbar);

        scrollView = findViewById(R.id.map_scroll_view);

        // Transparent view over the map, keeps the scroll view from taking the map gestures:
        transparentView = findViewById(R.id.map_transparent_view);
        settingsLayout = findViewById(R.id.map_settings);
        locStatus = findViewById(R.id.locStatus);
        marker1 = findViewById(R.id.map_marker_1);
        marker2 = findViewById(R.id.map_marker_2);
        marker3 = findViewById(R.id.map_marker_3);
        markerSet1 = findViewById(R.id.map_marker_set_1);
        markerSet2 = findViewById(R.id.map_marker_set_2);
        markerSet3 = findViewById(R.id.map_marker_set_3);
        markerZoom = findViewById(R.id.map_marker_zoom);
        showTrack = findViewById(R.id.map_show_track);
        showTrack2 = findViewById(R.id.map_show_track2);
        showTestTrack = findViewById(R.id.map_show_test_track);
        emergencyCall = findViewById(R.id.map_emergency_call);
        locationDisabled = findViewById(R.id.map_location_disabled);
        trackingSwitch = findViewById(R.id.map_tracking_on);
        trackingGpsSwitch = findViewById(R.id.map_tracking_gps_on);
        trackingLockedSwitch = findViewById(R.id.map_tracking_locked);
        trackingOptions = findViewById(R.id.map_tracking_options);
        trackingTestData = findViewById(R.id.map_tracking_test_data);
        // ----------------------------------------------------------------------------------------------------------------
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later through onMapReady. Until then mMap is null.
        mapFragment.getMapAsync(this);

        // update() doesn't touch mMap, so it can run before the map is ready.
        update(null);

        adView = findViewById(R.id.adView);
        // Hide the banner if the user has donated, banners are delayed, or the screen is locked

        KeyguardManager kgm = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // The banner is removed when the user donated, when Ads_start_banner_hoursKey is nonzero,
        // or when the screen is locked.
        if (prefs.getBoolean("Feedback_donatedKey", false)
                || prefs.getInt("Ads_start_banner_hoursKey", 0) != 0
                || kgm.inKeyguardRestrictedInputMode()) {
            // Banners off
            adView.setVisibility(View.GONE);
            if (adView != null) {
                adView.destroy();
            }
        } else {
            // Banners on:
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
            // The extras bundle goes to the AdMob adapter as part of this one request.
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            AdRequest.Builder requestBuilder = new AdRequest.Builder();
            requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            AdRequest adRequest = requestBuilder.build();
            adView.loadAd(adRequest);
        }

        // A view lies over the map inside the scroll view. On down and move it stops the scroll
        // view from intercepting and returns false, so the touch reaches the map underneath. On up
        // it lets the scroll view intercept again.
        transparentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        return false;

                    case MotionEvent.ACTION_UP:
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        return false;

                    default:
                        return true;

                }

            }

        });

        // Turning tracking on needs fine location and enabled notifications. Start and stop are
        // skipped while LocRequestOnKey is true, so they don't interfere with updates already
        // requested.
        trackingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without fine location nothing is saved and permission is requested. The next
                // update() resets the switch from the unchanged preference.
                if (hasPermissions(MapActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (trackingSwitch.isChecked() == true) {
                        // Tracking needs notifications enabled
                        if (!prefs.getBoolean("Notif_enabledKey", false)) {
                            // Tracking is not started, inform user
                            Toast.makeText(getApplicationContext(), resources.getString(R.string.Ice_auto_no_gen_enable), Toast.LENGTH_LONG).show();
                            trackingSwitch.setChecked(false);
                            update(null);
                            return; // Don't enable tracking
                        } else {
                            prefsEditor.putBoolean("MapTrackingOnKey", true);
                            // Tracking always starts with LocGPSOnKey cleared.
                            if (prefs.getBoolean("LocGPSOnKey", false)) {
                                prefsEditor.putBoolean("LocGPSOnKey", false).apply();
                            }
                            // Updates are started only when LocRequestOnKey is false.
                            if (!prefs.getBoolean("LocRequestOnKey", false)) {
                                initLocationClient(getApplicationContext());
                                startLocationUpdates(getApplicationContext());
                            }
                        }
                    } else {
                        // If turned off, offer to clear the tracking data:
                        tracking_options(null);
                        prefsEditor.putBoolean("MapTrackingOnKey", false);
                        prefsEditor.putBoolean("MapTrackingShowLockedKey", false);
                        if (!prefs.getBoolean("LocRequestOnKey", false)) {
                            stopLocationUpdates(getApplicationContext());
                        }
                    }
                    // One apply() writes the flags from either branch before the screen is
                    // refreshed.
                    prefsEditor.apply();
                    update(null);
                } else {
                    // Permission is not granted
                    requestLocationPermission();
                }
            }
        });

        // Stores MapTrackingGpsOnKey, which update() then reads to set the switch.
        trackingGpsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (trackingGpsSwitch.isChecked() == true) {
                    prefsEditor.putBoolean("MapTrackingGpsOnKey", true);
                } else {
                    prefsEditor.putBoolean("MapTrackingGpsOnKey", false);
                }
                prefsEditor.apply();
                update(null);
            }
        });

        // Stores MapTrackingShowLockedKey, which update() uses to let the track buttons show while
        // the screen is locked.
        trackingLockedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (trackingLockedSwitch.isChecked() == true) {
                    prefsEditor.putBoolean("MapTrackingShowLockedKey", true);
                } else {
                    prefsEditor.putBoolean("MapTrackingShowLockedKey", false);
                }
                prefsEditor.apply();
                update(null);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each new visit starts the test track again from its first point.
        testDataCount = 0;

    }

    /**
     * Pauses the banner and stops the one-minute refresh while the screen is not visible.
     */
    @Override
    protected void onStop() {

        if (adView != null) {
            adView.pause();
        }
        super.onStop();
        stopRefreshing();
    }

    /** Called when leaving the activity */
    @Override
    protected void onPause() {

        // Paired with onResume: the banner pauses and the refresh chain is removed.
        adView.pause();
        super.onPause();
        stopRefreshing();
    }

    @Override
    protected void onDestroy() {

        // Frees the banner and removes any refresh still queued.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        stopRefreshing();
    }

    /** Called when returning to the activity */
    @Override
    protected void onResume() {
        // A new Handler on the main thread, then an immediate refresh that keeps rescheduling
        // itself every minute.
        adView.resume();

        super.onResume();
        handler = new Handler();
        startRefreshing();

    }

    /**
     * Stores the map, turns on the my-location layer, and either centers on the last stored
     * location at zoom 15 or opens the marker named in MapShowLocationKey.
     */
    @Override
    public void onMapReady(GoogleMap googlemap) {
        this.mMap = googlemap;

        // Last stored location
        lastLatitude = Double.longBitsToDouble(prefs.getLong("LocLati2Key", 0));
        lastLongitude = Double.longBitsToDouble(prefs.getLong("LocLong2Key", 0));
        // Without fine location this asks for it, and the my-location layer stays off until a
        // later call succeeds.
        enableMyLocation(); // Check permissions again.
        // My location listeners
        this.mMap.setOnMyLocationButtonClickListener(this);
        this.mMap.setOnMyLocationClickListener(this);

        LatLng location = new LatLng(lastLatitude, lastLongitude);
        // A value of 1 to 3 requests that marker, and the marker method moves the camera instead.
        if (prefs.getInt("MapShowLocationKey", 0) == 0) {
            // Center on the last location unless a marker is to be shown
            this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
        }

        // Enable map UI settings
        this.mMap.getUiSettings().setMyLocationButtonEnabled(true);
        this.mMap.getUiSettings().setZoomControlsEnabled(true);
        this.mMap.getUiSettings().setMapToolbarEnabled(true);
        this.mMap.getUiSettings().setScrollGesturesEnabled(true);
        this.mMap.getUiSettings().setZoomGesturesEnabled(true);
        this.mMap.getUiSettings().setRotateGesturesEnabled(true);
        this.mMap.getUiSettings().setCompassEnabled(true);

        // Show the marker of that place:
        if (prefs.getInt("MapShowLocationKey", 0) > 0) {
            // Each case draws the marker and zooms to it at 13. Values above 3 do nothing except
            // the reset below.
            switch (prefs.getInt("MapShowLocationKey", 0)) {
                case 1:
                    marker_1(null);
                    break;
                case 2:
                    marker_2(null);
                    break;
                case 3:
                    marker_3(null);
                    break;
            }
            // Reset value, so the marker is shown only once.
            prefsEditor.putInt("MapShowLocationKey", 0).apply();
        }
    }

    /**
     * Enables the My Location layer if the fine location permission has been granted.
     */
    private void enableMyLocation() {
        // setMyLocationEnabled needs the fine permission, so without it the request flow starts
        // and the layer is left off.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Access to the location has been granted to the app.
            if (mMap != null) {
                mMap.setMyLocationEnabled(true);
            }
        } else {
            // Permission to access the location is missing. Show rationale and request permission
            requestLocationPermission();
        }
    }
}
