/*
 * Records where a Redis cluster lives: its category, shard number, cip and port settings, all
 * required at construction. There are no setters, so the values stay fixed, and toString quotes
 * the category and cip.
 */
package com.zoho.zcp.cache.cp.v100;

import java.util.Objects;

public class RedisClusterInfo {
    private String category;
    private Integer shard;
    private String cip;
    private PortConfig portConfig;

    public RedisClusterInfo(String category, Integer shard, String cip, PortConfig portConfig) {
        // The category is lowercased once here using the default locale, so a category passed as
        // "Main" is returned by getCategory as "main"; a null argument throws NullPointerException
        // before lowercasing.
        this.category = Objects.requireNonNull(category, "Category cannot be null").toLowerCase();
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
