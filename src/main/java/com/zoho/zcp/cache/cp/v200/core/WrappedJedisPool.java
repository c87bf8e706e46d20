/*
 * Bundles a Jedis pool with the host it serves, the circuit breaker for that host and a mutable
 * active flag.
 */
package com.zoho.zcp.cache.cp.v200.core;

import com.zoho.jedis.v448.Jedis;
import com.zoho.jedis.v448.util.Pool;
import com.zoho.zcp.cb.v200.CircuitBreaker;

public class WrappedJedisPool {
    
    private final String host;
    private final Pool<Jedis> pool;
    private final CircuitBreaker circuitBreaker;
    private boolean isActive;
            
    public WrappedJedisPool(String host, Pool<Jedis> pool, CircuitBreaker circuitBreaker, boolean isActive) {
        this.host = host;
        this.pool = pool;
        this.circuitBreaker = circuitBreaker;
        this.isActive = isActive;
    }

    public String getHost() {
        return this.host;
    }
        
    public CircuitBreaker getCircuitBreaker() { 
        return this.circuitBreaker;
    }
        
    public Pool<Jedis> getPool() { 
        return this.pool; 
    }
        
    /**
     * Borrows a connection straight from the underlying pool; the circuit breaker takes no part in
     * this call.
     */
    public Jedis getResource() { 
        return this.pool.getResource(); 
    }
        
    public boolean isActive() {
        return this.isActive;
    }
    
    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }
    
}
