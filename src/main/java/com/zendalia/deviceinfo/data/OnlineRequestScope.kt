/*
 * Pairs account and store for online requests; storage key defaults to SessionStorageScope.key.
 */
package com.zendalia.deviceinfo.data

data class OnlineRequestScope(
    val accountId: String,
    val storeId: String,
    val storageKey: String = SessionStorageScope.key
)
