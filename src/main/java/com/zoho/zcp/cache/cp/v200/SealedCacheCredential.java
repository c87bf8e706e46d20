/*
 * Keeps one pool context's read-only and read-write cache credentials in sealed form and refreshes
 * them from a CredentialProvider. Callers may seed credentials through the setters, register a
 * provider, then call refreshCacheCredentials. That call fetches a new map at most once per
 * 12-hour window, stores the entries that changed and asks the context to rebuild its Jedis pools.
 * getCredential returns the sealed credential that matches a privilege. The credential fields are
 * volatile so that readers see a swapped credential without the lock, which in this class guards
 * only refreshes.
 */
package com.zoho.zcp.cache.cp.v200;

import com.zoho.zcp.cache.cp.v200.auth.CachePrivilege;
import com.zoho.zcp.cache.cp.v200.auth.Credential;
import com.zoho.zcp.cache.cp.v200.auth.CredentialProvider;
import com.zoho.zcp.cache.cp.v200.auth.SealedCredential;
import com.zoho.zcp.cache.cp.v200.exception.InvalidCredentialException;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

class SealedCacheCredential {

	private static final Logger LOGGER = Logger.getLogger(SealedCacheCredential.class.getName());

	private ConnectionPoolContext connectionPoolContext;
	private CredentialProvider credentialProvider;

	private volatile SealedCredential roCredential;
	private volatile SealedCredential rwCredential;
	/**
	 * Stays -1 until a setter runs or a refresh succeeds, so the first refresh call always passes
	 * the 12-hour check.
	 */
	private Long initializedTime = -1L;
	/**
	 * Taken only with tryLock, so a refresh that overlaps a running one returns false at once
	 * instead of waiting.
	 */
	private ReentrantLock lock = new ReentrantLock();

	SealedCacheCredential(ConnectionPoolContext connectionPoolContext) {
		Objects.requireNonNull(connectionPoolContext, "connectionPoolContext object cannot be null");
		this.connectionPoolContext = connectionPoolContext;
	}

	public SealedCredential getReadOnlyCredential() {
		return this.roCredential;
	}

	public SealedCredential getReadWriteCredential() {
		return this.rwCredential;
	}

	/**
	 * Each setter restarts the 12-hour window; a null credential throws NullPointerException
	 * before any field changes.
	 */
	public void setReadOnlyCredential(Credential readOnlyCredential) throws Exception {
		Objects.requireNonNull(readOnlyCredential, "readOnlyCredential object cannot be null");
		this.roCredential = new SealedCredential(readOnlyCredential);
		this.initializedTime = System.currentTimeMillis();
	}

	public void setReadWriteCredential(Credential readWriteCredential) throws Exception {
		Objects.requireNonNull(readWriteCredential, "readWriteCredential object cannot be null");
		this.rwCredential = new SealedCredential(readWriteCredential);
		this.initializedTime = System.currentTimeMillis();
	}

	public void setCredentialProvider(CredentialProvider credentialProvider) {
		Objects.requireNonNull(credentialProvider, "credentialProvider object cannot be null");
		this.credentialProvider = credentialProvider;
	}

	/**
	 * Returns true only when a non-empty map was fetched and processed without error. With
	 * initializedTime at 1,000 ms and the clock at 43,200,999 ms, 1,000 <= 999 fails and the call
	 * returns false; at 43,201,000 ms it proceeds.
	 */
	protected boolean refreshCacheCredentials() {
		if (!(Objects.nonNull(credentialProvider)
				&& (initializedTime <= (System.currentTimeMillis() - TimeUnit.HOURS.toMillis(12)))))
			return false;

		if (!lock.tryLock()) {
			return false;
		}
		LOGGER.log(Level.INFO, "Refresh cache credentials invoked for service: {0}",
				new Object[] { connectionPoolContext.getService() });
		try {
			// Runs the fetch on CompletableFuture's default async executor and waits at most 5
			// seconds; a timeout reaches the Throwable handler and returns false, while the
			// provider call keeps running.
			Map<CachePrivilege, Credential> cachePrivilegeVsCredential = CompletableFuture
					.supplyAsync(() -> {
						try {
							return credentialProvider.getCredentials();
						} catch (Throwable e) {
							// Wrapping lets checked exceptions leave the lambda; get() reports
							// them wrapped again, so they land in the generic handler and not in
							// the InvalidCredentialException one.
							throw new CompletionException(e);
						}
					}).get(5, TimeUnit.SECONDS);

			// A null or empty map leaves initializedTime as it was, so the next call tries again
			// rather than waiting another 12 hours.
			if (Objects.nonNull(cachePrivilegeVsCredential) && !cachePrivilegeVsCredential.isEmpty()) {
				checkAndSetCredentials(cachePrivilegeVsCredential);
				initializedTime = System.currentTimeMillis();
				return true;
			}
		} catch (InvalidCredentialException e) {
			LOGGER.log(Level.SEVERE, "Credential validation failed for service: {0}, cause: {1}",
					new Object[] { connectionPoolContext.getService(), e });
			return false;
		} catch (Throwable e) {
			LOGGER.log(Level.SEVERE, "Unable to pull the cache credentials for the service: {0}, cause: {1}",
					new Object[] { connectionPoolContext.getService(), e });
			return false;
		} finally {
			// Runs on every path, including the returns inside the catch blocks.
			lock.unlock();
		}
		return false;
	}

