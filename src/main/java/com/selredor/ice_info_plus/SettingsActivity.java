package com.selredor.ice_info_plus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

/**
 * Settings screen: notification on/off, the pages with their titles, header colour and styles,
 * the own ICE notification, dark mode, calculator live result, sport mode and its time, motion
 * sensitivity, the low-battery SMS text and vibration. Save writes all of them and refreshes the
 * notifications.
 */
public class SettingsActivity extends AppCompatActivity {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    ScrollView scrollView;

    private static final String[] SWITCH_KEYS = {"Notif_enabledKey", "Noti_deco_modeKey",
            "Noti_expand_modeKey", "Ice_own_notiKey", "Ice_on_topKey", "DarkMode_enabledKey",
            "Calc_dyn_resultKey", "SportModeKey", "EnableVibrateKey",
            "Noti_mode_enable_1", "Noti_mode_enable_3", "Noti_mode_enable_5", "Noti_mode_enable_6",
            "Noti_mode_enable_8", "Noti_mode_enable_10", "Noti_mode_enable_12", "Noti_mode_enable_14",
            "Noti_mode_enable_16", "Noti_mode_enable_18", "Noti_mode_enable_20"};
    private static final int[] SWITCH_IDS = {R.id.settings_notif_enabled, R.id.settings_deco,
            R.id.settings_expand, R.id.settings_ice_own_noti, R.id.settings_ice_on_top,
            R.id.settings_dark_mode, R.id.settings_calc_dyn, R.id.settings_sport_mode,
            R.id.settings_vibrate,
            R.id.settings_page_1, R.id.settings_page_3, R.id.settings_page_5, R.id.settings_page_6,
            R.id.settings_page_8, R.id.settings_page_10, R.id.settings_page_12, R.id.settings_page_14,
            R.id.settings_page_16, R.id.settings_page_18, R.id.settings_page_20};

    private static final String[] TEXT_KEYS = {"messageBatKey",
            "NotiMode_title_1", "NotiMode_title_3", "NotiMode_title_5", "NotiMode_title_6",
            "NotiMode_title_8", "NotiMode_title_10", "NotiMode_title_12", "NotiMode_title_14",
            "NotiMode_title_16", "NotiMode_title_18", "NotiMode_title_20"};
    private static final int[] TEXT_IDS = {R.id.settings_message_bat,
            R.id.settings_title_1, R.id.settings_title_3, R.id.settings_title_5, R.id.settings_title_6,
            R.id.settings_title_8, R.id.settings_title_10, R.id.settings_title_12, R.id.settings_title_14,
            R.id.settings_title_16, R.id.settings_title_18, R.id.settings_title_20};

    NumberPicker headerColor;
    EditText sportTime;
    EditText sensitivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        prefs = getApplicationContext().getSharedPreferences("Ice_info_plus_V1", MODE_PRIVATE);
        editor = prefs.edit();

        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        toolbar.setTitleTextColor(getColor(R.color.colorWhite));
        toolbar.setTitle(R.string.Menu_settings);
        toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.icon_white_arrow);

        scrollView = findViewById(R.id.settings_scroll);
        headerColor = findViewById(R.id.settings_header_color);
        sportTime = findViewById(R.id.settings_sport_time);
        sensitivity = findViewById(R.id.settings_sensitivity);

        // initDefaultPreferences writes every key here but EnableVibrateKey, whose reader
        // defaults to true.
        for (int i = 0; i < SWITCH_KEYS.length; i++) {
            ((Switch) findViewById(SWITCH_IDS[i])).setChecked(prefs.getBoolean(SWITCH_KEYS[i], true));
        }
        for (int i = 0; i < TEXT_KEYS.length; i++) {
            ((EditText) findViewById(TEXT_IDS[i])).setText(prefs.getString(TEXT_KEYS[i], ""));
        }
        // Noti knows header colours 1 to 6.
        headerColor.setMinValue(1);
        headerColor.setMaxValue(6);
        headerColor.setValue(prefs.getInt("Noti_header_colorKey", 1));
        // SportModeSetTimeKey holds seconds, as RestTimeSecKey does; the field shows minutes.
        sportTime.setText(String.valueOf(prefs.getInt("SportModeSetTimeKey", 0) / 60));
        sensitivity.setText(String.valueOf(prefs.getFloat("SensorSensitivity_Key", 1.0f)));

        refreshDisplay();
    }

    /** Sets the background from the system night mode only when DarkMode_enabledKey is true. */
    private void refreshDisplay() {
        if (prefs.getBoolean("DarkMode_enabledKey", true)
                && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            scrollView.setBackgroundColor(getColor(R.color.colorBackgroundDarkMode));
        } else {
            scrollView.setBackgroundColor(getColor(R.color.colorBackgroundLight));
        }
    }

    /**
     * Writes all settings and refreshes the notifications. A sport time that is not a whole
     * number (or is under one minute with sport mode on), or a sensitivity that is not a number,
     * is refused and nothing is written.
     */
    public void save(View view) {
        int minutes;
        float sens;
        try {
            minutes = Integer.parseInt(sportTime.getText().toString());
            sens = Float.parseFloat(sensitivity.getText().toString());
        } catch (NumberFormatException e) {
            minutes = -1;
            sens = -1;
        }
        // Sport mode needs a sport time of at least one minute.
        boolean sport = ((Switch) findViewById(R.id.settings_sport_mode)).isChecked();
        if (sens < 0 || minutes < (sport ? 1 : 0)) {
            Toast.makeText(getApplicationContext(), getString(R.string.Settings_wrong_number), Toast.LENGTH_SHORT).show();
            return;
        }

        boolean chainsStopped = !MainActivity.alarmChainsRun(prefs);
        for (int i = 0; i < SWITCH_KEYS.length; i++) {
            editor.putBoolean(SWITCH_KEYS[i], ((Switch) findViewById(SWITCH_IDS[i])).isChecked());
        }
        for (int i = 0; i < TEXT_KEYS.length; i++) {
            editor.putString(TEXT_KEYS[i], ((EditText) findViewById(TEXT_IDS[i])).getText().toString());
        }
        editor.putInt("Noti_header_colorKey", headerColor.getValue());
        editor.putInt("SportModeSetTimeKey", minutes * 60);
        editor.putFloat("SensorSensitivity_Key", sens);
        editor.apply();
        Context context = getApplicationContext();
        Noti.updateNotification(context);
        // Cancels notification 2500 itself when Ice_own_notiKey or Notif_enabledKey is off.
        Noti.showIceNotification(context);
        // The alarm receivers stop their chains while notifications (or all pages) are off; a save
        // that turns them back on starts the chains again.
        MainActivity.startAlarmChains(context, chainsStopped && MainActivity.alarmChainsRun(prefs));
        Toast.makeText(context, getString(R.string.Save_ok), Toast.LENGTH_SHORT).show();
        refreshDisplay();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_a, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_main:
                startActivity(new Intent(this, MainActivity.class));
                return true;
            case R.id.action_my_notes_1:
                editor.putInt("My_notes_numKey", 1);
                editor.apply();
                startActivity(new Intent(this, MyNotesActivity.class));
                return true;
            case R.id.action_my_notes_2:
                editor.putInt("My_notes_numKey", 2);
                editor.apply();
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
}
