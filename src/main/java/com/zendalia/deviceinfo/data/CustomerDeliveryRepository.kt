/*
 * Wraps the delivery API client for one store, runs each call on the IO dispatcher, maps the
 * payloads to data objects with toData(expectedStoreId) and checks each response with require,
 * which throws IllegalArgumentException on any mismatch. Most writes go through executeIdempotent.
 * It keeps one client request id per operation key in pendingRequestIds, so a retry after an
 * unclear failure sends the same id again. The first completion body is held under that id so the
 * resent request matches it. cancel keeps its id in the same map by its own rules, and reads check
 * counts, keys and store ids before they return.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.CustomerDeliveryAdjustmentPayload
import com.zendalia.deviceinfo.data.network.CustomerDeliveryBreakageRequest
import com.zendalia.deviceinfo.data.network.CustomerDeliveryCompletionRequest
import com.zendalia.deviceinfo.data.network.CustomerDeliveryDepositDeductionRequest
import com.zendalia.deviceinfo.data.network.CustomerDeliveryDepositRequest
import com.zendalia.deviceinfo.data.network.CustomerDeliveryPaymentConfirmationRequest
import com.zendalia.deviceinfo.data.network.CustomerDeliveryPaymentMethodChangeRequest
import com.zendalia.deviceinfo.data.network.CustomerDeliveryPriorityRequest
import com.zendalia.deviceinfo.data.network.CustomerDeliveryRemarkRequest
import com.zendalia.deviceinfo.data.network.CustomerDeliveryReturnRefundRequest
import com.zendalia.deviceinfo.data.network.CustomerDeliveryTaskCreateRequest
import com.zendalia.deviceinfo.data.network.CustomerDeliveryTaskMutationRequest
import com.zendalia.deviceinfo.data.network.CustomerDeliveryTaskPayload
import com.zendalia.deviceinfo.data.network.CustomerDeliveryWorkItemPayload
import com.zendalia.deviceinfo.data.network.DeliveryCollectionConfirmationRequest
import com.zendalia.deviceinfo.data.network.DeliveryCollectionDepositRequest
import com.zendalia.deviceinfo.data.network.DeliveryCollectionPagePayload
import com.zendalia.deviceinfo.data.network.DeliveryCollectionPayload
import com.zendalia.deviceinfo.data.network.DeliveryCombinedPayment
import com.zendalia.deviceinfo.data.network.DeliveryCompletionContextPayload
import com.zendalia.deviceinfo.data.network.DeliveryReviewRevisionPayload
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.ui.CustomerDeliveryCompletionDraft
import com.zendalia.deviceinfo.ui.DeliveryCollectionCard
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Each call either returns data that passed its checks or throws. The only state kept between
 * calls is the two request maps, and they are shared by all callers of this instance.
 */
