/*
 * Checks category pools built from a cluster layout whose colon-separated entries read as
 * category, cip, shard, plain port and TLS port, where a TLS port of 0 keeps the shard on its
 * plain port. Each test loads a layout, builds a category pool and borrows per-shard connections,
 * then uses serverAddress to see which server each reached. Shard pools are looked up under the
 * name pool_shard. Later layouts and a reinit check that shards are moved, added, dropped and
 * rebuilt on their own ports.
 */
package com.zoho.zcp.cache.cp.v200;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.jedis.v448.Jedis;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Category pools from the cluster layout, on the test servers 127.0.0.1-3. */
class CategoryPoolTest {

    /** The server address that the connection reached, from CLIENT INFO's laddr. */
    static String serverAddress(Jedis jedis) {
        String info = jedis.clientInfo();
        // Skips the six characters of laddr= and reads up to the next space, so a field
        // laddr=host:7379 yields host:7379.
        int start = info.indexOf("laddr=") + 6;
        return info.substring(start, info.indexOf(' ', start));
    }

    @Test
    void categoryPoolsPerShard() throws Exception {
        ConnectionPoolHandler handler = ConnectionPoolFactory.getInstance("category-test");
        handler.initRedisClusterInfo("cat,127.0.0.1,1,7379,0:cat,127.0.0.2,2,7379,0");
        handler.initializeJedisPoolForCategory("catpool", "cat", PoolTest.config().build());
        assertEquals(2, handler.getMaxShard("cat"));
        try (Jedis jedis = handler.getRedisConnection("catpool", 1)) {
            jedis.set("category-test:key", "1");
        }
        try (Jedis server1 = new Jedis("127.0.0.1", 7379); Jedis server2 = new Jedis("127.0.0.2", 7379)) {
            // Both direct connections read database 1, the one the test expects the pool to write
            // to when its config sets no database.
            server1.select(1);
            server2.select(1);
            assertTrue(server1.exists("category-test:key"));
            assertFalse(server2.exists("category-test:key"));
        }
        try (Jedis jedis = handler.getRedisConnection("catpool", 2)) {
            // Shard 2 of the layout is on the second server, so its pool must connect there.
            assertEquals("127.0.0.2:7379", serverAddress(jedis));
        }
    }

    @Test
    void tlsShard() throws Exception {
        ConnectionPoolHandler handler = ConnectionPoolFactory.getInstance("category-test");
        handler.initRedisClusterInfo("tlscat,127.0.0.3,1,7379,7380");
        handler.initializeJedisPoolForCategory("tlspool", "tlscat", PoolTest.config().build());
        try (Jedis jedis = handler.getRedisConnection("tlspool", 1)) {
            jedis.set("category-test:tls", "secret");
            assertEquals("secret", jedis.get("category-test:tls"));
            // A non-zero last field puts the shard on that port, here the TLS port 7380.
            assertEquals("127.0.0.3:7380", serverAddress(jedis));
        }
    }

    @Test
    void rebuiltShardsKeepTheirOwnPorts() throws Exception {
        ConnectionPoolHandler handler = ConnectionPoolFactory.getInstance("mixed-port-test");
        handler.initRedisClusterInfo("mixed,127.0.0.1,1,7379,0:mixed,127.0.0.3,2,7379,7380");
        handler.initializeJedisPoolForCategory("m", "mixed", PoolTest.config().build());
        // After every pool is rebuilt, shard 1 must still use its plain port and shard 2 its TLS
        // port.
        handler.reinitJedisPool();
        try (Jedis plain = handler.getRedisConnection("m", 1); Jedis tls = handler.getRedisConnection("m", 2)) {
            assertEquals("127.0.0.1:7379", serverAddress(plain));
            assertEquals("127.0.0.3:7380", serverAddress(tls));
        }
    }

    @Test
    void layoutUpdateAddsMovesAndDropsShards() throws Exception {
        ConnectionPoolHandler handler = ConnectionPoolFactory.getInstance("layout-test");
        handler.initRedisClusterInfo("upd,127.0.0.1,1,7379,0:upd,127.0.0.1,2,7379,0:gone,127.0.0.1,1,7379,0");
        handler.initializeJedisPoolForCategory("updpool", "upd", PoolTest.config().build());
        handler.initializeJedisPoolForCategory("gonepool", "gone", PoolTest.config().build());

        // The new layout moves shard 1 to the second server, drops shard 2, adds shard 3 and
        // leaves out the category gone, whose pool is then removed.
        handler.initRedisClusterInfo("upd,127.0.0.2,1,7379,0:upd,127.0.0.1,3,7379,0");
        try (Jedis moved = handler.getRedisConnection("updpool", 1); Jedis added = handler.getRedisConnection("updpool", 3)) {
            assertEquals("127.0.0.2:7379", serverAddress(moved));
            assertEquals("127.0.0.1:7379", serverAddress(added));
        }
        assertThrows(Exception.class, () -> handler.getRedisConnection("updpool", 2));
        assertThrows(Exception.class, () -> handler.getRedisConnection("gonepool", 1));
        assertFalse(handler.isJedisPoolInitialized("gonepool_1"));

        // An empty layout changes nothing: the shard count and the pool of shard 3 stay as the
        // last layout left them.
        handler.initRedisClusterInfo(List.of());
        assertEquals(2, handler.getMaxShard("upd"));
        assertTrue(handler.isJedisPoolInitialized("updpool_3"));
    }

    @Test
    void malformedLayoutIsRefused() {
        ConnectionPoolHandler handler = ConnectionPoolFactory.getInstance("layout-test");
        // An entry with only four fields is refused, and the message quotes that entry.
        Exception e = assertThrows(Exception.class, () -> handler.initRedisClusterInfo("bad,127.0.0.1,1,7379"));
        assertTrue(e.getMessage().contains("bad,127.0.0.1,1,7379"), e.getMessage());
    }
}
