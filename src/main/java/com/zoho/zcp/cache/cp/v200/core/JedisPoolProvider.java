/*
 * Holds the primary and replica WrappedJedisPool, and either one can be swapped through its
 * setter.
 */
package com.zoho.zcp.cache.cp.v200.core;

public class JedisPoolProvider {
    private WrappedJedisPool primaryJedisPool;
    private WrappedJedisPool replicaJedisPool;


    /**
     * Only the primary is set here; getReplicaJedisPool returns null until setReplicaJedisPool is
     * called.
     */
    public JedisPoolProvider(WrappedJedisPool primaryJedisPool) {
        this.primaryJedisPool = primaryJedisPool;
    }

    public WrappedJedisPool getPrimaryJedisPool() {
        return this.primaryJedisPool;
    }

    public WrappedJedisPool getReplicaJedisPool() {
        return this.replicaJedisPool;
    }

    public void setPrimaryJedisPool(WrappedJedisPool primaryJedisPool) {
        this.primaryJedisPool = primaryJedisPool;
    }

    public void setReplicaJedisPool(WrappedJedisPool replicaJedisPool) {
        this.replicaJedisPool = replicaJedisPool;
    }

}
