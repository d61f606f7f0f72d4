/*
 * Remembers, per store, which new-store-setup kinds count as completed on open. Entries are scoped
 * by a hash of the server scope plus the account, so servers and accounts never share entries.
 * Load drops a legacy unscoped key and filters out unknown or no-longer-eligible kinds.
 * markCompleted builds on load and writes back only when the set actually grows.
 */
package com.zendalia.deviceinfo

import android.content.Context
import android.content.SharedPreferences
import com.zendalia.deviceinfo.ui.NewStoreSetupKind
import com.zendalia.deviceinfo.ui.completesNewStoreSetupOnOpen
import java.security.MessageDigest

internal class NewStoreSetupOpenCompletionPreferences(
    context: Context,
    private val accountId: String,
    serverScope: String = "https://app6.eggstore.example"
) {
    /**
     * Hex SHA-256 of the scope after trimming whitespace and trailing slashes, so a scope with a
     * trailing slash and one without yield the same key.
     */
    private val environment = MessageDigest.getInstance("SHA-256")
        .digest(serverScope.trim().trimEnd('/').toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { "%02x".format(it) }
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun load(storeId: String): Set<NewStoreSetupKind> {
        // Drop the older key that was not scoped by environment and account.
        val legacyKey = "store_${storeId.trim()}"
        if (preferences.contains(legacyKey)) {
            preferences.edit().remove(legacyKey).apply()
        }
        val saved = preferences.getStringSet(resolveStoreKey(storeId), emptySet()).orEmpty()
            .mapNotNull { name -> NewStoreSetupKind.entries.firstOrNull { it.name == name } }
        return saved.filterTo(LinkedHashSet()) { completesNewStoreSetupOnOpen(it) }
    }

    fun markCompleted(storeId: String, kind: NewStoreSetupKind) {
        if (!completesNewStoreSetupOnOpen(kind)) return
        // Reading through load means stale or ineligible names are pruned from the stored set on
        // the next write.
        val values = load(storeId).mapTo(LinkedHashSet()) { it.name }
        // A kind already present makes add return false, so no write happens.
        if (values.add(kind.name)) {
            preferences.edit().putStringSet(resolveStoreKey(storeId), values).apply()
        }
    }

    private fun resolveStoreKey(storeId: String): String {
        // The store id is trimmed, so " 42 " and "42" resolve to one key.
        return "v2:$environment:$accountId:${storeId.trim()}"
    }

    private companion object {
        const val PREFERENCES_NAME = "new_store_setup_open_completion"
    }
}
