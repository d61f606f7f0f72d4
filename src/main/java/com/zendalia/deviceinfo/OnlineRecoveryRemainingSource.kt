/*
 * Loads a delivery task's remaining goods, empty and cash counts and submits recovery analyses for
 * it, tied to the account and store of the first verified session that load sees. Each analysis
 * request is first saved as a pending intent under the scope key plus task key. It is then sent to
 * the tracking service, checked against the current identity and the allowed statuses, and only
 * then removed. A leftover intent blocks any different request for that task. isCurrent is checked
 * again around each network call, so a session or store switch stops the work.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.local.RecoveryAnalysisIntent
import com.zendalia.deviceinfo.data.mapTaskDetailPage
import com.zendalia.deviceinfo.data.network.RecoveryAmountsPayload
import com.zendalia.deviceinfo.data.network.RecoveryAnalysisPayload
import com.zendalia.deviceinfo.data.network.RecoveryAnalysisRequest
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

internal class OnlineRecoveryRemainingSource(
    private val container: AppContainer,
    private val expectedScope: String? = null,
) : RecoveryRemainingSource {
    /**
     * Set once by the first load; until then scopeKey is null and isCurrent returns false.
     */
    private var account: String? = null
    private var store: String? = null

    override val scopeKey: String?
        get() = account?.let { user -> store?.let { active -> "https://shop.example|$user|$active" } }

    override suspend fun load(taskKey: String): RecoveryRemaining {
        val session = requireNotNull(container.sessionRepository.loadVerifiedSession()) { "请返回重新打开任务" }
        // Only the first load binds the identity; later loads keep the original pair, so a
        // switched session fails isCurrent instead of quietly binding to the new one.
        if (account == null) {
            account = session.userId
            store = session.activeStoreId
        }
        check(isCurrent()) { "当前账号或店铺已变化，请返回重新打开" }
        val payload = container.operatingLossApi.taskDetailPage(taskKey, "INITIAL", "")
        check(isCurrent()) { "当前账号或店铺已变化，请返回重新打开" }
        val task = mapTaskDetailPage(payload, requireNotNull(store), requireNotNull(account), taskKey, "INITIAL", "")
        require(task.taskType == "DELIVERY")
        val statistics = requireNotNull(task.header).statistics
        return requireNotNull(
            RecoveryDraft(
                goods = requireNotNull(statistics.goods).toString(),
                empty = requireNotNull(statistics.empty).toString(),
                money = requireNotNull(statistics.cash),
            ).values()
        ) { "任务剩余数据不完整，请返回刷新后重试" }
    }

    /**
     * Money is sent with scale 2, so 1.5 becomes "1.50"; setScale with no rounding mode throws if
     * nonzero decimals would be lost, such as 1.005.
     */
    override suspend fun analyze(taskKey: String, requestId: String, actual: RecoveryRemaining): RecoveryAnalysisPayload = analyzeConfirmed(taskKey,
        RecoveryAnalysisRequest(requestId, RecoveryAmountsPayload(
        actual.goods, actual.empty, actual.money.setScale(2).toPlainString())))

    override suspend fun pending(taskKey: String): RecoveryAnalysisRequest? {
        check(isCurrent())
        return container.recoveryAnalysisIntents.load("${scopeKey}|$taskKey")?.let {
            Json.decodeFromString(RecoveryAnalysisRequest.serializer().nullable, it.payload)
        }
    }

    override suspend fun analyzeConfirmed(
        taskKey: String,
        request: RecoveryAnalysisRequest,
    ): RecoveryAnalysisPayload {
        check(isCurrent()) { "当前账号或店铺已变化" }
        val intentKey = "${scopeKey}|$taskKey"
        val pendingRequest = pending(taskKey)
        // A saved request equal to this one is a retry and may go ahead; a different saved request
        // must be resolved first.
        check(pendingRequest == null || pendingRequest == request) {
            "请先核实上一笔分析结果"
        }
        val serializedRequest = Json.encodeToString(RecoveryAnalysisRequest.serializer(), request)
        // Saved before the network call, so an interrupted request stays pending and is returned
        // by pending on the next attempt.
        container.recoveryAnalysisIntents.save(RecoveryAnalysisIntent(intentKey, serializedRequest))
        val payload = container.trackingApi.analyzeRecovery(taskKey, request)
        check(isCurrent() && payload.taskKey == taskKey && payload.storeId == store && payload.userId == account) {
            "分析所属身份已变化"
        }
        require(payload.policyVersion == 1 && payload.status in setOf(
            "MATCHED", "FOUND", "NO_MATCH", "INSUFFICIENT",
            "PAYMENT_CONFIRMATION_REQUIRED", "OWNER_REQUIRED", "BALANCE_INSUFFICIENT",
        ))
        // Reached only after both checks pass; any failed check leaves the intent saved as
        // pending.
        container.recoveryAnalysisIntents.remove(intentKey, serializedRequest)
        return payload
    }

    override suspend fun isCurrent(): Boolean {
        val session = container.sessionRepository.loadVerifiedSession() ?: return false
        val verifiedAccount = account
        val verifiedStore = store
        return verifiedAccount != null && verifiedStore != null &&
            verifiedAccount == session.userId && verifiedStore == session.activeStoreId &&
            (expectedScope == null || expectedScope == scopeKey)
    }
}
