/*
 * Carries one user's task process record through kotlinx.serialization, with timestamps, box
 * count, income and expense text, an optional initial preparation, a current balance and a list of
 * adjustments.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from the input; the rest, including boxes and balance,
 * must be present or decoding fails.
 */
@Serializable
data class BusinessStatisticsProcess(
    val taskKey: String,
    val processKey: String,
    val userId: String,
    val userName: String,
    val taskType: String,
    val status: String,
    val startedAt: String? = null,
    val stoppedAt: String? = null,
    val completedAt: String? = null,
    val boxes: Long,
    val income: String,
    val expense: String,
    val initial: BusinessStatisticsPreparation? = null,
    val balance: BusinessStatisticsPreparation,
    val replenishments: List<BusinessStatisticsAdjustment> = emptyList()
)
