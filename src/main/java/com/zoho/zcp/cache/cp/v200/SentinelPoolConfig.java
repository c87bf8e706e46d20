/*
 * Extends the Redis pool settings with Sentinel discovery: a master name, the set of Sentinel
 * addresses, and connect and read timeouts for the Sentinels. The nested Builder inherits every
 * RedisPoolConfig.Builder setter, and its build() requires masterName and sentinels before handing
 * itself to the parent constructor. equals, hashCode and toString each combine the parent's result
 * with the four Sentinel fields.
 */
package com.zoho.zcp.cache.cp.v200;

import com.zoho.jedis.v448.HostAndPort;

import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

public class SentinelPoolConfig extends RedisPoolConfig {

	private String masterName;
	private Set<HostAndPort> sentinels;
	private Integer sentinelConnectionTimeoutMillis;
	private Integer sentinelReadTimeoutMillis;

	/**
	 * Inherited setters return RedisPoolConfig.Builder, so in a single chain the Sentinel setters
	 * must come before them, or the chain needs a cast to reach them.
	 */
	public static class Builder extends RedisPoolConfig.Builder {
		private String masterName;
		private Set<HostAndPort> sentinels;
		private Integer sentinelConnectionTimeoutMillis;
		private Integer sentinelReadTimeoutMillis;

		public Builder setMasterName(String masterName) {
			this.masterName = masterName;
			return this;
		}

		/**
		 * Parses each string with HostAndPort.from into a new Set; a null argument throws
		 * NullPointerException here, not in build().
		 */
		public Builder setSentinels(Set<String> sentinels) {
			this.sentinels = sentinels.stream()
					.map(HostAndPort::from)
					.collect(Collectors.toSet());
			return this;
		}

		public Builder setSentinelConnectionTimeoutMillis(Integer sentinelConnectionTimeoutMillis) {
			this.sentinelConnectionTimeoutMillis = sentinelConnectionTimeoutMillis;
			return this;
		}

		public Builder setSentinelReadTimeoutMillis(Integer sentinelReadTimeoutMillis) {
			this.sentinelReadTimeoutMillis = sentinelReadTimeoutMillis;
			return this;
		}

		@Override
		public SentinelPoolConfig build() {
			// The only checks on these fields; an empty sentinel set still passes.
			Objects.requireNonNull(masterName, "masterName is required for SentinelPoolConfig");
			Objects.requireNonNull(sentinels, "sentinels are required for SentinelPoolConfig");
			return new SentinelPoolConfig(this);
		}
	}

	private SentinelPoolConfig(Builder builder) {
		super(builder);
		this.masterName = builder.masterName;
		this.sentinels = builder.sentinels;
		this.sentinelConnectionTimeoutMillis = builder.sentinelConnectionTimeoutMillis;
		this.sentinelReadTimeoutMillis = builder.sentinelReadTimeoutMillis;
	}

	public String getMasterName() {
		return masterName;
	}

	public Set<HostAndPort> getSentinels() {
		return sentinels;
	}

	public Integer getSentinelConnectionTimeoutMillis() {
		return sentinelConnectionTimeoutMillis;
	}

	public Integer getSentinelReadTimeoutMillis() {
		return sentinelReadTimeoutMillis;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Accepts any SentinelPoolConfig here, but super.equals then requires both objects to
		// share one runtime class.
		if (!(obj instanceof SentinelPoolConfig))
			return false;
		if (!super.equals(obj))
			return false;

		SentinelPoolConfig that = (SentinelPoolConfig) obj;
		return Objects.equals(masterName, that.masterName) &&
				Objects.equals(sentinels, that.sentinels) &&
				Objects.equals(sentinelConnectionTimeoutMillis, that.sentinelConnectionTimeoutMillis) &&
				Objects.equals(sentinelReadTimeoutMillis, that.sentinelReadTimeoutMillis);
	}

	@Override
	public int hashCode() {
		// Adds the parent hash as one element, in line with equals, which runs super.equals first.
		return Objects.hash(super.hashCode(), masterName, sentinels, sentinelConnectionTimeoutMillis,
				sentinelReadTimeoutMillis);
	}

	@Override
	public String toString() {
		StringJoiner joiner = new StringJoiner(", ", "SentinelPoolConfig [", "]");
		if (masterName != null) {
			joiner.add("masterName=" + masterName);
		}
		if (sentinels != null) {
			joiner.add("sentinels=" + sentinels);
		}
		if (sentinelReadTimeoutMillis != null) {
			joiner.add("sentinelReadTimeoutMillis=" + sentinelReadTimeoutMillis);
		}
		if (sentinelConnectionTimeoutMillis != null) {
			joiner.add("sentinelConnectionTimeoutMillis=" + sentinelConnectionTimeoutMillis);
		}
		// Puts the Sentinel part after the whole parent text, giving "RedisPoolConfig [...],
		// SentinelPoolConfig [masterName=m1, sentinels=[...]]", with the read timeout listed
		// before the connect timeout.
		return super.toString() + ", " + joiner;
	}
}
