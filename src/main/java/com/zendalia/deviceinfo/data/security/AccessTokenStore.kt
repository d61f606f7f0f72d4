/*
 * Contract for persisting one access token; by default saveSession keeps only the token and drops
 * the storage key.
 */
package com.zendalia.deviceinfo.data.security

interface AccessTokenStore {
    fun save(token: String)
    fun saveSession(token: String, storageKey: String) = save(token)
    fun load(): String?
    fun loadStorageKey(): String = ""
    fun clear()
}
