/*
 * Holds replica settings for a pool (whether replicas are used, whether their circuit breaker is
 * on, and a maximum replica lag in seconds), built through the nested Builder, whose defaults are
 * true, false and -1.
 */
package com.zoho.zcp.cache.cp.v200;

import com.zoho.zcp.cb.v200.Assert;

public class ReplicaPoolConfig {
	
	private boolean replicaEnabled;
	private boolean circuitBreakerEnabled;
	private int maxReplicaLagSeconds;
	
	/**
	 * Private, so instances come only from Builder.build().
	 */
	private ReplicaPoolConfig(Builder builder) {
		super();
		this.replicaEnabled = builder.replicaEnabled;
		this.circuitBreakerEnabled = builder.circuitBreakerEnabled;
		this.maxReplicaLagSeconds = builder.maxReplicaLagSeconds;
	}

	public static class Builder{
		
		private boolean replicaEnabled = true;
		private boolean circuitBreakerEnabled = false;
		private int maxReplicaLagSeconds = -1; 

		public Builder setReplicaEnabled(boolean isReplicaEnabled) {
			this.replicaEnabled = isReplicaEnabled;
			return this;
		}
		
		/**
		 * Checks the value through Assert.isTrue before storing it: -1, 300 and 3600 pass, while 0
		 * and 299 fail, and a failed check leaves the earlier value in place.
		 */
		public Builder setMaxReplicaLagSeconds(int maxReplicaLagSeconds) {
			Assert.isTrue(maxReplicaLagSeconds == -1 || maxReplicaLagSeconds >= 300,
					"maxReplicaLagSeconds must be -1 or >= 300 seconds");
			this.maxReplicaLagSeconds = maxReplicaLagSeconds;
			return this;
		}
		
		public Builder setCircuitBreakerEnabled(boolean isCircuitBreakerEnabled) {
			this.circuitBreakerEnabled = isCircuitBreakerEnabled;
			return this;
		}
		
		public ReplicaPoolConfig build() {
			return new ReplicaPoolConfig(this);
		}
		
	}

	public boolean isReplicaEnabled() {
		return replicaEnabled;
	}

	public boolean isCircuitBreakerEnabled() {
		return circuitBreakerEnabled;
	}

	public int getMaxReplicaLagSeconds() {
		return maxReplicaLagSeconds;
	}
	
	@Override
	public String toString() {
		return "ReplicaPoolConfig [isReplicaEnabled=" + replicaEnabled
				+ ", isCircuitBreakerEnabled=" + circuitBreakerEnabled
				+ ", maxReplicaLagSeconds=" + maxReplicaLagSeconds + "]";
	}
	
	
}
