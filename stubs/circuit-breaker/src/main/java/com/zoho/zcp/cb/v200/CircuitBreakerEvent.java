// Stand-in for the outside circuit-breaker library com.zoho.zcp.cb.v200, which no registry serves;
// it hands the work to resilience4j (see README).
package com.zoho.zcp.cb.v200;

import io.github.resilience4j.circuitbreaker.CircuitBreaker.State;

/**
 * Stand-in for the circuit-breaker library's state-transition event, handed to the onOpen,
 * onClose and onHalfOpen listeners.
 */
public class CircuitBreakerEvent {

    private final String name;
    private final State previousState;
    private final TransitionInfo transitionInfo;

    public CircuitBreakerEvent(String name, State previousState, TransitionInfo transitionInfo) {
        this.name = name;
        this.previousState = previousState;
        this.transitionInfo = transitionInfo;
    }

    public String getName() {
        return name;
    }

    public State getPreviousState() {
        return previousState;
    }

    public TransitionInfo getTransitionInfo() {
        return transitionInfo;
    }
}
