// Stand-in for Conceal's KeyChain (com.facebook.crypto.keychain.KeyChain): where a Crypto gets its
// key and fresh IVs.
package com.facebook.crypto.keychain;

import com.facebook.crypto.exception.KeyChainException;

public interface KeyChain {
    byte[] getCipherKey() throws KeyChainException;

    byte[] getMacKey() throws KeyChainException;

    byte[] getNewIV() throws KeyChainException;

    void destroyKeys();
}
