// Stand-in for the in-app billing service: it answers unpaid, runs one operation at a time and calls back on the main thread.
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Unlike Google Play billing, this stub reaches no store and shows no purchase screen. Setup
 * always succeeds, and the constructor ignores its context and key. A purchase fails unless
 * grantNextPurchase was called first, and only this helper's own in-memory inventory remembers
 * what was bought.
 */
public class BillingHelper {
    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    public static class AsyncInProgressException extends Exception {
        public AsyncInProgressException(String message) {
            super(message);
        }
    }

    private static boolean grantNextPurchase;

    /** For tests only: the next purchase flow, of any helper, succeeds and the item is owned until consumed. */
    public static void grantNextPurchase() {
        grantNextPurchase = true;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Inventory inventory = new Inventory();
    private String running; // the async operation in progress, null when idle

    public BillingHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final OnSetupFinishedListener listener) {
        handler.post(() -> listener.onSetupFinished(new BillingResult(0, "Setup done")));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            final OnPurchaseFinishedListener listener, String extraData) throws AsyncInProgressException {
        start("launchPurchaseFlow");
        final Purchase purchase = grantNextPurchase ? new Purchase(sku) : null;
        grantNextPurchase = false;
        finish(() -> {
            if (purchase == null) {
                listener.onPurchaseFinished(new BillingResult(1, "Purchase not made"), null);
            } else {
                inventory.add(purchase);
                listener.onPurchaseFinished(new BillingResult(0, "Purchased"), purchase);
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws AsyncInProgressException {
        start("queryInventory");
        finish(() -> listener.onQueryInventoryFinished(new BillingResult(0, "Inventory read"), inventory));
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws AsyncInProgressException {
        start("consume");
        finish(() -> listener.onConsumeFinished(purchase, inventory.remove(purchase)
                ? new BillingResult(0, "Consumed") : new BillingResult(8, "Item not owned")));
    }

    /** No billing screen is ever started, so no activity result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        handler.removeCallbacksAndMessages(null);
        running = null;
    }

    private void start(String operation) throws AsyncInProgressException {
        if (running != null) {
            throw new AsyncInProgressException(operation + " refused: " + running + " is still running");
        }
        running = operation;
    }

    private void finish(final Runnable callback) {
        handler.post(() -> {
            running = null;
            callback.run();
        });
    }
}
