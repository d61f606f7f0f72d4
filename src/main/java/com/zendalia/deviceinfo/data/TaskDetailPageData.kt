/*
 * Carries one task detail page: its key, type, date, tab, paging cursor, optional header and
 * content.
 */
package com.zendalia.deviceinfo.data

data class TaskDetailPageData(
    val taskKey: String,
    val taskType: String,
    val businessDate: String,
    val tab: String,
    val nextCursor: String,
    val header: TaskDetailHeaderData?,
    val delivery: DeliveryHomePageData? = null,
    val purchase: PurchaseHomePageData? = null,
)
