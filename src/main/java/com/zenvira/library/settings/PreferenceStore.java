/*
 * Wraps one SharedPreferences file, either the app default or a private named one, and writes
 * every change with commit, so a value is stored by the time a put returns. String sets are
 * changed by copying the stored set, editing the copy and writing it back. Instances come only
 * from the two factories.
 */
package com.zenvira.library.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A named SharedPreferences file whose writes persist at once.
 */
public class PreferenceStore {
    private final SharedPreferences _prefs;

    private PreferenceStore(SharedPreferences prefs) {
        _prefs = prefs;
    }

    public static PreferenceStore defaultStore(Context context) {
        return new PreferenceStore(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public static PreferenceStore withName(Context context, String name) {
        return new PreferenceStore(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public int getInt(String key, int defValue) {
        return _prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        // commit blocks the calling thread until the write ends, and each put commits on its own,
        // so several puts mean several disk writes.
        _prefs.edit().putInt(key, value).commit();
    }

    public String getString(String key, String defValue) {
        return _prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        _prefs.edit().putString(key, value).commit();
    }

    public long getLong(String key, long defValue) {
        return _prefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        _prefs.edit().putLong(key, value).commit();
    }

    public Map<String, ?> getAll() {
        return _prefs.getAll();
    }

    public void clear() {
        _prefs.edit().clear().commit();
    }

    public void putInStringSet(String key, String value) {
        // The framework forbids changing the set returned by getStringSet in place, so a copy is
        // edited; adding a value that is already there leaves the set unchanged but still writes
        // it back.
        Set<String> set = new HashSet<>(_prefs.getStringSet(key, new HashSet<String>()));
        set.add(value);
        _prefs.edit().putStringSet(key, set).commit();
    }

    public void removeFromStringSet(String key, String value) {
        Set<String> set = new HashSet<>(_prefs.getStringSet(key, new HashSet<String>()));
        // Removing a value that isn't in the set still commits the unchanged set.
        set.remove(value);
        _prefs.edit().putStringSet(key, set).commit();
    }

    public boolean stringSetContains(String key, String value) {
        // Only reads, so the returned set is checked directly without a copy.
        return _prefs.getStringSet(key, new HashSet<String>()).contains(value);
    }
}
