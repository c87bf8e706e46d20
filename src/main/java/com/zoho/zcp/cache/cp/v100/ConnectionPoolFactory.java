/*
 * Keeps one ConnectionPoolHandler per service name and, once a minute, checks every handler's
 * pools so it can attach, replace or health-flag a read replica pool. Each run refreshes
 * credentials, builds one task per pool, and runs the tasks on a three-thread executor with a
 * 45-second limit. A task asks the primary for cluster info and picks the replica host from it. It
 * then creates a replica pool, keeps the current one and updates its active flag, or replaces it
 * when the host has moved. Failures are logged rather than thrown.
 */
package com.zoho.zcp.cache.cp.v100;

import com.zoho.jedis.v448.BuilderFactory;
import com.zoho.jedis.v448.Jedis;
import com.zoho.jedis.v448.JedisPool;
import com.zoho.zcp.cache.cp.v100.auth.CachePrivilege;
import com.zoho.zcp.cache.cp.v100.cb.CircuitBreakerFactory;
import com.zoho.zcp.cache.cp.v100.core.ConnectionPool;
import com.zoho.zcp.cache.cp.v100.core.JedisPoolProvider;
import com.zoho.zcp.cache.cp.v100.core.WrappedJedisPool;
import com.zoho.zcp.cache.cp.v100.util.CacheUtil;
import com.zoho.zcp.cache.cp.v100.util.JSONParser;
import com.zoho.zcp.cache.cp.v100.util.ModuleCommand;
import com.zoho.zcp.cb.v100.CircuitBreaker;
import com.zoho.zcp.cb.v100.CircuitBreakerConfig;

import java.util.ArrayList;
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

public class ConnectionPoolFactory {
    private static final Logger LOGGER = Logger.getLogger(ConnectionPoolFactory.class.getName());
    /**
     * Registry shared by getInstance and the monitor; a ConcurrentHashMap lets a registration race
     * with a pass that is iterating it, and a handler added mid-pass may only be seen on the next
     * run.
     */
    private static Map<String, ConnectionPoolHandler> serviceNameVsConnectionPoolHandler = new ConcurrentHashMap<>();
    /**
     * Single thread that drives monitorReplicaJedisPool; it also blocks in invokeAll, so passes
     * never overlap.
     */
    private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Runs the per-pool tasks, at most three at a time.
     */
    private static ExecutorService monitoringExecutor = Executors.newFixedThreadPool(3);

    static {
        // The first pass runs 60 seconds after class loading and then every 60 seconds; with a
        // fixed rate, a pass that overruns delays the next one instead of overlapping it.
        scheduler.scheduleAtFixedRate(ConnectionPoolFactory::monitorReplicaJedisPool, 60, 60, TimeUnit.SECONDS);
    }

    private ConnectionPoolFactory(){}

    /**
     * Returns the handler cached for the name and creates it on first request; computeIfAbsent
     * makes concurrent first calls for one name share a single handler, and a null name throws
     * NullPointerException before the map is touched.
     */
    public static ConnectionPoolHandler getInstance(String serviceName) {
        Objects.requireNonNull(serviceName, "Service name cannot be null");
        return serviceNameVsConnectionPoolHandler.computeIfAbsent(serviceName, name -> new ConnectionPoolHandler(serviceName));
    }

