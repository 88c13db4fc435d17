package crypto;

import com.facebook.android.crypto.keychain.SecureRandomFix;

import java.security.SecureRandom;

/** Secure random numbers for keys, salts and IVs. */
public final class SecureRandomProvider {

    private SecureRandomProvider() { }

    public static SecureRandom create() {
        return SecureRandomFix.createLocalSecureRandom();
    }
}
