/*
 * Pairs a Redis port with an SSL flag as a value object. Equality and hashing cover both fields,
 * so two configs with the same port and flag are interchangeable as map keys or set members.
 */
package com.zoho.zcp.cache.cp.v200;

import java.util.Objects;

public class PortConfig {
    private Integer port;
    private boolean ssl;

    public PortConfig(Integer port, boolean ssl){
        // The port is not checked and may be null; equals and hashCode both handle null.
        this.port = port;
        this.ssl = ssl;
    }

    /**
     * @return the redisPort
     */
    public Integer getRedisPort() {
        return port;
    }

    /**
     * @return the ssl
     */
    public boolean isSsl() {
        return ssl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An instanceof test rather than a class comparison, so a subclass instance with the same
        // port and flag also compares equal.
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
