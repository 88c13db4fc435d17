package crypto;

import com.facebook.android.crypto.keychain.AndroidConceal;

/** The one Conceal instance: makes the Crypto objects for a key chain. */
public final class CryptoProvider {

    private CryptoProvider() { }

    public static AndroidConceal get() {
        return AndroidConceal.get();
    }
}
