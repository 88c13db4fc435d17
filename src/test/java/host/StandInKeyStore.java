/*
 * Gives Robolectric runs the "AndroidKeyStore" provider that the platform puts in each app
 * process, so code that asks for that key store or for an AES key generator under that name gets
 * working objects. A Generator makes random AES bytes from a KeyGenParameterSpec and stores the
 * key under the spec's alias. A Store looks keys up by alias in the same map. Both are inner
 * classes that share the provider's map, so a key made by one is seen by the other. install() must
 * run before the app's code asks for the provider, and each call starts from an empty map.
 */
package host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's hardware key store, the "AndroidKeyStore" provider that the platform
 * installs in every app process and Robolectric does not give. Fingerprint unlock keeps its AES key
 * there (LockSettingsFragment makes it with a KeyGenParameterSpec, AuthActivity reads it back).
 * A plain stand-in: keys live in memory for the app's run, and using them needs no fingerprint.
 */
public final class StandInKeyStore extends Provider {
    /**
     * The one store of keys, shared by every Generator and Store this provider makes; keyed by
     * alias, and a put under an alias already in use replaces that key.
     */
    private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    private StandInKeyStore() {
        // The provider name is what KeyStore.getInstance and KeyGenerator.getInstance are asked
        // for, so it has to match the platform's name exactly.
        super("AndroidKeyStore", 1.0, "stand-in for the device key store");
        // newInstance is overridden so the service returns an inner Store bound to this provider's
        // map, instead of building an object from the class name it is given.
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Store();
            }
        });
        // Only "AES" is offered as a key generator; asking this provider for any other algorithm
        // finds no service.
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Generator();
            }
        });
    }

    /** Installs an empty key store, as a new device has (each app start under Robolectric is one). */
    static void install() {
        // Security.addProvider does not add a provider whose name is already installed, so the
        // provider from the last app start is removed first; otherwise its keys would outlive the
        // restart.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new StandInKeyStore());
    }

    /**
     * engineInit with a KeyGenParameterSpec must come before engineGenerateKey, which reads the
     * alias, size and random source that it sets.
     */
    private final class Generator extends KeyGeneratorSpi {
        private String alias;
        private int keySize;
        private SecureRandom random;

        @Override
        protected void engineInit(SecureRandom random) {
            // Init without a spec is refused, because there would be no alias to keep the key
            // under.
            throw new InvalidParameterException("a KeyGenParameterSpec is needed");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new InvalidParameterException("a KeyGenParameterSpec is needed");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            // The spec supplies the alias the key is stored under and, optionally, its size.
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed");
            }
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            // A spec with no positive size gets 128 bits, so engineGenerateKey fills 128 / 8 = 16
            // bytes; a size of 256 gives 32.
            keySize = spec.getKeySize() > 0 ? spec.getKeySize() : 128;
            // The random source passed to engineInit is used when there is one; with null a new
            // SecureRandom is made.
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[keySize / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // The new key is kept before it is returned, so a later Store.engineGetKey with the
            // same alias returns this same object.
            keys.put(alias, key);
            return key;
        }
    }

    /**
     * Reads and writes the shared map; the password arguments are ignored, and no certificates or
     * creation dates are kept.
     */
    private final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            // Returns null for an alias that has no key.
            return keys.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            // Only SecretKey objects can be put in the map; anything else is refused with a
            // KeyStoreException.
            if (!(key instanceof SecretKey)) {
                throw new KeyStoreException("only secret keys are kept");
            }
            keys.put(alias, (SecretKey) key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("only secret keys are kept");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("only secret keys are kept");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            keys.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            // The enumeration walks the map's live key set, so it reflects the keys present as it
            // is read.
            return Collections.enumeration(keys.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return keys.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Every entry is a key entry, so this answers the same as engineContainsAlias.
            return keys.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * Nothing is written anywhere; the keys exist only in the map.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        /**
         * Loading reads nothing and leaves the map as it is, so KeyStore.load(null) succeeds and
         * keeps the keys made since install().
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
