/*
 * Keeps one ConnectionPoolHandler per service name in a static concurrent map, and every 60
 * seconds runs a background pass that picks and health-checks a read-replica pool for each of
 * those handlers' pools. The pass first refreshes each handler's credentials, then queues one task
 * per pool; tasks of the same handler share per-cip caches of cluster info and of the secslave
 * probe, so a cip is normally queried once per handler per pass. Each task reads the replica chain
 * from the primary, picks the slave or secslave host, and then creates a replica pool, keeps and
 * rechecks the current one, or swaps it for the new host. All tasks run together on a three-thread
 * executor, bounded by Constants.TIMEOUT_45_SECONDS.
 */
package com.zoho.zcp.cache.cp.v200;

import com.zoho.jedis.v448.BuilderFactory;
import com.zoho.jedis.v448.Jedis;
import com.zoho.jedis.v448.JedisPool;
import com.zoho.jedis.v448.util.Pool;
import com.zoho.zcp.cache.cp.v200.auth.CachePrivilege;
import com.zoho.zcp.cache.cp.v200.cb.CircuitBreakerFactory;
import com.zoho.zcp.cache.cp.v200.core.ConnectionPool;
import com.zoho.zcp.cache.cp.v200.core.JedisPoolProvider;
import com.zoho.zcp.cache.cp.v200.core.WrappedJedisPool;
import com.zoho.zcp.cache.cp.v200.util.CacheUtil;
import com.zoho.zcp.cache.cp.v200.util.Constants;
import com.zoho.zcp.cache.cp.v200.util.Constants.RedisModule;
import com.zoho.zcp.cache.cp.v200.util.JSONParser;
import com.zoho.zcp.cache.cp.v200.util.ModuleCommand;
import com.zoho.zcp.cb.v200.CircuitBreaker;
import com.zoho.zcp.cb.v200.CircuitBreakerConfig;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Factory class responsible for creating and caching {@link ConnectionPoolHandler}
 * instances for different service names. It also manages a background monitoring
 * thread to test replica pool health.
 * </p>
 */
public class ConnectionPoolFactory {

    private static final Logger LOGGER = Logger.getLogger(ConnectionPoolFactory.class.getName());

    /**
     * Maps service names to their respective ConnectionPoolHandlers.
     */
    private static Map<String, ConnectionPoolHandler> serviceNameVsConnectionPoolHandler = new ConcurrentHashMap<>();

    /**
     * Monitoring thread executor for routine health checks on replica jedis pool.
     */
    private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Runs the per-pool tasks of a pass; the single-thread scheduler only builds and submits them,
     * and fixed-rate scheduling never starts a pass while the previous one is still running.
     */
    private static ExecutorService monitoringExecutor = Executors.newFixedThreadPool(3);

    static {
        // Schedule a fixed-rate health check every 60 seconds
        scheduler.scheduleAtFixedRate(ConnectionPoolFactory::monitorReplicaJedisPool, 60, 60, TimeUnit.SECONDS);
    }

    // Private constructor to prevent instantiation
    private ConnectionPoolFactory() {
    }

    /**
     * Retrieves or creates a specific ConnectionPoolHandler for the given service
     * name.
     * 
     * @param serviceName The name of the service requesting access to the cache.
     * @return A valid {@link ConnectionPoolHandler} instance.
     * @throws NullPointerException if serviceName is null.
     */
    public static ConnectionPoolHandler getInstance(String serviceName) {
        Objects.requireNonNull(serviceName, "Service name cannot be null");
        // computeIfAbsent makes concurrent callers with the same name share one handler instead of
        // each creating its own.
        return serviceNameVsConnectionPoolHandler.computeIfAbsent(serviceName,
                name -> new ConnectionPoolHandler(serviceName));
    }

