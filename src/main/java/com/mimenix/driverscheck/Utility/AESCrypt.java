/*
 * Encrypts and decrypts strings with AES in CBC mode, converting between UTF-8 text and Base64.
 * The string methods derive the key from a SHA-256 hash of a built-in password and pass it, with
 * the shared IV array, to the byte-level methods. A string therefore decrypts correctly only with
 * the key and IV that encrypted it.
 */
package com.mimenix.driverscheck.Utility;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AESCrypt
{
    private AESCrypt()
    {
        // Expressly empty
    }

    private static final String TAG = "AESCrypt";

    // --- METHODS ---------------------------------------------------------------------------------

    //
    // Encrypt src bytes with key, iv and cipher.
    //
    public static byte[] encrypt(
            final SecretKeySpec key,
            final byte[] iv,
            final byte[] src) throws GeneralSecurityException
    {
        // A fresh Cipher for each call means no cipher state is shared between calls.
        Cipher cipher = Cipher.getInstance(AES_MODE);
        cipher.init(
                Cipher.ENCRYPT_MODE,
                key,
                new IvParameterSpec(iv));
        // PKCS7 padding rounds up to the next 16-byte block, so 5 bytes encrypt to 16 and 16 bytes
        // to 32.
        return cipher.doFinal(src);
    }

    //
    // Decrypt src bytes with key, iv and cipher.
    //
    public static byte[] decrypt(
            final SecretKeySpec key,
            final byte[] iv,
            final byte[] src) throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance(AES_MODE);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        // doFinal throws a GeneralSecurityException subclass when the padding does not verify, as
        // happens with a wrong key or damaged input.
        return cipher.doFinal(src);
    }

    //
    // Create a AES SecretKeySpec key from the SHA-256 hash of the password.
    //
    private static SecretKeySpec generateKey() throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(HASH_ALGORITHM);
        byte[] input = PASSWORD.getBytes(StandardCharsets.UTF_8);
        md.update(input, 0, input.length);
        // The 32-byte digest gives an AES-256 key that is identical on every call.
        byte[] digest = md.digest();
        return new SecretKeySpec(digest, "AES");
    }


    // Encrypt string utf8 src using AES password. A Base64 dst string is returned.
    public static String encrypt(final String src) throws GeneralSecurityException {
        try {
            // NO_WRAP keeps the Base64 output on one line.
            return Base64.encodeToString(encrypt(generateKey(), ivBytes, src.getBytes(CHARSET)), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            // The charset exception is rewrapped so callers handle a single exception type.
            throw new GeneralSecurityException(e);
        }
    }

    // Decrypt Base64 string src using AES password. A utf8 dst string is returned.
    public static String decrypt(final String src) throws GeneralSecurityException {
        try {
            SecretKeySpec key = generateKey();
            final byte[] bytes = Base64.decode(src, Base64.NO_WRAP);
            final byte[] decrypted = decrypt(key, ivBytes, bytes);
            return new String(decrypted, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new GeneralSecurityException(e);
        }
    }

    // --- DEFINITIONS -----------------------------------------------------------------------------

    public static final boolean DEBUG_LOG_ENABLED = false;

    private static final String HASH_ALGORITHM = "SHA-256";
    private static final String AES_MODE = "AES/CBC/PKCS7Padding";
    private static final String CHARSET = "UTF-8";
    /**
     * The 16-byte length matches the AES block size, and this one array serves every call.
     */
    private static final byte[] ivBytes = new byte[16];

    private static final String PASSWORD = "PASSWORD_PLACEHOLDER";
}
