/*
 * Holds one recovery analysis as a serializable record: its identifiers, status text, baseline and
 * actual amounts, snapshot time, candidate list and optional billing.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Because notice and billing have defaults, decoding still succeeds when either field is absent
 * from the input.
 */
@Serializable
data class RecoveryAnalysisPayload(
    val analysisId: String,
    val taskKey: String,
    val storeId: String,
    val userId: String,
    val policyVersion: Int,
    val status: String,
    val message: String,
    val notice: String = "",
    val baseline: RecoveryAmountsPayload,
    val actual: RecoveryAmountsPayload,
    val snapshotAt: String,
    val candidates: List<RecoveryCandidatePayload>,
    val billing: RecoveryBilling? = null,
)
