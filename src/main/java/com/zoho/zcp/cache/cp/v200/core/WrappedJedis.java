package com.zoho.zcp.cache.cp.v200.core;

import com.zoho.jedis.v448.Jedis;
import com.zoho.zcp.cb.v200.CircuitBreaker;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Jedis handed to callers. Its commands run on a connection borrowed from the provider's
 * pools: the replica pool while one is held and active, else the primary. A pool with a circuit
 * breaker is borrowed from through it. close() gives the connection back to its pool.
 */
public class WrappedJedis extends Jedis {

    private static final Logger LOGGER = Logger.getLogger(WrappedJedis.class.getName());

    private final Jedis borrowedJedis;
    private final String poolName;

    public WrappedJedis(JedisPoolProvider jedisPoolProvider, String service, String cip, String poolName, int dbNo) {
        this(borrow(jedisPoolProvider, service, cip, poolName), poolName, dbNo);
    }

    private WrappedJedis(Jedis borrowedJedis, String poolName, int dbNo) {
        super(borrowedJedis.getConnection());
        this.borrowedJedis = borrowedJedis;
        this.poolName = poolName;
        try {
            if (borrowedJedis.getDB() != dbNo) {
                borrowedJedis.select(dbNo);
            }
        } catch (RuntimeException e) {
            borrowedJedis.close();
            throw e;
        }
    }

    private static Jedis borrow(JedisPoolProvider jedisPoolProvider, String service, String cip, String poolName) {
        WrappedJedisPool replicaJedisPool = jedisPoolProvider.getReplicaJedisPool();
        if (Objects.nonNull(replicaJedisPool) && replicaJedisPool.isActive()) {
            try {
                return borrow(replicaJedisPool);
            } catch (RuntimeException e) {
                LOGGER.log(Level.FINE, "Replica " + replicaJedisPool.getHost() + " refused a connection for service: "
                        + service + ", pool: " + poolName + ", cip: " + cip + "; using the primary. Ex: ", e);
            }
        }
        return borrow(jedisPoolProvider.getPrimaryJedisPool());
    }

    private static Jedis borrow(WrappedJedisPool wrappedJedisPool) {
        CircuitBreaker circuitBreaker = wrappedJedisPool.getCircuitBreaker();
        return Objects.isNull(circuitBreaker) ? wrappedJedisPool.getResource()
                : circuitBreaker.execute(wrappedJedisPool::getResource);
    }

    public String getPoolName() {
        return this.poolName;
    }

    @Override
    public void close() {
        borrowedJedis.close();
    }
}
