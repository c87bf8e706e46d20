/*
 * Pairs a Redis port with an SSL flag as a value object. equals and hashCode both use the port and
 * the flag, so two configs for the same port differ when only SSL differs, and two null ports
 * compare equal.
 */
package com.zoho.zcp.cache.cp.v100;

import java.util.Objects;

public class PortConfig {
    private Integer port;
    private boolean ssl;

    public PortConfig(Integer port, boolean ssl) {
        this.port = port;
        this.ssl = ssl;
    }

    public Integer getRedisPort() {
        return port;
    }

    public boolean isSsl() {
        return ssl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PortConfig)) return false;
        PortConfig that = (PortConfig) o;
        return ssl == that.ssl &&
                Objects.equals(port, that.port);
    }

    @Override
    public int hashCode() {
        return Objects.hash(port, ssl);
    }

    @Override
    public String toString() {
        return "PortConfig{" +
                "port=" + port +
                ", ssl=" + ssl +
                '}';
    }
}
