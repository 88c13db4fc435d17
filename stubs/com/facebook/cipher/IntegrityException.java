// Stand-in for Conceal's IntegrityException (com.facebook.cipher), which is served only with
// Android-native libraries: the data failed its authentication check (wrong key or tampered data).
package com.facebook.cipher;

import java.io.IOException;

public class IntegrityException extends IOException {
    public IntegrityException(String message) {
        super(message);
    }

    public IntegrityException(String message, Throwable cause) {
        super(message, cause);
    }
}
