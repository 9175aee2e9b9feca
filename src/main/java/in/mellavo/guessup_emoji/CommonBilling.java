/*
 * get() needs setActivity first and builds the single instance with an IabHelper on that activity.
 * buyPackage clears both flags and starts the purchase flow. The purchase listener consumes a paid
 * purchase, and the consume listener then grants that SKU's contents through Game. The static
 * activity is shared by all of these: a later setActivity changes where the flow launches and
 * where messages show, but the helper keeps the activity it was built with.
 */
package in.mellavo.guessup_emoji;

import android.app.Activity;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Purchase;

import java.util.HashMap;

/**
 * In-app purchases, one per process, bound to the current store screen. A paid purchase is
 * consumed, then granted: purchaseSuccess is set once it is paid, grantSuccess once it is
 * granted.
 */
public class CommonBilling {
    private static CommonBilling commonBilling = null;
    private static Activity activity = null;

    /** Spins packs (BuySpinsActivity) and premium packs' coins (PremiumWhatsappActivity). */
    private static final HashMap<String, Integer> SPINS_SKUS = new HashMap<String, Integer>();
    private static final HashMap<String, Integer> PREMIUM_SKUS = new HashMap<String, Integer>();

    static {
        SPINS_SKUS.put("in.mellavo.guessup_emoji.spins_50", 50);
        SPINS_SKUS.put("in.mellavo.guessup_emoji.spins_250", 250);
        PREMIUM_SKUS.put("in.mellavo.guessup_emoji.whatsapp_100", 100);
        PREMIUM_SKUS.put("in.mellavo.guessup_emoji.whatsapp_300", 300);
        PREMIUM_SKUS.put("in.mellavo.guessup_emoji.whatsapp_1000", 1000);
    }

    public IabHelper mHelper;
    /**
     * Screens can read both flags after the flow: purchaseSuccess without grantSuccess means the
     * player paid but consuming or granting failed.
     */
    public boolean purchaseSuccess = false;
    public boolean grantSuccess = false;

    private CommonBilling() {
        mHelper = new IabHelper(activity);
    }

    public static void setActivity(Activity act) {
        activity = act;
    }

    /**
     * Throws until an activity is set. Once built, the instance is kept even when the activity
     * changes later.
     */
    public static CommonBilling get() throws Exception {
        if (activity == null) {
            throw new Exception("Billing activity needs to be set before getting billing object.");
        }
        if (commonBilling == null) {
            commonBilling = new CommonBilling();
        }
        return commonBilling;
    }

    public void buyPackage(String sku) {
        purchaseSuccess = false;
        grantSuccess = false;
        // The flags are reset first, so values left over from an earlier purchase are not read for
        // this one. The purchase is launched with an empty developer payload.
        mHelper.launchPurchaseFlow(activity, sku, InAppBillingActivity.BUY_REQ_CODE, purchaseListener, "");
    }

    private final IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // On failure the message is tracked, the player is told nothing was bought, and both
            // flags stay false.
            if (result.isFailure()) {
                Track.trackCounter("store", "purchase", "fail", result.getMessage(), "", "", "", "0", "");
                Util.showMessage(activity, "Purchase not completed: nothing was bought.");
                return;
            }
            purchaseSuccess = true;
            // Consuming before granting makes a consumable Play product buyable again.
            mHelper.consumeAsync(purchase, consumeListener);
        }
    };

    private final IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            try {
                // A consume failure, or Game.get() throwing, ends in the catch: nothing is
                // granted, grantSuccess stays false, and the generic error is shown.
                if (result.isFailure()) {
                    throw new Exception(result.getMessage());
                }
                grant(Game.get(), purchase.getSku());
                grantSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
                Util.showMessage(activity, activity.getResources().getString(R.string.error_generic));
            }
        }
    };

    /** Adds what the pack holds: coins by InAppBillingActivity's COIN_SKUS, spins, or a premium pack's coins. */
    private void grant(Game game, String sku) {
        // All three tables are checked independently, and every matching COIN_SKUS entry grants
        // its key as coins. For example, whatsapp_300 matches only PREMIUM_SKUS and adds 300 coins
        // with source "purchase".
        for (int i = 0; i < InAppBillingActivity.COIN_SKUS.size(); i++) {
            if (InAppBillingActivity.COIN_SKUS.valueAt(i).equals(sku)) {
                game.addCash(InAppBillingActivity.COIN_SKUS.keyAt(i), "purchase", sku, "");
            }
        }
        if (SPINS_SKUS.containsKey(sku)) {
            game.addSpin(SPINS_SKUS.get(sku));
        }
        if (PREMIUM_SKUS.containsKey(sku)) {
            game.addCash(PREMIUM_SKUS.get(sku), "purchase", sku, "");
        }
    }
}
