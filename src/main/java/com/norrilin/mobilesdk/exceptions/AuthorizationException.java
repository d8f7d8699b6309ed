/*
 * A checked exception, so callers of showCameraInterface must catch or declare it.
 */
package com.norrilin.mobilesdk.exceptions;

/**
 * Thrown when the licence key is invalid, not activated or its account is disabled.
 */
public class AuthorizationException extends Exception {

    public AuthorizationException(String message) {
        super(message);
    }
}
