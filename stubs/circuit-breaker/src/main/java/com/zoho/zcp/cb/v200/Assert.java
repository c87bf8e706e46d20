// Stand-in for the outside circuit-breaker library com.zoho.zcp.cb.v200, which no registry serves;
// it hands the work to resilience4j (see README).
package com.zoho.zcp.cb.v200;

/**
 * Stand-in for the circuit-breaker library's argument check.
 */
public final class Assert {

    private Assert() {
    }

    public static void isTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
