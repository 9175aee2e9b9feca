// Stand-in for Google Analytics' CampaignTrackingReceiver: remembers the last install
// referrer it received, sends nothing.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    private static String lastReferrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getStringExtra("referrer") != null) {
            synchronized (CampaignTrackingReceiver.class) {
                lastReferrer = intent.getStringExtra("referrer");
            }
        }
    }

    public static synchronized String getLastReferrer() {
        return lastReferrer;
    }
}
