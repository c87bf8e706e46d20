/*
 * Checks how pools log in with ACL credentials, given either directly or by a credential provider.
 * A pool's privilege picks its credential: read-only privileges use the read-only user and
 * read-write privileges the read-write user. With a provider, a pool whose credential is not yet
 * given stays pending and is built on a later borrow. refreshCredentials takes a rotated
 * credential only when the servers accept it. expireRefreshWindow reaches into the handler by
 * reflection so that a refresh runs at once.
 */
package com.zoho.zcp.cache.cp.v200;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.jedis.v448.Jedis;
import com.zoho.jedis.v448.exceptions.JedisAccessControlException;
import com.zoho.zcp.cache.cp.v200.auth.CacheCredential;
import com.zoho.zcp.cache.cp.v200.auth.CachePrivilege;
import com.zoho.zcp.cache.cp.v200.auth.Credential;
import com.zoho.zcp.cache.cp.v200.exception.PoolNotInitializedException;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/** ACL logins against the test servers' users zcp-ro (read only) and zcp-rw. */
class CredentialTest {

    /**
     * These users exist on the test servers, and the read-only user is refused writes by their
     * ACL.
     */
    static final Credential READ_ONLY = new Credential("zcp-ro", "ro-test-pass");
    static final Credential READ_WRITE = new Credential("zcp-rw", "rw-test-pass");

    static RedisPoolConfig config(CachePrivilege privilege) {
        return PoolTest.config().setCachePrivilege(privilege).build();
    }

    @Test
    void poolsLogInAsTheirPrivilegesUser() throws Exception {
        ConnectionPoolHandler handler = ConnectionPoolFactory.getInstance("acl-test");
        // A credential built with neither user is refused with a NullPointerException.
        assertThrows(NullPointerException.class, () -> handler.initCacheCredential(new CacheCredential.Builder().build()));
        handler.initCacheCredential(new CacheCredential.Builder().setReadOnlyCredential(READ_ONLY)
                .setReadWriteCredential(READ_WRITE).build());
        Map<CachePrivilege, String> expectedUser = Map.of(CachePrivilege.AGENT_READ_ONLY, "zcp-ro",
                CachePrivilege.SAS_READ_ONLY, "zcp-ro", CachePrivilege.AGENT_READ_WRITE, "zcp-rw",
                CachePrivilege.SAS_READ_WRITE, "zcp-rw");
        for (Map.Entry<CachePrivilege, String> entry : expectedUser.entrySet()) {
            // Each pool is named after its privilege, so the later lookups by name reach the pool
            // for that privilege.
            handler.initializeJedisPool(entry.getKey().name(), "127.0.0.1", config(entry.getKey()));
            try (Jedis jedis = handler.getRedisConnection(entry.getKey().name())) {
                assertEquals(entry.getValue(), jedis.aclWhoAmI(), entry.getKey().name());
            }
        }
        try (Jedis jedis = handler.getRedisConnection("AGENT_READ_WRITE")) {
            jedis.set("acl-test:key", "written");
        }
        try (Jedis jedis = handler.getRedisConnection("AGENT_READ_ONLY")) {
            assertEquals("written", jedis.get("acl-test:key"));
            // The read-only user can read, but the server's ACL refuses its write.
            assertThrows(JedisAccessControlException.class, () -> jedis.set("acl-test:key", "refused"));
        }

        // validatePassword accepts the read-write credential and refuses the same user with
        // another password.
        assertTrue(handler.validatePassword(READ_WRITE));
        assertFalse(handler.validatePassword(new Credential("zcp-rw", "not-the-password")));
    }

    @Test
    void providerPoolWaitsUntilItsCredentialIsGiven() throws Exception {
        // The provider reads this reference on each call, so the test can change its answer; it
        // starts with no credentials at all.
        AtomicReference<Map<CachePrivilege, Credential>> given = new AtomicReference<>(Map.of());
        ConnectionPoolHandler handler = ConnectionPoolFactory.getInstance("provider-test");
        handler.initCacheCredential(new CacheCredential.Builder().setCredentialProvider(given::get).build());

        handler.initializeJedisPool("pending", "127.0.0.1", config(CachePrivilege.AGENT_READ_ONLY));
        assertFalse(handler.isJedisPoolInitialized("pending"));
        // A pending pool is not built, and borrowing from it throws PoolNotInitializedException
        // instead of connecting.
        assertThrows(PoolNotInitializedException.class, () -> handler.getRedisConnection("pending"));

        given.set(Map.of(CachePrivilege.AGENT_READ_ONLY, READ_ONLY));
        // No init call comes in between: the borrow itself builds the pool once the provider has
        // its credential.
        try (Jedis jedis = handler.getRedisConnection("pending")) {
            assertEquals("zcp-ro", jedis.aclWhoAmI());
        }
        assertTrue(handler.isJedisPoolInitialized("pending"));
    }

    @Test
    void providerWithoutThePoolsPrivilegeLeavesItPending() throws Exception {
        ConnectionPoolHandler handler = ConnectionPoolFactory.getInstance("provider-rw-only-test");
        handler.initCacheCredential(new CacheCredential.Builder()
                .setCredentialProvider(() -> Map.of(CachePrivilege.AGENT_READ_WRITE, READ_WRITE)).build());
        handler.initializeJedisPool("reader", "127.0.0.1", config(CachePrivilege.AGENT_READ_ONLY));
        // The provider holds only a read-write credential, so the read-only pool waits while the
        // read-write pool is built at once.
        assertFalse(handler.isJedisPoolInitialized("reader"));
        handler.initializeJedisPool("writer", "127.0.0.1", config(CachePrivilege.AGENT_READ_WRITE));
        try (Jedis jedis = handler.getRedisConnection("writer")) {
            assertEquals("zcp-rw", jedis.aclWhoAmI());
        }
    }

