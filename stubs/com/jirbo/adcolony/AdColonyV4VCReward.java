// Stand-in for the AdColony SDK's AdColonyV4VCReward: whether a rewarded video was watched.
package com.jirbo.adcolony;

public class AdColonyV4VCReward {
    private final boolean success;

    public AdColonyV4VCReward(boolean success) {
        this.success = success;
    }

    public boolean success() {
        return success;
    }
}
