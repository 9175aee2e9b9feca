// Stand-in for the Crashlytics kit: an object handed to Fabric.with; reports nothing.
package com.crashlytics.android;

public class Crashlytics {
    public Crashlytics() {
    }
}
