/*
 * During segment repair this is caught like corrupted data, so the scan falls back to the previous
 * index entry.
 */
package com.amazonaws.iot.greengrass.streammanager.store.exceptions;

public class StoreIncompleteReadException extends StoreException {
    public StoreIncompleteReadException(String msg) {
        super(msg);
    }

    public StoreIncompleteReadException(int expectedReadBytes, int actualReadBytes) {
        super(String.format("expected read bytes: %d, actual read bytes: %d", expectedReadBytes, actualReadBytes));
    }
}
