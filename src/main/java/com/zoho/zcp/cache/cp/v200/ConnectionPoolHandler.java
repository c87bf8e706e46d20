/*
 * Keeps one service's Redis topology as a map from category to shard number to cluster IP (CIP).
 * It builds Jedis pools named base pool name plus shard on those CIPs, and separate sentinel
 * pools. A new cluster-info list is compared with the current map, and pools are then added,
 * rebuilt on a new CIP or closed. When a pool's credential cannot be found, the pool waits in a
 * pending map and is tried again by reinitJedisPool() or by getRedisConnection. Cluster info must
 * be loaded before initializeJedisPoolForCategory, and shard template configs before any category
 * pool that names a sharding template. Callers get WrappedJedis connections by pool name, by
 * shard, or by a key that CacheShardingUtil maps to a shard.
 */
package com.zoho.zcp.cache.cp.v200;

import com.zoho.jedis.v448.ClientSetInfoConfig;
import com.zoho.jedis.v448.DefaultJedisClientConfig;
import com.zoho.jedis.v448.HostAndPort;
import com.zoho.jedis.v448.Jedis;
import com.zoho.jedis.v448.JedisClientConfig;
import com.zoho.jedis.v448.JedisPool;
import com.zoho.jedis.v448.JedisPoolConfig;
import com.zoho.jedis.v448.JedisSentinelPool;
import com.zoho.jedis.v448.exceptions.JedisAccessControlException;
import com.zoho.jedis.v448.util.Pool;
import com.zoho.zcp.cache.cp.v200.auth.CacheCredential;
import com.zoho.zcp.cache.cp.v200.auth.CachePrivilege;
import com.zoho.zcp.cache.cp.v200.auth.Credential;
import com.zoho.zcp.cache.cp.v200.auth.SealedCredential;
import com.zoho.zcp.cache.cp.v200.cb.CircuitBreakerFactory;
import com.zoho.zcp.cache.cp.v200.core.ConnectionPool;
import com.zoho.zcp.cache.cp.v200.core.JedisPoolProvider;
import com.zoho.zcp.cache.cp.v200.core.WrappedJedis;
import com.zoho.zcp.cache.cp.v200.core.WrappedJedisPool;
import com.zoho.zcp.cache.cp.v200.exception.PoolNotInitializedException;
import com.zoho.zcp.cache.cp.v200.proxy.ZcpCacheApiAdapter;
import com.zoho.zcp.cache.cp.v200.sharding.CacheShardingUtil;
import com.zoho.zcp.cache.cp.v200.util.CacheUtil;
import com.zoho.zcp.cache.cp.v200.util.Constants;
import com.zoho.zcp.cb.v200.CircuitBreaker;
import com.zoho.zcp.cb.v200.CircuitBreakerConfig;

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
import java.util.function.IntSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;

public class ConnectionPoolHandler extends ConnectionPoolContext{
	
	private static final Logger LOGGER = Logger.getLogger(ConnectionPoolHandler.class.getName());
	
	/**
	 * Service name used in every log line, in circuit breaker names and in the SAS registration.
	 */
	private String service;
	/**
	 * Volatile so that a holder swapped in by initCacheCredential or initSasCredential is seen by
	 * other threads. While it is null, pools are built with a null user and password and no pool
	 * is ever parked as pending.
	 */
	private volatile SealedCacheCredential sealedCacheCredential;
	/**
	 * Replaced as a whole by initRedisClusterInfo, never edited in place. getMaxShard reads its
	 * inner map sizes and initializeJedisPoolForCategory reads its shard entries.
	 */
	private Map<String, Map<Integer, String>> categoryVsShardToCIP = new ConcurrentHashMap<>();
	/**
	 * Live pools. Keys are poolName plus shard suffix for category pools, or whatever name was
	 * passed to initializeJedisPool directly, such as a bare CIP.
	 */
	private Map<String, ConnectionPool> poolNameVsConnectionPool = new ConcurrentHashMap<>();
	/**
	 * Base pool names per lower-cased category. A cluster change expands them into per-shard
	 * names. addIfAbsent keeps each name once, and the copy-on-write list can be iterated while
	 * names are added.
	 */
	private Map<String, CopyOnWriteArrayList<String>> categoryVsPoolNames = new ConcurrentHashMap<>();
	/**
	 * Port config per CIP, filled from cluster info. Entries are added or overwritten here but
	 * never removed. When a CIP has an entry, it wins over the port config on a pool's own
	 * RedisPoolConfig.
	 */
	private Map<String, PortConfig> cipVsPortConfig = new ConcurrentHashMap<>();
	/**
	 * Pools whose credential could not be found. Each holds the CIP and config but no
	 * JedisPoolProvider, so lookups must not use its provider.
	 */
	private Map<String, ConnectionPool> poolNameVsPendingPool = new ConcurrentHashMap<>();
	/**
	 * Sentinel pools keyed by the caller's pool name. They are kept apart from the category and
	 * shard pools and are never touched by cluster-info changes.
	 */
	private Map<String, ConnectionPool> poolNameVsSentinelConnectionPool = new ConcurrentHashMap<>();
	// sharding-template -> template-config
	private Map<String, String> shardTemplateVsConfig;
	/**
	 * Config per base pool name. A pool for a newly added shard is built with it, so it gets the
	 * same settings as its sibling shards.
	 */
	private Map<String, RedisPoolConfig> categoryPoolNameVsRedisPoolConfig = new ConcurrentHashMap<>();

	ConnectionPoolHandler(String service){
		this.service = service;
	}
	
	@Override
	public String getService() {
		return service;
	}

	
	/**
	 * Hands out the live map itself, so whatever the caller does to it changes this handler's
	 * state.
	 */
	Map<String, ConnectionPool> getPoolNameVsConnectionPool() {
		return poolNameVsConnectionPool;
	}
	
	/**
	 * The order matters. The service is registered first, then the credentials are loaded so that
	 * pools can log in. Shard templates are fetched only when the API provider version is above 1,
	 * and cluster info comes last.
	 */
	public void initSasCache() throws Exception {
		ZcpCacheApiAdapter.registerService(service);
		initSasCredential();
		if(ZcpCacheApiAdapter.getApiProviderVersion() > 1) {
			initSasShardTemplateConfigs();
		}
		initSasRedisClusterInfo();
	}
	
	
	/**
	 * Writes into the existing holder, so initSasCredential must have run first. Otherwise
	 * sealedCacheCredential is null and this throws NullPointerException. Each call fetches
	 * read-only and read-write pairs afresh.
	 */
	public void updateSasCredentials() throws Exception {
		String[] roCredential = ZcpCacheApiAdapter.getRedisCredential(CachePrivilege.SAS_READ_ONLY);
		sealedCacheCredential.setReadOnlyCredential(new Credential(roCredential[0], roCredential[1]));
		
		String[] rwCredential = ZcpCacheApiAdapter.getRedisCredential(CachePrivilege.SAS_READ_WRITE);
		sealedCacheCredential.setReadWriteCredential(new Credential(rwCredential[0], rwCredential[1]));
	}
	
	private void initSasCredential() throws Exception {
		// A new holder is made before the fetch, so any previously held SAS credentials are
		// dropped.
		sealedCacheCredential = new SealedCacheCredential(this);
		updateSasCredentials();
	}
	
	private void initSasRedisClusterInfo() throws Exception {
		initRedisClusterInfo(ZcpCacheApiAdapter.getRedisClusterInfo());
	}
	
	private void initSasShardTemplateConfigs() throws Exception {
		initShardTemplateConfigs(ZcpCacheApiAdapter.fetchAllShardTemplateConfigs());
	}
	
