/*
 * create and open mirror each other over the preferences file that prefs returns. create derives a
 * key from the secret, uses it to wrap a random 32-byte file key, stores the salt, the wrapped
 * key, a SHA-256 of the file key and the lock type, and leaves the app unlocked. open derives the
 * key again from the stored salt and unwraps. encryptPhoto and decryptPhoto use the file key
 * directly, under their own entity.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.evnemex.EvneMexApp;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;

import java.security.SecureRandom;

import app.vault.AppUtils;
import crypto.CryptoKeyBuilder;
import crypto.CryptoProvider;
import crypto.VaultKey;
import lock.LockType;

/**
 * Test helpers: a vault made as IntroActivity.saveVault makes it (the file key wrapped by the
 * secret), opened as AuthActivity opens it, and an "earlier photo" encrypted with the file key.
 */
final class TestVault {
    /**
     * The entity takes part in the integrity check, so a value encrypted under one entity only
     * decrypts under that same entity.
     */
    static final Entity FILE_KEY_ENTITY = Entity.create("files_enc_key_256");
    static final Entity PHOTO_ENTITY = Entity.create("earlier_photo");

    private TestVault() {
    }

    static SharedPreferences prefs() {
        return EvneMexApp.Companion.requireInstance().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
    }

    /** Creates the vault for secret with the given lock type and leaves it unlocked; returns the file key. */
    static byte[] create(String secret, LockType lockType) throws Exception {
        CryptoKeyBuilder builder = new CryptoKeyBuilder(CryptoConfig.KEY_256);
        builder.setPassword(secret);
        // No salt is set before build, so a salt is made here; getSalt reads it back to store it,
        // and open must set that salt before building to derive the same key.
        builder.build();
        // 32 bytes, the size of a KEY_256 key.
        byte[] fileKey = new byte[32];
        new SecureRandom().nextBytes(fileKey);
        Crypto crypto = CryptoProvider.get().createDefaultCrypto(builder);
        // commit writes synchronously, so the values are stored before any activity under test
        // reads them.
        prefs().edit()
                .putString("pbkdf2_salt", Base64.encodeToString(builder.getSalt(), Base64.NO_WRAP))
                .putString("symmetric_encrypted_files_encryption_key",
                        Base64.encodeToString(crypto.encrypt(fileKey, FILE_KEY_ENTITY), Base64.NO_WRAP))
                .putString("hashed_files_encryption_key",
                        Base64.encodeToString(AppUtils.INSTANCE.sha256(fileKey), Base64.NO_WRAP))
                .putInt("lock_type", lockType.getPreferenceValue())
                .commit();
        // Installs the file key in the app as a successful unlock would, so callers start with the
        // vault open.
        EvneMexApp.Companion.requireInstance().setEncryptionKey(new VaultKey(fileKey, CryptoConfig.KEY_256));
        return fileKey;
    }

    /** The file key the secret unwraps, or null when the secret is wrong. */
    static byte[] open(String secret) throws Exception {
        SharedPreferences prefs = prefs();
        CryptoKeyBuilder builder = new CryptoKeyBuilder(CryptoConfig.KEY_256);
        builder.setPassword(secret);
        builder.setSalt(Base64.decode(prefs.getString("pbkdf2_salt", ""), Base64.NO_WRAP));
        builder.build();
        Crypto crypto = CryptoProvider.get().createDefaultCrypto(builder);
        try {
            return crypto.decrypt(Base64.decode(prefs.getString("symmetric_encrypted_files_encryption_key", ""),
                    Base64.NO_WRAP), FILE_KEY_ENTITY);
        } catch (com.facebook.cipher.IntegrityException e) {
            // A wrong secret derives a different key, so the integrity check fails and the method
            // reports null instead of throwing.
            return null;
        }
    }

    static byte[] encryptPhoto(byte[] fileKey, byte[] photo) throws Exception {
        // Each call builds a fresh crypto from the file key; the two photo helpers round-trip only
        // with the same key and PHOTO_ENTITY.
        return CryptoProvider.get().createDefaultCrypto(new VaultKey(fileKey, CryptoConfig.KEY_256)).encrypt(photo, PHOTO_ENTITY);
    }

    static byte[] decryptPhoto(byte[] fileKey, byte[] encrypted) throws Exception {
        return CryptoProvider.get().createDefaultCrypto(new VaultKey(fileKey, CryptoConfig.KEY_256)).decrypt(encrypted, PHOTO_ENTITY);
    }
}
