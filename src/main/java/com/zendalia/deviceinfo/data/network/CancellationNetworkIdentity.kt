/*
 * Pairs account and store IDs with a session storage key that falls back to
 * SessionStorageScope.key when none is passed.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.SessionStorageScope

data class CancellationNetworkIdentity(
    val accountId: String,
    val storeId: String,
    val sessionStorageKey: String = SessionStorageScope.key,
)
