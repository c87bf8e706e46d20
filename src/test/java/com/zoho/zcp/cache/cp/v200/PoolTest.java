/*
 * Checks a single-cip pool. Borrowing and closing move a connection between active and idle, and
 * reinitialising with the same config keeps the pool. A changed config rebuilds it, and an unknown
 * pool name throws. config() is the builder the other tests start from.
 */
package com.zoho.zcp.cache.cp.v200;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.jedis.v448.Jedis;
import com.zoho.zcp.cache.cp.v200.auth.CachePrivilege;

import org.junit.jupiter.api.Test;

/** A pool on one cip, on the test server at 127.0.0.1:7379. */
class PoolTest {

    static RedisPoolConfig.Builder config() {
        return new RedisPoolConfig.Builder().setCachePrivilege(CachePrivilege.AGENT_READ_WRITE).setRedisPort(7379);
    }

    @Test
    void poolOnOneCip() throws Exception {
        ConnectionPoolHandler handler = ConnectionPoolFactory.getInstance("pool-test");
        handler.initializeJedisPool("single", "127.0.0.1", config().build());
        long clientId;
        try (Jedis jedis = handler.getRedisConnection("single")) {
            jedis.set("pool-test:key", "value");
            assertEquals("value", jedis.get("pool-test:key"));
            // Pool info is keyed by cip and role, and the open connection counts as active.
            assertEquals(1, handler.getPoolInfo("single").get("127.0.0.1-Primary").getNumActive());
            clientId = jedis.clientId();
        }
        // Closing gave the connection back, so it is now idle instead of active.
        assertEquals(0, handler.getPoolInfo("single").get("127.0.0.1-Primary").getNumActive());
        assertEquals(1, handler.getPoolInfo("single").get("127.0.0.1-Primary").getNumIdle());

        handler.initializeJedisPool("single", "127.0.0.1", config().build());
        try (Jedis jedis = handler.getRedisConnection("single")) {
            assertEquals(clientId, jedis.clientId(), "the same config keeps the pool and its connection");
        }
        // Only maxActiveConn differs, yet that is enough for a new pool; the key written earlier
        // is still on the server.
        handler.initializeJedisPool("single", "127.0.0.1", config().setMaxActiveConn(4).build());
        try (Jedis jedis = handler.getRedisConnection("single")) {
            assertNotEquals(clientId, jedis.clientId(), "a changed config rebuilds the pool");
            assertEquals("value", jedis.get("pool-test:key"));
        }
        assertThrows(Exception.class, () -> handler.getRedisConnection("no-such-pool"));
    }
}