	/**
	 * The first call only stores the map and reloads nothing. Later calls reload only templates
	 * whose config text differs or is new. A template missing from the latest map is not reloaded,
	 * only dropped from the stored map. A null map throws NullPointerException on either path.
	 */
	public void initShardTemplateConfigs(Map<String, String> latestTemplateVsConfig) throws Exception {
		if(Objects.isNull(shardTemplateVsConfig)) {
			shardTemplateVsConfig = latestTemplateVsConfig;
			LOGGER.log(Level.INFO, "Loaded the shard template configs for service: {0}, templates: {1}",
					new Object[] { service, latestTemplateVsConfig.keySet() });
			return;
		}

		for(Map.Entry<String, String> entry : latestTemplateVsConfig.entrySet()) {
			String templateName = entry.getKey();
			String latestConfig = entry.getValue();
			String cachedConfig = shardTemplateVsConfig.get(templateName);
			// Calling equals on the latest value treats a template with no stored config as
			// changed. Example: stored {t1:a}, latest {t1:a, t2:b} reloads only t2.
			if(!latestConfig.equals(cachedConfig)) {
				try {
					CacheShardingUtil.reloadShardingConfig(templateName, latestConfig);
					LOGGER.log(Level.INFO, "Reloaded the shard template config for service: {0}, template: {1}",
							new Object[] { service, templateName });
				} catch(Exception e) {
					// A failed reload stops the loop before the stored map is replaced, so the
					// next call compares against the old map and tries the remaining templates
					// again.
					throw new Exception("Unable to reload shard template config for service: " + service
							+ ", template: " + templateName, e);
				}
			}
		}

		// Keeps the caller's map object itself, not a copy.
		shardTemplateVsConfig = latestTemplateVsConfig;
		LOGGER.log(Level.INFO, "Shard template diff-reload completed for service: {0}. Templates checked: {1}",
				new Object[] { service, latestTemplateVsConfig.keySet() });
	}
	
	/**
	 * <p>
	 * This method initializes the credential information from CacheCredential object.
	 * You must provide at least one of the following:
	 * <ul>
	 *   <li>{@code readOnlyCredential}</li>
	 *   <li>{@code readWriteCredential}</li>
	 *   <li>{@code credentialProvider}</li>
	 * </ul>
	 * At least one of the above must be non-null. If all are null, the method throws a {@link NullPointerException}.
	 * </p>
	 */
	public void initCacheCredential(CacheCredential cacheCredential) throws Exception {
		Objects.requireNonNull(cacheCredential, "CacheCredential cannot be null");

		 if (Objects.isNull(cacheCredential.getReadOnlyCredential()) &&
		        Objects.isNull(cacheCredential.getReadWriteCredential()) &&
		        Objects.isNull(cacheCredential.getCredentialProvider())) {
		        throw new NullPointerException("Initialization failed: you must provide either readOnlyCredential, readWriteCredential, or a credentialProvider.");
		    }

		// The holder is filled completely and only then assigned, so other threads never see one
		// that is half set up.
		SealedCacheCredential newSealedCacheCredential = new SealedCacheCredential(this);

		if (Objects.nonNull(cacheCredential.getReadOnlyCredential())) {
			newSealedCacheCredential.setReadOnlyCredential(cacheCredential.getReadOnlyCredential());
		}

		if (Objects.nonNull(cacheCredential.getReadWriteCredential())) {
			newSealedCacheCredential.setReadWriteCredential(cacheCredential.getReadWriteCredential());
		}

		if (Objects.nonNull(cacheCredential.getCredentialProvider())) {
			newSealedCacheCredential.setCredentialProvider(cacheCredential.getCredentialProvider());
		}

		this.sealedCacheCredential = newSealedCacheCredential;
	}
	
	/**
	 * Failures are logged and swallowed, so callers continue with whatever credentials the holder
	 * already had.
	 */
	protected void refreshCredentials() {
		if(Objects.nonNull(sealedCacheCredential)) {
			try {
				sealedCacheCredential.refreshCacheCredentials();
			} 
			catch (Exception e) {
				LOGGER.log(Level.WARNING, "Error while refreshing credentials for serviceName : "+service+", Ex: ", e);
			}
		}
	}

	/**
	 * <p> Parses the cluster info and, in addition to the existing category-info, adds or re-initializes jedis-pool info
	 */
	public void initRedisClusterInfo(String clusterInfo) throws Exception {

		Objects.requireNonNull(clusterInfo, "ClusterInfo cannot be null");
		
		// Parsing goes through CacheUtil, and the resulting list takes the same diff path as a
		// list given directly.
		initRedisClusterInfo(CacheUtil.parseClusterConfig(clusterInfo));
	}

	/**
	 * <p> Loads the shard template configs, if given, and then the cluster info
	 */
	public void initRedisClusterInfo(String clusterInfo, String shardTemplateConfigInfo) throws Exception {
		// Blank or whitespace-only template text is skipped. Templates are loaded before cluster
		// info so that category pools registered afterwards can find theirs.
		if(Objects.nonNull(shardTemplateConfigInfo) && !shardTemplateConfigInfo.trim().isEmpty()) {
			initShardTemplateConfigs(parseShardTemplateInfo(shardTemplateConfigInfo));
		}
		initRedisClusterInfo(clusterInfo);
	}

