/*
 * Room row caching a task start request with its account, store, process key, task type and what
 * was carried at start. Money amounts are stored as text, box counts as Int.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only client_request_id is the key, so several rows for the same account, store and task type can
 * coexist when their request ids differ.
 */
@Entity(tableName = "pending_task_start_cache")
data class PendingTaskStartCacheEntity(
    @PrimaryKey @ColumnInfo(name = "client_request_id") val clientRequestId: String,
    @ColumnInfo(name = "account_id") val accountId: String,
    @ColumnInfo(name = "store_id") val storeId: String,
    @ColumnInfo(name = "business_process_key") val businessProcessKey: String,
    @ColumnInfo(name = "task_type") val taskType: String,
    @ColumnInfo(name = "carried_goods_boxes") val carriedGoodsBoxes: Int,
    @ColumnInfo(name = "carried_change_amount") val carriedChangeAmount: String,
    @ColumnInfo(name = "carried_empty_boxes") val carriedEmptyBoxes: Int,
    @ColumnInfo(name = "carried_cash_amount") val carriedCashAmount: String,
    @ColumnInfo(name = "created_at_epoch_millis") val createdAtEpochMillis: Long,
)
