/*
 * Checked exception carrying only a message; callers must declare or catch it.
 */
package com.zoho.zcp.cache.cp.v200.exception;

public class PoolNotInitializedException extends Exception {

    private static final long serialVersionUID = 6202515532076190642L;

    public PoolNotInitializedException(String message) {
        super(message);
    }

}