    /**
     * Periodically checks the state of secondary pools.
     * <p>
     * For each registered service and pool: 1. It verifies configured replica
     * targets. 2. It fetches cluster info from Redis. 3. Updates failover
     * mechanisms if needed.
     * </p>
     */
    private static void monitorReplicaJedisPool() {
        // Filled only on the scheduler thread, because both forEach loops run there; the lambdas
        // added here run later on the monitoring executor.
        List<Callable<Void>> tasks = new ArrayList<>();
        serviceNameVsConnectionPoolHandler.forEach((serviceName, connectionPoolHandler) -> {
            // Runs synchronously for each handler before any of this pass's tasks start.
            connectionPoolHandler.refreshCredentials();
            // Scoped to one handler and shared by its tasks, which may run at the same time on
            // different threads, hence concurrent maps.
            Map<String, Map<String, Object>> cipVsClusterInfoMap = new ConcurrentHashMap<>();
            Map<String, NodeHealthInfo> cipVsSecSlaveHealthInfo = new ConcurrentHashMap<>();
            connectionPoolHandler.getPoolNameVsConnectionPool().forEach((poolName, connectionPool) -> {
                tasks.add(() -> {
                    final String cip = connectionPool.getCip();
                    JedisPoolProvider jedisPoolProvider = connectionPool.getJedisPoolProvider();
                    RedisPoolConfig redisPoolConfig = connectionPool.getRedisPoolConfig();
                    ReplicaPoolConfig replicaPoolConfig = redisPoolConfig.getReplicaPoolConfig();
                    // Skips the pool when its replica config explicitly disables replicas, or when
                    // its privilege is neither AGENT_READ_ONLY nor SAS_READ_ONLY, before any
                    // cluster info is fetched.
                    if ((Objects.nonNull(replicaPoolConfig) && !replicaPoolConfig.isReplicaEnabled())
                            || (redisPoolConfig.getCachePrivilege() != CachePrivilege.AGENT_READ_ONLY
                                    && redisPoolConfig.getCachePrivilege() != CachePrivilege.SAS_READ_ONLY)) {
                        LOGGER.log(Level.FINE, "Replica jedis pool is disabled for poolName: {0}", poolName);
                        return null;
                    }
                    // get the cluster info params as map for failover replica hosts - slave and
                    // secslave
                    final Map<String, Object> clusterInfo = cipVsClusterInfoMap.computeIfAbsent(cip,
                            key -> getClusterInfo(cip, jedisPoolProvider));
                    // Example: if the chain has only a slave, that host is returned; if a secslave
                    // is also listed, it wins only when it answers and its lag is under the
                    // threshold.
                    final String replicaHost = resolveAndMonitorReplicaHost(cip, clusterInfo, connectionPool,
                            replicaPoolConfig, cipVsSecSlaveHealthInfo);
                    if (!Objects.isNull(clusterInfo) && !clusterInfo.isEmpty() && !Objects.isNull(replicaHost)
                            && !replicaHost.isEmpty()) {
                        // First successful pass for this pool: no replica pool exists yet, so one
                        // is created for the chosen host.
                        if (Objects.isNull(jedisPoolProvider.getReplicaJedisPool())) {
                            initReplicaJedisPool(serviceName, poolName, replicaHost, connectionPool);
                        } else {
                            WrappedJedisPool currentReplicaJedisPool = jedisPoolProvider.getReplicaJedisPool();
                            String currentReplicaHost = currentReplicaJedisPool.getHost();
                            // Same host as before: no new pool is built, and only the health flag
                            // is rechecked.
                            if (currentReplicaHost.equals(replicaHost)) {
                                LOGGER.log(Level.FINE,
                                        "Replica host unchanged for poolName: {0}, cip: {1}, replicaHost: {2}",
                                        new Object[] { poolName, cip, currentReplicaHost });
                                monitorNodeHealth(cip, currentReplicaHost, currentReplicaJedisPool,
                                        replicaPoolConfig);
                            } else {
                                LOGGER.log(Level.INFO,
                                        "Replica host changed for poolName: {0}, cip: {1}, oldHost: {2}, newHost: {3}",
                                        new Object[] { poolName, cip, currentReplicaHost, replicaHost });
                                // The new pool is installed before the old one is closed, so the
                                // provider always holds a replica pool during the switch. If
                                // creation fails, the old pool stays installed and open.
                                initReplicaJedisPool(serviceName, poolName, replicaHost, connectionPool);
                                // The reference is unchanged only when creating the new pool
                                // failed; in that case the old pool is still in use and must stay
                                // open.
                                if (jedisPoolProvider.getReplicaJedisPool() != currentReplicaJedisPool) {
                                    closeOldReplicaJedisPool(cip, currentReplicaHost, currentReplicaJedisPool);
                                }
                            }
                        }
                    } else {
                        LOGGER.log(Level.FINE,
                                "Since the cluster-info ({0}) or replicaHost ({1}) is null or empty for poolName: {2}, hence the monitoring is skipped.",
                                new Object[] { clusterInfo, replicaHost, poolName });
                    }
                    return null;
                });
            });
        });
        try {
            // invokeAll waits until every task finishes or the timeout passes, and cancels
            // unfinished tasks. Exceptions thrown inside tasks stay in the returned futures, which
            // are not read.
            monitoringExecutor.invokeAll(tasks, Constants.TIMEOUT_45_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupt ends only this pass; the scheduler still runs the next one on time.
            LOGGER.log(Level.WARNING, "Error while monitoring replica jedis pool, Ex: ", e);
        }
    }

    /**
     * Borrows a primary connection and sends the module's cluster-info command, then parses the
     * JSON reply into nested maps. Any failure returns null, which the caller treats as "skip".
     * Because ConcurrentHashMap.computeIfAbsent stores nothing for a null result, a later task
     * with the same cip tries again.
     */
    private static Map<String, Object> getClusterInfo(String cip, JedisPoolProvider jedisPoolProvider) {
        try (Jedis jedis = jedisPoolProvider.getPrimaryJedisPool().getResource()) {
            String clusterInfoStr = BuilderFactory.STRING.build(jedis.sendCommand(ModuleCommand.CLUSTERINFO_GETALL));
            return JSONParser.parseJsonToMap(clusterInfoStr);
        } catch (Throwable e) {
            LOGGER.log(Level.FINE, "Error while fetching / parsing cluster info for cip: " + cip + ", Ex: ",
                    e);
            return null;
        }
    }

    private static void closeOldReplicaJedisPool(final String cip, String currentReplicaHost,
            WrappedJedisPool currentReplicaJedisPool) {
        try {
            // Runs only after the new pool is installed in the provider, so new borrowers already
            // get the new pool. Close errors are logged and never reach the monitoring task.
            currentReplicaJedisPool.getPool().close();
            LOGGER.log(Level.INFO, "Closed old replica jedis pool for cip: {0}, replicaHost: {1}",
                    new Object[] { cip, currentReplicaHost });
        } catch (Throwable e) {
            LOGGER.log(Level.WARNING,
                    "Error while closing old replica jedis pool for cip: " + cip + ", replicaHost: "
                            + currentReplicaHost + ". This is harmless. Ex: ",
                    e);
        }
    }

    private static void monitorNodeHealth(final String cip, String currentReplicaHost,
            WrappedJedisPool currentReplicaJedisPool, ReplicaPoolConfig replicaPoolConfig) {
        // Without a circuit breaker the replica stays active and is never rechecked. With one, the
        // replica's health sets its active flag.
        if (replicaPoolConfig.isCircuitBreakerEnabled()) {
            boolean isReplicaHealthy = isReplicaHealthy(cip, currentReplicaHost,
                    currentReplicaJedisPool.getPool(), replicaPoolConfig);
            // The flag changes only on a transition. An active replica whose lag reaches the
            // threshold becomes inactive, and an inactive one that is healthy again is reactivated
            // on a later pass.
            if (currentReplicaJedisPool.isActive() && !isReplicaHealthy) {
                currentReplicaJedisPool.setActive(false);
            } else if (!currentReplicaJedisPool.isActive() && isReplicaHealthy) {
                currentReplicaJedisPool.setActive(true);
            }
        }
    }

    /**
     * Inspects a secondary replica, asks for their synctime with the master host
     * (relative latency), and decides if they are lagging beyond the max defined
     * threshold.
     */
    private static boolean isReplicaHealthy(String cip, String replicaHost, Pool<Jedis> replicaPool,
            ReplicaPoolConfig replicaPoolConfig) {
        // A threshold of -1 turns the lag check off, so the replica counts as healthy without
        // being contacted.
        if (replicaPoolConfig.getMaxReplicaLagSeconds() == -1) {
            return true;
        }
        try (Jedis jedis = replicaPool.getResource()) {
            long lagSeconds = fetchReplicaLagSeconds(jedis);
            // The bound is inclusive: with a max of 10 seconds, a lag of 10 is unhealthy and a lag
            // of 9 is healthy.
            if (lagSeconds >= replicaPoolConfig.getMaxReplicaLagSeconds()) {
                LOGGER.log(Level.FINE,
                        "Replica jedis pool is unhealthy for cip: {0}, replicaHost: {1}, lagSeconds: {2}",
                        new Object[] { cip, replicaHost, lagSeconds });
                return false;
            }
            LOGGER.log(Level.FINE,
                    "Replica jedis pool is healthy for cip: {0}, replicaHost: {1}, lagSeconds: {2}",
                    new Object[] { cip, replicaHost, lagSeconds });
        } catch (Throwable e) {
            LOGGER.log(Level.FINE, "Error while monitoring replica jedis pool for cip: " + cip
                    + ", replicaHost: " + replicaHost + ", Ex: ", e);
            // Failing to borrow a connection, run the command or parse its reply marks the replica
            // unhealthy rather than throwing.
            return false;
        }
        return true;
    }

    private static long fetchReplicaLagSeconds(Jedis jedis) {
        // Asks the node for the sync time stored in its cluster-info properties; the reply is
        // expected to be epoch seconds as a decimal string.
        String lastHeartBeat = BuilderFactory.STRING.build(jedis.sendCommand(ModuleCommand.CLUSTERINFO_GET,
                RedisModule.PROPS, RedisModule.FOS, RedisModule.SYNCTIME));
        // Lag is the absolute difference from the current epoch second, so a timestamp 5 seconds
        // in the future also gives 5. A non-numeric reply throws NumberFormatException, which each
        // caller catches.
        return Math.abs(Instant.now().getEpochSecond() - Long.parseLong(lastHeartBeat));
    }

    private static void initReplicaJedisPool(String serviceName, String poolName, String replicaHost,
            ConnectionPool connectionPool) {
        // All failures are logged and swallowed, so the provider keeps whatever replica pool it
        // had before. This is what the reference check after a host switch relies on.
        try {
            WrappedJedisPool replicaJedisPool = initializeReplicaJedisPool(serviceName, poolName, replicaHost,
                    connectionPool);
            connectionPool.getJedisPoolProvider().setReplicaJedisPool(replicaJedisPool);
            LOGGER.log(Level.INFO, "Initialized replica jedis pool for poolName : {0}, cip: {1}, replicaHost: {2}",
                    new Object[] { poolName, connectionPool.getCip(), replicaHost });
        } catch (Throwable e) {
            LOGGER.log(Level.WARNING, "Error while creating replica jedis pool for cip: " + connectionPool.getCip()
                    + ", Ex: ", e);
        }
    }

    private static WrappedJedisPool initializeReplicaJedisPool(String serviceName, String poolName,
            String replicaHost, ConnectionPool connectionPool) throws Exception {
        RedisPoolConfig redisPoolConfig = connectionPool.getRedisPoolConfig();
        final ReplicaPoolConfig replicaPoolConfig = redisPoolConfig.getReplicaPoolConfig();
        // Creating the pool is left to the pool's context, which knows how to reach and
        // authenticate to a node of this cip.
        JedisPool replicaPool = connectionPool.getConnectionPoolContext().createReplicaJedisPool(connectionPool.getCip(), replicaHost,
                redisPoolConfig);
        if (replicaPoolConfig.isCircuitBreakerEnabled()) {
            CircuitBreakerConfig circuitBreakerConfig = redisPoolConfig.getCircuitBreakerConfig();
            // The name combines service, pool, cip and replica host, so a host switch gets a fresh
            // breaker instead of inheriting the old host's state.
            final String circuitBreakerName = CacheUtil.getCircuitBreakerName(serviceName, poolName, connectionPool.getCip(),
                    replicaHost);
            CircuitBreaker circuitBreaker = Objects.isNull(circuitBreakerConfig)
                    ? CircuitBreakerFactory.getCircuitBreaker(circuitBreakerName)
                    : CircuitBreakerFactory.getCircuitBreaker(circuitBreakerName, circuitBreakerConfig);
            // The initial active flag comes from an immediate lag check, so a replica that is
            // already lagging starts out inactive.
            return new WrappedJedisPool(replicaHost, replicaPool, circuitBreaker,
                    isReplicaHealthy(connectionPool.getCip(), replicaHost, replicaPool, replicaPoolConfig));
        } else {
            // Without a circuit breaker the replica is always active, and monitorNodeHealth never
            // changes that.
            return new WrappedJedisPool(replicaHost, replicaPool, null, true);
        }
    }

    /**
     * Decides which replica host (`slave` or `secslave`) should be used for the
     * given cip by reading the cluster info chain.
     */
    private static String resolveAndMonitorReplicaHost(String cip, Map<String, Object> clusterInfo,
        ConnectionPool connectionPool, ReplicaPoolConfig replicaPoolConfig,
            Map<String, NodeHealthInfo> cipVsSecSlaveHealthInfo) {
        // get the replica hosts for the three node cluster
        Map<String, String> clusterChain = getReplicaHosts(cip, clusterInfo);
        // A slave entry is required. A chain that lists only a secslave yields null, so the task
        // skips the pool.
        if (Objects.isNull(clusterChain) || clusterChain.isEmpty() || !clusterChain.containsKey(RedisModule.SLAVE)) {
            LOGGER.log(Level.FINE, "Replica hosts info is not available in cluster info for cip: {0}, clusterInfo: {1}",
                    new Object[] { cip, clusterInfo });
            return null;
        }
        return resolveThreeNodeClusterHost(cip, clusterChain, connectionPool, replicaPoolConfig, cipVsSecSlaveHealthInfo);
    }

    /**
     * Prefers the secslave and falls back to the slave when the chain has no secslave, when the
     * secslave cannot be reached, or when its lag reaches the threshold.
     */
    private static String resolveThreeNodeClusterHost(String cip, Map<String, String> clusterChain, ConnectionPool connectionPool, ReplicaPoolConfig replicaPoolConfig, Map<String, NodeHealthInfo> cipVsSecSlaveHealthInfo) {
        String slaveHost = clusterChain.get(RedisModule.SLAVE);
        if (!clusterChain.containsKey(RedisModule.SECSLAVE)) { return slaveHost; }
        String secSlaveHost = clusterChain.get(RedisModule.SECSLAVE);
        // The secslave is probed at most once per cip within a handler's pass. Other pools of the
        // same cip reuse the cached result, even if it was a failure.
        NodeHealthInfo secSlaveHealth = cipVsSecSlaveHealthInfo.computeIfAbsent(cip, k -> {
            long lagSeconds = -1;
            boolean isAlive = false;
            // Uses a one-off connection from the context rather than a pool, because no pool
            // exists for the secslave unless it is already the current replica.
            try (Jedis jedis = connectionPool.getConnectionPoolContext().createJedisConnection(cip, secSlaveHost, connectionPool.getRedisPoolConfig())) {
                lagSeconds = fetchReplicaLagSeconds(jedis);
                isAlive = true;
            } catch (Throwable e) {
                isAlive = false;
                lagSeconds = -1;
                LOGGER.log(Level.FINE, "Exception occurred while checking sec.slave health for cip: " + cip + ", host: " + secSlaveHost + ", Ex: ", e);
            }
            return new NodeHealthInfo(isAlive, lagSeconds);
        });
        if (!secSlaveHealth.isNodeAlive) {
            LOGGER.log(Level.FINE, "SecSlave {0} is not reachable, falling back to slave: {1}", new Object[] { secSlaveHost, slaveHost });
            return slaveHost;
        }
        final long lagSeconds = secSlaveHealth.lagSeconds;
        // Example: with a max of 10 seconds, a secslave lag of 12 returns the slave and a lag of 3
        // returns the secslave. A threshold of -1 never falls back on lag.
        if (lagSeconds != -1 && replicaPoolConfig.getMaxReplicaLagSeconds() != -1 && lagSeconds >= replicaPoolConfig.getMaxReplicaLagSeconds()) {
            LOGGER.log(Level.FINE, "SecSlave {0} lag ({1}s) exceeds threshold ({2}s), falling back to slave: {3}", 
                new Object[] { secSlaveHost, lagSeconds, replicaPoolConfig.getMaxReplicaLagSeconds(), slaveHost });
            return slaveHost;
        }
        return secSlaveHost;
    }

    private static Map<String, String> getReplicaHosts(String cip, Map<String, Object> clusterInfo) {
        // Expected shape: a top-level map keyed by cip, whose value holds a chain map with the
        // slave and secslave host names. A null result, an unknown cip or a missing chain all
        // return null; a chain with neither host returns an empty map.
        Map<String, Object> clusterInfoMap = Objects.isNull(clusterInfo) ? null
                : (Map<String, Object>) clusterInfo.get(cip);
        Map<String, String> replicaHosts = null;
        if (Objects.nonNull(clusterInfoMap)) {
            Map<String, String> chainInfoMap = (Map<String, String>) clusterInfoMap.get(RedisModule.CHAIN);
            if (Objects.nonNull(chainInfoMap)) {
                replicaHosts = new HashMap<>();
                // set slave and secslave from chain if exist
                setIfNotEmpty(chainInfoMap, RedisModule.SLAVE, replicaHosts);
                setIfNotEmpty(chainInfoMap, RedisModule.SECSLAVE, replicaHosts);
            }
        }
        return replicaHosts;
    }

    private static void setIfNotEmpty(Map<String, String> infoMap, String key, Map<String, String> targetMap) {
        String value = infoMap.get(key);
        // Null or empty host names are left out, so later containsKey checks also mean
        // "non-empty".
        if (Objects.nonNull(value) && !value.isEmpty()) {
            targetMap.put(key, value);
        }
    }

    private static String getValueFromClusterInfo(Map<String, Object> clusterInfo, String cip, String key,
            String property) {
        // Walks clusterInfo[cip][key][property] and returns null if a level is missing;
        // clusterInfo itself must not be null.
        Map<String, Object> clusterInfoMap = (Map<String, Object>) clusterInfo.get(cip);
        if (Objects.nonNull(clusterInfoMap)) {
            Map<String, String> propInfoMap = (Map<String, String>) clusterInfoMap.get(key);
            if (Objects.nonNull(propInfoMap)) {
                return propInfoMap.get(property);
            }
        }
        return null;
    }

    /**
     * Helper static class for storing node health metrics temporarily.
     */
    static class NodeHealthInfo {
        /**
         * Filled once by the secslave probe: not alive with a lag of -1 when the connection or
         * command failed, otherwise alive with the measured lag.
         */
        boolean isNodeAlive;
        long lagSeconds;
        public NodeHealthInfo(boolean isNodeAlive, long lagSeconds) {
            this.isNodeAlive = isNodeAlive;
            this.lagSeconds = lagSeconds;
        }
    }
}
