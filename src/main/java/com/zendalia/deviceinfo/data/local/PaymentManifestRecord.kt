/*
 * Room row caching a payment manifest payload with its version, one row per server scope, account
 * and store combination.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * A save matching all three key columns updates that row's version and payload.
 */
@Entity(
    tableName = "payment_manifest_cache",
    primaryKeys = ["server_scope", "account_id", "store_id"],
)
data class PaymentManifestRecord(
    @ColumnInfo(name = "server_scope") val serverScope: String,
    @ColumnInfo(name = "account_id") val accountId: String,
    @ColumnInfo(name = "store_id") val storeId: String,
    @ColumnInfo(name = "version") val version: Long,
    @ColumnInfo(name = "payload") val payload: String,
)
