/*
 * Keeps service-point orders as records in an OnlineRequestDao under a "service-point:"-prefixed
 * request id, and mirrors each row in memory so reads can return the full entity. Lookups accept
 * both the prefixed id and a bare id, and count only records whose account, store and server scope
 * match. Non-final updates refresh the stored order key, while PAID or CLOSED deletes the records.
 * Opening reminders live only in memory, keyed by account, store and business key.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.OnlineRequestDao
import com.zendalia.deviceinfo.data.local.OnlineRequestRecord
import com.zendalia.deviceinfo.data.local.ServicePointDao
import com.zendalia.deviceinfo.data.local.ServicePointOpeningEntity
import com.zendalia.deviceinfo.data.local.ServicePointOrderEntity
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

internal class OnlineServicePointState(
    private val requests: OnlineRequestDao,
    serverScope: String
) : ServicePointDao {
    private val baseServerScope = serverScope
    /**
     * Keyed by the bare request id; projection prefers these rows over rebuilding an entity from
     * the record.
     */
    private val forms = ConcurrentHashMap<String, ServicePointOrderEntity>()
    // A stored value of 0 marks an opening check that has not been finished yet.
    private val reminders = ConcurrentHashMap<Triple<String, String, String>, Long>()
    /**
     * Recomputed through SessionStorageScope.bind on every access, so each call uses the value
     * bound at that moment rather than one fixed at construction.
     */
    private val serverScope: String get() = SessionStorageScope.bind(baseServerScope)
    /**
     * The record is written before the row is cached, so if the DAO insert throws, nothing is
     * cached.
     */
    override suspend fun insert(row: ServicePointOrderEntity) {
        requests.insert(
            OnlineRequestRecord(
                requestId = "service-point:${row.requestId}",
                accountId = row.accountId,
                storeId = row.storeId,
                serverScope = serverScope,
                operation = "SERVICE_POINT_ORDER",
                targetKey = row.orderKey,
                requestHash = "",
                createdAt = row.createdAt
            )
        )
        forms[row.requestId] = row
    }

    override suspend fun update(row: ServicePointOrderEntity) {
        forms[row.requestId] = row
        // A bare-id record counts only if its operation is one of the three order operations, so
        // an unrelated request sharing that id is left alone; both lookups must then match
        // account, store and scope.
        val matching = listOfNotNull(
            requests.find("service-point:${row.requestId}"),
            requests.find(row.requestId).takeIf { it?.operation in setOf(
                "SERVICE_POINT_ORDER",
                "SERVICE_POINT_ORDER_UNCERTAIN",
                "POST /api/v1/store/service-points/orders"
            ) }
        )
            .filter { it.accountId == row.accountId && it.storeId == row.storeId && it.serverScope == serverScope }
        // A PAID or CLOSED state ends the order: its records are deleted and the cached row
        // dropped, so pending and find stop returning it.
        if (row.state in setOf("PAID", "CLOSED")) {
            matching.forEach { request -> requests.delete(request.requestId) }
            forms.remove(row.requestId)
        } else {
            // Only the target key changes, so the operation and any uncertain flag stay as they
            // were.
            matching.forEach { request -> requests.update(request.copy(targetKey = row.orderKey)) }
        }
    }

    override suspend fun pending(account: String, store: String): ServicePointOrderEntity? = requests
        .pending(account, store)
        .firstOrNull { it.operation in setOf(
            "SERVICE_POINT_ORDER",
            "SERVICE_POINT_ORDER_UNCERTAIN",
            "POST /api/v1/store/service-points/orders"
        ) && it.serverScope == serverScope }
        ?.projection()

    /**
     * A prefixed and a bare record for the same order both project to the same requestId;
     * distinctBy keeps the first one.
     */
    override suspend fun pendingAll(account: String, store: String): List<ServicePointOrderEntity> = requests
        .pending(account, store)
        .filter { it.operation in setOf(
            "SERVICE_POINT_ORDER",
            "SERVICE_POINT_ORDER_UNCERTAIN",
            "POST /api/v1/store/service-points/orders"
        ) && it.serverScope == serverScope }
        .map { it.projection() }
        .distinctBy { it.requestId }

    /**
     * Marking uncertain renames the operation, which projection turns into state UNCERTAIN;
     * passing false sets it back to SERVICE_POINT_ORDER.
     */
    override suspend fun markUncertain(request: String, account: String, store: String, uncertain: Boolean) {
        listOfNotNull(
            requests.find("service-point:$request"),
            requests.find(request)
        )
            .filter { it.accountId == account && it.storeId == store && it.serverScope == serverScope && it.operation in setOf("SERVICE_POINT_ORDER", "SERVICE_POINT_ORDER_UNCERTAIN", "POST /api/v1/store/service-points/orders") }
            .forEach {
                requests.update(it.copy(operation = if (uncertain) "SERVICE_POINT_ORDER_UNCERTAIN" else "SERVICE_POINT_ORDER"))
            }
    }

    /**
     * The prefixed record wins, and the bare id is looked up only when no prefixed record exists;
     * unlike update, no operation check is applied here.
     */
    override suspend fun find(request: String, account: String, store: String): ServicePointOrderEntity? = (
        requests.find("service-point:$request") ?: requests.find(request)
    )?.takeIf { it.accountId == account && it.storeId == store && it.serverScope == serverScope }?.projection()

    /**
     * Returns 1 only for the first claim of an account/store/key triple; later claims return -1
     * and keep the first shownAt.
     */
    override suspend fun claimReminder(row: ServicePointOpeningEntity): Long = if (reminders.putIfAbsent(
            Triple(row.accountId, row.storeId, row.businessKey),
            row.shownAt
        ) == null
    ) 1 else -1

    /**
     * True only when the stored value is 0, for example after a claim whose shownAt was 0.
     */
    override suspend fun pendingOpening(account: String, store: String, key: String): Boolean = reminders[Triple(account, store, key)]?.let { it == 0L } == true

    /**
     * Atomic compare-and-replace: with 0 stored and at = 500, the value becomes 500 and 1 is
     * returned; a second call finds 500 and returns 0, as does a key never claimed.
     */
    override suspend fun finishOpeningCheck(account: String, store: String, key: String, at: Long): Int = if (reminders.replace(
            Triple(account, store, key),
            0,
            at
        )
    ) 1 else 0

    /**
     * Without a cached row, the entity is rebuilt from the record with an empty clientId and
     * reason, and orderKey keeps targetKey only if it parses as a UUID, otherwise "".
     */
    private fun OnlineRequestRecord.projection(): ServicePointOrderEntity = forms[requestId.removePrefix("service-point:")]
        ?.let { if (operation == "SERVICE_POINT_ORDER_UNCERTAIN") it.copy(state = "UNCERTAIN") else it }
        ?: ServicePointOrderEntity(
            requestId = requestId.removePrefix("service-point:"),
            accountId = accountId,
            storeId = storeId,
            packageCode = "",
            orderKey = targetKey.takeIf { runCatching { UUID.fromString(it) }.isSuccess }.orEmpty(),
            state = if (operation == "SERVICE_POINT_ORDER_UNCERTAIN") "UNCERTAIN" else "CREATING",
            requestJson = "",
            createdAt = createdAt
        )
}
