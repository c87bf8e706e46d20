/*
 * Checks the circuit breaker on pools whose port has no server. Repeated connection failures open
 * it, and a server started after the delay lets it close again. With the breaker turned off, every
 * call fails on its own, and errors the breaker does not count leave it closed.
 */
package com.zoho.zcp.cache.cp.v200;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.jedis.v448.Jedis;
import com.zoho.jedis.v448.exceptions.JedisConnectionException;
import com.zoho.jedis.v448.exceptions.JedisDataException;
import com.zoho.zcp.cb.v200.CircuitBreakerConfig;

import io.github.resilience4j.circuitbreaker.CallNotPermittedException;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/** Circuit breakers on pools whose server is missing (nothing listens on 127.0.0.1:7390/7391). */
class CircuitBreakerTest {

    /**
     * The tests rely on two failed borrows opening the breaker, on a one-second delay before a
     * trial call, and on one success closing it.
     */
    static CircuitBreakerConfig shortDelay() {
        return new CircuitBreakerConfig().withFailureRateThreshold(50, 2, Duration.ofSeconds(10))
                .withDelay(Duration.ofSeconds(1)).withSuccessThreshold(1);
    }

    @Test
    void breakerOpensOnFailuresAndClosesOnceTheServerIsBack() throws Exception {
        ConnectionPoolHandler handler = ConnectionPoolFactory.getInstance("breaker-test");
        handler.initializeJedisPool("cbpool", "127.0.0.1",
                PoolTest.config().setRedisPort(7390).setCircuitBreakerConfig(shortDelay()).build());
        for (int i = 0; i < 2; i++) {
            JedisConnectionException e = assertThrows(JedisConnectionException.class, () -> handler.getRedisConnection("cbpool"));
            assertEquals("Failed to connect to any host resolved for DNS name.", e.getMessage());
        }
        // The open breaker stops the third call before any connection is tried.
        assertThrows(CallNotPermittedException.class, () -> handler.getRedisConnection("cbpool"));

        // Starts a server on the missing port with snapshots off and its output dropped, so the
        // next borrow can succeed.
        Process server = new ProcessBuilder("redis-server", "--bind", "127.0.0.1", "--port", "7390", "--save", "")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            Thread.sleep(1500); // past the delay: half-open, and the server is back
            // The first call is the half-open trial and closes the breaker; the two after it check
            // that borrowing goes on normally.
            for (int i = 0; i < 3; i++) {
                try (Jedis jedis = handler.getRedisConnection("cbpool")) {
                    assertEquals("PONG", jedis.ping());
                }
            }
        } finally {
            // Stops the server and waits for it to exit, so the port is free again for later runs.
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    void withTheBreakerOffEachCallFails() throws Exception {
        ConnectionPoolHandler handler = ConnectionPoolFactory.getInstance("breaker-test");
        handler.initializeJedisPool("nocbpool", "127.0.0.1", PoolTest.config().setRedisPort(7391)
                .setCircuitBreakerEnabled(false).setCircuitBreakerConfig(shortDelay()).build());
        // With the breaker disabled, even the third and fourth calls try the server and fail with
        // a connection error.
        for (int i = 0; i < 4; i++) {
            assertThrows(JedisConnectionException.class, () -> handler.getRedisConnection("nocbpool"));
        }
    }

    @Test
    void errorsOutsideTheFilterDoNotOpenTheBreaker() throws Exception {
        ConnectionPoolHandler handler = ConnectionPoolFactory.getInstance("breaker-test");
        handler.initializeJedisPool("baddbpool", "127.0.0.1",
                PoolTest.config().setDbName(999).setCircuitBreakerConfig(shortDelay()).build());
        // Database 999 makes selecting it fail with a data error. Four such failures must not open
        // the breaker, or the later calls would throw CallNotPermittedException.
        for (int i = 0; i < 4; i++) {
            assertThrows(JedisDataException.class, () -> handler.getRedisConnection("baddbpool"));
        }
    }
}
