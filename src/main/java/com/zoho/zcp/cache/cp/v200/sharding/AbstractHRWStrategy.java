/*
 * Assigns keys to shards. A key is hashed to one of the slots defined by CacheShardingUtil, every
 * weighted shard is scored for that slot, and the highest score wins. Subclasses fill
 * shardVsWeight, and each slot's winner is cached in slotVsShardMap.
 */
package com.zoho.zcp.cache.cp.v200.sharding;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractHRWStrategy implements ConfigurableStrategy {
  protected ConcurrentHashMap<Integer, Integer> shardVsWeight = new ConcurrentHashMap<>();

  protected ConcurrentHashMap<Integer, Integer> slotVsShardMap = new ConcurrentHashMap<>();

  @Override
  public int getShard(String key) {
    return getShard(MurmurHash.hash(key));
  }

  @Override
  public int getShard(long key) {
    int slot = CacheShardingUtil.getSlotForKey(key);
    // Once a slot is cached it keeps its shard, so weights changed later reach only slots not yet
    // looked up.
    return slotVsShardMap.computeIfAbsent(slot, this::computeHRW);
  }

  private int computeHRW(int slot) {
    if (shardVsWeight.isEmpty()) {
      throw new IllegalStateException("Shard weights are not configured.");
    }

    int selectedShard = 1;
    double maxWeightedHashValue = -1;

    for (Map.Entry<Integer, Integer> entry : shardVsWeight.entrySet()) {
      int shardNo = entry.getKey();
      int weight = entry.getValue();

      long combined = ((long) slot << 32) | (shardNo & 0xFFFFFFFFL);
      combined ^= (combined >>> 33);
      combined *= 0xff51afd7ed558ccdL;
      combined ^= (combined >>> 33);
      combined *= 0xc4ceb9fe1a85ec53L;
      combined ^= (combined >>> 33);

      double hashValue = ((combined >>> 1) + 1) / (Long.MAX_VALUE + 1.0);
      // Example: a hashValue of 0.5 scores weight 1 at 1/0.693, about 1.44, and weight 2 at about
      // 2.89, so heavier shards win more slots.
      double weightedHashValue = -weight / Math.log(hashValue);
      if (weightedHashValue > maxWeightedHashValue) {
        maxWeightedHashValue = weightedHashValue;
        selectedShard = shardNo;
      }
    }
    return selectedShard;
  }

  @Override
  public abstract void loadConfig(String config) throws Exception;
}
