/*
 * Describes one Redis endpoint by category, shard, cip and port settings. All four values are
 * required, and they cannot be changed after construction.
 */
package com.zoho.zcp.cache.cp.v200;

import java.util.Objects;

public class RedisClusterInfo {
    private String category;
    private Integer shard;
    private String cip;
    private PortConfig portConfig;
    
    public RedisClusterInfo(String category, Integer shard, String cip, PortConfig portConfig) {
        // Category is lowercased, so "Cache" and "cache" are stored the same way. Lowercasing uses
        // the default locale, which affects some letters in a few locales.
        this.category = Objects.requireNonNull(category, "Category cannot be null").toLowerCase();
        // Each null argument fails fast with a NullPointerException carrying its own message, so
        // no partly built object escapes.
        this.shard = Objects.requireNonNull(shard, "Shard cannot be null");
        this.cip = Objects.requireNonNull(cip, "CIP cannot be null");
        this.portConfig = Objects.requireNonNull(portConfig, "PortConfig cannot be null");
    }
    
    public String getCategory() {
        return category;
    }
    
    public Integer getShard() {
        return shard;
    }
    
    public String getCip() {
        return cip;
    }
    
    public PortConfig getPortConfig() {
        return portConfig;
    }
    
    @Override
    public String toString() {
        return "RedisClusterInfo{" +
                "category='" + category + '\'' +
                ", shard=" + shard +
                ", cip='" + cip + '\'' +
                ", portConfig=" + portConfig +
                '}';
    }
}
