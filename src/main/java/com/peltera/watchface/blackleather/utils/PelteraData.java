package com.peltera.watchface.blackleather.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A small key-value store over the SharedPreferences file "name". Values are kept as they are
 * given, whatever key the caller passes.
 */
public class PelteraData {
    private final SharedPreferences sharedPrefs;

    public PelteraData(Context context, String name, String key) {
        sharedPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defaultValue) {
        return sharedPrefs.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        sharedPrefs.edit().putInt(key, value).commit();
    }

    public long getLong(String key, long defaultValue) {
        return sharedPrefs.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        sharedPrefs.edit().putLong(key, value).commit();
    }
}