	public void initRedisClusterInfo(List<RedisClusterInfo> redisClusterInfoList) throws Exception {
		
		Objects.requireNonNull(redisClusterInfoList, "redisClusterInfoList is mandatory");
		
		// An empty list leaves every map and pool as it was. It is not read as "remove all
		// categories".
		if(redisClusterInfoList.isEmpty()) {
			LOGGER.log(Level.WARNING, "Provided empty redis cluster info list for service: {0}", service);
			return;
		}
		
		// Serializes cluster-info updates, because each one reads the current map, changes pools
		// based on the difference, and then replaces the map.
		synchronized (this) {
			
			// Parsing also writes new port configs into cipVsPortConfig before the comparison, so
			// pools rebuilt below use the new ports.
			Map<String, Map<Integer, String>> newCategoryVsShardToCIP = parseRedisClusterInfo(redisClusterInfoList);
			
			// While the map is empty, the new info is simply stored and no pools are touched. An
			// earlier load that produced nothing is also treated as a first load.
			if(categoryVsShardToCIP.isEmpty()) {
				categoryVsShardToCIP = newCategoryVsShardToCIP;
				LOGGER.log(Level.INFO, "Initialized Redis Category Info for service : {0}, CategoryVsShardToCIP : {1}", 
						new Object[]{service, newCategoryVsShardToCIP});
				return;
			}
			
			// key: cip, value: poolName-Shard(e.g, poolName_shard)
			Map<String, List<String>> newlyAddedCipPoolName = new HashMap<>();
			// Keys are the new CIP and values are per-shard pool names, in the same form as
			// newlyAddedCipPoolName.
			Map<String, List<String>> modifiedCipPoolName = new HashMap<>();
			List<String> removedPoolName = new ArrayList<>();
			List<String> removedCategory = new ArrayList<>();
			
			// First pass: categories missing from the new info. Every shard pool of every base
			// name in such a category is queued for closing. Example: category c has shards {0,1}
			// and pools a and b, which queues a_0, b_0, a_1 and b_1.
			for(Map.Entry<String, Map<Integer, String>> entry: categoryVsShardToCIP.entrySet()) {
				String localCategory = entry.getKey();
				
				boolean isRemoved = !newCategoryVsShardToCIP.containsKey(localCategory);
				
				if(isRemoved) {
					removedCategory.add(localCategory);
					
					List<String> poolNames = categoryVsPoolNames.get(localCategory);
					
					if(Objects.isNull(poolNames) || poolNames.isEmpty()) {
						continue;
					}
					
					Map<Integer, String> removedShardVsCip = entry.getValue();
					
					for(Integer removedShard : removedShardVsCip.keySet()) {
						for(String pool : poolNames) {
							removedPoolName.add(getPoolName(pool, removedShard));
						}
					}
				}
			}
			
			// Second pass: categories present in both old and new info. A new category has no
			// local map and is skipped. Its pools are created later by
			// initializeJedisPoolForCategory.
			for(Map.Entry<String, Map<Integer, String>> entry: newCategoryVsShardToCIP.entrySet()) {
				
				String category = entry.getKey();
				Map<Integer, String> newShardVsCipMap = entry.getValue();
				Map<Integer, String> localShardVsCipMap = categoryVsShardToCIP.get(category);
				
				if(Objects.isNull(localShardVsCipMap) || localShardVsCipMap.isEmpty()) {
					continue;
				}
				
				List<String> poolNames = categoryVsPoolNames.get(category);
				
				if(Objects.isNull(poolNames) || poolNames.isEmpty()) {
					continue;
				}
				
				for(Map.Entry<Integer, String> shardVsCip : newShardVsCipMap.entrySet()) {
					Integer newShard = shardVsCip.getKey();
					String newCip = shardVsCip.getValue();
					String localCip = localShardVsCipMap.get(newShard);
					
					// A shard seen for the first time gets a new pool for each base name. Example:
					// local {0:ip1}, new {0:ip1, 1:ip2}, pool a gives newlyAdded {ip2:[a_1]}.
					if(Objects.isNull(localCip)) {
						for(String pool : poolNames) {
							newlyAddedCipPoolName.computeIfAbsent(newCip, k -> new ArrayList<>()).add(getPoolName(pool, newShard));
						}
						continue;
					}
					
					// Same shard but a different CIP means the pool is rebuilt on the new CIP.
					// Example: {0:ip1} becoming {0:ip3} gives modified {ip3:[a_0]}.
					if(!newCip.equals(localCip)) {
						for(String pool : poolNames) {
							modifiedCipPoolName.computeIfAbsent(newCip, k -> new ArrayList<>()).add(getPoolName(pool, newShard));
						}
					}
				}
				
				//if new info not contains any shard or shards which changed in local then remove it
				for(Integer localShard : localShardVsCipMap.keySet()) {
					// Example: local {0,1} and new {0} queue a_1 for closing while a_0 stays.
					if(!newShardVsCipMap.containsKey(localShard)) {
						for(String pool : poolNames) {
							removedPoolName.add(getPoolName(pool, localShard));
						}
					}
				}
			}
			
			// Pools are changed before the map is swapped. If this throws, categoryVsShardToCIP
			// keeps the old info and the next call compares against it again.
			reinitializeJedisPool(newlyAddedCipPoolName, modifiedCipPoolName, removedPoolName, removedCategory);
			
			categoryVsShardToCIP = newCategoryVsShardToCIP;
			
			LOGGER.log(Level.INFO, "Re-Initialized Redis Category Info for service : {0}, CategoryVsShardToCIP : {1}", 
					new Object[]{service, newCategoryVsShardToCIP});
		}
	}

	public void initRedisClusterInfo(List<RedisClusterInfo> redisClusterInfoList, Map<String, String> shardTemplateVsConfig) throws Exception {
		// Templates are applied first. A null template map throws NullPointerException before any
		// cluster info is read.
		initShardTemplateConfigs(shardTemplateVsConfig);
		initRedisClusterInfo(redisClusterInfoList);
	}

	/*
	 * categories data structure
	 * {
	 * 	<category-name>: {
	 * 		...
	 * 		<shard-number>: <cip>
	 * 		...
	 * 	}
	 * }
	 */
	private Map<String, Map<Integer, String>> parseRedisClusterInfo(List<RedisClusterInfo> redisClusterInfoList) {
		
		// ConcurrentHashMap rejects null keys and values, so a null category, shard, CIP or port
		// config throws NullPointerException. A repeated category and shard keeps the last CIP in
		// the list.
		Map<String, Map<Integer, String>> redisCategoryInfoMap = new ConcurrentHashMap<>();
		
		for(RedisClusterInfo redisClusterInfo : redisClusterInfoList) {
			Map<Integer, String> shardVsCip =  redisCategoryInfoMap.computeIfAbsent(redisClusterInfo.getCategory(), key -> new ConcurrentHashMap<>());
			shardVsCip.put(redisClusterInfo.getShard(), redisClusterInfo.getCip());
			
			cipVsPortConfig.put(redisClusterInfo.getCip(), redisClusterInfo.getPortConfig());
		}
		
		return redisCategoryInfoMap;
	}
	
	/**
	 * <p>
	 * <b>Sample Input Represents How shard configs are differentiated</b><br>
	 * <b>Template-1</b>: config-1<br>
	 * <b>Template-2</b>: config-2<br>
	 * <b>Example:</b> template1@config1#template2@config2
	 * </p>
	 */
	private Map<String, String> parseShardTemplateInfo(String shardTemplateConfigInfo) throws Exception {
		
		Map<String, String> shardTemplateVsConfig = new ConcurrentHashMap<>();
		
		if(Objects.isNull(shardTemplateConfigInfo) || shardTemplateConfigInfo.trim().isEmpty()) {
			return shardTemplateVsConfig;
		}

		// shard-template-entry-1#shard-template-entry-2#...
		String[] templateEntries = shardTemplateConfigInfo.split("#");

		for(String templateEntry : templateEntries) {

			templateEntry = templateEntry.trim();

			if(templateEntry.isEmpty()) {
				continue;
			}

			// templateName@configValue
			String[] keyValue = templateEntry.split("@", 2);

			if(keyValue.length != 2 || keyValue[0].trim().isEmpty() || keyValue[1].trim().isEmpty()) {
				throw new Exception("Invalid shard template config entry: ''" + templateEntry
						+ "'' for service: " + service + ". Expected format: templateName@configValue");
			}

			// Key and value are stored without trimming their inner edges. Lookups use lower-case
			// category:template keys, so stored names must match that form exactly.
			shardTemplateVsConfig.put(keyValue[0], keyValue[1]);
		}
		return shardTemplateVsConfig;
	}
	
	private void reinitializeJedisPool(Map<String, List<String>> newlyAddedCipPoolName, 
			Map<String, List<String>> modifiedCipPoolName, List<String> removedPoolName, List<String> removedCategory) throws Exception {
		
		// Adds run first, then rebuilds, then closes, and finally the per-category bookkeeping is
		// dropped.
		for(Map.Entry<String, List<String>> entry: newlyAddedCipPoolName.entrySet()) {
			String newCip = entry.getKey();
			
			for(String poolNameWithShard : entry.getValue()) {
				// Removes the last separator and shard number to find the base config. Example:
				// orders_pool_3 gives orders_pool, so base names may contain the separator
				// themselves.
				String poolNameWithoutShard = poolNameWithShard.substring(0, poolNameWithShard.lastIndexOf(Constants.UNDERSCORE));
				RedisPoolConfig poolConfig = categoryPoolNameVsRedisPoolConfig.get(poolNameWithoutShard);
				// When no base config was recorded, null reaches initializeJedisPool, which throws
				// NullPointerException and stops the remaining changes.
				initializeJedisPool(poolNameWithShard, newCip, poolConfig);
			}
		}
		
		for(Map.Entry<String, List<String>> entry: modifiedCipPoolName.entrySet()) {
			String newCip = entry.getKey();
			
			for(String poolNameWithShard : entry.getValue()) {
				// Uses the live pool or, if there is none, the pending one, and rebuilds it on the
				// new CIP with its current config.
				reinitJedisPool(newCip, poolNameWithShard);
			}
		}
		
		for(String removedPool : removedPoolName) {
			// A name that is not live, such as a pending pool, is logged and skipped.
			removeJedisPool(removedPool);
		}
		
		// Base configs and the name list of each removed category are dropped, so a later cluster
		// update no longer expands pools for it.
		for(String category : removedCategory) {
			List<String> poolNames = categoryVsPoolNames.get(category);
			
			if(Objects.nonNull(poolNames)) {
				for(String poolName : poolNames) {
					categoryPoolNameVsRedisPoolConfig.remove(poolName);
				}
				categoryVsPoolNames.remove(category);
			}
		}
		
		LOGGER.log(Level.INFO, "Reinitialized Jedis pool for service: {0}, NewlyAddedPools: {1}, ModifiedPools: {2}, RemovedPools: {3}, RemovedCategory: {4}", 
				new Object[]{service, newlyAddedCipPoolName, modifiedCipPoolName, removedPoolName, removedCategory});
	}
	
