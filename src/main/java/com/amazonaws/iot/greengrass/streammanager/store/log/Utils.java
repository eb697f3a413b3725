package com.amazonaws.iot.greengrass.streammanager.store.log;

import java.nio.file.Path;

/**
 * Helpers for segment file names.
 */
public final class Utils {
    private Utils() {
    }

    /**
     * The base sequence number from a segment file's name: "100.log" and "100.index" give 100.
     */
    public static long extractBaseSeqNumFromPath(Path path) {
        String fileName = path.getFileName().toString();
        return Long.parseLong(fileName.substring(0, fileName.lastIndexOf('.')));
    }
}
