/*
 * Holds the settings for one Redis connection pool: database index, pool sizes, timeouts, client
 * name, privilege, port and SSL, circuit-breaker, replica and sharding options. Values are
 * collected by the nested Builder, whose setters store a value and return the builder for
 * chaining. build() passes the builder to the package-private constructor, which copies each
 * field, packs port and ssl into one PortConfig and supplies a default ReplicaPoolConfig when none
 * was set. Neither the setters nor build() check values, and the instance then offers getters
 * only, apart from the protected setPortConfig; SentinelPoolConfig extends both the class and its
 * Builder.
 */
package com.zoho.zcp.cache.cp.v200;

import com.zoho.zcp.cache.cp.v200.auth.CachePrivilege;
import com.zoho.zcp.cache.cp.v200.sharding.ShardingStrategy;
import com.zoho.zcp.cb.v200.CircuitBreakerConfig;

import java.util.Objects;
import java.util.StringJoiner;

public class RedisPoolConfig {

	/**
	 * The Integer fields are boxed so that an unset value stays null, and toString relies on that
	 * null to leave the field out.
	 */
	private Integer dbName;
	private Integer maxActiveConn;
	private Integer readTimeoutMillis;
	private Integer connectionTimeoutMillis;
	private Integer maxWaitMillis;
	private Integer maxIdleConn;
	private Integer blockingSocketTimeoutMillis;
	private String clientName;
	private CachePrivilege cachePrivilege;
	private PortConfig portConfig;
	private boolean circuitBreakerEnabled;
	private CircuitBreakerConfig circuitBreakerConfig;
	private ReplicaPoolConfig replicaPoolConfig;
	private ShardingStrategy shardingStrategy;
	private String shardingTemplate;

	/**
	 * Package-private, so instances come from Builder.build() or a subclass constructor such as
	 * SentinelPoolConfig's; fields are copied from the builder, so setters called on the builder
	 * afterwards do not change this instance.
	 */
	RedisPoolConfig(Builder builder) {
		this.dbName = builder.dbName;
		this.maxActiveConn = builder.maxActiveConn;
		this.readTimeoutMillis = builder.readTimeoutMillis;
		this.connectionTimeoutMillis = builder.connectionTimeoutMillis;
		this.maxWaitMillis = builder.maxWaitMillis;
		this.maxIdleConn = builder.maxIdleConn;
		this.blockingSocketTimeoutMillis = builder.blockingSocketTimeoutMillis;
		this.clientName = builder.clientName;
		this.cachePrivilege = builder.cachePrivilege;
		// A PortConfig is created even when redisPort is null; getRedisPort, isSsl, equals and
		// hashCode all go through it.
		this.portConfig = new PortConfig(builder.redisPort, builder.ssl);
		this.circuitBreakerEnabled = builder.circuitBreakerEnabled;
		this.circuitBreakerConfig = builder.circuitBreakerConfig;
		// With no replica config given, the ReplicaPoolConfig.Builder defaults apply (replica
		// enabled, its circuit breaker off, maxReplicaLagSeconds -1), so the constructor never
		// leaves this field null.
		this.replicaPoolConfig = Objects.nonNull(builder.replicaPoolConfig) ? builder.replicaPoolConfig
				: new ReplicaPoolConfig.Builder().build();
		this.shardingStrategy = builder.shardingStrategy;
		this.shardingTemplate = builder.shardingTemplate;
	}

	/**
	 * build() does not reset the builder, so one builder can produce several configs, each taking
	 * the values set up to that call.
	 */
	public static class Builder {

		private Integer dbName;
		private Integer maxActiveConn;
		private Integer readTimeoutMillis;
		private Integer connectionTimeoutMillis;
		private Integer maxWaitMillis;
		private Integer maxIdleConn;
		private Integer blockingSocketTimeoutMillis;
		private String clientName;
		private CachePrivilege cachePrivilege;
		private Integer redisPort;
		/**
		 * Starts false, so a build() without setSsl yields a non-SSL PortConfig.
		 */
		private boolean ssl;
		private boolean circuitBreakerEnabled = true; // DEFAULT: true
		private CircuitBreakerConfig circuitBreakerConfig;
		private ReplicaPoolConfig replicaPoolConfig;
		private ShardingStrategy shardingStrategy; // OPTIONAL
		private String shardingTemplate; // OPTIONAL

