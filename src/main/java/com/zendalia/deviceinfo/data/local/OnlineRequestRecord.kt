/*
 * Defines one stored request kept for recovery as a row of online_request_recovery, keyed by
 * requestId.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * createdAt defaults to the wall-clock milliseconds at construction, which pending sorts on.
 */
@Entity(tableName = "online_request_recovery")
data class OnlineRequestRecord(@PrimaryKey @ColumnInfo(name = "request_id") val requestId: String, @ColumnInfo(name = "account_id") val accountId: String, @ColumnInfo(name = "store_id") val storeId: String, @ColumnInfo(name = "server_scope") val serverScope: String, @ColumnInfo(name = "operation") val operation: String, @ColumnInfo(name = "target_key") val targetKey: String, @ColumnInfo(name = "request_hash") val requestHash: String, @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis())
