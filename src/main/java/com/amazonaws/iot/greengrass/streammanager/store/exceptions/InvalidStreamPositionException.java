/*
 * Signals a sequence number the segment cannot serve; FileLogSegment.read returns it as lastError
 * instead of throwing it, such as when outside [baseSeqNum, nextSeqNum).
 */
package com.amazonaws.iot.greengrass.streammanager.store.exceptions;

public class InvalidStreamPositionException extends StoreException {
    public InvalidStreamPositionException(Throwable e) {
        super(e);
    }

    public InvalidStreamPositionException(String msg) {
        super(msg);
    }

    public InvalidStreamPositionException(String message, Throwable e) {
        super(message, e);
    }
}
