/*
 * Runs a screen of ten shortcut slots, each drawn as an icon and a title from shared preferences,
 * and lets the user fill or clear a slot through a dialog. The sc_1 to sc_10 handlers open
 * showShortcutDialog for their slot. In that dialog a button starts either a launcher-app picker
 * or a create-shortcut chooser, and onActivityResult writes the returned intent, label and icon
 * into fields shared with the open dialog. Save stores the intent as a URI string, Delete blanks
 * the slot, and both redraw through refreshShortcutViews. An ad banner loads unless preference
 * flags turn it off.
 */
package com.selredor.ice_info_plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.net.URISyntaxException;

/**
 * Screen for ten shortcut slots. Slot n keeps four entries in the "Ice_info_plus_V1" preferences:
 * Sc_mode_n, Sc_intent_n (an Intent URI string, "" when the slot is empty), Sc_full_name_n and
 * Sc_name_n. Every save or delete also calls Noti.updateNotification.
 */
public class ShortcutActivity extends AppCompatActivity {

  /**
   * Opened in onCreate and read for the slot data, the dark-mode flag, the toolbar title and the
   * ad flags.
   */
  private SharedPreferences prefs;
  /**
   * Used only for menu and ad-counter writes; slot edits go through the separate editor made in
   * showShortcutDialog.
   */
  private SharedPreferences.Editor prefsEditor;

  ScrollView mainScroll;

  /**
   * Bound in onCreate to the ten slot icons; refreshShortcutViews sets slot n's image from
   * Sc_intent_n.
   */
  ImageView shortcutIcon1;
  ImageView shortcutIcon2;
  ImageView shortcutIcon3;
  ImageView shortcutIcon4;
  ImageView shortcutIcon5;
  ImageView shortcutIcon6;
  ImageView shortcutIcon7;
  ImageView shortcutIcon8;
  ImageView shortcutIcon9;
  ImageView shortcutIcon10;

  /**
   * Bound in onCreate; refreshShortcutViews shows Sc_name_n in title n, or an empty string when
   * the key is absent.
   */
  TextView shortcutTitle1;
  TextView shortcutTitle2;
  TextView shortcutTitle3;
  TextView shortcutTitle4;
  TextView shortcutTitle5;
  TextView shortcutTitle6;
  TextView shortcutTitle7;
  TextView shortcutTitle8;
  TextView shortcutTitle9;
  TextView shortcutTitle10;

  /**
   * Bound to views inside the most recently inflated dialog, not the activity layout, so picker
   * results land in whichever dialog was opened last.
   */
  TextView shortcutFullName;
  ImageView shortcutPreview;


  /**
   * Candidate intent for the open dialog; Save writes nothing while it is null.
   */
  Intent savedIntent;
  /**
   * Saved as Sc_mode_n: 1 after the app picker, 2 after the shortcut picker, otherwise the 0 set
   * when the dialog opens.
   */
  int selectionMode;

  /**
   * Application context passed to Noti.loadShortcutIcon for each filled slot.
   */
  private Context appContext;
  /**
   * Paused, resumed and destroyed along with the activity lifecycle.
   */
  private AdView adView;

