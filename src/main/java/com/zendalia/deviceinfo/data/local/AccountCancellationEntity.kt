/*
 * Room entity for one cancellation receipt, keyed by requestKey; its state and createdAt drive the
 * DAO's pending and newest-first queries.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "account_cancellations", indices = [Index("accountId"), Index("state")])
data class AccountCancellationEntity(
    @PrimaryKey val requestKey: String,
    val accountId: String,
    val state: String,
    val createdAt: Long,
    val submittedAt: String = "",
    val removableAt: String = "",
    val serverScope: String = "",
)
