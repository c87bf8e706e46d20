/*
 * Access levels that credentials are keyed by and passed by name when fetched.
 */
package com.zoho.zcp.cache.cp.v200.auth;

public enum CachePrivilege {
    AGENT_READ_ONLY,
    AGENT_READ_WRITE,
    SAS_READ_ONLY,
    SAS_READ_WRITE;
}
