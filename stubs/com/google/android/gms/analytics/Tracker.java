// Stand-in for Google Analytics' Tracker: keeps every hit it is sent (with the current screen
// name under "screenName") in memory, sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized String getScreenName() {
        return screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        if (screenName != null && !hit.containsKey("screenName")) {
            hit.put("screenName", screenName);
        }
        hits.add(hit);
    }

    /** Copies of the hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<Map<String, String>>(hits);
    }
}
