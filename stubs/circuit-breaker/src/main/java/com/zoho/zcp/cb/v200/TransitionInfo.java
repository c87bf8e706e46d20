// Stand-in for the outside circuit-breaker library com.zoho.zcp.cb.v200, which no registry serves;
// it hands the work to resilience4j (see README).
package com.zoho.zcp.cb.v200;

/**
 * Stand-in for the circuit-breaker library's transition info: which thresholds the breaker's
 * window had passed when it changed state.
 */
public class TransitionInfo {

    private final boolean failuresExceeded;
    private final boolean slowCallsExceeded;

    public TransitionInfo(boolean failuresExceeded, boolean slowCallsExceeded) {
        this.failuresExceeded = failuresExceeded;
        this.slowCallsExceeded = slowCallsExceeded;
    }

    public boolean isFailuresExceeded() {
        return failuresExceeded;
    }

    public boolean isSlowCallsExceeded() {
        return slowCallsExceeded;
    }
}
