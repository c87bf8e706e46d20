/*
 * Keeps Redis connection pools for one service and hands out wrapped Jedis connections by pool
 * name. Credentials come from SAS calls or from a caller-supplied CacheCredential and are held in
 * a SealedCacheCredential. Cluster info maps each category to a shard-to-cluster-IP table, and
 * initializeJedisPoolForCategory builds one pool per shard, named base_shard. Later cluster info
 * is compared with the stored table under a lock, and shard pools are then added, rebuilt on a new
 * IP or closed. Pools whose privilege has no credential are parked as pending and retried by
 * reinitJedisPool or on the first getRedisConnection, so credentials should be set up before pools
 * are built.
 */
package com.zoho.zcp.cache.cp.v100;

import com.zoho.jedis.v448.ClientSetInfoConfig;
import com.zoho.jedis.v448.DefaultJedisClientConfig;
import com.zoho.jedis.v448.HostAndPort;
import com.zoho.jedis.v448.Jedis;
import com.zoho.jedis.v448.JedisClientConfig;
import com.zoho.jedis.v448.JedisPool;
import com.zoho.jedis.v448.JedisPoolConfig;
import com.zoho.jedis.v448.exceptions.JedisAccessControlException;
import com.zoho.zcp.cache.cp.v100.auth.CacheCredential;
import com.zoho.zcp.cache.cp.v100.auth.CachePrivilege;
import com.zoho.zcp.cache.cp.v100.auth.Credential;
import com.zoho.zcp.cache.cp.v100.auth.SealedCredential;
import com.zoho.zcp.cache.cp.v100.cb.CircuitBreakerFactory;
import com.zoho.zcp.cache.cp.v100.core.ConnectionPool;
import com.zoho.zcp.cache.cp.v100.core.JedisPoolProvider;
import com.zoho.zcp.cache.cp.v100.core.WrappedJedis;
import com.zoho.zcp.cache.cp.v100.core.WrappedJedisPool;
import com.zoho.zcp.cache.cp.v100.exception.PoolNotInitializedException;
import com.zoho.zcp.cache.cp.v100.proxy.ZcpCacheApiAdapter;
import com.zoho.zcp.cache.cp.v100.util.CacheUtil;
import com.zoho.zcp.cb.v100.CircuitBreaker;
import com.zoho.zcp.cb.v100.CircuitBreakerConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;

/**
 * Implements the ConnectionPoolContext hooks seen below (getService, validatePassword,
 * createReplicaJedisPool, reinitJedisPool); this handler is passed as that context to each live
 * ConnectionPool.
 */
public class ConnectionPoolHandler extends ConnectionPoolContext {
    private static final Logger LOGGER = Logger.getLogger(ConnectionPoolHandler.class.getName());

    private String service;

    /**
     * Null until initSasCache or initCacheCredential runs; while null, pools are built with no
     * user or password and are never parked as pending.
     */
    private SealedCacheCredential sealedCacheCredential;
    /**
     * Category to (shard to cluster IP); initRedisClusterInfo assigns a freshly parsed map inside
     * synchronized(this) rather than editing this one in place.
     */
    private Map<String, Map<Integer, String>> categoryVsShardToCIP = new ConcurrentHashMap<>();
    /**
     * Live pools, keyed by a shard-qualified name such as "orders_3", or by a bare cluster IP when
     * built through the two-argument initializeJedisPool.
     */
    private Map<String, ConnectionPool> poolNameVsConnectionPool = new ConcurrentHashMap<>();
    /**
     * Base pool names registered per category; addIfAbsent keeps each name once, and the
     * copy-on-write list can be iterated by the diff loops while names are added.
     */
    private Map<String, CopyOnWriteArrayList<String>> categoryVsPoolNames = new ConcurrentHashMap<>();
    /**
     * Cluster IP to port config, filled while parsing cluster info; later info overwrites entries,
     * and nothing in this class removes them.
     */
    private Map<String, PortConfig> cipVsPortConfig = new ConcurrentHashMap<>();
    /**
     * Pools waiting for credentials; each entry holds the cip and config a live pool would get,
     * with a null provider and null context.
     */
    private Map<String, ConnectionPool> poolNameVsPendingPool = new ConcurrentHashMap<>();
    /**
     * Base pool name (without the shard suffix) to its config, needed to build a pool for a shard
     * that only appears in later cluster info.
     */
    private Map<String, RedisPoolConfig> categoryPoolNameVsRedisPoolConfig = new ConcurrentHashMap<>();

    /**
     * Package-private constructor; all maps start empty and nothing connects until the init
     * methods run.
     */
    ConnectionPoolHandler(String service) {
        this.service = service;
    }

    @Override
    public String getService() {
        return service;
    }

    /**
     * Returns the live map itself, so a caller sees later changes and can alter the handler's
     * state through it.
     */
    Map<String, ConnectionPool> getPoolNameVsConnectionPool() {
        return poolNameVsConnectionPool;
    }

    /**
     * Steps run in order and any exception propagates, so a credential failure leaves the cluster
     * table unset.
     */
    public void initSasCache() throws Exception {
        ZcpCacheApiAdapter.registerService(service);
        initSasCredential();
        initSasRedisClusterInfo();
    }