	public void initializeJedisPoolForCategory(String poolName, String category, RedisPoolConfig poolConfig) throws Exception {
		Objects.requireNonNull(poolName, "poolName is mandatory");
		Objects.requireNonNull(category, "category is mandatory");

		// Lower-cased so that it matches the category keys and template keys used elsewhere.
		// getMaxShard is later called with this same lower-case name.
		String categoryName = category.toLowerCase();
		Map<Integer, String> shardVsCip = categoryVsShardToCIP.get(categoryName);

		// Cluster info for the category must be loaded first, or this throws NullPointerException
		// with the given message.
		Objects.requireNonNull(shardVsCip,
				"Category Info is not initialized for service: " + service + " and category: " + categoryName);

		// One pool per shard, each named poolName plus the shard suffix. These pools are created
		// before the template checks below, so a template error leaves them live while the base
		// name is not recorded.
		for(Map.Entry<Integer, String> entry : shardVsCip.entrySet()) {
			Integer shard = entry.getKey();
			String cip = entry.getValue();
			initializeJedisPool(getPoolName(poolName, shard), cip, poolConfig);
		}

		String shardingTemplate = null;
		String shardTemplateConfig = null;

		if(Objects.nonNull(poolConfig.getShardingTemplate()) && !poolConfig.getShardingTemplate().isEmpty()) {
			if(Objects.isNull(shardTemplateVsConfig)) {
				throw new Exception("Shard template configs are not initialized for service : " + service);
			}
			// Example: category orders with template ByUser looks up the key orders:byuser.
			shardingTemplate = categoryName + ":" + poolConfig.getShardingTemplate().toLowerCase();
			shardTemplateConfig = shardTemplateVsConfig.get(shardingTemplate);

			if(Objects.isNull(shardTemplateConfig) || shardTemplateConfig.isEmpty()) {
				throw new Exception("Shard template config is not found for the sharding template : " + shardingTemplate
						+ " under category : " + categoryName);
			}
		}

		// Recorded so that pools for later-added shards reuse this config and removed categories
		// can find their pool names.
		categoryPoolNameVsRedisPoolConfig.put(poolName, poolConfig);
		categoryVsPoolNames.computeIfAbsent(categoryName, k -> new CopyOnWriteArrayList<>()).addIfAbsent(poolName);

		// Reads the shard count on every call, so later cluster updates change it without
		// registering again. IntSupplier cannot throw checked exceptions, so failures are rethrown
		// as RuntimeException.
		IntSupplier maxShardSupplier = () -> {
			try {
				return getMaxShard(categoryName);
			} catch(Exception e) {
				throw new RuntimeException("Failed to get max shard for category: " + categoryName, e);
			}
		};

		CacheShardingUtil.registerSharding(poolName, maxShardSupplier, poolConfig.getShardingStrategy(),
				shardingTemplate, shardTemplateConfig);
		LOGGER.log(Level.INFO, "Jedis pool initialized for service : {0}, poolName : {1}, category: {2}",
				new Object[]{service, poolName, categoryName});
	}

	public void initializeJedisPool(String poolName, String clusterIp, RedisPoolConfig redisPoolConfig) throws Exception {

		Objects.requireNonNull(redisPoolConfig, "RedisPoolConfig is mandatory");
		Objects.requireNonNull(redisPoolConfig.getCachePrivilege(), "RedisPoolConfig.cachePrivilege is mandatory");
		
		// Changes the caller's config object so that the port from cluster info is part of the
		// equality check and of the pool built below.
		if(cipVsPortConfig.containsKey(clusterIp)) {
			redisPoolConfig.setPortConfig(cipVsPortConfig.get(clusterIp));
		}
		
		// Only live pools count here. A pending pool with this name goes through initJedisPool
		// again.
		if(isJedisPoolInitialized(poolName)) {
			ConnectionPool connectionPool = poolNameVsConnectionPool.get(poolName);
			// Matching config and CIP leave the running pool as it is, so the same call can be
			// repeated without harm.
			if(connectionPool.getRedisPoolConfig().equals(redisPoolConfig) && connectionPool.getCip().equals(clusterIp)) {
				LOGGER.log(Level.INFO, "Jedis pool already initialized for pool name : {0} and service: {1}", 
						new Object[]{poolName, service});
			} else {
				// The rebuild reads its config from the old pool, so the new config has to be set
				// on it first.
				connectionPool.setRedisPoolConfig(redisPoolConfig);
				reinitJedisPool(clusterIp, poolName, connectionPool);
			}
			return;
		}
		
		initJedisPool(clusterIp, poolName, redisPoolConfig);
	}

	public void initializeSentinelJedisPool(String poolName, SentinelPoolConfig sentinelPoolConfig)
			throws Exception {

		Objects.requireNonNull(poolName, "poolName is mandatory");
		Objects.requireNonNull(sentinelPoolConfig, "SentinelPoolConfig is mandatory");
		
		// Same rule as initializeJedisPool: an equal config keeps the pool, and a different one is
		// set on the old pool before rebuilding.
		if(isSentinelJedisPoolInitialized(poolName)) {
			ConnectionPool connectionPool = poolNameVsSentinelConnectionPool.get(poolName);
			SentinelPoolConfig existingSentinelPoolConfig = (SentinelPoolConfig) connectionPool.getRedisPoolConfig();
			if(existingSentinelPoolConfig.equals(sentinelPoolConfig)) {
				LOGGER.log(Level.INFO, "Sentinel Jedis pool already initialized for pool name : {0} and service: {1}", 
						new Object[]{poolName, service});
			} else {
				connectionPool.setRedisPoolConfig(sentinelPoolConfig);
				reinitSentinelJedisPool(poolName, connectionPool);
			}
			return;
		}
		
		initSentinelJedisPool(poolName, sentinelPoolConfig);
		LOGGER.log(Level.INFO, "Sentinel Jedis pool initialized for pool name : {0} and service: {1}", 
				new Object[]{poolName, service});
	}
	
