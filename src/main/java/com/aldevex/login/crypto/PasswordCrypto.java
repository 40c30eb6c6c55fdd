/*
 * Turns security PINs into salted PBKDF2 hashes, and encrypts or decrypts a saved password with
 * AES under a key string. Each stored value is two Base64 parts joined by a colon: salt and hash,
 * or IV and ciphertext. verifyPassword splits a stored hash and derives again with its salt.
 * decrypt splits the stored text and reuses its IV. Both give false or null when a value lacks
 * exactly two parts.
 */
package com.aldevex.login.crypto;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/**
 * Hashes security PINs and encrypts the saved MLS password with a key string (the PIN hash or
 * the fingerprint key hash).
 */
final class PasswordCrypto {
    /**
     * The hash string does not hold the iteration count or the output length, so changing either
     * makes every saved PIN hash fail verification.
     */
    private static final int ITERATIONS = 10000;
    private static final int HASH_BITS = 256;
    private static final int SALT_BYTES = 16;
    /**
     * 16 bytes is the AES block size, which is the IV length CBC mode takes.
     */
    private static final int IV_BYTES = 16;

    private PasswordCrypto() {
    }

    /**
     * @return "salt:hash" (Base64), a salted PBKDF2 hash of the password
     */
    static String hashPassword(String password) {
        byte[] salt = new byte[SALT_BYTES];
        // Each call draws a new salt, so hashing one PIN twice gives two different strings;
        // compare them only through verifyPassword.
        new SecureRandom().nextBytes(salt);
        return encode(salt) + ":" + encode(pbkdf2(password, salt));
    }

    static boolean verifyPassword(String password, String hash) {
        if (password == null || TextUtils.isEmpty(hash)) {
            return false;
        }
        // Base64 never contains a colon, so a well-formed value splits into exactly two parts.
        String[] parts = hash.split(":");
        if (parts.length != 2) {
            return false;
        }
        byte[] expected = decode(parts[1]);
        // MessageDigest.isEqual takes a time that does not depend on where the bytes first differ.
        return MessageDigest.isEqual(expected, pbkdf2(password, decode(parts[0])));
    }

    /**
     * @return "iv:ciphertext" (Base64) of the text, AES encrypted with a key derived from the key string
     */
    static String encrypt(String text, String key) {
        if (TextUtils.isEmpty(text)) {
            // Null or empty text gives an empty string, the same result as a cipher failure below.
            return "";
        }
        try {
            byte[] iv = new byte[IV_BYTES];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return encode(iv) + ":" + encode(encrypted);
        } catch (GeneralSecurityException e) {
            Timber.e(e);
            return "";
        }
    }

    /**
     * @return the decrypted text, or null when it cannot be decrypted with this key
     */
    static String decrypt(String encrypted, String key) {
        if (TextUtils.isEmpty(encrypted)) {
            return null;
        }
        String[] parts = encrypted.split(":");
        if (parts.length != 2) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // A wrong key most often ends in a padding error, which is a GeneralSecurityException,
            // so the method returns null. Malformed Base64 throws IllegalArgumentException and
            // ends the same way.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(decode(parts[0])));
            return new String(cipher.doFinal(decode(parts[1])), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Timber.e(e);
            return null;
        }
    }

    private static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        // SHA-256 gives 32 bytes, so the AES key is 256 bits whatever the key string's length.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }

    private static byte[] pbkdf2(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, HASH_BITS);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
