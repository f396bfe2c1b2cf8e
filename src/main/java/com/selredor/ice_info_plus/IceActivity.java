/*
 * Fills the ICE form from the stored preferences in onCreate, sets the background in each
 * onResume, and on save writes the trimmed fields back with one apply before rebuilding the
 * notifications. The same editor is used by save and by the notes menu entries, which store
 * My_notes_numKey. The two id arrays tie each form row to the preference keys of contact 1 to 3.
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
 * ICE profile screen: names and numbers of ICE contacts 1-3 (the watchdog calls and texts them in
 * this order), the second info text with its switch, and whether the notification may call while
 * the phone is locked. Save stores them and refreshes both notifications.
 */
public class IceActivity extends AppCompatActivity {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    ScrollView scrollView;

    /**
     * Parallel arrays: index i is contact i + 1, so index 0 reads and writes Ice_full_name_1Key
     * and Ice_num_1Key.
     */
    private final int[] nameIds = {R.id.ice_name_1, R.id.ice_name_2, R.id.ice_name_3};
    private final int[] numIds = {R.id.ice_num_1, R.id.ice_num_2, R.id.ice_num_3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ice);

        prefs = getSharedPreferences("Ice_info_plus_V1", MODE_PRIVATE);
        editor = prefs.edit();

        Toolbar toolbar = findViewById(R.id.ice_toolbar);
        toolbar.setTitleTextColor(getColor(R.color.colorWhite));
        // The page title comes from the NotiMode_title_1 preference and is empty when it is not
        // stored.
        toolbar.setTitle(prefs.getString("NotiMode_title_1", ""));
        toolbar.setOverflowIcon(ContextCompat.getDrawable(this, R.drawable.ic_stat_menu));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.icon_white_arrow);

        // Found here because onResume, which always follows onCreate, calls refreshDisplay, and
        // that method uses this view.
        scrollView = findViewById(R.id.main_scroll);

        // Defaults as in IceInfoHelper.initDefaultPreferences.
        for (int i = 0; i < 3; i++) {
            ((EditText) findViewById(nameIds[i])).setText(prefs.getString("Ice_full_name_" + (i + 1) + "Key", ""));
            ((EditText) findViewById(numIds[i])).setText(prefs.getString("Ice_num_" + (i + 1) + "Key", ""));
        }
        ((Switch) findViewById(R.id.ice_info_2_enable)).setChecked(prefs.getBoolean("Ice_info_2_enableKey", false));
        ((EditText) findViewById(R.id.ice_info_2_txt)).setText(prefs.getString("Ice_info_2_txtKey", ""));
        ((Switch) findViewById(R.id.ice_call_locked)).setChecked(prefs.getBoolean("Ice_call_phone_lockedKey", true));
    }

    /**
     * Follows the system night mode only while DarkMode_enabledKey is on (default true).
     */
    private void refreshDisplay() {
        // The mask keeps only the night bits of uiMode, so the other mode flags in that field
        // cannot stop the match with UI_MODE_NIGHT_YES.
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
     * Trimmed text of a field: "  0123 " is stored as "0123", and a field of only spaces becomes
     * an empty string.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    /**
     * Stores the fields, then redraws the tools notification and the separate ICE notification.
     */
    public void save(View view) {
        for (int i = 0; i < 3; i++) {
            editor.putString("Ice_full_name_" + (i + 1) + "Key", text(nameIds[i]));
            editor.putString("Ice_num_" + (i + 1) + "Key", text(numIds[i]));
        }
        editor.putBoolean("Ice_info_2_enableKey", ((Switch) findViewById(R.id.ice_info_2_enable)).isChecked());
        editor.putString("Ice_info_2_txtKey", text(R.id.ice_info_2_txt));
        editor.putBoolean("Ice_call_phone_lockedKey", ((Switch) findViewById(R.id.ice_call_locked)).isChecked());
        // One apply after all puts, so the three contacts, the info text and both switches are
        // written together.
        editor.apply();
        Toast.makeText(getApplicationContext(), getString(R.string.Save_ok), Toast.LENGTH_SHORT).show();
        // Runs after apply, whose in-memory update is immediate, so both rebuilt notifications can
        // read the new values.
        Noti.updateNotification(getApplicationContext());
        Noti.showIceNotification(getApplicationContext());
    }
}
