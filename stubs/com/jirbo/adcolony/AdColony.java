// Stand-in for the AdColony SDK's AdColony: the zones given to configure are active, and a video
// (AdColonyV4VCAd.show) plays as a placeholder popup over the screen last configured or resumed,
// then reports a successful view to every V4VC listener.
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdColony {
    private static final List<AdColonyV4VCListener> listeners = new ArrayList<AdColonyV4VCListener>();
    private static final Set<String> zones = new HashSet<String>();
    static Activity activity = null;

    public static void configure(Activity activity, String clientOptions, String appId,
            String... zoneIds) {
        AdColony.activity = activity;
        zones.addAll(Arrays.asList(zoneIds));
    }

    public static synchronized void addV4VCListener(AdColonyV4VCListener listener) {
        listeners.add(listener);
    }

    public static synchronized void removeV4VCListener(AdColonyV4VCListener listener) {
        listeners.remove(listener);
    }

    public static String statusForZone(String zoneId) {
        return zones.contains(zoneId) ? "active" : "off";
    }

    public static void resume(Activity activity) {
        AdColony.activity = activity;
    }

    public static void pause() {
    }

    static synchronized void reward(boolean success) {
        for (AdColonyV4VCListener listener : new ArrayList<AdColonyV4VCListener>(listeners)) {
            try {
                listener.onAdColonyV4VCReward(new AdColonyV4VCReward(success));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
