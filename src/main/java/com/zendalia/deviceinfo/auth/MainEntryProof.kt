/*
 * Keeps a single random proof bound to user and store; each issue replaces the previous one, and
 * revoke clears it.
 */
package com.zendalia.deviceinfo.auth

import java.util.UUID

object MainEntryProof {
    const val EXTRA = "com.zendalia.deviceinfo.MAIN_ENTRY_PROOF"
    private var current: Triple<String, String, String?>? = null
    fun issue(userId: String, storeId: String?): String = UUID.randomUUID().toString()
        .also { current = Triple(it, userId, storeId) }
    /**
     * Needs an exact match on proof, user and store; a null store matches only a null store.
     */
    fun accepts(proof: String?, userId: String?, storeId: String?): Boolean {
        val current = current
        return current != null && current.first == proof && current.second == userId && current.third == storeId
    }
    fun revoke() { current = null }
}
