package crypto;

import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.keychain.KeyChain;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Derives a key from a password (PIN, password, pattern or recovery key) and a salt with PBKDF2,
 * and serves it as a key chain, so a Crypto made with it wraps and unwraps the vault's file key.
 * Set the password (and the salt to re-derive a stored key), then call build(); without a salt,
 * build() makes a random one, which callers read with getSalt() and store.
 */
public class CryptoKeyBuilder implements KeyChain {

    public static final int SALT_LENGTH = 16;
    public static final int ITERATIONS = 4096;

    private final CryptoConfig config;
    private final SecureRandom random = SecureRandomProvider.create();
    private String password;
    private byte[] salt;
    private byte[] cipherKey;

    public CryptoKeyBuilder(CryptoConfig config) {
        this.config = config;
    }

    public CryptoKeyBuilder setPassword(String password) {
        this.password = password;
        return this;
    }

    public CryptoKeyBuilder setSalt(byte[] salt) {
        this.salt = salt;
        return this;
    }

    /**
     * Derives the key from the password and the salt (a new random salt when none was set).
     *
     * @return the derived key.
     */
    public byte[] build() {
        if (password == null) {
            throw new IllegalStateException("No password set");
        }
        if (salt == null) {
            salt = new byte[SALT_LENGTH];
            random.nextBytes(salt);
        }
        try {
            cipherKey = CryptoProvider.get().createPasswordBasedKeyDerivation()
                    .setPassword(password)
                    .setSalt(salt)
                    .setIterations(ITERATIONS)
                    .setKeyLengthInBytes(config.keyLength)
                    .generate();
        } catch (CryptoInitializationException e) {
            throw new IllegalStateException("Key derivation failed", e);
        }
        return cipherKey;
    }

    public byte[] getSalt() {
        return salt;
    }

    /** The derived key, or null before build(). */
    @Override
    public byte[] getCipherKey() {
        return cipherKey;
    }

    @Override
    public byte[] getMacKey() {
        return cipherKey;
    }

    @Override
    public byte[] getNewIV() {
        byte[] iv = new byte[config.ivLength];
        random.nextBytes(iv);
        return iv;
    }

    @Override
    public void destroyKeys() {
        if (cipherKey != null) {
            Arrays.fill(cipherKey, (byte) 0);
        }
    }
}
