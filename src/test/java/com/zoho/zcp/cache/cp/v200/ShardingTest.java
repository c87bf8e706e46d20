/*
 * Tests how ConnectionPoolHandler routes keys to shards. A layout string maps a category's shard
 * numbers to servers, and a pool bound to that category hands out a connection to the shard its
 * sharding picks. The shard is picked by DefaultStrategy, by a strategy the caller sets in the
 * pool config, or by a named template loaded with the layout. Server 127.0.0.n serves shard n, so
 * a connection's address shows which shard was chosen.
 */
package com.zoho.zcp.cache.cp.v200;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.jedis.v448.Jedis;
import com.zoho.zcp.cache.cp.v200.sharding.CacheShardingUtil;
import com.zoho.zcp.cache.cp.v200.sharding.DefaultStrategy;
import com.zoho.zcp.cache.cp.v200.sharding.ShardingStrategy;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Key-sharded connections over the test servers 127.0.0.1 (shard 1) and 127.0.0.2 (shard 2). */
class ShardingTest {

    /**
     * Entries are separated by ':', and each gives the category (filled in by %1$s), the host, the
     * shard number, the port and a last field.
     */
    static final String LAYOUT = "%1$s,127.0.0.1,1,7379,0:%1$s,127.0.0.2,2,7379,0";
    /**
     * Entries are separated by '#' and keyed "category:template", with a type id after '@' and
     * then the config: weights 3 and 1 for shards 1 and 2, or range bounds 8192 and 16384.
     */
    static final String TEMPLATES = "tcat:weighted@2:1=3;2=1#tcat:range@3:1=8192;2=16384";

    @Test
    void defaultShardingWritesEachKeyOnItsShard() throws Exception {
        ConnectionPoolHandler handler = ConnectionPoolFactory.getInstance("sharding-test");
        handler.initRedisClusterInfo(String.format(LAYOUT, "dcat"));
        handler.initializeJedisPoolForCategory("dpool", "dcat", PoolTest.config().build());
        // This instance predicts the handler's own choice for a two-shard layout.
        DefaultStrategy twoShards = new DefaultStrategy(2);
        // The array has three slots so that shard numbers 1 and 2 index it directly; slot 0 stays
        // unused.
        int[] keysPerShard = new int[3];
        try (Jedis server1 = new Jedis("127.0.0.1", 7379); Jedis server2 = new Jedis("127.0.0.2", 7379)) {
            server1.select(1);
            server2.select(1);
            for (int i = 0; i < 20; i++) {
                String key = "sharding-test:" + i;
                try (Jedis jedis = handler.getShardedRedisConnection("dpool", key)) {
                    jedis.set(key, "v" + i);
                }
                int shard = twoShards.getShard(key);
                keysPerShard[shard]++;
                // Each key must exist only on the server of its predicted shard.
                assertEquals(shard == 1, server1.exists(key), key);
                assertEquals(shard == 2, server2.exists(key), key);
                try (Jedis jedis = handler.getShardedRedisConnection("dpool", key)) {
                    assertEquals("v" + i, jedis.get(key));
                }
            }
        }
        // With 20 keys, both shards must get at least one, so all keys going to one server would
        // fail here.
        assertTrue(keysPerShard[1] > 0 && keysPerShard[2] > 0);
        try (Jedis jedis = handler.getShardedRedisConnection("dpool", 42L)) {
            assertEquals("127.0.0.%d:7379".formatted(twoShards.getShard(42L)), CategoryPoolTest.serverAddress(jedis));
        }

        // A third shard joins the layout: the default sharding follows it.
        handler.initRedisClusterInfo(String.format(LAYOUT, "dcat") + ":dcat,127.0.0.3,3,7379,0");
        DefaultStrategy threeShards = new DefaultStrategy(3);
        long key = 0;
        // This finds the smallest long key that three-shard sharding places on shard 3.
        while (threeShards.getShard(key) != 3) {
            key++;
        }
        // Only the layout was reloaded, not the pool, so the pool must follow the new shard count
        // by itself.
        try (Jedis jedis = handler.getShardedRedisConnection("dpool", key)) {
            assertEquals("127.0.0.3:7379", CategoryPoolTest.serverAddress(jedis));
        }
    }