    /**
     * Expects sealedCacheCredential to exist already; each SAS call returns a string array whose
     * first two elements build the Credential, and if the second call throws, the read-only
     * credential has already been replaced.
     */
    public void updateSasCredentials() throws Exception {
        String[] roCredential = ZcpCacheApiAdapter.getRedisCredential(CachePrivilege.SAS_READ_ONLY);
        sealedCacheCredential.setReadOnlyCredential(new Credential(roCredential[0], roCredential[1]));
        String[] rwCredential = ZcpCacheApiAdapter.getRedisCredential(CachePrivilege.SAS_READ_WRITE);
        sealedCacheCredential.setReadWriteCredential(new Credential(rwCredential[0], rwCredential[1]));
    }

    private void initSasCredential() throws Exception {
        // A new sealed credential bound to this handler replaces any earlier one.
        this.sealedCacheCredential = new SealedCacheCredential(this);
        updateSasCredentials();
    }

    private void initSasRedisClusterInfo() throws Exception {
        initRedisClusterInfo(ZcpCacheApiAdapter.getRedisClusterInfo());
    }

    /**
     * At least one of the three parts must be present, or a NullPointerException is thrown; only
     * non-null parts are copied, so a credential provider alone is enough.
     */
    public void initCacheCredential(CacheCredential cacheCredential) throws Exception {
        Objects.requireNonNull(cacheCredential, "CacheCredential cannot be null");
        if(Objects.isNull(cacheCredential.getReadOnlyCredential()) && Objects.isNull(cacheCredential.getReadWriteCredential()) && Objects.isNull(cacheCredential.getCredentialProvider())) {
            throw new NullPointerException("Initialization failed: you must provide either readOnlyCredential, readWriteCredential, or a credentialProvider.");
        }
        this.sealedCacheCredential = new SealedCacheCredential(this);
        if(Objects.nonNull(cacheCredential.getReadOnlyCredential()))
            sealedCacheCredential.setReadOnlyCredential(cacheCredential.getReadOnlyCredential());
        if(Objects.nonNull(cacheCredential.getReadWriteCredential()))
            sealedCacheCredential.setReadWriteCredential(cacheCredential.getReadWriteCredential());
        if(Objects.nonNull(cacheCredential.getCredentialProvider()))
            sealedCacheCredential.setCredentialProvider(cacheCredential.getCredentialProvider());
    }

    /**
     * Refresh the sealed cache credentials; failures are logged and ignored.
     */
    protected void refreshCredentials() {
        // Does nothing before a credential has been initialized, and no failure reaches the
        // caller.
        if (Objects.nonNull(sealedCacheCredential)) {
            try {
                sealedCacheCredential.refreshCacheCredentials();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Error while refreshing credentials for serviceName : " + service + ", Ex: ", e);
            }
        }
    }

    public void initRedisClusterInfo(String clusterInfo) throws Exception {
        Objects.requireNonNull(clusterInfo, "ClusterInfo cannot be null");
        // CacheUtil turns the text into RedisClusterInfo entries, and the list overload does the
        // rest.
        initRedisClusterInfo(CacheUtil.parseClusterConfig(clusterInfo));
    }

