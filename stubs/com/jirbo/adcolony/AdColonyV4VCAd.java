// Stand-in for the AdColony SDK's AdColonyV4VCAd: compiles only for now; shows nothing.
package com.jirbo.adcolony;

public class AdColonyV4VCAd {
    private final String zoneId;

    public AdColonyV4VCAd(String zoneId) {
        this.zoneId = zoneId;
    }

    public void show() {
    }
}
