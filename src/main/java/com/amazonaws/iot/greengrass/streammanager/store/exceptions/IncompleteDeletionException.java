package com.amazonaws.iot.greengrass.streammanager.store.exceptions;

/**
 * Thrown when deleting a message stream fails to delete all stored data.
 */
public class IncompleteDeletionException extends StoreException {
    /**
     * Construct an exception.
     *
     * @param message a message describing the error
     * @param e the cause
     */
    public IncompleteDeletionException(String message, Throwable e) {
        // Keeps the underlying cause so callers can see why the stored data was not fully removed.
        super(message, e);
    }
}
