/*
 * Shows and edits one of two text notes kept in the shared preferences file, each optionally
 * guarded by a four-digit PIN stored as an int beside it. onCreate reads My_notes_numKey to choose
 * the note and PIN keys. It then either loads the note or, when a PIN above 0 is stored, shows a
 * placeholder and marks the window secure. The PIN dialog reads four single-digit fields through
 * chained text watchers, and the last one either stores a new PIN or checks the entered one.
 * unlocked, currentPin and failedAttempts carry that outcome to save() and to onStop, which locks
 * the view again.
 */
package com.selredor.ice_info_plus;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

public class MyNotesActivity extends AppCompatActivity {

    // Global variables
    protected String pinKey = "";
    /**
     * Together with pinKey above, this names the preference entries of the selected note and its
     * PIN. onCreate sets both, and every later read and write of the note or PIN goes through
     * them.
     */
    protected String noteKey = "";
    /**
     * Assigned at the end of showPinDialog. The watchers and the delete button close the dialog
     * through this field.
     */
    protected AlertDialog pinDialog;
    /**
     * Last parsed value of each PIN field; the fourth watcher combines all four. A field whose
     * text fails to parse leaves its digit at the previous value.
     */
    protected int digit1 = 0;
    protected int digit2 = 0;
    protected int digit3 = 0;
    protected int digit4 = 0;
    /**
     * PIN in force for the selected note, where 0 means none. It is read from preferences in
     * onCreate and afterwards changed in memory alongside each write the dialog makes.
     */
    protected int currentPin;
    protected int enteredPin;
    protected Button pinButton;
    protected Button saveButton;
    protected EditText noteEditText;
    /**
     * Wrong PINs since onCreate. The delete button shows once this exceeds 3, that is from the
     * fourth wrong try onward.
     */
    protected int failedAttempts;
    /**
     * True only after a correct PIN, or a new PIN, in this activity instance. onStop sets it back
     * to false whenever a PIN is set.
     */
    protected boolean unlocked;
    private SharedPreferences notesPrefs;
    private Resources resources;
    private SharedPreferences.Editor notesEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_notes);

        // Create or pull up preferences
        notesPrefs = getApplicationContext().getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);

        // Create or open SharedPreferences editor
        notesEditor = notesPrefs.edit();

        getApplicationContext();
        resources = this.getResources();

        // *******Toolbar setup*************
        Toolbar myToolbar =  findViewById(R.id.my_notes_toolbar);
        myToolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));



        // The toolbar becomes the action bar, so getSupportActionBar on the next line returns it.
        setSupportActionBar(myToolbar);
        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();
        // Enable the Up button
        ab.setDisplayHomeAsUpEnabled(true);

        myToolbar.setNavigationIcon(R.drawable.icon_white_arrow);

        myToolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu));
        //*******************************************************************

        pinButton = findViewById(R.id.btnPin);
        saveButton = findViewById(R.id.btnSave);

        noteEditText = findViewById(R.id.my_text);


        // Which note is selected
        int noteNumber = notesPrefs.getInt("My_notes_numKey", 0);
        // A note number never chosen reads as 0 and lands in the default case, which uses note 1's
        // keys but leaves the title unchanged.
        switch(noteNumber){
            case 1:
                noteKey = "My_notes1Key";
                pinKey = "My_notes1_pinKey";
                setTitle(resources.getString(R.string.Title_my_notes_1));
                break;
            case 2:
                noteKey = "My_notes2Key";
                pinKey = "My_notes2_pinKey";
                setTitle(resources.getString(R.string.Title_my_notes_2));
                break;
            default:
                // No menu number found
                noteKey = "My_notes1Key";
                pinKey = "My_notes1_pinKey";
                break;
        }

        // A missing PIN key gives 0, which every check below treats as no PIN.
        currentPin = notesPrefs.getInt(pinKey, 0);
        unlocked = false;
        failedAttempts = 0;

        // With a PIN the stored note is not loaded and the field shows the locked placeholder
        // instead. FLAG_SECURE keeps the window content out of screenshots and off non-secure
        // displays.
        if (currentPin > 0){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            noteEditText.setText(resources.getString(R.string.MyNotes_pin_info_2));
            noteEditText.setCursorVisible(false);
            pinButton.setTextColor(Color.YELLOW);

        }else{
            noteEditText.setText(notesPrefs.getString(noteKey,""));
            noteEditText.setCursorVisible(true);
            pinButton.setTextColor(Color.BLACK);
        }

        // unlocked was just set to false, so here currentPin alone decides: black save text
        // without a PIN, white with one.
        if (currentPin == 0 || unlocked){
            saveButton.setTextColor(Color.BLACK);
        }else{
            saveButton.setTextColor(Color.WHITE);
        }


    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_a, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The first four items open other screens. The two note items store a note number and
        // reuse this activity, and any other item goes to the superclass.
        switch (id) {
            case R.id.action_main: {
                // Main screen selected
                startActivity(new Intent(this, MainActivity.class));
                return true;
            }
            case R.id.action_settings: {
                // Settings menu selected
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            }

            case R.id.action_help: {
                startActivity(new Intent(this, HelpActivity.class));
                return true;
            }
            case R.id.action_feedback: {
                startActivity(new Intent(this, FeedbackActivity.class));
                return true;
            }

            // The new MyNotesActivity reads this number in its onCreate to pick the note and PIN
            // keys.
            case R.id.action_my_notes_1: {
                notesEditor.putInt("My_notes_numKey", 1);
                // Commit changes
                notesEditor.apply();

                // Open the same activity with new parameters
                startActivity(new Intent(this, MyNotesActivity.class));
                return true;
            }

            case R.id.action_my_notes_2: {
                notesEditor.putInt("My_notes_numKey", 2);
                // Commit changes
                notesEditor.apply();

                // Open the same activity with new parameters
                startActivity(new Intent(this, MyNotesActivity.class));
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {

        // Locks the view on every stop, so while a PIN is set, coming back to the note needs the
        // PIN again.
        applyPinLockState();

        super.onStop();

    }

    /**
     * With a PIN, this replaces the shown text with the placeholder, which drops any unsaved
     * edits, and keeps the window secure. Without a PIN, it removes FLAG_SECURE, which onCreate or
     * the dialog may have set earlier.
     */
    private void applyPinLockState(){
        if(currentPin > 0){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            noteEditText.setText(resources.getString(R.string.MyNotes_pin_info_2));
            noteEditText.setCursorVisible(false);
            pinButton.setTextColor(Color.YELLOW);
            unlocked = false;
        }else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Opens the PIN dialog. The View parameter only gives it a click-handler signature.
     */
    public void pin(@SuppressWarnings("unused") View v) {
        showPinDialog();
    }


    /**
     * Writes the field only when there is no PIN or the PIN was entered, so the locked placeholder
     * is never stored over the note. In any other case the click does nothing.
     */
    public void save(@SuppressWarnings("unused") View v) {
        if (currentPin == 0 || unlocked) {
            notesEditor.putString(noteKey, noteEditText.getText().toString());
            notesEditor.apply();
            Toast.makeText(getApplicationContext(), resources.getString(R.string.MyNotes_save), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Builds a fresh dialog on each call from the pin_input layout. Each field takes one digit:
     * its watcher parses the digit, clears the field, marks it green and moves focus on. The
     * fourth watcher combines the digits and acts on the state at that moment. With no PIN set, or
     * once unlocked, the value becomes the new PIN; otherwise it is compared with currentPin.
     */
    public void showPinDialog() {

        final EditText pin1;
        final EditText pin2;
        final EditText pin3;
        final EditText pin4;
        Button deleteButton;
        final TextView infoText;

        // get resources
        final Resources resources = this.getResources();
        LayoutInflater inflater = LayoutInflater.from(this);
        View pinView = inflater.inflate(R.layout.pin_input, null);
        infoText =  pinView.findViewById(R.id.pin_input_info);
        pin1 = pinView.findViewById(R.id.A);
        pin2 = pinView.findViewById(R.id.B);
        pin3 = pinView.findViewById(R.id.C);
        pin4 = pinView.findViewById(R.id.D);
        deleteButton= pinView.findViewById(R.id.deletePin);


        // Always show clean PIN text fields
        pin1.setText("",TextView.BufferType.EDITABLE);
        pin2.setText("",TextView.BufferType.EDITABLE);
        pin3.setText("",TextView.BufferType.EDITABLE);
        pin4.setText("",TextView.BufferType.EDITABLE);

        // Plain backgrounds mark empty fields. Each watcher turns its own field green once it has
        // taken a digit.
        pin1.setBackground(resources.getDrawable(R.drawable.button_num_norm));
        pin2.setBackground(resources.getDrawable(R.drawable.button_num_norm));
        pin3.setBackground(resources.getDrawable(R.drawable.button_num_norm));
        pin4.setBackground(resources.getDrawable(R.drawable.button_num_norm));

        // Delete PIN and note button visible only if PIN has been failed too many times
        if(failedAttempts > 3){
            // failedAttempts lasts between dialogs in this activity instance, so after four wrong
            // tries the button is already shown when the dialog reopens.
            deleteButton.setVisibility(View.VISIBLE);
        }else{
            deleteButton.setVisibility(View.INVISIBLE);
        }

        // Change info text
        if(currentPin == 0){
            // PIN not set
            infoText.setText(resources.getString(R.string.MyNotes_pin_info_1));
        }else if(!unlocked) {
            infoText.setText(resources.getString(R.string.MyNotes_pin_info_2));
        }else{
            infoText.setText(resources.getString(R.string.MyNotes_pin_info_3));
        }

        // pin1 gets focus and the keyboard is forced open, so typing can start without a tap.
        pin1.requestFocus();

        // include keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);


        // Each watcher acts only when its field becomes non-empty. Clearing the field inside the
        // watcher fires it again with length 0, and the length check ignores that call.
        final TextWatcher pin1Watcher = new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // pin 1
                if(s.length() > 0) {
                    // Input done, move focus pin2
                    pin2.requestFocus();
                    pin2.setCursorVisible(true);
                    // Save digit
                    try {
                        // Text that is not a number throws here and is caught, and digit1 keeps
                        // its earlier value.
                        digit1 = Integer.parseInt(pin1.getText().toString());
                    }catch(NumberFormatException ne){
                        System.out.println("Could not parse "+ne);
                    }

                    // Clear pin1 text field
                    pin1.setText("",TextView.BufferType.EDITABLE);
                    // The field stays blank while the green background shows that a digit was
                    // taken, so typed digits are not left visible.
                    pin1.setBackground(resources.getDrawable(R.drawable.button_num_green));
                }
            }

            public void afterTextChanged(Editable s) { }

        };

        final TextWatcher pin2Watcher = new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // pin 2
                if(s.length() > 0) {
                    // Input done, move focus pin3
                    pin3.requestFocus();
                    pin3.setCursorVisible(true);
                    // Save digit
                    try {
                        digit2 = Integer.parseInt(pin2.getText().toString());
                    }catch(NumberFormatException ne){
                        System.out.println("Could not parse "+ne);
                    }

                    // Clear pin2 text field
                    pin2.setText("",TextView.BufferType.EDITABLE);
                    pin2.setBackground(resources.getDrawable(R.drawable.button_num_green));

                }
            }
            public void afterTextChanged(Editable s) { }
        };

        final TextWatcher pin3Watcher = new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // pin 3
                if(s.length() > 0) {
                    // Input done, move focus pin4
                    pin4.requestFocus();
                    pin4.setCursorVisible(true);
                    // Save digit
                    try {
                        digit3 = Integer.parseInt(pin3.getText().toString());
                    }catch(NumberFormatException ne){
                        System.out.println("Could not parse "+ne);
                    }

                    // Clear pin3 text field
                    pin3.setText("",TextView.BufferType.EDITABLE);
                    pin3.setBackground(resources.getDrawable(R.drawable.button_num_green));
                }
            }
            public void afterTextChanged(Editable s) { }
        };

        final TextWatcher pin4Watcher = new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // pin 4
                if(s.length() > 0) {
                    // Input done
                    // Save digit
                    try {
                        digit4 = Integer.parseInt(pin4.getText().toString());
                    }catch(NumberFormatException ne){
                        System.out.println("Could not parse "+ne);
                    }

                    // Clear pin4 text field
                    pin4.setText("",TextView.BufferType.EDITABLE);
                    pin4.setBackground(resources.getDrawable(R.drawable.button_num_green));




                    // Lets check out the PIN
                    enteredPin = digit1*1000+digit2*100+digit3*10+digit4;

                    // Example: digits 0, 4, 2, 7 give 0*1000 + 4*100 + 2*10 + 7 = 427, and all
                    // zeros give 0.
                    if(currentPin == 0 || unlocked){

                        // Save the PIN

                        if (enteredPin > 0) {
                            // A new PIN above 0 marks the window secure at once. Entering 0000
                            // gives 0, which stores 0 and so removes the PIN.
                            Toast.makeText(getApplicationContext(), resources.getString(R.string.MyNotes_new_pin) + String.valueOf(enteredPin), Toast.LENGTH_LONG).show();
                            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                        } else {
                            Toast.makeText(getApplicationContext(), resources.getString(R.string.MyNotes_pin_removed), Toast.LENGTH_LONG).show();
                        }

                        // Save PIN code

                        notesEditor.putInt(pinKey, enteredPin);
                        //Commit values
                        notesEditor.apply();

                        // From here, save() and the lock checks use the new PIN without rereading
                        // preferences. Whoever sets the PIN has the note open, so it counts as
                        // unlocked.
                        currentPin = enteredPin;
                        unlocked = true;

                        // Black button text means no PIN; the parsed colour marks a PIN that is
                        // set and currently open.
                        if(currentPin == 0){
                            pinButton.setTextColor(Color.BLACK);
                        }else{
                            pinButton.setTextColor(Color.parseColor("#009900"));
                        }

                        // Close input dialog
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        // The keyboard was forced open when the dialog started, so the window is
                        // told to keep it hidden before the dialog closes.
                        pinDialog.cancel();

                    }else{
                        // PIN is in use but not unlocked -> Give it a try.
                        if(currentPin == enteredPin){
                            // PIN ok
                            unlocked = true;
                            failedAttempts = 0;
                            pinButton.setTextColor(Color.parseColor("#009900"));
                            saveButton.setTextColor(Color.BLACK);

                            // Only after a correct PIN does the stored note replace the
                            // placeholder, and the cursor returns for editing.
                            noteEditText.setText(notesPrefs.getString(noteKey,""));
                            noteEditText.setCursorVisible(true);

                            Toast.makeText(getApplicationContext(), resources.getString(R.string.MyNotes_pin_ok), Toast.LENGTH_LONG).show();

                            // Close input dialog
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            pinDialog.cancel();
                        }else{
                            // The dialog stays open for another try: backgrounds go back to plain
                            // and pin1 takes focus again. digit1 to digit4 keep their values until
                            // new digits overwrite them.
                            unlocked = false;
                            failedAttempts++;

                            Toast.makeText(getApplicationContext(), resources.getString(R.string.MyNotes_pin_wrong), Toast.LENGTH_LONG).show();

                            pinButton.setTextColor(Color.RED);
                            pin1.setBackground(resources.getDrawable(R.drawable.button_num_norm));
                            pin2.setBackground(resources.getDrawable(R.drawable.button_num_norm));
                            pin3.setBackground(resources.getDrawable(R.drawable.button_num_norm));
                            pin4.setBackground(resources.getDrawable(R.drawable.button_num_norm));

                            pin1.requestFocus();

                            // Delete PIN and note button visible
                            if(failedAttempts > 3){
                                // Example: the fourth wrong PIN makes failedAttempts 4, which is
                                // above 3, so the button appears in this open dialog.
                                deleteButton.setVisibility(View.VISIBLE);
                            }else{
                                deleteButton.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
            }
            public void afterTextChanged(Editable s) { }
        };

        pin1.addTextChangedListener(pin1Watcher);
        pin2.addTextChangedListener(pin2Watcher);
        pin3.addTextChangedListener(pin3Watcher);
        pin4.addTextChangedListener(pin4Watcher);


        // Erases the note and the PIN in preferences and sets currentPin to 0, so save() writes
        // again. The field then shows a deletion message instead of the note text.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Delete PIN and note
                notesEditor.putString(noteKey, "");
                notesEditor.putInt(pinKey, 0);
                notesEditor.apply();
                currentPin = 0;
                pinButton.setTextColor(Color.BLACK);
                noteEditText.setText(resources.getString(R.string.MyNotes_pin_deleted));
                Toast.makeText(getApplicationContext(), resources.getString(R.string.MyNotes_pin_deleted), Toast.LENGTH_LONG).show();

                pinDialog.cancel();
            }
        });

        // The negative button only closes the dialog; no preference or state is changed.
        AlertDialog.Builder myDialogBuilder = new AlertDialog.Builder(this);
        myDialogBuilder.setView(pinView);
        myDialogBuilder.setNegativeButton(resources.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
                // cancel
                dialog.cancel();
            }
        });

        // pinDialog is assigned before show, so the watchers and the delete handler, which run
        // only after user input, find it set.
        pinDialog = myDialogBuilder.create();
        pinDialog.show();
    }// pin dialog

}
