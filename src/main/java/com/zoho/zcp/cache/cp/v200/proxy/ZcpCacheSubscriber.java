/*
 * Singleton listener that receives change names through onChange and maps each one, ignoring case,
 * to reload work in ZcpCacheApiAdapter. Its logger uses the adapter's class name, so its records
 * share that logger.
 */
package com.zoho.zcp.cache.cp.v200.proxy;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZcpCacheSubscriber {

    private static final Logger LOGGER = Logger.getLogger(ZcpCacheApiAdapter.class.getName());

    private static final ZcpCacheSubscriber INSTANCE = new ZcpCacheSubscriber();

    private ZcpCacheSubscriber() {
    }

    public static ZcpCacheSubscriber getInstance() {
        return INSTANCE;
    }

    public void onChange(String propagation) {
        LOGGER.log(Level.INFO, "Received propagation : {0}", new Object[] {propagation});
        if ("CATEGORY_CHANGE".equalsIgnoreCase(propagation)) {
            ZcpCacheApiAdapter.reinitRedisCategoryInfo();
        } else if ("REDIS_POOL_REINIT".equalsIgnoreCase(propagation)) {
            // Category info is refreshed before the pools are rebuilt. Names other than the three
            // listed are only logged.
            ZcpCacheApiAdapter.reinitRedisCategoryInfo();
            ZcpCacheApiAdapter.reinitJedisPool();
        } else if ("SHARD_TEMPLATE_RELOAD".equalsIgnoreCase(propagation)) {
            ZcpCacheApiAdapter.reloadShardTemplateConfigs();
        }
    }

}
