/*
 * Shared helpers for cache clients: default pool settings, a lazily built TLSv1.2 socket factory
 * and parameters, circuit-breaker name building, a trust manager that defers to the platform's
 * default trust store, and parsing of a colon-separated cluster list into RedisClusterInfo
 * objects. Each SSL getter builds its value once under the class lock and returns that same
 * instance afterwards.
 */
package com.zoho.zcp.cache.cp.v200.util;

import com.zoho.zcp.cache.cp.v200.PortConfig;
import com.zoho.zcp.cache.cp.v200.RedisClusterInfo;
import com.zoho.zcp.cache.cp.v200.RedisPoolConfig;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CacheUtil {
  public static final int DEFAULT_DB_NAME = 1;
  public static final int DEFAULT_MAX_ACTIVE_CONN = 8;
  public static final int DEFAULT_READ_TIMEOUT = 500;
  public static final int DEFAULT_CONNECTION_TIMEOUT = 500;
  public static final int DEFAULT_MAX_WAIT_MILLIS = 500;
  public static final int DEFAULT_MAX_IDLE_CONN = 8;
  public static final int DEFAULT_BLOCKING_SOCKET_TIMEOUT = 0;
  public static final int DEFAULT_NON_TLS_PORT = 6379;
  
  /**
   * Built once and shared by every caller that falls back to defaults: db 1, 8 active and 8 idle
   * connections, 500 ms read, connect and wait timeouts, and port 6379 without SSL.
   */
  public static final RedisPoolConfig DEFAULT_POOL_CONFIG =
      new RedisPoolConfig.Builder().setDbName(DEFAULT_DB_NAME)
          .setMaxActiveConn(DEFAULT_MAX_ACTIVE_CONN).setReadTimeoutMillis(DEFAULT_READ_TIMEOUT)
          .setConnectionTimeoutMillis(DEFAULT_CONNECTION_TIMEOUT)
          .setMaxWaitMillis(DEFAULT_MAX_WAIT_MILLIS).setMaxIdleConn(DEFAULT_MAX_IDLE_CONN)
          .setRedisPort(DEFAULT_NON_TLS_PORT).setSsl(false)
          .build();

  public static final int DEFAULT_SENTINEL_READ_TIMEOUT = 2000;
  public static final int DEFAULT_SENTINEL_CONNECTION_TIMEOUT = 2000;

  public static SSLSocketFactory sslSocketFactory = null;

  public static SSLParameters sslParameters = null;

  public static final String TLS_V_1_2 = "TLSv1.2";

  /**
   * Field positions within one comma-separated cluster entry.
   */
  private static final int CATEGORY = 0;
  private static final int CLUSTER_IP = 1;
  private static final int SHARD = 2;
  private static final int NONTLS_PORT = 3;
  private static final int TLS_PORT = 4;

  // Method to get SSL socket factory
  public static SSLSocketFactory getSSLSocketFactory() {

    if (Objects.isNull(sslSocketFactory)) {

      synchronized (CacheUtil.class) {

        // Checked again inside the lock so that concurrent first callers create the factory only
        // once.
        if (Objects.isNull(sslSocketFactory)) {

          try {
            SSLContext ctx = SSLContext.getInstance(TLS_V_1_2);

            // null trust managers: use the platform's default certificate validation
            ctx.init(null, null, new SecureRandom());

            sslSocketFactory = ctx.getSocketFactory();
          } catch (Exception e) {
            // Failures surface as an unchecked RuntimeException, and the field stays null, so the
            // next call tries again.
            throw new RuntimeException(e);
          }
        }
      }
    }

    return sslSocketFactory;
  }

  // Method to get SSL parameters
  public static SSLParameters getSSLParameters() {
    if (Objects.isNull(sslParameters)) {
      synchronized (CacheUtil.class) {
        if (Objects.isNull(sslParameters)) {
          SSLParameters sslParams = new SSLParameters();
          // Sockets using these parameters negotiate only TLSv1.2.
          sslParams.setProtocols(new String[] {TLS_V_1_2});
          sslParameters = sslParams;
        }
      }
    }

    return sslParameters;
  }

  /**
   * Returns defaultVal only when actualVal is null, and defaultVal may itself be null.
   */
  public static <T> T getDefaultIfNull(T actualVal, T defaultVal) {
    if (Objects.nonNull(actualVal)) {
      return actualVal;
    }
    return defaultVal;
  }

  public static String getCircuitBreakerName(
      String service, String poolName, String cip) {
    return getCircuitBreakerName(service, poolName, cip, null);
  }

  /**
   * Joins the parts with hyphens, skipping poolName when it equals cip and skipping replicaHost
   * when it is null or empty. For example, ("svc", "pool", "c1", "r1") gives "svc-pool-c1-r1", and
   * ("svc", "c1", "c1") gives "svc-c1".
   */
  public static String getCircuitBreakerName(
      String service, String poolName, String cip, String replicaHost) {

    StringBuilder sb = new StringBuilder(service);
    if (!poolName.equals(cip)) {
      sb.append(Constants.HYPHEN).append(poolName);
    }
    sb.append(Constants.HYPHEN).append(cip);
    if (Objects.nonNull(replicaHost) && !replicaHost.isEmpty()) {
      sb.append(Constants.HYPHEN).append(replicaHost);
    }

    return sb.toString();
  }

  /**
   * Each check is passed to the platform's default X509 trust manager, so chains that the default
   * trust store rejects still fail with CertificateException. getAcceptedIssuers returns an empty
   * array when that manager cannot be obtained.
   */
  public static TrustManager[] trustAllCerts =
      new TrustManager[] {new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String authType)
            throws CertificateException {
          platformTrustManager().checkClientTrusted(x509Certificates, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String authType)
            throws CertificateException {
          platformTrustManager().checkServerTrusted(x509Certificates, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
          try {
            return platformTrustManager().getAcceptedIssuers();
          } catch (CertificateException e) {
            return new X509Certificate[0];
          }
        }
      }};

  /**
   * Builds a new factory on every call from the default trust store (null KeyStore) and returns
   * its first X509TrustManager. Security errors are rethrown as CertificateException, the checked
   * type the callers' interface allows.
   */
  private static X509TrustManager platformTrustManager() throws CertificateException {
    try {
      TrustManagerFactory tmf =
          TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init((KeyStore) null);
      for (TrustManager tm : tmf.getTrustManagers()) {
        if (tm instanceof X509TrustManager) {
          return (X509TrustManager) tm;
        }
      }
    } catch (GeneralSecurityException e) {
      throw new CertificateException(e);
    }
    throw new CertificateException("No X509TrustManager available");
  }


  public static List<RedisClusterInfo> parseClusterConfig(String details) throws Exception {

    String[] clusterDetails = details.split(":");

    // split drops trailing empty strings, so only an input made of colons alone, such as "::",
    // yields zero parts. An empty string yields one empty entry, which fails the five-field check
    // below.
    if (clusterDetails.length == 0) {
      throw new Exception("No cluster information provided.");
    }

    List<RedisClusterInfo> redisClusterInfos = new ArrayList<>();

    for (String clusterInfo : clusterDetails) {
      
      // The entry format is category,clusterIp,shard,nonTlsPort,tlsPort, and any fields after the
      // fifth are ignored.
      String[] clusterInfoArr = clusterInfo.split(",");

      if (clusterInfoArr.length < 5) {
        throw new Exception("Failed to parse cluster information : " + clusterInfo);
      }

      // A positive TLS port selects TLS on that port, and zero or negative falls back to the
      // non-TLS port. For example, "c,h,1,6379,0" uses 6379 without TLS, and "c,h,1,6379,6380"
      // uses 6380 with TLS.
      boolean isTlsEnabled = Integer.parseInt(clusterInfoArr[TLS_PORT]) > 0;
      PortConfig portConfig =
          new PortConfig(
              isTlsEnabled
                  ? Integer.parseInt(clusterInfoArr[TLS_PORT])
                  : Integer.parseInt(clusterInfoArr[NONTLS_PORT]),
              isTlsEnabled);

      RedisClusterInfo redisClusterInfo = new RedisClusterInfo(clusterInfoArr[CATEGORY],
          Integer.parseInt(clusterInfoArr[SHARD]), clusterInfoArr[CLUSTER_IP], portConfig);

      redisClusterInfos.add(redisClusterInfo);
    }

    return redisClusterInfos;
  }
}
