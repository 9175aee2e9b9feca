// Stand-in for Fabric's io.fabric.sdk.android.Fabric: takes the kits it is given, starts nothing
// and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
