/*
 * Checked exception carrying only a message, like AuthorizationException.
 */
package com.norrilin.mobilesdk.exceptions;

/**
 * Thrown when no network is available.
 */
public class ConnectionException extends Exception {

    public ConnectionException(String message) {
        super(message);
    }
}
