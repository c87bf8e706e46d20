/*
 * Holds a fixed snapshot of three pool counters: active, waiting and idle. The values are set once
 * in the constructor, have no setters, and may be null because they are boxed Integers.
 */
package com.zoho.zcp.cache.cp.v200;

public class JedisPoolInfo {

    private Integer numActive;
    private Integer numWaiters;
    private Integer numIdle;

    public JedisPoolInfo(Integer numActive, Integer numWaiters, Integer numIdle){
        this.numActive = numActive;
        this.numWaiters = numWaiters;
        this.numIdle = numIdle;
    }

    /**
     * @return the numActive
     */
    public Integer getNumActive() {
        return numActive;
    }

    /**
     * @return the numWaiters
     */
    public Integer getNumWaiters() {
        return numWaiters;
    }

    /**
     * @return the numIdle
     */
    public Integer getNumIdle() {
        return numIdle;
    }

    @Override
    public String toString() {
        // Prints null for any counter that was never supplied.
        return "JedisPoolInfo [numActive=" + numActive + ", numWaiters=" + numWaiters + ", numIdle=" + numIdle + "]";
    }

    
}
