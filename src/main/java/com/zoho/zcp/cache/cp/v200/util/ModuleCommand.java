/*
 * Defines the two cluster-info module commands for Jedis to send; each constant encodes its
 * command name once into the raw bytes that getRaw returns.
 */
package com.zoho.zcp.cache.cp.v200.util;

import com.zoho.jedis.v448.commands.ProtocolCommand;
import com.zoho.jedis.v448.util.SafeEncoder;

/**
 * Commands of the servers' cluster-info module.
 */
public enum ModuleCommand implements ProtocolCommand {
  CLUSTERINFO_GETALL("CLUSTERINFO.GETALL"),
  CLUSTERINFO_GET("CLUSTERINFO.GET");

  private final byte[] raw;

  ModuleCommand(String command) {
    this.raw = SafeEncoder.encode(command);
  }

  @Override
  public byte[] getRaw() {
    return raw;
  }
}
