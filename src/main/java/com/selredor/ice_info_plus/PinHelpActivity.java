/*
 * Lets the user keep up to 30 slots in the shared preferences file Ice_info_plus_V1, and browse,
 * edit, save, delete, randomly fill and export them. Each slot is a titled grid of 48
 * single-character cells. onCreate binds the views and installs one touch listener per cell.
 * refreshPinScreen and loadPinCode copy the slot named by Pin_indexKey into the views, and
 * pin_save packs the cells back into the Pin_code_N string together with the title and the exists
 * and show flags. The button handlers, lifecycle methods and listeners share currentPinIndex,
 * passwordVisible, typedPassword and the 48 touched flags; in password mode tapped cells append
 * their characters to a visible sequence instead of being cleared. After saves and switch changes
 * the code calls Noti.updateNotification, and it can draw the title and table into one bitmap to
 * share or to store as a PNG.
 */
package com.selredor.ice_info_plus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

/**
 * Keeps view references and screen state in separate instance fields rather than collections. Each
 * of the 48 cells has its own EditText field, its own touched flag and its own listener, so any
 * change to cell handling has to be repeated for all of them.
 */
public class PinHelpActivity extends AppCompatActivity {

    /**
     * Opened in onCreate before any method that reads it. Besides the per-slot keys it holds
     * Pin_indexKey, Pin_notif_indexKey, Enable_hardcopyKey, Ads_counterKey and the dark-mode and
     * ad settings read on this screen.
     */
    private SharedPreferences prefs;
    /**
     * One editor shared by every writer in the activity. Each write is followed by apply(), which
     * updates the in-memory values at once, so a getBoolean right after apply, as in the
     * notifSwitch listener, already sees the new value.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Application context captured in onCreate; the show-password button's drawables are loaded
     * through it.
     */
    private Context appContext;
    /**
     * Activity resources captured in onCreate, used for the toast, dialog and directory texts.
     */
    private Resources resources;

    /**
     * Root scroll view whose background colour refreshPinScreen sets from the dark-mode setting
     * and the current night mode.
     */
    ScrollView mainScroll;
    /**
     * Selects the character set for generateRandomChar. 1 gives digits only; any other value
     * (pin_fill_2 sets 2) mixes four sets. It keeps its last value between fills.
     */
    int fillMode=1;
    /**
     * True while password mode is on. Cell taps then append to typedPassword, and the keyboard
     * stays off the cells. Every slot change, pause, resume and stop sets it back to false.
     */
    boolean passwordVisible=false;
    /**
     * Characters collected from tapped cells in password mode, in tap order, mirrored into
     * passwordText. It is cleared whenever password mode is entered or left.
     */
    String typedPassword="";

    /**
     * Slot shown on screen, read from Pin_indexKey. btn_next and btn_prev keep it in 1 to 30. It
     * names which Pin_*_N keys pin_save, deleteCurrentPin and the notifSwitch listener write.
     */
    private int currentPinIndex;
    /**
     * pinNumberText shows the slot as N/30. passwordText shows typedPassword. hardCopyDirText
     * names where hard copies go on this platform version.
     */
    TextView pinNumberText, passwordText, hardCopyDirText;
    /**
     * Slot title; it is also the strip drawn above the table in the shared and saved images.
     */
    EditText notifTitleEdit;
    /**
     * The 48 cells, bound in onCreate to views A1–A12, B1–B12, C1–C12 and D1–D12 in that order.
     * The field number minus one is the cell's position in the stored Pin_code string.
     */
    private EditText pinDigit1, pinDigit2, pinDigit3, pinDigit4, pinDigit5, pinDigit6,
    pinDigit7, pinDigit8, pinDigit9, pinDigit10, pinDigit11, pinDigit12,
    pinDigit13, pinDigit14, pinDigit15, pinDigit16, pinDigit17, pinDigit18,
            pinDigit19, pinDigit20, pinDigit21, pinDigit22, pinDigit23, pinDigit24,
            pinDigit25, pinDigit26, pinDigit27, pinDigit28, pinDigit29, pinDigit30,
            pinDigit31, pinDigit32, pinDigit33, pinDigit34, pinDigit35, pinDigit36,
            pinDigit37, pinDigit38, pinDigit39, pinDigit40, pinDigit41, pinDigit42,
            pinDigit43, pinDigit44, pinDigit45, pinDigit46, pinDigit47, pinDigit48;
    /**
     * notifSwitch reflects and sets Pin_code_show_N for the current slot; hardcopySwitch reflects
     * and sets Enable_hardcopyKey.
     */
    Switch notifSwitch, hardcopySwitch;
    /**
     * Toggles password mode. Its background is button_own_green_enter while the mode is on and
     * button_own_enter otherwise.
     */
    Button showPasswordButton;

    /**
     * One flag per cell, true once the cell has been tapped since the last reset. They are Boolean
     * objects and start null, so resetPinCells must set them before any touch listener tests them,
     * or unboxing throws NullPointerException. onCreate does this before installing the listeners.
     */
    private Boolean pinDigitTouched1, pinDigitTouched2, pinDigitTouched3, pinDigitTouched4,
            pinDigitTouched5, pinDigitTouched6, pinDigitTouched7, pinDigitTouched8,
            pinDigitTouched9, pinDigitTouched10, pinDigitTouched11, pinDigitTouched12,
            pinDigitTouched13, pinDigitTouched14, pinDigitTouched15, pinDigitTouched16,
            pinDigitTouched17, pinDigitTouched18, pinDigitTouched19, pinDigitTouched20,
            pinDigitTouched21, pinDigitTouched22, pinDigitTouched23, pinDigitTouched24,
            pinDigitTouched25, pinDigitTouched26, pinDigitTouched27, pinDigitTouched28,
            pinDigitTouched29, pinDigitTouched30, pinDigitTouched31, pinDigitTouched32,
            pinDigitTouched33, pinDigitTouched34, pinDigitTouched35, pinDigitTouched36,
            pinDigitTouched37, pinDigitTouched38, pinDigitTouched39, pinDigitTouched40,
            pinDigitTouched41, pinDigitTouched42, pinDigitTouched43, pinDigitTouched44,
            pinDigitTouched45, pinDigitTouched46, pinDigitTouched47, pinDigitTouched48;

    /**
     * Hold the title and table views, looked up again by screenShot and saveHardcopyImage each
     * time they run.
     */
    private EditText screenshotTitleEdit = null;
    private TableLayout screenshotTable = null;

    /**
     * Returns one random character, as a string, for an empty cell. In fill mode 1 it is a digit
     * 0–9. Otherwise one of four sets is picked with equal chance and a character is drawn from
     * it. For example, a symbol comes out with probability 1/4, and any one symbol with 1/4 × 1/13
     * = 1/52.
     */
    private String generateRandomChar() {
        Random random = new Random();
        Random rd = new Random();
        // rd picks the set (0 to 3) and random picks the character within it; both are new Random
        // instances on each call.
        int randomIndex = rd.nextInt(4);

        // Mode 1 forces the digit set, so the set choice above has no effect there.
        if (fillMode == 1) randomIndex = 0;
        char randomChar = 'A';
        switch (randomIndex) {
            case 0:
                // Mode 1 draws from ten digits including 0; the mixed mode draws from 1–9 only,
                // matching nextInt(9).
                if (fillMode == 1) randomChar = "0123456789".charAt(random.nextInt(10));
                else randomChar = "123456789".charAt(random.nextInt(9));
                break;
            case 1:
                // 25 capitals, the alphabet without O. nextInt(25) covers indexes 0 to 24, one per
                // character.
                randomChar = "ABCDEFGHIJKLMNPQRSTUVWXYZ".charAt(random.nextInt(25));
                break;
            case 2:
                // 13 symbols, matching nextInt(13).
                randomChar = "#%&*!+=@><()/".charAt(random.nextInt(13));
                break;
            case 3:
                // 24 lowercase letters, the alphabet without l and o. Each bound must equal its
                // string's length: a larger one makes charAt go out of range, and a smaller one
                // leaves the last letters undrawn.
                randomChar = "abcdefghijkmnpqrstuvwxyz".charAt(random.nextInt(24));
                break;
        }
        // 'A' is only an initial value; every case replaces it, since randomIndex is always 0 to
        // 3.
        return String.valueOf(randomChar);
    }

