/*
 * Immutable snapshot of three Jedis pool counters: active, waiting and idle. The values are boxed
 * Integers, so any of them may be null, and toString prints them as given.
 */
package com.zoho.zcp.cache.cp.v100;

public class JedisPoolInfo {
    private Integer numActive;
    private Integer numWaiters;
    private Integer numIdle;

    public JedisPoolInfo(Integer numActive, Integer numWaiters, Integer numIdle) {
        this.numActive = numActive;
        this.numWaiters = numWaiters;
        this.numIdle = numIdle;
    }

    public Integer getNumActive() {
        return numActive;
    }

    public Integer getNumWaiters() {
        return numWaiters;
    }

    public Integer getNumIdle() {
        return numIdle;
    }

    @Override
    public String toString() {
        return "JedisPoolInfo [numActive=" + numActive + ", numWaiters=" + numWaiters + ", numIdle=" + numIdle + "]";
    }


}
