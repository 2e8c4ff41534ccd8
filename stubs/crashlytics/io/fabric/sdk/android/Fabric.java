/*
 * STAND-IN for the Fabric kit loader, which no package registry serves. It holds only the member
 * the app calls and starts nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
