/*
 * Checks replica reads against cluster info that the test writes on the servers before it builds
 * its pools. Three pools share one handler: a read-only pool on the first cip, a pool that limits
 * replica lag, and a category pool spread over plain and TLS shards. Each test waits until the
 * monitor has given its pool a replica pool, then checks where connections go.
 */
package com.zoho.zcp.cache.cp.v200;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.jedis.v448.Jedis;
import com.zoho.zcp.cache.cp.v200.auth.CachePrivilege;

import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Replica reads. The cluster-info module on 127.0.0.1 names 127.0.0.4 (its replica) as the slave
 * of cip 127.0.0.1; the factory's monitor (60 s after the factory loads, then every 60 s) builds
 * the replica pools.
 */
class ReplicaPoolTest {

    static ConnectionPoolHandler handler;

    @BeforeAll
    static void readOnlyPoolsAndClusterInfo() throws Exception {
        try (Jedis primary = new Jedis("127.0.0.1", 7379)) {
            // The cluster info names the fourth server as the replica of the first cip. The sync
            // time lies 1000 seconds back, beyond the lagging pool's 300-second limit.
            primary.set("clusterinfo", "{\"127.0.0.1\": {\"chain\": {\"master\": \"127.0.0.1\", \"slave\": \"127.0.0.4\"}}}");
            primary.set("clusterinfo:props:fos:synctime", String.valueOf(Instant.now().getEpochSecond() - 1000));
        }
        try (Jedis secondShard = new Jedis("127.0.0.2", 7379)) {
            // For the second cip the chain lists both a slave and a secslave, and the test expects
            // the secslave to become the replica.
            secondShard.set("clusterinfo", "{\"127.0.0.2\": {\"chain\": {\"master\": \"127.0.0.2\", \"slave\": \"127.0.0.1\", \"secslave\": \"127.0.0.4\"}}}");
        }
        handler = ConnectionPoolFactory.getInstance("replica-test");
        handler.initializeJedisPool("reader", "127.0.0.1",
                PoolTest.config().setCachePrivilege(CachePrivilege.AGENT_READ_ONLY).build());
        handler.initializeJedisPool("lagging", "127.0.0.1", PoolTest.config().setCachePrivilege(CachePrivilege.SAS_READ_ONLY)
                .setReplicaPoolConfig(new ReplicaPoolConfig.Builder().setCircuitBreakerEnabled(true)
                        .setMaxReplicaLagSeconds(300).build())
                .build());
        // shard 1 plain on 127.0.0.2, shard 2 TLS on 127.0.0.3: one pool config for both cips
        handler.initRedisClusterInfo("spread,127.0.0.2,1,7379,0:spread,127.0.0.3,2,7379,7380");
        handler.initializeJedisPoolForCategory("spread", "spread",
                PoolTest.config().setCachePrivilege(CachePrivilege.AGENT_READ_ONLY).build());
    }

    /** Waits for the monitor to give the pool its replica pool, at most two cycles. */
    static Map<String, JedisPoolInfo> poolInfoWithReplica(String poolName) throws InterruptedException {
        // 150 seconds covers the first monitor run at 60 seconds and the next one, polled every
        // half second.
        long deadline = System.currentTimeMillis() + 150_000;
        while (!handler.getPoolInfo(poolName).containsKey("127.0.0.4-Replica") && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }
        return handler.getPoolInfo(poolName);
    }

    @Test
    void readOnlyPoolReadsFromTheReplica() throws Exception {
        assertTrue(poolInfoWithReplica("reader").containsKey("127.0.0.4-Replica"));
        try (Jedis jedis = handler.getRedisConnection("reader")) {
            // A replica reports its role as slave, and the borrowed connection counts as active in
            // the replica pool.
            assertEquals("slave", jedis.role().get(0));
            assertEquals(1, handler.getPoolInfo("reader").get("127.0.0.4-Replica").getNumActive());
        }
    }

    @Test
    void secSlaveIsProbedOnItsShardsOwnPort() throws Exception {
        assertTrue(poolInfoWithReplica("spread_1").containsKey("127.0.0.4-Replica"), "the reachable secslave is chosen");
    }

    @Test
    void laggingReplicaIsInactiveSoThePrimaryServes() throws Exception {
        assertTrue(poolInfoWithReplica("lagging").containsKey("127.0.0.4-Replica"));
        try (Jedis jedis = handler.getRedisConnection("lagging")) {
            // The replica pool exists, but the connection comes from the primary, whose role is
            // master.
            assertEquals("master", jedis.role().get(0));
        }
    }
}