	private void initSentinelJedisPool(String poolName, SentinelPoolConfig sentinelPoolConfig) throws Exception {

		JedisSentinelPool jedisSentinelPool = createJedisSentinelPool(sentinelPoolConfig);
		// This label serves as the pool's CIP in connections and logs and as part of the circuit
		// breaker name.
		String sentinelMasterName = "SENTINEL-".concat(sentinelPoolConfig.getMasterName());

		CircuitBreaker circuitBreaker = null;

		// Read-only privileges always get a circuit breaker, even when the config does not enable
		// one.
		if(sentinelPoolConfig.isCircuitBreakerEnabled()
				|| sentinelPoolConfig.getCachePrivilege() == CachePrivilege.AGENT_READ_ONLY
				|| sentinelPoolConfig.getCachePrivilege() == CachePrivilege.SAS_READ_ONLY) {

			CircuitBreakerConfig cbConfig = sentinelPoolConfig.getCircuitBreakerConfig();
			String circuitBreakerName = CacheUtil.getCircuitBreakerName(service, poolName, sentinelMasterName);

			// Without a breaker config the factory's default breaker is used for this name.
			circuitBreaker = Objects.isNull(cbConfig) ? 
					CircuitBreakerFactory.getCircuitBreaker(circuitBreakerName) : 
						CircuitBreakerFactory.getCircuitBreaker(circuitBreakerName, cbConfig);
		}

		JedisPoolProvider provider = new JedisPoolProvider(new WrappedJedisPool(sentinelMasterName, jedisSentinelPool, circuitBreaker, true));

		ConnectionPool sentinelConnectionPool = new ConnectionPool(sentinelMasterName, provider, sentinelPoolConfig, this);
		// Replaces any earlier entry, which the rebuild path then closes. There is no pending
		// path, so a pool is built even with no credential.
		poolNameVsSentinelConnectionPool.put(poolName, sentinelConnectionPool);
	}

	private JedisSentinelPool createJedisSentinelPool(SentinelPoolConfig sentinelPoolConfig) throws Exception {
		// Each setting comes from the sentinel config through getDefaultIfNull with a CacheUtil
		// default.
		int dbName = CacheUtil.getDefaultIfNull(sentinelPoolConfig.getDbName(), CacheUtil.DEFAULT_DB_NAME);
		int maxActiveConnections = CacheUtil.getDefaultIfNull(sentinelPoolConfig.getMaxActiveConn(), CacheUtil.DEFAULT_MAX_ACTIVE_CONN);
		int readTimeOut = CacheUtil.getDefaultIfNull(sentinelPoolConfig.getReadTimeoutMillis(), CacheUtil.DEFAULT_READ_TIMEOUT);
		int connectionTimeoutMillis = CacheUtil.getDefaultIfNull(sentinelPoolConfig.getConnectionTimeoutMillis(), CacheUtil.DEFAULT_CONNECTION_TIMEOUT);
		int maxWaitMillis = CacheUtil.getDefaultIfNull(sentinelPoolConfig.getMaxWaitMillis(), CacheUtil.DEFAULT_MAX_WAIT_MILLIS);
		int maxIdleConn = CacheUtil.getDefaultIfNull(sentinelPoolConfig.getMaxIdleConn(), CacheUtil.DEFAULT_MAX_IDLE_CONN);
		int blockingSocketTimeoutMillis = CacheUtil.getDefaultIfNull(sentinelPoolConfig.getBlockingSocketTimeoutMillis(), CacheUtil.DEFAULT_BLOCKING_SOCKET_TIMEOUT);

		JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
		jedisPoolConfig.setMaxTotal(maxActiveConnections);
		jedisPoolConfig.setMaxWaitMillis(maxWaitMillis);
		jedisPoolConfig.setMaxIdle(maxIdleConn);

		boolean ssl = false;
		SSLSocketFactory sslSocketFactory = null;
		SSLParameters sslParameters = null;

		if(sentinelPoolConfig.isSsl()) {
			ssl = true;
			sslSocketFactory = CacheUtil.getSSLSocketFactory();
			sslParameters = CacheUtil.getSSLParameters();
		}

		String username = null;
		String password = null;

		if(Objects.nonNull(sealedCacheCredential)) {
			SealedCredential credential = sealedCacheCredential.getCredential(sentinelPoolConfig.getCachePrivilege());

			// A missing credential gets one refresh attempt. If it is still missing, both
			// sentinels and data nodes are reached with a null user and password.
			if(Objects.isNull(credential) && sealedCacheCredential.refreshCacheCredentials()) {
				credential = sealedCacheCredential.getCredential(sentinelPoolConfig.getCachePrivilege());
			}

			if(Objects.nonNull(credential)) {
				username = credential.getUsername();
				password = credential.getPassword();
			}
		}

		String clientName = sentinelPoolConfig.getClientName();

		// Data Node Config
		JedisClientConfig jedisClientConfig = DefaultJedisClientConfig.builder()
				.connectionTimeoutMillis(connectionTimeoutMillis)
				.socketTimeoutMillis(readTimeOut)
				.blockingSocketTimeoutMillis(blockingSocketTimeoutMillis)
				.user(username)
				.password(password)
				.database(dbName)
				.clientName(clientName)
				.ssl(ssl)
				.sslSocketFactory(sslSocketFactory)
				.sslParameters(sslParameters)
				.clientSetInfoConfig(ClientSetInfoConfig.DISABLED)
				.build();

		int sentinelConnectionTimeout = CacheUtil.getDefaultIfNull(sentinelPoolConfig.getSentinelConnectionTimeoutMillis(), CacheUtil.DEFAULT_SENTINEL_CONNECTION_TIMEOUT);
		int sentinelReadTimeOut = CacheUtil.getDefaultIfNull(sentinelPoolConfig.getSentinelReadTimeoutMillis(), CacheUtil.DEFAULT_SENTINEL_READ_TIMEOUT);

		// Sentinel Node Config
		JedisClientConfig sentinelConfig = DefaultJedisClientConfig.builder()
				.connectionTimeoutMillis(sentinelConnectionTimeout)
				.socketTimeoutMillis(sentinelReadTimeOut)
				.user(username)
				.password(password)
				.clientName(clientName)
				.ssl(ssl)
				.sslSocketFactory(sslSocketFactory)
				.sslParameters(sslParameters)
				.clientSetInfoConfig(ClientSetInfoConfig.DISABLED)
				.build();

		String masterName = sentinelPoolConfig.getMasterName();
		Set<HostAndPort> sentinels = sentinelPoolConfig.getSentinels();

		return new JedisSentinelPool(masterName, sentinels, jedisPoolConfig, jedisClientConfig, sentinelConfig);
	}

	/*
	 * Returns true only for pools that were created; pools still pending for credentials are not counted.
	 */
	public boolean isJedisPoolInitialized(String poolName) {
		return poolNameVsConnectionPool.containsKey(poolName);
	}	

	/**
	 * Checks only the sentinel map. The same name can exist separately as a shard pool.
	 */
	public boolean isSentinelJedisPoolInitialized(String poolName) {
		return poolNameVsSentinelConnectionPool.containsKey(poolName);
	}

	/**
	 * Used for cluster CIP changes and for the full rebuild in reinitJedisPool().
	 */
	private void reinitJedisPool(String cip, String poolName) throws Exception {
		// A pool still pending for credentials has no live pool; it is tried again on the given cip.
		reinitJedisPool(cip, poolName, CacheUtil.getDefaultIfNull(poolNameVsConnectionPool.get(poolName),
				poolNameVsPendingPool.get(poolName)));
	}

