package com.raltatia.datacollection.exceptions;

/**
 * Thrown when the API key cannot be decrypted or lacks a field.
 */
public class ApiKeyErrorException extends Exception {

    public ApiKeyErrorException(String message) {
        super(message);
    }
}