    public void initRedisClusterInfo(List<RedisClusterInfo> redisClusterInfoList) throws Exception {
        Objects.requireNonNull(redisClusterInfoList, "redisClusterInfoList is mandatory");
        // An empty list is logged and ignored, so it can never wipe the stored table or close
        // pools.
        if(redisClusterInfoList.isEmpty()) {
            LOGGER.log(Level.WARNING, "Provided empty redis cluster info list for service: {0}", service);
            return;
        }

        // The lock serialises concurrent updates, so two diffs never run against the same old
        // table.
        synchronized (this) {
            Map<String, Map<Integer, String>> newCategoryVsShardToCIP = parseRedisClusterInfo(redisClusterInfoList);
            // On the first call no pool can yet be tied to a category, so the table is stored and
            // nothing is built; pools come later from initializeJedisPoolForCategory.
            if (categoryVsShardToCIP.isEmpty()) {
                categoryVsShardToCIP = newCategoryVsShardToCIP;
                LOGGER.log(Level.INFO, "Initialized Redis Category Info for service : {0}, CategoryVsShardToCIP : {1}",
                        new Object[]{service, newCategoryVsShardToCIP});
                return;
            }

            Map<String, List<String>> newlyAddedCipPoolName = new HashMap<>();
            Map<String, List<String>> modifiedCipPoolName = new HashMap<>();
            List<String> removedPoolName = new ArrayList<>();
            List<String> removedCategory = new ArrayList<>();

            // Pass one finds categories that disappeared; every old shard times every registered
            // pool name is marked for removal, e.g. shards 0 and 1 with pool "orders" give
            // "orders_0" and "orders_1".
            for (Map.Entry<String, Map<Integer, String>> entry : categoryVsShardToCIP.entrySet()) {
                String localCategory = entry.getKey();
                boolean isRemoved = !newCategoryVsShardToCIP.containsKey(localCategory);
                if (isRemoved) {
                    removedCategory.add(localCategory);
                    List<String> poolNames = categoryVsPoolNames.get(localCategory);
                    if (Objects.isNull(poolNames) || poolNames.isEmpty())
                        continue;

                    Map<Integer, String> removedShardVsCip = entry.getValue();
                    for (Integer removedShard : removedShardVsCip.keySet()) {
                        for (String pool : poolNames) {
                            removedPoolName.add(getPoolName(pool, removedShard));
                        }
                    }
                }
            }

            // Pass two compares shards of categories present in both tables; a category that is
            // new or has no registered pool names has no pools to change and is skipped.
            for (Map.Entry<String, Map<Integer, String>> entry : newCategoryVsShardToCIP.entrySet()) {
                String category = entry.getKey();
                Map<Integer, String> newShardVsCipMap = entry.getValue();
                Map<Integer, String> localShardVsCipMap = categoryVsShardToCIP.get(category);
                if (Objects.isNull(localShardVsCipMap) || localShardVsCipMap.isEmpty())
                    continue;

                List<String> poolNames = categoryVsPoolNames.get(category);
                if (Objects.isNull(poolNames) || poolNames.isEmpty())
                    continue;

                // Example: shard 2 moving from IP A to IP B puts "orders_2" under B in the
                // modified map, while a shard 3 absent before puts "orders_3" under its IP in the
                // added map.
                for (Map.Entry<Integer, String> shardVsCip : newShardVsCipMap.entrySet()) {
                    Integer newShard = shardVsCip.getKey();
                    String newCip = shardVsCip.getValue();
                    String localCip = localShardVsCipMap.get(newShard);
                    if(Objects.isNull(localCip)) {
                        for (String pool : poolNames) {
                            // Grouped by the new IP, so one IP can collect shard pool names from
                            // several pools and categories.
                            newlyAddedCipPoolName.computeIfAbsent(newCip, k -> new ArrayList<>())
                                    .add(getPoolName(pool, newShard));
                        }
                    } else {
                        if (!newCip.equals(localCip)) {
                            for (String pool : poolNames) {
                                modifiedCipPoolName.computeIfAbsent(newCip, k -> new ArrayList<>())
                                        .add(getPoolName(pool, newShard));
                            }
                        }
                    }
                }

                // Shards present before but missing now have their pools marked for removal.
                for (Integer localShard : localShardVsCipMap.keySet()) {
                    if(!newShardVsCipMap.containsKey(localShard)) {
                        for (String pool : poolNames) {
                            removedPoolName.add(getPoolName(pool, localShard));
                        }
                    }
                }
            }
            // Pools are changed before the table is swapped; if this throws, the old table stays,
            // but pool changes already applied remain.
            reinitializeJedisPool(newlyAddedCipPoolName, modifiedCipPoolName, removedPoolName, removedCategory);
            categoryVsShardToCIP = newCategoryVsShardToCIP;
            LOGGER.log(Level.INFO, "Re-Initialized Redis Category Info for service : {0}, CategoryVsShardToCIP : {1}",
                    new Object[]{service, newCategoryVsShardToCIP});
        }
    }

    /**
     * Builds category to (shard to IP); a repeated category and shard keeps the last IP, and the
     * port config is recorded at once, before the caller applies any diff.
     */
    private Map<String, Map<Integer, String>> parseRedisClusterInfo(List<RedisClusterInfo> redisClusterInfoList) {
        Map<String, Map<Integer, String>> redisCategoryInfoMap = new ConcurrentHashMap<>();
        for(RedisClusterInfo redisClusterInfo : redisClusterInfoList) {
            Map<Integer, String> shardVsCip = redisCategoryInfoMap.computeIfAbsent(redisClusterInfo.getCategory(), key -> new ConcurrentHashMap<>());
            shardVsCip.put(redisClusterInfo.getShard(), redisClusterInfo.getCip());
            // ConcurrentHashMap rejects nulls, so a null IP or port config here throws
            // NullPointerException.
            cipVsPortConfig.put(redisClusterInfo.getCip(), redisClusterInfo.getPortConfig());
        }
        return redisCategoryInfoMap;
    }

    /**
     * Order: build added pools, rebuild moved ones, close dropped ones, then forget removed
     * categories and their configs.
     */
    private void reinitializeJedisPool(Map<String, List<String>> newlyAddedCipPoolName, Map<String, List<String>> modifiedCipPoolName,
                                       List<String> removedPoolName, List<String> removedCategory) throws Exception {
        for (Map.Entry<String, List<String>> entry : newlyAddedCipPoolName.entrySet()) {
            String newCip = entry.getKey();
            for (String poolNameWithShard : entry.getValue()) {
                // Strips the "_<shard>" suffix using the last underscore, so "my_pool_2" gives
                // "my_pool", the key initializeJedisPoolForCategory stored the config under.
                String poolNameWithoutShard = poolNameWithShard.substring(0, poolNameWithShard.lastIndexOf('_'));
                RedisPoolConfig poolConfig = categoryPoolNameVsRedisPoolConfig.get(poolNameWithoutShard);
                initializeJedisPool(poolNameWithShard, newCip, poolConfig);
            }
        }

        for (Map.Entry<String, List<String>> entry : modifiedCipPoolName.entrySet()) {
            String newCip = entry.getKey();
            for (String poolNameWithShard : entry.getValue()) {
                // The rebuild reuses the existing pool's config (or the pending one's) and only
                // moves it to the new IP.
                reinitJedisPool(newCip, poolNameWithShard);
            }
        }

        for (String removedPool : removedPoolName) {
            removeJedisPool(removedPool);
        }

        // The pools of these categories were closed above; here their names and configs are
        // dropped so later cluster info ignores them.
        for (String category : removedCategory) {
            List<String> poolNames = categoryVsPoolNames.get(category);
            if (Objects.nonNull(poolNames)) {
                for (String poolName : poolNames) {
                    categoryPoolNameVsRedisPoolConfig.remove(poolName);
                }
                categoryVsPoolNames.remove(category);
            }
        }
        LOGGER.log(Level.INFO, "Reinitialized Jedis pool for service: {0}, NewlyAddedPools: {1}, ModifiedPools: {2}, RemovedPools: {3}, RemovedCategory: {4}",
                new Object[]{service, newlyAddedCipPoolName, modifiedCipPoolName, removedPoolName, removedCategory});
    }

