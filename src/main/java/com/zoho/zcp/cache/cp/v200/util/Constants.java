/*
 * Groups shared constants: a timeout count, separator characters used by name builders such as
 * CacheUtil's circuit-breaker names, and two nested classes of string keys.
 */
package com.zoho.zcp.cache.cp.v200.util;

public class Constants {
  
  public static final int TIMEOUT_45_SECONDS = 45;
  public static final char HYPHEN = '-';
  public static final char UNDERSCORE = '_';
  
  /**
   * String keys and values plus one lag limit in seconds. They are compile-time constants,
   * reachable as Constants.RedisInfo fields without an instance.
   */
  public class RedisInfo {
    public static final String MASTER_LINK_STATUS = "master_link_status";
    public static final String MASTER_LAST_IO_SECONDS_AGO = "master_last_io_seconds_ago";
    public static final String MASTER_LINK_DOWN_SINCE_SECONDS = "master_link_down_since_seconds";
    public static final String MASTER = "master";
    public static final String ROLE = "role";
    public static final String REPLICATION = "replication";
    public static final String UP = "up";
    public static final int REDIS_ALLOWED_LAG_SECONDS = 210;
  }
  
  /**
   * MASTER here is a separate constant from RedisInfo.MASTER, although both hold "master".
   */
  public class RedisModule {  
  public static final String CHAIN = "chain";
  public static final String MASTER = "master";
  public static final String SLAVE = "slave";
  public static final String SECSLAVE = "secslave";
  public static final String PROPS = "props";
  public static final String FOS = "fos";
  public static final String SYNCTIME = "synctime";
  public static final String LAST_HEARTBEAT = "last_heartbeat";
  public static final String INTER_DC_REPL = "interdcrepl";
  public static final String PRIMARY_PEER = "primarypeer";
  public static final String SECONDARY_PEER = "secondarypeer";
  }
  
}
