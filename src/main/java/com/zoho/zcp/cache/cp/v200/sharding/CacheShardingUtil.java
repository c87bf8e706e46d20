/*
 * Routes cache keys to shard numbers for each pool. Registration stores one ShardResolver per pool
 * name, backed by one of three sources: a caller-supplied strategy, a named template built from a
 * "typeId:config" string, or an equal-weight DefaultStrategy sized by a shard-count supplier. A
 * lookup goes from getShardForKey to getResolver and then to the strategy, which turns the key
 * into a slot with getSlotForKey. Template strategies are shared by name across pools and can be
 * swapped with reloadShardingConfig.
 */
package com.zoho.zcp.cache.cp.v200.sharding;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheShardingUtil {
  
  private static final Logger LOGGER = Logger.getLogger(CacheShardingUtil.class.getName());
  
  /**
   * Template resolvers read this map on every call, so a reload reaches every pool that uses that
   * template.
   */
  private static Map<String, ConfigurableStrategy> templateVsStrategy = new ConcurrentHashMap<>();
  
  /**
   * Keyed by shard count, so pools with the same count share one instance and its slot cache.
   */
  private static Map<Integer, DefaultStrategy> shardCountVsDefaultStrategy = new ConcurrentHashMap<>();

  /**
   * Registering a pool name again replaces its resolver.
   */
  private static Map<String, ShardResolver> poolNameVsResolver = new ConcurrentHashMap<>();

  /**
   * 16384 slots, numbered 1 to 16384 by getSlotForKey.
   */
  public static final int MAX_SLOTS = 1 << 14;

  public enum ShardingType {
	  
    DEFAULT(1, DefaultStrategy::new),
    
    WEIGHTED(2, WeightedStrategy::new),
    
    CUSTOM_RANGE(3, CustomRangeStrategy::new);

    private final int id;

    private final Supplier<ConfigurableStrategy> supplier;

    ShardingType(int id, Supplier<ConfigurableStrategy> strategySupplier) {
      this.id = id;
      this.supplier = strategySupplier;
    }

    public static ShardingType getShardingTypeById(int id) {
      for (ShardingType type : values()) {
        if (type.id == id) {
          return type;
        }
      }
      throw new IllegalArgumentException("Unknown ShardingType id: " + id);
    }

    /**
     * Returns a fresh, unconfigured instance on each call, and loadConfig must run before it is
     * used.
     */
    private ConfigurableStrategy createStrategy() {
      return supplier.get();
    }
  }

  /**
   * Picks exactly one source, in this order: a non-null shardingStrategy, then a template when
   * both its name and a non-empty config are given, then the default. A template with an empty
   * config falls through to the default.
   */
  public static void registerSharding(
      String poolName,
      IntSupplier maxShardSupplier, 
      ShardingStrategy shardingStrategy,
      String shardingTemplate,
      String shardTemplateConfig) {

    if (shardingStrategy != null) {
      registerCustomStrategy(poolName, shardingStrategy); 
    } else if (shardingTemplate != null && 
    		   shardTemplateConfig != null && 
    		   !shardTemplateConfig.isEmpty()) {
      registerTemplate(poolName, shardingTemplate, shardTemplateConfig);
    } else {
      registerDefault(poolName, maxShardSupplier); 
    }
  }

  private static void registerDefault(String poolName, IntSupplier maxShardSupplier) {
    poolNameVsResolver.put(poolName, new ShardResolver() {
      private DefaultStrategy resolveStrategy() {
        // maxShardSupplier is read on every lookup, so a changed count moves the pool to another
        // cached DefaultStrategy without re-registering. A count below 1 throws at lookup time.
        return shardCountVsDefaultStrategy.computeIfAbsent(
        		maxShardSupplier.getAsInt(), DefaultStrategy::new);
      }

      @Override
      public int resolve(long key) {
        return resolveStrategy().getShard(key);
      }

      @Override
      public int resolve(String key) {
        return resolveStrategy().getShard(key);
      }
    });
    LOGGER.log(Level.INFO, "Registered default sharding strategy for pool: {0}", new Object[] { poolName });
  }

  private static void registerTemplate(
      String poolName, 
      String templateName, 
      String templateConfig) {
    
    // The first registration of a template name decides its strategy, and later pools naming it
    // reuse that strategy while their config is ignored. If loading fails, the exception
    // propagates, no mapping is stored and the pool stays unregistered.
    templateVsStrategy.computeIfAbsent(templateName, name -> {
      try {
        return loadStrategyFromConfig(templateConfig); 
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Failed to load sharding strategy for template: " + name, e);
        throw new RuntimeException(e);
      }
    });

    poolNameVsResolver.put(poolName, new ShardResolver() {
      
      @Override
      public int resolve(long key) {
        return templateVsStrategy.get(templateName).getShard(key);
      }

      @Override
      public int resolve(String key) {
        return templateVsStrategy.get(templateName).getShard(key);
      }
    });
    LOGGER.log(Level.INFO, "Registered sharding strategy for pool: {0} using template: {1} ",
        new Object[] { poolName, templateName });
  }

  private static void registerCustomStrategy(String poolName, ShardingStrategy strategy) {
    poolNameVsResolver.put(poolName, new ShardResolver() {
      @Override
      public int resolve(long key) {
        return strategy.getShard(key);
      }

      @Override
      public int resolve(String key) {
        return strategy.getShard(key);
      }
    });
    LOGGER.log(Level.INFO, "Registered custom ShardingStrategy for pool: {0}",
        new Object[] { poolName });
  }

  private static ConfigurableStrategy loadStrategyFromConfig(String templateConfig) throws Exception {

    // The format is typeId:config. For example, "1:4" builds a DefaultStrategy over shards 1 to 4.
    // Parts after a second colon are dropped.
    String[] templateInfo = templateConfig.split(":");

    if (templateInfo.length >= 2 && !templateInfo[0].isEmpty() && !templateInfo[1].isEmpty()) {

      ShardingType shardingType =
          ShardingType.getShardingTypeById(Integer.parseInt(templateInfo[0]));

      String shardConfig = templateInfo[1];

      ConfigurableStrategy shardingStrategy = shardingType.createStrategy();
      shardingStrategy.loadConfig(shardConfig);

      return shardingStrategy;
    }

    throw new Exception("Invalid shard template");
  }

  public static int getShardForKey(String poolName, long key) throws Exception {
    return getResolver(poolName).resolve(key);
  }

  public static int getShardForKey(String poolName, String key) throws Exception {
    return getResolver(poolName).resolve(key);
  }

  private static ShardResolver getResolver(String poolName) throws Exception {

    ShardResolver resolver = poolNameVsResolver.get(poolName);

    if (resolver == null) {
      throw new Exception("Sharding configuration is not initialized for poolName: " + poolName);
    }

    return resolver;
  }

  static int getSlotForKey(long key) {
    // Example: key 20000 gives 20000 % 16384 = 3616, which is slot 3617. Key -5 gives slot 6.
    return (int) (Math.abs(key) % MAX_SLOTS) + 1;
  }

  public static void reloadShardingConfig(String shardingTemplate, String templateConfig)
      throws Exception {
    // Only a template that is already registered is replaced, and an unknown name is ignored. A
    // failed load throws and leaves the old strategy in place.
    if (templateVsStrategy.containsKey(shardingTemplate)) {
      templateVsStrategy.put(shardingTemplate, loadStrategyFromConfig(templateConfig));
    }
  }
}
