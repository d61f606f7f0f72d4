/*
 * Carries a serializable summary of a store's customer page: a total count, two debt amounts kept
 * as strings, an empty-box balance and per-group count lists.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the input decode to zero, "0" or an empty list;
 * the task date and task lists default to null, so an absent value stays distinct from an empty
 * one.
 */
@Serializable
data class StoreCustomerPageSummaryPayload(
    val totalCount: Long = 0,
    val customerDebt: String = "0",
    val storeDebt: String = "0",
    val emptyBoxBalance: Long = 0,
    val groupCounts: List<StoreCustomerGroupCountPayload> = emptyList(),
    val todayTaskDate: String? = null,
    val todayTaskGroupCounts: List<StoreCustomerGroupCountPayload>? = null,
    val pendingTaskGroupCounts: List<StoreCustomerGroupCountPayload>? = null,
)
