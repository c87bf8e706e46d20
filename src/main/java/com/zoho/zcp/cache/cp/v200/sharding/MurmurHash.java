package com.zoho.zcp.cache.cp.v200.sharding;

import com.zoho.jedis.v448.util.Hashing;

/**
 * 64-bit Murmur hash of a key, as Jedis computes it.
 */
class MurmurHash {

  static long hash(String key) {
    return Hashing.MURMUR_HASH.hash(key);
  }
}
