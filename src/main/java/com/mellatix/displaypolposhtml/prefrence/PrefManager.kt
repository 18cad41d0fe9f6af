/*
 * Typed get and save wrappers over one private preferences file; each getter falls back to a
 * default when the key is unset.
 */
package com.mellatix.displaypolposhtml.prefrence

import android.content.Context
import android.content.SharedPreferences

/**
 * Reads and writes the app's settings in one SharedPreferences file.
 */
object PrefManager {

    private const val PREFS_NAME = "eventum_prefs"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Returns "" when the key is unset. */
    fun getString(context: Context, key: String): String =
        prefs(context).getString(key, "") ?: ""

    fun saveString(context: Context, key: String, value: String) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read straight after already sees the new value.
        prefs(context).edit().putString(key, value).apply()
    }

    fun getBoolean(context: Context, key: String, default: Boolean = false): Boolean =
        prefs(context).getBoolean(key, default)

    fun saveBoolean(context: Context, key: String, value: Boolean) {
        prefs(context).edit().putBoolean(key, value).apply()
    }

    fun getInt(context: Context, key: String, default: Int): Int =
        prefs(context).getInt(key, default)

    fun saveInt(context: Context, key: String, value: Int) {
        prefs(context).edit().putInt(key, value).apply()
    }
}
