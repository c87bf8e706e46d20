/*
 * Checked exception that carries only a message, with no cause.
 */
package com.zoho.zcp.cache.cp.v200.exception;

public class InvalidCredentialException extends Exception {

    private static final long serialVersionUID = -5232168534641579791L;

    public InvalidCredentialException(String message) {
        super(message);
    }
}