  /**
   * Recomputes everything visible from preferences, so it is called after every save or delete and
   * on start and resume.
   */
  private void refreshShortcutViews() {
    // The dark-mode key defaults to true, so with no stored value a night-mode system gives the
    // dark background; a false key always gives the light one.
    if (prefs.getBoolean("DarkMode_enabledKey",true)) {
      switch (getResources().getConfiguration().uiMode &
              Configuration.UI_MODE_NIGHT_MASK) {
        case Configuration.UI_MODE_NIGHT_YES:
          mainScroll.setBackgroundColor(getColor(R.color.colorBackgroundDarkMode));
          break;
        case Configuration.UI_MODE_NIGHT_NO:
          mainScroll.setBackgroundColor(getColor(R.color.colorBackgroundLight));
          break;
        case Configuration.UI_MODE_NIGHT_UNDEFINED:
          mainScroll.setBackgroundColor(getColor(R.color.colorBackgroundLight));
          break;
      }
    }else{
      mainScroll.setBackgroundColor(getColor(R.color.colorBackgroundLight));
    }

    // Titles are set before icons; a deleted slot has an empty name and shows a blank title.
    shortcutTitle1.setText(prefs.getString("Sc_name_1",""));
    shortcutTitle2.setText(prefs.getString("Sc_name_2",""));
    shortcutTitle3.setText(prefs.getString("Sc_name_3",""));
    shortcutTitle4.setText(prefs.getString("Sc_name_4",""));
    shortcutTitle5.setText(prefs.getString("Sc_name_5",""));
    shortcutTitle6.setText(prefs.getString("Sc_name_6",""));
    shortcutTitle7.setText(prefs.getString("Sc_name_7",""));
    shortcutTitle8.setText(prefs.getString("Sc_name_8",""));
    shortcutTitle9.setText(prefs.getString("Sc_name_9",""));
    shortcutTitle10.setText(prefs.getString("Sc_name_10",""));

    String detailed_uri;

    detailed_uri = prefs.getString("Sc_intent_1","");
    // An empty URI marks an unused slot and shows the add placeholder. Otherwise the icon comes
    // from Noti.loadShortcutIcon for the stored URI.
    if(detailed_uri.equals("")){
      shortcutIcon1.setImageDrawable(getDrawable(R.drawable.ic_add_circle_outline_gray_24dp));
    } else {
      shortcutIcon1.setImageBitmap(Noti.loadShortcutIcon(appContext,detailed_uri));
    }

    detailed_uri = prefs.getString("Sc_intent_2","");
    if(detailed_uri.equals("")){
      shortcutIcon2.setImageDrawable(getDrawable(R.drawable.ic_add_circle_outline_gray_24dp));
    }else {
      shortcutIcon2.setImageBitmap(Noti.loadShortcutIcon(appContext,detailed_uri));
    }

    detailed_uri = prefs.getString("Sc_intent_3","");
    if(detailed_uri.equals("")){
      shortcutIcon3.setImageDrawable(getDrawable(R.drawable.ic_add_circle_outline_gray_24dp));
    }else {
      shortcutIcon3.setImageBitmap(Noti.loadShortcutIcon(appContext,detailed_uri));
    }

    detailed_uri = prefs.getString("Sc_intent_4","");
    if(detailed_uri.equals("")){
      shortcutIcon4.setImageDrawable(getDrawable(R.drawable.ic_add_circle_outline_gray_24dp));
    }else {
      shortcutIcon4.setImageBitmap(Noti.loadShortcutIcon(appContext,detailed_uri));
    }

    detailed_uri = prefs.getString("Sc_intent_5","");
    if(detailed_uri.equals("")){
      shortcutIcon5.setImageDrawable(getDrawable(R.drawable.ic_add_circle_outline_gray_24dp));
    }else {
      shortcutIcon5.setImageBitmap(Noti.loadShortcutIcon(appContext,detailed_uri));
    }

    detailed_uri = prefs.getString("Sc_intent_6","");
    if(detailed_uri.equals("")){
      shortcutIcon6.setImageDrawable(getDrawable(R.drawable.ic_add_circle_outline_gray_24dp));
    }else {
      shortcutIcon6.setImageBitmap(Noti.loadShortcutIcon(appContext,detailed_uri));
    }

    detailed_uri = prefs.getString("Sc_intent_7","");
    if(detailed_uri.equals("")){
      shortcutIcon7.setImageDrawable(getDrawable(R.drawable.ic_add_circle_outline_gray_24dp));
    }else {
      shortcutIcon7.setImageBitmap(Noti.loadShortcutIcon(appContext,detailed_uri));
    }

    detailed_uri = prefs.getString("Sc_intent_8","");
    if(detailed_uri.equals("")){
      shortcutIcon8.setImageDrawable(getDrawable(R.drawable.ic_add_circle_outline_gray_24dp));
    }else {
      shortcutIcon8.setImageBitmap(Noti.loadShortcutIcon(appContext,detailed_uri));
    }

    detailed_uri = prefs.getString("Sc_intent_9","");
    if(detailed_uri.equals("")){
      shortcutIcon9.setImageDrawable(getDrawable(R.drawable.ic_add_circle_outline_gray_24dp));
    }else {
      shortcutIcon9.setImageBitmap(Noti.loadShortcutIcon(appContext,detailed_uri));
    }

    detailed_uri = prefs.getString("Sc_intent_10","");
    if(detailed_uri.equals("")){
      shortcutIcon10.setImageDrawable(getDrawable(R.drawable.ic_add_circle_outline_gray_24dp));
    }else {
      shortcutIcon10.setImageBitmap(Noti.loadShortcutIcon(appContext,detailed_uri));
    }

  }

