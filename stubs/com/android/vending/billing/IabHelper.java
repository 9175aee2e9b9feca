// Stand-in for the Google Play in-app billing client: no store behind it yet.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

public class IabHelper {
    private final Context context;

    public IabHelper(Context context) {
        this.context = context;
    }

    /** True when the result belonged to a purchase this client started. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
