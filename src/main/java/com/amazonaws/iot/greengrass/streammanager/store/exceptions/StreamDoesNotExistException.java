/*
 * Checked store error holding only a message, with no constructor for a cause.
 */
package com.amazonaws.iot.greengrass.streammanager.store.exceptions;

public class StreamDoesNotExistException extends StoreException {
    public StreamDoesNotExistException(String message) {
        super(message);
    }
}
