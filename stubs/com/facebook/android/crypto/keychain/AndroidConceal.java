// Stand-in for Conceal's entry point AndroidConceal (com.facebook.android.crypto.keychain), which
// is served only with Android-native libraries: makes Crypto objects and password key derivations
// of this javax.crypto replacement.
package com.facebook.android.crypto.keychain;

import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.keychain.KeyChain;
import com.facebook.crypto.keygen.PasswordBasedKeyDerivation;

public final class AndroidConceal {

    private static final AndroidConceal INSTANCE = new AndroidConceal();

    private AndroidConceal() { }

    public static AndroidConceal get() {
        return INSTANCE;
    }

    /** A Crypto with 256-bit keys. */
    public Crypto createDefaultCrypto(KeyChain keyChain) {
        return new Crypto(keyChain, CryptoConfig.KEY_256);
    }

    public PasswordBasedKeyDerivation createPasswordBasedKeyDerivation() {
        return new PasswordBasedKeyDerivation();
    }
}
