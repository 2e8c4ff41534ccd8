/*
 * Wraps another SharedPreferences so that string values are AES-CBC encrypted on the way in and
 * decrypted on the way out, while keys, contains, listeners, remove, clear, commit and apply go
 * straight to the delegate. The constructor builds the key once from a SHA-256 digest of the
 * package name and the Settings.Secure ANDROID_ID, so stored values read back only under the same
 * package and device id. Writes go through the inner Editor, whose putString encrypts at once, and
 * getString decrypts what the delegate holds. getAll and every typed getter or putter other than
 * the string ones throw UnsupportedOperationException.
 */
package com.synezo.androidapp.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences that stores its string values encrypted (AES, with a key derived from the
 * package and the device id) in the delegate, so the preferences file holds none in plain text. A
 * value that cannot be decrypted throws a RuntimeException. Only strings are supported.
 */
public class ObscuredSharedPreferences implements SharedPreferences
{
    /**
     * With CBC and PKCS5 padding, the cipher text is a whole number of 16-byte blocks, and each
     * value needs its own IV, which is stored in front of it.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * This is the AES block size in bytes. encrypt writes an IV of this length first, and decrypt
     * reads back exactly that many leading bytes as the IV.
     */
    private static final int IV_LENGTH = 16;

    private final SharedPreferences delegate;
    private final SecretKeySpec key;

    public ObscuredSharedPreferences(Context context, SharedPreferences delegate)
    {
        this.delegate = delegate;
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // The digest input is the package name and the device id joined by a colon.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (context.getPackageName() + ":" + deviceId).getBytes(StandardCharsets.UTF_8));
            // SHA-256 gives 32 bytes, and only the first 16 are kept, so the key is 128-bit AES.
            key = new SecretKeySpec(digest, 0, 16, "AES");
        } catch (GeneralSecurityException e) {
            // The checked exception is wrapped so that the constructor declares none.
            throw new RuntimeException(e);
        }
    }

    /**
     * The delegate holds the stored form: Base64 of the IV followed by the cipher text, never the
     * plain value.
     */
    public SharedPreferences getDelegate()
    {
        return delegate;
    }

    /**
     * A fresh random IV is used on each call, so the same value stored twice gives different text.
     * The stored bytes are the IV followed by the cipher text, Base64-encoded with NO_WRAP onto
     * one line. For example, the 5-byte "hello" pads to one 16-byte block, so 16 + 16 = 32 bytes
     * are stored, which is 44 Base64 characters.
     */
    private String encrypt(String value)
    {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] stored = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, stored, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(stored, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null input passes through as null so that getString can fall back to its default.
     * Otherwise the first 16 decoded bytes become the IV and the rest is decrypted. Bad Base64,
     * input shorter than the IV (IvParameterSpec rejects it) and a wrong key or bad padding all
     * surface as the same RuntimeException.
     */
    private String decrypt(String stored)
    {
        if (stored == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(bytes, 0, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new RuntimeException("Unreadable preference value", e);
        }
    }

    @Override
    public Map<String, ?> getAll()
    {
        // The delegate also holds the app's plain settings, which are not this class's to read.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getString(String key, String defValue)
    {
        // The delegate is asked with a null default, so a missing key decrypts to null and is
        // replaced by defValue. The caller's default is therefore returned as given and never
        // passed through decrypt.
        String value = decrypt(delegate.getString(key, null));
        return value != null ? value : defValue;
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getInt(String key, int defValue)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getLong(String key, long defValue)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public float getFloat(String key, float defValue)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean getBoolean(String key, boolean defValue)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * This checks the raw key in the delegate, so it is also true for a plain value stored there
     * under that key.
     */
    @Override
    public boolean contains(String key)
    {
        return delegate.contains(key);
    }

    @Override
    public Editor edit()
    {
        // Each call wraps a new delegate editor. Nothing reaches the store until commit or apply
        // is called on the returned wrapper.
        return new Editor(delegate.edit());
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        // Listeners sit on the delegate, so the SharedPreferences handed to a callback is the
        // delegate, and values read from it there are the stored cipher text.
        delegate.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        delegate.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Writes every value to the delegate's editor encrypted.
     */
    public class Editor implements SharedPreferences.Editor
    {
        /**
         * All puts, removes and clears are staged here, and this editor is the one commit and
         * apply flush.
         */
        private final SharedPreferences.Editor delegateEditor;

        Editor(SharedPreferences.Editor delegateEditor)
        {
            this.delegateEditor = delegateEditor;
        }

        @Override
        public Editor putString(String key, String value)
        {
            // A null value turns into a removal because encrypt cannot take null (value.getBytes
            // would throw).
            if (value == null) {
                return remove(key);
            }
            // The value is encrypted when it is put, not when the edit is committed.
            delegateEditor.putString(key, encrypt(value));
            return this;
        }

        @Override
        public Editor putStringSet(String key, Set<String> values)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Editor putInt(String key, int value)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Editor putLong(String key, long value)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Editor putFloat(String key, float value)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Editor putBoolean(String key, boolean value)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Editor remove(String key)
        {
            delegateEditor.remove(key);
            return this;
        }

        @Override
        public Editor clear()
        {
            // This clears the whole delegate, including any plain values stored there by other
            // code.
            delegateEditor.clear();
            return this;
        }

        @Override
        public boolean commit()
        {
            // This returns the delegate's own success flag.
            return delegateEditor.commit();
        }

        @Override
        public void apply()
        {
            delegateEditor.apply();
        }
    }
}
