package com.amazonaws.iot.greengrass.streammanager.store.exceptions;

/**
 * Thrown when the client attempts to create a message stream which already exists.
 */
public class StreamAlreadyExistsException extends StoreException {
    /**
     * Raised when a create is requested for a message stream name that is already in use.
     */
    public StreamAlreadyExistsException(String msg) {
        super(msg);
    }
}
