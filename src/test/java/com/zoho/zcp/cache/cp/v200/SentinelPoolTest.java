/*
 * Checks that a sentinel-backed pool registered by name on a ConnectionPoolHandler writes to the
 * master that the sentinel reports, and when re-initializing keeps or rebuilds it. The test writes
 * a key through a pooled connection. It then asks the sentinel for the master's host and port, and
 * reads the key back from database 1 there. The client id of the first pooled connection is saved
 * so that later borrows can be compared with it: the same config must hand back that connection,
 * and a changed one must not.
 */
package com.zoho.zcp.cache.cp.v200;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.jedis.v448.Jedis;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** A pool behind the test sentinel on 127.0.0.1:7389, which watches "mymaster". */
class SentinelPoolTest {

    /**
     * Only the connection limit varies, so passing another value here is enough to make the
     * handler see a changed config.
     */
    static SentinelPoolConfig config(int maxActiveConn) {
        SentinelPoolConfig.Builder builder = new SentinelPoolConfig.Builder().setMasterName("mymaster")
                .setSentinels(Set.of("127.0.0.1:7389"));
        builder.setMaxActiveConn(maxActiveConn);
        return builder.build();
    }

    @Test
    void sentinelPoolReachesTheMaster() throws Exception {
        ConnectionPoolHandler handler = ConnectionPoolFactory.getInstance("sentinel-test");
        // This requires that nothing else on the "sentinel-test" handler has registered "spool"
        // before this test runs.
        assertFalse(handler.isSentinelJedisPoolInitialized("spool"));
        handler.initializeSentinelJedisPool("spool", config(8));
        assertTrue(handler.isSentinelJedisPoolInitialized("spool"));
        long clientId;
        try (Jedis jedis = handler.getSentinelConnection("spool")) {
            jedis.set("sentinel-test:key", "via-sentinel");
            // Closing the connection returns it to the pool, which lets the borrow after the
            // identical re-init get this same client back.
            clientId = jedis.clientId();
        }
        List<String> master;
        try (Jedis sentinel = new Jedis("127.0.0.1", 7389)) {
            master = sentinel.sentinelGetMasterAddrByName("mymaster");
        }
        try (Jedis server = new Jedis(master.get(0), Integer.parseInt(master.get(1)))) {
            // The key is looked for in database 1, so the pool's connections must write there.
            server.select(1);
            assertEquals("via-sentinel", server.get("sentinel-test:key"));
        }

        handler.initializeSentinelJedisPool("spool", config(8));
        try (Jedis jedis = handler.getSentinelConnection("spool")) {
            assertEquals(clientId, jedis.clientId(), "the same config keeps the pool");
        }
        handler.initializeSentinelJedisPool("spool", config(4));
        try (Jedis jedis = handler.getSentinelConnection("spool")) {
            assertNotEquals(clientId, jedis.clientId(), "a changed config rebuilds the pool");
        }
        // Borrowing from a name that was never initialized must throw.
        assertThrows(Exception.class, () -> handler.getSentinelConnection("no-such-pool"));
    }
}
