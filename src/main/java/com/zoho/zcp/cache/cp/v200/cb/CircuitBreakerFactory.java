/*
 * Builds circuit breakers for Jedis calls. The one-argument method prepares a default
 * configuration with thresholds and logging of state changes, then hands it to the two-argument
 * method. That method adds the handleIf predicate deciding which exceptions match. Only Jedis
 * exceptions whose message or cause mentions a read timeout, a failed DNS-name connect, an
 * idle-object wait timeout, a dataset load, a connection reset or an unexpected end of stream
 * match it.
 */
package com.zoho.zcp.cache.cp.v200.cb;

import com.zoho.jedis.v448.exceptions.JedisConnectionException;
import com.zoho.jedis.v448.exceptions.JedisException;
import com.zoho.zcp.cb.v200.CircuitBreaker;
import com.zoho.zcp.cb.v200.CircuitBreakerConfig;
import com.zoho.zcp.cb.v200.CircuitBreakerImpl;

import java.time.Duration;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CircuitBreakerFactory {

    private static final Logger LOGGER = Logger.getLogger(CircuitBreakerFactory.class.getName());

    public static CircuitBreaker getCircuitBreaker(String name) {
        CircuitBreakerConfig circuitBreakerConfig = new CircuitBreakerConfig();
        circuitBreakerConfig
            .withFailureRateThreshold(50, 10, Duration.ofSeconds(10))
            .withDelay(Duration.ofSeconds(10))
            .withSuccessThreshold(5)
            .withSlowCallRateThreshold(80, Duration.ofMillis(100))
            .onOpen((e) -> {
                // Stays "-" when there is no transition info or neither flag is set. The failure
                // check comes first, so if both thresholds are exceeded only the failure reason is
                // logged.
                String reason = "-"; // Reason for opening the circuit breaker
                if(Objects.nonNull(e.getTransitionInfo())) {
                    if(e.getTransitionInfo().isFailuresExceeded()) {
                        reason = "Failure rate threshold exceeded";
                    } else if(e.getTransitionInfo().isSlowCallsExceeded()) {
                        reason = "Slow call rate threshold exceeded";
                    }
                }
                
                LOGGER.log(Level.INFO, "Circuit breaker ({0}) is opened. Prev state : {1}, Transition info: {2}", new Object[]{e.getName(), e.getPreviousState(), reason});
            })
            .onClose((e) -> {
                LOGGER.log(Level.INFO, "Circuit breaker ({0}) is closed. Prev state : {1}", new Object[]{e.getName(), e.getPreviousState()});
            })
            .onHalfOpen((e) -> {
                LOGGER.log(Level.INFO, "Circuit breaker ({0}) is half-opened. Prev state : {1}", new Object[]{e.getName(), e.getPreviousState()});
            });
        
        return getCircuitBreaker(name, circuitBreakerConfig);
    }

    /**
     * The passed config object itself receives the predicate, so a config shared between several
     * breakers carries it for all of them.
     */
    public static CircuitBreaker getCircuitBreaker(String name, CircuitBreakerConfig circuitBreakerConfig) {
        // The cause goes through String.valueOf, so a null cause becomes the text "null" and
        // simply fails to match. The other checks read the exception's own message.
        circuitBreakerConfig
            .handleIf((e) -> Objects.nonNull(e) 
                             && ((e instanceof JedisConnectionException) || (e instanceof JedisException))
                             && (e.getMessage().contains("Read timed out")
                                 || e.getMessage().contains("Failed to connect to any host resolved for DNS name")
                                 || String.valueOf(e.getCause()).contains("Timeout waiting for idle object")
                                 || e.getMessage().contains("is loading the dataset in memory")
                                 || e.getMessage().contains("Connection reset")
                                 || e.getMessage().contains("Unexpected end of stream")));
        // Each call creates a new breaker and nothing is kept by name, so two calls with the same
        // name give independent breakers.
        return new CircuitBreaker(new CircuitBreakerImpl(name, circuitBreakerConfig));
    }
}
