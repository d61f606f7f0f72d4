/*
 * Holds one service point order per request, account and store; new orders start as CREATING,
 * stamped with their creation time.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.Entity

@Entity(tableName = "service_point_orders", primaryKeys = ["requestId", "accountId", "storeId"])
data class ServicePointOrderEntity(val requestId: String, val accountId: String, val storeId: String, val packageCode: String, val orderKey: String = "", val state: String = "CREATING", val requestJson: String, val orderJson: String = "", val createdAt: Long = System.currentTimeMillis())
