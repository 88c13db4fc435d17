package crypto;

import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.keychain.KeyChain;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The vault's raw file key (the 32-byte key every media file is encrypted with) as a key chain
 * that Crypto objects can use. It is held in memory by EvneMexApp while the vault is open.
 */
public class VaultKey implements KeyChain {

    private final byte[] key;
    private final CryptoConfig config;
    private final SecureRandom random = SecureRandomProvider.create();

    public VaultKey(byte[] key, CryptoConfig config) {
        this.key = Arrays.copyOf(key, key.length);
        this.config = config;
    }

    @Override
    public byte[] getCipherKey() {
        return key;
    }

    @Override
    public byte[] getMacKey() {
        return key;
    }

    @Override
    public byte[] getNewIV() {
        byte[] iv = new byte[config.ivLength];
        random.nextBytes(iv);
        return iv;
    }

    @Override
    public void destroyKeys() {
        Arrays.fill(key, (byte) 0);
    }
}