    /**
     * Builds the tasks for every pool of every registered handler on the scheduler thread, then
     * runs them together; the tasks list is only appended to here, before invokeAll starts.
     */
    private static void monitorReplicaJedisPool() {
        List<Callable<Void>> tasks = new ArrayList<>();
        serviceNameVsConnectionPoolHandler.forEach((serviceName, connectionPoolHandler) -> {
            // Credentials are refreshed on this thread before any of the service's tasks exist, so
            // those tasks run after the refresh.
            connectionPoolHandler.refreshCredentials();
            // Per-service cache of cluster info by cip, shared by this service's tasks, which may
            // run on different threads, hence the concurrent map.
            Map<String, Map<String, Object>> cipVsClusterInfoMap = new ConcurrentHashMap<>();

            connectionPoolHandler.getPoolNameVsConnectionPool().forEach((poolName, connectionPool) -> {
                tasks.add(() -> {
                    String cip = connectionPool.getCip();
                    JedisPoolProvider jedisPoolProvider = connectionPool.getJedisPoolProvider();
                    RedisPoolConfig redisPoolConfig = connectionPool.getRedisPoolConfig();
                    ReplicaPoolConfig replicaPoolConfig = redisPoolConfig.getReplicaPoolConfig();
                    // A null replica config does not disable the replica; only an explicit
                    // disabled flag does. Apart from that, only AGENT_READ_ONLY and SAS_READ_ONLY
                    // pools get replicas, and any other privilege skips the task.
                    boolean isReplicaPoolDisabled = Objects.nonNull(replicaPoolConfig) && !replicaPoolConfig.isReplicaEnabled();
                    if (isReplicaPoolDisabled || (redisPoolConfig.getCachePrivilege() != CachePrivilege.AGENT_READ_ONLY && redisPoolConfig.getCachePrivilege() != CachePrivilege.SAS_READ_ONLY)) {
                        LOGGER.log(Level.FINE, "Replica jedis pool is disabled for poolName: {0}", new Object[]{poolName});
                        return null;
                    }

                    // Pools on the same cip reuse one fetch. A failed fetch returns null, which
                    // computeIfAbsent does not store, so the next pool on that cip fetches again.
                    Map<String, Object> clusterInfo = cipVsClusterInfoMap.computeIfAbsent(cip, key -> getClusterInfo(cip, jedisPoolProvider));
                    String replicaHost = getReplicaHost(cip, clusterInfo);

                    // Missing cluster info or no replica host leaves any existing replica pool
                    // untouched for this run.
                    if (Objects.isNull(clusterInfo) || clusterInfo.isEmpty() || Objects.isNull(replicaHost) || replicaHost.isEmpty()) {
                        LOGGER.log(Level.FINE, "Since the cluster-info ({0}) or replicaHost ({1}) is null or empty for poolName: {2}, hence the monitoring is skipped.", new Object[]{clusterInfo, replicaHost, poolName});
                        return null;
                    }

                    // No replica yet: create and install one; on failure nothing is installed and
                    // the next run tries again.
                    if (Objects.isNull(jedisPoolProvider.getReplicaJedisPool())) {
                        initReplicaJedisPool(serviceName, poolName, replicaHost, connectionPool);
                    } else {
                        WrappedJedisPool currentReplicaJedisPool = jedisPoolProvider.getReplicaJedisPool();
                        String currentReplicaHost = currentReplicaJedisPool.getHost();

                        // Same host: keep the pool and only reconcile its active flag with the
                        // replica's lag.
                        if (currentReplicaHost.equals(replicaHost)) {
                            LOGGER.log(Level.FINE, "Replica host unchanged for poolName: {0}, cip: {1}, replicaHost: {2}", new Object[]{poolName, cip, currentReplicaHost});
                            monitorNodeHealth(cip, currentReplicaHost, currentReplicaJedisPool, replicaPoolConfig);
                        } else {
                            LOGGER.log(Level.INFO, "Replica host changed for poolName: {0}, cip: {1}, oldHost: {2}, newHost: {3}", new Object[]{poolName, cip, currentReplicaHost, replicaHost});
                            // The new pool is installed before the old one is closed, so the
                            // provider never holds a closed pool. If creation fails, the old pool
                            // stays installed and open.
                            initReplicaJedisPool(serviceName, poolName, replicaHost, connectionPool);
                            // Identity check: if creation failed, the provider still holds the old
                            // pool, which must then stay open.
                            if (jedisPoolProvider.getReplicaJedisPool() != currentReplicaJedisPool) {
                                closeOldReplicaJedisPool(cip, currentReplicaHost, currentReplicaJedisPool);
                            }
                        }
                    }

                    return null;
                });
            });
        });


        try {
            // Waits up to 45 seconds; tasks still running or not yet started are then cancelled,
            // and any exception a task throws stays in its future, which is discarded here.
            monitoringExecutor.invokeAll(tasks, 45, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LOGGER.log(Level.WARNING, "Error while monitoring replica jedis pool, Ex: ", e);
        }
    }

    /**
     * Borrows a primary connection, sends CLUSTERINFO GETALL, and parses the reply into nested
     * maps keyed by cip. Any error, including a parse failure, is logged at FINE and yields null,
     * and try-with-resources returns the connection either way.
     */
    private static Map<String, Object> getClusterInfo(String cip, JedisPoolProvider jedisPoolProvider) {
        try (Jedis jedis = jedisPoolProvider.getPrimaryJedisPool().getJedisPool().getResource()) {
            // Send CLUSTERINFO GETALL
            String clusterInfoStr = BuilderFactory.STRING.build(jedis.sendCommand(ModuleCommand.CLUSTERINFO_GETALL));
            return JSONParser.parseJsonToMap(clusterInfoStr); // Parse and return the cluster info
        } catch (Throwable e) {
            LOGGER.log(Level.FINE, "Error while fetching / parsing cluster info for cip: " + cip + ", Ex: ", e);
            return null; // Return null in case of failure
        }
    }

    /**
     * Closes the replaced pool after the new one is installed; a failure to close is logged and
     * ignored, since the provider no longer refers to that pool.
     */
    private static void closeOldReplicaJedisPool(String cip, String currentReplicaHost, WrappedJedisPool currentReplicaJedisPool) {
        try {
            currentReplicaJedisPool.getJedisPool().close();
            LOGGER.log(Level.INFO, "Closed old replica jedis pool for cip: {0}, replicaHost: {1}", new Object[]{cip, currentReplicaHost});
        } catch (Throwable e) {
            LOGGER.log(Level.WARNING, "Error while closing old replica jedis pool for cip: " + cip + ", replicaHost: " + currentReplicaHost + ". This is harmless. Ex: ", e);
        }
    }

    /**
     * Changes the active flag only on a transition: active and unhealthy becomes inactive,
     * inactive and healthy becomes active, and matching states are left alone.
     */
    private static void monitorNodeHealth(String cip, String currentReplicaHost, WrappedJedisPool currentReplicaJedisPool, ReplicaPoolConfig replicaPoolConfig) {
        // Active flags are maintained only when the circuit breaker is enabled; a missing replica
        // config has it off.
        if (Objects.isNull(replicaPoolConfig) || !replicaPoolConfig.isCircuitBreakerEnabled()) return;
        boolean isReplicaHealthy = isReplicaHealthy(cip, currentReplicaHost, currentReplicaJedisPool.getJedisPool(), replicaPoolConfig);
        if (currentReplicaJedisPool.isActive() && !isReplicaHealthy) {
            currentReplicaJedisPool.setActive(false);
            return;
        }
        if (!currentReplicaJedisPool.isActive() && isReplicaHealthy) {
            currentReplicaJedisPool.setActive(true);
        }
    }

    /**
     * Reads the replica's last_heartbeat for this cip as epoch milliseconds and compares its age
     * with the allowed lag. Example: with a limit of 10, a heartbeat 12,500 ms old truncates to 12
     * s, and 12 >= 10 makes it unhealthy; 9,999 ms gives 9 s and counts as healthy. Math.abs
     * counts a heartbeat ahead of the local clock as lag too. Any error, such as a non-numeric
     * heartbeat or no connection, returns false.
     */
    private static boolean isReplicaHealthy(String cip, String replicaHost, JedisPool replicaPool, ReplicaPoolConfig replicaPoolConfig) {
        // A limit of -1 turns the lag check off and reports healthy without contacting the
        // replica.
        if (replicaPoolConfig.getMaxReplicaLagSeconds() == -1) return true;
        try (Jedis jedis = replicaPool.getResource()) {
            // Send CLUSTERINFO GET <cip> props last_heartbeat
            String lastHeartBeat = BuilderFactory.STRING.build(jedis.sendCommand(ModuleCommand.CLUSTERINFO_GET, cip, "props", "last_heartbeat"));
            long lagSeconds = TimeUnit.MILLISECONDS.toSeconds(Math.abs(System.currentTimeMillis() - Long.parseLong(lastHeartBeat)));
            if (lagSeconds >= replicaPoolConfig.getMaxReplicaLagSeconds()) {
                LOGGER.log(Level.FINE, "Replica jedis pool is unhealthy for cip: {0}, replicaHost: {1}, lagSeconds: {2}", new Object[]{cip, replicaHost, lagSeconds});
                return false;
            }
            LOGGER.log(Level.FINE, "Replica jedis pool is healthy for cip: {0}, replicaHost: {1}, lagSeconds: {2}", new Object[]{cip, replicaHost, lagSeconds});
            return true;
        } catch (Throwable e) {
            LOGGER.log(Level.FINE, "Error while monitoring replica jedis pool for cip: " + cip + ", replicaHost: " + replicaHost + ", Ex: ", e);
            return false;
        }
    }

    /**
     * Creates and installs a replica pool and swallows any failure so that one bad pool cannot end
     * the task; the provider changes only when creation succeeds.
     */
    private static void initReplicaJedisPool(String serviceName, String poolName, String replicaHost, ConnectionPool connectionPool) {
        try {
            WrappedJedisPool replicaJedisPool = initializeReplicaJedisPool(serviceName, poolName, replicaHost, connectionPool);
            connectionPool.getJedisPoolProvider().setReplicaJedisPool(replicaJedisPool);
            LOGGER.log(Level.INFO, "Initialized replica jedis pool for poolName : {0}, cip: {1}, replicaHost: {2}", new Object[]{poolName, connectionPool.getCip(), replicaHost});
        } catch (Throwable e) {
            LOGGER.log(Level.WARNING, "Error while creating replica jedis pool for cip: " + connectionPool.getCip() + ", Ex: ", e);
        }
    }

    /**
     * Asks the pool's context to build the raw replica pool, then wraps it with the host, an
     * optional circuit breaker and its starting active flag.
     */
    private static WrappedJedisPool initializeReplicaJedisPool(String serviceName, String poolName, String replicaHost, ConnectionPool connectionPool) throws Exception {
        RedisPoolConfig redisPoolConfig = connectionPool.getRedisPoolConfig();
        ReplicaPoolConfig replicaPoolConfig = redisPoolConfig.getReplicaPoolConfig();
        JedisPool replicaPool = connectionPool.getConnectionPoolContext().createReplicaJedisPool(connectionPool.getCip(), replicaHost, redisPoolConfig);
        // Without a circuit breaker, as with no replica config, the pool starts active and is never
        // health-checked.
        if (Objects.isNull(replicaPoolConfig) || !replicaPoolConfig.isCircuitBreakerEnabled())
            return new WrappedJedisPool(replicaHost, replicaPool, null, true);

        CircuitBreakerConfig circuitBreakerConfig = redisPoolConfig.getCircuitBreakerConfig();
        String circuitBreakerName = CacheUtil.getCircuitBreakerName(serviceName, poolName, connectionPool.getCip(), replicaHost);
        // Uses the configured breaker settings when present, otherwise the name-only lookup; the
        // name is derived from service, pool, cip and replica host.
        CircuitBreaker circuitBreaker = Objects.isNull(circuitBreakerConfig) ? CircuitBreakerFactory.getCircuitBreaker(circuitBreakerName) : CircuitBreakerFactory.getCircuitBreaker(circuitBreakerName, circuitBreakerConfig);
        // The pool starts active only if the lag check passes now, so a lagging replica is
        // installed but stays inactive until a later run finds it healthy.
        return new WrappedJedisPool(replicaHost, replicaPool, circuitBreaker, isReplicaHealthy(connectionPool.getCip(), replicaHost, replicaPool, replicaPoolConfig));
    }

    /**
     * Looks up clusterInfo[cip]["chain"] and prefers its secslave entry, falling back to slave
     * when secslave is missing or empty. Example: {"c1": {"chain": {"secslave": "", "slave":
     * "h2"}}} with cip c1 gives h2. Returns null when any level is absent, and a value of an
     * unexpected type throws ClassCastException into the calling task.
     */
    @SuppressWarnings(value = "unchecked")
    private static String getReplicaHost(String cip, Map<String, Object> clusterInfo) {
        if (Objects.isNull(clusterInfo)) {
            return null;
        }
        Map<String, Object> clusterInfoMap = (Map<String, Object>) clusterInfo.get(cip);
        String replicaHost = null;
        if (Objects.nonNull(clusterInfoMap)) {
            Map<String, String> chainInfoMap = (Map<String, String>) clusterInfoMap.get("chain");
            if (Objects.nonNull(chainInfoMap)) {
                replicaHost = chainInfoMap.get("secslave");
                if (Objects.isNull(replicaHost) || replicaHost.isEmpty()) {
                    replicaHost = chainInfoMap.get("slave");
                }
            }
        }
        return replicaHost;
    }

    @SuppressWarnings(value = "unchecked")
    private static String getValueFromClusterInfo(Map<String, Object> clusterInfo, String cip, String key, String property) {
        Map<String, Object> clusterInfoMap = (Map<String, Object>) clusterInfo.get(cip);
        if (Objects.nonNull(clusterInfoMap)) {
            Map<String, String> propInfoMap = (Map<String, String>) clusterInfoMap.get(key);
            if (Objects.nonNull(propInfoMap)) {
                return propInfoMap.get(property);
            }
        }
        return null;
    }
}
