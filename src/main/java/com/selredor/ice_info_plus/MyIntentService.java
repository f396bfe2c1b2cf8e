/*
 * Turns a numeric request code, sent as an Intent extra, into the launch of one of two activities.
 * IntentService runs onHandleIntent on a worker thread, one intent at a time. Codes 10, 11 and 12
 * first store index 1, 2 or 3 under MapShowLocationKey and then open MapActivity. Code 2 opens
 * MapActivity without touching that key, and code 1 or any other code opens IceActivity.
 */
package com.selredor.ice_info_plus;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

// An Intent service
public class MyIntentService extends IntentService {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;  // SharedPreferences editor


    public MyIntentService() {
        super("MyProfileIntentService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        Intent myIntent = null;

        // Create or pull up preferences
        prefs = getApplicationContext().getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);

        // Create or open SharedPreferences editor
        editor = prefs.edit();

        if (intent != null){

            // A missing extra gives 0, which falls to the default case and opens IceActivity.
            int requestCode = intent.getIntExtra( "IntentService_requestCode", 0);


            switch(requestCode) {

                case 1:
                    // Start ICE activity
                    myIntent= new Intent(this,  IceActivity.class);
                    break;
                // Code 2 leaves MapShowLocationKey as it is, so any index stored by an earlier 10
                // to 12 request stays in place.
                case 2:
                    myIntent= new Intent(this,  MapActivity.class);
                    break;
                case 10:
                    // Open Map activity
                    // Put index to the editor so Map activity will know which location to show
                    editor.putInt("MapShowLocationKey", 1).apply();
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so a read of this key in the same process after the launch sees
                    // the new index.
                    myIntent= new Intent(this,  MapActivity.class);
                    break;
                case 11:
                    editor.putInt("MapShowLocationKey", 2).apply();
                    myIntent= new Intent(this, MapActivity.class);
                    break;
                case 12:
                    editor.putInt("MapShowLocationKey", 3).apply();
                    myIntent= new Intent(this,  MapActivity.class);
                    break;
                default:
                    myIntent= new Intent(this,  IceActivity.class);
                    break;
            }
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
            // CLEAR_TASK with it clears the task the activity would join, so the target starts at
            // its root.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(myIntent);

        }
    }
}