class CustomerDeliveryRepository(
    internal val api: EggApiClient,
    internal val expectedStoreId: String,
) {
    /**
     * Maps an operation key such as "complete:<taskKey>" to the request id it is using.
     * computeIfAbsent on the concurrent map gives coroutines that use the same key at the same
     * time one shared id.
     */
    private val pendingRequestIds = ConcurrentHashMap<String, String>()
    // Completion requests kept per request id so a retry resends the same content.
    internal val frozenCompletions = ConcurrentHashMap<String, CustomerDeliveryCompletionRequest>()

    /**
     * Runs operation with a request id for operationKey. The id is released on success or on a
     * final API error, and kept when the outcome is unclear so the next call with the same key
     * reuses it.
     */
    internal suspend fun <T> executeIdempotent(
        operationKey: String,
        operation: suspend (String) -> T,
    ): T {
        // The first call for a key creates a fresh UUID; later calls get the stored one until it
        // is removed.
        val requestId = pendingRequestIds.computeIfAbsent(operationKey) { UUID.randomUUID().toString() }
        try {
            val result = operation(requestId)
            // The two-argument remove only drops the entry while it still maps to this id, so it
            // never clears an id that another call put there.
            pendingRequestIds.remove(operationKey, requestId)
            // Completions are held by request id, so once the id is released the next attempt
            // builds its body from fresh arguments.
            frozenCompletions.remove(requestId)
            return result
        } catch (error: Exception) {
            // Keep the request id for a retry only when the outcome is ambiguous:
            // non-API failures, non-definitive cancellation errors and unresolved
            // completion request states.
            val code = (error as? ApiException)?.code
            // Cancellation keys keep their id unless definitiveCancellationError says the server
            // gave a final answer.
            val retainAmbiguousCancellation = operationKey.startsWith("cancel:") &&
                !definitiveCancellationError(error)
            // For completion and review revision, these three codes mean the server may still
            // apply or has applied the request. Example: "complete:k1" failing with
            // CLIENT_REQUEST_PROCESSING keeps its id, while "deposit:k1" failing with the same
            // code releases it.
            val retainAmbiguousCompletion = (operationKey.startsWith("complete:") ||
                operationKey.startsWith("review-revise:")) &&
                code in setOf(
                    "CLIENT_REQUEST_PROCESSING",
                    "CLIENT_REQUEST_RESULT_UNKNOWN",
                    "CLIENT_REQUEST_UNKNOWN",
                )
            // Only API errors can release the id. Any other exception, including coroutine
            // cancellation, keeps the id, because the request may have reached the server.
            if (error is ApiException && !retainAmbiguousCancellation && !retainAmbiguousCompletion) {
                pendingRequestIds.remove(operationKey, requestId)
                frozenCompletions.remove(requestId)
            }
            // The original error is rethrown unchanged in every case.
            throw error
        }
    }

    /**
     * Fetches the worklist, optionally for one task, whose key must pass requireRealtimeUUID. It
     * parses dates, instants and amounts, then checks each list against the count the server sent.
     */
    suspend fun worklist(taskKey: String? = null): CustomerDeliveryWorklistData = withContext(Dispatchers.IO) {
        val payload = api.customerDeliveryWorklist(taskKey?.requireRealtimeUUID())
        val businessDate = LocalDate.parse(payload.businessDate)
        val pending = payload.pending.map { it.toData(expectedStoreId) }
        val pendingPayment = payload.pendingPayment.map { it.toData(expectedStoreId) }
        val completedToday = payload.completedToday.map { it.toData(expectedStoreId) }
        // Each adjustment keeps the carried goods boxes, change amount and empty boxes both before
        // and after, as two TaskPreparationInput values.
        val replenishmentAdjustments = payload.replenishmentAdjustments.map { adjustment ->
            DeliveryReplenishmentAdjustmentData(
                id = adjustment.id,
                taskKey = adjustment.taskKey,
                before = TaskPreparationInput(
                    adjustment.before.carriedGoodsBoxes,
                    adjustment.before.carriedChangeAmount,
                    adjustment.before.carriedEmptyBoxes,
                ),
                after = TaskPreparationInput(
                    adjustment.after.carriedGoodsBoxes,
                    adjustment.after.carriedChangeAmount,
                    adjustment.after.carriedEmptyBoxes,
                ),
                createdAt = Instant.parse(adjustment.createdAt),
            )
        }
        // The amount is parsed with BigDecimal(String), so a malformed amount throws
        // NumberFormatException before any count is checked.
        val temporaryBalances = payload.temporaryBalances.map { balance ->
            DeliveryTemporaryBalanceData(
                id = balance.id,
                taskKey = balance.taskKey,
                type = balance.type,
                purpose = balance.purpose,
                amount = BigDecimal(balance.amount),
                remark = balance.remark,
                createdAt = Instant.parse(balance.createdAt),
            )
        }
        val mapped = CustomerDeliveryWorklistData(
            businessDate = businessDate,
            pending = pending,
            pendingPayment = pendingPayment,
            completedToday = completedToday,
            replenishmentAdjustments = replenishmentAdjustments,
            temporaryBalances = temporaryBalances,
        )
        // The counts must match the mapped lists exactly. For example, a pendingCount of 3 with
        // only 2 pending items fails here.
        require(payload.pendingCount == mapped.pending.size)
        require(payload.pendingPaymentCount == mapped.pendingPayment.size)
        require(payload.completedTodayCount == mapped.completedToday.size)
        // Completed operations are the adjustments and the temporary balances together. Example: 2
        // adjustments and 3 balances need a completedOperationCount of 5.
        require(payload.completedOperationCount ==
            mapped.replenishmentAdjustments.size + mapped.temporaryBalances.size)
        mapped
    }

    /**
     * Loads one task from the delivery home detail and rejects a response that belongs to another
     * task.
     */
    suspend fun task(taskKey: String): CustomerDeliveryTaskData = withContext(Dispatchers.IO) {
        val data = api.deliveryHomeDetail(taskKey).task.toData(expectedStoreId)
        require(data.taskKey == taskKey)
        data
    }

    /**
     * Returns true only when the delivery has a result and some task of this store is IN_PROGRESS
     * as a child linked to that delivery process. Without a result it returns false without making
     * the other two calls.
     */
    suspend fun cashMethodAllowed(taskKey: String, accountId: String): Boolean =
        withContext(Dispatchers.IO) {
            val detail = api.deliveryHomeDetail(taskKey).result ?: return@withContext false
            val process = api.storeDeliveryProcess(detail.deliveryProcessKey)
            // The process must belong to this store and be the process the detail points to.
            require(process.storeId == expectedStoreId &&
                process.processKey == detail.deliveryProcessKey)
            // The second argument is true when accountId is not the process creator.
            val children = api.storeTasks(
                process.businessProcessKey,
                process.createdByUserId != accountId,
            ).tasks
            children.any {
                it.storeId == expectedStoreId &&
                    it.childProcessKey == detail.deliveryProcessKey &&
                    it.status == "IN_PROGRESS"
            }
        }

    /**
     * Sets the remark under optimistic versioning, using the caller's requestId rather than one
     * from the map.
     */
    suspend fun setRemark(
        taskKey: String,
        version: Long,
        remark: String,
        requestId: String,
    ): CustomerDeliveryTaskData = withContext(Dispatchers.IO) {
        val task = api.setCustomerDeliveryRemark(
            taskKey,
            CustomerDeliveryRemarkRequest(requestId, version, remark),
        ).toData(expectedStoreId)
        // The server must return the remark trimmed and a version above the one sent. Example: "
        // late " sent at version 4 must come back as "late" with version 5 or higher.
        require(task.taskKey == taskKey && task.remark == remark.trim() &&
            task.version > version)
        task
    }

    /**
     * Same version check as setRemark, for the store priority.
     */
    suspend fun setPriority(
        taskKey: String,
        version: Long,
        priority: String,
        requestId: String,
    ): CustomerDeliveryTaskData = withContext(Dispatchers.IO) {
        val task = api.setCustomerDeliveryPriority(
            taskKey,
            CustomerDeliveryPriorityRequest(requestId, version, priority),
        ).toData(expectedStoreId)
        require(task.taskKey == taskKey && task.version > version)
        task
    }

    /**
     * Reads the preparation record of a DELIVERY task of this store and returns null when the task
     * has none.
     */
    suspend fun deliveryPreparation(taskKey: String): DeliveryPreparationHistoryData? {
        val task = api.storeTask(taskKey)
        require(task.taskKey == taskKey && task.storeId == expectedStoreId &&
            task.taskType == "DELIVERY")
        return task.deliveryPreparation?.toData(taskKey)
    }

    /**
     * Allocates a new customer delivery for a business day counted from the store's open day and
     * returns the mapped task.
     */
    suspend fun create(
        customerId: String,
        assignedUserId: String,
        assignedEmployeeId: Long?,
        assignedEmployeeName: String,
        estimatedBoxes: Int,
        scheduledDayOffset: Int,
        priority: String,
        remark: String,
        clientRequestId: String? = null,
    ): CustomerDeliveryTaskData =
        withContext(Dispatchers.IO) {
            // A supplied id must pass requireRealtimeUUID. Without one, each call makes a new
            // UUID, so repeating the call without passing the id makes a second request.
            val requestId = clientRequestId?.requireRealtimeUUID() ?: UUID.randomUUID().toString()
            val result = api.createCustomerDeliveryTask(
                CustomerDeliveryTaskCreateRequest(
                    clientRequestId = requestId,
                    customerId = customerId,
                    assignedUserId = assignedUserId,
                    assignedEmployeeId = assignedEmployeeId?.toString(),
                    estimatedBoxes = estimatedBoxes,
                    scheduledDayOffset = scheduledDayOffset,
                    priority = priority,
                    remark = remark,
                ),
            ).toData(expectedStoreId)
            // Allocation must have produced a task for this customer assigned to the requested name.
            require(result.customerId == customerId && result.assignedEmployeeName == assignedEmployeeName)
            result
        }

    /**
     * Cancels a task under optimistic versioning and manages its request id directly instead of
     * through executeIdempotent.
     */
    suspend fun cancel(
        taskKey: String,
        expectedVersion: Long,
        expectedCustomerId: String? = null,
        action: DeliveryCancellationAction? = null,
    ): CustomerDeliveryTaskData =
        withContext(Dispatchers.IO) {
            // Parsing the key first means a key that fails requireRealtimeUUID throws before any
            // request id is stored.
            val taskUuid = taskKey.requireRealtimeUUID()
            // The request id is kept across retries until the outcome is definitive.
            val requestId = pendingRequestIds.computeIfAbsent("cancel:$taskKey") {
                UUID.randomUUID().toString()
            }
            val result: CustomerDeliveryTaskData
            try {
                result = api.cancelCustomerDeliveryTask(
                    taskUuid,
                    CustomerDeliveryTaskMutationRequest(
                        clientRequestId = requestId,
                        expectedVersion = expectedVersion,
                        cancellationAction = action?.name,
                    ),
                ).toData(expectedStoreId)
                // The id is released as soon as the server answers, before the response is checked
                // below.
                pendingRequestIds.remove("cancel:$taskKey", requestId)
            } catch (error: Exception) {
                // Network failures and unclear API errors keep the id, so the next cancel of this
                // task reuses it.
                if (definitiveCancellationError(error)) {
                    pendingRequestIds.remove("cancel:$taskKey", requestId)
                }
                throw error
            }
            val verified = result
            // The returned task must be CANCELLED, with a version above the one expected and, when
            // a customer is given, that customer.
            require(confirmedCancellation(verified, taskKey, expectedVersion, expectedCustomerId))
            verified
        }

    /**
     * A null expectedCustomerId skips the customer comparison.
     */
    internal fun confirmedCancellation(
        result: CustomerDeliveryTaskData,
        taskKey: String,
        expectedVersion: Long,
        expectedCustomerId: String?,
    ): Boolean = result.taskKey == taskKey &&
        result.status == "CANCELLED" &&
        result.version > expectedVersion &&
        (expectedCustomerId == null || result.customerId == expectedCustomerId)

    /**
     * True only for a 4xx ApiException outside the listed statuses and codes. Example: a 404 with
     * another code is final, while 401, 403, 408, 429, any 5xx, or any status with
     * CLIENT_REQUEST_CONFLICT are not.
     */
    internal fun definitiveCancellationError(error: Exception): Boolean {
        if (error !is ApiException) return false
        val status = error.statusCode
        return status in 400..499 &&
            status !in setOf(401, 403, 408, 429) &&
            error.code !in setOf(
                "CLIENT_REQUEST_PROCESSING",
                "CLIENT_REQUEST_UNKNOWN",
                "CLIENT_REQUEST_CONFLICT",
                "ONLINE_NETWORK_REQUIRED",
            )
    }

    /**
     * Moves a task in the given direction under optimistic versioning with a fresh request id, and
     * the task must come back PENDING.
     */
    suspend fun move(
        taskKey: String,
        expectedVersion: Long,
        direction: String,
    ): CustomerDeliveryTaskData =
        withContext(Dispatchers.IO) {
            api.moveCustomerDeliveryTask(
                taskKey,
                CustomerDeliveryTaskMutationRequest(UUID.randomUUID().toString(), expectedVersion, direction = direction),
            ).toData(expectedStoreId)
                .also { require(it.taskKey == taskKey && it.status == "PENDING") }
        }

    /**
     * Completes a delivery idempotently under the key "complete:<taskKey>". The body built on the
     * first attempt is held by request id until that id is released.
     */
    suspend fun complete(
        taskKey: String,
        expectedVersion: Long,
        deliveredBoxes: Int,
        returnedEmptyBoxes: Int,
        paymentMethodKey: String,
        paymentAmount: BigDecimal,
        expectedUnitPrice: BigDecimal,
        emptyBoxHandling: String,
        emptyBoxRemark: String,
        amountHandling: String,
        amountRemark: String,
        expectedPaymentConfigurationVersion: Long? = null,
    ): CustomerDeliveryWorkItemData =
        withContext(Dispatchers.IO) {
            executeIdempotent("complete:$taskKey") { requestId ->
                val request = frozenCompletions.computeIfAbsent(requestId) {
                    CustomerDeliveryCompletionRequest(
                        clientRequestId = requestId,
                        expectedVersion = expectedVersion,
                        deliveredBoxes = deliveredBoxes,
                        returnedEmptyBoxes = returnedEmptyBoxes,
                        paymentMethodKey = paymentMethodKey,
                        paymentAmount = paymentAmount.toPlainString(),
                        expectedUnitPrice = expectedUnitPrice.toPlainString(),
                        emptyBoxHandling = emptyBoxHandling,
                        emptyBoxRemark = emptyBoxRemark,
                        amountHandling = amountHandling,
                        amountRemark = amountRemark,
                        expectedPaymentConfigurationVersion = expectedPaymentConfigurationVersion,
                    )
                }
                api.completeCustomerDeliveryTask(taskKey, request)
                    .toData(expectedStoreId).also { require(it.task.taskKey == taskKey) }
            }
        }

    /**
     * Revises a completion under review and sends every version it expects, both task and runtime,
     * so the server can refuse a stale draft.
     */
    suspend fun reviewRevise(
        taskKey: String,
        version: Long,
        runtimeVersion: Long,
        draft: CustomerDeliveryCompletionDraft,
        payments: List<DeliveryCombinedPayment>,
    ): CustomerDeliveryWorkItemData = withContext(Dispatchers.IO) {
        executeIdempotent("review-revise:$taskKey") { requestId ->
            reviewRevise(requestId, taskKey, draft, version, runtimeVersion, payments)
        }
    }

    /**
     * Confirms payment of a completed delivery, with one held request id per task.
     */
    suspend fun confirmPayment(
        taskKey: String,
        expectedResultVersion: Long,
    ): CustomerDeliveryWorkItemData = withContext(Dispatchers.IO) {
        executeIdempotent("confirm-payment:$taskKey") { requestId ->
            api.confirmCustomerDeliveryPayment(taskKey, CustomerDeliveryPaymentConfirmationRequest(
                clientRequestId = requestId,
                expectedVersion = expectedResultVersion,
            )).toData(expectedStoreId).also { require(it.task.taskKey == taskKey) }
        }
    }

    /**
     * Records the payment in the ledger, with one held request id per task and a key separate from
     * confirm-payment.
     */
    suspend fun recordPaymentLedger(
        taskKey: String,
        expectedResultVersion: Long,
    ): CustomerDeliveryWorkItemData = withContext(Dispatchers.IO) {
        executeIdempotent("payment-ledger:$taskKey") { requestId ->
            api.recordCustomerDeliveryPaymentLedger(taskKey, CustomerDeliveryPaymentConfirmationRequest(
                clientRequestId = requestId,
                expectedVersion = expectedResultVersion,
            )).toData(expectedStoreId).also { require(it.task.taskKey == taskKey) }
        }
    }

    /**
     * Changes the payment method of a completed delivery.
     */
    suspend fun changePaymentMethod(
        taskKey: String,
        expectedResultVersion: Long,
        paymentMethodKey: String,
        expectedPaymentConfigurationVersion: Long? = null,
    ): CustomerDeliveryWorkItemData = withContext(Dispatchers.IO) {
        // The target method is part of the key, so asking for a different method gets a new
        // request id instead of reusing an unfinished one.
        val operationKey = "change-payment-method:$taskKey:$paymentMethodKey"
        executeIdempotent(operationKey) { requestId ->
            api.changeCustomerDeliveryPaymentMethod(
                taskKey,
                CustomerDeliveryPaymentMethodChangeRequest(
                    clientRequestId = requestId,
                    expectedVersion = expectedResultVersion,
                    paymentMethodKey = paymentMethodKey,
                    expectedPaymentConfigurationVersion = expectedPaymentConfigurationVersion,
                ),
            ).toData(expectedStoreId).also { require(it.task.taskKey == taskKey) }
        }
    }

    /**
     * Adds a return refund. Weight and amount go through stripTrailingZeros before toPlainString:
     * 2.500 becomes "2.5", and 100 stays "100" rather than "1E+2".
     */
    suspend fun addReturnRefund(
        taskKey: String,
        expectedResultVersion: Long,
        returnWeightKg: BigDecimal,
        returnedEmptyBoxes: Int,
        deductionAmount: BigDecimal,
    ): CustomerDeliveryWorkItemData = withContext(Dispatchers.IO) {
        executeIdempotent("return-refund:$taskKey") { requestId ->
            api.addCustomerDeliveryReturnRefund(
                taskKey,
                CustomerDeliveryReturnRefundRequest(
                    clientRequestId = requestId,
                    expectedVersion = expectedResultVersion,
                    returnWeightKg = returnWeightKg.stripTrailingZeros().toPlainString(),
                    returnedEmptyBoxes = returnedEmptyBoxes,
                    deductionAmount = deductionAmount.stripTrailingZeros().toPlainString(),
                ),
            ).toData(expectedStoreId).also { require(it.task.taskKey == taskKey) }
        }
    }

    /**
     * Adds a breakage deduction, with its amount normalised the same way as in addReturnRefund.
     */
    suspend fun addBreakage(
        taskKey: String,
        expectedResultVersion: Long,
        deductionAmount: BigDecimal,
        reason: String,
    ): CustomerDeliveryWorkItemData = withContext(Dispatchers.IO) {
        executeIdempotent("breakage:$taskKey") { requestId ->
            api.addCustomerDeliveryBreakage(
                taskKey,
                CustomerDeliveryBreakageRequest(
                    clientRequestId = requestId,
                    expectedVersion = expectedResultVersion,
                    deductionAmount = deductionAmount.stripTrailingZeros().toPlainString(),
                    reason = reason,
                ),
            ).toData(expectedStoreId).also { require(it.task.taskKey == taskKey) }
        }
    }

    /**
     * Adds a customer deposit to a completed delivery.
     */
    suspend fun addDeposit(
        taskKey: String,
        expectedResultVersion: Long,
        depositAmount: BigDecimal,
    ): CustomerDeliveryWorkItemData = withContext(Dispatchers.IO) {
        executeIdempotent("deposit:$taskKey") { requestId ->
            api.addCustomerDeliveryDeposit(
                taskKey,
                CustomerDeliveryDepositRequest(
                    clientRequestId = requestId,
                    expectedVersion = expectedResultVersion,
                    depositAmount = depositAmount.stripTrailingZeros().toPlainString(),
                ),
            ).toData(expectedStoreId).also { require(it.task.taskKey == taskKey) }
        }
    }

    /**
     * Deducts from the deposit and also sends the balance version, so the server can refuse a
     * deduction when the balance has changed.
     */
    suspend fun deductDeposit(
        taskKey: String,
        expectedResultVersion: Long,
        expectedBalanceVersion: Long,
        deductionAmount: BigDecimal,
    ): CustomerDeliveryWorkItemData = withContext(Dispatchers.IO) {
        executeIdempotent("deposit-deduction:$taskKey") { requestId ->
            api.deductCustomerDeliveryDeposit(
                taskKey,
                CustomerDeliveryDepositDeductionRequest(
                    clientRequestId = requestId,
                    expectedVersion = expectedResultVersion,
                    expectedBalanceVersion = expectedBalanceVersion,
                    deductionAmount = deductionAmount.stripTrailingZeros().toPlainString(),
                ),
            ).toData(expectedStoreId).also { require(it.task.taskKey == taskKey) }
        }
    }

    /**
     * Loads the context for revising a completion and requires it to be for this store and task,
     * in revision mode, with a positive task version.
     */
    suspend fun revisionContext(taskKey: String): DeliveryCompletionContextPayload =
        withContext(Dispatchers.IO) {
            api.deliveryRevisionContext(taskKey).also {
                require(it.storeId == expectedStoreId && it.taskKey == taskKey &&
                    it.revisionMode && it.taskVersion > 0)
            }
        }

    /**
     * Same as revisionContext, for review revision mode, with a positive runtime task version.
     */
    suspend fun reviewRevisionContext(taskKey: String): DeliveryCompletionContextPayload =
        withContext(Dispatchers.IO) {
            api.deliveryReviewRevisionContext(taskKey).also {
                require(it.storeId == expectedStoreId && it.taskKey == taskKey &&
                    it.reviewRevisionMode && it.runtimeTaskVersion > 0)
            }
        }

    /**
     * Returns the review revisions exactly as the server sends them, without any check.
     */
    suspend fun reviewRevisions(taskKey: String): List<DeliveryReviewRevisionPayload> =
        withContext(Dispatchers.IO) { api.deliveryReviewRevisions(taskKey) }

    /**
     * Revises an allocated delivery from a draft, holding one request id per task.
     */
    suspend fun reviseAllocated(
        taskKey: String,
        version: Long,
        draft: CustomerDeliveryCompletionDraft,
    ): CustomerDeliveryWorkItemData =
        withContext(Dispatchers.IO) {
            executeIdempotent("revise:$taskKey") { requestId -> reviseAllocated(requestId, taskKey, draft, version) }
        }

    /**
     * Completes an allocated delivery from a draft. It uses the same "complete:<taskKey>" key as
     * complete, so the two share one held request id for a task.
     */
    suspend fun completeAllocated(
        taskKey: String,
        version: Long,
        draft: CustomerDeliveryCompletionDraft,
    ): CustomerDeliveryWorkItemData =
        withContext(Dispatchers.IO) {
            executeIdempotent("complete:$taskKey") { requestId -> completeAllocated(taskKey, draft, version, requestId) }
        }

    /**
     * Confirms collection of a payment, optionally split into combined parts. The defaults send an
     * empty list and an empty method key.
     */
    suspend fun confirmCollection(
        key: String,
        version: Long,
        method: String,
        parts: List<DeliveryCombinedPayment> = emptyList(),
        paymentMethodKey: String = "",
    ): DeliveryCollectionPayload = withContext(Dispatchers.IO) {
        executeIdempotent("collection:$key") { requestId ->
            api.confirmDeliveryCollection(
                key,
                DeliveryCollectionConfirmationRequest(
                    clientRequestId = requestId,
                    expectedVersion = version,
                    methodType = method,
                    collectionScene = "DELIVERY",
                    paymentMethodKey = paymentMethodKey,
                    combinedPayments = parts,
                ),
            )
        }
    }

    /**
     * Loads a collection and requires it to match the card's key, task, customer and version,
     * still PENDING, with a balance version of zero or more.
     */
    suspend fun collectionDepositContext(
        card: DeliveryCollectionCard,
    ): DeliveryCollectionPayload = withContext(Dispatchers.IO) {
        api.deliveryCollection(card.collectionKey).also {
            require(it.collectionKey == card.collectionKey &&
                it.taskKey == card.taskKey &&
                it.customerId == card.customerId && it.status == "PENDING" &&
                it.version == card.version && it.customerBalanceVersion >= 0)
        }
    }

    /**
     * Adds to or deducts from a deposit on a collection. The deduct flag is part of the key, so an
     * add and a deduct on the same collection hold separate request ids.
     */
    suspend fun mutateCollectionDeposit(
        card: DeliveryCollectionCard,
        amount: BigDecimal,
        deduct: Boolean,
        balanceVersion: Long?,
    ): DeliveryCollectionPayload = withContext(Dispatchers.IO) {
        executeIdempotent("collection-deposit:${card.collectionKey}:$deduct") { requestId ->
            val request = DeliveryCollectionDepositRequest(
                clientRequestId = requestId,
                expectedVersion = card.version,
                amount = amount.toPlainString(),
            )
            if (deduct) {
                // A deduction has to carry the balance version. Without one, error throws
                // IllegalStateException, which is not an API error, so the request id stays held.
                api.deductCollectionDeposit(card.collectionKey, request.copy(
                    expectedBalanceVersion = balanceVersion
                        ?: error("deduction must freeze balance_version"),
                ))
            } else {
                api.addCollectionDeposit(card.collectionKey, request)
            }
        }
    }

    /**
     * Fetches one page of collections for a cursor and group, with group defaulting to "all", and
     * returns it unchanged.
     */
    suspend fun collections(
        cursor: String?,
        group: String = "all",
    ): DeliveryCollectionPagePayload =
        withContext(Dispatchers.IO) { api.deliveryCollections(cursor, group) }
}

