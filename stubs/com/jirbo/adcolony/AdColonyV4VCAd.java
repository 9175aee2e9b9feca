// Stand-in for the AdColony SDK's AdColonyV4VCAd: show() plays a placeholder video, a popup that
// closes itself after VIDEO_MILLIS and then reports the reward to the listeners.
package com.jirbo.adcolony;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

public class AdColonyV4VCAd {
    public static final int VIDEO_MILLIS = 2000;
    private final String zoneId;

    public AdColonyV4VCAd(String zoneId) {
        this.zoneId = zoneId;
    }

    public void show() {
        final AlertDialog video = new AlertDialog.Builder(AdColony.activity)
                .setMessage("Video ad (stand-in) playing…").setCancelable(false).show();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                video.dismiss();
                AdColony.reward(true);
            }
        }, VIDEO_MILLIS);
    }
}