	/**
	 * The new pool is created and put under the same name before the old one is closed. Lookups
	 * therefore find a pool the whole time, unless the rebuild is parked as pending for
	 * credentials: then the old pool leaves the live map before it is closed. The config used is
	 * the one on the old ConnectionPool, so callers must set the new config on it first.
	 */
	private void reinitJedisPool(String cip, String poolName, ConnectionPool oldConnectionPool) throws Exception {
		final JedisPoolProvider oldJedisPoolProvider = oldConnectionPool.getJedisPoolProvider();
		final RedisPoolConfig oldPoolConfig = oldConnectionPool.getRedisPoolConfig();

		initJedisPool(cip, poolName, oldPoolConfig);

		// The two-argument remove deletes the entry only if it still maps to the old pool. A new
		// live pool put under this name is kept. When the rebuild went pending, the old live pool
		// is taken out.
		poolNameVsConnectionPool.remove(poolName, oldConnectionPool);
		// A pending pool has no provider to close.
		if(Objects.nonNull(oldJedisPoolProvider)) {
			safeCloseJedisPoolProvider(oldJedisPoolProvider);
		}
	}

	private void reinitSentinelJedisPool(String poolName, ConnectionPool oldSentinelConnectionPool) throws Exception {
		// Captured before the rebuild, because initSentinelJedisPool replaces the map entry with
		// the new pool.
		final JedisPoolProvider oldJedisPoolProvider = oldSentinelConnectionPool.getJedisPoolProvider();
		final SentinelPoolConfig oldSentinelPoolConfig = (SentinelPoolConfig) oldSentinelConnectionPool.getRedisPoolConfig();

		initSentinelJedisPool(poolName, oldSentinelPoolConfig);

		safeCloseJedisPoolProvider(oldJedisPoolProvider);
	}

	@Override
	public boolean validatePassword(Credential credential) {

		if(poolNameVsConnectionPool.isEmpty()) {
			LOGGER.log(Level.INFO, "No pools available for validation. Skipping.");
			return true;
		}

		Set<String> checkedCips = new HashSet<>();

		for(ConnectionPool connectionPool : poolNameVsConnectionPool.values()) {
			final String cip = connectionPool.getCip();

			if(!checkedCips.add(cip)) {
				continue;
			}

			PortConfig portConfig = cipVsPortConfig.get(cip);

			// The port config from cluster info wins over the pool's. If both are null this throws
			// NullPointerException.
			boolean ssl = CacheUtil.getDefaultIfNull(portConfig, connectionPool.getRedisPoolConfig().getPortConfig()).isSsl();

			SSLSocketFactory sslSocketFactory = null;
			SSLParameters sslParameters = null;

			if(ssl) {
				sslSocketFactory = CacheUtil.getSSLSocketFactory();
				sslParameters = CacheUtil.getSSLParameters();
			}

			// A temporary connection with a bounded timeout is used to verify the credential
			DefaultJedisClientConfig clientConfig = DefaultJedisClientConfig.builder()
					.timeoutMillis(5000)
					.ssl(ssl)
					.sslParameters(sslParameters)
					.sslSocketFactory(sslSocketFactory)
					.clientSetInfoConfig(ClientSetInfoConfig.DISABLED)
					.build();

			Integer port = CacheUtil.getDefaultIfNull(portConfig, connectionPool.getRedisPoolConfig().getPortConfig()).getRedisPort();
			// A missing port falls back to the non-TLS default even when SSL is on.
			port = CacheUtil.getDefaultIfNull(port, CacheUtil.DEFAULT_NON_TLS_PORT);

			try(Jedis jedis = new Jedis(cip, port, clientConfig)) {	
				String response = jedis.auth(credential.getUsername(), credential.getPassword());
				if("OK".equalsIgnoreCase(response)) {
					return true;
				}
			} catch(JedisAccessControlException jace) {

				// Only a WRONGPASS message counts as a definite rejection. Other access-control
				// errors may be specific to one node, so the next CIP is tried.
				if(Objects.nonNull(jace.getMessage()) && jace.getMessage().contains("WRONGPASS")) {
					LOGGER.log(Level.SEVERE, "Authentication failed for service: {0} with CIP: {1}, cause: {2}", 
							new Object[] { service, cip, jace });
					return false;
				}
				LOGGER.log(Level.WARNING, "Access control error for service: {0} with CIP: {1}, cause: {2}", 
						new Object[] { service, cip, jace });

			} catch(Exception e) {
				LOGGER.log(Level.WARNING, "Error while validating password for service: {0} with CIP: {1}, cause: {2}", 
						new Object[] { service, cip, e });
			}
		}

		return false;
	}

	private void initJedisPool(String clusterIp, String poolName, RedisPoolConfig redisPoolConfig) throws Exception {

		// A null config is replaced by CacheUtil.DEFAULT_POOL_CONFIG.
		redisPoolConfig = CacheUtil.getDefaultIfNull(redisPoolConfig, CacheUtil.DEFAULT_POOL_CONFIG);

		// If credentials are unavailable, try to refresh before initializing the pool
		if(Objects.nonNull(sealedCacheCredential) 
				&& Objects.isNull(sealedCacheCredential.getCredential(redisPoolConfig.getCachePrivilege()))
				&& (!sealedCacheCredential.refreshCacheCredentials()
						|| Objects.isNull(sealedCacheCredential.getCredential(redisPoolConfig.getCachePrivilege())))) {

			// The pending entry has no provider and no handler. A live entry under the same name
			// is left in place, and the rebuild path removes it.
			poolNameVsPendingPool.put(poolName, new ConnectionPool(clusterIp, null, redisPoolConfig, null));

			LOGGER.log(Level.WARNING, "Credentials not available. Added pool to pending pools list. PoolName: {0}, CIP: {1}, Service: {2}", new Object[] {poolName, clusterIp, service});
			return;
		}

		JedisPool jedisPool = createJedisPool(clusterIp, redisPoolConfig);

		CircuitBreaker circuitBreaker = null;

		// Read-only privileges always get a circuit breaker, even when the config does not enable
		// one.
		if(redisPoolConfig.isCircuitBreakerEnabled()
				|| redisPoolConfig.getCachePrivilege() == CachePrivilege.AGENT_READ_ONLY
				|| redisPoolConfig.getCachePrivilege() == CachePrivilege.SAS_READ_ONLY) {

			CircuitBreakerConfig circuitBreakerConfig = redisPoolConfig.getCircuitBreakerConfig();
			String circuitBreakerName = CacheUtil.getCircuitBreakerName(service, poolName, clusterIp);

			circuitBreaker = Objects.isNull(circuitBreakerConfig) ? 
					CircuitBreakerFactory.getCircuitBreaker(circuitBreakerName) : 
						CircuitBreakerFactory.getCircuitBreaker(circuitBreakerName, circuitBreakerConfig);
		}

		JedisPoolProvider jedisPoolProvider = new JedisPoolProvider(new WrappedJedisPool(clusterIp, jedisPool, circuitBreaker, true));

		// Put first, then removed from pending, so the name is in at least one of the two maps at
		// every moment.
		poolNameVsConnectionPool.put(poolName, new ConnectionPool(clusterIp, jedisPoolProvider, redisPoolConfig, this));
		poolNameVsPendingPool.remove(poolName);
	}

	
	@Override
	JedisPool createReplicaJedisPool(String cip, String replica, RedisPoolConfig redisPoolConfig) throws Exception {
		// The CIP picks the port config and labels the log. The pool connects to the replica host.
		return createJedisPool(cip, replica, redisPoolConfig); 
	}
	
	private JedisPool createJedisPool(String cip, RedisPoolConfig redisPoolConfig) throws Exception {
		// For a primary pool the CIP is also the host to connect to.
		return createJedisPool(cip, cip, redisPoolConfig);
	}
	