    /**
     * Initialize Jedis connection pool for a shard at specific category and redisPoolConfig
     * @param poolName This pool name will be used to get a jedis from this pool
     * @param category category should be present in Redis Cluster Info (related to the service)
     * @param poolConfig redis pool configuration
     * @throws Exception if category is not present in redis cluster info
     */
    public void initializeJedisPoolForCategory(String poolName, String category, RedisPoolConfig poolConfig) throws Exception {
        Objects.requireNonNull(poolName, "poolName is mandatory");
        Objects.requireNonNull(category, "category is mandatory");
        // The lookup uses the lowercased name, so it matches only categories stored in lower case
        // in the cluster table.
        category = category.toLowerCase();

        Map<Integer, String> shardVsCip = categoryVsShardToCIP.get(category);
        // An unknown category, including any before cluster info was loaded, throws
        // NullPointerException with this message.
        Objects.requireNonNull(shardVsCip, "Category Info is not initialized for service: " + service + " and category: " + category);

        for (Map.Entry<Integer, String> entry : shardVsCip.entrySet()) {
            Integer shard = entry.getKey();
            String cip = entry.getValue();
            // One pool per shard, e.g. pool "orders" over shards 0 and 1 gives "orders_0" and
            // "orders_1" on their own IPs.
            initializeJedisPool(getPoolName(poolName, shard), cip, poolConfig);
        }
        // Recorded only after every shard pool was built, so if one fails, later cluster updates
        // do not track this name.
        categoryPoolNameVsRedisPoolConfig.put(poolName, poolConfig);
        categoryVsPoolNames.computeIfAbsent(category, k -> new CopyOnWriteArrayList<>()).addIfAbsent(poolName);
        LOGGER.log(Level.INFO, "Jedis pool initialized for service : {0}, poolName : {1}, category: {2}", new Object[]{service, poolName, category});
    }

    /**
     * Creates a pool, rebuilds one whose IP or config changed, or leaves an identical one alone; a
     * pending pool counts as not initialized and goes down the create path.
     */
    public void initializeJedisPool(String poolName, String clusterIp, RedisPoolConfig redisPoolConfig) throws Exception {
        Objects.requireNonNull(redisPoolConfig, "RedisPoolConfig is mandatory");
        Objects.requireNonNull(redisPoolConfig.getCachePrivilege(), "RedisPoolConfig.cachePrivilege is mandatory");

        // If we have port config for the given cip, then we need to set it to the redis pool config. port config is utilized to get the redis port and ssl config
        if (cipVsPortConfig.containsKey(clusterIp))
            redisPoolConfig.setPortConfig(cipVsPortConfig.get(clusterIp));

        if (isJedisPoolInitialized(poolName)) {
            ConnectionPool connectionPool = poolNameVsConnectionPool.get(poolName);
            // The comparison runs after the port config was copied in, so changed port info from
            // cluster info counts as a change.
            if (connectionPool.getRedisPoolConfig().equals(redisPoolConfig) && connectionPool.getCip().equals(clusterIp)) {
                LOGGER.log(Level.INFO, "Jedis pool already initialized for pool name : {0} and service: {1}", new Object[]{poolName, service});
            } else {
                // The new config is stored on the pool first because the rebuild reads its config
                // from the pool it replaces.
                connectionPool.setRedisPoolConfig(redisPoolConfig);
                reinitJedisPool(clusterIp, poolName, connectionPool);
            }
        } else {
            initJedisPool(clusterIp, poolName, redisPoolConfig);
        }
    }

    /**
     * Only live pools count; a pending pool of this name gives false.
     */
    public boolean isJedisPoolInitialized(String poolName) {
        return poolNameVsConnectionPool.containsKey(poolName);
    }

    /**
     * Reinitialize Jedis connection pool for a given cip and pool name
     * @throws Exception if fails to reinitialize the pool
     */
    private void reinitJedisPool(String cip, String poolName) throws Exception {
        // A pool still pending for credentials has no live pool; it is tried again on the given cip.
        reinitJedisPool(cip, poolName, CacheUtil.getDefaultIfNull(poolNameVsConnectionPool.get(poolName),
                poolNameVsPendingPool.get(poolName)));
    }

