/*
 * Holds a read-only credential, a read-write credential and a credential provider, put together
 * through the nested Builder. The instance offers only getters, so its values are fixed once
 * build() is called.
 */
package com.zoho.zcp.cache.cp.v200.auth;

import java.util.Objects;

public class CacheCredential {

    private Credential readOnlyCredential;
    private Credential readWriteCredential;
    private CredentialProvider credentialProvider;

    /**
     * Copies the builder's current values, so later calls on the same builder do not change an
     * instance that was already built.
     */
    private CacheCredential(Builder builder) {
        this.readOnlyCredential = builder.readOnlyCredential;
        this.readWriteCredential = builder.readWriteCredential;
        this.credentialProvider = builder.credentialProvider;
    }

    public Credential getReadOnlyCredential() {
        return this.readOnlyCredential;
    }

    public Credential getReadWriteCredential() {
        return this.readWriteCredential;
    }

    public CredentialProvider getCredentialProvider() {
        return this.credentialProvider;
    }

    public static class Builder {

        private Credential readOnlyCredential;
        private Credential readWriteCredential;
        private CredentialProvider credentialProvider;

        /**
         * Each setter rejects null at once with NullPointerException and returns the builder for
         * chaining. A setter that is never called leaves its field null.
         */
        public Builder setReadOnlyCredential(Credential readOnlyCredential) {
            Objects.requireNonNull(readOnlyCredential, "readOnlyCredential object cannot be null");
            this.readOnlyCredential = readOnlyCredential;
            return this;
        }

        public Builder setReadWriteCredential(Credential readWriteCredential) {
            Objects.requireNonNull(readWriteCredential, "readWriteCredential object cannot be null");
            this.readWriteCredential = readWriteCredential;
            return this;
        }

        public Builder setCredentialProvider(CredentialProvider credentialProvider) {
            Objects.requireNonNull(credentialProvider, "credentialProvider object cannot be null");
            this.credentialProvider = credentialProvider;
            return this;
        }

        /**
         * Nothing is checked here, so any of the three values may be null in the result. One
         * builder can build several instances.
         */
        public CacheCredential build() {
            return new CacheCredential(this);
        }

    }

}
