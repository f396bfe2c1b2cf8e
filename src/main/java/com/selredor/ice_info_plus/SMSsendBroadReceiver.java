package com.selredor.ice_info_plus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

/**
 * Logs the result of the sent report for this app's SMS. It changes no state.
 */
public class SMSsendBroadReceiver extends BroadcastReceiver {
    /**
     * The one instance that is registered at run time, so a later registration first removes the
     * earlier one.
     */
    static final SMSsendBroadReceiver registered = new SMSsendBroadReceiver();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action1 = "ICE_INFO_PLUS_SMS_SENT";
        // Activity.RESULT_OK is the result code set when the message was sent.

        Resources resources = context.getResources();

        if(intent.getAction().equals(action1)){

            switch (getResultCode())
            {
                case Activity.RESULT_OK:

                    Log.d("SMS send", "SMS send ok ");

                    //Checked the intent and the value that you sent
                    Bundle extras = intent.getExtras();
                    Log.d("SMS send", "intent is " + extras);

                    if (extras != null) {
                        String value = extras.getString("extra_key");
                        Log.d("SMS send", "value is " + value);
                    }

                    break;

                // Send failures arrive here with other result codes and are ignored.
                default:
                    break;
            }
        }
    }
}
