package com.raltatia.datacollection.exceptions;

/**
 * Thrown when the SDK is used without a context or before its key is stored.
 */
public class SdkNotInitialisedException extends Exception {

    public SdkNotInitialisedException(String message) {
        super(message);
    }
}
