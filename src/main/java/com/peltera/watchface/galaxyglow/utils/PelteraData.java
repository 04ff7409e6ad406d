package com.peltera.watchface.galaxyglow.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored data, such as the weather's "currentTemp" (Fahrenheit) and "weatherCondition",
 * kept as ints in the private SharedPreferences file given by name.
 */
public class PelteraData {

    private final SharedPreferences sharedPrefs;

    public PelteraData(Context context, String name, String key) {
        sharedPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defValue) {
        return sharedPrefs.getInt(key, defValue);
    }
}
