package com.zoho.zcp.cache.cp.v200.sharding;

/**
 * The WEIGHTED template: "shard=weight" entries split on ';', as in "1=3;2=1", where a shard of
 * weight 3 owns about three times the slots of a shard of weight 1.
 */
public class WeightedStrategy extends AbstractHRWStrategy {

  @Override
  public void loadConfig(String config) throws Exception {
    for (String entry : config.split(";")) {
      String[] parts = entry.split("=");
      if (parts.length != 2) {
        throw new Exception("Invalid config format for weighted sharding");
      }
      shardVsWeight.put(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
    }
  }
}
