/*
 * Carries one page of task records plus the store, user, date, timezone and paging totals
 * describing that page.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * No property has a default, so kotlinx.serialization decoding fails whenever any field is absent.
 */
@Serializable
data class EmployeeTaskRecords(
    val storeId: String,
    val userId: String,
    val date: String,
    val today: String,
    val businessTimezone: String,
    val taskType: String,
    val page: Int,
    val pageSize: Int,
    val total: Long,
    val missingStopCount: Long,
    val records: List<EmployeeTaskRecord>,
)
