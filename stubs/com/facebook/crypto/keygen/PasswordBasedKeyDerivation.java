// Stand-in for Conceal's PasswordBasedKeyDerivation (com.facebook.crypto.keygen): PBKDF2 with
// HMAC-SHA256 from javax.crypto.
package com.facebook.crypto.keygen;

import com.facebook.crypto.exception.CryptoInitializationException;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PasswordBasedKeyDerivation {

    public static final int DEFAULT_ITERATIONS = 4096;
    public static final int DEFAULT_KEY_LENGTH = 32;

    private String password;
    private byte[] salt;
    private int iterations = DEFAULT_ITERATIONS;
    private int keyLengthInBytes = DEFAULT_KEY_LENGTH;

    public PasswordBasedKeyDerivation setPassword(String password) {
        this.password = password;
        return this;
    }

    public PasswordBasedKeyDerivation setSalt(byte[] salt) {
        this.salt = salt;
        return this;
    }

    public PasswordBasedKeyDerivation setIterations(int iterations) {
        this.iterations = iterations;
        return this;
    }

    public PasswordBasedKeyDerivation setKeyLengthInBytes(int keyLengthInBytes) {
        this.keyLengthInBytes = keyLengthInBytes;
        return this;
    }

    public byte[] generate() throws CryptoInitializationException {
        if (password == null || salt == null) {
            throw new CryptoInitializationException("Password and salt are required");
        }
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, keyLengthInBytes * 8);
            try {
                return factory.generateSecret(spec).getEncoded();
            } finally {
                spec.clearPassword();
            }
        } catch (GeneralSecurityException e) {
            throw new CryptoInitializationException(e);
        }
    }
}
