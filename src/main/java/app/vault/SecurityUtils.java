/*
 * Derives a 32-byte key from a password and builds random alphanumeric tokens, using a single
 * SecureRandom shared by all calls.
 */
package app.vault;

import com.facebook.crypto.exception.CryptoInitializationException;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import crypto.CryptoProvider;

public class SecurityUtils {
    private static SecureRandom random;

    static {
        SecurityUtils.random = new SecureRandom();
    }

    public static byte[] deriveKey(final String password) {
        byte[] bytes;
        try {
            // The salt is a fixed string, so the same password always yields the same key.
            bytes = "This is A Great Random Salt".getBytes("ASCII");
        }
        catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
        try {
            return CryptoProvider.get().createPasswordBasedKeyDerivation().setPassword(password)
                    .setSalt(bytes).setIterations(1).setKeyLengthInBytes(32).generate();
        }
        catch (CryptoInitializationException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns "RK" followed by segmentCount groups, each made of segmentPrefix and then
     * segmentLength random characters from 0-9 and A-Z; for example, prefix "-", count 2 and
     * length 3 give something like "RK-7QX-B02".
     */
    public static String generateToken(final String segmentPrefix, final int segmentCount, final int segmentLength) {
        // The capacity is only an initial size; the builder grows as needed.
        final StringBuilder sb = new StringBuilder(segmentLength);
        sb.append("RK");
        for (int i = 0; i < segmentCount; ++i) {
            sb.append(segmentPrefix);
            for (int j = 0; j < segmentLength; ++j) {
                sb.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(SecurityUtils.random.nextInt(36)));
            }
        }
        return sb.toString();
    }
}
