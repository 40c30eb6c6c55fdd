package com.aldevex.login.crypto;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.aldevex.BaseApplication;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import timber.log.Timber;

/**
 * Fingerprint unlock of the saved MLS credentials: the keystore key the fingerprint unlocks and
 * the key string the saved password is encrypted with while fingerprint unlock is on.
 */
public final class FingerprintHelper {
    private static final String KEY_NAME = "mlsCredentialsFingerprintKey";
    private static final String KEY_STORE = "AndroidKeyStore";

    private FingerprintHelper() {
    }

    /**
     * @return the fingerprint manager, or null without fingerprint hardware or before Android M
     */
    public static FingerprintManager getFingerprintManager(Context context) {
        // Fingerprint APIs exist only from Android M. A null context also returns null, so callers
        // must check for null.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        try {
            FingerprintManager manager = context.getSystemService(FingerprintManager.class);
            return manager != null && manager.isHardwareDetected() ? manager : null;
        } catch (SecurityException e) {
            Timber.e(e);
            return null;
        }
    }

    public static boolean isFingerprintEnrolled() {
        FingerprintManager manager = getFingerprintManager(BaseApplication.getApp());
        try {
            // False when there is no usable manager or when no fingerprint is enrolled.
            return manager != null && manager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            Timber.e(e);
            return false;
        }
    }

    /**
     * Creates the keystore key that a fingerprint unlocks.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void createKey() throws GeneralSecurityException, java.io.IOException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        // The Android keystore takes no stream or password, so load(null) just opens it.
        keyStore.load(null);
        // An existing key is kept, so repeated calls reuse the same key.
        if (keyStore.containsAlias(KEY_NAME)) {
            return;
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build());
        keyGenerator.generateKey();
    }

    /**
     * @return a cipher on the fingerprint key for FingerprintManager.authenticate, or null without the key
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static Cipher createCipher() throws GeneralSecurityException, java.io.IOException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
        if (key == null) {
            return null;
        }
        // The transformation must match the block mode and padding the key was created with, or
        // the keystore rejects init.
        Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        // Can throw after the enrolled fingerprints change, because the keystore may invalidate
        // such a key.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher;
    }

    /**
     * @return the key string the saved password is encrypted with under fingerprint unlock: a hash of
     * the fingerprint key's name and this device
     */
    public static String getKeyHash() {
        // The result differs per device and changes when ANDROID_ID changes. Passwords saved under
        // the old value then no longer decrypt.
        String deviceId = Settings.Secure.getString(BaseApplication.getApp().getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((KEY_NAME + ":" + deviceId).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Gives lowercase hex with two characters per byte, so 32 digest bytes become 64
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // SHA-256 is part of the platform, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
