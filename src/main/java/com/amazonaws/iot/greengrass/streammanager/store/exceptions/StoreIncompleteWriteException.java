/*
 * Store error for a short write; given 32 and 10, the count constructor's message reads "expected
 * written bytes: 32, actual written bytes: 10".
 */
package com.amazonaws.iot.greengrass.streammanager.store.exceptions;

public class StoreIncompleteWriteException extends StoreException {
    public StoreIncompleteWriteException(String msg) {
        super(msg);
    }

    public StoreIncompleteWriteException(int expectedWrittenBytes, int actualWrittenBytes) {
        super(String.format("expected written bytes: %d, actual written bytes: %d", expectedWrittenBytes,
                actualWrittenBytes));
    }
}
