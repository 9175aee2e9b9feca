// Stand-in for the AdColony SDK's AdColony: compiles only for now; no zone is ever active,
// so no video is offered.
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AdColony {
    private static final List<AdColonyV4VCListener> listeners = new ArrayList<AdColonyV4VCListener>();

    public static void configure(Activity activity, String clientOptions, String appId,
            String... zoneIds) {
    }

    public static synchronized void addV4VCListener(AdColonyV4VCListener listener) {
        listeners.add(listener);
    }

    public static String statusForZone(String zoneId) {
        return "off";
    }

    public static void resume(Activity activity) {
    }

    public static void pause() {
    }
}
