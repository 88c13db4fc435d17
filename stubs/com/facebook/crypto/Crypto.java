// Stand-in for Conceal's Crypto (com.facebook.crypto.Crypto), which is served only with
// Android-native libraries. Real authenticated encryption with javax.crypto AES-GCM:
// layout = version (1) | cipher id (1) | IV (12) | ciphertext | tag (16); the entity name and the
// two header bytes are authenticated with the data. A wrong key or changed data gives
// IntegrityException.
package com.facebook.crypto;

import com.facebook.cipher.IntegrityException;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

    private static final byte VERSION = 1;

    private final KeyChain keyChain;
    private final CryptoConfig config;

    public Crypto(KeyChain keyChain, CryptoConfig config) {
        this.keyChain = keyChain;
        this.config = config;
    }

    /** AES-GCM is part of the platform, so this is true whenever a key chain is given. */
    public boolean isAvailable() {
        // The library reports whether its native crypto code has loaded. This stub asks the
        // platform for AES/GCM/NoPadding instead, and additionally needs a non-null key chain.
        try {
            Cipher.getInstance("AES/GCM/NoPadding");
            return keyChain != null;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private Cipher cipher(int mode, byte[] iv, Entity entity) throws KeyChainException, CryptoInitializationException {
        byte[] key = keyChain.getCipherKey();
        if (key == null || key.length != config.keyLength) {
            throw new KeyChainException("Key must be " + config.keyLength + " bytes");
        }
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(config.tagLength * 8, iv));
            c.updateAAD(new byte[]{VERSION, config.cipherId});
            c.updateAAD(entity.getBytes());
            return c;
        } catch (GeneralSecurityException e) {
            throw new CryptoInitializationException(e);
        }
    }

    public byte[] encrypt(byte[] plainText, Entity entity) throws KeyChainException, CryptoInitializationException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(plainText.length + 2 + config.ivLength + config.tagLength);
        OutputStream cipherOut = getCipherOutputStream(out, entity);
        cipherOut.write(plainText);
        cipherOut.close();
        return out.toByteArray();
    }

    public byte[] decrypt(byte[] cipherText, Entity entity) throws KeyChainException, CryptoInitializationException, IOException {
        int header = 2 + config.ivLength;
        if (cipherText == null || cipherText.length < header + config.tagLength) {
            throw new IntegrityException("Cipher text too short");
        }
        checkHeader(cipherText[0], cipherText[1]);
        byte[] iv = new byte[config.ivLength];
        System.arraycopy(cipherText, 2, iv, 0, iv.length);
        Cipher c = cipher(Cipher.DECRYPT_MODE, iv, entity);
        try {
            return c.doFinal(cipherText, header, cipherText.length - header);
        } catch (AEADBadTagException e) {
            throw new IntegrityException("Integrity check failed", e);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void checkHeader(byte version, byte cipherId) throws IOException {
        if (version != VERSION) {
            throw new IOException("Unexpected crypto version " + version);
        }
        if (cipherId != config.cipherId) {
            throw new IOException("Unexpected cipher id " + cipherId);
        }
    }

    /** Writes the header now; the tag is written when the returned stream is closed. */
    public OutputStream getCipherOutputStream(OutputStream cipherStream, Entity entity)
            throws IOException, CryptoInitializationException, KeyChainException {
        byte[] iv = keyChain.getNewIV();
        if (iv == null || iv.length != config.ivLength) {
            throw new KeyChainException("IV must be " + config.ivLength + " bytes");
        }
        Cipher c = cipher(Cipher.ENCRYPT_MODE, iv, entity);
        cipherStream.write(VERSION);
        cipherStream.write(config.cipherId);
        cipherStream.write(iv);
        return new CipherOutputStream(cipherStream, c);
    }

    /**
     * Reads the header now. The data is checked against the tag at the end of the stream; a failed
     * check surfaces as IntegrityException from read().
     */
    public InputStream getCipherInputStream(InputStream cipherStream, Entity entity)
            throws IOException, CryptoInitializationException, KeyChainException {
        int version = cipherStream.read();
        int cipherId = cipherStream.read();
        if (version < 0 || cipherId < 0) {
            throw new IntegrityException("Missing header");
        }
        checkHeader((byte) version, (byte) cipherId);
        byte[] iv = new byte[config.ivLength];
        int read = 0;
        while (read < iv.length) {
            int n = cipherStream.read(iv, read, iv.length - read);
            if (n < 0) {
                throw new IntegrityException("Missing IV");
            }
            read += n;
        }
        Cipher c = cipher(Cipher.DECRYPT_MODE, iv, entity);
        return new FilterInputStream(new CipherInputStream(cipherStream, c)) {
            @Override
            public int read() throws IOException {
                try {
                    return super.read();
                } catch (IOException e) {
                    throw asIntegrity(e);
                }
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                try {
                    return super.read(b, off, len);
                } catch (IOException e) {
                    throw asIntegrity(e);
                }
            }
        };
    }

    private static IOException asIntegrity(IOException e) {
        if (e instanceof IntegrityException) {
            return e;
        }
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof AEADBadTagException) {
                return new IntegrityException("Integrity check failed", e);
            }
        }
        return e;
    }
}