	/**
	 * The CIP picks the port config from the cluster info and labels the log line. The connection
	 * goes to the host, which differs from the CIP only for replica pools.
	 */
	private JedisPool createJedisPool(String cip, String host, RedisPoolConfig redisPoolConfig) throws Exception {
		int dbName = CacheUtil.getDefaultIfNull(redisPoolConfig.getDbName(), CacheUtil.DEFAULT_DB_NAME);
		int maxActiveConnections = CacheUtil.getDefaultIfNull(redisPoolConfig.getMaxActiveConn(), CacheUtil.DEFAULT_MAX_ACTIVE_CONN);
		int readTimeOut = CacheUtil.getDefaultIfNull(redisPoolConfig.getReadTimeoutMillis(), CacheUtil.DEFAULT_READ_TIMEOUT);
		int connectionTimeoutMillis = CacheUtil.getDefaultIfNull(redisPoolConfig.getConnectionTimeoutMillis(), CacheUtil.DEFAULT_CONNECTION_TIMEOUT);
		int maxWaitMillis = CacheUtil.getDefaultIfNull(redisPoolConfig.getMaxWaitMillis(), CacheUtil.DEFAULT_MAX_WAIT_MILLIS);
		int maxIdleConn = CacheUtil.getDefaultIfNull(redisPoolConfig.getMaxIdleConn(), CacheUtil.DEFAULT_MAX_IDLE_CONN);
		int blockingSocketTimeoutMillis = CacheUtil.getDefaultIfNull(redisPoolConfig.getBlockingSocketTimeoutMillis(), CacheUtil.DEFAULT_BLOCKING_SOCKET_TIMEOUT);

		JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
		jedisPoolConfig.setMaxTotal(maxActiveConnections);
		jedisPoolConfig.setMaxWaitMillis(maxWaitMillis);
		jedisPoolConfig.setMaxIdle(maxIdleConn);

		boolean ssl = false;
		SSLSocketFactory sslSocketFactory = null;
		SSLParameters sslParameters = null;

		// Cluster port config wins over the pool's own. If both are null this throws
		// NullPointerException.
		PortConfig portConfig = CacheUtil.getDefaultIfNull(cipVsPortConfig.get(cip), redisPoolConfig.getPortConfig());
		// Example: a port config with no port connects on CacheUtil.DEFAULT_NON_TLS_PORT.
		int port = CacheUtil.getDefaultIfNull(portConfig.getRedisPort(), CacheUtil.DEFAULT_NON_TLS_PORT);

		if(portConfig.isSsl()) {
			ssl = true;
			sslSocketFactory = CacheUtil.getSSLSocketFactory();
			sslParameters = CacheUtil.getSSLParameters();
		}

		String username = null;
		String password = null;

		if(Objects.nonNull(sealedCacheCredential)) {
			// No refresh here, unlike initJedisPool, so a missing credential builds a pool without
			// a login.
			SealedCredential credential = sealedCacheCredential.getCredential(redisPoolConfig.getCachePrivilege());

			if(Objects.nonNull(credential)) {
				username = credential.getUsername();
				password = credential.getPassword();
			}
		}

		JedisClientConfig jedisClientConfig = DefaultJedisClientConfig.builder()
				.connectionTimeoutMillis(connectionTimeoutMillis)
				.socketTimeoutMillis(readTimeOut)
				.blockingSocketTimeoutMillis(blockingSocketTimeoutMillis)
				.user(username)
				.password(password)
				.database(dbName)
				.clientName(redisPoolConfig.getClientName())
				.ssl(ssl)
				.sslSocketFactory(sslSocketFactory)
				.sslParameters(sslParameters)
				.clientSetInfoConfig(ClientSetInfoConfig.DISABLED)
				.build();

		JedisPool jedisPool = new JedisPool(jedisPoolConfig, new HostAndPort(host, port), jedisClientConfig);

		// The replica host is logged only when it differs from the CIP.
		if(cip.equals(host)) {
			LOGGER.log(Level.INFO, "Jedis pool initialized for service: {0}, cip: {1}, {2}", 
					new Object[]{service, cip, redisPoolConfig});
		} else {
			LOGGER.log(Level.INFO, "Jedis pool initialized for service: {0}, cip: {1}, replica: {2}, {3}", 
					new Object[]{service, cip, host, redisPoolConfig});
		}

		return jedisPool;
	}
	
	/**
	 * This opens a single connection outside any pool, so the caller must close it. No database is
	 * selected on it. The CIP picks the port config, as in createJedisPool.
	 */
	@Override
	Jedis createJedisConnection(String cip, String host, RedisPoolConfig redisPoolConfig) throws Exception { 

		int readTimeOut = CacheUtil.getDefaultIfNull(redisPoolConfig.getReadTimeoutMillis(), CacheUtil.DEFAULT_READ_TIMEOUT);
		int connectionTimeoutMillis = CacheUtil.getDefaultIfNull(redisPoolConfig.getConnectionTimeoutMillis(), CacheUtil.DEFAULT_CONNECTION_TIMEOUT);

		boolean ssl = false;
		SSLSocketFactory sslSocketFactory = null;
		SSLParameters sslParameters = null;

		PortConfig portConfig = CacheUtil.getDefaultIfNull(cipVsPortConfig.get(cip), redisPoolConfig.getPortConfig());
		int port = CacheUtil.getDefaultIfNull(portConfig.getRedisPort(), CacheUtil.DEFAULT_NON_TLS_PORT);
		
		if(portConfig.isSsl()) {
			ssl = true;
			sslSocketFactory = CacheUtil.getSSLSocketFactory();
			sslParameters = CacheUtil.getSSLParameters();
		}

		String username = null;
		String password = null;

		// Same credential lookup as createJedisPool, with no refresh.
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
				.clientName(redisPoolConfig.getClientName())
				.ssl(ssl)
				.sslSocketFactory(sslSocketFactory)
				.sslParameters(sslParameters)
				.clientSetInfoConfig(ClientSetInfoConfig.DISABLED)
				.build();
		
		return new Jedis(new HostAndPort(host, port), jedisClientConfig);
	}
	
	
	/**
	 * <p>
	 * This method re-creates every initialized jedis pool and retries the pools
	 * that are pending for credentials
	 */
	@Override
	public void reinitJedisPool() throws Exception {
		// Rebuilding puts new pools under the same keys during this loop, which the map's weakly
		// consistent iterator allows. A pool that goes pending here is tried again by the loop
		// below.
		for(Map.Entry<String, ConnectionPool> entry : poolNameVsConnectionPool.entrySet()) {
			reinitJedisPool(entry.getValue().getCip(), entry.getKey());
		}
		
		// Retry initializing pending pools for which credentials were not available earlier
	    for (Iterator<Map.Entry<String, ConnectionPool>> iterator = poolNameVsPendingPool.entrySet().iterator(); iterator.hasNext();) {
	        Map.Entry<String, ConnectionPool> entry = iterator.next();
	        String poolName = entry.getKey();
	        ConnectionPool pendingPool = entry.getValue();
	        try {
	            // For a name that is not live, initializeJedisPool runs initJedisPool again, and
	            // that call removes the pending entry itself on success.
	            initializeJedisPool(poolName, pendingPool.getCip(), pendingPool.getRedisPoolConfig());
	            // the pool stays pending while its credentials are still unavailable
	            if(isJedisPoolInitialized(poolName)) {
	                iterator.remove();
	                LOGGER.log(Level.INFO, "Successfully initialized pending pool: {0} with CIP: {1} for service: {2}", new Object[] {poolName, pendingPool.getCip(), service});
	            }
	        } catch (Exception e) {
	            LOGGER.log(Level.SEVERE, "Error while initializing pending pool: " + poolName + " with CIP: " + pendingPool.getCip() + " for service: " + service + ", Ex: ", e);
	        }
	    }
	}

