package in.mellavo.guessup_emoji;

import android.app.Activity;

import com.android.vending.billing.IabHelper;

/**
 * In-app purchases, one per process, bound to the current store screen.
 */
public class CommonBilling {
    private static CommonBilling commonBilling = null;
    private static Activity activity = null;

    public IabHelper mHelper;
    public boolean purchaseSuccess = false;
    public boolean grantSuccess = false;

    private CommonBilling() {
        mHelper = new IabHelper(activity);
    }

    public static void setActivity(Activity act) {
        activity = act;
    }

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
    }
}
