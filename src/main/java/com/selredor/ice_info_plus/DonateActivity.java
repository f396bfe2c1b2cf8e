/*
 * Donation screen built on an in-app billing helper. onCreate derives the public key from
 * resources with buildKey, creates the helper and starts its setup. Each of the three button
 * handlers launches a purchase flow for its own SKU and request code, and the result returns
 * through onActivityResult to the helper. A successful purchase of the current SKU stores
 * Feedback_donatedKey, which stops the donate and banner countdown in Alarm_Slow_Receiver, and
 * starts an inventory query whose listener consumes that purchase. The helper is disposed in
 * onDestroy.
 */
package com.selredor.ice_info_plus;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import billing.BillingHelper;
import billing.BillingResult;
import billing.Inventory;
import billing.Purchase;

public class DonateActivity extends AppCompatActivity
{
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Resources resources;

    private BillingHelper billingClient;
    /**
     * Holds the SKU of the most recently launched flow; the purchase, inventory and consume
     * listeners all read this field, and the initial value applies only until a donate button
     * succeeds in launching.
     */
    private String productId = "android.test.purchased";

    // Rebuilds the public key from the resource string
    private String buildKey(String encodedPublicKey)
    {
        String keyStart = resources.getString(R.string.AppAvain1);
        String keyEnd = resources.getString(R.string.AppAvain2);
        String key = encodedPublicKey.replace(keyStart,keyEnd);
        key = key.substring(1);
        key = "M" + key;
        return key;
    }


    //In-app billing......
    public void queryInventory()
    {
        try {
            // The helper runs one async operation at a time; if another is still running it
            // throws, and the user only sees a toast.
            billingClient.queryInventoryAsync(inventoryListener);
        } catch (BillingHelper.AsyncInProgressException e) {
            Toast.makeText(getApplicationContext(), "Error launching purchase flow. Another async operation in progress.", Toast.LENGTH_LONG).show();
        }
    }

    BillingHelper.QueryInventoryFinishedListener inventoryListener = new BillingHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
            // On failure nothing is consumed, and the purchase stays owned.
            if (result.isFailure())
            {
                return;
            }
            else
            {
                try
                {
                    Log.d("DonateAct", "In-app billing OnQueryInventoryFinished: " + productId);

                    // Consume the purchased item
                    Purchase expiredPurchase = inv.getPurchase(productId);
                    billingClient.consumeAsync(expiredPurchase, consumeListener);
                }
                catch (BillingHelper.AsyncInProgressException e)
                {
                    // Consume type purchases failed
                    Toast.makeText(getApplicationContext(), "Error launching purchase flow. Another async operation in progress.", Toast.LENGTH_LONG).show();

                }
            }
        }
    };

    // Called when consumption is complete
    BillingHelper.OnConsumeFinishedListener consumeListener = new BillingHelper.OnConsumeFinishedListener() {

        @Override
        public void onConsumeFinished(Purchase aepResult, BillingResult resultResult)
        {
            if (resultResult.isSuccess())
            {
                // Handle consumption successfully
                Log.d("DonateAct", "In-app billing OnConsumeFinished: " + productId);
            }
        }
    };

    //Purchase listener
    BillingHelper.OnPurchaseFinishedListener purchaseListener = new BillingHelper.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase)
        {
            if (result.isFailure())
            {
                // Handle error
                return;
            }

            // Only a purchase whose SKU matches the last launched flow counts; for it the
            // inventory query, and through it the consume, is started and the donated flag is
            // stored.
            if (purchase.getSku().equals(productId))
            {
                Log.d("DonateAct", "In-app purchase finished: " + productId);

                queryInventory();

                editor.putBoolean("Feedback_donatedKey",true);
                editor.apply();
            }
        }
    };

    public void donate1(View v)
    {
        String sku = "1_donate_free";

        try
        {
            // The request code, 21501 here, is what handleActivityResult later receives, and each
            // button uses its own code and payload; productId is updated only if the launch does
            // not throw, so after an exception the previous value stays.
            billingClient.launchPurchaseFlow(this, sku, 21501,  purchaseListener, "1_donate_token");
            productId = sku;

            Log.d("DonateAct", "LaunchPurchaseFlow 1: " + productId);

        } catch (BillingHelper.AsyncInProgressException e) {

            Toast.makeText(getApplicationContext(), "Error launching purchase flow. Another async operation in progress.", Toast.LENGTH_LONG).show();
        }
    }

    public void donate2(View v)
    {
        String sku = "2_donate_free";

        try
        {
            billingClient.launchPurchaseFlow(this, sku, 21502,  purchaseListener, "2_donate_token");
            productId = sku;

            Log.d("DonateAct", "LaunchPurchaseFlow 2: " + productId);

        } catch (BillingHelper.AsyncInProgressException e) {

            Toast.makeText(getApplicationContext(), "Error launching purchase flow. Another async operation in progress.", Toast.LENGTH_LONG).show();
        }
    }

    public void donate3(View v)
    {
        String sku = "3_donate_free";

        try
        {
            billingClient.launchPurchaseFlow(this, sku, 21503,  purchaseListener, "3_donate_token");
            productId = sku;

            Log.d("DonateAct", "LaunchPurchaseFlow 3: " + productId);

        } catch (BillingHelper.AsyncInProgressException e) {

            Toast.makeText(getApplicationContext(), "Error launching purchase flow. Another async operation in progress.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("DonateAct", "onActivityResult: " + "requestCode=" + requestCode + " resultCode=" + resultCode);

        // Pass on the activity result to the helper for handling
        if (!billingClient.handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);

        //Load toolbar
        Toolbar toolbar = findViewById(R.id.feedback_toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        setSupportActionBar(toolbar);

        //Give us BackButton on Toolbar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.icon_white_arrow);

        //InitializeVariables
        resources = getResources();

        // Read preference
        prefs = (getApplicationContext().getSharedPreferences("Ice_info_plus_V1", MODE_PRIVATE));
        // One editor is created here and reused by the purchase listener when it stores the
        // donated flag.
        editor = prefs.edit();

        //------------------------------------------------------------------
        // Initialize in-app billing helper
        resources = getResources();
        String encodedPublicKey = resources.getString(R.string.AppAvain);
        encodedPublicKey = buildKey(encodedPublicKey);

        // Create the helper, passing it our context and the public key to verify signatures with
        billingClient = new BillingHelper(this, encodedPublicKey);

        billingClient.startSetup(new BillingHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (!result.isSuccess())
                {
                    Log.d("DonateAct", "In-app Billing setup failed: " + result);
                }
                else
                {
                    Log.d("DonateAct", "In-app Billing is set up OK");
                }
            }
        });
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingClient != null)
        {
            billingClient.dispose();
        }
        // The field is cleared after dispose, so the null check above skips a second dispose.
        billingClient = null;
    }

}
