/*
 * Maps slots to shards by ranges: each configured number is an upper bound, and a slot goes to the
 * shard that owns the smallest bound at or above it.
 */
package com.zoho.zcp.cache.cp.v200.sharding;

import java.util.concurrent.ConcurrentSkipListMap;

public class CustomRangeStrategy implements ConfigurableStrategy {
  
  private final ConcurrentSkipListMap<Integer, Integer> rangeVsShard;
  
  private final Object lock = new Object();
  
  public CustomRangeStrategy() {
    this.rangeVsShard = new ConcurrentSkipListMap<>();
  }
  
  @Override
  public void loadConfig(String config) throws Exception {
    // Example: "1=8192;2=16384" sends slots 1 to 8192 to shard 1 and the rest to shard 2. Entries
    // add to the map without clearing it, and a repeated bound keeps the later shard.
    for (String entry : config.split(";")) {
      String[] parts = entry.split("=");
      if (parts.length != 2) {
        throw new Exception("Invalid config format for custom range sharding");
      }
      int shard = Integer.parseInt(parts[0].trim());
      String ranges = parts[1].trim();
      for (String range : ranges.split("\\|")) {
        this.rangeVsShard.put(Integer.parseInt(range), shard);
      }
    }
  }
  
  @Override
  public int getShard(long key) {
    int slot = CacheShardingUtil.getSlotForKey(key);
    Integer ceilingKey = rangeVsShard.ceilingKey(slot);
    if (ceilingKey == null) {
      synchronized (lock) {
        ceilingKey = rangeVsShard.ceilingKey(slot);
      }
    }
    // A slot above the highest bound leaves ceilingKey null, and get(null) throws
    // NullPointerException.
    return rangeVsShard.get(ceilingKey);
  }

  @Override
  public int getShard(String key) {
    return getShard(MurmurHash.hash(key));
  }
}
