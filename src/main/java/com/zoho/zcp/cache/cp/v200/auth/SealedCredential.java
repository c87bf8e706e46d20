/*
 * Keeps a username and password encrypted in memory as sealed objects under a random 256-bit AES
 * key made for each instance. The getters decrypt on every call.
 */
package com.zoho.zcp.cache.cp.v200.auth;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;

public class SealedCredential {

    private static final String ALGORITHM = "AES";
    private SecretKey secretKey;
    private SealedObject username;
    private SealedObject password;

    /**
     * The key must exist before the setters run, because each setter seals with it. A null
     * credential fails with NullPointerException.
     */
    public SealedCredential(Credential credential) throws Exception {
        KeyGenerator keyGen = KeyGenerator.getInstance(ALGORITHM);
        keyGen.init(256);
        secretKey = keyGen.generateKey();

        setUsername(credential.getUsername());
        setPassword(credential.getPassword());
    }

    public String getUsername() throws Exception {
        return (String) username.getObject(getDecryptCipher());
    }

    public String getPassword() throws Exception {
        return (String) password.getObject(getDecryptCipher());
    }

    /**
     * Replacing a value seals it again with the same instance key, so the matching getter can
     * still open it.
     */
    public void setUsername(String username) throws Exception {
        this.username = new SealedObject(username, getEncryptCipher());
    }

    public void setPassword(String password) throws Exception {
        this.password = new SealedObject(password, getEncryptCipher());
    }

    /**
     * A fresh Cipher is created and initialised on each call, so no cipher state is kept between
     * operations.
     */
    private Cipher getEncryptCipher() throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        return cipher;
    }

    private Cipher getDecryptCipher() throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        return cipher;
    }

}