    /**
     * Works for a live or a pending pool; provider and config are read before initJedisPool
     * replaces the map entry.
     */
    private void reinitJedisPool(String cip, String poolName, ConnectionPool oldConnectionPool) throws Exception {
        JedisPoolProvider oldJedisPoolProvider = oldConnectionPool.getJedisPoolProvider();
        RedisPoolConfig oldPoolConfig = oldConnectionPool.getRedisPoolConfig();

        // The replacement pool is built and registered under the same name before the old one is
        // closed. Callers of getRedisConnection therefore switch to the new pool, and only
        // connections still held from the old pool are affected by the close. A rebuild parked as
        // pending for credentials takes the old pool out of the live map first.
        initJedisPool(cip, poolName, oldPoolConfig);

        // The two-argument remove drops the entry only while it still maps to the old pool; after
        // a successful rebuild it maps to the new one and stays.
        poolNameVsConnectionPool.remove(poolName, oldConnectionPool);
        // A pending pool has no provider to close.
        if (Objects.nonNull(oldJedisPoolProvider)) {
            safeCloseJedisPoolProvider(oldJedisPoolProvider);
        }
    }

    /**
     * Validate the given credential is valid or not
     * @param credential to validate
     * @return true if the password is valid or no pools are available
     */
    @Override
    public boolean validatePassword(Credential credential) {
        // With no pools there is no server to test against, so the credential is accepted.
        if (poolNameVsConnectionPool.isEmpty()) {
            LOGGER.log(Level.INFO, "No pools available for validation. Skipping.");
            return true;
        }

        // One attempt per distinct IP, so pools sharing an IP are tested once.
        Set<String> checkedCips = new HashSet<>();
        for (ConnectionPool connectionPool : poolNameVsConnectionPool.values()) {
            String cip = connectionPool.getCip();
            if (!checkedCips.add(cip)) {
                continue;
            }
            PortConfig portConfig = cipVsPortConfig.get(cip);
            // The IP's port config from cluster info comes first, then the pool's own, for both
            // the SSL choice and the port.
            boolean ssl = CacheUtil.getDefaultIfNull(portConfig, connectionPool.getRedisPoolConfig().getPortConfig()).isSsl();
            SSLSocketFactory sslSocketFactory = null;
            SSLParameters sslParameters = null;
            if (ssl) {
                sslSocketFactory = CacheUtil.getSSLSocketFactory();
                sslParameters = CacheUtil.getSSLParameters();
            }
            DefaultJedisClientConfig clientConfig = DefaultJedisClientConfig.builder()
                    .timeoutMillis(5000)
                    .ssl(ssl).sslParameters(sslParameters).sslSocketFactory(sslSocketFactory)
                    .clientSetInfoConfig(ClientSetInfoConfig.DISABLED).build();
            Integer port = CacheUtil.getDefaultIfNull(portConfig, connectionPool.getRedisPoolConfig().getPortConfig()).getRedisPort();
            // A missing port falls back to 6379, the standard Redis port, as in createJedisPool.
            port = CacheUtil.getDefaultIfNull(port, 6379);
            // A direct connection outside any pool, closed by try-with-resources after the AUTH.
            try (Jedis jedis = new Jedis(cip, port, clientConfig)) {
                String response = jedis.auth(credential.getUsername(), credential.getPassword());
                // A non-OK response moves on to the next cip
                if ("OK".equalsIgnoreCase(response)) {
                    return true;
                }
            } catch (JedisAccessControlException jace) {
                // A WRONGPASS reply rejects the credential at once without trying other IPs; other
                // access-control errors and any other failure move on to the next IP.
                if (Objects.nonNull(jace.getMessage()) && jace.getMessage().contains("WRONGPASS")) {
                    LOGGER.log(Level.SEVERE, "Authentication failed for service: {0} with CIP: {1}, cause: {2}",
                            new Object[]{service, cip, jace});
                    return false;
                } else {
                    LOGGER.log(Level.WARNING, "Access control error for service: {0} with CIP: {1}, cause: {2}",
                            new Object[]{service, cip, jace});
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Error while validating password for service: {0} with CIP: {1}, cause: {2}",
                        new Object[]{service, cip, e});
            }
        }
        // Reached when no IP answered OK and none answered WRONGPASS.
        return false;
    }

