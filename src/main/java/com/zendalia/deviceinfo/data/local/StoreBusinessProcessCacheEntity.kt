/*
 * Caches one account's business-process state for a store; server fields and the pending request
 * id may be null, and nothing is validated on construction.
 */
package com.zendalia.deviceinfo.data.local

data class StoreBusinessProcessCacheEntity(
    val accountId: String,
    val storeId: String,
    val serverProcessId: String?,
    val processKey: String?,
    val status: String,
    val startedAt: String?,
    val closedAt: String?,
    val syncedAtEpochMillis: Long,
    val pendingClientRequestId: String?,
    val lastEventId: Long?,
)
