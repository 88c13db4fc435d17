// Stand-in for Conceal's CryptoConfig (com.facebook.crypto.CryptoConfig): the key, IV and tag sizes
// of the authenticated encryption (AES-GCM).
package com.facebook.crypto;

public enum CryptoConfig {
    KEY_128((byte) 1, 16),
    KEY_256((byte) 2, 32);

    public final byte cipherId;
    public final int keyLength;
    public final int ivLength = 12;
    public final int tagLength = 16;

    CryptoConfig(byte cipherId, int keyLength) {
        this.cipherId = cipherId;
        this.keyLength = keyLength;
    }
}
