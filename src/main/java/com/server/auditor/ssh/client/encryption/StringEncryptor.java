/*
 * Loads or creates the key in the constructor, so each instance is ready to use. encrypt draws a
 * fresh random IV, seals the text and prefixes the IV. decrypt splits the IV off and opens the
 * rest, and reports a bad input, a wrong key or a failed tag check as null.
 */
package com.server.auditor.ssh.client.encryption;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.server.auditor.ssh.client.app.AppServices;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short texts (the saved AWS keys) with AES-GCM under a 256-bit key made once on this
 * device and kept in the app's private preferences. The result is Base64 of the IV and the
 * ciphertext.
 */
public class StringEncryptor {
    /**
     * 12 bytes is the IV size GCM is built around.
     */
    private static final int IV_LENGTH = 12;
    private final SecureRandom random = new SecureRandom();
    private final SecretKeySpec key;

    public StringEncryptor() {
        SharedPreferences preferences = AppServices.getInstance().getContext()
                .getSharedPreferences("string_encryptor", Context.MODE_PRIVATE);
        // The first construction creates and stores the key; later ones read it back.
        String stored = preferences.getString("key", null);
        if (stored == null) {
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            stored = Base64.encodeToString(bytes, Base64.NO_WRAP);
            // commit writes synchronously, so the key is saved before anything is encrypted with
            // it.
            preferences.edit().putString("key", stored).commit();
        }
        key = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
    }

    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag is appended to the ciphertext and checked on decryption.
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        return cipher;
    }

    public String encrypt(String text) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV per call makes the same text encrypt differently each time.
            random.nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Layout is IV then ciphertext plus tag: "hello" gives 5 + 16 = 21 sealed bytes, 33 in
            // all, 44 Base64 characters.
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Failures here are wrapped as unchecked, so callers get no checked exception.
            throw new IllegalStateException(e);
        }
    }

    /** The text, or null when there is none or it does not open with this device's key. */
    public String decrypt(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            // Malformed Base64 throws IllegalArgumentException, which is caught and gives null.
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            byte[] iv = new byte[IV_LENGTH];
            System.arraycopy(in, 0, iv, 0, IV_LENGTH);
            // A changed ciphertext or another key fails the tag check with a
            // GeneralSecurityException, which gives null.
            return new String(cipher(Cipher.DECRYPT_MODE, iv).doFinal(in, IV_LENGTH, in.length - IV_LENGTH),
                    StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
