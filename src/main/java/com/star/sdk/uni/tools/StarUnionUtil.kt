/*
 * Reads and writes string values in a private SharedPreferences file. A null context reads as ""
 * and writes nothing.
 */
package com.star.sdk.uni.tools

import android.content.Context

/** The SDK's own SharedPreferences; a missing value reads as "". */
object StarUnionUtil {

    /**
     * The file shared by every key the SDK stores, such as deviceId.
     */
    private const val PREFS_NAME = "star_union_sdk"

    /**
     * A null context and a missing key both give "".
     */
    fun getDataFromSharedPreferences(context: Context?, key: String): String {
        return context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.getString(key, "") ?: ""
    }

    /**
     * apply saves the value in memory at once and writes it to disk in the background.
     */
    fun saveDataToSharedPreferences(context: Context?, key: String, value: String) {
        context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.edit()?.putString(key, value)?.apply()
    }
}
