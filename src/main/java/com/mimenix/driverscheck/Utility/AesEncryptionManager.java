package com.mimenix.driverscheck.Utility;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Class to securely encrypt and decrypt login credentials using AES encryption with Android KeyStore.
 */
public class AesEncryptionManager {

    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String KEY_ALIAS = "loginCredentialKeyAlias";
    private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";

    private AesEncryptionManager() {}

    /**
     * Encrypts the provided plain text using AES encryption.
     *
     * @param input The plain text to be encrypted.
     *
     * @return The Base64-encoded encrypted string in the following format: [IV (12 bytes)][Cipher Text],
     *         or null if encryption fails.
     */
    public static String encrypt(String input) {
        try {
            // The key is created lazily on the first encrypt. Decrypt refuses instead, so it never
            // generates a fresh key that could not open earlier data.
            if (!getKeyStore().containsAlias(KEY_ALIAS)) {
                generateKey();
            }

            // A new random 12-byte IV is drawn per call. With GCM, reusing an IV under the same
            // key breaks both secrecy and authentication.
            SecureRandom secureRandom = new SecureRandom();
            byte[] initializationVector = new byte[12];
            secureRandom.nextBytes(initializationVector);

            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            // 128 is the GCM tag length in bits. Decrypt must pass the same value.
            cipher.init(
                    Cipher.ENCRYPT_MODE,
                    getKey(),
                    new GCMParameterSpec(128, initializationVector)
            );

            // doFinal appends the 16-byte tag. For example, a 5-byte input gives 12 + 5 + 16 = 33
            // bytes, which Base64 turns into 44 characters plus the line breaks added by
            // Base64.DEFAULT.
            byte[] cipherText = cipher.doFinal(input.getBytes(StandardCharsets.UTF_8));

            // The layout is the IV first, then the cipher text with its tag. Decrypt splits this
            // at byte 12.
            byte[] combined = new byte[initializationVector.length + cipherText.length];
            System.arraycopy(initializationVector, 0, combined, 0, initializationVector.length);
            System.arraycopy(cipherText, 0, combined, initializationVector.length, cipherText.length);

            return Base64.encodeToString(combined, Base64.DEFAULT);
        } catch (Exception exception) {
            // On failure null is returned in place of cipher text.
            return null;
        }
    }

    /**
     * Decrypts the provided encrypted string using AES encryption.
     *
     * @param input The Base64-encoded encrypted string in the following format: [IV (12 bytes)][Cipher Text].
     *
     * @return The decrypted plain text, or null if it cannot be decrypted.
     */
    public static String decrypt(String input) {
        try {
            if (!getKeyStore().containsAlias(KEY_ALIAS)) {
                throw new IllegalStateException("Key not found. Encryption must be done first.");
            }

            byte[] combined = Base64.decode(input, Base64.DEFAULT);
            // Input shorter than 12 bytes makes the second copyOfRange throw, and that lands in
            // the catch below.
            byte[] initializationVector = Arrays.copyOfRange(combined, 0, 12);
            byte[] cipherText = Arrays.copyOfRange(combined, 12, combined.length);

            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    getKey(),
                    new GCMParameterSpec(128, initializationVector)
            );

            // doFinal checks the GCM tag. Altered data or a different key throws here instead of
            // returning plain text.
            byte[] plainText = cipher.doFinal(cipherText);

            return new String(plainText, StandardCharsets.UTF_8);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Generates a new AES key using Android KeyStore, with no user authentication required.
     */
    private static void generateKey() {
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER);
            // Only GCM without padding is allowed, matching CIPHER_TRANSFORMATION. Randomized
            // encryption is switched off so that encrypt may pass its own IV at init.
            KeyGenParameterSpec param = new KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(false)
                    .setUserAuthenticationRequired(false)
                    .build();
            keyGen.init(param);
            keyGen.generateKey();
        } catch (NoSuchAlgorithmException nsae) {
            Log.e("generateKeyError", "No such algorithm exception", nsae);
        } catch (NoSuchProviderException nspe) {
            Log.e("generateKeyError", "No such provider exception", nspe);
        } catch (InvalidAlgorithmParameterException iape) {
            Log.e("generateKeyError", "Invalid algorithm parameter exception", iape);
        }
    }

    /**
     * Retrieves the encryption key from the Android KeyStore.
     *
     * @return The SecretKey used for encryption/decryption.
     * @throws NoSuchAlgorithmException If the algorithm is not available.
     * @throws UnrecoverableKeyException If the key cannot be recovered.
     * @throws KeyStoreException If the KeyStore cannot be accessed.
     * @throws IOException If there is an error reading from the KeyStore.
     * @throws CertificateException If there is an error with the KeyStore certificates.
     */
    private static SecretKey getKey() throws NoSuchAlgorithmException, UnrecoverableKeyException,
            KeyStoreException, IOException, CertificateException {
        KeyStore keyStore = getKeyStore();
        // AndroidKeyStore keys carry no password, hence null.
        return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
    }

    /**
     * Loads the AndroidKeyStore.
     *
     * @return The KeyStore instance.
     * @throws KeyStoreException If the KeyStore cannot be found.
     * @throws IOException If there is an error reading from the KeyStore.
     * @throws NoSuchAlgorithmException If the algorithm is not available.
     * @throws CertificateException If there is an error with the KeyStore certificates.
     */
    private static KeyStore getKeyStore() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
        // An AndroidKeyStore instance must be loaded with null before aliases or keys can be read.
        keyStore.load(null);
        return keyStore;
    }
}
