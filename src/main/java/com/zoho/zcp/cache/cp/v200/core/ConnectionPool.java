/*
 * Groups what one pool needs under its cip: the JedisPoolProvider with its primary and replica
 * pools, the RedisPoolConfig and the ConnectionPoolContext.
 */
package com.zoho.zcp.cache.cp.v200.core;

import com.zoho.zcp.cache.cp.v200.ConnectionPoolContext;
import com.zoho.zcp.cache.cp.v200.RedisPoolConfig;

public class ConnectionPool {

        private String cip;
        private JedisPoolProvider jedisPoolProvider;
        private RedisPoolConfig redisPoolConfig;
        private ConnectionPoolContext connectionPoolContext;

        /**
         * No argument is checked, so any of them may be null.
         */
        public ConnectionPool(String cip, JedisPoolProvider jedisPoolProvider, RedisPoolConfig redisPoolConfig, ConnectionPoolContext connectionPoolContext) {
            this.cip = cip;
            this.jedisPoolProvider = jedisPoolProvider;
            this.redisPoolConfig = redisPoolConfig;
            this.connectionPoolContext = connectionPoolContext;
        }

        public String getCip() {
            return this.cip;
        }
        
        public JedisPoolProvider getJedisPoolProvider() {
            return this.jedisPoolProvider;
        }
        
        public RedisPoolConfig getRedisPoolConfig() {
            return this.redisPoolConfig;
        }

        /**
         * The only field that can be replaced after construction; the cip, provider and context
         * fields stay as given.
         */
        public void setRedisPoolConfig(RedisPoolConfig redisPoolConfig) {
            this.redisPoolConfig = redisPoolConfig;
        }
        
        public ConnectionPoolContext getConnectionPoolContext() {
            return this.connectionPoolContext;
        }
        
}
