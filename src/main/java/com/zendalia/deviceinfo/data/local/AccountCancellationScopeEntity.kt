/*
 * Room row for a freeze state per account and store; the composite key allows one row per pair.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "account_cancellation_scopes",
    primaryKeys = ["accountId", "storeId"],
    indices = [Index("accountId"), Index("state")],
)
data class AccountCancellationScopeEntity(
    val accountId: String,
    val storeId: String,
    val state: String,
)
