package com.amazonaws.iot.greengrass.streammanager.store.exceptions;

/**
 * The checked base of every failure the store reports.
 */
public class StoreException extends Exception {
    public StoreException(String msg) {
        super(msg);
    }

    public StoreException(Throwable t) {
        super(t);
    }

    public StoreException(String message, Throwable t) {
        super(message, t);
    }
}
