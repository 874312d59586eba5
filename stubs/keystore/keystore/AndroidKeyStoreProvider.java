// Test-only stand-in for Android's "AndroidKeyStore" provider: keys live in memory by alias and are
// ordinary JDK keys, so the default JDK Cipher and Signature providers work on them.
// It is loaded by the JVM's system class loader, outside Robolectric's sandbox, so it names no
// android class: the KeyGenParameterSpec is read by reflection.
package keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public class AndroidKeyStoreProvider extends Provider {

    /** Every key store instance sees the same keys: a secret key or a private key per alias. */
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
    static final Map<String, Certificate> CERTIFICATES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
    }

    static Object read(Object spec, String getter) throws InvalidAlgorithmParameterException {
        try {
            return spec.getClass().getMethod(getter).invoke(spec);
        } catch (ReflectiveOperationException e) {
            throw new InvalidAlgorithmParameterException("Not a KeyGenParameterSpec: " + spec, e);
        }
    }

    public static class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = CERTIFICATES.get(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return CERTIFICATES.get(alias);
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Returns no creation date, unlike Android's key store, which reports when the entry
            // was created.
            return null;
        }

        /**
         * Importing a key throws here, unlike Android's key store, which accepts imported keys
         * given suitable protection parameters.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are made by this provider's generators");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are made by this provider's generators");
        }

        /**
         * Trusted certificate entries cannot be stored here, and engineIsCertificateEntry always
         * returns false, unlike Android's key store, which supports both.
         */
        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("Keys are made by this provider's generators");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
            CERTIFICATES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Certificate> entry : CERTIFICATES.entrySet()) {
                if (entry.getValue().equals(cert))
                    return entry.getKey();
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The key store is kept in memory");
        }

        /**
         * Ignores the stream, unlike Android's key store, which rejects a non-null stream with an
         * IllegalArgumentException.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /** AES keys from the JDK, sized by the spec (Android's default of 128 bits when unset). */
    public static class AesGenerator extends KeyGeneratorSpi {
        private String m_alias;
        private int m_keySize;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("Initialize with a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            m_alias = (String) read(params, "getKeystoreAlias");
            int keySize = (Integer) read(params, "getKeySize");
            m_keySize = keySize > 0 ? keySize : 128;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("Initialize with a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                generator.init(m_keySize);
                SecretKey key = generator.generateKey();
                KEYS.put(m_alias, key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** EC key pairs from the JDK, on the spec's curve (secp256r1 when unset). */
    public static class EcGenerator extends KeyPairGeneratorSpi {
        private String m_alias;
        private AlgorithmParameterSpec m_curve;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalStateException("Initialize with a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            m_alias = (String) read(params, "getKeystoreAlias");
            Object curve = read(params, "getAlgorithmParameterSpec");
            m_curve = curve instanceof AlgorithmParameterSpec
                    ? (AlgorithmParameterSpec) curve : new ECGenParameterSpec("secp256r1");
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // Any provider: SunEC's generator cannot be built while Robolectric puts its own
                // provider (with an EC AlgorithmParameters SunEC cannot use) first.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(m_curve);
                KeyPair pair = generator.generateKeyPair();
                KEYS.put(m_alias, pair.getPrivate());
                CERTIFICATES.put(m_alias, new PublicKeyCertificate(pair.getPublic()));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Only carries the public key, for keyStore.getCertificate(alias).getPublicKey(). */
    static class PublicKeyCertificate extends Certificate {
        private final PublicKey m_publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            m_publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            // Gives the public key's own encoding, not an encoded X.509 certificate as the
            // self-signed certificate from Android's key store would.
            return m_publicKey.getEncoded();
        }

        /**
         * Verification is unsupported here, whereas Android's certificates can be verified.
         */
        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return "PublicKeyCertificate[" + m_publicKey + "]";
        }

        @Override
        public PublicKey getPublicKey() {
            return m_publicKey;
        }
    }
}
