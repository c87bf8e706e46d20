package com.zoho.zcp.cache.cp.v200.sharding;

//Sub-interface for template-based strategies that can load configs
interface ConfigurableStrategy extends ShardingStrategy {
  /**
   * Parses a template's config text; bad input throws.
   */
  void loadConfig(String config) throws Exception;
}
