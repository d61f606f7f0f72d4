/*
 * Turns store process payloads from the network into data objects and rejects any response that
 * fails validation by throwing ApiResponseException. Each conversion checks that the store matches
 * the active store, that ids are positive numbers, that keys are UUIDs and that timestamps are
 * positive ISO instants. Details and closing-preview conversions first convert the business
 * process, then check their children or closing data against it. Shared helpers build every
 * failure, so most errors carry an "invalid <field>" message.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.ApiResponseException
import com.zendalia.deviceinfo.data.network.StoreBusinessClosingPreviewPayload
import com.zendalia.deviceinfo.data.network.StoreBusinessProcessDetailsPayload
import com.zendalia.deviceinfo.data.network.StoreBusinessProcessPayload
import com.zendalia.deviceinfo.data.network.StoreChildProcessPayload
import java.math.BigDecimal
import java.time.Instant
import java.util.UUID

private const val BUSINESS_STATUS_RUNNING = "RUNNING"
private const val BUSINESS_STATUS_CLOSED = "CLOSED"

private fun StoreBusinessProcessPayload.toData(
    activeStoreId: String?,
): StoreBusinessProcessData {
    requireStore(storeId, activeStoreId)
    requirePositiveID(id, "business process id")
    requireUUID(processKey)
    // Only the two exact status strings pass; any other spelling, including lowercase, is
    // rejected.
    if (status !in setOf(BUSINESS_STATUS_RUNNING, BUSINESS_STATUS_CLOSED)) {
        throw invalidProcessResponse("business process status")
    }
    val parsedStartedAt = parseProcessTime(startedAt, "business process startedAt")
    val parsedClosedAt = closedAt?.let { value ->
        parseProcessTime(value, "business process closedAt")
    }
    // Status and closedAt must agree: a RUNNING process with closedAt, or a CLOSED one without it,
    // is rejected. Since && binds tighter than ||, each status is paired with its own closedAt
    // test.
    if (
        status == BUSINESS_STATUS_RUNNING && parsedClosedAt != null ||
        status == BUSINESS_STATUS_CLOSED && parsedClosedAt == null
    ) {
        throw invalidProcessResponse("business process close state")
    }
    return StoreBusinessProcessData(
        id = id,
        processKey = processKey,
        storeId = storeId,
        status = status,
        startedAt = parsedStartedAt,
        closedAt = parsedClosedAt,
        servicePoints = servicePoints,
    )
}

private fun StoreBusinessProcessDetailsPayload.toData(
    activeStoreId: String?,
): StoreBusinessProcessDetailsData {
    val business = process.toData(activeStoreId)
    // Every purchase and delivery child must name this key as its parent, so a child of another
    // business process fails the whole details response.
    val expectedParentKey = business.processKey
    return StoreBusinessProcessDetailsData(
        process = business,
        purchaseProcesses = purchaseProcesses.map { child ->
            child.toData(activeStoreId, expectedParentKey)
        },
        deliveryProcesses = deliveryProcesses.map { child ->
            child.toData(activeStoreId, expectedParentKey)
        },
    )
}

private fun StoreBusinessClosingPreviewPayload.toData(
    activeStoreId: String?,
): StoreBusinessClosingPreviewData {
    val business = process.toData(activeStoreId)
    // Only a running business process can be shown as a closing preview.
    if (business.status != BUSINESS_STATUS_RUNNING) {
        throw invalidProcessResponse("closing preview business status")
    }
    if (
        !check.todoCounts.keys.containsAll(BUSINESS_CLOSING_TODO_KEYS) ||
        check.todoCounts.values.any { count -> count < 0L } ||
        check.pendingReviewCount < 0L
    ) {
        throw invalidProcessResponse("closing check counts")
    }
    val tasks = check.runningTasks.map { task ->
        requirePositiveID(task.assignedUserId, "closing task employee")
        if (
            task.taskType !in setOf("PURCHASE", "DELIVERY") ||
            task.status !in setOf("PENDING", "IN_PROGRESS")
        ) {
            throw invalidProcessResponse("closing task state")
        }
        StoreBusinessClosingTaskData(
            taskKey = requireUUID(task.taskKey),
            businessProcessKey = requireUUID(task.businessProcessKey),
            taskType = task.taskType,
            assignedUserId = task.assignedUserId,
            assignedUserName = task.assignedUserName,
            status = task.status,
        )
    }
    val parsedCheck = StoreBusinessClosingCheckData(
        todoCounts = check.todoCounts,
        pendingReviewCount = check.pendingReviewCount,
        runningTasks = tasks,
    )
    // Keys are compared after requireUUID has put them in canonical form, so two keys differing
    // only in letter case count as duplicates. With three tasks where two share a key, 2 distinct
    // against 3 listed throws.
    if (parsedCheck.runningTasks.distinctBy(StoreBusinessClosingTaskData::taskKey).size != parsedCheck.runningTasks.size) {
        throw invalidProcessResponse("duplicate closing tasks")
    }
    // A missing inventory stays null. Otherwise all seven values must be non-negative decimals,
    // and the first failing value rejects the preview.
    val inventory = currentInventory?.let { values ->
        listOf(
            values.currentBoxes,
            values.currentLooseItems,
            values.currentEmptyBoxes,
            values.cashBalance,
            values.wechatBalance,
            values.alipayBalance,
            values.otherBalance,
        ).forEach { value ->
            if (!isNonnegativeDecimal(value)) {
                throw invalidProcessResponse("closing current inventory")
            }
        }
        StoreInventoryValuesData(
            currentBoxes = values.currentBoxes,
            currentLooseItems = values.currentLooseItems,
            currentEmptyBoxes = values.currentEmptyBoxes,
            cashBalance = values.cashBalance,
            wechatBalance = values.wechatBalance,
            alipayBalance = values.alipayBalance,
            otherBalance = values.otherBalance,
        )
    }
    // Without blockers, a closable preview must carry an inventory snapshot and its version.
    if (!parsedCheck.hasBlockers && (inventory == null || checkVersion.isBlank())) {
        throw invalidProcessResponse("closing check snapshot missing")
    }
    return StoreBusinessClosingPreviewData(
        process = business,
        check = parsedCheck,
        currentInventory = inventory,
        checkVersion = checkVersion,
    )
}

/**
 * Text that BigDecimal cannot parse, such as an empty string, yields false instead of throwing.
 * "-0.00" has signum 0 and passes.
 */
