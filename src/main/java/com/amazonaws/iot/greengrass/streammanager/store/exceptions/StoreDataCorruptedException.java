package com.amazonaws.iot.greengrass.streammanager.store.exceptions;

/**
 * Thrown when data is corrupted.
 */
public class StoreDataCorruptedException extends StoreException {
    /**
     * FileLogSegment's repair catches this to step back one index entry, or to stop rebuilding the
     * index at a bad record.
     */
    public StoreDataCorruptedException(String msg) {
        super(msg);
    }
}
