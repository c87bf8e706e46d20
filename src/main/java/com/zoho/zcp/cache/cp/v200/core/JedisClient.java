/*
 * Pairs one Jedis connection, fixed at construction, with an active flag that setActive can switch
 * later.
 */
package com.zoho.zcp.cache.cp.v200.core;

import com.zoho.jedis.v448.Jedis;

public class JedisClient {
    
    private final Jedis jedis;
    private boolean isActive;
        
    public JedisClient(Jedis jedis, boolean isActive) {
        this.jedis = jedis;
        this.isActive = isActive;
    }
    
    public Jedis getJedis() {
        return this.jedis;
    }
        
    public boolean isActive() {
        return this.isActive;
    }
    
    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }
}