private fun isNonnegativeDecimal(value: String): Boolean =
    runCatching { BigDecimal(value).signum() >= 0 }.getOrDefault(false)

private fun StoreChildProcessPayload.toData(
    activeStoreId: String?,
    expectedBusinessKey: String? = null,
): StoreChildProcessData {
    requireStore(storeId, activeStoreId)
    requirePositiveID(id, "child process id")
    requirePositiveID(businessProcessId, "business process id")
    requireUUID(processKey)
    requireUUID(businessProcessKey)
    // With the default null, the parent check is skipped and any valid UUID parent key is
    // accepted.
    if (expectedBusinessKey != null && businessProcessKey != expectedBusinessKey) {
        throw invalidProcessResponse("child process parent mismatch")
    }
    return StoreChildProcessData(
        id = id,
        processKey = processKey,
        storeId = storeId,
        businessProcessId = businessProcessId,
        businessProcessKey = businessProcessKey,
        createdAt = parseProcessTime(createdAt, "child process createdAt"),
    )
}

private fun requireStore(responseStoreId: String, activeStoreId: String?) {
    // A null activeStoreId never equals a String, so with no active store every process response
    // is rejected.
    if (responseStoreId != activeStoreId) {
        throw invalidProcessResponse("process store mismatch")
    }
}

internal fun requirePositiveID(value: String, field: String) {
    // Non-numeric text and values beyond Long's range become null and then 0, so they fail like
    // zero and negatives. For example, "abc" becomes 0 and is rejected.
    if ((value.toLongOrNull() ?: 0L) <= 0L) {
        throw invalidProcessResponse(field)
    }
}

/**
 * Returns the canonical lowercase form of the UUID. On failure, the parser's exception is wrapped
 * directly, without an "invalid <field>" message.
 */
internal fun requireUUID(value: String): String =
    runCatching { UUID.fromString(value).toString() }
        .getOrElse { error -> throw ApiResponseException(error) }

/**
 * Both a parse failure and a time at or before the epoch (millis not above 0) are rejected. Either
 * way, the error is wrapped with the field name.
 */
private fun parseProcessTime(value: String, field: String): Long =
    runCatching { Instant.parse(value).toEpochMilli().also { require(it > 0L) } }
        .getOrElse { error -> throw invalidProcessResponse(field, error) }

/**
 * Each validation failure becomes an ApiResponseException whose cause is an
 * IllegalArgumentException reading "invalid <field>", with any original error kept as its cause.
 */
private fun invalidProcessResponse(
    field: String,
    cause: Throwable? = null,
): ApiResponseException = ApiResponseException(IllegalArgumentException("invalid $field", cause))
