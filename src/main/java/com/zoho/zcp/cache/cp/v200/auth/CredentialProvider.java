package com.zoho.zcp.cache.cp.v200.auth;

import java.util.Map;

/**
 * May throw any Throwable, so callers must catch more than Exception.
 */
@FunctionalInterface
public interface CredentialProvider {
    
    /**
     * Supplies credentials keyed by the privilege each credential grants.
     *
     * @return Map<CachePrivilege, Credential>
     */
    Map< CachePrivilege, Credential > getCredentials() throws Throwable;

}
