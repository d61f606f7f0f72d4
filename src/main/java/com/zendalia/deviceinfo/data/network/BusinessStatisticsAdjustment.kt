/*
 * Records one statistics adjustment, with its id, time, and before-and-after snapshots.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Serialization requires BusinessStatisticsPreparation to be serializable as well.
 */
@Serializable
data class BusinessStatisticsAdjustment(
    val id: String,
    val occurredAt: String,
    val before: BusinessStatisticsPreparation,
    val after: BusinessStatisticsPreparation
)
