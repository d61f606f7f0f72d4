/*
 * Stores a referral code under a caller-given key in shared preferences, off the main thread.
 */
package com.zendalia.deviceinfo

import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ReferralCodeSaver(
    private val preferences: SharedPreferences
) {
    suspend fun save(key: String, code: String) {
        withContext(Dispatchers.IO) {
            // A false result from commit throws IllegalStateException with this message.
            check(preferences.edit().putString(key, code).commit()) { "推荐码保存失败，请重试" }
        }
    }
}
