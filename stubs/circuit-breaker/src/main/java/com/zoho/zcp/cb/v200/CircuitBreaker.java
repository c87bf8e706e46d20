// Stand-in for the outside circuit-breaker library com.zoho.zcp.cb.v200, which no registry serves;
// it hands the work to resilience4j (see README).
package com.zoho.zcp.cb.v200;

import java.util.function.Supplier;

/**
 * Stand-in for the circuit-breaker library's breaker handle.
 */
public class CircuitBreaker {

    private final CircuitBreakerImpl impl;

    public CircuitBreaker(CircuitBreakerImpl impl) {
        this.impl = impl;
    }

    /**
     * Runs the call through the breaker. While it is open the call is refused at once with
     * resilience4j's CallNotPermittedException; failures that the config's filter names count
     * against it.
     */
    public <T> T execute(Supplier<T> call) {
        return impl.breaker.executeSupplier(call);
    }
}
