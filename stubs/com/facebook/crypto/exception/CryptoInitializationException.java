// Stand-in for Conceal's CryptoInitializationException (com.facebook.crypto.exception).
package com.facebook.crypto.exception;

public class CryptoInitializationException extends Exception {
    public CryptoInitializationException(Throwable cause) {
        super(cause);
    }

    public CryptoInitializationException(String message) {
        super(message);
    }
}
