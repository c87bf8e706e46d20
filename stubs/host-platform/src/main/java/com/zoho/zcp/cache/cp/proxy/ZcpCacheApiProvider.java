// Stand-in for the host platform's cache API, which is not rebuilt here (see README).
package com.zoho.zcp.cache.cp.proxy;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Stand-in for the host platform's cache settings API. It answers from the properties file that
 * the system property {@value #SETTINGS_PROPERTY} names, read afresh on every call:
 * <pre>
 * default.cip=127.0.0.1
 * category.&lt;category&gt;_&lt;shard&gt;=&lt;cip&gt;
 * cip.&lt;cip&gt;.nonTlsPort=7379
 * cip.&lt;cip&gt;.tlsPort=0
 * credential.&lt;SAS_READ_ONLY|SAS_READ_WRITE&gt;=&lt;username&gt;:&lt;password&gt;
 * template.&lt;category&gt;\:&lt;template&gt;=&lt;sharding type id&gt;:&lt;config&gt;
 * </pre>
 */
public class ZcpCacheApiProvider {

    public static final String SETTINGS_PROPERTY = "zcp.cache.settings";

    public static final int API_PROVIDER_VERSION = 2;

    private ZcpCacheApiProvider() {
    }

    private static Properties settings() {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(System.getProperty(SETTINGS_PROPERTY)))) {
            properties.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    private static Map<String, String> withPrefix(String prefix) {
        Map<String, String> values = new HashMap<>();
        settings().forEach((key, value) -> {
            if (key.toString().startsWith(prefix)) {
                values.put(key.toString().substring(prefix.length()), value.toString());
            }
        });
        return values;
    }

    /** category_shard to cip. */
    public static Supplier<Map<String, String>> getCipForCategoryShard() {
        return () -> withPrefix("category.");
    }

    /** A cip's "tlsPort" and "nonTlsPort", or null when the file names neither. */
    public static Function<String, Map<String, Integer>> getRedisConfig() {
        return cip -> {
            Map<String, Integer> ports = new HashMap<>();
            withPrefix("cip." + cip + ".").forEach((name, port) -> ports.put(name, Integer.valueOf(port.trim())));
            return ports.isEmpty() ? null : ports;
        };
    }

    /** A privilege's username and password. */
    public static Function<String, String[]> getRedisCredential() {
        return privilege -> settings().getProperty("credential." + privilege).split(":", 2);
    }

    public static Supplier<Map<String, String>> getAllShardTemplateConfigs() {
        return () -> withPrefix("template.");
    }

    public static Supplier<String> getDefaultCip() {
        return () -> settings().getProperty("default.cip");
    }
}
