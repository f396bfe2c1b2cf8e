package com.selredor.ice_info_plus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Games screen and the tables of the games page. The player answers yes or no: game 1 "is one
 * letter different", game 2 "are two numbers the same", game 3 "is the word there". The screen
 * chooses the game and, for games 1 and 2, the big 4x12 or the small 2x6 table, and shows each
 * game's results.
 */
public class GamesActivity extends AppCompatActivity {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    ScrollView scrollView;

    private static final Random random = new Random();
    private static final String[] LOOK_ALIKES = {"O", "Q", "E", "F", "b", "d", "M", "N", "C", "G", "p", "q"};
    private static final String LETTERS = "ABCDEF";

    private final int[] gameIds = {R.id.games_nr_1, R.id.games_nr_2, R.id.games_nr_3};
    private final int[] resultIds = {R.id.games_result_1, R.id.games_result_2, R.id.games_result_3};

    /**
     * Stores the marked cells; 999 means none.
     */
    private static void saveIndexes(Context context, int i1, int i2, int i3, int i4) {
        context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE).edit()
                .putInt("Game_1_diff_indexKey", i1)
                .putInt("Game_1_diff_index2Key", i2)
                .putInt("Game_1_diff_index3Key", i3)
                .putInt("Game_1_diff_index4Key", i4)
                .apply();
    }

    /**
     * Cells shown: 48 for the big table, 12 (cells 0..11) for the small one.
     */
    private static int shownCells(Context context, String bigKey) {
        return context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE).getBoolean(bigKey, false) ? 48 : 12;
    }

    /**
     * Game 1: every cell holds the same letter, and in half of the tables one shown cell holds a
     * look-alike letter instead (the marked cell).
     */
    static String[] createGame1Table(Context context) {
        int pair = random.nextInt(LOOK_ALIKES.length / 2) * 2;
        int common = random.nextInt(2);
        String[] table = new String[48];
        Arrays.fill(table, LOOK_ALIKES[pair + common]);
        int diff = 999;
        if (random.nextBoolean()) {
            diff = random.nextInt(shownCells(context, "Game_1_table_bigKey"));
            table[diff] = LOOK_ALIKES[pair + 1 - common];
        }
        saveIndexes(context, diff, 999, 999, 999);
        return table;
    }

    /**
     * Game 2: the cells hold different numbers 10..99, and in half of the tables two shown cells
     * hold the same number (the two marked cells).
     */
    static String[] createGame2Table(Context context) {
        List<String> numbers = new ArrayList<>();
        for (int n = 10; n < 100; n++) numbers.add(String.valueOf(n));
        Collections.shuffle(numbers, random);
        String[] table = numbers.subList(0, 48).toArray(new String[48]);
        int first = 999;
        int second = 999;
        if (random.nextBoolean()) {
            int cells = shownCells(context, "Game_2_table_bigKey");
            first = random.nextInt(cells - 1);
            second = first + 1 + random.nextInt(cells - 1 - first);
            table[second] = table[first];
        }
        saveIndexes(context, first, second, 999, 999);
        return table;
    }

    private static String randomWord() {
        return "" + LETTERS.charAt(random.nextInt(LETTERS.length())) + LETTERS.charAt(random.nextInt(LETTERS.length()));
    }

    /**
     * Game 3: a two-letter word (Game_3_wordKey) and 48 other two-letter cells; in half of the
     * tables the word is put into one to four cells (the marked cells). Always the big table.
     */
    static String[] createGame3Table(Context context) {
        String word = randomWord();
        String[] table = new String[48];
        for (int i = 0; i < 48; i++) {
            do {
                table[i] = randomWord();
            } while (table[i].equals(word));
        }
        int[] index = {999, 999, 999, 999};
        int count = random.nextBoolean() ? 0 : 1 + random.nextInt(4);
        for (int n = 0; n < count; n++) {
            index[n] = random.nextInt(48);
            table[index[n]] = word;
        }
        context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE).edit().putString("Game_3_wordKey", word).apply();
        saveIndexes(context, index[0], index[1], index[2], index[3]);
        return table;
    }

    /**
     * Adds one answer with its time in ms to the results of the game in Game_nrKey.
     */
    static void saveGameResult(Context context, boolean correct, long millis) {
        SharedPreferences sp = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        String game = "Game_" + sp.getInt("Game_nrKey", 2);
        String answer = game + (correct ? "_correct_countKey" : "_mistake_countKey");
        sp.edit()
                .putLong(game + "_total_countKey", sp.getLong(game + "_total_countKey", 0) + 1)
                .putLong(answer, sp.getLong(answer, 0) + 1)
                .putLong(game + "_total_timeKey", sp.getLong(game + "_total_timeKey", 0) + millis)
                .apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_games);

        prefs = getSharedPreferences("Ice_info_plus_V1", MODE_PRIVATE);
        editor = prefs.edit();

        Toolbar toolbar = findViewById(R.id.games_toolbar);
        toolbar.setTitleTextColor(getColor(R.color.colorWhite));
        toolbar.setTitle(prefs.getString("NotiMode_title_20", ""));
        toolbar.setOverflowIcon(ContextCompat.getDrawable(this, R.drawable.ic_stat_menu));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.icon_white_arrow);

        scrollView = findViewById(R.id.main_scroll);

        int nr = prefs.getInt("Game_nrKey", 2);
        if (nr >= 1 && nr <= 3) ((RadioGroup) findViewById(R.id.games_choice)).check(gameIds[nr - 1]);
        ((Switch) findViewById(R.id.games_big_1)).setChecked(prefs.getBoolean("Game_1_table_bigKey", false));
        ((Switch) findViewById(R.id.games_big_2)).setChecked(prefs.getBoolean("Game_2_table_bigKey", false));
    }

    /**
     * Background as the other screens (night mode only while DarkMode_enabledKey is on), and
     * each game's count, right and wrong answers and mean time in seconds.
     */
    private void refreshDisplay() {
        int mode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (prefs.getBoolean("DarkMode_enabledKey", true) && mode == Configuration.UI_MODE_NIGHT_YES) {
            scrollView.setBackgroundColor(getColor(R.color.colorBackgroundDarkMode));
        } else {
            scrollView.setBackgroundColor(getColor(R.color.colorBackgroundLight));
        }
        for (int n = 1; n <= 3; n++) {
            long count = prefs.getLong("Game_" + n + "_total_countKey", 0);
            float mean = count > 0 ? prefs.getLong("Game_" + n + "_total_timeKey", 0) / 1000f / count : 0f;
            ((TextView) findViewById(resultIds[n - 1])).setText(getString(R.string.Games_results, count,
                    prefs.getLong("Game_" + n + "_correct_countKey", 0), prefs.getLong("Game_" + n + "_mistake_countKey", 0), mean));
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
     * Stores the game and table sizes and stops a running round; Game_update_modeKey makes the next
     * notification build draw a new table.
     */
    public void save(View view) {
        int checked = ((RadioGroup) findViewById(R.id.games_choice)).getCheckedRadioButtonId();
        for (int i = 0; i < 3; i++) {
            if (gameIds[i] == checked) editor.putInt("Game_nrKey", i + 1);
        }
        editor.putBoolean("Game_1_table_bigKey", ((Switch) findViewById(R.id.games_big_1)).isChecked());
        editor.putBoolean("Game_2_table_bigKey", ((Switch) findViewById(R.id.games_big_2)).isChecked());
        editor.putBoolean("Game_update_modeKey", true);
        // A running round stops as with the games page's stop button.
        if (prefs.getInt("Game_1_activKey", 0) == 1) {
            final long timeStamp = System.currentTimeMillis();
            editor.putInt("Game_1_activKey", 0);
            editor.putLong("Game_1_start_time_stampKey", timeStamp);
            editor.putLong("Game_1_stop_time_stampKey", timeStamp);
        }
        editor.apply();
        Toast.makeText(getApplicationContext(), getString(R.string.Save_ok), Toast.LENGTH_SHORT).show();
        Noti.updateNotification(getApplicationContext());
    }
}
