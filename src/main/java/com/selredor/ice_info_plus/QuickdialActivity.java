/*
 * Fills the quick dial form for five entries from the preferences in onCreate, sets the background
 * in each onResume, and on save writes all fields back with one apply and rebuilds the tools
 * notification. Names and numbers are stored as trimmed strings; the WhatsApp id is stored as a
 * long and converted to and from field text. The three id arrays tie each form row to the
 * preference keys of entry 1 to 5.
 */
package com.selredor.ice_info_plus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

/**
 * Quick dial screen: name, number and WhatsApp contact data id of the five entries on the quick
 * dial page, and whether they may be called while the phone is locked. An id of 0 means no
 * WhatsApp call.
 */
public class QuickdialActivity extends AppCompatActivity {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    ScrollView scrollView;

    /**
     * Parallel arrays: index i is entry i + 1, so index 4 uses Qd_name_5Key, Qd_num_5Key and
     * Qd_whatsapp_Id_5Key.
     */
    private final int[] nameIds = {R.id.qd_name_1, R.id.qd_name_2, R.id.qd_name_3, R.id.qd_name_4, R.id.qd_name_5};
    private final int[] numIds = {R.id.qd_num_1, R.id.qd_num_2, R.id.qd_num_3, R.id.qd_num_4, R.id.qd_num_5};
    private final int[] waIds = {R.id.qd_wa_1, R.id.qd_wa_2, R.id.qd_wa_3, R.id.qd_wa_4, R.id.qd_wa_5};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quickdial);

        prefs = getSharedPreferences("Ice_info_plus_V1", MODE_PRIVATE);
        editor = prefs.edit();

        Toolbar toolbar = findViewById(R.id.quickdial_toolbar);
        toolbar.setTitleTextColor(getColor(R.color.colorWhite));
        // The page title comes from the NotiMode_title_8 preference and is empty when it is not
        // stored.
        toolbar.setTitle(prefs.getString("NotiMode_title_8", ""));
        toolbar.setOverflowIcon(ContextCompat.getDrawable(this, R.drawable.ic_stat_menu));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.icon_white_arrow);

        scrollView = findViewById(R.id.main_scroll);

        // Defaults as in IceInfoHelper.initDefaultPreferences; an id of 0 shows as an empty field.
        for (int i = 0; i < 5; i++) {
            ((EditText) findViewById(nameIds[i])).setText(prefs.getString("Qd_name_" + (i + 1) + "Key", ""));
            ((EditText) findViewById(numIds[i])).setText(prefs.getString("Qd_num_" + (i + 1) + "Key", ""));
            // Only a positive id is shown: a stored 0, or a negative value, leaves the field
            // empty.
            long waId = prefs.getLong("Qd_whatsapp_Id_" + (i + 1) + "Key", 0);
            ((EditText) findViewById(waIds[i])).setText(waId > 0 ? String.valueOf(waId) : "");
        }
        ((Switch) findViewById(R.id.qd_call_locked)).setChecked(prefs.getBoolean("Qd_phone_lockedKey", false));
    }

    /**
     * Follows the system night mode only while DarkMode_enabledKey is on (default true).
     */
    private void refreshDisplay() {
        int mode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (prefs.getBoolean("DarkMode_enabledKey", true) && mode == Configuration.UI_MODE_NIGHT_YES) {
            scrollView.setBackgroundColor(getColor(R.color.colorBackgroundDarkMode));
        } else {
            scrollView.setBackgroundColor(getColor(R.color.colorBackgroundLight));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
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

    /**
     * Trimmed text of a field, so surrounding spaces never reach the stored name, number or id.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    /**
     * Stores the five entries and redraws the notification. An empty or unreadable WhatsApp id is
     * stored as 0.
     */
    public void save(View view) {
        for (int i = 0; i < 5; i++) {
            editor.putString("Qd_name_" + (i + 1) + "Key", text(nameIds[i]));
            editor.putString("Qd_num_" + (i + 1) + "Key", text(numIds[i]));
            // Starts at 0 so that a failed parse leaves 0 stored for this entry.
            long waId = 0;
            try {
                // "12345" gives 12345; an empty field, letters or a number beyond the long range
                // throw and keep 0; "-5" parses and is stored, though the form shows it empty the
                // next time it opens.
                waId = Long.parseLong(text(waIds[i]));
            } catch (NumberFormatException e) {
                // empty field: no WhatsApp call
            }
            // Written for every entry on every save, so clearing a field replaces an earlier id
            // with 0.
            editor.putLong("Qd_whatsapp_Id_" + (i + 1) + "Key", waId);
        }
        editor.putBoolean("Qd_phone_lockedKey", ((Switch) findViewById(R.id.qd_call_locked)).isChecked());
        // One apply after all puts, so the five entries and the switch are written together.
        editor.apply();
        Toast.makeText(getApplicationContext(), getString(R.string.Save_ok), Toast.LENGTH_SHORT).show();
        // Only the tools notification is rebuilt here; the ICE screen also refreshes the separate
        // ICE notification.
        Noti.updateNotification(getApplicationContext());
    }
}