    @Test
    void callersStrategyPicksTheShard() throws Exception {
        ConnectionPoolHandler handler = ConnectionPoolFactory.getInstance("sharding-test");
        handler.initRedisClusterInfo(String.format(LAYOUT, "scat"));
        ShardingStrategy alwaysTwo = new ShardingStrategy() {
            public int getShard(long hash) {
                return 2;
            }

            public int getShard(String key) {
                return 2;
            }
        };
        handler.initializeJedisPoolForCategory("spool", "scat", PoolTest.config().setShardingStrategy(alwaysTwo).build());
        try (Jedis jedis = handler.getShardedRedisConnection("spool", "any-key")) {
            assertEquals("127.0.0.2:7379", CategoryPoolTest.serverAddress(jedis));
        }
    }

    @Test
    void templatesWeightAndRangeAndReload() throws Exception {
        ConnectionPoolHandler handler = ConnectionPoolFactory.getInstance("template-test");
        handler.initRedisClusterInfo(String.format(LAYOUT, "tcat"), TEMPLATES);
        handler.initializeJedisPoolForCategory("wpool", "tcat", PoolTest.config().setShardingTemplate("weighted").build());
        handler.initializeJedisPoolForCategory("rpool", "tcat", PoolTest.config().setShardingTemplate("range").build());

        int onHeavierShard = 0;
        // Weights 3:1 put about 1500 of 2000 keys on shard 1, and the asserted bounds allow 150
        // either way.
        for (int i = 0; i < 2000; i++) {
            if (CacheShardingUtil.getShardForKey("wpool", "weighted:" + i) == 1) {
                onHeavierShard++;
            }
        }
        assertTrue(onHeavierShard > 1350 && onHeavierShard < 1650, "weight 3 of 4 gave " + onHeavierShard);

        // A key's slot is |key| % 16384 + 1; it goes to the shard of the smallest bound at or above it.
        assertEquals(1, CacheShardingUtil.getShardForKey("rpool", 0L));
        // Key 8191 has slot 8192, whose bound is 8192, giving shard 1; key 8192 has slot 8193,
        // which falls under bound 16384, giving shard 2.
        assertEquals(1, CacheShardingUtil.getShardForKey("rpool", 8191L));
        assertEquals(2, CacheShardingUtil.getShardForKey("rpool", 8192L));
        assertEquals(2, CacheShardingUtil.getShardForKey("rpool", 16383L));
        try (Jedis jedis = handler.getShardedRedisConnection("rpool", 8192L)) {
            assertEquals("127.0.0.2:7379", CategoryPoolTest.serverAddress(jedis));
        }

        // The reload swaps the range shards, so key 8191 (slot 8192) now goes to shard 2 and key
        // 8192 (slot 8193) to shard 1, without re-initializing the pool.
        handler.initShardTemplateConfigs(Map.of("tcat:weighted", "2:1=3;2=1", "tcat:range", "3:2=8192;1=16384"));
        assertEquals(2, CacheShardingUtil.getShardForKey("rpool", 8191L));
        try (Jedis jedis = handler.getShardedRedisConnection("rpool", 8192L)) {
            assertEquals("127.0.0.1:7379", CategoryPoolTest.serverAddress(jedis));
        }
    }

    @Test
    void errorsNameWhatIsMissing() throws Exception {
        ConnectionPoolHandler handler = ConnectionPoolFactory.getInstance("template-errors-test");
        // A fresh handler has no pool "unsharded", and the error must name it.
        Exception noSharding = assertThrows(Exception.class, () -> handler.getShardedRedisConnection("unsharded", "k"));
        assertTrue(noSharding.getMessage().contains("unsharded"), noSharding.getMessage());

        handler.initRedisClusterInfo(String.format(LAYOUT, "tcat"), TEMPLATES);
        // The template name "missing" is not among the loaded templates, and the error must name
        // its "category:template" key.
        Exception noTemplate = assertThrows(Exception.class, () -> handler.initializeJedisPoolForCategory("mpool", "tcat",
                PoolTest.config().setShardingTemplate("missing").build()));
        assertTrue(noTemplate.getMessage().contains("tcat:missing"), noTemplate.getMessage());

        // An entry with no type or config after its key is rejected, and the error must quote the
        // entry.
        Exception malformed = assertThrows(Exception.class,
                () -> handler.initRedisClusterInfo(String.format(LAYOUT, "tcat"), "tcat:weighted-no-config"));
        assertTrue(malformed.getMessage().contains("tcat:weighted-no-config"), malformed.getMessage());
    }
}