    /**
     * Renders view1 and view2 off screen and stacks them on a grey background: view2 on top at the
     * origin, view1 directly below it. The result has view1's width and the two heights plus 20
     * pixels, so a view2 wider than view1Width is cut off at the right. Each width and height must
     * be positive, since Bitmap.createBitmap throws IllegalArgumentException for zero, the size a
     * view reports before layout.
     */
    public Bitmap combineViewsBitmap(View view1, View view2, int view1Width, int view1Height, int view2Width, int view2Height) {
        Bitmap bitmap = null;
        // view1.draw paints the view at its own size into this bitmap, with the canvas origin at
        // the bitmap's top-left.
        bitmap = Bitmap.createBitmap(view1Width, view1Height, Bitmap.Config.ARGB_8888);
        Canvas canvas1 = new Canvas(bitmap);
        view1.draw(canvas1);
        Bitmap bitmap2 = Bitmap.createBitmap(view2Width, view2Height, Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(bitmap2);
        view2.draw(canvas2);
        // Extra rows added to the combined height. Nothing is drawn at an offset that uses them,
        // so they stay grey below view1.
        int space=20;
        // create a bitmap that will hold the combined bitmaps
        Bitmap combinedBitmap = Bitmap.createBitmap(view1Width, view1Height + view2Height + space, Bitmap.Config.ARGB_8888);
        Canvas canvasCombined = new Canvas(combinedBitmap);
        int color = 0xffcccccc; // XX : Alpha values, RR : Red, GG : Green, BB : Blue
        // Filled first so any area the two bitmaps leave uncovered, such as the extra rows, is
        // opaque grey instead of transparent.
        canvasCombined.drawColor(color);
        // An identity Matrix draws bitmap2 unscaled at (0, 0).
        canvasCombined.drawBitmap(bitmap2,new Matrix(), null);
        // view1 starts exactly at view2Height, so the two images touch with no gap between them.
        canvasCombined.drawBitmap(bitmap, 0f, view2Height, null);
        return combinedBitmap;
    }

    /**
     * Button handler that builds the title-plus-table image and passes it to
     * IceInfoHelper.saveScreenshot. When that returns a non-null Uri, it is passed on to
     * IceInfoHelper.shareImage.
     */
    public void screenShot(View view) {
        screenshotTitleEdit = findViewById(R.id.notif_title_edit);
        screenshotTable = findViewById(R.id.table);

        int titleHeight, titleWidth, tableHeight, tableWidth;
        // Sizes come from the last layout pass; combineViewsBitmap needs these values to be
        // positive.
        titleHeight = screenshotTitleEdit.getHeight();
        titleWidth = screenshotTitleEdit.getWidth();
        tableHeight = screenshotTable.getHeight();
        tableWidth = screenshotTable.getWidth();
        // The table is view1 and the title is view2, so the title ends up above the table.
        Bitmap screenshotBitmap = combineViewsBitmap(screenshotTable, screenshotTitleEdit, tableWidth, tableHeight, titleWidth,titleHeight);
        Uri uri = IceInfoHelper.saveScreenshot(screenshotBitmap, getApplicationContext());
        // A null Uri ends the handler with no message to the user.
        if (uri != null) {
            IceInfoHelper.shareImage(uri,PinHelpActivity.this);
        }
    }

    /**
     * Returns true when every listed permission is granted. Below Android 6.0 (API 23) permissions
     * are granted at install, so it returns true at once. It also returns true for a null context
     * or a null array, and for an empty list, since the loop then finds nothing denied.
     */
    private static boolean hasAllPermissions(@Nullable Context context, @Nullable String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        if (context == null || permissions == null) return true;
        for (String perm : permissions) {
            // Stops at the first permission not granted; for example, with one granted and one
            // denied it returns false.
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the current slot from preferences into the screen: background colour, the N/30
     * header, title, cells and the two switches. It reads Pin_indexKey itself, so callers update
     * that key first, as btn_next and btn_prev do.
     */
    private void refreshPinScreen() {
        // The dark-mode setting defaults to true. When it is on, the colour follows the system
        // night mode; when it is off, the light colour is used.
        if (prefs.getBoolean("DarkMode_enabledKey", true)) {
            // Masking uiMode keeps only the night bits, so the three cases cover every value the
            // mask can produce.
            switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    mainScroll.setBackgroundColor(getColor(R.color.colorBackgroundLight));
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    mainScroll.setBackgroundColor(getColor(R.color.colorBackgroundDarkMode));
                    break;
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    mainScroll.setBackgroundColor(getColor(R.color.colorBackgroundLight));
                    break;
            }
        } else mainScroll.setBackgroundColor(getColor(R.color.colorBackgroundLight));

        // A missing key yields 0, which lies outside the 1 to 30 range the navigation buttons
        // produce.
        currentPinIndex = prefs.getInt("Pin_indexKey", 0);
        // For example, slot 7 shows as 7/30.
        pinNumberText.setText(currentPinIndex + "/" + String.valueOf(30));
        notifTitleEdit.setText(prefs.getString("Pin_title_" + String.valueOf(currentPinIndex), ""));
        // Needs Pin_code_N to hold at least 48 characters, as described at loadPinCode.
        loadPinCode(currentPinIndex);
        // A slot with no stored flag shows the switch on. Once onCreate has installed the
        // notifSwitch listener, setChecked fires it whenever the state changes. Showing a slot can
        // therefore also write Pin_code_show_N and Pin_notif_indexKey and update the notification.
        if (prefs.getBoolean("Pin_code_show_" + String.valueOf(currentPinIndex), true)) {
            notifSwitch.setChecked(true);
        } else {
            notifSwitch.setChecked(false);
        }

        // The switch shows on only when Enable_hardcopyKey (default true) is set and, from Android
        // 6.0, WRITE_EXTERNAL_STORAGE is granted. The hardcopySwitch listener ignores these
        // programmatic changes, so nothing is written back.
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasAllPermissions(PinHelpActivity.this, permissions) & prefs.getBoolean("Enable_hardcopyKey", true)) {
                hardcopySwitch.setChecked(true);
            } else hardcopySwitch.setChecked(false);
        } else {
            // Before Android 6.0 the permission comes with installation, so only the setting
            // decides.
            if (prefs.getBoolean("Enable_hardcopyKey", true)) {
                hardcopySwitch.setChecked(true);
            } else hardcopySwitch.setChecked(false);
        }
    }

