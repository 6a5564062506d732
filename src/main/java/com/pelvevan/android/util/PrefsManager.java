/*
 * Wraps the default SharedPreferences in a lazily created singleton. Writes go through apply, so
 * they reach memory at once and disk in the background.
 */
package com.pelvevan.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * One shared instance over the app's default SharedPreferences. Missing strings read as "" and
 * missing flags as false.
 */
public class PrefsManager {

    private static PrefsManager instance;

    private final SharedPreferences mPreferences;

    private PrefsManager(Context context) {
        // The application context is kept instead of the caller's, so the singleton does not hold
        // an activity for the life of the process.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized PrefsManager getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsManager(context);
        }
        return instance;
    }

    public String getString(String key) {
        return mPreferences.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply returns before the disk write, yet a read right after already sees the new value.
        mPreferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return mPreferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Removes every stored value, the login included.
     */
    public void clear() {
        mPreferences.edit().clear().apply();
    }
}
