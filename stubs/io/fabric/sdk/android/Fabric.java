package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric kit loader, which no registry serves: there is no crash-reporting
 * service here, so it starts nothing.
 */
public final class Fabric {

    private Fabric() {
    }

    /**
     * Returns void, unlike Fabric's own with, which returns the Fabric instance.
     */
    public static void with(Context context, Object... kits) {
    }
}