    /**
     * Shows slot index's stored string in the 48 cells: character k goes to cell k+1, and replace
     * turns a stored space into an empty cell. Only the first 48 characters are read, so the
     * leftover spaces pin_save appends are ignored. The string must be at least 48 long; a shorter
     * one, including the empty default for a missing key, makes substring throw
     * StringIndexOutOfBoundsException. Example: "7A " followed by 45 more characters puts 7 and A
     * in cells 1 and 2 and leaves cell 3 empty.
     */
    private void loadPinCode(int index) {
        pinDigit1.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(0, 1).replace(" ", ""));
        pinDigit2.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(1, 2).replace(" ", ""));
        pinDigit3.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(2, 3).replace(" ", ""));
        pinDigit4.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(3, 4).replace(" ", ""));
        pinDigit5.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(4, 5).replace(" ", ""));
        pinDigit6.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(5, 6).replace(" ", ""));
        pinDigit7.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(6, 7).replace(" ", ""));
        pinDigit8.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(7, 8).replace(" ", ""));
        pinDigit9.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(8, 9).replace(" ", ""));
        pinDigit10.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(9, 10).replace(" ", ""));
        pinDigit11.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(10, 11).replace(" ", ""));
        pinDigit12.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(11, 12).replace(" ", ""));
        // From here the cells are the B-prefixed views, string positions 12 to 23.
        pinDigit13.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(12, 13).replace(" ", ""));
        pinDigit14.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(13, 14).replace(" ", ""));
        pinDigit15.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(14, 15).replace(" ", ""));
        pinDigit16.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(15, 16).replace(" ", ""));
        pinDigit17.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(16, 17).replace(" ", ""));
        pinDigit18.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(17, 18).replace(" ", ""));
        pinDigit19.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(18, 19).replace(" ", ""));
        pinDigit20.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(19, 20).replace(" ", ""));
        pinDigit21.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(20, 21).replace(" ", ""));
        pinDigit22.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(21, 22).replace(" ", ""));
        pinDigit23.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(22, 23).replace(" ", ""));
        pinDigit24.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(23, 24).replace(" ", ""));
        // Cells 25 to 36 are the C-prefixed views, string positions 24 to 35.
        pinDigit25.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(24, 25).replace(" ", ""));
        pinDigit26.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(25, 26).replace(" ", ""));
        pinDigit27.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(26, 27).replace(" ", ""));
        pinDigit28.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(27, 28).replace(" ", ""));
        pinDigit29.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(28, 29).replace(" ", ""));
        pinDigit30.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(29, 30).replace(" ", ""));
        pinDigit31.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(30, 31).replace(" ", ""));
        pinDigit32.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(31, 32).replace(" ", ""));
        pinDigit33.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(32, 33).replace(" ", ""));
        pinDigit34.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(33, 34).replace(" ", ""));
        pinDigit35.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(34, 35).replace(" ", ""));
        pinDigit36.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(35, 36).replace(" ", ""));
        // Cells 37 to 48 are the D-prefixed views, string positions 36 to 47.
        pinDigit37.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(36, 37).replace(" ", ""));
        pinDigit38.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(37, 38).replace(" ", ""));
        pinDigit39.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(38, 39).replace(" ", ""));
        pinDigit40.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(39, 40).replace(" ", ""));
        pinDigit41.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(40, 41).replace(" ", ""));
        pinDigit42.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(41, 42).replace(" ", ""));
        pinDigit43.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(42, 43).replace(" ", ""));
        pinDigit44.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(43, 44).replace(" ", ""));
        pinDigit45.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(44, 45).replace(" ", ""));
        pinDigit46.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(45, 46).replace(" ", ""));
        pinDigit47.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(46, 47).replace(" ", ""));
        // Position 47 is the last one read; any later characters of the string have no cell.
        pinDigit48.setText(prefs.getString("Pin_code_" + String.valueOf(index), "").substring(47, 48).replace(" ", ""));
    }

    /**
     * Clears all 48 touched flags and gives every cell the plain round_corner background, removing
     * tap highlights without touching cell texts. It runs when the slot changes, when password
     * mode is entered or left, on pause, resume and stop, and after a delete. It also runs before
     * a hard copy, so the saved image shows no highlights.
     */
    private void resetPinCells() {
        // The chained assignment boxes false once and gives every flag the same Boolean value.
        pinDigitTouched1 = pinDigitTouched2 = pinDigitTouched3 = pinDigitTouched4
                = pinDigitTouched5 = pinDigitTouched6 = pinDigitTouched7 = pinDigitTouched8
                = pinDigitTouched9 = pinDigitTouched10 = pinDigitTouched11 = pinDigitTouched12
                = pinDigitTouched13 = pinDigitTouched14 = pinDigitTouched15 = pinDigitTouched16
                = pinDigitTouched17 = pinDigitTouched18 = pinDigitTouched19 = pinDigitTouched20
                = pinDigitTouched21 = pinDigitTouched22 = pinDigitTouched23 = pinDigitTouched24
                = pinDigitTouched25 = pinDigitTouched26 = pinDigitTouched27 = pinDigitTouched28
                = pinDigitTouched29 = pinDigitTouched30 = pinDigitTouched31 = pinDigitTouched32
                = pinDigitTouched33 = pinDigitTouched34 = pinDigitTouched35 = pinDigitTouched36
                = pinDigitTouched37 = pinDigitTouched38 = pinDigitTouched39 = pinDigitTouched40
                = pinDigitTouched41 = pinDigitTouched42 = pinDigitTouched43 = pinDigitTouched44
                = pinDigitTouched45 = pinDigitTouched46 = pinDigitTouched47 = pinDigitTouched48 = false;
        // Each call loads a new drawable for its cell.
        pinDigit1.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit2.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit3.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit4.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit5.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit6.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit7.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit8.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit9.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit10.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit11.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit12.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit13.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit14.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit15.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit16.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit17.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit18.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit19.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit20.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit21.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit22.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit23.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit24.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit25.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit26.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit27.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit28.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit29.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit30.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit31.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit32.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit33.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit34.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit35.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit36.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit37.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit38.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit39.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit40.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit41.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit42.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit43.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit44.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit45.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit46.setBackground(getDrawable(R.drawable.round_corner));
        pinDigit47.setBackground(getDrawable(R.drawable.round_corner));
        // Same resource as the other cells, loaded through Resources.getDrawable.
        pinDigit48.setBackground(getResources().getDrawable(R.drawable.round_corner));
    }

    /**
     * Turns the soft keyboard and the blinking cursor on or off for all 48 cells, so in password
     * mode a tap marks a cell without raising the keyboard. btn_ShowPW passes false on entering
     * password mode and true on leaving it, and deleteCurrentPin passes true.
     */
    private void setKeyboardInputEnabled(boolean enabled) {
        // From Android 5.0 (API 21) setShowSoftInputOnFocus and setCursorVisible are applied
        // together to every cell.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pinDigit1.setShowSoftInputOnFocus(enabled);
            pinDigit2.setShowSoftInputOnFocus(enabled);
            pinDigit3.setShowSoftInputOnFocus(enabled);
            pinDigit4.setShowSoftInputOnFocus(enabled);
            pinDigit5.setShowSoftInputOnFocus(enabled);
            pinDigit6.setShowSoftInputOnFocus(enabled);
            pinDigit7.setShowSoftInputOnFocus(enabled);
            pinDigit8.setShowSoftInputOnFocus(enabled);
            pinDigit9.setShowSoftInputOnFocus(enabled);
            pinDigit10.setShowSoftInputOnFocus(enabled);
            pinDigit11.setShowSoftInputOnFocus(enabled);
            pinDigit12.setShowSoftInputOnFocus(enabled);
            pinDigit13.setShowSoftInputOnFocus(enabled);
            pinDigit14.setShowSoftInputOnFocus(enabled);
            pinDigit15.setShowSoftInputOnFocus(enabled);
            pinDigit16.setShowSoftInputOnFocus(enabled);
            pinDigit17.setShowSoftInputOnFocus(enabled);
            pinDigit18.setShowSoftInputOnFocus(enabled);
            pinDigit19.setShowSoftInputOnFocus(enabled);
            pinDigit20.setShowSoftInputOnFocus(enabled);
            pinDigit21.setShowSoftInputOnFocus(enabled);
            pinDigit22.setShowSoftInputOnFocus(enabled);
            pinDigit23.setShowSoftInputOnFocus(enabled);
            pinDigit24.setShowSoftInputOnFocus(enabled);
            pinDigit25.setShowSoftInputOnFocus(enabled);
            pinDigit26.setShowSoftInputOnFocus(enabled);
            pinDigit27.setShowSoftInputOnFocus(enabled);
            pinDigit28.setShowSoftInputOnFocus(enabled);
            pinDigit29.setShowSoftInputOnFocus(enabled);
            pinDigit30.setShowSoftInputOnFocus(enabled);
            pinDigit31.setShowSoftInputOnFocus(enabled);
            pinDigit32.setShowSoftInputOnFocus(enabled);
            pinDigit33.setShowSoftInputOnFocus(enabled);
            pinDigit34.setShowSoftInputOnFocus(enabled);
            pinDigit35.setShowSoftInputOnFocus(enabled);
            pinDigit36.setShowSoftInputOnFocus(enabled);
            pinDigit37.setShowSoftInputOnFocus(enabled);
            pinDigit38.setShowSoftInputOnFocus(enabled);
            pinDigit39.setShowSoftInputOnFocus(enabled);
            pinDigit40.setShowSoftInputOnFocus(enabled);
            pinDigit41.setShowSoftInputOnFocus(enabled);
            pinDigit42.setShowSoftInputOnFocus(enabled);
            pinDigit43.setShowSoftInputOnFocus(enabled);
            pinDigit44.setShowSoftInputOnFocus(enabled);
            pinDigit45.setShowSoftInputOnFocus(enabled);
            pinDigit46.setShowSoftInputOnFocus(enabled);
            pinDigit47.setShowSoftInputOnFocus(enabled);
            pinDigit48.setShowSoftInputOnFocus(enabled);

            // The cursor is hidden along with the keyboard, so a focused cell shows no caret while
            // password mode is on.
            pinDigit1.setCursorVisible(enabled);
            pinDigit2.setCursorVisible(enabled);
            pinDigit3.setCursorVisible(enabled);
            pinDigit4.setCursorVisible(enabled);
            pinDigit5.setCursorVisible(enabled);
            pinDigit6.setCursorVisible(enabled);
            pinDigit7.setCursorVisible(enabled);
            pinDigit8.setCursorVisible(enabled);
            pinDigit9.setCursorVisible(enabled);
            pinDigit10.setCursorVisible(enabled);
            pinDigit11.setCursorVisible(enabled);
            pinDigit12.setCursorVisible(enabled);
            pinDigit13.setCursorVisible(enabled);
            pinDigit14.setCursorVisible(enabled);
            pinDigit15.setCursorVisible(enabled);
            pinDigit16.setCursorVisible(enabled);
            pinDigit17.setCursorVisible(enabled);
            pinDigit18.setCursorVisible(enabled);
            pinDigit19.setCursorVisible(enabled);
            pinDigit20.setCursorVisible(enabled);
            pinDigit21.setCursorVisible(enabled);
            pinDigit22.setCursorVisible(enabled);
            pinDigit23.setCursorVisible(enabled);
            pinDigit24.setCursorVisible(enabled);
            pinDigit25.setCursorVisible(enabled);
            pinDigit26.setCursorVisible(enabled);
            pinDigit27.setCursorVisible(enabled);
            pinDigit28.setCursorVisible(enabled);
            pinDigit29.setCursorVisible(enabled);
            pinDigit30.setCursorVisible(enabled);
            pinDigit31.setCursorVisible(enabled);
            pinDigit32.setCursorVisible(enabled);
            pinDigit33.setCursorVisible(enabled);
            pinDigit34.setCursorVisible(enabled);
            pinDigit35.setCursorVisible(enabled);
            pinDigit36.setCursorVisible(enabled);
            pinDigit37.setCursorVisible(enabled);
            pinDigit38.setCursorVisible(enabled);
            pinDigit39.setCursorVisible(enabled);
            pinDigit40.setCursorVisible(enabled);
            pinDigit41.setCursorVisible(enabled);
            pinDigit42.setCursorVisible(enabled);
            pinDigit43.setCursorVisible(enabled);
            pinDigit44.setCursorVisible(enabled);
            pinDigit45.setCursorVisible(enabled);
            pinDigit46.setCursorVisible(enabled);
            pinDigit47.setCursorVisible(enabled);
            pinDigit48.setCursorVisible(enabled);
        } else {
            pinDigit1.setShowSoftInputOnFocus(!enabled);
            pinDigit2.setShowSoftInputOnFocus(!enabled);
            pinDigit3.setShowSoftInputOnFocus(!enabled);
            pinDigit4.setShowSoftInputOnFocus(!enabled);
            pinDigit5.setShowSoftInputOnFocus(!enabled);
            pinDigit6.setShowSoftInputOnFocus(!enabled);
            pinDigit7.setShowSoftInputOnFocus(!enabled);
            pinDigit8.setShowSoftInputOnFocus(!enabled);
            pinDigit9.setShowSoftInputOnFocus(!enabled);
            pinDigit10.setShowSoftInputOnFocus(!enabled);
            pinDigit11.setShowSoftInputOnFocus(!enabled);
            pinDigit12.setShowSoftInputOnFocus(!enabled);
            pinDigit13.setShowSoftInputOnFocus(!enabled);
            pinDigit14.setShowSoftInputOnFocus(!enabled);
            pinDigit15.setShowSoftInputOnFocus(!enabled);
            pinDigit16.setShowSoftInputOnFocus(!enabled);
            pinDigit17.setShowSoftInputOnFocus(!enabled);
            pinDigit18.setShowSoftInputOnFocus(!enabled);
            pinDigit19.setShowSoftInputOnFocus(!enabled);
            pinDigit20.setShowSoftInputOnFocus(!enabled);
            pinDigit21.setShowSoftInputOnFocus(!enabled);
            pinDigit22.setShowSoftInputOnFocus(!enabled);
            pinDigit23.setShowSoftInputOnFocus(!enabled);
            pinDigit24.setShowSoftInputOnFocus(!enabled);
            pinDigit25.setShowSoftInputOnFocus(!enabled);
            pinDigit26.setShowSoftInputOnFocus(!enabled);
            pinDigit27.setShowSoftInputOnFocus(!enabled);
            pinDigit28.setShowSoftInputOnFocus(!enabled);
            pinDigit29.setShowSoftInputOnFocus(!enabled);
            pinDigit30.setShowSoftInputOnFocus(!enabled);
            pinDigit31.setShowSoftInputOnFocus(!enabled);
            pinDigit32.setShowSoftInputOnFocus(!enabled);
            pinDigit33.setShowSoftInputOnFocus(!enabled);
            pinDigit34.setShowSoftInputOnFocus(!enabled);
            pinDigit35.setShowSoftInputOnFocus(!enabled);
            pinDigit36.setShowSoftInputOnFocus(!enabled);
            pinDigit37.setShowSoftInputOnFocus(!enabled);
            pinDigit38.setShowSoftInputOnFocus(!enabled);
            pinDigit39.setShowSoftInputOnFocus(!enabled);
            pinDigit40.setShowSoftInputOnFocus(!enabled);
            pinDigit41.setShowSoftInputOnFocus(!enabled);
            pinDigit42.setShowSoftInputOnFocus(!enabled);
            pinDigit43.setShowSoftInputOnFocus(!enabled);
            pinDigit44.setShowSoftInputOnFocus(!enabled);
            pinDigit45.setShowSoftInputOnFocus(!enabled);
            pinDigit46.setShowSoftInputOnFocus(!enabled);
            pinDigit47.setShowSoftInputOnFocus(!enabled);
            pinDigit48.setShowSoftInputOnFocus(!enabled);
        }
    }

    /**
     * Saves the current slot's title-plus-table image as a PNG named by its two-digit slot number,
     * overwriting any earlier copy. From Android 11 (API 30) it goes to the app's own Documents
     * directory as Pin_help_NN.png; before that it goes to ICE_info_plus/PinHelp/NN.png under the
     * external storage root. A success toast appears two seconds later. On failure the exception
     * is printed and no toast appears.
     */
    private void saveHardcopyImage() {
        // Returns without writing or showing anything when
        // IceInfoHelper.isExternalStorageWritable() is false.
        if (!IceInfoHelper.isExternalStorageWritable()) return;
        screenshotTitleEdit = findViewById(R.id.notif_title_edit);
        screenshotTable = findViewById(R.id.table);

        int titleHeight, titleWidth, tableHeight, tableWidth;
        titleHeight = screenshotTitleEdit.getHeight();
        titleWidth = screenshotTitleEdit.getWidth();
        tableHeight = screenshotTable.getHeight();
        tableWidth = screenshotTable.getWidth();
        // Same composition as screenShot, so the file shows the title above the table.
        Bitmap outputBitmap = combineViewsBitmap(screenshotTable, screenshotTitleEdit, tableWidth, tableHeight,titleWidth,titleHeight);
        // Read from preferences rather than from currentPinIndex; both hold the same slot after
        // btn_next, btn_prev or refreshPinScreen.
        int pinIndexforFile  = prefs.getInt("Pin_indexKey", 0);
        String pinIndexString;
        // Pads one-digit numbers so the names sort in slot order: 7 gives 07, and 12 stays 12.
        if (pinIndexforFile < 10) {
            pinIndexString = "0" + String.valueOf(pinIndexforFile);
        } else {
            pinIndexString = String.valueOf(pinIndexforFile);
        }
        // Path relative to the external storage root, used only by the pre-Android 11 branch; the
        // Android 11 branch builds its own name.
        String fileName = "//ICE_info_plus/PinHelp/" + pinIndexString + ".png";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // App-specific external directory. Files there need no storage permission and are
            // removed when the app is uninstalled.
            File path = this.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            // Example: slot 7 is written as Pin_help_07.png in that directory.
            File file = new File(path, "Pin_help_" + pinIndexString + ".png");
            try {
                // Deleting first means the new image replaces the slot's earlier hard copy under
                // the same name.
                if (file.exists()) file.delete();
                // Any IOException here or during the write below goes to the catch, which prints
                // it and skips the toast.
                FileOutputStream out = new FileOutputStream(file);
                // Encoded as PNG, as the file name says; PNG ignores the quality.
                outputBitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
                out.flush();
                out.close();
                // The toast is posted with a 2000 ms delay on this thread's Looper. The Runnable
                // reads path, an effectively final local, when it runs.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the saved-confirmation text with the directory, not the file name,
                        // on a second line.
                        Toast.makeText(PinHelpActivity.this.getApplicationContext(), resources.getString(R.string.Save_ok_mem) +  "\n" + String.valueOf(path), Toast.LENGTH_SHORT).show();
                    }
                }, 2000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // mkdirs creates both directory levels when they are missing. If it cannot, opening
            // the file below fails and the catch handles it.
            File path = new File(Environment.getExternalStorageDirectory(), "ICE_info_plus/PinHelp");
            if (!path.exists()) path.mkdirs();
            // The file goes into the PinHelp directory prepared above, as NN.png.
            File file = new File(Environment.getExternalStorageDirectory(), fileName);
            try {
                if (file.exists()) file.delete();
                FileOutputStream out = new FileOutputStream(file);
                // Same PNG encoding as the Android 11 branch.
                outputBitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
                out.flush();
                out.close();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // On this branch the toast names the relative directory rather than a full
                        // path.
                        Toast.makeText(PinHelpActivity.this.getApplicationContext(), resources.getString(R.string.Save_ok_mem) + "\nICE_info_plus/PinHelp", Toast.LENGTH_SHORT).show();
                    }
                }, 2000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ____________________ buttons

    public void btn_next(View v) {
        // Next-slot handler: moves forward one slot and wraps past 30, so 30 becomes 31 and then
        // 1. Starting from 0 it goes to 1.
        if (++currentPinIndex > 30) currentPinIndex = 1;
        // Stored before refreshPinScreen runs, because that method reads the slot from this key.
        prefsEditor.putInt("Pin_indexKey", currentPinIndex);
        prefsEditor.apply();
        // Clears the highlights and touched flags of the slot being left.
        resetPinCells();
        // Leaves password mode and discards the collected sequence, the same steps onPause and
        // onStop take.
        passwordVisible = false;
        showPasswordButton.setBackground(ContextCompat.getDrawable(appContext, R.drawable.button_own_enter));
        passwordText.setVisibility(View.GONE);
        typedPassword = "";
        // Overwrites the cells and title with the new slot's stored values, so unsaved edits to
        // the old slot are lost.
        refreshPinScreen();
    }

    public void btn_prev(View v) {
        // Moves back one slot with wrap-around: 1 becomes 0 and then 30, and a start at 0 gives -1
        // and also lands on 30.
        if (--currentPinIndex <= 0) currentPinIndex = 30;
        prefsEditor.putInt("Pin_indexKey", currentPinIndex);
        prefsEditor.apply();
        resetPinCells();
        passwordVisible = false;
        showPasswordButton.setBackground(ContextCompat.getDrawable(appContext, R.drawable.button_own_enter));
        passwordText.setVisibility(View.GONE);
        typedPassword = "";
        refreshPinScreen();
    }

    /**
     * Toggles password mode. Both directions clear the sequence, the highlights and passwordText.
     * Entering turns the cells' keyboard and cursor off; leaving turns them back on.
     */
    public void btn_ShowPW(View v) {
        if (passwordVisible) {
            passwordVisible = false;
            showPasswordButton.setBackground(ContextCompat.getDrawable(appContext, R.drawable.button_own_enter));
            passwordText.setVisibility(View.GONE);
            typedPassword = "";
            resetPinCells();
            // Leaving restores normal editing of the cells.
            setKeyboardInputEnabled(true);
        } else {
            // Entering starts a fresh sequence, so characters from an earlier password-mode
            // session are not carried over.
            passwordVisible = true;
            showPasswordButton.setBackground(ContextCompat.getDrawable(appContext, R.drawable.button_own_green_enter));
            passwordText.setVisibility(View.VISIBLE);
            typedPassword = "";
            resetPinCells();
            // With the keyboard off, taps only mark cells and collect their characters.
            setKeyboardInputEnabled(false);
        }
        // Runs for both branches, so the shown sequence is empty right after any toggle.
        passwordText.setText("");
    }

    /**
     * Shows the screen's help text in a dialog. The OK listener is empty; pressing the button
     * dismisses the dialog on its own.
     */
    public void info(View view) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(resources.getString(R.string.Pin_info));
        builder.setMessage(resources.getString(R.string.Pin_info_txt));
        builder.setPositiveButton(resources.getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }

    /**
     * Save handler: writes the title, the 48 cells and the exists and show flags for the current
     * slot, then updates the notification, writes a hard copy if enabled, and decrements the ad
     * counter. The title is saved even when every cell is empty.
     */
    public void pin_save(View view) {
        // The title is committed with its own apply before the cells are read.
        prefsEditor.putString("Pin_title_" + String.valueOf(currentPinIndex), notifTitleEdit.getText().toString());
        prefsEditor.apply();

        // The buffer starts as 48 spaces, and each cell's text is inserted at the next position, so
        // the spaces slide right behind what is inserted. With at most one character per cell, the
        // stored string is the 48 cell positions followed by the leftover spaces. An empty cell
        // inserts nothing, so the space already at that position stays and the cell is stored as
        // ' ', which loadPinCode shows as an empty cell. Example: 45 filled cells and 3 empty ones
        // give 45 + 48 = 93 characters, and the first 48 of them are the grid in cell order.
        String cellLetters = new String(new char[48]).replace('\0', ' ');
        StringBuilder cellLetters2 = new StringBuilder(cellLetters);
        // Next insertion position; it reaches 48 after the last cell.
        int index = 0;
        // Positions follow the field numbers, pinDigit1 at index 0 up to pinDigit48 at index 47,
        // which is the order loadPinCode reads back. The layout keeps each cell to one character.
        cellLetters2.insert(index++, pinDigit1.getText().toString());
        cellLetters2.insert(index++, pinDigit2.getText().toString());
        cellLetters2.insert(index++, pinDigit3.getText().toString());
        cellLetters2.insert(index++, pinDigit4.getText().toString());
        cellLetters2.insert(index++, pinDigit5.getText().toString());
        cellLetters2.insert(index++, pinDigit6.getText().toString());
        cellLetters2.insert(index++, pinDigit7.getText().toString());
        cellLetters2.insert(index++, pinDigit8.getText().toString());
        cellLetters2.insert(index++, pinDigit9.getText().toString());
        cellLetters2.insert(index++, pinDigit10.getText().toString());
        cellLetters2.insert(index++, pinDigit11.getText().toString());
        cellLetters2.insert(index++, pinDigit12.getText().toString());
        cellLetters2.insert(index++, pinDigit13.getText().toString());
        cellLetters2.insert(index++, pinDigit14.getText().toString());
        cellLetters2.insert(index++, pinDigit15.getText().toString());
        cellLetters2.insert(index++, pinDigit16.getText().toString());
        cellLetters2.insert(index++, pinDigit17.getText().toString());
        cellLetters2.insert(index++, pinDigit18.getText().toString());
        cellLetters2.insert(index++, pinDigit19.getText().toString());
        cellLetters2.insert(index++, pinDigit20.getText().toString());
        cellLetters2.insert(index++, pinDigit21.getText().toString());
        cellLetters2.insert(index++, pinDigit22.getText().toString());
        cellLetters2.insert(index++, pinDigit23.getText().toString());
        cellLetters2.insert(index++, pinDigit24.getText().toString());
        cellLetters2.insert(index++, pinDigit25.getText().toString());
        cellLetters2.insert(index++, pinDigit26.getText().toString());
        cellLetters2.insert(index++, pinDigit27.getText().toString());
        cellLetters2.insert(index++, pinDigit28.getText().toString());
        cellLetters2.insert(index++, pinDigit29.getText().toString());
        cellLetters2.insert(index++, pinDigit30.getText().toString());
        cellLetters2.insert(index++, pinDigit31.getText().toString());
        cellLetters2.insert(index++, pinDigit32.getText().toString());
        cellLetters2.insert(index++, pinDigit33.getText().toString());
        cellLetters2.insert(index++, pinDigit34.getText().toString());
        cellLetters2.insert(index++, pinDigit35.getText().toString());
        cellLetters2.insert(index++, pinDigit36.getText().toString());
        cellLetters2.insert(index++, pinDigit37.getText().toString());
        cellLetters2.insert(index++, pinDigit38.getText().toString());
        cellLetters2.insert(index++, pinDigit39.getText().toString());
        cellLetters2.insert(index++, pinDigit40.getText().toString());
        cellLetters2.insert(index++, pinDigit41.getText().toString());
        cellLetters2.insert(index++, pinDigit42.getText().toString());
        cellLetters2.insert(index++, pinDigit43.getText().toString());
        cellLetters2.insert(index++, pinDigit44.getText().toString());
        cellLetters2.insert(index++, pinDigit45.getText().toString());
        cellLetters2.insert(index++, pinDigit46.getText().toString());
        cellLetters2.insert(index++, pinDigit47.getText().toString());
        cellLetters2.insert(index++, pinDigit48.getText().toString());

        // The whole buffer is stored, leftover spaces included; loadPinCode reads back only its
        // first 48 characters.
        prefsEditor.putString("Pin_code_" + String.valueOf(currentPinIndex), cellLetters2.toString());
        // Only the first cell decides whether the slot counts as existing: if it is empty or a
        // single ?, the slot is marked absent, whatever the other 47 cells hold. For example, cell
        // 1 empty and cells 2–48 filled stores the code but sets both exists and show to false.
        if (pinDigit1.getText().toString().equals("") || pinDigit1.getText().toString().equals("" + "?")) {
            prefsEditor.putBoolean("Pin_code_exists_" + String.valueOf(currentPinIndex), false);
            prefsEditor.putBoolean("Pin_code_show_" + String.valueOf(currentPinIndex), false);
        } else {
            // A filled first cell marks the slot as existing.
            prefsEditor.putBoolean("Pin_code_exists_" + String.valueOf(currentPinIndex), true);
            // With the switch off nothing is written here, so Pin_code_show_N keeps its stored
            // value. That value is false whenever the switch is off, since the switch only shows
            // off for a stored false, and turning it off writes false.
            if (notifSwitch.isChecked()) prefsEditor.putBoolean("Pin_code_show_" + String.valueOf(currentPinIndex), true);
        }
        // One apply commits the code and both flags together.
        prefsEditor.apply();
        // The toast confirms the preference write; the hard copy below reports on its own.
        Toast.makeText(getApplicationContext(), resources.getString(R.string.Save_ok), Toast.LENGTH_SHORT).show();
        // Runs after apply, whose in-memory update makes the new values visible at once to readers
        // of the same preferences in this process.
        Noti.updateNotification(getApplicationContext());

        // Same permission test as refreshPinScreen. The && skips it entirely when hard copies are
        // off.
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (prefs.getBoolean("Enable_hardcopyKey", true) && hasAllPermissions(PinHelpActivity.this, permissions)) {
            // Clears tap highlights first, so the image shows plain cells.
            resetPinCells();
            saveHardcopyImage();
        }
        prefs.getBoolean("Feedback_donatedKey", true);
        // Each save lowers Ads_counterKey by one, as each onResume does; this class takes no
        // decision on its value.
        int countAds = prefs.getInt("Ads_counterKey", 0);
        countAds--;
        prefsEditor.putInt("Ads_counterKey", countAds);
        prefsEditor.apply();
    }

    /**
     * Delete handler: asks for confirmation and calls deleteCurrentPin only on OK. Cancel closes
     * the dialog and changes nothing.
     */
    public void pin_delete(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Resources rs = getResources();
        builder.setMessage(rs.getString(R.string.Delete_pin));
        builder.setPositiveButton(rs.getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Uses currentPinIndex as it is when OK is pressed, then confirms with a long
                // toast.
                deleteCurrentPin();
                Toast.makeText(getApplicationContext(), rs.getString(R.string.Delete_ok), Toast.LENGTH_LONG).show();
            }
        });

        // Cancel only closes the dialog; no preference or view is touched.
        builder.setNegativeButton(rs.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Fill handlers: each sets fillMode and then fills the empty cells. pin_fill_1 uses digits
     * only.
     */
    public void pin_fill_1(View view) {
        fillMode = 1;
        fillBlankPinCells();
    }

    /**
     * pin_fill_2 uses the mixed set of digits, capitals, symbols and lowercase letters.
     */
    public void pin_fill_2(View view) {
        fillMode = 2;
        fillBlankPinCells();
    }

    /**
     * Gives every empty cell one random character from generateRandomChar and leaves filled cells
     * as they are, so a second run changes nothing. A cell holding only a space counts as filled.
     * Nothing is saved; pin_save must follow for the result to persist.
     */
    public void fillBlankPinCells() {
        // Cells are filled in field order, 1 to 48, each with an independent draw.
        if (pinDigit1.getText().toString().equals("")) pinDigit1.setText(generateRandomChar());
        if (pinDigit2.getText().toString().equals("")) pinDigit2.setText(generateRandomChar());
        if (pinDigit3.getText().toString().equals("")) pinDigit3.setText(generateRandomChar());
        if (pinDigit4.getText().toString().equals("")) pinDigit4.setText(generateRandomChar());
        if (pinDigit5.getText().toString().equals("")) pinDigit5.setText(generateRandomChar());
        if (pinDigit6.getText().toString().equals("")) pinDigit6.setText(generateRandomChar());
        if (pinDigit7.getText().toString().equals("")) pinDigit7.setText(generateRandomChar());
        if (pinDigit8.getText().toString().equals("")) pinDigit8.setText(generateRandomChar());
        if (pinDigit9.getText().toString().equals("")) pinDigit9.setText(generateRandomChar());
        if (pinDigit10.getText().toString().equals("")) pinDigit10.setText(generateRandomChar());
        if (pinDigit11.getText().toString().equals("")) pinDigit11.setText(generateRandomChar());
        if (pinDigit12.getText().toString().equals("")) pinDigit12.setText(generateRandomChar());
        if (pinDigit13.getText().toString().equals("")) pinDigit13.setText(generateRandomChar());
        if (pinDigit14.getText().toString().equals("")) pinDigit14.setText(generateRandomChar());
        if (pinDigit15.getText().toString().equals("")) pinDigit15.setText(generateRandomChar());
        if (pinDigit16.getText().toString().equals("")) pinDigit16.setText(generateRandomChar());
        if (pinDigit17.getText().toString().equals("")) pinDigit17.setText(generateRandomChar());
        if (pinDigit18.getText().toString().equals("")) pinDigit18.setText(generateRandomChar());
        if (pinDigit19.getText().toString().equals("")) pinDigit19.setText(generateRandomChar());
        if (pinDigit20.getText().toString().equals("")) pinDigit20.setText(generateRandomChar());
        if (pinDigit21.getText().toString().equals("")) pinDigit21.setText(generateRandomChar());
        if (pinDigit22.getText().toString().equals("")) pinDigit22.setText(generateRandomChar());
        if (pinDigit23.getText().toString().equals("")) pinDigit23.setText(generateRandomChar());
        if (pinDigit24.getText().toString().equals("")) pinDigit24.setText(generateRandomChar());
        if (pinDigit25.getText().toString().equals("")) pinDigit25.setText(generateRandomChar());
        if (pinDigit26.getText().toString().equals("")) pinDigit26.setText(generateRandomChar());
        if (pinDigit27.getText().toString().equals("")) pinDigit27.setText(generateRandomChar());
        if (pinDigit28.getText().toString().equals("")) pinDigit28.setText(generateRandomChar());
        if (pinDigit29.getText().toString().equals("")) pinDigit29.setText(generateRandomChar());
        if (pinDigit30.getText().toString().equals("")) pinDigit30.setText(generateRandomChar());
        if (pinDigit31.getText().toString().equals("")) pinDigit31.setText(generateRandomChar());
        if (pinDigit32.getText().toString().equals("")) pinDigit32.setText(generateRandomChar());
        if (pinDigit33.getText().toString().equals("")) pinDigit33.setText(generateRandomChar());
        if (pinDigit34.getText().toString().equals("")) pinDigit34.setText(generateRandomChar());
        if (pinDigit35.getText().toString().equals("")) pinDigit35.setText(generateRandomChar());
        if (pinDigit36.getText().toString().equals("")) pinDigit36.setText(generateRandomChar());
        if (pinDigit37.getText().toString().equals("")) pinDigit37.setText(generateRandomChar());
        if (pinDigit38.getText().toString().equals("")) pinDigit38.setText(generateRandomChar());
        if (pinDigit39.getText().toString().equals("")) pinDigit39.setText(generateRandomChar());
        if (pinDigit40.getText().toString().equals("")) pinDigit40.setText(generateRandomChar());
        if (pinDigit41.getText().toString().equals("")) pinDigit41.setText(generateRandomChar());
        if (pinDigit42.getText().toString().equals("")) pinDigit42.setText(generateRandomChar());
        if (pinDigit43.getText().toString().equals("")) pinDigit43.setText(generateRandomChar());
        if (pinDigit44.getText().toString().equals("")) pinDigit44.setText(generateRandomChar());
        if (pinDigit45.getText().toString().equals("")) pinDigit45.setText(generateRandomChar());
        if (pinDigit46.getText().toString().equals("")) pinDigit46.setText(generateRandomChar());
        if (pinDigit47.getText().toString().equals("")) pinDigit47.setText(generateRandomChar());
        // After the last cell every cell holds text, so pin_save will mark the slot as existing
        // unless cell 1 held a ?.
        if (pinDigit48.getText().toString().equals("")) pinDigit48.setText(generateRandomChar());
    }

//      ---------------------------------- Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu_a resource; returning true shows it.
        getMenuInflater().inflate(R.menu.menu_a, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item starts another activity on top of this one and returns true; other ids
        // go to the superclass.
        switch (item.getItemId()){
            case R.id.action_main:
                startActivity(new Intent(this, MainActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_help:
                startActivity(new Intent(this, HelpActivity.class));
                return true;
            // Both notes entries open the same activity. They differ only in the number written to
            // My_notes_numKey before the start.
            case R.id.action_my_notes_1:
                // apply updates the in-memory value before startActivity, so the number is already
                // readable when the next activity starts.
                prefsEditor.putInt("My_notes_numKey", 1);
                prefsEditor.apply();
                startActivity(new Intent(this, MyNotesActivity.class));
                return true;
            case R.id.action_my_notes_2:
                prefsEditor.putInt("My_notes_numKey", 2);
                prefsEditor.apply();
                startActivity(new Intent(this,MyNotesActivity.class));
                return true;
            case R.id.action_feedback:
                startActivity(new Intent(this, FeedbackActivity.class));
                return true;
        }
        // Returns whatever the superclass decides for ids not listed above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Banner view, assigned in onCreate; onDestroy, onPause, onResume, onStart and onStop each
     * call it.
     */
    private AdView adView;
    /**
     * Releases the banner before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

    /**
     * Pauses the banner, then clears highlights and leaves password mode, so the collected
     * sequence and the marks are gone when the user returns.
     */
    @Override
    protected void onPause() {
        adView.pause();
        super.onPause();
        // Runs after super.onPause, touching only views and fields of this activity.
        resetPinCells();
        passwordVisible = false;
        showPasswordButton.setBackground(ContextCompat.getDrawable(appContext, R.drawable.button_own_enter));
        passwordText.setVisibility(View.GONE);
        typedPassword = "";
    }

    /**
     * Runs each time the screen comes to the front. It resets cell marks and password mode, clears
     * the cache, lowers the ad counter and reloads the slot from preferences, which drops unsaved
     * cell edits.
     */
    @Override
    protected void onResume() {
        adView.resume();
        super.onResume();
        resetPinCells();
        passwordVisible = false;
        showPasswordButton.setBackground(ContextCompat.getDrawable(appContext, R.drawable.button_own_enter));
        passwordText.setVisibility(View.GONE);
        typedPassword = "";
        // clear cache
        try {
            // Cache errors are printed and ignored, so they do not stop the refresh below.
            IceInfoHelper.clearCache(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // applications counters and Ads
        prefs.getBoolean("Feedback_donatedKey", true);
        // Decremented on every resume as well as on every save.
        int countAds = prefs.getInt("Ads_counterKey", 0);
        countAds--;
        prefsEditor.putInt("Ads_counterKey", countAds);
        prefsEditor.apply();
        // Reloads after the reset above. The notifSwitch listener is installed by now, so a
        // changed switch state triggers it.
        refreshPinScreen();
    }

    /**
     * Resumes the banner on start as well as in onResume.
     */
    @Override
    protected void onStart() {
        adView.resume();
        super.onStart();
    }

    /**
     * Pauses the banner and performs the same reset as onPause.
     */
    @Override
    protected void onStop() {
        adView.pause();
        super.onStop();
        resetPinCells();
        passwordVisible = false;
        showPasswordButton.setBackground(ContextCompat.getDrawable(appContext, R.drawable.button_own_enter));
        passwordText.setVisibility(View.GONE);
        typedPassword = "";
    }

    /**
     * Clears the current slot: 48 spaces as the code, an empty title and both flags false. It then
     * resets the screen state, reloads the slot and updates the notification. The delete dialog's
     * OK button calls it.
     */
    public void deleteCurrentPin() {
        // delete pin code
        String cellLetters = new String(new char[48]).replace('\0', ' ');
        // 48 spaces rather than an empty string, so loadPinCode can still read 48 positions and
        // shows every cell empty.
        prefsEditor.putString("Pin_code_" + String.valueOf(currentPinIndex), cellLetters);
        // Turns the keyboard back on, since password mode may have turned it off; password mode
        // itself is ended a few lines below.
        setKeyboardInputEnabled(true);
        prefsEditor.putString("Pin_title_" + String.valueOf(currentPinIndex), "");
        // With exists false, the notifSwitch listener no longer counts this slot as enabled and
        // does not switch its show flag back on.
        prefsEditor.putBoolean("Pin_code_exists_" + String.valueOf(currentPinIndex), false);
        prefsEditor.putBoolean("Pin_code_show_" + String.valueOf(currentPinIndex), false);
        // One apply for all four keys before refreshPinScreen reads them back.
        prefsEditor.apply();
        resetPinCells();
        passwordVisible = false;
        showPasswordButton.setBackground(ContextCompat.getDrawable(appContext, R.drawable.button_own_enter));
        passwordText.setText("");
        passwordText.setVisibility(View.GONE);
        // Shows the cleared slot. With show now false, the switch turns off, and the notifSwitch
        // listener runs if it was on.
        refreshPinScreen();
        // Updates the notification after the slot's flags have been cleared.
        Noti.updateNotification(getApplicationContext());
    }

    //              ____________ Application start

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the screen: binds preferences and views, styles the toolbar, shows the current
        // slot, and sets up or removes the banner. It then installs the 48 cell touch listeners
        // and the two switch listeners. Views must be bound before refreshPinScreen, and
        // resetPinCells must run before any listener can fire.
        super.onCreate(savedInstanceState);
        // The findViewById calls below depend on this layout being set first.
        setContentView(R.layout.activity_pin_help);

        // All slot data lives in this file under keys that end in the slot number, 1 to 30.
        prefs = getApplicationContext().getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        // The single editor reused by every write in the activity.
        prefsEditor = prefs.edit();
        appContext = getApplicationContext();
        resources = getResources();
        // Used as the toolbar's overflow icon.
        Drawable overflowIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu);

        Toolbar my_toolbar;
        my_toolbar = findViewById(R.id.pin_help_toolbar);
        my_toolbar.setTitleTextColor(getColor(R.color.colorWhite));
        // The toolbar title comes from the NotiMode_title_18 preference and is empty if that key
        // is unset.
        my_toolbar.setTitle(prefs.getString("NotiMode_title_18", ""));
        my_toolbar.setOverflowIcon(overflowIcon);
        setSupportActionBar(my_toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        my_toolbar.setNavigationIcon(R.drawable.icon_white_arrow);

        mainScroll = findViewById(R.id.main_scroll);

        // Replaced from Pin_indexKey by refreshPinScreen below.
        currentPinIndex = 1;
        // Cell k+1 is bound to the kth id in A1–A12, B1–B12, C1–C12, D1–D12. Changing this order
        // changes which stored character each cell shows.
        pinDigit1 = findViewById(R.id.A1);
        pinDigit2 = findViewById(R.id.A2);
        pinDigit3 = findViewById(R.id.A3);
        pinDigit4 = findViewById(R.id.A4);
        pinDigit5 = findViewById(R.id.A5);
        pinDigit6 = findViewById(R.id.A6);
        pinDigit7 = findViewById(R.id.A7);
        pinDigit8 = findViewById(R.id.A8);
        pinDigit9 = findViewById(R.id.A9);
        pinDigit10 = findViewById(R.id.A10);
        pinDigit11 = findViewById(R.id.A11);
        pinDigit12 = findViewById(R.id.A12);
        // Cells 13 to 24 take the B ids.
        pinDigit13 = findViewById(R.id.B1);
        pinDigit14 = findViewById(R.id.B2);
        pinDigit15 = findViewById(R.id.B3);
        pinDigit16 = findViewById(R.id.B4);
        pinDigit17 = findViewById(R.id.B5);
        pinDigit18 = findViewById(R.id.B6);
        pinDigit19 = findViewById(R.id.B7);
        pinDigit20 = findViewById(R.id.B8);
        pinDigit21 = findViewById(R.id.B9);
        pinDigit22 = findViewById(R.id.B10);
        pinDigit23 = findViewById(R.id.B11);
        pinDigit24 = findViewById(R.id.B12);
        // Cells 25 to 36 take the C ids.
        pinDigit25 = findViewById(R.id.C1);
        pinDigit26 = findViewById(R.id.C2);
        pinDigit27 = findViewById(R.id.C3);
        pinDigit28 = findViewById(R.id.C4);
        pinDigit29 = findViewById(R.id.C5);
        pinDigit30 = findViewById(R.id.C6);
        pinDigit31 = findViewById(R.id.C7);
        pinDigit32 = findViewById(R.id.C8);
        pinDigit33 = findViewById(R.id.C9);
        pinDigit34 = findViewById(R.id.C10);
        pinDigit35 = findViewById(R.id.C11);
        pinDigit36 = findViewById(R.id.C12);
        // Cells 37 to 48 take the D ids.
        pinDigit37 = findViewById(R.id.D1);
        pinDigit38 = findViewById(R.id.D2);
        pinDigit39 = findViewById(R.id.D3);
        pinDigit40 = findViewById(R.id.D4);
        pinDigit41 = findViewById(R.id.D5);
        pinDigit42 = findViewById(R.id.D6);
        pinDigit43 = findViewById(R.id.D7);
        pinDigit44 = findViewById(R.id.D8);
        pinDigit45 = findViewById(R.id.D9);
        pinDigit46 = findViewById(R.id.D10);
        pinDigit47 = findViewById(R.id.D11);
        pinDigit48 = findViewById(R.id.D12);

        pinNumberText = findViewById(R.id.pin_nr);

        // The screen starts outside password mode, matching the hidden passwordText below.
        passwordVisible = false;
        showPasswordButton = findViewById(R.id.btnShowPW);
        passwordText = findViewById(R.id.password);
        hardCopyDirText = findViewById(R.id.hardCopyDirTxt);

        notifSwitch = findViewById(R.id.notif_enable);
        hardcopySwitch = findViewById(R.id.hardcopy_enable);
        notifTitleEdit = findViewById(R.id.notif_title_edit);
        // Hidden until btn_ShowPW turns password mode on.
        passwordText.setVisibility(View.GONE);

        // From Android 5.0 passwordText does not open the keyboard on focus; on earlier versions
        // it is only made selectable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            passwordText.setShowSoftInputOnFocus(false);
        else
            passwordText.setTextIsSelectable(true);

        // Picks the directory text by the same Android 11 boundary that saveHardcopyImage uses to
        // choose where it writes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            hardCopyDirText.setText(resources.getString(R.string.Pin_hardcopy_directory_11));
        } else hardCopyDirText.setText(resources.getString(R.string.Pin_hardcopy_directory));

        // Runs before the switch listeners exist, so setting the switches here triggers neither of
        // them.
        refreshPinScreen();

        // -------------------- Google ads
        adView = findViewById(R.id.adView);
        // Banner ads load only when Feedback_donatedKey is false and Ads_start_banner_hoursKey is
        // 0; otherwise the banner is hidden and destroyed.
        if (!prefs.getBoolean("Feedback_donatedKey", false) && prefs.getInt("Ads_start_banner_hoursKey", 0)==0) {
            // The completion listener is empty; the ad request below is built without waiting for
            // it.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
            Bundle extras = new Bundle();
            // The npa extra set to 1 asks AdMob for non-personalized ads.
            extras.putString("npa", "1");
            AdRequest adRequest;
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
            // Loads the request into the banner view found above.
            adView.loadAd(adRequest);
        } else { //remove banner ads
            // Hides the banner before destroying it.
            adView.setVisibility(View.GONE);
            if (adView != null) adView.destroy();
        }
        //-----------------------------------

        currentPinIndex = prefs.getInt("Pin_indexKey", 0);
        // Same header format as refreshPinScreen, for example 7/30.
        pinNumberText.setText(currentPinIndex + "/" + String.valueOf(30));
        // Initializes the 48 Boolean flags before the listeners that read them are installed.
        resetPinCells();
        // The password sequence starts empty, matching the empty passwordText.
        typedPassword = "";
        passwordText.setText("");

        // Touch logic shared by all 48 cells, each using its own flag. On finger lift, an unmarked
        // cell becomes marked with the round_corner_tap background and, in password mode, appends
        // its text to typedPassword. A marked cell is unmarked and emptied outside password mode;
        // inside password mode it appends its text again. Returning false lets the EditText handle
        // the touch as usual, so it still takes focus.
        pinDigit1.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Only the lift that ends a touch counts, so one tap runs the logic once and a
                // press or drag does nothing until release.
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    // Unboxes the Boolean flag, which resetPinCells has set by the time a touch
                    // can arrive.
                    if (!pinDigitTouched1) {
                        pinDigitTouched1= true;
                        // The tap background marks the cell as used until resetPinCells clears it.
                        pinDigit1.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        // An empty cell appends nothing, so the sequence grows only by characters
                        // that are shown.
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit1.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        // Second tap outside password mode: the mark toggles off and the cell text
                        // is erased.
                        if (!passwordVisible) {
                            pinDigitTouched1 = false;
                            pinDigit1.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            // The erased text is not written to preferences until pin_save runs.
                            pinDigit1.setText("");
                        } else {
                            // The flag is already true in this branch, so in password mode every
                            // further tap appends again; for example, tapping a cell holding 7
                            // three times yields 777.
                            if (pinDigitTouched1) {
                                typedPassword = typedPassword + pinDigit1.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                // false means the touch is not consumed.
                return false;
            }
        });

        // Same as cell 1 with pinDigit2 and pinDigitTouched2. Each listener must name its own cell
        // and flag, or taps would mark or clear another cell.
        pinDigit2.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched2) {
                        pinDigitTouched2 = true;
                        pinDigit2.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit2.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched2 = false;
                            pinDigit2.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit2.setText("");
                        } else {
                            if (pinDigitTouched2) {
                                typedPassword = typedPassword + pinDigit2.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit3.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched3) {
                        pinDigitTouched3 = true;
                        pinDigit3.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit3.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched3 = false;
                            pinDigit3.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit3.setText("");
                        } else {
                            if (pinDigitTouched3) {
                                typedPassword = typedPassword + pinDigit3.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit4.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched4) {
                        pinDigitTouched4 = true;
                        pinDigit4.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit4.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched4 = false;
                            pinDigit4.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit4.setText("");
                        } else {
                            if (pinDigitTouched4) {
                                typedPassword = typedPassword + pinDigit4.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit5.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched5) {
                        pinDigitTouched5 = true;
                        pinDigit5.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit5.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched5 = false;
                            pinDigit5.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit5.setText("");
                        } else {
                            if (pinDigitTouched5) {
                                typedPassword = typedPassword + pinDigit5.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit6.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched6) {
                        pinDigitTouched6 = true;
                        pinDigit6.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit6.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched6 = false;
                            pinDigit6.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit6.setText("");
                        } else {
                            if (pinDigitTouched6) {
                                typedPassword = typedPassword + pinDigit6.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit7.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched7) {
                        pinDigitTouched7 = true;
                        pinDigit7.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit7.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched7 = false;
                            pinDigit7.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit7.setText("");
                        } else {
                            if (pinDigitTouched7) {
                                typedPassword = typedPassword + pinDigit7.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit8.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched8) {
                        pinDigitTouched8 = true;
                        pinDigit8.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit8.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched8 = false;
                            pinDigit8.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit8.setText("");
                        } else {
                            if (pinDigitTouched8) {
                                typedPassword = typedPassword + pinDigit8.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit9.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched9) {
                        pinDigitTouched9 = true;
                        pinDigit9.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit9.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched9 = false;
                            pinDigit9.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit9.setText("");
                        } else {
                            if (pinDigitTouched9) {
                                typedPassword = typedPassword + pinDigit9.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit10.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched10) {
                        pinDigitTouched10 = true;
                        pinDigit10.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit10.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched10 = false;
                            pinDigit10.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit10.setText("");
                        } else {
                            if (pinDigitTouched10) {
                                typedPassword = typedPassword + pinDigit10.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit11.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched11) {
                        pinDigitTouched11 = true;
                        pinDigit11.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit11.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched11 = false;
                            pinDigit11.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit11.setText("");
                        } else {
                            if (pinDigitTouched11) {
                                typedPassword = typedPassword + pinDigit11.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        // Cell 12, view A12, is the last of the A ids and position 11 of the stored string.
        pinDigit12.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched12) {
                        pinDigitTouched12 = true;
                        pinDigit12.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit12.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched12 = false;
                            pinDigit12.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit12.setText("");
                        } else {
                            if (pinDigitTouched12) {
                                typedPassword = typedPassword + pinDigit12.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        // Cell 13, view B1, starts the second id group. In password mode, tapping cell 1 holding
        // 4, then this cell holding K, then cell 1 again gives the sequence 4K4.
        pinDigit13.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched13) {
                        pinDigitTouched13 = true;
                        pinDigit13.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit13.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched13 = false;
                            pinDigit13.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit13.setText("");
                        } else {
                            if (pinDigitTouched13) {
                                typedPassword = typedPassword + pinDigit13.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit14.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched14) {
                        pinDigitTouched14 = true;
                        pinDigit14.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit14.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched14 = false;
                            pinDigit14.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit14.setText("");
                        } else {
                            if (pinDigitTouched14) {
                                typedPassword = typedPassword + pinDigit14.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit15.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched15) {
                        pinDigitTouched15 = true;
                        pinDigit15.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit15.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched15 = false;
                            pinDigit15.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit15.setText("");
                        } else {
                            if (pinDigitTouched15) {
                                typedPassword = typedPassword + pinDigit15.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit16.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched16) {
                        pinDigitTouched16 = true;
                        pinDigit16.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit16.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched16 = false;
                            pinDigit16.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit16.setText("");
                        } else {
                            if (pinDigitTouched16) {
                                typedPassword = typedPassword + pinDigit16.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit17.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched17) {
                        pinDigitTouched17 = true;
                        pinDigit17.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit17.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched17 = false;
                            pinDigit17.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit17.setText("");
                        } else {
                            if (pinDigitTouched17) {
                                typedPassword = typedPassword + pinDigit17.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit18.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched18) {
                        pinDigitTouched18 = true;
                        pinDigit18.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit18.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched18 = false;
                            pinDigit18.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit18.setText("");
                        } else {
                            if (pinDigitTouched18) {
                                typedPassword = typedPassword + pinDigit18.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit19.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched19) {
                        pinDigitTouched19 = true;
                        pinDigit19.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit19.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched19 = false;
                            pinDigit19.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit19.setText("");
                        } else {
                            if (pinDigitTouched19) {
                                typedPassword = typedPassword + pinDigit19.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit20.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched20) {
                        pinDigitTouched20 = true;
                        pinDigit20.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit20.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched20 = false;
                            pinDigit20.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit20.setText("");
                        } else {
                            if (pinDigitTouched20) {
                                typedPassword = typedPassword + pinDigit20.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit21.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched21) {
                        pinDigitTouched21 = true;
                        pinDigit21.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit21.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched21 = false;
                            pinDigit21.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit21.setText("");
                        } else {
                            if (pinDigitTouched21) {
                                typedPassword = typedPassword + pinDigit21.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit22.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched22) {
                        pinDigitTouched22 = true;
                        pinDigit22.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit22.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched22 = false;
                            pinDigit22.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit22.setText("");
                        } else {
                            if (pinDigitTouched22) {
                                typedPassword = typedPassword + pinDigit22.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit23.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched23) {
                        pinDigitTouched23 = true;
                        pinDigit23.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit23.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched23 = false;
                            pinDigit23.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit23.setText("");
                        } else {
                            if (pinDigitTouched23) {
                                typedPassword = typedPassword + pinDigit23.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        // Cell 24, view B12, position 23.
        pinDigit24.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched24) {
                        pinDigitTouched24 = true;
                        pinDigit24.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit24.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched24 = false;
                            pinDigit24.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit24.setText("");
                        } else {
                            if (pinDigitTouched24) {
                                typedPassword = typedPassword + pinDigit24.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        // Cell 25, view C1, position 24 of the stored string.
        pinDigit25.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched25) {
                        pinDigitTouched25 = true;
                        pinDigit25.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit25.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched25 = false;
                            pinDigit25.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit25.setText("");
                        } else {
                            if (pinDigitTouched25) {
                                typedPassword = typedPassword + pinDigit25.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit26.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched26) {
                        pinDigitTouched26 = true;
                        pinDigit26.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit26.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched26 = false;
                            pinDigit26.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit26.setText("");
                        } else {
                            if (pinDigitTouched26) {
                                typedPassword = typedPassword + pinDigit26.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit27.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched27) {
                        pinDigitTouched27 = true;
                        pinDigit27.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit27.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched27 = false;
                            pinDigit27.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit27.setText("");
                        } else {
                            if (pinDigitTouched27) {
                                typedPassword = typedPassword + pinDigit27.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit28.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched28) {
                        pinDigitTouched28 = true;
                        pinDigit28.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit28.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched28 = false;
                            pinDigit28.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit28.setText("");
                        } else {
                            if (pinDigitTouched28) {
                                typedPassword = typedPassword + pinDigit28.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit29.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched29) {
                        pinDigitTouched29 = true;
                        pinDigit29.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit29.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched29 = false;
                            pinDigit29.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit29.setText("");
                        } else {
                            if (pinDigitTouched29) {
                                typedPassword = typedPassword + pinDigit29.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit30.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched30) {
                        pinDigitTouched30 = true;
                        pinDigit30.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit30.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched30 = false;
                            pinDigit30.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit30.setText("");
                        } else {
                            if (pinDigitTouched30) {
                                typedPassword = typedPassword + pinDigit30.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit31.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched31) {
                        pinDigitTouched31 = true;
                        pinDigit31.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit31.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched31 = false;
                            pinDigit31.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit31.setText("");
                        } else {
                            if (pinDigitTouched31) {
                                typedPassword = typedPassword + pinDigit31.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit32.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched32) {
                        pinDigitTouched32 = true;
                        pinDigit32.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit32.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched32 = false;
                            pinDigit32.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit32.setText("");
                        } else {
                            if (pinDigitTouched32) {
                                typedPassword = typedPassword + pinDigit32.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit33.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched33) {
                        pinDigitTouched33= true;
                        pinDigit33.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit33.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched33 = false;
                            pinDigit33.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit33.setText("");
                        } else {
                            if (pinDigitTouched33) {
                                typedPassword = typedPassword + pinDigit33.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit34.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched34) {
                        pinDigitTouched34 = true;
                        pinDigit34.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit34.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched34 = false;
                            pinDigit34.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit34.setText("");
                        } else {
                            if (pinDigitTouched34) {
                                typedPassword = typedPassword + pinDigit34.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit35.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched35) {
                        pinDigitTouched35= true;
                        pinDigit35.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit35.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched35 = false;
                            pinDigit35.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit35.setText("");
                        } else {
                            if (pinDigitTouched35) {
                                typedPassword = typedPassword + pinDigit35.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        // Cell 36, view C12, position 35.
        pinDigit36.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched36) {
                        pinDigitTouched36 = true;
                        pinDigit36.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit36.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched36 = false;
                            pinDigit36.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit36.setText("");
                        } else {
                            if (pinDigitTouched36) {
                                typedPassword = typedPassword + pinDigit36.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        // Cell 37, view D1, position 36 of the stored string.
        pinDigit37.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched37) {
                        pinDigitTouched37 = true;
                        pinDigit37.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit37.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched37 = false;
                            pinDigit37.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit37.setText("");
                        } else {
                            if (pinDigitTouched37) {
                                typedPassword = typedPassword + pinDigit37.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit38.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched38) {
                        pinDigitTouched38= true;
                        pinDigit38.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit38.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched38 = false;
                            pinDigit38.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit38.setText("");
                        } else {
                            if (pinDigitTouched38) {
                                typedPassword = typedPassword + pinDigit38.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit39.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched39) {
                        pinDigitTouched39 = true;
                        pinDigit39.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit39.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched39 = false;
                            pinDigit39.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit39.setText("");
                        } else {
                            if (pinDigitTouched39) {
                                typedPassword = typedPassword + pinDigit39.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit40.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched40) {
                        pinDigitTouched40 = true;
                        pinDigit40.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit40.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched40 = false;
                            pinDigit40.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit40.setText("");
                        } else {
                            if (pinDigitTouched40) {
                                typedPassword = typedPassword + pinDigit40.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit41.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched41) {
                        pinDigitTouched41 = true;
                        pinDigit41.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit41.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched41 = false;
                            pinDigit41.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit41.setText("");
                        } else {
                            if (pinDigitTouched41) {
                                typedPassword = typedPassword + pinDigit41.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit42.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched42) {
                        pinDigitTouched42 = true;
                        pinDigit42.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit42.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched42 = false;
                            pinDigit42.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit42.setText("");
                        } else {
                            if (pinDigitTouched42) {
                                typedPassword = typedPassword + pinDigit42.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit43.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched43) {
                        pinDigitTouched43 = true;
                        pinDigit43.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit43.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched43 = false;
                            pinDigit43.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit43.setText("");
                        } else {
                            if (pinDigitTouched43) {
                                typedPassword = typedPassword + pinDigit43.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit44.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched44) {
                        pinDigitTouched44 = true;
                        pinDigit44.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit44.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched44 = false;
                            pinDigit44.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit44.setText("");
                        } else {
                            if (pinDigitTouched44) {
                                typedPassword = typedPassword + pinDigit44.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit45.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched45) {
                        pinDigitTouched45= true;
                        pinDigit45.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit45.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched45 = false;
                            pinDigit45.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit45.setText("");
                        } else {
                            if (pinDigitTouched45) {
                                typedPassword = typedPassword + pinDigit45.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        pinDigit46.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched46) {
                        pinDigitTouched46 = true;
                        pinDigit46.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit46.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched46 = false;
                            pinDigit46.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit46.setText("");
                        } else {
                            if (pinDigitTouched46) {
                                typedPassword = typedPassword + pinDigit46.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        // Cell 47, view D11, position 46.
        pinDigit47.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched47) {
                        pinDigitTouched47 = true;
                        pinDigit47.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit47.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched47 = false;
                            pinDigit47.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit47.setText("");
                        } else {
                            if (pinDigitTouched47) {
                                typedPassword = typedPassword + pinDigit47.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        // Last cell, view D12, position 47. Like the others, it appends only in password mode and
        // clears only outside it.
        pinDigit48.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!pinDigitTouched48) {
                        pinDigitTouched48 = true;
                        pinDigit48.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner_tap));
                        if (passwordVisible) {
                            typedPassword = typedPassword + pinDigit48.getText().toString();
                            passwordText.setText(typedPassword);
                        }
                    } else {
                        if (!passwordVisible) {
                            pinDigitTouched48 = false;
                            pinDigit48.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_corner));
                            pinDigit48.setText("");
                        } else {
                            if (pinDigitTouched48) {
                                typedPassword = typedPassword + pinDigit48.getText().toString();
                                passwordText.setText(typedPassword);
                            }
                        }
                    }
                }
                return false;
            }
        });

        // Keeps the current slot's show flag in step with the switch and maintains
        // Pin_notif_indexKey. A slot counts as enabled when Pin_code_exists_i and Pin_code_show_i
        // are both true; missing keys count as true, so a slot never written is enabled. Turning
        // the switch on enables the current slot if it exists. Turning it off disables the slot
        // and, if the notification pointed at it, moves Pin_notif_indexKey to the next enabled
        // slot. User taps and setChecked calls from refreshPinScreen both trigger this listener.
        notifSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Tests the switch itself; isChecked carries the same value.
                if (notifSwitch.isChecked()) {
                    // Computed before the current slot is changed, so it reports whether any slot
                    // was enabled before this switch-on.
                    boolean pinEnabled = false;
                    // Scans slots 1 to 30 inclusive.
                    for (int i = 1; i < 31; i++) {
                        if (prefs.getBoolean("Pin_code_exists_" + String.valueOf(i), true) && prefs.getBoolean("Pin_code_show_" + String.valueOf(i),true)) {
                            pinEnabled=true;
                        }
                    }
                    if (!pinEnabled) {
                        // When nothing was enabled, the current slot becomes the one the
                        // notification points to, provided it exists.
                        if (prefs.getBoolean("Pin_code_exists_" + String.valueOf(currentPinIndex),true)) {
                            prefsEditor.putInt("Pin_notif_indexKey", currentPinIndex);
                        }
                    }
                    // A slot marked absent stays hidden even with the switch on. For example,
                    // after pin_save with an empty first cell, exists is false and nothing is
                    // written here.
                    if (prefs.getBoolean("Pin_code_exists_" + String.valueOf(currentPinIndex),true)) {
                        prefsEditor.putBoolean("Pin_code_show_" + String.valueOf(currentPinIndex), true);
                    }
                    // Commits both possible writes at once.
                    prefsEditor.apply();
                    for (int i = 1; i < 31; i++) {
                        if (prefs.getBoolean("Pin_code_exists_" + String.valueOf(i), true)) {
                            boolean enabled = prefs.getBoolean("Pin_code_show_" + String.valueOf(i),true);
                        }
                    }
                    // Updates the notification after the commit, whichever branches above wrote.
                    Noti.updateNotification(getApplicationContext());
                } else {
                    // Written and applied first so the scan below already counts this slot as
                    // disabled.
                    prefsEditor.putBoolean("Pin_code_show_" + String.valueOf(currentPinIndex), false);
                    prefsEditor.apply();
                    boolean pinEnabled = false;
                    for (int i = 1; i < 31; i++) {
                        if (prefs.getBoolean("Pin_code_exists_" + String.valueOf(i), true) && prefs.getBoolean("Pin_code_show_" + String.valueOf(i),true)) {
                            pinEnabled=true;
                        }
                    }
                    // When no slot remains enabled, Pin_notif_indexKey is left as it is and the
                    // notification is not updated from here.
                    if (pinEnabled) {  // if there are enabled pines to show
                        int nextNumber = prefs.getInt("Pin_notif_indexKey", 0);
                        // Only a notification pointing at the slot just disabled needs to move;
                        // otherwise it keeps its slot.
                        if (nextNumber == currentPinIndex) {
                            // Walks forward from the current slot, wrapping 30 to 1, for at most
                            // 30 steps. Because pinEnabled found an enabled slot and the current
                            // one is now disabled, the walk reaches an enabled slot. Example: with
                            // slot 29 disabled, slots 30 and 1 disabled and slot 2 enabled, it
                            // visits 30, 1, 2 and stores 2.
                            for (int k = 0; k < 30; k++) {
                                nextNumber++;
                                if (nextNumber > 30) nextNumber = 1;
                                if (prefs.getBoolean("Pin_code_exists_" + String.valueOf(nextNumber), true) && prefs.getBoolean("Pin_code_show_" + String.valueOf(nextNumber),true)) {
                                    // Setting k to 30 ends the loop after this pass, leaving
                                    // nextNumber on the slot just found.
                                    k = 30;
                                }
                            }
                            prefsEditor.putInt("Pin_notif_indexKey", nextNumber);
                            prefsEditor.apply();
                        }
                        // Runs whether or not the index moved.
                        Noti.updateNotification(getApplicationContext());
                    }
                }
            }
        });

        // Stores the hard-copy setting when the user flips the switch. Turning it on from Android
        // 6.0 needs WRITE_EXTERNAL_STORAGE: if that is missing, a permission request with code
        // 12001 is sent and the setting is not written here; otherwise the setting becomes true.
        // Turning it off writes false.
        hardcopySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed is true only while the user is pressing the switch, so setChecked
                // calls from refreshPinScreen and from this listener return here and write
                // nothing.
                if (!hardcopySwitch.isPressed()) return;
                if (hardcopySwitch.isChecked()) {
                    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!hasAllPermissions(PinHelpActivity.this, permissions)) {
                            // The request runs asynchronously. The switch stays checked while the
                            // dialog shows, though the setting is unchanged.
                            ActivityCompat.requestPermissions(PinHelpActivity.this, permissions,
                                    12001);
                        } else {   //permission granted
                            // Permission is already granted, so the setting is written at once.
                            prefsEditor.putBoolean("Enable_hardcopyKey", true);
                            prefsEditor.apply();
                            // The switch is already checked, so this call changes nothing and the
                            // listener does not run again.
                            hardcopySwitch.setChecked(true);
                        }
                    } else {
                        // Before Android 6.0 no runtime request is needed, so the setting is
                        // written at once.
                        prefsEditor.putBoolean("Enable_hardcopyKey", true);
                        prefsEditor.apply();
                        hardcopySwitch.setChecked(true);
                    }
                } else {
                    // Turning the switch off needs no permission and writes false at once.
                    prefsEditor.putBoolean("Enable_hardcopyKey", false);
                    prefsEditor.apply();
                }
            }
        });
    }
}