	/**
	 * Only live pools are closed. A pending entry with this name stays in the pending map.
	 */
	private void removeJedisPool(String poolName) {

		ConnectionPool connectionPool = poolNameVsConnectionPool.get(poolName);

		if(Objects.isNull(connectionPool)) {
			LOGGER.log(Level.WARNING, "Connection pool not initialized for service: {0} and pool name: {1}", new Object[]{service, poolName});
			return;
		}
		poolNameVsConnectionPool.remove(poolName);
		safeCloseJedisPoolProvider(connectionPool.getJedisPoolProvider());
	}

	private void safeCloseJedisPoolProvider(JedisPoolProvider poolProvider) {

		// Primary and replica are closed in separate try blocks, so a failure on one still lets
		// the other close.
		try {
			poolProvider.getPrimaryJedisPool().getPool().close();
		} catch(Exception e) {
			LOGGER.log(Level.WARNING, "Error closing primary jedis pool for service: " + service
					+ ", Ex: ", e);
		}

		try {
			if(Objects.nonNull(poolProvider.getReplicaJedisPool())) {
				poolProvider.getReplicaJedisPool().getPool().close();
			}
		} catch(Exception e) {
			LOGGER.log(Level.WARNING, "Error closing replica jedis pool for service: " + service
					+ ", Ex: ", e);
		}
	}
	
	public void initializeSasJedisPool(String poolName, RedisPoolConfig poolConfig) throws Exception {
		Objects.requireNonNull(poolName, "poolName is mandatory");
		Objects.requireNonNull(poolConfig, "RedisPoolConfig is mandatory");
		// Builds the pool on the service's default CIP that the API adapter returns.
		initializeJedisPool(poolName, ZcpCacheApiAdapter.getDefaultCip(), poolConfig);
	}
	
	public void initializeJedisPool(String clusterIp, RedisPoolConfig poolConfig) throws Exception {
		// The CIP also serves as the pool name, so getRedisConnection(cip) finds this pool.
		initializeJedisPool(clusterIp, clusterIp, poolConfig);
	}
	
	/**
	 * Returns the number of shards, not the highest shard number. Example: shards {0,1,2} give 3.
	 * The category must match the stored key exactly, which is lower case for category pools.
	 */
	public int getMaxShard(String category) throws Exception {
		
		if(!categoryVsShardToCIP.containsKey(category)) {
			throw new Exception("Category Info not initialized for service: " + service + " and category: " + category);
		}
		
		return categoryVsShardToCIP.get(category).size();
	}
	
	public Jedis getRedisConnection(String poolNameOrCIP) throws Exception {
		
		ConnectionPool connectionPool = poolNameVsConnectionPool.get(poolNameOrCIP);
		
		if(Objects.isNull(connectionPool)) {
			// A pending pool triggers a credential refresh. After a successful refresh the live
			// map is read again, and PoolNotInitializedException is thrown if the pool is still
			// missing.
			if(poolNameVsPendingPool.containsKey(poolNameOrCIP)) {
				if(sealedCacheCredential.refreshCacheCredentials()) {
					connectionPool = poolNameVsConnectionPool.get(poolNameOrCIP);
					if(Objects.isNull(connectionPool)) {
						throw new PoolNotInitializedException("Pool is still not initialized after refreshing credentials for service: " + service
								+ " and pool name: " + poolNameOrCIP);
					}
				}
				else {
					throw new PoolNotInitializedException("Pool is not initialized due to unavailable credentials for service: " + service
							+ " and pool name: " + poolNameOrCIP);
				}
			}
			else {
				throw new Exception("Connection pool is not initialized for service: " + service
						+ " and pool name: " + poolNameOrCIP
						+ ". Initialized pools for categories: " + categoryVsPoolNames);
			}
		}

		// A connection on a live pool carries the pool's database number, or CacheUtil's default
		// when none is set.
		Integer dbNo = CacheUtil.getDefaultIfNull(connectionPool.getRedisPoolConfig().getDbName(), CacheUtil.DEFAULT_DB_NAME);
		return new WrappedJedis(connectionPool.getJedisPoolProvider(), service, connectionPool.getCip(), poolNameOrCIP,
				dbNo);
	}
	
	public Jedis getRedisConnection(String poolName, int shard) throws Exception {
		// Example: pool orders and shard 2 resolve to the live pool named orders_2.
		return getRedisConnection(getPoolName(poolName, shard));
	}

	/**
	 * <p>
	 * Returns a {@link Jedis} connection to the shard that owns {@code key} under the sharding
	 * registered for {@code poolName}.
	 * </p>
	 */
	public Jedis getShardedRedisConnection(String poolName, String key) throws Exception {
		Objects.requireNonNull(poolName, "poolName is required to get the sharded redis connection");
		Objects.requireNonNull(key, "key is required to resolve the target shard");
		// CacheShardingUtil picks the shard from the sharding registered under this base pool
		// name.
		return getRedisConnection(poolName, CacheShardingUtil.getShardForKey(poolName, key));
	}

	public Jedis getShardedRedisConnection(String poolName, long key) throws Exception {
		Objects.requireNonNull(poolName, "poolName is required to get the sharded redis connection");
		return getRedisConnection(poolName, CacheShardingUtil.getShardForKey(poolName, key));
	}

	public Jedis getSentinelConnection(String poolName) throws Exception {

		// Looks only in the sentinel map, so a shard pool with the same name is not returned here.
		ConnectionPool sentinelConnectionPool = poolNameVsSentinelConnectionPool.get(poolName);

		if(Objects.isNull(sentinelConnectionPool)) {
			throw new Exception("Sentinel connection pool is not initialized for service: " + service
					+ " and pool name: " + poolName);
		}

		Integer dbNo = CacheUtil.getDefaultIfNull(sentinelConnectionPool.getRedisPoolConfig().getDbName(), CacheUtil.DEFAULT_DB_NAME);
		return new WrappedJedis(sentinelConnectionPool.getJedisPoolProvider(), service, sentinelConnectionPool.getCip(),
				poolName, dbNo);
	}
	
	public Map<String, JedisPoolInfo> getPoolInfo(String poolName, Integer shard) {
		// Applies the same shard-suffix naming as getRedisConnection. A null shard looks up the
		// bare name.
		return getPoolInfo(getPoolName(poolName, shard));
	}
	
	public Map<String, JedisPoolInfo> getPoolInfo(String poolName) {
		
		ConnectionPool connectionPool = poolNameVsConnectionPool.get(poolName);
		
		// Returns null, not an empty map, for an unknown name or a pending pool.
		if (Objects.isNull(connectionPool) || Objects.isNull(connectionPool.getJedisPoolProvider())) {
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
		
		Pool<Jedis> jedisPool = wrappedJedisPool.getPool();
		
		if(Objects.isNull(jedisPool)) {
			return;
		}
		
		// The key is the wrapped pool's host joined to its role, such as host-Primary, with
		// active, waiter and idle counts as values.
		roleVsJedisPoolInfo.put(new StringBuilder(wrappedJedisPool.getHost()).append('-').append(role).toString(),
				new JedisPoolInfo(jedisPool.getNumActive(), jedisPool.getNumWaiters(), jedisPool.getNumIdle()));
	}
	
	/**
	 * Joins the base name and shard with Constants.UNDERSCORE. A null shard leaves the name
	 * unchanged. reinitializeJedisPool reverses this by cutting at the last separator.
	 */
	private String getPoolName(String poolName, Integer shard) {
		StringBuilder sb = new StringBuilder(poolName);
		if (Objects.nonNull(shard)) {
			sb.append(Constants.UNDERSCORE).append(shard);
		}
		return sb.toString();
	}
}
