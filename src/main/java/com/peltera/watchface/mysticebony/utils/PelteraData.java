package com.peltera.watchface.mysticebony.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in the SharedPreferences file called name. The key does not change where or how
 * the values are stored, so every caller of the same name shares one set of data.
 */
public class PelteraData {
    private final SharedPreferences sharedPrefs;

    public PelteraData(Context context, String name, String key) {
        sharedPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Returns defaultValue while nothing is stored under name.
     */
    public int getInt(String name, int defaultValue) {
        return sharedPrefs.getInt(name, defaultValue);
    }

    public long getLong(String name, long defaultValue) {
        return sharedPrefs.getLong(name, defaultValue);
    }

    /**
     * Nothing is stored until the caller commits or applies the returned editor.
     */
    public SharedPreferences.Editor edit() {
        return sharedPrefs.edit();
    }
}
