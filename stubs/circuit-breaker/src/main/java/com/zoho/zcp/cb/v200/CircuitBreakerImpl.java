// Stand-in for the outside circuit-breaker library com.zoho.zcp.cb.v200, which no registry serves;
// it hands the work to resilience4j (see README).
package com.zoho.zcp.cb.v200;

import io.github.resilience4j.circuitbreaker.CircuitBreaker.Metrics;

/**
 * Stand-in for the circuit-breaker library's implementation: a named resilience4j breaker built
 * from a {@link CircuitBreakerConfig}, whose state transitions reach the config's listeners.
 */
public class CircuitBreakerImpl {

    final io.github.resilience4j.circuitbreaker.CircuitBreaker breaker;

    public CircuitBreakerImpl(String name, CircuitBreakerConfig config) {
        breaker = io.github.resilience4j.circuitbreaker.CircuitBreaker.of(name, config.builder.build());
        breaker.getEventPublisher().onStateTransition(event -> {
            Metrics metrics = breaker.getMetrics();
            CircuitBreakerEvent transition = new CircuitBreakerEvent(name, event.getStateTransition().getFromState(),
                    new TransitionInfo(metrics.getFailureRate() >= config.failureRateThreshold,
                            metrics.getSlowCallRate() >= config.slowCallRateThreshold));
            switch (event.getStateTransition().getToState()) {
                case OPEN -> config.onOpen.accept(transition);
                case CLOSED -> config.onClose.accept(transition);
                case HALF_OPEN -> config.onHalfOpen.accept(transition);
                default -> { }
            }
        });
    }
}
