/*
 * Gives shards 1 to shardCount a weight of 1 each, so the inherited scoring spreads slots evenly.
 */
package com.zoho.zcp.cache.cp.v200.sharding;

public class DefaultStrategy extends AbstractHRWStrategy {
  private int shardCount;

  /**
   * Sets no weights, so getShard throws IllegalStateException until loadConfig supplies a count.
   */
  public DefaultStrategy() {
  }

  public DefaultStrategy(int shardCount) {
    init(shardCount);
  }

  public int getShardCount() {
    return shardCount;
  }

  @Override
  public void loadConfig(String config) {
    init(Integer.parseInt(config));
  }

  private void init(int shardCount) {
    if (shardCount < 1) {
      throw new RuntimeException(
          "Shard count must be greater than or equal to 1 for default strategy.");
    }
    this.shardCount = shardCount;
    populateShardWeights();
  }

  private void populateShardWeights() {
    for (int i = 1; i <= shardCount; i++) {
      shardVsWeight.put(i, 1);
    }
  }
}