	/**
	 * Skips entries with a null privilege, credential, username or password, and acts only on
	 * AGENT_READ_ONLY and AGENT_READ_WRITE. A first credential is stored without validation. A
	 * changed one must pass validatePassword, otherwise InvalidCredentialException ends the loop,
	 * after the pools are rebuilt for any credential that an earlier entry changed.
	 */
	private void checkAndSetCredentials(Map<CachePrivilege, Credential> cachePrivilegeVsCredential) throws Exception {
		boolean isCredentialRotated = false;
		for (Map.Entry<CachePrivilege, Credential> entry : cachePrivilegeVsCredential.entrySet()) {
			try {
				CachePrivilege privilege = entry.getKey();
				Credential credential = entry.getValue();
				if (Objects.nonNull(privilege)) {
					if (Objects.nonNull(credential) && Objects.nonNull(credential.getUsername())
							&& Objects.nonNull(credential.getPassword())) {

						if (privilege == CachePrivilege.AGENT_READ_ONLY) {
							// Counts as a rotation when nothing is stored yet, or when either the
							// username or the password differs from the sealed one.
							if (Objects.isNull(roCredential) || !roCredential.getUsername().equals(credential.getUsername()) || !roCredential.getPassword().equals(credential.getPassword())) {
								if (Objects.nonNull(roCredential)) {
									if (!connectionPoolContext.validatePassword(credential)) {
										throw new InvalidCredentialException(
												"Invalid or mismatched credentials for AGENT_READ_ONLY privilege.");
									}
								}
								setReadOnlyCredential(credential);
								isCredentialRotated = true;
							}
						} else if (privilege == CachePrivilege.AGENT_READ_WRITE) {
							if (Objects.isNull(rwCredential) || !rwCredential.getUsername().equals(credential.getUsername()) || !rwCredential.getPassword().equals(credential.getPassword())) {
								if (Objects.nonNull(rwCredential)) {
									if (!connectionPoolContext.validatePassword(credential)) {
										throw new InvalidCredentialException(
												"Invalid or mismatched credentials for AGENT_READ_WRITE privilege.");
									}
								}
								setReadWriteCredential(credential);
								isCredentialRotated = true;
							}
						}
					}
				}
			} catch (Throwable e) {
				// A credential already taken in this refresh still reaches the pools.
				if (isCredentialRotated) {
					connectionPoolContext.reinitJedisPool();
				}
				throw e;
			}
		}
		// Pools are rebuilt once per refresh, however many credentials changed, and not at all
		// when every entry matched.
		if (isCredentialRotated) {
			connectionPoolContext.reinitJedisPool();
			LOGGER.log(Level.INFO, "Cache credentials refreshed for the service : {0}", new Object[] { connectionPoolContext.getService() });
		}
	}

	/**
	 * AGENT and SAS privileges of the same level share one credential; any other privilege, or
	 * null, yields null.
	 */
	SealedCredential getCredential(CachePrivilege cachePrivilege) {
		if (cachePrivilege == CachePrivilege.AGENT_READ_ONLY || cachePrivilege == CachePrivilege.SAS_READ_ONLY) {
			return this.roCredential;
		} else if (cachePrivilege == CachePrivilege.AGENT_READ_WRITE || cachePrivilege == CachePrivilege.SAS_READ_WRITE) {
			return this.rwCredential;
		}
		return null;
	}
}
