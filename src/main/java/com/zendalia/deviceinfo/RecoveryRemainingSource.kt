/*
 * Defines where remaining recovery figures come from: load fetches them per task key, while
 * pending and analyze default to null; analyzeConfirmed parses a captured request's cash into a
 * BigDecimal and routes it through analyze.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.RecoveryAnalysisPayload
import com.zendalia.deviceinfo.data.network.RecoveryAnalysisRequest
import java.math.BigDecimal

interface RecoveryRemainingSource {
    val scopeKey: String?
        get() = null
    suspend fun isCurrent(): Boolean
    suspend fun load(taskKey: String): RecoveryRemaining
    suspend fun pending(taskKey: String): RecoveryAnalysisRequest? = null
    /**
     * Without an override, analyzeConfirmed also yields null through this default.
     */
    suspend fun analyze(taskKey: String, requestId: String, actual: RecoveryRemaining): RecoveryAnalysisPayload? = null
    /**
     * Analyzes the values captured in [request], keeping its client request id.
     */
    suspend fun analyzeConfirmed(taskKey: String, request: RecoveryAnalysisRequest): RecoveryAnalysisPayload? =
        analyze(
            taskKey,
            request.clientRequestId,
            RecoveryRemaining(
                goods = request.actual.goods,
                empty = request.actual.empty,
                money = BigDecimal(request.actual.cash),
            ),
        )
}