/*
 * Converts customer-delivery network payloads into data-layer objects, rejecting any payload that
 * breaks a field rule by throwing from `require`, a number or date parser, or `Instant.parse`. A
 * work item is converted by first converting its task, then its optional result, whose adjustments
 * and collection facts go through their own converters. Decimal strings become `BigDecimal`, dates
 * become `LocalDate` and timestamps become `Instant`. A final check ties the task status to
 * whether a result exists, so callers get either a consistent object or an exception.
 */
/**
 * Shared decoder that skips JSON keys with no matching property, so extra fields in a response do
 * not make decoding fail.
 */
internal val cancellationJson = Json { ignoreUnknownKeys = true }

/**
 * Matches only whole hyphenated UUIDs of versions 1 to 5 whose variant digit is 8, 9, a or b, in
 * either letter case; the anchors reject partial matches.
 */
private val UUID_PATTERN = Regex(
    "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-5][0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$",
)

/**
 * Checks the task against the store it was fetched for, then copies it; coordinate and money
 * strings become `BigDecimal`, and the employee id becomes a `Long`, or null when it does not
 * parse.
 */
internal fun CustomerDeliveryTaskPayload.toData(expectedStoreId: String): CustomerDeliveryTaskData {
    require(storeId == expectedStoreId)
    require(UUID_PATTERN.matches(taskKey))
    // The customer id is either a positive number or a UUID; for example "42" passes, while "0"
    // and "-3" fail.
    require(
        customerId.toLongOrNull()?.let { it > 0 } == true || UUID_PATTERN.matches(customerId),
    )
    // The group id and group name go together: a positive id needs a non-blank name, and a missing
    // id needs an empty name.
    if (customerGroupId != null) {
        require(
            customerGroupId.toLongOrNull()?.let { it > 0 } == true &&
                customerGroupName.isNotBlank(),
        )
    } else {
        require(customerGroupName.isEmpty())
    }
    // Assigned user "0" means unassigned, which is allowed only for group-shared tasks that are
    // not yet delivered; every other task needs a positive numeric user id.
    require(
        assignedUserId.toLongOrNull()?.let { it > 0 } == true ||
            (groupShared && status != "DELIVERED" && assignedUserId == "0"),
    )
    require(status in setOf("PENDING", "DELIVERED", "CANCELLED"))
    require(version >= 0)
    require(priority == "NORMAL" || priority == "URGENT")
    require(estimatedBoxes in 1..9_999_999)
    require(overdueDays >= 0)
    // Latitude and longitude are both present or both absent, and `customerHasLocation` must match
    // whether they are present.
    require((customerLatitude == null) == (customerLongitude == null))
    require(customerHasLocation == (customerLatitude != null))
    return CustomerDeliveryTaskData(
        taskKey = taskKey,
        storeId = storeId,
        customerId = customerId,
        customerName = customerName,
        customerGroupId = customerGroupId,
        customerGroupName = customerGroupName,
        customerAddress = customerAddress,
        customerHasLocation = customerHasLocation,
        customerLatitude = customerLatitude?.toBigDecimal(),
        customerLongitude = customerLongitude?.toBigDecimal(),
        customerContactName = customerContactName,
        customerContactPhone = customerContactPhone,
        customerUserRemark = customerUserRemark,
        customerPriceFluctuation = customerPriceFluctuation.toBigDecimal(),
        customerAmountBalance = customerAmountBalance.toBigDecimal(),
        customerEmptyBoxes = customerEmptyBoxes,
        assignedEmployeeId = assignedEmployeeId?.toLongOrNull(),
        assignedUserId = assignedUserId,
        assignedEmployeeName = assignedEmployeeName,
        estimatedBoxes = estimatedBoxes,
        scheduledDate = LocalDate.parse(scheduledDate),
        priority = priority,
        remark = remark,
        status = status,
        version = version,
        canCancel = canCancel,
        overdueDays = overdueDays,
        customerHasPendingCollection = customerHasPendingCollection,
        groupShared = groupShared,
    )
}