  /**
   * Builds a new dialog for one slot, 1 to 10, prefilled from that slot's stored name, label and
   * icon. The pickers it starts return through onActivityResult, which updates savedIntent and the
   * preview while the dialog stays open.
   */
  public void showShortcutDialog(final int shortcut_num){
    // Commits go to the same "Ice_info_plus_V1" file that prefs reads, so refreshShortcutViews
    // after apply() shows the new values.
    final SharedPreferences sharedPref = getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
    final SharedPreferences.Editor editor = sharedPref.edit();
    final Resources resources = getResources();
    LayoutInflater layoutInflater = LayoutInflater.from(this);

    // Inflated fresh on every call with no parent, so each dialog gets its own input views.
    final View viewShortcut = layoutInflater.inflate(R.layout.shortcut_input, null);

    TextView selectApp = viewShortcut.findViewById(R.id.Select_app);
    TextView selectShortcut = viewShortcut.findViewById(R.id.Select_shortcut);
    final EditText shortcutNameInput = viewShortcut.findViewById(R.id.Shortcut_name);
    // Reassigning these fields points later picker results at this dialog's views.
    shortcutFullName = viewShortcut.findViewById(R.id.Shortcut_full_name);
    shortcutPreview = viewShortcut.findViewById(R.id.Shortcut_icon);

    // Fills the label and the editable name from the slot's stored values, empty for an unused
    // slot.
    shortcutFullName.setText(prefs.getString("Sc_full_name_"+String.valueOf(shortcut_num),""));
    shortcutNameInput.setText("");
    shortcutNameInput.append(prefs.getString("Sc_name_"+String.valueOf(shortcut_num),""));

    // Reset each time a dialog opens, so they stay 0 and null unless a picker is used in this
    // dialog or the slot holds an intent.
    selectionMode = 0;
    savedIntent = null;

    Intent saved_intent=null;
    String saved_uri;
    Drawable app_icon;

    // For a filled slot, savedIntent starts as the stored intent, so pressing Save without picking
    // keeps it but rewrites the name fields and stores mode 0.
    saved_uri = prefs.getString("Sc_intent_"+String.valueOf(shortcut_num),"");
    if(!saved_uri.equals("")) {
      try {
        saved_intent = Intent.parseUri(saved_uri,0);
        savedIntent = saved_intent;
      } catch (URISyntaxException e) {
        e.printStackTrace();
      }
    }

    if(!saved_uri.equals("")) {
      try {
        // The preview comes from the activity the stored intent resolves to; if no such activity
        // is found, the preview stays empty.
        app_icon = getPackageManager().getActivityIcon(saved_intent);
        shortcutPreview.setImageDrawable(app_icon);
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }

    // Clears the candidate and the dialog fields first, so cancelling the picker leaves
    // savedIntent null and Save writes nothing.
    selectApp.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        //Launch application selection dialog
        //Show hint message
        selectionMode = 1;
        savedIntent = null;
        shortcutFullName.setText("");
        shortcutNameInput.setText("");
        shortcutPreview.setImageDrawable(null);
        Toast.makeText(getApplicationContext(), resources.getString(
                R.string.Shortcut_wait_some_seconds),
                Toast.LENGTH_LONG).show();
        // ACTION_PICK_ACTIVITY lists activities matching the wrapped MAIN/LAUNCHER intent; the
        // chosen one returns under request code 12010.
        Intent displayIntent = new Intent(Intent.ACTION_MAIN, null) ;
        displayIntent.addCategory(Intent.CATEGORY_LAUNCHER) ;
        Intent intent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        intent.putExtra(Intent.EXTRA_INTENT, displayIntent) ;
        startActivityForResult(intent, 12010) ;

      }
    });

    // Same reset as the app button, then a chooser of apps that answer ACTION_CREATE_SHORTCUT,
    // whose result returns under request code 12011.
    selectShortcut.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        //Launch shortcut selection dialog: Only return shortcuts
        selectionMode = 2;
        savedIntent = null;
        shortcutFullName.setText("");
        shortcutNameInput.setText("");
        shortcutPreview.setImageDrawable(null);
        Intent intent = new Intent(Intent.ACTION_MAIN, null) ;
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        Intent createShortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        createShortcutIntent.putExtra(Intent.EXTRA_INTENT, intent);
        Intent chooser = Intent.createChooser(createShortcutIntent,
                resources.getString(R.string.Shortcut_select));
        startActivityForResult(chooser, 12011);
      }
    });

    // Three buttons: the neutral one only closes, the negative one clears the slot, and the
    // positive one saves the current candidate.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder
            .setView(viewShortcut)
            .setNeutralButton(resources.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog,int id) {
                // Do nothing, the dialog just closes
            }})
            .setView(viewShortcut)
            .setNegativeButton(resources.getString(R.string.Delete), new DialogInterface.OnClickListener() {
              // Blanks all four keys of the slot; the empty intent string makes
              // refreshShortcutViews show the add placeholder.
              public void onClick(DialogInterface dialog,int id) {
                savedIntent = null;
                shortcutFullName.setText("");
                shortcutNameInput.setText("");
                shortcutPreview.setImageDrawable(null);

                editor.putInt("Sc_mode_"+String.valueOf(shortcut_num),0);
                editor.putString("Sc_intent_"+String.valueOf(shortcut_num),"");
                editor.putString("Sc_full_name_"+String.valueOf(shortcut_num),"");
                editor.putString("Sc_name_"+String.valueOf(shortcut_num),"");
                editor.apply();
                refreshShortcutViews();
                Noti.updateNotification(getApplicationContext());
            }})
            .setView(viewShortcut)
            .setPositiveButton(resources.getString(R.string.Save), new DialogInterface.OnClickListener() {
              // Picking an app for slot 3 and typing a name stores that intent's toUri(0) string
              // in Sc_intent_3, the app label in Sc_full_name_3, the typed text in Sc_name_3 and 1
              // in Sc_mode_3; the name may be empty.
              public void onClick(DialogInterface dialog,int id) {
                String this_shortcut_name = shortcutNameInput.getText().toString();
                if (savedIntent != null) {
                  Log.d("Test", "Saved_intent :" + savedIntent);
                  // toUri(0) is the counterpart of the parseUri(..., 0) call used when the dialog
                  // opens.
                  String saved_uri = savedIntent.toUri(0);
                  Log.d("Test", "Saved_uri :" + saved_uri);
                  editor.putInt("Sc_mode_"+String.valueOf(shortcut_num),selectionMode);
                  editor.putString("Sc_intent_"+String.valueOf(shortcut_num),saved_uri);
                  editor.putString("Sc_full_name_"+String.valueOf(shortcut_num),shortcutFullName.getText().toString());
                  editor.putString("Sc_name_"+String.valueOf(shortcut_num),this_shortcut_name);
                  editor.apply();
                  refreshShortcutViews();
                  Noti.updateNotification(getApplicationContext());
                }
            }});

    AlertDialog modifyDialog = builder.create();
    modifyDialog.show();
  }

  /**
   * Fills the open dialog's candidate from a picker result; a result other than RESULT_OK leaves
   * savedIntent at the null the picker button set.
   */
  @Override
  protected void onActivityResult(int request_code, int result_code, Intent data) {
    super.onActivityResult(request_code,result_code,data);
    switch (request_code){
      case 12010:
        if(result_code == Activity.RESULT_OK) {
          try {
            PackageManager packageManager = this.getPackageManager();
            // The label comes from the package's application info and the icon from the picked
            // activity; if either lookup fails, savedIntent is not set.
            ApplicationInfo app = packageManager.getApplicationInfo(
                    data.getComponent().getPackageName(), 0);
            Drawable app_icon = packageManager.getActivityIcon(data);
            savedIntent = data;
            shortcutPreview.setImageDrawable(app_icon);
            shortcutFullName.setText(app.loadLabel(packageManager).toString());
          } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
          }
        }
        break;
      case 12011:
        if(result_code == Activity.RESULT_OK){
          try {
          // The chooser's app returns the launch intent, name and bitmap as extras; if the intent
          // extra is missing, savedIntent becomes null and Save does nothing.
          Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
          String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
          Bitmap icon = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
          Drawable app_icon = new BitmapDrawable(getResources(),icon);
          savedIntent = intent;
          shortcutPreview.setImageDrawable(app_icon);
          shortcutFullName.setText(name);
          } catch (Exception e){
            e.printStackTrace();
          }
        }
        break;
    }
  }

  /**
   * Binds the toolbar and the slot views, draws the slots, then either hides the banner or starts
   * loading an ad.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_shortcut);
    // Kept in a field because refreshShortcutViews, showShortcutDialog and the menu handlers all
    // read it.
    prefs = getApplicationContext().getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
    prefsEditor = prefs.edit();
    Context appContext = getApplicationContext();
    Resources resources = getResources();
    this.appContext = getApplicationContext();

    Drawable overflowIcon = ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_stat_menu);
    Toolbar myToolBar = findViewById(R.id.shortcut_toolbar);
    myToolBar.setTitleTextColor(getColor(R.color.colorWhite));
    // The toolbar title is a user-stored string under NotiMode_title_12, and is empty when absent.
    myToolBar.setTitle(prefs.getString("NotiMode_title_12",""));
    myToolBar.setOverflowIcon(overflowIcon);
    // Set the Toolbar to act as AppBar for this Activity window
    setSupportActionBar(myToolBar);

    // Configure the app bar set above
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    myToolBar.setNavigationIcon(R.drawable.icon_white_arrow);

    // These views must be bound before the refreshShortcutViews call below, which writes to each
    // of them.
    mainScroll = findViewById(R.id.main_scroll);
    shortcutIcon1 = findViewById(R.id.sc_icon_1);
    shortcutIcon2 = findViewById(R.id.sc_icon_2);
    shortcutIcon3 = findViewById(R.id.sc_icon_3);
    shortcutIcon4 = findViewById(R.id.sc_icon_4);
    shortcutIcon5 = findViewById(R.id.sc_icon_5);
    shortcutIcon6 = findViewById(R.id.sc_icon_6);
    shortcutIcon7 = findViewById(R.id.sc_icon_7);
    shortcutIcon8 = findViewById(R.id.sc_icon_8);
    shortcutIcon9 = findViewById(R.id.sc_icon_9);
    shortcutIcon10 = findViewById(R.id.sc_icon_10);

    shortcutTitle1 = findViewById(R.id.sc_title_1);
    shortcutTitle2 = findViewById(R.id.sc_title_2);
    shortcutTitle3 = findViewById(R.id.sc_title_3);
    shortcutTitle4 = findViewById(R.id.sc_title_4);
    shortcutTitle5 = findViewById(R.id.sc_title_5);
    shortcutTitle6 = findViewById(R.id.sc_title_6);
    shortcutTitle7 = findViewById(R.id.sc_title_7);
    shortcutTitle8 = findViewById(R.id.sc_title_8);
    shortcutTitle9 = findViewById(R.id.sc_title_9);
    shortcutTitle10 = findViewById(R.id.sc_title_10);

    refreshShortcutViews();

    //use ads only if user did not donate
    adView = findViewById(R.id.adView);
    // The banner is hidden when the donated flag is true or the Ads_start_banner_hoursKey value is
    // nonzero; otherwise Mobile Ads is started and a banner requested.
    if (prefs.getBoolean("Feedback_donatedKey",false) || (prefs.getInt("Ads_start_banner_hoursKey",0) != 0)) {
      adView.setVisibility(View.GONE);
      if (adView != null) {
        adView.destroy();
      }
    }else{
      // The completion callback is empty; the ad load below does not wait for it.
      MobileAds.initialize(this, new OnInitializationCompleteListener() {
        @Override
        public void onInitializationComplete(InitializationStatus initializationStatus) {}
      });
      // The "npa" extra reaches the ad network through the AdMobAdapter extras bundle attached to
      // this request.
      Bundle extras = new Bundle();
      extras.putString("npa", "1");
      AdRequest.Builder builder = new AdRequest.Builder();
      builder.addNetworkExtrasBundle(AdMobAdapter.class,extras);

      AdRequest adRequest = builder.build();

      // Start loading the ad in the background.
      adView.loadAd(adRequest);
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_a, menu);
    // Returning true makes the inflated menu show.
    return true;
  }

  @Override
  protected void onDestroy() {
    // Releases the banner before the activity is torn down.
    adView.destroy();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      // Each handled item starts its screen and returns true; anything else goes to the
      // superclass.
      case R.id.action_settings:
        startActivity(new Intent(this, SettingsActivity.class));
        return true;

      case R.id.action_feedback:
        startActivity(new Intent(this, FeedbackActivity.class));
        return true;

      case R.id.action_help:
        startActivity(new Intent(this, HelpActivity.class));
        return true;

      case R.id.action_main:
        startActivity(new Intent(this, MainActivity.class));
        return true;

      // MyNotesActivity is told which of two notes to open through My_notes_numKey, written before
      // it starts.
      case R.id.action_my_notes_1:
        prefsEditor.putInt("My_notes_numKey",1);
        prefsEditor.apply();
        startActivity(new Intent(this, MyNotesActivity.class));
        return true;

      case R.id.action_my_notes_2:
        prefsEditor.putInt("My_notes_numKey",2);
        prefsEditor.apply();
        startActivity(new Intent(this, MyNotesActivity.class));
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onPause() {
    // Stops ad work while the activity is not in the foreground.
    adView.pause();
    super.onPause();
  }

  @Override
  protected void onResume() {
    // Redraws slots, since preferences may have changed elsewhere, and lowers Ads_counterKey by
    // one on each resume, for example from 0 to -1.
    adView.resume();
    super.onResume();
    refreshShortcutViews();
    boolean pref_donated = prefs.getBoolean("Feedback_donatedKey",true);
    prefsEditor.putInt("Ads_counterKey",prefs.getInt("Ads_counterKey",0)-1);
    prefsEditor.apply();
  }

  @Override
  protected void onStart() {
    // Resumes the banner and redraws the slots each time the activity becomes visible.
    adView.resume();
    super.onStart();
    refreshShortcutViews();
  }

  @Override
  protected void onStop() {
    adView.pause();
    super.onStop();
  }

  /**
   * Each handler opens the dialog for its own slot; the public void (View) form matches what
   * Android needs for XML onClick handlers.
   */
  public void sc_1(View view) {
    showShortcutDialog(1);
  }

  public void sc_2(View view) {
    showShortcutDialog(2);
  }

  public void sc_3(View view) {
    showShortcutDialog(3);
  }

  public void sc_4(View view) {
    showShortcutDialog(4);
  }

  public void sc_5(View view) {
    showShortcutDialog(5);
  }

  public void sc_6(View view) {
    showShortcutDialog(6);
  }

  public void sc_7(View view) {
    showShortcutDialog(7);
  }

  public void sc_8(View view) {
    showShortcutDialog(8);
  }

  public void sc_9(View view) {
    showShortcutDialog(9);
  }

  public void sc_10(View view) {
    showShortcutDialog(10);
  }

}
