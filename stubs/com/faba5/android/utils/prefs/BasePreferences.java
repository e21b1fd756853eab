// Stand-in for the faba5 Android utils library's BasePreferences: the members this app calls.
package com.faba5.android.utils.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Default shared preferences with optional profile-scoped keys ("profile.key"). Every write is
 * committed at once, and writing a null String removes the key.
 */
public class BasePreferences {
    private final SharedPreferences prefs;
    private final String profile;

    public BasePreferences(Context context, String profile) {
        this.prefs = context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
        this.profile = profile;
    }

    public String getProfileKey(String key) {
        return withProfile(profile, key);
    }

    private static String withProfile(String profile, String key) {
        return profile == null ? key : profile + "." + key;
    }

    private String scoped(String key, boolean global) {
        return global ? key : getProfileKey(key);
    }

    private static void put(SharedPreferences.Editor editor, String key, String value) {
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
    }

    public String getString(String key, String def) {
        return readString(key, def, false);
    }

    public void putString(String key, String value) {
        writeString(key, value, false);
    }

    public boolean getBoolean(String key, boolean def) {
        return readBoolean(key, def, false);
    }

    public void putBoolean(String key, boolean value) {
        writeBoolean(key, value, false);
    }

    public int getInt(String key, int def) {
        return readInt(key, def, false);
    }

    public void putInt(String key, int value) {
        writeInt(key, value, false);
    }

    public void remove(String key) {
        prefs.edit().remove(getProfileKey(key)).commit();
    }

    public boolean contains(String key) {
        return prefs.contains(getProfileKey(key));
    }

    public void removeKeys(String[] keys) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            editor.remove(getProfileKey(key));
        }
        editor.commit();
    }

    /** keys and values pair up by index and must have the same length. */
    public void putStrings(String[] keys, String[] values) {
        if (keys.length != values.length) {
            throw new IllegalArgumentException("keys and values differ in length");
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < keys.length; i++) {
            put(editor, getProfileKey(keys[i]), values[i]);
        }
        editor.commit();
    }

    public String readString(String key, String def, boolean global) {
        return prefs.getString(scoped(key, global), def);
    }

    public void writeString(String key, String value, boolean global) {
        SharedPreferences.Editor editor = prefs.edit();
        put(editor, scoped(key, global), value);
        editor.commit();
    }

    public boolean readBoolean(String key, boolean def, boolean global) {
        return prefs.getBoolean(scoped(key, global), def);
    }

    public void writeBoolean(String key, boolean value, boolean global) {
        prefs.edit().putBoolean(scoped(key, global), value).commit();
    }

    public int readInt(String key, int def, boolean global) {
        return prefs.getInt(scoped(key, global), def);
    }

    public void writeInt(String key, int value, boolean global) {
        prefs.edit().putInt(scoped(key, global), value).commit();
    }

    /**
     * Moves each present key from one profile to another through the converter. The old value is
     * removed before the converter runs, since converters may write preferences themselves.
     */
    public void migrateValues(String fromProfile, String toProfile, String[] keys,
                              ValueConverter converter) {
        for (String key : keys) {
            String fromKey = withProfile(fromProfile, key);
            if (!prefs.contains(fromKey)) {
                continue;
            }
            Object value = prefs.getAll().get(fromKey);
            prefs.edit().remove(fromKey).commit();
            Object converted = converter.convertValue(value);
            SharedPreferences.Editor editor = prefs.edit();
            put(editor, withProfile(toProfile, converter.convertKey(key)),
                    converted == null ? null : converted.toString());
            editor.commit();
        }
    }

    public interface ValueConverter {
        String convertKey(String key);

        Object convertValue(Object value);
    }
}
