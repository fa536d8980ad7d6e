// Stand-in for the TrueTime NTP client (com.instacart.library.truetime), not served on Maven Central: after initialize() it gives the device clock.
package com.instacart.library.truetime;

import java.io.IOException;
import java.util.Date;

public class TrueTime {
    private static final TrueTime INSTANCE = new TrueTime();
    private static volatile boolean initialized;

    protected TrueTime() {
    }

    public static TrueTime build() {
        return INSTANCE;
    }

    /**
     * The real client queries an NTP server here and may throw; the stand-in only marks itself
     * ready.
     */
    public void initialize() throws IOException {
        initialized = true;
    }

    public static Date now() {
        if (!initialized) {
            throw new IllegalStateException("You need to call init() on TrueTime at least once.");
        }
        return new Date();
    }
}
