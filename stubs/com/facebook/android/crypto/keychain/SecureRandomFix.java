// Stand-in for Conceal's SecureRandomFix (com.facebook.android.crypto.keychain): the platform's
// SecureRandom, which needs no fix on the Android versions this app runs on.
package com.facebook.android.crypto.keychain;

import java.security.SecureRandom;

public final class SecureRandomFix {

    private SecureRandomFix() { }

    public static SecureRandom createLocalSecureRandom() {
        return new SecureRandom();
    }
}
