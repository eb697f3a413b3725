/*
 * Checked store error; FileLogSegment wraps each caught IOException in it while opening or
 * deleting a segment.
 */
package com.amazonaws.iot.greengrass.streammanager.store.exceptions;

public class StoreIOException extends StoreException {
    public StoreIOException(String msg) {
        super(msg);
    }

    public StoreIOException(Throwable t) {
        super(t);
    }
}
