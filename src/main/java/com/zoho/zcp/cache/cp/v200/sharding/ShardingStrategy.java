/*
 * Maps a numeric hash or a string key to a shard number.
 */
package com.zoho.zcp.cache.cp.v200.sharding;

public interface ShardingStrategy {
  int getShard(long hash);
  int getShard(String key);
}
