package com.zoho.zcp.cache.cp.v200.auth;

/**
 * A Redis ACL user name and its password, as given by the caller or a CredentialProvider.
 */
public class Credential {

    private final String username;
    private final String password;

    public Credential(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }
}
