// Stand-in for Google Analytics' HitBuilders: builds a hit as a plain map for Tracker.send.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /** A screen-view hit: "hitType" is "appview"; custom dimension i is under "cd" + i. */
    public static class AppViewBuilder {
        private final Map<String, String> params = new HashMap<String, String>();

        public AppViewBuilder() {
            params.put("hitType", "appview");
        }

        public AppViewBuilder setCustomDimension(int index, String dimension) {
            params.put("cd" + index, dimension);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }
}