/**
 * The task is converted first so that its key can be passed to the collection check; the result
 * checks run only when a result is present.
 */
internal fun CustomerDeliveryWorkItemPayload.toData(
    expectedStoreId: String,
): CustomerDeliveryWorkItemData {
    val taskData = task.toData(expectedStoreId)
    val resultData = result?.let { result ->
        require(UUID_PATTERN.matches(result.resultKey) && UUID_PATTERN.matches(result.deliveryProcessKey))
        require(result.paymentStatus in setOf("PENDING", "SETTLED", "LEDGER"))
        // The trimmed name is both checked and stored: it must be empty while payment is PENDING,
        // and 1 to 40 characters once payment is SETTLED or LEDGER.
        val settlementOperatorName = result.settlementOperatorName.trim()
        require(
            if (result.paymentStatus == "PENDING") settlementOperatorName.isEmpty()
            else settlementOperatorName.isNotBlank() && settlementOperatorName.length <= 40,
        )
        require(
            result.deliveredBoxes >= 0 && result.deliveredBoxes < 10_000_000 &&
                result.returnedEmptyBoxes >= 0 && result.returnedEmptyBoxes < 10_000_000,
        )
        require(
            result.emptyBoxHandling == null ||
                result.emptyBoxHandling in setOf("LEDGER", "IGNORE"),
        )
        require(
            result.amountHandling == null ||
                result.amountHandling in setOf("LEDGER", "BREAKAGE", "RETURN_REFUND", "OTHER"),
        )
        val amountDifference = result.amountDifference.toDeliveryDifference()
        // Each difference needs a handling exactly when it is non-zero; for example, an
        // `emptyBoxDifference` of 3 with null handling fails. The amount uses `compareTo`, so
        // "0.00" counts as zero whatever its scale.
        require((result.emptyBoxDifference != 0L) == (result.emptyBoxHandling != null))
        require((amountDifference.compareTo(BigDecimal.ZERO) != 0) == (result.amountHandling != null))
        // Remarks are only allowed with handlings that take them: the empty-box remark only with
        // IGNORE, and the amount remark only with BREAKAGE, RETURN_REFUND or OTHER.
        require(result.emptyBoxHandling == "IGNORE" || result.emptyBoxRemark.isEmpty())
        require(
            result.amountHandling in setOf("BREAKAGE", "RETURN_REFUND", "OTHER") ||
                result.amountRemark.isEmpty(),
        )
        // Remarks must arrive already trimmed and be at most 300 characters long.
        require(
            result.emptyBoxRemark == result.emptyBoxRemark.trim() &&
                result.emptyBoxRemark.length <= 300 &&
                result.completionRemark == result.completionRemark.trim() &&
                result.completionRemark.length <= 300 &&
                result.amountRemark == result.amountRemark.trim() &&
                result.amountRemark.length <= 300,
        )
        // A blank deposit string means no deposit; a deposit that is given must be greater than
        // zero.
        val depositAmount = result.depositAmount.takeIf(String::isNotBlank)?.toBigDecimal()
        require(depositAmount == null || depositAmount > BigDecimal.ZERO)
        CustomerDeliveryResultData(
            resultKey = result.resultKey,
            deliveryProcessKey = result.deliveryProcessKey,
            deliveredBoxes = result.deliveredBoxes,
            returnedEmptyBoxes = result.returnedEmptyBoxes,
            paymentMethodKey = result.paymentMethodKey,
            paymentMethodType = result.paymentMethodType,
            paymentMethodName = result.paymentMethodName,
            paymentInformation = result.paymentInformation,
            paymentQrPublicUrl = result.paymentQrPublicUrl,
            paymentAmount = result.paymentAmount.toBigDecimal(),
            depositAmount = depositAmount,
            paymentStatus = result.paymentStatus,
            settlementOperatorName = settlementOperatorName,
            emptyBoxDifference = result.emptyBoxDifference,
            amountDifference = amountDifference,
            emptyBoxHandling = result.emptyBoxHandling,
            emptyBoxRemark = result.emptyBoxRemark,
            amountHandling = result.amountHandling,
            amountRemark = result.amountRemark,
            version = result.version,
            deliveredAt = Instant.parse(result.deliveredAt),
            settledAt = result.settledAt?.let(Instant::parse),
            returnRefund = result.returnRefund?.toData("RETURN_REFUND"),
            breakage = result.breakage?.toData("BREAKAGE"),
            collections = result.collections.validatedCollectionFacts(taskData.taskKey),
            completionRemark = result.completionRemark,
        )
    }
    // A PENDING task must have no result, and a DELIVERED or CANCELLED task must have one.
    require((taskData.status == "PENDING") == (resultData == null))
    return CustomerDeliveryWorkItemData(
        task = taskData,
        result = resultData,
        paymentQr = paymentQr,
        customerHasLocation = customerHasLocation,
    )
}

