/*
 * Per-pool lookup built by CacheShardingUtil; both overloads may throw checked exceptions.
 */
package com.zoho.zcp.cache.cp.v200.sharding;

interface ShardResolver {
  int resolve(long key) throws Exception;

  int resolve(String key) throws Exception; 
}
