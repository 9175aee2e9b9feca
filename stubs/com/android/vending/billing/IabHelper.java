// Stand-in for the Google Play in-app billing client (the billing sample's IabHelper) and the
// store behind it: no Play Store. The store answers every purchase unpaid, as a purchase the
// player cancelled; only tests set `paid`, and then it charges and hands out a purchase that
// must be consumed before it is granted. The result comes back, a moment later, through the
// buying screen's onActivityResult, which hands it to handleActivityResult.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    /** Milliseconds the store takes to consume a purchase. */
    public static final int CONSUME_MILLIS = 2000;

    /** Whether the stand-in store takes the payment: false, and only tests set it. */
    public static boolean paid = false;
    // purchase tokens the store charged and not yet consumed, with their skus
    private static final Map<String, String> owned = new HashMap<String, String>();
    private static int orders = 0;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context) {
        this.context = context;
    }

    public void launchPurchaseFlow(final Activity act, String sku, final int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        this.requestCode = requestCode;
        purchaseListener = listener;
        Intent data = null;
        if (paid) {
            String token = "token." + (++orders);
            synchronized (owned) {
                owned.put(token, sku);
            }
            data = new Intent().putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK)
                    .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}");
        }
        final Intent result = data;
        handler.post(new Runnable() {
            public void run() {
                try {
                    Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onResult.setAccessible(true);
                    onResult.invoke(act, requestCode, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** True when the result belonged to a purchase this client started. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        Purchase purchase = null;
        try {
            if (resultCode == Activity.RESULT_OK && data != null) {
                JSONObject json = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
                purchase = new Purchase(json.getString("productId"), json.getString("purchaseToken"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User cancelled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        handler.postDelayed(new Runnable() {
            public void run() {
                boolean wasOwned;
                synchronized (owned) {
                    wasOwned = owned.remove(purchase.getToken()) != null;
                }
                listener.onConsumeFinished(purchase, wasOwned
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume")
                        : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
            }
        }, CONSUME_MILLIS);
    }
}