    /**
     * Initialize Jedis connection pool for a given cluster ip and redis pool config
     * @param clusterIp cluster ip for which the jedis pool should be initialized
     * @param redisPoolConfig redis pool configuration
     * @throws Exception if fails to initialize the pool
     */
    private void initJedisPool(String clusterIp, String poolName, RedisPoolConfig redisPoolConfig) throws Exception {
        // A null config is replaced by CacheUtil's default before any field is read.
        redisPoolConfig = CacheUtil.getDefaultIfNull(redisPoolConfig, CacheUtil.DEFAULT_POOL_CONFIG);
        // If no credential exists for the pool's privilege, one refresh is attempted. If that
        // fails or still brings none, the pool is parked in poolNameVsPendingPool with a null
        // provider and no exception is thrown. Without any sealed credential the pool is built
        // with no user or password.
        if (Objects.nonNull(sealedCacheCredential) && Objects.isNull(sealedCacheCredential.getCredential(redisPoolConfig.getCachePrivilege()))) {
            if(!sealedCacheCredential.refreshCacheCredentials()
                    || Objects.isNull(sealedCacheCredential.getCredential(redisPoolConfig.getCachePrivilege()))) {
                // The pending entry overwrites any earlier pending one of this name; a live pool
                // of the same name is left in the live map.
                poolNameVsPendingPool.put(poolName, new ConnectionPool(clusterIp, null, redisPoolConfig, null));
                LOGGER.log(Level.WARNING, "Credentials not available. Added pool to pending pools list. PoolName: {0}, CIP: {1}, Service: {2}",
                        new Object[]{poolName, clusterIp, service});
                return;
            }
        }
        JedisPool jedisPool = createJedisPool(clusterIp, redisPoolConfig);
        CircuitBreaker circuitBreaker = null;
        // A circuit breaker is attached when the config enables it, and also for the two read-only
        // privileges whatever the config says.
        if (redisPoolConfig.isCircuitBreakerEnabled() || redisPoolConfig.getCachePrivilege() == CachePrivilege.AGENT_READ_ONLY ||
                redisPoolConfig.getCachePrivilege() == CachePrivilege.SAS_READ_ONLY) {

            CircuitBreakerConfig circuitBreakerConfig = redisPoolConfig.getCircuitBreakerConfig();
            // The breaker name combines service, pool name and IP; without a breaker config the
            // factory's one-argument call is used.
            String circuitBreakerName = CacheUtil.getCircuitBreakerName(service, poolName, clusterIp);
            circuitBreaker = Objects.isNull(circuitBreakerConfig) ? CircuitBreakerFactory.getCircuitBreaker(circuitBreakerName) :
                    CircuitBreakerFactory.getCircuitBreaker(circuitBreakerName, circuitBreakerConfig);
        }
        JedisPoolProvider jedisPoolProvider = new JedisPoolProvider(new WrappedJedisPool(clusterIp, jedisPool, circuitBreaker, true));
        // put replaces any live pool of this name without closing it; the rebuild path closes the
        // old provider afterwards.
        poolNameVsConnectionPool.put(poolName, new ConnectionPool(clusterIp, jedisPoolProvider, redisPoolConfig, this));
        // Clears any pending entry once a live pool exists.
        poolNameVsPendingPool.remove(poolName);
    }

    @Override
    JedisPool createReplicaJedisPool(String cip, String replica, RedisPoolConfig redisPoolConfig) throws Exception {
        return createJedisPool(cip, replica, redisPoolConfig);
    }

    /**
     * @param cip Redis cluster ip, also used as the host; it picks the port config
     * @param redisPoolConfig Redis pool configuration
     * @return Jedis pool
     * @throws Exception if fails to create jedis pool
     */
    private JedisPool createJedisPool(String cip, RedisPoolConfig redisPoolConfig) throws Exception {
        // The cluster IP is both the host and the key for the port config.
        return createJedisPool(cip, cip, redisPoolConfig);
    }

    private JedisPool createJedisPool(String cip, String host, RedisPoolConfig redisPoolConfig) throws Exception {
        // Defaults when a config field is null: database 1, at most 8 active and 8 idle
        // connections, 500 ms for read, connect and pool-wait timeouts.
        int dbName = CacheUtil.getDefaultIfNull(redisPoolConfig.getDbName(), 1);
        int maxActiveConnections = CacheUtil.getDefaultIfNull(redisPoolConfig.getMaxActiveConn(), 8);
        int readTimeOut = CacheUtil.getDefaultIfNull(redisPoolConfig.getReadTimeoutMillis(), 500);
        int connectionTimeoutMillis = CacheUtil.getDefaultIfNull(redisPoolConfig.getConnectionTimeoutMillis(), 500);
        int maxWaitMillis = CacheUtil.getDefaultIfNull(redisPoolConfig.getMaxWaitMillis(), 500);
        int maxIdleConn = CacheUtil.getDefaultIfNull(redisPoolConfig.getMaxIdleConn(), 8);

        JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
        jedisPoolConfig.setMaxTotal(maxActiveConnections);
        jedisPoolConfig.setMaxWaitMillis(maxWaitMillis);
        jedisPoolConfig.setMaxIdle(maxIdleConn);

        boolean ssl = false;
        SSLSocketFactory sslSocketFactory = null;
        SSLParameters sslParameters = null;
        // The cip's port config from the cluster info wins over the one in the pool's config.
        PortConfig portConfig = CacheUtil.getDefaultIfNull(cipVsPortConfig.get(cip), redisPoolConfig.getPortConfig());
        // A port config with no port falls back to 6379.
        int port = CacheUtil.getDefaultIfNull(portConfig.getRedisPort(), 6379);
        if(portConfig.isSsl()) {
            ssl = true;
            sslSocketFactory = CacheUtil.getSSLSocketFactory();
            sslParameters = CacheUtil.getSSLParameters();
        }

        String username = null;
        String password = null;
        // The credential is read once here; a later credential change reaches the pool only
        // through a rebuild.
        if(Objects.nonNull(sealedCacheCredential)) {
            SealedCredential credential = sealedCacheCredential.getCredential(redisPoolConfig.getCachePrivilege());
            if(Objects.nonNull(credential)) {
                username = credential.getUsername();
                password = credential.getPassword();
            }
        }

        JedisClientConfig jedisClientConfig = DefaultJedisClientConfig.builder()
                                                .connectionTimeoutMillis(connectionTimeoutMillis)
                                                .socketTimeoutMillis(readTimeOut)
                                                .user(username)
                                                .password(password)
                                                .database(dbName)
                                                .clientName(redisPoolConfig.getClientName())
                                                .ssl(ssl).sslSocketFactory(sslSocketFactory).sslParameters(sslParameters)
                                                .clientSetInfoConfig(ClientSetInfoConfig.DISABLED)
                                                .build();

        JedisPool jedisPool = new JedisPool(jedisPoolConfig, new HostAndPort(host, port), jedisClientConfig);

        // The cip equals the host for a primary pool, so the log names a replica only when they
        // differ.
        if (cip.equals(host)) {
            LOGGER.log(Level.INFO, "Jedis pool initialized for service: {0}, cip: {1}, {2}", new Object[]{service, cip, redisPoolConfig});
        } else {
            LOGGER.log(Level.INFO, "Jedis pool initialized for service: {0}, cip: {1}, replica: {2}, {3}", new Object[]{service, cip, host, redisPoolConfig});
        }
        return jedisPool;
    }

