/*
 * Abstract hooks that a connection pool owner implements: naming its service, reinitializing its
 * Jedis pool, building a replica pool for a cip and host, and checking credentials.
 */
package com.zoho.zcp.cache.cp.v100;

import com.zoho.jedis.v448.JedisPool;
import com.zoho.zcp.cache.cp.v100.auth.Credential;

public abstract class ConnectionPoolContext {
    public abstract String getService();
    public abstract void reinitJedisPool () throws Exception;
    abstract JedisPool createReplicaJedisPool(String cip, String replicaHost, RedisPoolConfig redisPoolConfig) throws Exception;
    public abstract boolean validatePassword(Credential credential);

}
