/*
 * Process-wide singleton over one private SharedPreferences file of string values. getInstance
 * creates it on first use under a lock, and later calls return that same object whatever context
 * they pass.
 */
package com.draritia.conductor2022.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One preferences file for the whole app. Unset keys read as "", so callers can compare the value
 * without a null check.
 */
public class SharedPrefManager {

    private static final String PREF_NAME = "conductor_prefs";
    private static SharedPrefManager mInstance;

    private final SharedPreferences mPref;

    private SharedPrefManager(Context context) {
        mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SharedPrefManager getInstance(Context context) {
        if (mInstance == null) {
            // The application context is kept, never the activity or service that asked first.
            mInstance = new SharedPrefManager(context.getApplicationContext());
        }
        return mInstance;
    }

    public String getPreferences(String key) {
        return mPref.getString(key, "");
    }

    public void setPreferences(String key, String value) {
        // apply writes to disk in the background, while the new value can be read back at once.
        mPref.edit().putString(key, value).apply();
    }
}
