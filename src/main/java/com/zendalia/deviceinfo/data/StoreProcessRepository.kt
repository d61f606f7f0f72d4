/*
 * Wraps the API client's store business-process calls. Each network payload becomes a data object
 * tied to the active store id, and responses that don't match the request are rejected. Every
 * method takes the caller's active store id. Process keys pass through requireUUID before
 * key-based calls, and start-opening responses are matched against the client request id.
 * resolveOpening recovers an opening request through the client's online recovery and decodes the
 * raw response body itself.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.ApiEnvelope
import com.zendalia.deviceinfo.data.network.ApiResponseException
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.StoreBusinessCloseRequest
import com.zendalia.deviceinfo.data.network.StoreBusinessClosingPreviewPayload
import com.zendalia.deviceinfo.data.network.StoreBusinessOpeningRequest
import com.zendalia.deviceinfo.data.network.StoreBusinessProcessDetailsPayload
import com.zendalia.deviceinfo.data.network.StoreBusinessProcessPayload
import com.zendalia.deviceinfo.data.network.StoreChildProcessPayload
import com.zendalia.deviceinfo.data.network.StoreProcessRequest
import java.math.BigDecimal
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json

class StoreProcessRepository(
    private val api: EggApiClient
) {
    /**
     * Returns null when the server reports no business process. A returned process whose status is
     * anything other than RUNNING is treated as an invalid response and thrown.
     */
    suspend fun current(activeStoreId: String): StoreBusinessProcessDetailsData? {
        return api.currentStoreBusinessProcess()
            .businessProcess
            ?.toData(activeStoreId)
            ?.also { details ->
                if (details.process.status != "RUNNING") {
                    throw invalidProcessResponse("current business status")
                }
            }
    }

    /**
     * A random UUID becomes the clientRequestId unless the caller passes one. Unlike startOpening,
     * the response's clientRequestId is not compared with the one sent.
     */
    suspend fun start(
        activeStoreId: String,
        clientRequestId: String = UUID.randomUUID().toString(),
    ): StoreBusinessProcessData {
        return api.startStoreBusinessProcess(
            StoreProcessRequest(clientRequestId = clientRequestId)
        ).toData(activeStoreId)
    }

    @Throws(ApiResponseException::class)
    suspend fun startOpening(
        activeStoreId: String,
        request: StoreBusinessOpeningRequest,
    ): StoreBusinessProcessData {
        val process = api.startStoreBusinessProcess(request)
        // A reply carrying a different clientRequestId is rejected, so a response for another
        // request is never returned as this opening.
        if (process.clientRequestId != request.clientRequestId) throw invalidProcessResponse("opening request mismatch")
        return process.toData(activeStoreId)
    }

    suspend fun resolveOpening(
        activeStoreId: String,
        reference: OpeningRequestReference,
        onScopeVerified: () -> Unit,
    ) {
        // Throws IllegalArgumentException when the reference belongs to another store. A null
        // onlineRecovery on the client also throws, through requireNotNull.
        require(reference.storeId == activeStoreId)
        val recovery = requireNotNull(api.onlineRecovery)
        recovery.resolveOperation(
            reference = reference,
            operation = "POST /api/v1/store/business-processes/start",
            onScopeVerified = onScopeVerified,
        ) { body ->
            val json = Json { ignoreUnknownKeys = true }
            // Unknown keys are ignored and only the envelope's data payload is used. Its
            // clientRequestId must equal the reference's requestId, or require throws.
            val process = json.decodeFromString<ApiEnvelope<StoreBusinessProcessPayload>>(body).data
            require(process.clientRequestId == reference.requestId)
            process.toData(activeStoreId)
        }
    }

    suspend fun closingPreview(
        activeStoreId: String,
        businessProcessId: String,
    ): StoreBusinessClosingPreviewData {
        // This id goes through requirePositiveID, whereas the other key-based calls use
        // requireUUID on a process key.
        requirePositiveID(businessProcessId, "business process id")
        return api.storeBusinessClosingPreviewById(businessProcessId).toData(activeStoreId)
    }

    suspend fun close(
        activeStoreId: String,
        processKey: String,
        closingRemark: String,
        confirmedRunningTaskKeys: List<String> = emptyList(),
        checkVersion: String = "",
    ): StoreBusinessProcessData {
        val businessKey = requireUUID(processKey)
        return api.closeStoreBusinessProcess(
            businessKey = businessKey,
            request = StoreBusinessCloseRequest(
                closingRemark = closingRemark,
                confirmedRunningTaskKeys = confirmedRunningTaskKeys,
                checkVersion = checkVersion,
            ),
        ).toData(activeStoreId)
            .also { process ->
                if (process.processKey != processKey || process.status != "CLOSED") {
                    // The close counts only when the returned process has the requested key and
                    // status CLOSED. Otherwise this throws even though the server call itself
                    // returned normally.
                    throw invalidProcessResponse("closing process or status mismatch")
                }
            }
    }

    @Throws(ApiResponseException::class)
    suspend fun details(
        activeStoreId: String,
        processKey: String,
    ): StoreBusinessProcessDetailsData {
        val businessKey = requireUUID(processKey)
        return api.storeBusinessProcess(businessKey).toData(activeStoreId)
            .also {
                // Guards against the server returning details for a different process than the key
                // requested.
                if (it.process.processKey != processKey) {
                    throw invalidProcessResponse("business details key mismatch")
                }
            }
    }

    /**
     * Purchase and delivery only check the key's format. The returned child process is not
     * compared with processKey.
     */
    suspend fun purchase(activeStoreId: String, processKey: String): StoreChildProcessData {
        val businessKey = requireUUID(processKey)
        return api.storePurchaseProcess(businessKey).toData(activeStoreId)
    }

    suspend fun delivery(activeStoreId: String, processKey: String): StoreChildProcessData {
        val businessKey = requireUUID(processKey)
        return api.storeDeliveryProcess(businessKey).toData(activeStoreId)
    }
}

/*
 * Turns store process payloads from the network into data objects and rejects any response that
 * fails validation by throwing ApiResponseException. Each conversion checks that the store matches
 * the active store, that ids are positive numbers, that keys are UUIDs and that timestamps are
 * positive ISO instants. Details and closing-preview conversions first convert the business
 * process, then check their children or closing data against it. Shared helpers build every
 * failure, so most errors carry an "invalid <field>" message.
 */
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
        startedAtEpochMillis = parsedStartedAt,
        closedAtEpochMillis = parsedClosedAt,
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
        createdAtEpochMillis = parseProcessTime(createdAt, "child process createdAt"),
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