    /** Stands for the 12 hours that pass before the provider is asked again. */
    static void expireRefreshWindow(ConnectionPoolHandler handler) throws Exception {
        Field holder = ConnectionPoolHandler.class.getDeclaredField("sealedCacheCredential");
        Field initializedTime = SealedCacheCredential.class.getDeclaredField("initializedTime");
        holder.setAccessible(true);
        initializedTime.setAccessible(true);
        // Setting the last fetch time to -1 makes the handler treat the refresh window as over.
        // The test depends on the field names sealedCacheCredential and initializedTime.
        initializedTime.set(holder.get(handler), -1L);
    }

    @Test
    void rotationTakesOnlyCredentialsTheServersAccept() throws Exception {
        AtomicReference<Map<CachePrivilege, Credential>> given = new AtomicReference<>(
                Map.of(CachePrivilege.AGENT_READ_ONLY, READ_ONLY, CachePrivilege.AGENT_READ_WRITE, READ_WRITE));
        ConnectionPoolHandler handler = ConnectionPoolFactory.getInstance("rotation-test");
        handler.initCacheCredential(new CacheCredential.Builder().setCredentialProvider(given::get).build());
        handler.initializeJedisPool("rotated", "127.0.0.1", config(CachePrivilege.AGENT_READ_ONLY));

        // A wrong password for the read-only user is refused, so the pool keeps logging in with
        // the credential it had.
        given.set(Map.of(CachePrivilege.AGENT_READ_ONLY, new Credential("zcp-ro", "not-the-password")));
        expireRefreshWindow(handler);
        handler.refreshCredentials();
        try (Jedis jedis = handler.getRedisConnection("rotated")) {
            assertEquals("zcp-ro", jedis.aclWhoAmI(), "a credential that the servers refuse is not taken");
        }

        // The read-only privilege now gets the read-write user's credential. The servers accept
        // it, so the pool is rebuilt and logs in as that user.
        given.set(Map.of(CachePrivilege.AGENT_READ_ONLY, READ_WRITE));
        expireRefreshWindow(handler);
        handler.refreshCredentials();
        try (Jedis jedis = handler.getRedisConnection("rotated")) {
            assertEquals("zcp-rw", jedis.aclWhoAmI(), "the pool is rebuilt with the rotated credential");
        }

        // A LinkedHashMap fixes the order, with the read-only credential first and the refused
        // read-write one last; Map.of does not fix an order.
        Map<CachePrivilege, Credential> readOnlyTakenThenReadWriteRefused = new LinkedHashMap<>();
        readOnlyTakenThenReadWriteRefused.put(CachePrivilege.AGENT_READ_ONLY, READ_ONLY);
        readOnlyTakenThenReadWriteRefused.put(CachePrivilege.AGENT_READ_WRITE, new Credential("zcp-rw", "not-the-password"));
        given.set(readOnlyTakenThenReadWriteRefused);
        expireRefreshWindow(handler);
        handler.refreshCredentials();
        try (Jedis jedis = handler.getRedisConnection("rotated")) {
            assertEquals("zcp-ro", jedis.aclWhoAmI(), "a credential taken before a refused one still rebuilds the pools");
        }
    }

    @Test
    void rebuildWithoutThePoolsCredentialMakesItPending() throws Exception {
        ConnectionPoolHandler handler = ConnectionPoolFactory.getInstance("rebuild-pending-test");
        // The pool is created before any credential is set, and the read-write credential alone
        // cannot serve its read-only privilege.
        handler.initializeJedisPool("early", "127.0.0.1", config(CachePrivilege.AGENT_READ_ONLY));
        handler.initCacheCredential(new CacheCredential.Builder().setReadWriteCredential(READ_WRITE).build());
        handler.reinitJedisPool();
        assertThrows(PoolNotInitializedException.class, () -> handler.getRedisConnection("early"));

        // Setting only a read-only credential and rebuilding brings the pending pool up as the
        // read-only user.
        handler.initCacheCredential(new CacheCredential.Builder().setReadOnlyCredential(READ_ONLY).build());
        handler.reinitJedisPool();
        try (Jedis jedis = handler.getRedisConnection("early")) {
            assertEquals("zcp-ro", jedis.aclWhoAmI());
        }
    }

    @Test
    void pendingShardMovedByALayoutUpdateStartsOnItsNewCip() throws Exception {
        AtomicReference<Map<CachePrivilege, Credential>> given = new AtomicReference<>(
                Map.of(CachePrivilege.AGENT_READ_WRITE, READ_WRITE));
        ConnectionPoolHandler handler = ConnectionPoolFactory.getInstance("pending-move-test");
        handler.initCacheCredential(new CacheCredential.Builder().setCredentialProvider(given::get).build());
        handler.initRedisClusterInfo("pend,127.0.0.1,1,7379,0");
        handler.initializeJedisPoolForCategory("p", "pend", config(CachePrivilege.AGENT_READ_ONLY));
        // The provider has no read-only credential yet, so the pool for shard 1 stays pending.
        assertFalse(handler.isJedisPoolInitialized("p_1"));

        // The layout moves shard 1 to the second server while its pool is pending. The credential
        // then arrives and the refresh window is expired, so the next borrow builds the pool on
        // the new cip.
        handler.initRedisClusterInfo("pend,127.0.0.2,1,7379,0");
        given.set(Map.of(CachePrivilege.AGENT_READ_ONLY, READ_ONLY));
        expireRefreshWindow(handler);
        try (Jedis jedis = handler.getRedisConnection("p", 1)) {
            assertEquals("127.0.0.2:7379", CategoryPoolTest.serverAddress(jedis));
        }
    }
}
