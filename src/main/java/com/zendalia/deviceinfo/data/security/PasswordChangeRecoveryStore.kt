/*
 * Remembers one account id across a password change, stored under the key from
 * SessionStorageScope.bind("account"); preserves reports a match for that id, and clear removes
 * the mark only when the given id matches.
 */
package com.zendalia.deviceinfo.data.security

import android.content.Context
import com.zendalia.deviceinfo.data.SessionStorageScope

class PasswordChangeRecoveryStore(context: Context) {
    private val preferences = context.getSharedPreferences("password-change-recovery", Context.MODE_PRIVATE)
    private val storageKey: String get() = SessionStorageScope.bind("account")

    fun mark(accountId: String) = check(preferences.edit().putString(storageKey, accountId).commit())

    fun preserves(accountId: String?): Boolean =
        accountId != null && preferences.getString(storageKey, null) == accountId

    fun clear(accountId: String) {
        if (preserves(accountId)) check(preferences.edit().remove(storageKey).commit())
    }
}
