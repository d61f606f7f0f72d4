/*
 * Holds one store's business statistics snapshot as a serializable record, with a summary,
 * category and process lists, and warnings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * A JSON object without closedAt or warnings still decodes, with null and an empty list; every
 * other field must be present.
 */
@Serializable
data class BusinessStatisticsPayload(
    val storeId: String,
    val businessKey: String,
    val status: String,
    val startedAt: String,
    val closedAt: String? = null,
    val snapshotAt: String,
    val businessTimezone: String,
    val activeBusinessKey: String,
    val summary: BusinessStatisticsSummary,
    val categories: List<BusinessStatisticsCategory>,
    val processes: List<BusinessStatisticsProcess>,
    val warnings: List<String> = emptyList()
)
