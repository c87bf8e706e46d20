package example;

import com.zoho.jedis.v448.Jedis;
import com.zoho.zcp.cache.cp.proxy.ZcpCacheApiProvider;
import com.zoho.zcp.cache.cp.proxy.ZcpCachePublisher;
import com.zoho.zcp.cache.cp.v200.ConnectionPoolFactory;
import com.zoho.zcp.cache.cp.v200.ConnectionPoolHandler;
import com.zoho.zcp.cache.cp.v200.RedisPoolConfig;
import com.zoho.zcp.cache.cp.v200.auth.CachePrivilege;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * What a calling service does: one handler for the service, a two-shard category on the local
 * test servers (127.0.0.1 and 127.0.0.2, port 7379), keys written and read through the shard
 * that owns them, and the pools' counters. Then the same inside the host platform (its stand-in in
 * stubs/host-platform answers from a settings file): initSasCache, a pool, and one change event.
 */
public class CallingService {

    public static void main(String[] args) throws Exception {
        ConnectionPoolHandler handler = ConnectionPoolFactory.getInstance("example-service");
        handler.initRedisClusterInfo("orders,127.0.0.1,1,7379,0:orders,127.0.0.2,2,7379,0");
        RedisPoolConfig config = new RedisPoolConfig.Builder().setCachePrivilege(CachePrivilege.AGENT_READ_WRITE)
                .setDbName(2).build();
        handler.initializeJedisPoolForCategory("orderpool", "orders", config);

        for (String key : new String[] { "order:1", "order:2", "order:3", "order:4" }) {
            try (Jedis jedis = handler.getShardedRedisConnection("orderpool", key)) {
                jedis.set(key, "placed");
            }
        }
        for (int shard = 1; shard <= handler.getMaxShard("orders"); shard++) {
            try (Jedis jedis = handler.getRedisConnection("orderpool", shard)) {
                System.out.println("shard " + shard + " holds " + jedis.keys("order:*"));
            }
            System.out.println("shard " + shard + " pool info " + handler.getPoolInfo("orderpool", shard));
        }
        try (Jedis jedis = handler.getShardedRedisConnection("orderpool", "order:1")) {
            System.out.println("order:1 is " + jedis.get("order:1"));
        }

        Path settings = Files.createTempFile("host-settings", ".properties");
        settings.toFile().deleteOnExit();
        Files.writeString(settings, "default.cip=127.0.0.1\ncategory.orders_1=127.0.0.1\ncategory.orders_2=127.0.0.2\n"
                + "cip.127.0.0.1.nonTlsPort=7379\ncip.127.0.0.1.tlsPort=0\ncip.127.0.0.2.nonTlsPort=7379\n"
                + "cip.127.0.0.2.tlsPort=0\ncredential.SAS_READ_ONLY=zcp-ro:ro-test-pass\n"
                + "credential.SAS_READ_WRITE=zcp-rw:rw-test-pass\n");
        System.setProperty(ZcpCacheApiProvider.SETTINGS_PROPERTY, settings.toString());
        ConnectionPoolHandler hosted = ConnectionPoolFactory.getInstance("example-hosted-service");
        hosted.initSasCache();
        hosted.initializeSasJedisPool("saspool",
                new RedisPoolConfig.Builder().setCachePrivilege(CachePrivilege.SAS_READ_WRITE).build());
        ZcpCachePublisher.publish("REDIS_POOL_REINIT");
        try (Jedis jedis = hosted.getRedisConnection("saspool")) {
            System.out.println("hosted pool after REDIS_POOL_REINIT logs in as " + jedis.aclWhoAmI());
        }
        // The factory's replica monitor keeps threads alive; a service would run on.
        System.exit(0);
    }
}
