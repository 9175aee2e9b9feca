// Stand-in for Fabric's io.fabric.sdk.android.Fabric: keeps the kits it is given in memory,
// starts nothing and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Fabric {
    private static final List<Object> kits = new ArrayList<Object>();

    public static synchronized void with(Context context, Object... newKits) {
        Collections.addAll(kits, newKits);
    }

    /** The kits passed to every with() call so far, oldest first. */
    public static synchronized List<Object> getKits() {
        return new ArrayList<Object>(kits);
    }
}