    @Override
    public void reinitJedisPool() throws Exception {
        // Rebuilds every registered pool with its current cip and config, then retries pending
        // pools. A pending pool that fails again, or is parked again for want of credentials,
        // stays pending, so the loop continues.
        for (Map.Entry<String, ConnectionPool> entry : poolNameVsConnectionPool.entrySet()) {
            // Each live pool is rebuilt on its current IP; replacing values during the loop is
            // allowed because the map is a ConcurrentHashMap, whose iterators do not throw
            // ConcurrentModificationException.
            reinitJedisPool(entry.getValue().getCip(), entry.getKey());
        }

        // Retry pending pools that were waiting for credentials
        Iterator<Map.Entry<String, ConnectionPool>> iterator = poolNameVsPendingPool.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ConnectionPool> entry = iterator.next();
            String poolName = entry.getKey();
            ConnectionPool pendingPool = entry.getValue();
            try {
                // The name is not live, so initializeJedisPool calls initJedisPool, which either
                // goes live or parks the pool again.
                initializeJedisPool(poolName, pendingPool.getCip(), pendingPool.getRedisPoolConfig());
                // Removed here only when the pool went live; a pool parked again stays pending.
                if (isJedisPoolInitialized(poolName)) {
                    iterator.remove();
                    LOGGER.log(Level.INFO, "Successfully initialized pending pool: {0} with CIP: {1} for service: {2}"
                            , new Object[]{poolName, pendingPool.getCip(), service});
                }
            } catch (Exception e) {
                // A failure is logged per pool so the remaining pending pools are still tried.
                LOGGER.log(Level.SEVERE, "Error while initializing pending pool: " + poolName + " with CIP: "
                        + pendingPool.getCip() + " for service: " + service + ", Ex: ", e);
            }
        }
    }

    private void removeJedisPool(String poolName) {
        ConnectionPool connectionPool = poolNameVsConnectionPool.get(poolName);
        // Unknown names are logged and ignored.
        if (Objects.isNull(connectionPool)) {
            LOGGER.log(Level.WARNING, "Connection pool not initialized for service: {0} and pool name: {1}",
                    new Object[]{service, poolName});
            return;
        }

        // Removed from the map before closing, so no new connection is taken from a pool being
        // closed.
        poolNameVsConnectionPool.remove(poolName);
        safeCloseJedisPoolProvider(connectionPool.getJedisPoolProvider());
    }

    /**
     * Primary and replica are closed in separate try blocks, so a failing primary close still
     * closes the replica.
     */
    private static void safeCloseJedisPoolProvider(JedisPoolProvider poolProvider) {
        try {
            poolProvider.getPrimaryJedisPool().getJedisPool().close();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error closing primary jedis pool", e);
        }

        try {
            if (Objects.nonNull(poolProvider.getReplicaJedisPool())) {
                poolProvider.getReplicaJedisPool().getJedisPool().close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error closing replica jedis pool", e);
        }
    }

    public void initializeJedisPool(String clusterIp, RedisPoolConfig poolConfig) throws Exception {
        // The cluster IP also serves as the pool name, so getRedisConnection(clusterIp) finds this
        // pool.
        initializeJedisPool(clusterIp, clusterIp, poolConfig);
    }

    public int getMaxShard(String category) throws Exception {
        if (!categoryVsShardToCIP.containsKey(category)) {
            throw new Exception("Category Info not initialized for service: " + service + " and category: " + category);
        }

        // Returns the number of shards, not the highest shard number: shards 0, 1 and 2 give 3.
        return categoryVsShardToCIP.get(category).size();
    }

    /**
     * Get Jedis connection from the pool with mapped Redis DB
     * @param poolNameOrCIP is the key which holds the jedis connection pool
     * @return Jedis connection
     * @throws Exception If pool is not initialized
     */
    public Jedis getRedisConnection(String poolNameOrCIP) throws Exception {
        ConnectionPool connectionPool = poolNameVsConnectionPool.get(poolNameOrCIP);
        if (Objects.isNull(connectionPool)) {
            // A name that is neither live nor pending is a plain Exception that lists the
            // registered pool names per category.
            if(!poolNameVsPendingPool.containsKey(poolNameOrCIP))
                throw new Exception("Connection pool is not initialized for service: " + service + " and pool name: "
                        + poolNameOrCIP + ". Initialized pools for categories: " + categoryVsPoolNames);

            // A pending pool triggers a credential refresh; a false result means credentials are
            // still missing.
            if(!sealedCacheCredential.refreshCacheCredentials()) {
                throw new PoolNotInitializedException("Pool is not initialized due to unavailable credentials for service: " + service +
                        " and pool name: " + poolNameOrCIP);
            }
            // The map is read again, relying on the refresh having made the pool live; if not,
            // PoolNotInitializedException follows.
            connectionPool = poolNameVsConnectionPool.get(poolNameOrCIP);
            if (Objects.isNull(connectionPool))
                throw new PoolNotInitializedException("Pool is still not initialized after refreshing credentials for service: " + service +
                        " and pool name: " + poolNameOrCIP);
        }

        // Same database default of 1 as createJedisPool, so the wrapper selects the database the
        // pool was built with.
        Integer dbNo = CacheUtil.getDefaultIfNull(connectionPool.getRedisPoolConfig().getDbName(), 1);
        // A new WrappedJedis per call, carrying the provider, IP and the name used for lookup,
        // which returnRedis reads back for its log.
        return new WrappedJedis(connectionPool.getJedisPoolProvider(), service, connectionPool.getCip(), poolNameOrCIP, dbNo);
    }

    /**
     * Get Jedis connection from the pool with mapped Redis DB
     * @param poolName is the key which holds the jedis connection pool
     * @param shard is the shard number of the pool
     * @return Jedis connection
     * @throws Exception If pool is not initialized
     */
    public Jedis getRedisConnection(String poolName, int shard) throws Exception {
        // Builds the shard-qualified name, e.g. ("orders", 3) looks up "orders_3".
        return getRedisConnection(getPoolName(poolName, shard));
    }

    /**
     * Returns the Jedis connection to the pool
     * @param jedis Jedis connection to be returned
     */
    public void returnRedis(Jedis jedis) {
        // A null connection is ignored.
        if(Objects.nonNull(jedis)) {
            // Only a WrappedJedis from getRedisConnection is accepted; any other Jedis fails this
            // cast with ClassCastException.
            WrappedJedis wrappedJedis = (WrappedJedis) jedis;
            String poolName = wrappedJedis.getPoolName();
            try{
                // Closing is how the connection is handed back; a failure is logged and swallowed.
                jedis.close();
            } catch(Exception ex){
                LOGGER.log(Level.WARNING, "Exception occurred while returning the jedis connection to pool : {0}. " +
                        "This is harmless. Ex : {1} ", new Object[]{poolName, ex});
                LOGGER.log(Level.FINE, ex.getMessage(), ex);
            }
        }
    }

    public Map<String, JedisPoolInfo> getPoolInfo(String poolName, Integer shard) {
        // A null shard leaves the name unchanged, so this matches the one-argument overload.
        return getPoolInfo(getPoolName(poolName, shard));
    }

    public Map<String, JedisPoolInfo> getPoolInfo(String poolName) {
        ConnectionPool connectionPool = poolNameVsConnectionPool.get(poolName);
        // Unknown names and pending pools (null provider) give null, not an empty map.
        if(Objects.isNull(connectionPool) || Objects.isNull(connectionPool.getJedisPoolProvider())) {
            return null;
        }

        JedisPoolProvider jedisPoolProvider = connectionPool.getJedisPoolProvider();
        Map<String, JedisPoolInfo> roleVsJedisPoolInfo = new HashMap<>();
        addJedisPoolInfo(roleVsJedisPoolInfo, jedisPoolProvider.getPrimaryJedisPool(), "Primary");
        addJedisPoolInfo(roleVsJedisPoolInfo, jedisPoolProvider.getReplicaJedisPool(), "Replica");
        return roleVsJedisPoolInfo;
    }

    private void addJedisPoolInfo(Map<String, JedisPoolInfo> roleVsJedisPoolInfo, WrappedJedisPool wrappedJedisPool, String role) {
        if(Objects.isNull(wrappedJedisPool)) {
            return;
        }

        JedisPool jedisPool = wrappedJedisPool.getJedisPool();
        if(Objects.isNull(jedisPool)) {
            return;
        }

        // Active, waiting and idle counts are read once, so the entry is a snapshot.
        roleVsJedisPoolInfo.put(new StringBuilder(wrappedJedisPool.getHost()).append('-').append(role).toString(),
                new JedisPoolInfo(jedisPool.getNumActive(), jedisPool.getNumWaiters(), jedisPool.getNumIdle()));

    }

    private String getPoolName(String poolName, Integer shard) {
        StringBuilder sb = new StringBuilder(poolName);
        // A null shard leaves the name bare; otherwise ("orders", 3) becomes "orders_3", the form
        // reinitializeJedisPool later splits at the last underscore.
        if(Objects.nonNull(shard)){
            sb.append('_').append(shard);
        }
        return sb.toString();
    }
}
