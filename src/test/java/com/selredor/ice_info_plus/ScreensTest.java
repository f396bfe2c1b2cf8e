/*
 * Opens the app's screens with Robolectric and checks what their save buttons, switches and static
 * helpers write to the shared preferences and post as notifications. Each test goes through
 * open(), which fills the default preferences before it builds the activity through its lifecycle,
 * so each screen starts from a known state. Values a test writes before open() must survive
 * initDefaultPreferences, and the ICE profile test relies on this. The games test also calls the
 * static table builders two hundred times, because they place cells at random and record the
 * chosen indices in preferences, where the assertions read them back.
 */
package com.selredor.ice_info_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The screens that the start opens: settings, help, ICE profile, quick dial and games. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);

    private <T extends Activity> T open(Class<T> screen) {
        IceInfoHelper.initDefaultPreferences(context);
        // setup() runs create, start and resume, so the views are bound and their listeners set
        // before the test touches them.
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void settingsSaveWritesAndRefreshesTheNotification() {
        SettingsActivity s = open(SettingsActivity.class);
        ((Switch) s.findViewById(R.id.settings_notif_enabled)).setChecked(true);
        ((Switch) s.findViewById(R.id.settings_page_16)).setChecked(false);
        type(s, R.id.settings_title_10, "Eggs");
        // Sport time is typed in minutes and stored in seconds, so 5 becomes 300.
        type(s, R.id.settings_sport_time, "5");
        s.findViewById(R.id.settings_save).performClick();

        assertFalse(prefs.getBoolean("Noti_mode_enable_16", true));
        assertEquals("Eggs", prefs.getString("NotiMode_title_10", ""));
        assertEquals(300, prefs.getInt("SportModeSetTimeKey", 0));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications enabled, saving must post notification 2456.
        assertNotNull(shadowOf(nm).getNotification(2456));
    }

    @Test
    public void settingsRefusesATimeThatIsNoNumberAndSportModeUnderAMinute() {
        SettingsActivity s = open(SettingsActivity.class);
        type(s, R.id.settings_title_10, "Eggs");
        // "5x" cannot be parsed, so the save must write nothing at all, not even the valid title
        // typed with it.
        type(s, R.id.settings_sport_time, "5x");
        s.findViewById(R.id.settings_save).performClick();
        assertFalse("Eggs".equals(prefs.getString("NotiMode_title_10", "")));

        // Sport mode switched on with 0 minutes is refused: the key stays false and the
        // wrong-number toast appears.
        type(s, R.id.settings_sport_time, "0");
        ((Switch) s.findViewById(R.id.settings_sport_mode)).setChecked(true);
        s.findViewById(R.id.settings_save).performClick();
        assertFalse(prefs.getBoolean("SportModeKey", true));
        assertEquals(s.getString(R.string.Settings_wrong_number), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpShowsItsText() {
        HelpActivity h = open(HelpActivity.class);
        // Checks only that the help text was filled in with more than 100 characters, not what it
        // says.
        assertTrue(((TextView) h.findViewById(R.id.help_text)).getText().length() > 100);
    }

    @Test
    public void iceProfileSavesTheContactsAndShowsTheIceNotification() {
        // These are set before open(); with both switches on, saving the profile is expected to
        // post notification 2500.
        prefs.edit().putBoolean("Notif_enabledKey", true).putBoolean("Ice_own_notiKey", true).apply();
        IceActivity ice = open(IceActivity.class);
        type(ice, R.id.ice_name_2, "Ann");
        type(ice, R.id.ice_num_2, "+4912345");
        ((Switch) ice.findViewById(R.id.ice_info_2_enable)).setChecked(true);
        // Calls the save handler directly with a null View instead of clicking a button.
        ice.save(null);

        assertEquals("Ann", prefs.getString("Ice_full_name_2Key", ""));
        assertEquals("+4912345", prefs.getString("Ice_num_2Key", ""));
        assertTrue(prefs.getBoolean("Ice_info_2_enableKey", false));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(2500));
    }

    @Test
    public void quickdialSavesEntriesWithTheirWhatsappIds() {
        QuickdialActivity q = open(QuickdialActivity.class);
        type(q, R.id.qd_name_5, "Bob");
        type(q, R.id.qd_num_5, "0301234");
        // The numeric id is stored as a long. The emptied field of slot 1 stores 0 rather than
        // staying unset, which the -1 default below would reveal.
        type(q, R.id.qd_wa_5, "4930123");
        type(q, R.id.qd_wa_1, "");
        q.save(null);

        assertEquals("Bob", prefs.getString("Qd_name_5Key", ""));
        assertEquals("0301234", prefs.getString("Qd_num_5Key", ""));
        assertEquals(4930123L, prefs.getLong("Qd_whatsapp_Id_5Key", 0));
        assertEquals(0L, prefs.getLong("Qd_whatsapp_Id_1Key", -1));
    }

    @Test
    public void gamesScreenChoosesTheGameAndShowsResults() {
        GamesActivity g = open(GamesActivity.class);
        // This is set after the screen has loaded; saving the game choice must reset it to 0.
        prefs.edit().putInt("Game_1_activKey", 1).apply();
        g.findViewById(R.id.games_nr_3).performClick();
        g.save(null);
        assertEquals(3, prefs.getInt("Game_nrKey", 0));
        assertEquals(0, prefs.getInt("Game_1_activKey", 1));
        // Choosing a game also turns on the update mode flag.
        assertTrue(prefs.getBoolean("Game_update_modeKey", false));

        // Results count toward the game chosen above (3). Two results give a total of 2, with one
        // correct and one mistake, and the times add up to 2000 + 4000 = 6000.
        GamesActivity.saveGameResult(context, true, 2000);
        GamesActivity.saveGameResult(context, false, 4000);
        assertEquals(2L, prefs.getLong("Game_3_total_countKey", 0));
        assertEquals(1L, prefs.getLong("Game_3_correct_countKey", 0));
        assertEquals(1L, prefs.getLong("Game_3_mistake_countKey", 0));
        assertEquals(6000L, prefs.getLong("Game_3_total_timeKey", 0));
    }

    @Test
    public void gameTablesMarkOnlyShownCells() {
        prefs.edit().putBoolean("Game_1_table_bigKey", false).putBoolean("Game_2_table_bigKey", true).apply();
        // Each table is random, so the checks run 200 times and must hold for every layout
        // produced.
        for (int round = 0; round < 200; round++) {
            String[] t1 = GamesActivity.createGame1Table(context);
            int diff = prefs.getInt("Game_1_diff_indexKey", -1);
            assertEquals(48, t1.length);
            // 999 means no odd cell was placed. Otherwise the recorded index lies within the first
            // 12 cells, and the value there differs from cell 1 when the index is 0, or from cell
            // 0 in every other case.
            assertTrue(diff == 999 || (diff < 12 && !t1[diff].equals(t1[diff == 0 ? 1 : 0])));

            String[] t2 = GamesActivity.createGame2Table(context);
            int first = prefs.getInt("Game_1_diff_indexKey", -1);
            int second = prefs.getInt("Game_1_diff_index2Key", -1);
            // Game 2 reuses the game 1 index keys. Unless the value is 999, the two recorded cells
            // are distinct, hold equal values, and the second lies within the 48 cells.
            assertTrue(first == 999 || (second < 48 && t2[first].equals(t2[second]) && first != second));

            String[] t3 = GamesActivity.createGame3Table(context);
            String word = prefs.getString("Game_3_wordKey", "");
            int hit = prefs.getInt("Game_1_diff_indexKey", -1);
            int found = 0;
            for (String cell : t3) if (cell.equals(word)) found++;
            // The searched word appears in the table exactly when the recorded index is not 999.
            assertEquals(hit == 999, found == 0);
        }
    }
}
