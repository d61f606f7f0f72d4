/*
 * Serializable batch of tracking records for one task and device session, with an optional latest
 * fix.
 */
package com.zendalia.deviceinfo.tracking

import kotlinx.serialization.Serializable

/**
 * When decoding, absent fields fall back to policy version 1, status ACTIVE and no latest fix.
 */
@Serializable
data class TrackingBatch(
    val taskKey: String,
    val batchId: String,
    val deviceSessionId: String,
    val policyVersion: Int = 1,
    val trackingStatus: String = "ACTIVE",
    val latest: TrackingFix? = null,
    val records: List<TrackingRecord>,
)
