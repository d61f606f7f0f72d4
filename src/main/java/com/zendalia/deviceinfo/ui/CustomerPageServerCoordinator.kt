/*
 * Maps a store page into a snapshot, letting later pages reuse the first page's summary and match
 * count.
 *
 * Loads and edits customer data on the server for the customer pages. It fetches a first page for
 * each business type, pages further with stored cursors, and runs create, quick-task, open, save
 * and delete calls against the repository. It reports outcomes through callbacks and flash
 * messages. refresh stores a closure that repeats it with the same arguments, and each successful
 * write invokes that closure so the lists reload. A generation counter, bumped by suspendReads,
 * lets running coroutines see that a newer refresh or ordering change has replaced them, so their
 * results and cleanup are dropped. Every coroutine runs in one main-thread scope, and release
 * cancels it when the owner is done.
 */
package com.zendalia.deviceinfo.ui

import android.util.Log
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.CustomerRepository
import com.zendalia.deviceinfo.data.StoreCustomerDetail
import com.zendalia.deviceinfo.data.StoreCustomerGroupDirectoryData
import com.zendalia.deviceinfo.data.StoreCustomerPage
import com.zendalia.deviceinfo.data.StoreCustomerSummary
import com.zendalia.deviceinfo.data.browsePage
import com.zendalia.deviceinfo.data.deliveryOrder
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderQuery
import com.zendalia.deviceinfo.data.network.CustomerQuickTaskContext
import com.zendalia.deviceinfo.data.network.CustomerQuickTaskRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal fun StoreCustomerPage.toPageSnapshot(
    first: CustomerPageSnapshot? = null
): CustomerPageSnapshot {
    val pageSummary = summary ?: first?.summary
    // Throws IllegalArgumentException when neither this page nor first has a summary.
    requireNotNull(pageSummary) { "客户首屏统计缺失" }
    return CustomerPageSnapshot(
        customers = customers.map(StoreCustomerSummary::toCustomerSummary),
        nextCursor = nextCursor,
        summary = pageSummary,
        matchedCount = matchedCount ?: first?.matchedCount
    )
}

