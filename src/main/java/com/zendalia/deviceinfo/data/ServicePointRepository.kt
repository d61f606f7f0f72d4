/*
 * Runs service-point recharge orders for one user and store by pairing remote API calls with local
 * rows, so that an order whose outcome is unknown can be recovered later. Every public call first
 * checks that the session's user and active store still match. Many calls check again after
 * network work, so a switch during the call fails instead of writing stale data. The create method
 * reserves a local row with a client request id before it calls the API, recovery looks the order
 * up by that id, and save writes the server's order back onto the row after ownership checks. The
 * rechargeIssues method merges remote issues with local pending rows into a list of orders that
 * need attention.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.ServicePointDao
import com.zendalia.deviceinfo.data.local.ServicePointOpeningEntity
import com.zendalia.deviceinfo.data.local.ServicePointOrderEntity
import com.zendalia.deviceinfo.data.local.SessionBootstrapDao
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.RechargeIssuePayload
import com.zendalia.deviceinfo.data.network.ServicePointAccount
import com.zendalia.deviceinfo.data.network.ServicePointApi
import com.zendalia.deviceinfo.data.network.ServicePointOrder
import com.zendalia.deviceinfo.data.network.ServicePointOrderRequest
import com.zendalia.deviceinfo.data.network.unresolvedServicePointOrder

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class ServicePointRepository(
    val api: ServicePointApi,
    val dao: ServicePointDao,
    private val session: SessionBootstrapDao
) {
    /**
     * Serializes create, so two concurrent calls for the same key share one reservation instead of
     * minting two request ids.
     */
    private val mutex = Mutex()
    /**
     * Keyed by user, store and package. An entry stays when api.create or save throws, so a retry
     * sends the same clientRequestId. It is removed only after save succeeds.
     */
    private val reservations = mutableMapOf<Triple<String, String, String>, ServicePointOrderEntity>()
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Consulted only when the server has no order for a request id. When it is null or returns
     * null, recovery always reports the request as still processing.
     */
    var receiptResolver: (suspend (String) -> OnlineRequestResolution?)? = null

    /**
     * Throws IllegalStateException when no session row exists or its user or active store differs.
     */
    suspend fun requireScope(userId: String, storeId: String) {
        val entity = session.load()
        check(entity?.userId == userId && entity?.activeStoreId == storeId) { "账号或店铺已切换，请重新进入服务点页面" }
    }

    suspend fun account(userId: String, storeId: String): ServicePointAccount {
        requireScope(userId, storeId)
        val account = api.account()
        // Rejects an account answered for another store, and the second scope check catches a
        // session switch during the request.
        check(account.storeId == storeId)
        requireScope(userId, storeId)
        return account
    }

    suspend fun create(userId: String, storeId: String, packageCode: String): ServicePointOrder = mutex.withLock {
        requireScope(userId, storeId)
        val activeKey = Triple(userId, storeId, packageCode)
        // Reuses the reserved request for the same user, store and package until it is saved.
        val row = reservations[activeKey] ?: ServicePointOrderRequest(
            clientRequestId = UUID.randomUUID().toString(), packageCode = packageCode, expectedStoreId = storeId, expectedAccountId = userId
        ).let { request ->
            ServicePointOrderEntity(
                requestId = request.clientRequestId, accountId = userId, storeId = storeId, packageCode = packageCode,
                requestJson = json.encodeToString(ServicePointOrderRequest.serializer(), request)
            )
        }.also { dao.insert(it); reservations[activeKey] = it }
        // Decodes the stored JSON rather than building a new request, so a retry resends exactly
        // the request that was reserved first.
        val order = api.create(json.decodeFromString(ServicePointOrderRequest.serializer(), row.requestJson))
        save(row, order).also { reservations.remove(activeKey) }
    }

    suspend fun recover(row: ServicePointOrderEntity): ServicePointOrder = recoverLocked(row)

    private suspend fun recoverLocked(row: ServicePointOrderEntity): ServicePointOrder {
        requireScope(row.accountId, row.storeId)
        val order = try {
            api.byRequest(row.requestId)
        } catch (error: ApiException) {
            // Only a not-found error goes to the resolver. Any other API error propagates
            // unchanged.
            if (error.code != "SERVICE_POINTS_ORDER_NOT_FOUND") throw error
            // A state of NOT_APPLIED or FAILED closes the row and throws
            // CLIENT_REQUEST_NOT_APPLIED, and SUCCEEDED retries the lookup once. Any other state,
            // or none, throws CLIENT_REQUEST_PROCESSING and leaves the row as it was.
            when (receiptResolver?.invoke(row.requestId)?.state) {
                "NOT_APPLIED", "FAILED" -> { dao.update(row.copy(state = "CLOSED")); throw ApiException("CLIENT_REQUEST_NOT_APPLIED", "原充值未完成，请重新选择充值", 409, row.requestId) }
                "SUCCEEDED" -> api.byRequest(row.requestId)
                else -> throw ApiException("CLIENT_REQUEST_PROCESSING", "原充值结果正在核实，请勿重复下单", 409, row.requestId)
            }
        }
        return save(row, order)
    }

    suspend fun paymentLaunched(userId: String, storeId: String, order: ServicePointOrder) {
        requireScope(userId, storeId)
        check(order.userId == userId && order.storeId == storeId)
        // Marks the row for this request uncertain once payment starts.
        dao.markUncertain(order.clientRequestId, userId, storeId, true)
    }
    suspend fun refresh(userId: String, storeId: String, order: ServicePointOrder, close: Boolean = false): ServicePointOrder {
        requireScope(userId, storeId)
        check(order.storeId == storeId)
        // Passing close asks the server to close the order; otherwise it is only refetched. The
        // reply must name the same order and store.
        val refreshed = api.order(order.id, if (close) "close" else "refresh")
        check(refreshed.storeId == storeId && refreshed.id == order.id)
        // The refreshed order is persisted only when a matching local row exists; otherwise it is
        // just returned.
        dao.find(order.clientRequestId, userId, storeId)?.let { save(it, refreshed) }
        requireScope(userId, storeId)
        return refreshed
    }

    private suspend fun save(row: ServicePointOrderEntity, order: ServicePointOrder): ServicePointOrder {
        // An empty packageCode on the row skips the package comparison. The copy keeps requestJson
        // and replaces only the order key, the state and the stored order JSON.
        check(order.storeId == row.storeId && order.userId == row.accountId && order.clientRequestId == row.requestId &&
            (row.packageCode.isEmpty() || order.packageCode == row.packageCode)) { "充值订单归属或套餐不一致" }
        dao.update(row.copy(orderKey = order.id, state = order.state, orderJson = json.encodeToString(ServicePointOrder.serializer(), order)))
        requireScope(row.accountId, row.storeId)
        return order
    }

    suspend fun pendingAll(userId: String, storeId: String): List<ServicePointOrderEntity> = dao.pendingAll(userId, storeId)

    suspend fun rechargeIssues(userId: String, storeId: String): List<RechargeIssuePayload> {
        requireScope(userId, storeId)
        // When fetching remote issues fails, the list starts empty so local rows are still
        // checked. Cancellation is rethrown so coroutine cancellation still works.
        val payloads: MutableList<RechargeIssuePayload> = try {
            api.rechargeIssues().filter { it.order.storeId == storeId && it.order.userId == userId }.toMutableList()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            mutableListOf()
        }
        // Terminal orders drop out of the list. The rest are refreshed and saved, and they stay
        // listed as VERIFICATION_UNRESOLVED only when the state is REVIEW or lastError is
        // non-blank.
        dao.pendingAll(userId, storeId).forEach { row ->
            try {
                val order = recover(row)
                if (order.terminal) payloads.removeAll { it.order.clientRequestId == row.requestId }
                else {
                    val refreshed = api.order(order.id, "refresh")
                    save(row, refreshed)
                    val ambiguous = refreshed.state == "REVIEW" || refreshed.lastError.isNotBlank()
                    dao.markUncertain(row.requestId, userId, storeId, ambiguous)
                    payloads.removeAll { it.order.clientRequestId == row.requestId }
                    if (ambiguous) payloads += RechargeIssuePayload(refreshed, "VERIFICATION_UNRESOLVED")
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Rows that recovery found NOT_APPLIED are already closed, so they are left out.
                if (error is ApiException && error.code == "CLIENT_REQUEST_NOT_APPLIED") return@forEach
                // On any other failure, a row stays visible only if it was already UNCERTAIN or
                // REVIEW or the server listed it. If it is not listed yet, it is added from its
                // cached order JSON, or from unresolvedServicePointOrder when the cache is blank
                // or fails to parse.
                val hadVisibility = row.state in setOf("UNCERTAIN", "REVIEW") || payloads.any { it.order.clientRequestId == row.requestId }
                if (hadVisibility) {
                    dao.markUncertain(row.requestId, userId, storeId, true)
                    if (payloads.none { it.order.clientRequestId == row.requestId }) {
                        val cached = row.orderJson.takeIf(String::isNotBlank)?.let {
                            runCatching { json.decodeFromString(ServicePointOrder.serializer(), it) }.getOrNull()
                        }
                        payloads += RechargeIssuePayload(cached ?: unresolvedServicePointOrder(row), "VERIFICATION_UNRESOLVED")
                    }
                }
            }
        }
        requireScope(userId, storeId)
        // Keeps the first entry for each request id and then sorts newest createdAt first.
        return payloads.distinctBy { it.order.clientRequestId }.sortedByDescending { it.order.createdAt }
    }

    suspend fun claimOpeningReminder(userId: String, storeId: String, key: String, points: ServicePointAccount): Boolean {
        requireScope(userId, storeId)
        // Returns false without touching storage when the store differs, the key is blank or the
        // balance is not numeric; for example "12.5" passes and "" fails.
        if (points.storeId != storeId || key.isBlank() || points.balancePoints.toBigDecimalOrNull() == null) return false
        queueOpeningCheck(userId, storeId, key)
        // True only when exactly one row was finished and the account needs a reminder. The check
        // is recorded even when no reminder is needed.
        return dao.finishOpeningCheck(userId, storeId, key, System.currentTimeMillis()) == 1 && points.needsOpeningReminder()
    }

    suspend fun queueOpeningCheck(userId: String, storeId: String, key: String) {
        requireScope(userId, storeId)
        // Stores the opening row with 0 as its last value, before claimOpeningReminder finishes it
        // with the current time.
        dao.claimReminder(ServicePointOpeningEntity(userId, storeId, key, 0))
    }
}
