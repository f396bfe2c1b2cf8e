/*
 * Robolectric tests of the map screen, each opened through open(). open() seeds a last location
 * fix, grants the location and phone permissions and captures the GoogleMap handed to getMapAsync.
 * The first test walks through places, track recording, the emergency call and the popup menu,
 * using the dialogs reached by dialog(), type() and yes(). The second checks that coordinates in
 * the status text and in the place dialogs keep a dot separator under a Swedish default locale.
 */
package com.selredor.ice_info_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);

    private MapActivity m;
    private GoogleMap map;

    /** Opens the map with a fix taken five minutes ago (too old for "Current") and takes its map. */
    private void open() {
        IceInfoHelper.initDefaultPreferences(context);
        // Coordinates are stored as raw long bits because the app keeps doubles in long
        // preferences; 300_000 ms is the fix's age.
        prefs.edit().putLong("LocLati2Key", Double.doubleToLongBits(59.437012))
                .putLong("LocLong2Key", Double.doubleToLongBits(24.745))
                .putLong("LocTime2Key", System.currentTimeMillis() - 300_000).apply();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        m = Robolectric.buildActivity(MapActivity.class).setup().get();
        ((SupportMapFragment) m.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(given -> map = given);
        // The getMapAsync callback stores the map only when the looper is idled here, so map is
        // null before this line.
        shadowOf(m.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // The cast works because the map screen's dialogs are framework AlertDialogs, unlike the
        // androidx dialog cast in the main screen tests.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void yes() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's handler finish, including the preference writes and view updates
        // it posts.
        shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
    }

    private static void type(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    @Test
    public void placesTracksSwitchesAndEmergencyCall() {
        // The track string holds entries split by semicolons, each latitude:longitude, with an
        // empty entry before the leading semicolon.
        prefs.edit().putBoolean("Notif_enabledKey", true)
                .putString("MapLatLngStringKey", ";59.43:24.74;59.44:24.75").apply();
        open();
        // The camera starts on the last fix.
        assertEquals(new LatLng(59.437012, 24.745), map.getCameraPosition().target);

        m.findViewById(R.id.map_marker_set_2).performClick();
        // Taking the current fix for place 2 is refused because the fix is too old, so the place
        // flag stays false.
        dialog().findViewById(R.id.set_loc).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Location too old: 3"));
        assertFalse(prefs.getBoolean("Place2LocKey", false));
        type(R.id.set_loc_lati, "59.5");
        type(R.id.set_loc_long, "24.5");
        // Typed coordinates are accepted instead, which marks place 2 as set and shows its marker
        // button.
        yes();
        assertTrue(prefs.getBoolean("Place2LocKey", false));
        assertEquals(View.VISIBLE, m.findViewById(R.id.map_marker_2).getVisibility());
        m.findViewById(R.id.map_marker_zoom).performClick();
        // After the zoom, the marker at index 1 is place 2 at the typed position.
        assertEquals(new LatLng(59.5, 24.5), map.markers.get(1).getPosition());

        Switch tracking = m.findViewById(R.id.map_tracking_on);
        tracking.setChecked(true);
        // The switch writes its preference as soon as it changes, with no save step; the GPS
        // switch below does the same.
        assertTrue(prefs.getBoolean("MapTrackingOnKey", false));
        ((Switch) m.findViewById(R.id.map_tracking_gps_on)).setChecked(true);
        assertTrue(prefs.getBoolean("MapTrackingGpsOnKey", false));
        m.findViewById(R.id.map_show_track).performClick();
        List<LatLng> track = map.polylines.get(0).getPoints();
        // The drawn track ends at the last stored entry, 59.44:24.75.
        assertEquals(new LatLng(59.44, 24.75), track.get(track.size() - 1));
        m.show_test_track(null);
        m.show_test_track(null);
        // After two calls to show_test_track, the third polyline drawn again carries the stored
        // track's points.
        assertEquals(track, map.polylines.get(2).getPoints());

        tracking.setChecked(false);
        // Turning tracking off asks about deleting today's track; ticking that box and confirming
        // empties the stored string and hides the tracking options.
        dialog().findViewById(R.id.del_today_cb).performClick();
        yes();
        assertEquals("", prefs.getString("MapLatLngStringKey", null));
        assertEquals(View.GONE, m.findViewById(R.id.map_tracking_options).getVisibility());

        m.set_emergency_number(null);
        type(R.id.set_phone, "112");
        yes();
        m.findViewById(R.id.map_emergency_call).performClick();
        // The call is started through the application context, so the application's shadow records
        // the intent.
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:112", call.getDataString());

        m.menu(m.findViewById(R.id.locStatus));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Invokes the menu's listener directly with the second notes item, which selects note 2
        // and opens MyNotesActivity.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_my_notes_2));
        assertEquals(2, prefs.getInt("My_notes_numKey", 0));
        assertEquals(MyNotesActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void statusAndPlaceFieldsKeepDotAndMinusInEveryLocale() {
        Locale before = Locale.getDefault();
        // Swedish formatting uses a comma as the decimal separator, so any field formatted with
        // the default locale would break the expected text.
        Locale.setDefault(new Locale("sv", "SE"));
        try {
            prefs.edit().putLong("Place1LocLatiKey", Double.doubleToLongBits(-33.8688))
                    .putLong("Place1LocLongKey", Double.doubleToLongBits(151.2093)).apply();
            open();
            String status = ((TextView) m.findViewById(R.id.locStatus)).getText().toString();
            // 0.437012 degrees times 60 is 26.22072 minutes, shown as 26.220'; 0.745 times 60 is
            // 44.7.
            assertTrue(status, status.contains("59° 26.220' N\n24° 44.7' E"));
            assertTrue(status, status.contains("(Lat 59.437 , Lon 24.745)"));
            prefs.edit().putLong("LocLati2Key", Double.doubleToLongBits(-33.8688)).apply();
            m.update(null);
            status = ((TextView) m.findViewById(R.id.locStatus)).getText().toString();
            // Latitude -33.8688 shows as 33° and 0.8688 × 60 = 52.128 minutes, with S in place of
            // the sign; the longitude line is unchanged.
            assertTrue(status, status.contains("\n33° 52.128' S\n24° 44.7' E"));

            m.setLocation_1(null);
            // The place 1 dialog prefills five decimals with a dot and a plain minus.
            assertEquals("-33.86880", ((EditText) dialog().findViewById(R.id.set_loc_lati)).getText().toString());
            assertEquals("151.20930", ((EditText) dialog().findViewById(R.id.set_loc_long)).getText().toString());
            yes();
            // Confirming the prefilled text stores the same double back, compared with zero
            // tolerance.
            assertEquals(-33.8688, Double.longBitsToDouble(prefs.getLong("Place1LocLatiKey", 0)), 0);
        } finally {
            // Restores the default locale so later tests in the same JVM keep theirs.
            Locale.setDefault(before);
        }
    }
}