internal class CustomerPageServerCoordinator(
    val repository: CustomerRepository,
    val onFlashMessage: (Int, MessageType) -> Unit,
    private val readableTypes: Collection<CustomerBusinessType>,
) {
    /**
     * The SupervisorJob keeps one failed launch from cancelling its siblings.
     * Dispatchers.Main.immediate runs every coroutine and callback on the main thread, so the maps
     * and flags below are only touched from that thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the cursor for the next page of each type. A missing key or a null value both mean
     * there are no more pages, which is what hasMore and loadNext check.
     */
    private val nextCursors = mutableMapOf<CustomerBusinessType, String?>()
    /**
     * Holds the first-page snapshot of each type from the last successful refresh. loadNext passes
     * it to toPageSnapshot as the base for later pages.
     */
    private val firstPages = mutableMapOf<CustomerBusinessType, CustomerPageSnapshot>()
    /**
     * The explicit type arguments make the values nullable, so configureOrdering can store null.
     * Every type starts with a default CustomerDeliveryOrderQuery().
     */
    private val ordering = CustomerBusinessType.entries.associateWith<CustomerBusinessType, CustomerDeliveryOrderQuery?> {
        CustomerDeliveryOrderQuery()
    }.toMutableMap()
    /**
     * Types with a next-page request in flight. It stops a second loadNext for the same type until
     * the first one finishes or suspendReads clears the set.
     */
    private val loadingTypes = mutableSetOf<CustomerBusinessType>()
    /**
     * Set by refresh to repeat the last refresh with identical arguments. It stays null until the
     * first refresh, so earlier writes trigger no reload.
     */
    private var onSnapshotReload: (() -> Unit)? = null
    /**
     * Incremented on every suspendReads. Each launched read copies the value and ignores its own
     * result and cleanup once the value has moved on.
     */
    private var generation = 0
    private var readJob: Job? = null
    private var pageJob: Job? = null
    private var refreshing = false

    /**
     * Runs the repository call on the main scope and hands back success or the caught exception as
     * a Result, so the caller never sees a throw.
     */
    fun loadKeyboardPreference(completed: (Result<Boolean>) -> Unit) {
        scope.launch {
            completed(runCatching { repository.useBuiltInCustomerKeyboard() })
        }
    }

    fun configureOrdering(
        type: CustomerBusinessType,
        value: CustomerDeliveryOrderQuery?,
    ): Boolean {
        // Compares using equals. An unchanged ordering returns false and leaves in-flight reads
        // and cursors untouched.
        if (ordering[type] == value) return false
        ordering[type] = value
        // Changing the order invalidates every page already fetched. Reads are cancelled, and this
        // type's cursor is dropped, so hasMore is false and loadNext refuses until the next
        // refresh.
        suspendReads()
        nextCursors.remove(type)
        return true
    }

    /**
     * Bumping the generation before cancelling matters. A cancelled coroutine that still reaches
     * its finally block sees a stale generation and skips its cleanup, which leaves the state
     * reset here alone.
     */
    fun suspendReads() {
        generation += 1
        readJob?.cancel()
        pageJob?.cancel()
        readJob = null
        pageJob = null
        refreshing = false
        loadingTypes.clear()
    }

    /**
     * Loads the first page of every readable type in one browsePage call. It replaces all cursors
     * and first pages, and reports the delivery and purchase snapshots together. onFinished runs
     * only if this request is still current when it ends.
     */
    fun refresh(
        mode: String,
        type: String,
        order: CustomerDeliveryOrderQuery,
        onDirectory: (StoreCustomerGroupDirectoryData) -> Unit,
        onLoaded: (CustomerPageSnapshot, CustomerPageSnapshot) -> Unit,
        onFinished: () -> Unit = {},
        onFailed: () -> Unit = {},
    ) {
        // Stored before the request starts, so writes made while it loads still reload with these
        // exact arguments.
        onSnapshotReload = {
            refresh(mode, type, order, onDirectory, onLoaded, onFinished, onFailed)
        }
        // Cancels any earlier refresh and every page load, so loadNext returns false while this
        // request is in progress.
        suspendReads()
        val requestGeneration = generation
        refreshing = true
        readJob = scope.launch {
            try {
                val data = repository.browsePage(
                    mode,
                    type,
                    order,
                    readableTypes.map(CustomerBusinessType::name).toSet(),
                )
                // A later refresh or ordering change may have run during the network call. Its
                // generation now owns the state, so this result is discarded.
                if (requestGeneration != generation) return@launch
                // Builds a snapshot for every enum entry. Unreadable types get an empty list, a
                // null cursor and an empty summary. Inside this lambda, type is the enum entry and
                // not the String parameter.
                val snapshots = CustomerBusinessType.entries.associateWith { type ->
                    if (type in readableTypes) {
                        // For a readable type, a missing page gives an empty list and a null
                        // cursor. getValue throws NoSuchElementException if the summaries lack the
                        // type, and the catch below reports that as a load failure.
                        CustomerPageSnapshot(
                            (data.pages[type.name]?.customers ?: emptyList()).map { it.toCustomerSummary() },
                            data.pages[type.name]?.nextCursor,
                            data.summaries.getValue(type.name),
                            data.matchedCounts[type.name],
                        )
                    } else CustomerPageSnapshot(
                        emptyList(),
                        null,
                        emptyCustomerPageSummary(),
                    )
                }
                // Clearing both maps first drops cursors and pages that a previous refresh kept
                // for types no longer present.
                nextCursors.clear()
                firstPages.clear()
                snapshots.forEach { (type, snapshot) ->
                    nextCursors[type] = snapshot.nextCursor
                    firstPages[type] = snapshot
                }
                // The directory is optional in the response, so onDirectory is called only when
                // one was returned.
                data.directory?.let(onDirectory)
                onLoaded(
                    snapshots.getValue(CustomerBusinessType.DELIVERY),
                    snapshots.getValue(CustomerBusinessType.PURCHASE),
                )
            } catch (error: Exception) {
                // Cancellation must propagate unchanged. Swallowing it here would show a failure
                // message for a refresh that was only superseded.
                if (error is CancellationException) throw error
                if (requestGeneration != generation) return@launch
                onFailed()
                Log.e(LOG_TAG, "Unable to load current customer page", error)
                onFlashMessage(R.string.customer_load_failed, MessageType.ERROR)
            } finally {
                // When superseded, suspendReads has already reset refreshing and readJob, and a
                // newer job may now be stored there. Only the current request clears them and
                // calls onFinished.
                if (requestGeneration == generation) {
                    refreshing = false
                    readJob = null
                    onFinished()
                }
            }
        }
    }

    /**
     * Starts loading the next page for one type and returns whether a request was started. For
     * example, it returns false for an unreadable type, for a type with no cursor, while a refresh
     * runs, or while the same type is already loading.
     */
    fun loadNext(
        type: CustomerBusinessType,
        onLoaded: (CustomerPageSnapshot) -> Unit,
        onFinished: () -> Unit,
    ): Boolean {
        if (type !in readableTypes) return false
        val cursor = nextCursors[type] ?: return false
        // add returns false when the type is already in the set, which is how duplicate page
        // requests are rejected.
        if (refreshing || !loadingTypes.add(type)) return false
        val requestGeneration = generation
        // Only the last launched page job is kept here. Loads for other types still run, and
        // suspendReads cancels only the stored one.
        pageJob = scope.launch {
            try {
                val page = repository.customerPage(
                    customerType = type.name,
                    cursor = cursor,
                    ordering = ordering[type],
                )
                val snapshot = page.toPageSnapshot(firstPages[type])
                // The cursor check drops the page unless it continues from the cursor that is
                // still stored, so an older response cannot overwrite newer paging state.
                if (requestGeneration == generation && nextCursors[type] == cursor) {
                    nextCursors[type] = snapshot.nextCursor
                    onLoaded(snapshot)
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (requestGeneration == generation) {
                    // The server rejected the page because the ordering changed. Repeating the
                    // stored refresh bumps the generation and cancels this job, so the finally
                    // block below skips onFinished, while the error is still logged and flashed
                    // here.
                    if (error is ApiException && error.code == "CUSTOMER_ORDER_CONFLICT") {
                        onSnapshotReload?.invoke()
                    }
                    Log.e(LOG_TAG, "Unable to load next customer page", error)
                    onFlashMessage(R.string.customer_load_failed, MessageType.ERROR)
                }
            } finally {
                // Skipped when superseded, because suspendReads already cleared loadingTypes and
                // reset pageJob.
                if (requestGeneration == generation) {
                    loadingTypes.remove(type)
                    pageJob = null
                    onFinished()
                }
            }
        }
        return true
    }

    /**
     * True only while a non-null cursor is stored for the type. It is false before any refresh and
     * after configureOrdering drops the cursor.
     */
    fun hasMore(type: CustomerBusinessType): Boolean = nextCursors[type] != null

    /**
     * Creates a customer and, on success, reloads the lists with the last refresh arguments. Every
     * failure is logged and rethrown to the caller.
     */
    suspend fun create(
        type: CustomerBusinessType,
        groupId: String?,
        name: String,
        contactName: String,
        contactPhone: String,
        clientRequestId: String,
        handleDuplicate: Boolean = false,
    ): StoreCustomerDetail {
        return try {
            repository.create(
                type.name,
                groupId,
                name,
                contactName,
                contactPhone,
                clientRequestId,
            ).also { onSnapshotReload?.invoke() }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.e(LOG_TAG, "Unable to create customer", error)
            val code = (error as? ApiException)?.code
            // For example, with handleDuplicate true and code CUSTOMER_NAME_EXISTS, no flash is
            // shown and the caller handles the rethrown error. Any other code, or handleDuplicate
            // false, flashes a message first.
            val same = code == "CUSTOMER_NAME_EXISTS"
            val messageId = if (same) {
                R.string.customer_create_name_duplicate
            } else R.string.customer_create_failed
            if (!handleDuplicate || !same) {
                onFlashMessage(messageId, MessageType.ERROR)
            }
            throw error
        }
    }

    suspend fun quickTaskContext(
        type: CustomerBusinessType,
        name: String,
    ): CustomerQuickTaskContext {
        // Calls the API client held by the repository directly.
        val context = repository.api.customerQuickTaskContext(type.name, name)
        // The answer must belong to the active store, account and customer type.
        require(
            context.storeId == repository.expectedStoreId &&
                context.userId == repository.activeAccountId &&
                context.customerType == type.name
        )
        // require throws IllegalArgumentException on a mismatch, so callers never receive a
        // context for another store, account or customer type.
        return context
    }

    /**
     * resolve selects the resolve endpoint instead of confirm. Both answers are checked against
     * the active store, account and the request's customer type before the lists reload.
     */
    suspend fun confirmQuickTask(
        customerId: String,
        input: CustomerQuickTaskRequest,
        resolve: Boolean = false,
    ): CustomerQuickTaskContext {
        val client = repository.api
        val context = if (resolve) {
            client.resolveCustomerQuickTask(customerId, input)
        } else {
            client.confirmCustomerQuickTask(customerId, input)
        }
        require(
            context.storeId == repository.expectedStoreId &&
                context.userId == repository.activeAccountId &&
                context.customerType == input.customerType
        )
        // Reached only after the check passes, so a rejected answer never triggers a reload.
        onSnapshotReload?.invoke()
        return context
    }

    fun quickTaskCompleted() {
        onFlashMessage(R.string.customer_quick_task_saved, MessageType.TIP)
    }

    /**
     * creationOnly picks the message for a customer created only for the current task, instead of
     * the general created message.
     */
    fun creationCompleted(creationOnly: Boolean = false) {
        onFlashMessage(
            if (creationOnly) {
                R.string.customer_created_for_current_task
            } else R.string.customer_created,
            MessageType.TIP
        )
    }

    /**
     * Opens the editor on a customer detail already in hand, with no extra fetch and no
     * delivery-order lookup, unlike open. It wires save and delete callbacks into onOpen.
     */
    fun openCreated(
        customer: StoreCustomerDetail,
        businessTypeName: String,
        categoryName: String,
        otherCustomerNames: Set<String>,
        onOpen: (
            CustomerEditData,
            (
                CustomerEditData,
                (Result<CustomerEditData>) -> Unit
            ) -> Unit,
            (CustomerEditData, (Result<Unit>) -> Unit) -> Unit,
        ) -> Unit,
        onCustomerUpdated: (CustomerSummary) -> Unit,
        onCustomerDeleted: (String) -> Unit,
    ) {
        onOpen(
            withOrderLoader(customer.toCustomerEditData(businessTypeName, categoryName, otherCustomerNames)),
            { current, completed ->
                save(customer, current, businessTypeName, categoryName, otherCustomerNames, completed, onCustomerUpdated)
            },
            { current, completed ->
                removeWithReload(current, completed, onCustomerDeleted) {
                    // After a delete version conflict, the latest detail is fetched, the list row
                    // is updated, and the editor is reopened through this same method with the
                    // same callbacks.
                    val latest = repository.customer(current.customerId)
                    onCustomerUpdated(latest.summary.toCustomerSummary())
                    openCreated(
                        latest,
                        businessTypeName,
                        categoryName,
                        otherCustomerNames,
                        onOpen,
                        onCustomerUpdated,
                        onCustomerDeleted,
                    )
                }
            },
        )
    }

    /**
     * Fetches the customer detail and current delivery order, builds edit data, and hands it to
     * onOpen with save and delete callbacks. onFinished runs whether or not the load succeeded,
     * but not after release.
     */
    fun open(
        customer: CustomerSummary,
        businessTypeName: String,
        categoryName: String,
        otherCustomerNames: Set<String>,
        onOpen: (
            CustomerEditData,
            (
                CustomerEditData,
                (Result<CustomerEditData>) -> Unit
            ) -> Unit,
            (CustomerEditData, (Result<Unit>) -> Unit) -> Unit,
        ) -> Unit,
        onFinished: () -> Unit = {},
        onCustomerUpdated: (CustomerSummary) -> Unit,
        onCustomerDeleted: (String) -> Unit,
    ) {
        scope.launch {
            try {
                val detail = repository.customer(customer.customerId)
                // A failed delivery-order lookup is turned into null, so the profile still opens
                // without order details.
                val currentOrder = runCatching { repository.deliveryOrder(customer.customerId) }
                    .onFailure { if (it is CancellationException) throw it }
                    .getOrNull()
                var editData = detail.toCustomerEditData(
                    businessTypeName,
                    categoryName,
                    otherCustomerNames,
                )
                // The order's group name and position are applied only when the order belongs to
                // the customer's current group. For example, an order in group A is ignored for a
                // customer now in group B.
                if (currentOrder != null && currentOrder.groupId == detail.summary.groupId) {
                    editData = editData.copy(
                        categoryName = currentOrder.groupName,
                        deliveryOrder = currentOrder.position,
                    )
                }
                editData = withOrderLoader(editData)
                onOpen(
                    editData,
                    { current, completed ->
                        save(
                            detail,
                            current,
                            businessTypeName,
                            categoryName,
                            otherCustomerNames,
                            completed,
                            onCustomerUpdated,
                        )
                    },
                    { current, completed ->
                        removeWithReload(current, completed, onCustomerDeleted) {
                            val latest = repository.customer(current.customerId)
                            onCustomerUpdated(latest.summary.toCustomerSummary())
                            openCreated(
                                latest,
                                businessTypeName,
                                categoryName,
                                otherCustomerNames,
                                onOpen,
                                onCustomerUpdated,
                                onCustomerDeleted,
                            )
                        }
                    },
                )
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                Log.e(LOG_TAG, "Unable to open customer profile", error)
                // A scope denial gets its own access message. Every other failure is shown as a
                // generic load failure.
                onFlashMessage(
                    if (error is ApiException && error.code == "CUSTOMER_SCOPE_DENIED") {
                        R.string.customer_access_denied
                    } else R.string.customer_load_failed,
                    MessageType.ERROR,
                )
            } finally {
                if (isActive) onFinished()
            }
        }
    }

    /**
     * Deletes using both version numbers so the server can reject a stale edit. On success, the
     * caller hears completion and deletion before the lists reload and the tip shows.
     */
    private fun removeWithReload(
        current: CustomerEditData,
        completed: (Result<Unit>) -> Unit,
        onCustomerDeleted: (String) -> Unit,
        reloadAfterConflict: suspend () -> Unit,
    ) {
        scope.launch {
            try {
                repository.remove(current.customerId, current.profileVersion, current.balanceVersion)
                completed(Result.success(Unit))
                onCustomerDeleted(current.customerId)
                onSnapshotReload?.invoke()
                onFlashMessage(R.string.customer_deleted, MessageType.TIP)
            } catch (error: ApiException) {
                Log.e(LOG_TAG, "Unable to remove customer: ${error.code}", error)
                // The editor is told of the failure before any reload, so it can leave its pending
                // state even when the reload is slow.
                completed(Result.failure(error))
                // Only a version conflict reloads the customer. If that reload fails, a
                // load-failure message replaces the conflict message and the method returns early.
                if (error.code == CUSTOMER_VERSION_CONFLICT_CODE) {
                    try {
                        reloadAfterConflict()
                    } catch (reloadError: Exception) {
                        if (reloadError is CancellationException) throw reloadError
                        onFlashMessage(R.string.customer_load_failed, MessageType.ERROR)
                        return@launch
                    }
                }
                // For example, CUSTOMER_HAS_PENDING_DELIVERY_TASK tells the user a pending task
                // blocks deletion, and any unknown code falls back to the generic delete failure.
                val messageId = when (error.code) {
                    CUSTOMER_VERSION_CONFLICT_CODE -> R.string.customer_delete_reloaded
                    "CUSTOMER_SCOPE_DENIED" -> R.string.customer_access_denied
                    "CUSTOMER_HAS_PENDING_DELIVERY_TASK" -> R.string.customer_delete_pending_task
                    else -> R.string.customer_delete_failed
                }
                onFlashMessage(messageId, MessageType.ERROR)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                Log.e(LOG_TAG, "Unable to remove customer", error)
                onFlashMessage(R.string.customer_delete_failed, MessageType.ERROR)
                completed(Result.failure(error))
            }
        }
    }

    /**
     * Saves the delivery schedule fields against the original profile version. A version conflict
     * reloads the latest data instead of reporting failure.
     */
    fun saveDeliveryEstimate(
        original: CustomerEditData,
        draft: CustomerDeliveryEstimateDraft,
        businessTypeName: String,
        categoryName: String,
        otherCustomerNames: Set<String>,
        onCustomerUpdated: (CustomerSummary) -> Unit,
        completed: (Result<CustomerEditData>) -> Unit,
    ) {
        scope.launch {
            try {
                val detail = repository.saveDeliveryEstimate(
                    original.customerId,
                    draft.intervalDays,
                    draft.boxesPerDelivery,
                    original.profileVersion,
                    draft.nextDeliveryDate,
                    draft.autoDeliveryEstimateEnabled,
                    draft.onlyAutomation,
                )
                completeSave(
                    detail,
                    businessTypeName,
                    categoryName,
                    otherCustomerNames,
                    completed,
                    onCustomerUpdated,
                )
                // The server can accept a change but hold it for review. changePendingReview picks
                // that message over the plain saved tip.
                onFlashMessage(
                    if (detail.changePendingReview) {
                        R.string.customer_change_pending_review
                    } else R.string.customer_edit_saved,
                    MessageType.TIP,
                )
            } catch (error: ApiException) {
                Log.e(LOG_TAG, "Unable to save delivery estimate: ${error.code}", error)
                // reloadConflict completes with the freshly loaded data as a success and then
                // flashes the conflict. The editor therefore receives current values, not an
                // error.
                if (error.code == "CUSTOMER_VERSION_CONFLICT") {
                    reloadConflict(
                        original.customerId,
                        businessTypeName,
                        categoryName,
                        otherCustomerNames,
                        completed,
                        onCustomerUpdated,
                    )
                } else {
                    onFlashMessage(
                        when (error.code) {
                            "CUSTOMER_SCOPE_DENIED" -> R.string.customer_access_denied
                            "CUSTOMER_FINANCE_EDIT_DENIED" -> R.string.customer_finance_edit_denied
                            else -> R.string.customer_save_failed
                        },
                        MessageType.ERROR,
                    )
                    completed(Result.failure(error))
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                Log.e(LOG_TAG, "Unable to save delivery estimate", error)
                onFlashMessage(R.string.customer_save_failed, MessageType.ERROR)
                completed(Result.failure(error))
            }
        }
    }

    /**
     * Saves the expected daily production and the optional auto-production flag against the
     * original profile version. A version conflict is handled as in saveDeliveryEstimate, but
     * every other API code gets the generic save failure.
     */
    fun savePurchaseEstimate(
        original: CustomerEditData,
        dailyExpectedProduction: Int?,
        autoPurchaseProductionEnabled: Boolean? = null,
        businessTypeName: String,
        categoryName: String,
        otherCustomerNames: Set<String>,
        onCustomerUpdated: (CustomerSummary) -> Unit,
        completed: (Result<CustomerEditData>) -> Unit,
    ) {
        scope.launch {
            try {
                val detail = repository.savePurchaseEstimate(
                    original.customerId,
                    dailyExpectedProduction,
                    original.profileVersion,
                    autoPurchaseProductionEnabled,
                )
                completeSave(
                    detail,
                    businessTypeName,
                    categoryName,
                    otherCustomerNames,
                    completed,
                    onCustomerUpdated,
                )
                onFlashMessage(
                    if (detail.changePendingReview) {
                        R.string.customer_change_pending_review
                    } else R.string.customer_edit_saved,
                    MessageType.TIP,
                )
            } catch (error: ApiException) {
                Log.e(LOG_TAG, "Unable to save purchase estimate: ${error.code}", error)
                if (error.code == "CUSTOMER_VERSION_CONFLICT") {
                    reloadConflict(
                        original.customerId,
                        businessTypeName,
                        categoryName,
                        otherCustomerNames,
                        completed,
                        onCustomerUpdated,
                    )
                } else {
                    onFlashMessage(R.string.customer_save_failed, MessageType.ERROR)
                    completed(Result.failure(error))
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                Log.e(LOG_TAG, "Unable to save purchase estimate", error)
                onFlashMessage(R.string.customer_save_failed, MessageType.ERROR)
                completed(Result.failure(error))
            }
        }
    }

    /**
     * Re-reads the customer before saving, so the draft is built from the latest server state
     * merged with the edits, and then submits it.
     */
    private fun save(
        original: StoreCustomerDetail,
        edited: CustomerEditData,
        businessTypeName: String,
        categoryName: String,
        otherCustomerNames: Set<String>,
        completed: (Result<CustomerEditData>) -> Unit,
        onCustomerUpdated: (CustomerSummary) -> Unit,
    ) {
        scope.launch {
            try {
                val latest = repository.customer(edited.customerId)
                // require throws if the server returned a different customer than the one being
                // edited. The generic catch below reports that as a save failure.
                require(latest.summary.id == original.summary.id)
                val draft = edited.toStoreCustomerSaveDraft(latest)
                val detail = repository.save(draft)
                // The success path passes the edited category name, while the conflict reload
                // below uses the categoryName argument.
                completeSave(
                    detail,
                    businessTypeName,
                    edited.categoryName,
                    otherCustomerNames,
                    completed,
                    onCustomerUpdated,
                )
                onFlashMessage(
                    if (detail.changePendingReview) {
                        R.string.customer_change_pending_review
                    } else R.string.customer_edit_saved,
                    MessageType.TIP,
                )
            } catch (error: ApiException) {
                Log.e(LOG_TAG, "Unable to save customer profile: ${error.code}", error)
                when {
                    // The branch order matters. An order conflict is checked first. A version
                    // conflict that carries a delivery order change fails without reloading, so
                    // those edits are kept. Only a plain version conflict reloads fresh data.
                    error.code == "CUSTOMER_ORDER_CONFLICT" -> {
                        completed(Result.failure(error))
                        // The editor's own handler, if set, runs after the failure is reported so
                        // it can refresh its order view.
                        edited.onDeliveryOrderConflict?.invoke()
                        onFlashMessage(
                            R.string.customer_delivery_order_conflict,
                            MessageType.ERROR,
                        )
                    }

                    error.code == "CUSTOMER_VERSION_CONFLICT" &&
                        edited.deliveryOrderChange != null -> {
                        onFlashMessage(
                            R.string.customer_version_conflict,
                            MessageType.ERROR,
                        )
                        completed(Result.failure(error))
                    }

                    error.code == "CUSTOMER_VERSION_CONFLICT" -> {
                        reloadConflict(
                            original.summary.id,
                            businessTypeName,
                            categoryName,
                            otherCustomerNames,
                            completed,
                            onCustomerUpdated,
                        )
                    }

                    else -> {
                        onFlashMessage(R.string.customer_save_failed, MessageType.ERROR)
                        completed(Result.failure(error))
                    }
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                Log.e(LOG_TAG, "Unable to save customer profile", error)
                onFlashMessage(R.string.customer_save_failed, MessageType.ERROR)
                completed(Result.failure(error))
            }
        }
    }

    /**
     * Replaces the editor's data with the latest server copy after a version conflict. The
     * caller's completed receives a success, and the conflict message follows it.
     */
    private suspend fun reloadConflict(
        customerId: String,
        businessTypeName: String,
        categoryName: String,
        otherCustomerNames: Set<String>,
        completed: (Result<CustomerEditData>) -> Unit,
        onCustomerUpdated: (CustomerSummary) -> Unit,
    ) {
        try {
            val latest = repository.customer(customerId)
            completeSave(
                latest,
                businessTypeName,
                categoryName,
                otherCustomerNames,
                completed,
                onCustomerUpdated,
            )
            onFlashMessage(R.string.customer_version_conflict, MessageType.ERROR)
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            // If the reload itself fails, completed receives that failure, and a scope denial is
            // shown as an access message.
            onFlashMessage(
                if (error is ApiException && error.code == "CUSTOMER_SCOPE_DENIED") {
                    R.string.customer_access_denied
                } else R.string.customer_load_failed,
                MessageType.ERROR,
            )
            completed(Result.failure(error))
        }
    }

    /**
     * Shared by every successful save and reload. It updates the list row, reloads the lists, and
     * then rebuilds the edit data with the current delivery order before completing.
     */
    private suspend fun completeSave(
        detail: StoreCustomerDetail,
        businessTypeName: String,
        categoryName: String,
        otherCustomerNames: Set<String>,
        completed: (Result<CustomerEditData>) -> Unit,
        onCustomerUpdated: (CustomerSummary) -> Unit,
    ) {
        onCustomerUpdated(detail.summary.toCustomerSummary())
        onSnapshotReload?.invoke()
        // A failed order lookup is ignored, so the save still completes without order group and
        // position.
        val currentOrder = runCatching { repository.deliveryOrder(detail.summary.id) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
        var editData = detail.toCustomerEditData(
            businessTypeName,
            categoryName,
            otherCustomerNames,
        )
        if (currentOrder != null && currentOrder.groupId == detail.summary.groupId) {
            editData = editData.copy(
                categoryName = currentOrder.groupName,
                deliveryOrder = currentOrder.position,
            )
        }
        // The order loaders are attached again because toCustomerEditData builds fresh data
        // without them.
        completed(Result.success(withOrderLoader(editData)))
    }

    /**
     * Returns a copy whose order, group and image callbacks each launch on this scope and report a
     * Result. They capture the customer id, so they keep working after the editor copies the data.
     */
    private fun withOrderLoader(editData: CustomerEditData): CustomerEditData { return editData.copy(
        loadDeliveryOrder = { completed ->
            scope.launch {
                completed(runCatching { repository.deliveryOrder(editData.customerId) }
                    .onFailure { if (it is CancellationException) throw it })
            }
        },
        loadGroups = { completed ->
            scope.launch {
                loadCustomerEditGroups(editData, completed)
            }
        },
        prepareImage = { purpose, slot, uri, completed ->
            scope.launch {
                completed(
                    runCatching {
                        repository.preuploadImage(editData.customerId, purpose, slot, uri)
                    }.onFailure { if (it is CancellationException) throw it }
                )
            }
        },
    )
    }

    /**
     * Cancels every running and future coroutine of this coordinator. Callbacks from requests
     * still in flight will not run after this.
     */
    fun release() {
        scope.cancel()
    }

    private companion object {
        const val LOG_TAG = "CustomerServer"
        /**
         * Used only by removeWithReload. The save paths compare the same code as a literal.
         */
        const val CUSTOMER_VERSION_CONFLICT_CODE = "CUSTOMER_VERSION_CONFLICT"
    }
}
