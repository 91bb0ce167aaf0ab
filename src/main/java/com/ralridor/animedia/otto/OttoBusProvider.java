/*
 * Hands out one process-wide bus, created at class load, so posters and subscribers share it.
 */
package com.ralridor.animedia.otto;

import com.squareup.otto.Bus;

public final class OttoBusProvider {
    private static final Bus BUS = new OttoBus();

    private OttoBusProvider() {
        // No instances..
    }

    public static Bus getInstance() {
        return BUS;
    }
}
