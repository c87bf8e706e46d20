/*
 * Bridges to a provider class and a publisher class that are looked up by name at run time, so
 * neither has to be present at compile time. Each provider value is obtained once by reflectively
 * calling a static no-argument method that returns a function or supplier. That result is cached
 * in a static field under its own lock and then called for every request. Loading the provider
 * first registers ZcpCacheSubscriber with the publisher. Change events then come back through the
 * protected reinit and reload methods, which push fresh data through ConnectionPoolFactory to
 * every service added with registerService.
 */
package com.zoho.zcp.cache.cp.v200.proxy;

import com.zoho.zcp.cache.cp.v200.ConnectionPoolFactory;
import com.zoho.zcp.cache.cp.v200.ConnectionPoolHandler;
import com.zoho.zcp.cache.cp.v200.PortConfig;
import com.zoho.zcp.cache.cp.v200.RedisClusterInfo;
import com.zoho.zcp.cache.cp.v200.auth.CachePrivilege;
import com.zoho.zcp.cache.cp.v200.util.CacheUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZcpCacheApiAdapter {

    /**
     * Only static members; no instances are made.
     */
    private ZcpCacheApiAdapter() {
    }

    /**
     * Null until the class is found; a failed lookup leaves it null, so the next call tries again.
     */
    private static Class<?> zcpCacheApiProvider = null;

    /**
     * Set only after the listener was added, so a non-null value marks that registration
     * succeeded.
     */
    private static Class<?> zcpCachePublisher = null;

    /**
     * Names of services to notify on change events; being a HashSet, registering a name twice
     * keeps one entry.
     */
    private static final Set<String> SERVICES = new HashSet<>();

    private static final String GET_CIP_FOR_CATEGORY_SHARD = "getCipForCategoryShard";
    private static Supplier<Map<String, String>> categoryShardVsCIPSupplier = null;

    private static final String GET_REDIS_CONFIG = "getRedisConfig";
    private static Function<String, Map<String, Integer>> redisConfigFunction = null;

    private static final String GET_REDIS_CREDENTIAL = "getRedisCredential";
    private static Function<String, String[]> redisCredentialFunction = null;

    private static final String GET_ALL_SHARD_TEMPLATE_CONFIGS = "getAllShardTemplateConfigs";
    private static Supplier<Map<String, String>> allShardTemplateConfigsSupplier = null;

    private static final String GET_DEFAULT_CIP = "getDefaultCip";
    private static Supplier<String> defaultCIPSupplier = null;

    private static final String ZCP_CACHE_PUBLISHER_CLASS = String.join(".", "com", "zoho", "zcp", "cache", "cp", "proxy", "ZcpCachePublisher");
    private static final String ZCP_CACHE_API_PROVIDER_CLASS = String.join(".", "com", "zoho", "zcp", "cache", "cp", "proxy", "ZcpCacheApiProvider");

    private static final String ADD_LISTENER = "addListener";

    private static final String API_PROVIDER_VERSION = "API_PROVIDER_VERSION";

    /**
     * -1 marks the version as not yet read.
     */
    private static int cachedApiProviderVersion = -1;

    /**
     * One lock per cached value, so loading one reflective member does not wait on another; the
     * provider class itself is guarded by the class monitor.
     */
    private static final Object REDIS_CONFIG_FUNCTION_LOCK = new Object();
    private static final Object REDIS_CREDENTIAL_FUNCTION_LOCK = new Object();
    private static final Object CATEGORYSHARDVSCIP_SUPPLIER_LOCK = new Object();
    private static final Object ALL_SHARD_TEMPLATE_CONFIGS_SUPPLIER_LOCK = new Object();
    private static final Object API_PROVIDER_VERSION_LOCK = new Object();
    private static final Object DEFAULT_CIP_SUPPLIER_LOCK = new Object();

    private static final Logger LOGGER = Logger.getLogger(ZcpCacheApiAdapter.class.getName());

    /**
     * Double-checked lazy load. Publisher registration runs before the provider class is looked
     * up, so if registration throws, the provider stays unloaded and the error reaches the caller.
     * The class monitor is reentrant, so registerZcpCacheSubscriber can take it again while it is
     * held here.
     */
    private static Class<?> getZcpCacheApiProvider() throws Exception {
        if (Objects.isNull(zcpCacheApiProvider)) {
            synchronized (ZcpCacheApiAdapter.class) {
                if (Objects.isNull(zcpCacheApiProvider)) {
                    registerZcpCacheSubscriber();

                    try {
                        zcpCacheApiProvider = Class.forName(ZCP_CACHE_API_PROVIDER_CLASS);
                        LOGGER.log(Level.INFO, "ZcpCacheApiProvider class loaded successfully");
                    } catch (ClassNotFoundException e) {
                        throw new Exception(ZCP_CACHE_API_PROVIDER_CLASS + " class is not found. Please ensure the Saslite version is 21.1085.0 or above", e);
                    }
                }
            }
        }

        return zcpCacheApiProvider;
    }

    private static void registerZcpCacheSubscriber() throws Exception {
        if (Objects.isNull(zcpCachePublisher)) {
            synchronized (ZcpCacheApiAdapter.class) {
                if (Objects.isNull(zcpCachePublisher)) {
                    try {
                        Class<?> localZcpCachePublisher = Class.forName(ZCP_CACHE_PUBLISHER_CLASS);
                        // Calls the publisher's static addListener(Object) with the singleton
                        // subscriber. A missing method or a failure inside it propagates as the
                        // reflection exception and leaves zcpCachePublisher null.
                        localZcpCachePublisher.getDeclaredMethod(ADD_LISTENER, Object.class).invoke(null, ZcpCacheSubscriber.getInstance());
                        zcpCachePublisher = localZcpCachePublisher;
                        LOGGER.log(Level.INFO, "ZcpCachePublisher class loaded successfully and listener registered");
                    } catch (ClassNotFoundException e) {
                        throw new Exception(ZCP_CACHE_PUBLISHER_CLASS + " class is not found. Please ensure the Saslite version is 21.1085.0 or above", e);
                    }
                }
            }
        }
    }

    /**
     * Builds one RedisClusterInfo per entry of the category-shard map. Each key must end in an
     * underscore and an integer: "orders_cache_3" splits at the last underscore into category
     * "orders_cache" and shard 3. A key without an underscore throws
     * StringIndexOutOfBoundsException and a non-numeric tail throws NumberFormatException, either
     * of which aborts the whole list.
     */
    public static List<RedisClusterInfo> getRedisClusterInfo() throws Exception {
        List<RedisClusterInfo> redisClusterInfoList = new ArrayList<>();
        Map<String, String> categoryShardVsCIP = getCategoryShardVsCIP();

        for (Map.Entry<String, String> entry : categoryShardVsCIP.entrySet()) {
            String categoryShard = entry.getKey();
            String category = categoryShard.substring(0, categoryShard.lastIndexOf('_'));
            Integer shard = Integer.parseInt(categoryShard.substring(categoryShard.lastIndexOf('_') + 1));
            String cip = entry.getValue();
            // Each entry makes its own provider call for its ports.
            PortConfig portConfig = getRedisPortConfig(cip);
            RedisClusterInfo redisClusterInfo = new RedisClusterInfo(category, shard, cip, portConfig);
            redisClusterInfoList.add(redisClusterInfo);
        }

        return redisClusterInfoList;
    }

    /**
     * Caches the provider's config function on first use, then applies it to this cip and turns
     * the result into a PortConfig.
     */
    private static PortConfig getRedisPortConfig(String cip) throws Exception {
        if (Objects.isNull(redisConfigFunction)) {
            synchronized (REDIS_CONFIG_FUNCTION_LOCK) {
                if (Objects.isNull(redisConfigFunction)) {
                    // The static getRedisConfig method takes no arguments and returns the
                    // function. Because generic types are erased, a mismatch in its type arguments
                    // fails only later, when the values are used, not at this cast.
                    redisConfigFunction = (Function<String, Map<String, Integer>>) getZcpCacheApiProvider().getDeclaredMethod(GET_REDIS_CONFIG).invoke(null);
                    LOGGER.log(Level.INFO, "Redis config function loaded successfully");
                }
            }
        }

        return parseRedisPortConfig(cip, redisConfigFunction.apply(cip));
    }

    /**
     * The privilege goes to the provider as its enum name, so SAS_READ_ONLY is sent as
     * "SAS_READ_ONLY", and a null role is sent as the text "null". The array the provider returns
     * is handed back as given.
     */
    public static String[] getRedisCredential(CachePrivilege role) throws Exception {
        if (Objects.isNull(redisCredentialFunction)) {
            synchronized (REDIS_CREDENTIAL_FUNCTION_LOCK) {
                if (Objects.isNull(redisCredentialFunction)) {
                    redisCredentialFunction = (Function<String, String[]>) getZcpCacheApiProvider().getDeclaredMethod(GET_REDIS_CREDENTIAL).invoke(null);
                    LOGGER.log(Level.INFO, "Redis credential function loaded successfully");
                }
            }
        }

        return redisCredentialFunction.apply(String.valueOf(role));
    }

    /**
     * Chooses TLS only when tlsPort is above zero. With {tlsPort=7001, nonTlsPort=7000} the result
     * is port 7001 with TLS; with tlsPort 0 it is port 7000 without TLS. A null map counts as TLS
     * off and uses CacheUtil.DEFAULT_NON_TLS_PORT. A non-null map must hold both keys, or unboxing
     * throws NullPointerException.
     */
    private static PortConfig parseRedisPortConfig(String cip, Map<String, Integer> redisConfig) {
        int tlsPort;
        int nonTlsPort;

        if (Objects.isNull(redisConfig)) {
            tlsPort = 0;
            nonTlsPort = CacheUtil.DEFAULT_NON_TLS_PORT;
            LOGGER.log(Level.INFO, "Redis config is null for CIP : {0}", new Object[] {cip});
        } else {
            tlsPort = redisConfig.get("tlsPort");
            nonTlsPort = redisConfig.get("nonTlsPort");
        }

        boolean tlsEnabled = tlsPort > 0;
        return new PortConfig(tlsEnabled ? tlsPort : nonTlsPort, tlsEnabled);
    }

    /**
     * The supplier is called on every request, so each call sees whatever the provider holds at
     * that moment.
     */
    private static Map<String, String> getCategoryShardVsCIP() throws Exception {
        if (Objects.isNull(categoryShardVsCIPSupplier)) {
            synchronized (CATEGORYSHARDVSCIP_SUPPLIER_LOCK) {
                if (Objects.isNull(categoryShardVsCIPSupplier)) {
                    categoryShardVsCIPSupplier = (Supplier<Map<String, String>>) getZcpCacheApiProvider()
                            .getDeclaredMethod(GET_CIP_FOR_CATEGORY_SHARD)
                            .invoke(null);
                    LOGGER.log(Level.INFO, "Category shard vs CIP supplier loaded successfully");
                }
            }
        }

        return categoryShardVsCIPSupplier.get();
    }

    /**
     * Same lazy caching as the other members; the supplier itself is called each time.
     */
    public static String getDefaultCip() throws Exception {
        if (Objects.isNull(defaultCIPSupplier)) {
            synchronized (DEFAULT_CIP_SUPPLIER_LOCK) {
                if (Objects.isNull(defaultCIPSupplier)) {
                    defaultCIPSupplier = (Supplier<String>) getZcpCacheApiProvider().getDeclaredMethod(GET_DEFAULT_CIP).invoke(null);
                    LOGGER.log(Level.INFO, "Default CIP supplier loaded successfully");
                }
            }
        }

        return defaultCIPSupplier.get();
    }

    /**
     * A service must be added here before events can reach it, since the reinit and reload methods
     * only walk this set.
     */
    public static void registerService(String service) {
        SERVICES.add(service);
    }

    /**
     * Runs for each registered service and fetches the cluster info anew for each one. A failure
     * is logged and the loop moves on to the next service.
     */
    protected static void reinitRedisCategoryInfo() {
        for (String service : SERVICES) {
            try {
                ConnectionPoolFactory.getInstance(service).initRedisClusterInfo(getRedisClusterInfo());
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unable to reinit Redis category info for Service : " + service + " Ex : ", e);
            }
        }

    }

    protected static void reinitJedisPool() {
        for (String service : SERVICES) {
            try {
                ConnectionPoolHandler connectionPoolHandler = ConnectionPoolFactory.getInstance(service);
                // The credential update runs first. If it throws, reinitJedisPool is skipped for
                // that service and the next service is tried.
                connectionPoolHandler.updateSasCredentials();
                connectionPoolHandler.reinitJedisPool();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unable to reinit Jedis pool for Service : " + service + " Ex : ", e);
            }
        }

    }

    /**
     * Fetches all shard template configs via the API provider.
     *
     * @return Map of shard template to its config
     * @throws Exception if the provider method fails
     */
    public static Map<String, String> fetchAllShardTemplateConfigs() throws Exception {
        // Same double-checked caching of the supplier; each call returns the supplier's current
        // map.
        if (Objects.isNull(allShardTemplateConfigsSupplier)) {
            synchronized (ALL_SHARD_TEMPLATE_CONFIGS_SUPPLIER_LOCK) {
                if (Objects.isNull(allShardTemplateConfigsSupplier)) {
                    allShardTemplateConfigsSupplier = (Supplier<Map<String, String>>) getZcpCacheApiProvider()
                            .getDeclaredMethod(GET_ALL_SHARD_TEMPLATE_CONFIGS)
                            .invoke(null);
                    LOGGER.log(Level.INFO, "All shard template configs supplier loaded successfully");
                }
            }
        }

        return allShardTemplateConfigsSupplier.get();
    }

    /**
     * Returns the API_PROVIDER_VERSION from the cached provider class.
     * Uses reflection to read the static field from ZcpCacheApiProvider.
     * If it cannot be read, returns 1.
     */
    public static int getApiProviderVersion() {
        // Fast path once a version has been cached; -1 means it was not yet read.
        if (cachedApiProviderVersion != -1) {
            return cachedApiProviderVersion;
        }

        synchronized (API_PROVIDER_VERSION_LOCK) {
            if (cachedApiProviderVersion != -1) {
                return cachedApiProviderVersion;
            }

            try {
                // Reads the static int field API_PROVIDER_VERSION. A field of another type fails
                // the cast and falls into the catch.
                cachedApiProviderVersion = (int) getZcpCacheApiProvider().getDeclaredField(API_PROVIDER_VERSION).get(null);
                return cachedApiProviderVersion;
            } catch (Exception e) {
                // Version field not readable — return 1
                LOGGER.log(Level.WARNING, "Unable to fetch API_PROVIDER_VERSION, defaulting to 1. Ex: ", e);
                // The fallback 1 is not stored, so each later call tries the reflective read again
                // until it succeeds.
                return 1;
            }
        }
    }

    /**
     * Called on SHARD_TEMPLATE_RELOAD event. Fetches all shard template configs
     * and pushes them to each registered service's ConnectionPoolHandler.
     */
    protected static void reloadShardTemplateConfigs() {
        try {
            // Fetched once, and the same map is given to every service.
            Map<String, String> latestTemplateVsConfig = fetchAllShardTemplateConfigs();
            for (String service : SERVICES) {
                try {
                    ConnectionPoolFactory.getInstance(service).initShardTemplateConfigs(latestTemplateVsConfig);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Unable to reload shard template configs for Service : " + service + " Ex : ", e);
                }
            }
        } catch (Exception e) {
            // If the fetch fails, no service is updated.
            LOGGER.log(Level.SEVERE, "Unable to fetch shard template configs for reload. Ex: ", e);
        }
    }
}
