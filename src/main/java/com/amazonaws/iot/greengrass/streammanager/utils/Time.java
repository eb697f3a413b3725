package com.amazonaws.iot.greengrass.streammanager.utils;

import java.time.Instant;

/**
 * The clock the store reads.
 */
public final class Time {
    private Time() {
    }

    /**
     * The current time.
     */
    public static Instant currentInstant() {
        return Instant.now();
    }
}
