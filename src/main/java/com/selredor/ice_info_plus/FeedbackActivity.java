/*
 * Feedback screen that shows the app name and installed version and offers buttons to open the
 * donate screen, rate the app in the store or compose a feedback email, while its toolbar menu
 * opens the other screens. Rating stores Feedback_ratedKey, which stops the hourly rate countdown
 * in Alarm_Slow_Receiver. The two notes menu entries store the notes set number in the shared
 * preferences before they start MyNotesActivity.
 */
package com.selredor.ice_info_plus;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

public class FeedbackActivity extends AppCompatActivity {
    private Resources resources;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    TextView versionLine1;
    TextView versionLine2;

    Button donateButton;

    public void donate(View v)
    {
        //Start Donate Activity
        startActivity(new Intent(this, DonateActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        //Load toolbar
        Toolbar toolbar = findViewById(R.id.feedback_toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        setSupportActionBar(toolbar);

        //Give us BackButton on Toolbar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.icon_white_arrow);

        resources = getResources();

        toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_stat_menu));

        //Initialize button variables
        versionLine1 = findViewById(R.id.versioLine1);
        versionLine2 = findViewById(R.id.versioLine2);

        donateButton = findViewById(R.id.btnDonate);

        // Read preference
        prefs = (getApplicationContext().getSharedPreferences("Ice_info_plus_V1", MODE_PRIVATE));
        editor = prefs.edit();

        resources = getResources();

        // The donate button is made visible on every create, with no condition.
        donateButton.setVisibility(View.VISIBLE);

        // Get app version
        Context context = getApplicationContext();
        PackageManager manager = context.getPackageManager();    //get the package manager
        String packageName = context.getPackageName();

        // This text is kept only if the package lookup throws NameNotFoundException.
        String version = "not available";

        try {
            PackageInfo info = manager.getPackageInfo(packageName, 0);    //get the package info
            version = info.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The first line joins two string resources with two spaces between them.
        versionLine1.setText(resources.getString(R.string.AppLabel) + "  " + resources.getString(R.string.VersioTxt_1));
        versionLine2.setText("Version: " + version);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_a, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.action_main:
                //Launch Main activity
                startActivity(new Intent(this, MainActivity.class));
                return true;

            case R.id.action_settings:
                //Start Settings Activity
                startActivity(new Intent(this, SettingsActivity.class));
                return true;

            case R.id.action_help:
                startActivity(new Intent(this, HelpActivity.class));
                return true;

            case R.id.action_my_notes_1:
                //Launch My notes activity with notes set No 1
                editor.putInt("My_notes_numKey", 1);
                editor.apply();
                startActivity(new Intent(this, MyNotesActivity.class));
                return true;

            case R.id.action_my_notes_2:
                //Launch My Notes activity with notes set No 2
                editor.putInt("My_notes_numKey", 2);
                editor.apply();
                startActivity(new Intent(this, MyNotesActivity.class));
                return true;

            case R.id.action_feedback:
                startActivity(new Intent(this, FeedbackActivity.class));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void rateApp(View v)
    {
        // The rated flag is stored before the store opens, whether or not the user actually rates,
        // so the countdown stops as soon as the button is pressed.
        editor.putBoolean("Feedback_ratedKey", true);
        editor.apply();
        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try
        {
            // The market: scheme needs a store app; if no activity can handle it,
            // ActivityNotFoundException falls back to the store's web page.
            startActivity(goToMarket);
        }
        catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
        }
    }

    public void sendEmail(View v)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(resources.getString(R.string.FeedBack_button));
        builder.setPositiveButton(resources.getString(R.string.Send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // eMail address to send feedback
                String Email_to;
                String Email_cc;

                Email_to = "feedback@support.example";
                Email_cc = "";

                // ACTION_SENDTO with "mailto:" data limits the chooser to email apps, and the
                // recipient and cc are passed as one-element arrays.
                final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));

                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ Email_to });
                emailIntent.putExtra(Intent.EXTRA_CC, new String[]{ Email_cc });

                emailIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.FeedBack_eMail_subject));
                emailIntent.putExtra(Intent.EXTRA_TEXT,  resources.getString(R.string.FeedBack_eMail_message));

                try
                {
                    startActivity(Intent.createChooser(emailIntent, resources.getString(R.string.FeedBack_eMail_send_by)));
                    // The screen closes only after the chooser starts; if no app can send email,
                    // the activity stays open and a toast is shown.
                    finish();
                    Log.d("Finished sending email", "");
                }
                catch (ActivityNotFoundException e)
                {
                    //cannot send eMail
                    Toast.makeText(getApplicationContext(), resources.getString(R.string.FeedBack_eMail_no_app), Toast.LENGTH_SHORT).show();
                }

                Log.d("FeedBack: ", "Send eMail");
            }
        });
        builder.setNegativeButton(resources.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancel only dismisses the dialog, and the screen stays open.
                dialog.cancel();
            }
        });
        builder.show();
    }
}
