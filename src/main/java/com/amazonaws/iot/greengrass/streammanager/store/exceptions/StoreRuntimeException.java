/*
 * Unchecked, unlike the StoreException types, so callers need not declare it.
 */
package com.amazonaws.iot.greengrass.streammanager.store.exceptions;

public class StoreRuntimeException extends RuntimeException {

    public StoreRuntimeException(final String msg) {
        super(msg);
    }
}
