package com.zoho.zcp.cache.cp.v200;

import com.zoho.jedis.v448.Jedis;
import com.zoho.jedis.v448.JedisPool;
import com.zoho.zcp.cache.cp.v200.auth.Credential;

/**
 * Abstract context for managing Redis connection pools.
 */
public abstract class ConnectionPoolContext {

    /** Reinitializes the underlying JedisPools using current configurations. */
    public abstract void reinitJedisPool() throws Exception;

    /** Returns the service name associated with this pool context. */
    public abstract String getService();

    /** Validates whether the given credential matches the current context configuration. */
    public abstract boolean validatePassword(Credential cred);

    /** Factory method to create a JedisPool for a replica node. */
    abstract JedisPool createReplicaJedisPool(String cip, String replicaHost, RedisPoolConfig redisPoolConfig) throws Exception;

    /** Factory method to create a single Jedis connection for health checks on a node of the cip. */
    abstract Jedis createJedisConnection(String cip, String host, RedisPoolConfig redisPoolConfig) throws Exception;
}