/**
 * Allows at most two decimal places and 16 integer digits, then drops trailing zeros; for example,
 * "12.50" has precision 4 and scale 2, so it has 2 integer digits, passes, and becomes 12.5, while
 * "1.234" fails.
 */
private fun String.toDeliveryDifference(): BigDecimal =
    toBigDecimal().also { difference ->
        require(difference.scale() <= 2)
        require(difference.precision() - difference.scale() <= 16)
    }.stripTrailingZeros()

/**
 * The adjustment type must match the slot it was read from. BREAKAGE may deduct zero but carries
 * no weight and no returned boxes; RETURN_REFUND needs a positive amount, a positive weight and an
 * empty reason.
 */
private fun CustomerDeliveryAdjustmentPayload.toData(
    expectedType: String,
): CustomerDeliveryAdjustmentData {
    require(adjustmentType == expectedType)
    val amount = deductionAmount.toBigDecimal()
    require(amount >= BigDecimal.ZERO)
    require(expectedType == "BREAKAGE" || amount > BigDecimal.ZERO)
    require(returnedEmptyBoxes in 0..9_999_999)
    val weight = returnWeightKg.takeIf(String::isNotBlank)?.toBigDecimal()
    if (expectedType == "RETURN_REFUND") {
        require(weight != null && weight > BigDecimal.ZERO)
        require(reason.isEmpty())
    } else {
        require(weight == null && returnedEmptyBoxes == 0)
    }
    return CustomerDeliveryAdjustmentData(
        type = adjustmentType,
        returnWeightKg = weight,
        returnedEmptyBoxes = returnedEmptyBoxes,
        deductionAmount = amount,
        reason = reason,
    )
}
