package com.amazonaws.iot.greengrass.streammanager.store.exceptions;

/**
 * Thrown when an operation on message streams is performed after the store has been closed.
 */
public class StoreClosedException extends StoreException {
    /**
     * Signals use of a message stream after its store has been closed.
     */
    public StoreClosedException(String msg) {
        super(msg);
    }

    public StoreClosedException(Throwable t) {
        super(t);
    }
}
