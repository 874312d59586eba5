/*
 * Wraps the platform SharedPreferences so that keys and values are stored encrypted. Reads encrypt
 * the key to find the entry and decrypt the stored text. Typed getters parse the text back,
 * falling back to the default on failure. Writes go through SecureEditor, which encrypts both
 * sides before they reach the platform editor. Instances are cached by name in a static map, and
 * getInstance is synchronized so that concurrent callers for one name get the same object.
 */
package com.mimenix.driverscheck.Utility;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * SharedPreferences whose keys and values are stored encrypted with AESCrypt in the platform
 * store of the same name. Every value is kept as the encrypted text of String.valueOf(value) and
 * parsed back on read. One instance exists per name, bound to the application context, so the
 * same name gives the same data whatever Context is passed.
 */
public class SecureSharedPreferences implements SharedPreferences {
    /**
     * Guarded by the synchronized getInstance; entries are never removed, so an instance lives for
     * the whole process.
     */
    private static final Map<String, SecureSharedPreferences> instances = new HashMap<>();

    private final SharedPreferences prefs;

    private SecureSharedPreferences(final SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static synchronized SecureSharedPreferences getInstance(final Context context, final String name) {
        SecureSharedPreferences instance = instances.get(name);
        if (instance == null) {
            // Falls back to the given context when it has no application context, so callers that
            // pass an Activity still do not keep it alive.
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            instance = new SecureSharedPreferences(appContext.getSharedPreferences(name, Context.MODE_PRIVATE));
            instances.put(name, instance);
        }
        return instance;
    }

    // AESCrypt uses a fixed IV, so the same key always encrypts to the same stored key.
    private static String encrypt(final String value) {
        try {
            return AESCrypt.encrypt(value);
        } catch (GeneralSecurityException e) {
            // Wrapped as unchecked because the SharedPreferences methods that call this cannot
            // throw checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    // A value that cannot be decrypted reads as missing.
    private static String decrypt(final String value) {
        // A missing key comes in as null from getString and stays null, so callers see the
        // default.
        if (value == null) {
            return null;
        }
        try {
            return AESCrypt.decrypt(value);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private String read(final String key) {
        // The lookup only works when encrypt(key) gives the same text the editor stored under.
        return decrypt(prefs.getString(encrypt(key), null));
    }

    @Override
    public Map<String, ?> getAll() {
        Map<String, Object> all = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Object value = entry.getValue();
            // Keys and String values are decrypted; other values, such as string sets, are
            // returned as stored.
            all.put(decrypt(entry.getKey()), value instanceof String ? decrypt((String) value) : value);
        }
        return all;
    }

    @Nullable
    @Override
    public String getString(final String key, @Nullable final String defValue) {
        String value = read(key);
        return value != null ? value : defValue;
    }

    @Nullable
    @Override
    public Set<String> getStringSet(final String key, @Nullable final Set<String> defValues) {
        // Sets are stored under the encrypted key with each element encrypted on its own, so they
        // are read without read().
        Set<String> stored = prefs.getStringSet(encrypt(key), null);
        if (stored == null) {
            return defValues;
        }
        Set<String> values = new HashSet<>();
        for (String value : stored) {
            values.add(decrypt(value));
        }
        return values;
    }

    @Override
    public int getInt(final String key, final int defValue) {
        try {
            String value = read(key);
            // putInt(k, 7) stored "7", which parses back to 7; a value stored by putFloat, such as
            // "1.5", makes parseInt throw and yields defValue.
            return value != null ? Integer.parseInt(value) : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    @Override
    public long getLong(final String key, final long defValue) {
        try {
            String value = read(key);
            return value != null ? Long.parseLong(value) : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    @Override
    public float getFloat(final String key, final float defValue) {
        try {
            String value = read(key);
            return value != null ? Float.parseFloat(value) : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    @Override
    public boolean getBoolean(final String key, final boolean defValue) {
        String value = read(key);
        // parseBoolean gives true only for "true" in any case, so any other stored text reads as
        // false rather than as the default.
        return value != null ? Boolean.parseBoolean(value) : defValue;
    }

    @Override
    public boolean contains(final String key) {
        return prefs.contains(encrypt(key));
    }

    @Override
    public Editor edit() {
        // Each call wraps a fresh platform editor; changes reach storage only on commit or apply.
        return new SecureEditor(prefs.edit());
    }

    /**
     * Listeners would see the encrypted keys, so registration is not supported and ignored.
     */
    @Override
    public void registerOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
    }

    public static class SecureEditor implements Editor {
        private final Editor editor;

        private SecureEditor(final Editor editor) {
            this.editor = editor;
        }

        private Editor put(final String key, final Object value) {
            // Every scalar is stored as an encrypted string: putInt("n", 7) writes encrypt("n")
            // mapped to encrypt("7").
            editor.putString(encrypt(key), encrypt(String.valueOf(value)));
            return this;
        }

        /**
         * A null value removes the key, as in the platform store.
         */
        @Override
        public Editor putString(final String key, @Nullable final String value) {
            return value == null ? remove(key) : put(key, value);
        }

        @Override
        public Editor putStringSet(final String key, @Nullable final Set<String> values) {
            if (values == null) {
                return remove(key);
            }
            // Elements are encrypted one by one so the set keeps one stored entry per element.
            Set<String> encrypted = new HashSet<>();
            for (String value : values) {
                encrypted.add(encrypt(value));
            }
            editor.putStringSet(encrypt(key), encrypted);
            return this;
        }

        @Override
        public Editor putInt(final String key, final int value) {
            return put(key, value);
        }

        @Override
        public Editor putLong(final String key, final long value) {
            return put(key, value);
        }

        @Override
        public Editor putFloat(final String key, final float value) {
            return put(key, value);
        }

        @Override
        public Editor putBoolean(final String key, final boolean value) {
            return put(key, value);
        }

        @Override
        public Editor remove(final String key) {
            editor.remove(encrypt(key));
            return this;
        }

        @Override
        public Editor clear() {
            // Clears the whole underlying store, so no key needs encrypting.
            editor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            // Synchronous write; returns whether the platform store saved the changes.
            return editor.commit();
        }

        @Override
        public void apply() {
            // Writes asynchronously and reports no result.
            editor.apply();
        }
    }
}
