/*
 * Runs a handler in hosted mode, where cips, ports, credentials and sharding templates come from a
 * properties file named by a system property. Published change events make the handler read that
 * file again. The test rewrites the file before each event, then checks which server the
 * connections reach.
 */
package com.zoho.zcp.cache.cp.v200;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.jedis.v448.Jedis;
import com.zoho.zcp.cache.cp.proxy.ZcpCacheApiProvider;
import com.zoho.zcp.cache.cp.proxy.ZcpCachePublisher;
import com.zoho.zcp.cache.cp.v200.auth.CachePrivilege;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Hosted mode: the host's settings file (stubs/host-platform) and its change events. */
class HostedModeTest {

    /**
     * Keys name the default cip, each category shard's cip, each cip's ports, a user:password pair
     * per privilege, and a template per category and template name. The first %s is shard 2's cip
     * and the second is the template body. The colon inside the template key is escaped because
     * Properties would otherwise read it as a separator.
     */
    static final String SETTINGS = """
            default.cip=127.0.0.1
            category.hosted_1=127.0.0.1
            category.hosted_2=%s
            cip.127.0.0.1.nonTlsPort=7379
            cip.127.0.0.1.tlsPort=0
            cip.127.0.0.2.nonTlsPort=7379
            cip.127.0.0.2.tlsPort=0
            cip.127.0.0.3.nonTlsPort=7379
            cip.127.0.0.3.tlsPort=0
            credential.SAS_READ_ONLY=zcp-ro:ro-test-pass
            credential.SAS_READ_WRITE=zcp-rw:rw-test-pass
            template.hosted\\:range=3\\:%s
            """;

    @Test
    void settingsAndChangeEvents() throws Exception {
        Path settings = Files.createTempFile("host-settings", ".properties");
        settings.toFile().deleteOnExit();
        System.setProperty(ZcpCacheApiProvider.SETTINGS_PROPERTY, settings.toString());
        Files.writeString(settings, SETTINGS.formatted("127.0.0.2", "1=8192;2=16384"));

        ConnectionPoolHandler handler = ConnectionPoolFactory.getInstance("hosted-test");
        handler.initSasCache();
        // A SAS pool given no cip connects to the default cip and logs in with the file's
        // read-write credential.
        handler.initializeSasJedisPool("saspool", PoolTest.config().setCachePrivilege(CachePrivilege.SAS_READ_WRITE).build());
        try (Jedis jedis = handler.getRedisConnection("saspool")) {
            assertEquals("zcp-rw", jedis.aclWhoAmI());
            assertEquals("127.0.0.1:7379", CategoryPoolTest.serverAddress(jedis));
        }
        handler.initializeJedisPoolForCategory("hostedpool", "hosted", PoolTest.config()
                .setCachePrivilege(CachePrivilege.SAS_READ_ONLY).setShardingTemplate("range").build());
        // Under the first template, key 8192 belongs to shard 2, which is on the second server.
        try (Jedis jedis = handler.getShardedRedisConnection("hostedpool", 8192L)) {
            assertEquals("zcp-ro", jedis.aclWhoAmI());
            assertEquals("127.0.0.2:7379", CategoryPoolTest.serverAddress(jedis));
        }

        Files.writeString(settings, SETTINGS.formatted("127.0.0.3", "1=8192;2=16384"));
        // After the rewrite, CATEGORY_CHANGE moves shard 2 to the third server.
        ZcpCachePublisher.publish("CATEGORY_CHANGE");
        try (Jedis jedis = handler.getRedisConnection("hostedpool", 2)) {
            assertEquals("127.0.0.3:7379", CategoryPoolTest.serverAddress(jedis));
        }

        try (Jedis jedis = handler.getShardedRedisConnection("hostedpool", 8191L)) {
            assertEquals("127.0.0.1:7379", CategoryPoolTest.serverAddress(jedis));
        }
        Files.writeString(settings, SETTINGS.formatted("127.0.0.3", "2=8192;1=16384"));
        // With the template's shards swapped, SHARD_TEMPLATE_RELOAD sends key 8191 to shard 2,
        // which is now on the third server.
        ZcpCachePublisher.publish("SHARD_TEMPLATE_RELOAD");
        try (Jedis jedis = handler.getShardedRedisConnection("hostedpool", 8191L)) {
            assertEquals("127.0.0.3:7379", CategoryPoolTest.serverAddress(jedis));
        }
    }
}
