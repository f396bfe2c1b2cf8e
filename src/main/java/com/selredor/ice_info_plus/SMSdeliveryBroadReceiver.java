package com.selredor.ice_info_plus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

/**
 * Receives the delivery report for alarm SMS and marks the delivered alarm in preferences.
 */
public class SMSdeliveryBroadReceiver extends BroadcastReceiver {
    /**
     * The one instance that is registered at run time, so a later registration first removes the
     * earlier one.
     */
    static final SMSdeliveryBroadReceiver registered = new SMSdeliveryBroadReceiver();


    private SharedPreferences prefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action1 = "ICE_INFO_PLUS_SMS_DELIVERED";
        // The system sets Activity.RESULT_OK as the result code of a status report, also of one
        // that tells of a failed delivery.

        // Create or pull up preferences
        prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);

        // Create SharedPreferences editor
        SharedPreferences.Editor editor = prefs.edit();

        Resources resources = context.getResources();

        // Only the delivery action string is handled; other actions are ignored.
        if(intent.getAction().equals(action1)){

            switch (getResultCode())
            {
                case Activity.RESULT_OK:
                    Log.d("SMS deli", "SMS delivery ok ");

                    //Checked the intent and the value that you sent
                    Bundle extras = intent.getExtras();
                    Log.d("SMS deli", "intent is " + extras);

                    // The report's status tells the outcome: from 0x20 on (TS 23.040 TP-Status)
                    // the message is not delivered yet or failed; 3GPP2 keeps its error class in
                    // bits 25-24. Without a report the result code alone counts.
                    String format = intent.getStringExtra("format");
                    SmsMessage report = SmsMessage.createFromPdu(intent.getByteArrayExtra("pdu"), format);
                    boolean delivered = report == null || (SmsMessage.FORMAT_3GPP2.equals(format)
                            ? (report.getStatus() >> 24) == 0 : report.getStatus() < 0x20);

                    if (extras != null && delivered) {
                        // extra_key carries the alarm number as a string, "1" to "3". Any other
                        // value writes nothing, but apply() still runs.
                        String value = extras.getString("extra_key");
                        Log.d("SMS deli", "value is " + value);

                        // Alarm SMS was delivered, set its counter to 9999
                        if(value.equals("1")){
                            // 9999 is past the limit of 3 runs, so this stage sends and calls no
                            // more until the counters are reset.
                            editor.putInt("Alarm1CounterKey",9999);
                        }else if(value.equals("2")){
                            editor.putInt("Alarm2CounterKey",9999);
                        }else if(value.equals("3")){
                            editor.putInt("Alarm3CounterKey",9999);
                        }
                        editor.apply();
                    }

                    break;

                // A result of 0 is only logged; no counter changes. Other result codes match no
                // case and are ignored.
                case Activity.RESULT_CANCELED:
                    Log.d("SMS deli", "SMS delivery NOT OK!!!!");

                    //Checked the intent and the value that you sent
                    extras = intent.getExtras();
                    Log.d("SMS deli", "intent is " + extras);

                    if (extras != null) {
                        String value = extras.getString("extra_key");
                        Log.d("SMS deli", "value is " + value);
                    }
                    break;
            }

        }

    }
}
