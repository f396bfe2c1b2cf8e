/*
 * Builds the help screen once in onCreate: it loads the layout, sets up the toolbar with a fixed
 * title and an Up arrow, and picks the background from the DarkMode_enabledKey preference and the
 * system night mode. The background is set only here, not again in onResume. The overflow menu
 * opens other screens; both notes entries first store which notes page to show.
 */
package com.selredor.ice_info_plus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

/**
 * Help screen: shows the help text on the notification pages and the watchdog.
 */
public class HelpActivity extends AppCompatActivity {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // The same "Ice_info_plus_V1" file the other screens use; the editor is kept only for the
        // menu's notes entries.
        prefs = getApplicationContext().getSharedPreferences("Ice_info_plus_V1", MODE_PRIVATE);
        editor = prefs.edit();

        Toolbar toolbar = findViewById(R.id.help_toolbar);
        toolbar.setTitleTextColor(getColor(R.color.colorWhite));
        // A fixed string resource, unlike the other screens, which read their title from a
        // NotiMode_title_ preference.
        toolbar.setTitle(R.string.Menu_help);
        toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu));
        setSupportActionBar(toolbar);
        // getSupportActionBar only returns this toolbar after setSupportActionBar above, so these
        // two calls must stay in this order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.icon_white_arrow);

        scrollView = findViewById(R.id.help_scroll);
        // Sets the background from the system night mode only when DarkMode_enabledKey is true.
        if (prefs.getBoolean("DarkMode_enabledKey", true)
                && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            scrollView.setBackgroundColor(getColor(R.color.colorBackgroundDarkMode));
        } else {
            scrollView.setBackgroundColor(getColor(R.color.colorBackgroundLight));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_a, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Known items start their screen and return true to consume the tap; any other item goes
        // to the superclass.
        switch (item.getItemId()) {
            case R.id.action_main:
                startActivity(new Intent(this, MainActivity.class));
                return true;
            case R.id.action_my_notes_1:
                // apply writes to memory at once and to disk later, so MyNotesActivity already
                // reads 1 here when it starts.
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
