package com.selredor.ice_info_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);

    @Test
    public void startSetsDefaultsAndAfterTheTermsShowsTheNotificationAndAlarms() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(prefs.contains("NotiModeKey"));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());

        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(main.getMainLooper()).idle();

        assertTrue(prefs.getBoolean("TermsAgreedKey", false));
        assertNotNull(shadowOf(nm).getNotification(2456));
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
    }

    @Test
    public void everyScreenOpensFromMain() throws Exception {
        prefs.edit().putBoolean("TermsAgreedKey", true).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout buttons = (LinearLayout) main.findViewById(R.id.btnIce).getParent();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            buttons.getChildAt(i).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            assertNotNull(screen.getSimpleName(), Robolectric.buildActivity(screen, next).setup().get());
        }
        assertEquals(14, buttons.getChildCount());
    }
}