		public Builder setDbName(Integer dbName) {
			this.dbName = dbName;
			return this;
		}

		public Builder setMaxActiveConn(Integer maxActiveConn) {
			this.maxActiveConn = maxActiveConn;
			return this;
		}

		public Builder setReadTimeoutMillis(Integer readTimeoutMillis) {
			this.readTimeoutMillis = readTimeoutMillis;
			return this;
		}

		public Builder setConnectionTimeoutMillis(Integer connectionTimeoutMillis) {
			this.connectionTimeoutMillis = connectionTimeoutMillis;
			return this;
		}

		public Builder setMaxWaitMillis(Integer maxWaitMillis) {
			this.maxWaitMillis = maxWaitMillis;
			return this;
		}

		public Builder setMaxIdleConn(Integer maxIdleConn) {
			this.maxIdleConn = maxIdleConn;
			return this;
		}

		public Builder setBlockingSocketTimeoutMillis(Integer blockingSocketTimeoutMillis) {
			this.blockingSocketTimeoutMillis = blockingSocketTimeoutMillis;
			return this;
		}

		public Builder setClientName(String clientName) {
			this.clientName = clientName;
			return this;
		}

		public Builder setCachePrivilege(CachePrivilege cachePrivilege) {
			this.cachePrivilege = cachePrivilege;
			return this;
		}

		public Builder setRedisPort(Integer redisPort) {
			this.redisPort = redisPort;
			return this;
		}

		public Builder setSsl(boolean ssl) {
			this.ssl = ssl;
			return this;
		}

		public Builder setCircuitBreakerConfig(CircuitBreakerConfig circuitBreakerConfig) {
			this.circuitBreakerConfig = circuitBreakerConfig;
			return this;
		}
		
		public Builder setReplicaPoolConfig(ReplicaPoolConfig replicaPoolConfig) {
			this.replicaPoolConfig = replicaPoolConfig;
			return this;
		}

		public Builder setCircuitBreakerEnabled(boolean isCircuitBreakerEnabled) {
			this.circuitBreakerEnabled = isCircuitBreakerEnabled;
			return this;
		}

		public Builder setShardingStrategy(ShardingStrategy shardingStrategy) {
			this.shardingStrategy = shardingStrategy;
			return this;
		}

		public Builder setShardingTemplate(String shardingTemplate) {
			this.shardingTemplate = shardingTemplate;
			return this;
		}

		/**
		 * Performs no checks: a missing port, timeout or pool size reaches the config as null.
		 */
		public RedisPoolConfig build() {
			return new RedisPoolConfig(this);
		}
	}

	public Integer getDbName() {
		return dbName;
	}

	public Integer getMaxActiveConn() {
		return maxActiveConn;
	}

	public Integer getReadTimeoutMillis() {
		return readTimeoutMillis;
	}

	public Integer getConnectionTimeoutMillis() {
		return connectionTimeoutMillis;
	}

	public Integer getMaxWaitMillis() {
		return maxWaitMillis;
	}

	public Integer getMaxIdleConn() {
		return maxIdleConn;
	}

	public Integer getBlockingSocketTimeoutMillis() {
		return blockingSocketTimeoutMillis;
	}

	public String getClientName() {
		return clientName;
	}

	public CachePrivilege getCachePrivilege() {
		return cachePrivilege;
	}

	/**
	 * Reads through portConfig, so after setPortConfig the replacement's port is returned.
	 */
	public Integer getRedisPort() {
		return portConfig.getRedisPort();
	}

	public boolean isSsl() {
		return portConfig.isSsl();
	}

	public PortConfig getPortConfig() {
		return portConfig;
	}

	public boolean isCircuitBreakerEnabled() {
		return circuitBreakerEnabled;
	}

	public CircuitBreakerConfig getCircuitBreakerConfig() {
		return circuitBreakerConfig;
	}

