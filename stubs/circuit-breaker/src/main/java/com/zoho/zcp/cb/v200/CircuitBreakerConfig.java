// Stand-in for the outside circuit-breaker library com.zoho.zcp.cb.v200, which no registry serves;
// it hands the work to resilience4j (see README).
package com.zoho.zcp.cb.v200;

import java.time.Duration;
import java.util.function.Consumer;
import java.util.function.Predicate;

import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig.SlidingWindowType;

/**
 * Stand-in for the circuit-breaker library's config: thresholds and listeners, kept as a
 * resilience4j config builder.
 */
public class CircuitBreakerConfig {

    final io.github.resilience4j.circuitbreaker.CircuitBreakerConfig.Builder builder =
            io.github.resilience4j.circuitbreaker.CircuitBreakerConfig.custom();
    float failureRateThreshold = 50;
    float slowCallRateThreshold = 100;
    Consumer<CircuitBreakerEvent> onOpen = e -> { };
    Consumer<CircuitBreakerEvent> onClose = e -> { };
    Consumer<CircuitBreakerEvent> onHalfOpen = e -> { };

    /**
     * Opens once at least {@code minimumCalls} calls in the last {@code period} failed at
     * {@code rate} percent or more.
     */
    public CircuitBreakerConfig withFailureRateThreshold(float rate, int minimumCalls, Duration period) {
        failureRateThreshold = rate;
        builder.failureRateThreshold(rate)
                .slidingWindow((int) Math.max(1, period.getSeconds()), minimumCalls, SlidingWindowType.TIME_BASED);
        return this;
    }

    /** Time spent open before calls are let through again (half-open). */
    public CircuitBreakerConfig withDelay(Duration delay) {
        builder.waitDurationInOpenState(delay);
        return this;
    }

    /** Calls permitted in half-open; they decide whether the breaker closes or opens again. */
    public CircuitBreakerConfig withSuccessThreshold(int calls) {
        builder.permittedNumberOfCallsInHalfOpenState(calls);
        return this;
    }

    public CircuitBreakerConfig withSlowCallRateThreshold(float rate, Duration slowCallDuration) {
        slowCallRateThreshold = rate;
        builder.slowCallRateThreshold(rate).slowCallDurationThreshold(slowCallDuration);
        return this;
    }

    /** Exceptions that match count as failures; others count neither way. */
    public CircuitBreakerConfig handleIf(Predicate<Throwable> failure) {
        builder.recordException(failure).ignoreException(failure.negate());
        return this;
    }

    public CircuitBreakerConfig onOpen(Consumer<CircuitBreakerEvent> listener) {
        onOpen = listener;
        return this;
    }

    public CircuitBreakerConfig onClose(Consumer<CircuitBreakerEvent> listener) {
        onClose = listener;
        return this;
    }

    public CircuitBreakerConfig onHalfOpen(Consumer<CircuitBreakerEvent> listener) {
        onHalfOpen = listener;
        return this;
    }
}