	public ReplicaPoolConfig getReplicaPoolConfig() {
		return replicaPoolConfig;
	}

	public ShardingStrategy getShardingStrategy() {
		return shardingStrategy;
	}

	public String getShardingTemplate() {
		return shardingTemplate;
	}

	/**
	 * Replaces the PortConfig after construction; getRedisPort, isSsl, equals and hashCode follow
	 * the replacement.
	 */
	protected void setPortConfig(PortConfig portConfig) {
		this.portConfig = portConfig;
	}

	@Override
	public String toString() {
		// Lists only non-null settings inside "RedisPoolConfig [...]". With only dbName 0 set, the
		// result is "RedisPoolConfig [dbName=0, isCircuitBreakerEnabled=true, ReplicaPoolConfig
		// [isReplicaEnabled=true, isCircuitBreakerEnabled=false, maxReplicaLagSeconds=-1]]". The
		// circuit-breaker config and the sharding fields are never printed.
		StringJoiner joiner = new StringJoiner(", ", "RedisPoolConfig [", "]");
		if (dbName != null) {
			joiner.add("dbName=" + dbName);
		}
		if (maxActiveConn != null) {
			joiner.add("maxActiveConn=" + maxActiveConn);
		}
		if (readTimeoutMillis != null) {
			joiner.add("readTimeout=" + readTimeoutMillis);
		}
		if (connectionTimeoutMillis != null) {
			joiner.add("connectionTimeoutMillis=" + connectionTimeoutMillis);
		}
		if (maxWaitMillis != null) {
			joiner.add("maxWaitMillis=" + maxWaitMillis);
		}
		if (maxIdleConn != null) {
			joiner.add("maxIdleConn=" + maxIdleConn);
		}
		if (blockingSocketTimeoutMillis != null) {
			joiner.add("blockingSocketTimeoutMillis=" + blockingSocketTimeoutMillis);
		}
		if (clientName != null) {
			joiner.add("clientName=" + clientName);
		}
		// Port and ssl are printed as a pair, and only when a port is set, so an ssl flag never
		// appears on its own.
		if (Objects.nonNull(portConfig) && Objects.nonNull(portConfig.getRedisPort())) {
			joiner.add("redisPort=" + portConfig.getRedisPort());
			joiner.add("ssl=" + portConfig.isSsl());
		}
		if (cachePrivilege != null) {
			joiner.add("cachePrivilege=" + cachePrivilege);
		}
		// Always printed, because the flag is a primitive that always holds a value.
		joiner.add("isCircuitBreakerEnabled=" + circuitBreakerEnabled);
		if (Objects.nonNull(replicaPoolConfig)) {
			joiner.add(replicaPoolConfig.toString());
		}
		return joiner.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Because this compares getClass, a RedisPoolConfig and a SentinelPoolConfig never compare
		// equal, even when every shared field matches.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		RedisPoolConfig that = (RedisPoolConfig) obj;
		// Equality covers the database, pool, timeout, client name, privilege and port/SSL fields;
		// the circuit-breaker, replica and sharding settings do not take part.
		return Objects.equals(dbName, that.dbName) && Objects.equals(maxActiveConn, that.maxActiveConn)
				&& Objects.equals(readTimeoutMillis, that.readTimeoutMillis)
				&& Objects.equals(connectionTimeoutMillis, that.connectionTimeoutMillis)
				&& Objects.equals(maxWaitMillis, that.maxWaitMillis) && Objects.equals(maxIdleConn, that.maxIdleConn)
				&& Objects.equals(blockingSocketTimeoutMillis, that.blockingSocketTimeoutMillis)
				&& Objects.equals(clientName, that.clientName) && Objects.equals(cachePrivilege, that.cachePrivilege)
				&& Objects.equals(portConfig, that.portConfig);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the ten fields that equals compares, so equal configs get equal hash
		// codes.
		return Objects.hash(dbName, maxActiveConn, readTimeoutMillis, connectionTimeoutMillis, maxWaitMillis,
				maxIdleConn, blockingSocketTimeoutMillis, clientName, cachePrivilege, portConfig);
	}
}
