/*
 * Runs a quick "create customer" sheet: show opens the creator sheet and routes its submit
 * callback into create, which launches one coroutine that may first try to reuse an existing task,
 * then runs a QuickCustomerCreation flow against the server coordinator and reports results to the
 * constructor callbacks. A generation counter, captured per request, makes results from an earlier
 * show or from after release get ignored. The submission, frozenDraft and frozenDestination fields
 * pin every retry to the first draft until a definite outcome clears them. The job field lets only
 * one submission run at a time, and release ends the coordinator for good because the scope is
 * never recreated.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StoreCustomerDetail
import com.zendalia.deviceinfo.data.StoreCustomerSummary
import com.zendalia.deviceinfo.data.network.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * onCustomerUpdated defaults to onCustomerChanged, so callers that pass only onCustomerChanged see
 * both the creation notice and later profile edits through that one callback.
 */
internal class CustomerQuickCreateCoordinator(
    private val context: Context,
    internal val serverCoordinator: CustomerPageServerCoordinator,
    onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val onCustomerChanged: (CustomerBusinessType, CustomerSummary) -> Unit,
    private val onEditCustomer: (
        CustomerEditData,
        (CustomerEditData, (Result<CustomerEditData>) -> Unit) -> Unit,
        (CustomerEditData, (Result<Unit>) -> Unit) -> Unit,
    ) -> Unit,
    private val onCustomerDeleted: (CustomerBusinessType, String) -> Unit,
    private val onSimpleProfile: (StoreCustomerDetail, Set<String>, (StoreCustomerSummary) -> Unit) ->
        Unit = { _, _, _ -> },
    private val onCustomerUpdated: (CustomerBusinessType, CustomerSummary) -> Unit = onCustomerChanged,
) {
    private val reuse = CustomerQuickTaskReuse(context, serverCoordinator)
    internal val creatorSheet = CustomerCreatorSheet(context, onBottomSafeAreaVisibilityChanged)
    // SupervisorJob keeps one failed submission from cancelling the scope for later ones.
    // Main.immediate runs the sheet calls on the main thread and starts at once when already
    // there.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Incremented by every show and by release. Each request keeps its own copy, and callbacks
    // compare it with this field so they drop work from a sheet that has since been replaced or
    // released.
    private var generation = 0L
    private var job: Job? = null
    // Non-null from the first submit until the draft is finished or abandoned. While it is set,
    // retries resume the same flow, including a customer it has already created.
    private var submission: QuickCustomerCreation<StoreCustomerDetail>? = null
    private var frozenDraft: CustomerQuickCreateDraft? = null
    private var frozenDestination: CustomerCreateDestination? = null
    private var allowExistingTask = false

    val isShowing: Boolean
        get() = creatorSheet.isShowing

    fun show(
        type: CustomerBusinessType,
        groupId: String?,
        categoryName: String,
        existingCustomerNames: Set<String>,
        onCreated: (CustomerSummary) -> Unit = {},
        contactRequired: Boolean = false,
        simpleProfile: Boolean = false,
        prepareCreated: (suspend (StoreCustomerDetail, String) -> StoreCustomerDetail)? = null,
        allowProfile: Boolean = true,
        onTaskOnlyCreated: () -> Unit = {},
        allowExistingTask: Boolean = false,
    ) {
        // A second show while the sheet is open is ignored and leaves all state untouched.
        if (creatorSheet.isShowing) return
        generation += 1
        job?.cancel()
        reuse.reset()
        submission = null
        frozenDraft = null
        frozenDestination = null
        this.allowExistingTask = allowExistingTask
        val label = context.getString(type.labelRes)
        // With reuse enabled the sheet gets no existing names. create still gets the full set and
        // uses it in its own reuse check.
        val scopeNames = if (allowExistingTask) emptySet() else existingCustomerNames
        // A purchase customer never requires a contact, whatever the caller passed.
        val requiresContact = contactRequired && type != CustomerBusinessType.PURCHASE
        val contactLabel = if (type == CustomerBusinessType.DELIVERY) {
            R.string.customer_create_delivery_contact_label
        } else {
            null
        }
        val title = label
        creatorSheet.showSheet(title, categoryName, scopeNames, requiresContact, contactLabel, allowProfile) { draft, destination ->
            create(
                type = type,
                groupId = groupId,
                businessTypeName = label,
                categoryName = categoryName,
                existingCustomerNames = existingCustomerNames,
                draft = draft,
                destination = destination,
                onCreated = onCreated,
                simpleProfile = simpleProfile,
                prepareCreated = prepareCreated,
                onTaskOnlyCreated = onTaskOnlyCreated,
            )
        }
    }

    private fun create(
        type: CustomerBusinessType,
        groupId: String?,
        businessTypeName: String,
        categoryName: String,
        existingCustomerNames: Set<String>,
        draft: CustomerQuickCreateDraft,
        destination: CustomerCreateDestination,
        onCreated: (CustomerSummary) -> Unit,
        simpleProfile: Boolean,
        prepareCreated: (suspend (StoreCustomerDetail, String) -> StoreCustomerDetail)?,
        onTaskOnlyCreated: () -> Unit,
    ) {
        // A submit that arrives while a request is still running is ignored.
        if (job?.isActive == true) return
        val requestGeneration = generation
        // Only the first submit builds the flow and freezes its draft and destination. Later
        // submits reuse both, so a changed form cannot alter a half-finished creation.
        val flow = submission ?: QuickCustomerCreation<StoreCustomerDetail>().also {
            submission = it
            frozenDraft = draft
            frozenDestination = destination
        }
        // Never reinterpret a retry against a new draft or destination.
        val request = requireNotNull(frozenDraft)
        job = scope.launch {
            try {
                // A non-null flow.created means the customer already exists, so a retry resumes at
                // the delivery step and its message says so.
                creatorSheet.showSubmissionProgress(
                    if (flow.created == null) {
                        R.string.customer_creating
                    } else {
                        R.string.customer_adding_delivery
                    },
                )
                // Reuse is tried only before any customer is created. It runs when a previous
                // reuse step is still waiting for a result, or when the name matches an existing
                // one ignoring case; for example "acme" matches "ACME".
                if (allowExistingTask && flow.created == null && (
                    reuse.awaitingResult ||
                    existingCustomerNames.any { it.equals(request.name, ignoreCase = true) }
                )
                ) {
                    try {
                        // true means reuse settled the request. false means no task was found, and
                        // creation continues normally.
                        if (handleExisting(type, request.name, onTaskOnlyCreated)) return@launch
                    } catch (error: Exception) {
                        // Cancellation is rethrown so the coroutine still cancels, not reported as
                        // a reuse failure.
                        if (error is CancellationException) throw error
                        handleReuseError(error)
                        return@launch
                    }
                }
                // The signal given to create becomes the server's idempotency key, so a repeated
                // attempt can be matched to the first one.
                val detail = flow.execute(
                    create = { signal ->
                        serverCoordinator.create(
                            type = type,
                            groupId = groupId,
                            name = request.name,
                            contactName = request.contactName,
                            contactPhone = request.contactPhone,
                            clientRequestId = signal,
                            handleDuplicate = allowExistingTask,
                        )
                    },
                    prepareCreated = { detail, key ->
                        ensureActive()
                        when (prepareCreated) {
                            // With no prepareCreated hook, the created detail passes through
                            // unchanged.
                            null -> detail
                            else -> {
                                creatorSheet.showSubmissionProgress(R.string.customer_adding_delivery)
                                prepareCreated(detail, key)
                            }
                        }
                    },
                    afterCreate = { detail ->
                        if (requestGeneration == generation) {
                            // Callers hear about the new customer only if this is still the
                            // current sheet.
                            onCustomerChanged(type, detail.summary.toCustomerSummary())
                        }
                    },
                    afterTaskCompleted = { detail ->
                        if (requestGeneration == generation) onTaskOnlyCreated()
                    },
                    saveOnPrepareError = { detail -> !detail.creationOnly },
                )
                // Stops if the job was cancelled, the sheet was reopened or it was closed while
                // the flow ran.
                ensureActive()
                if (requestGeneration != generation || !creatorSheet.isShowing) return@launch
                val summary = detail.summary.toCustomerSummary()
                // A creationOnly detail skips onCreated and the profile opening below.
                if (!detail.creationOnly) {
                    if (prepareCreated != null) onCustomerUpdated(type, summary)
                    onCreated(summary)
                }
                serverCoordinator.creationCompleted(detail.creationOnly)
                // Read now, so the completion callback uses this submission's destination even if
                // the frozen fields are cleared before it runs.
                val completedDestination = frozenDestination
                creatorSheet.completeSubmission(completed = true) {
                    if (requestGeneration == generation &&
                        !detail.creationOnly &&
                        completedDestination == CustomerCreateDestination.PROFILE
                    ) {
                        if (simpleProfile) {
                            onSimpleProfile(detail, existingCustomerNames) { updated ->
                                onCustomerUpdated(type, updated.toCustomerSummary())
                            }
                        } else {
                            serverCoordinator.openCreated(
                                detail,
                                businessTypeName,
                                categoryName,
                                existingCustomerNames,
                                onEditCustomer,
                                { onCustomerUpdated(type, it) },
                                { deletedId -> onCustomerDeleted(type, deletedId) },
                            )
                        }
                    }
                }
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                // Failures from a stale or closed sheet are dropped without showing anything.
                if (requestGeneration != generation || !creatorSheet.isShowing) return@launch
                // The server reports the name as taken before anything was created here, so the
                // existing task is tried instead. If none is found, the draft is dropped and the
                // sheet closes as not completed.
                if (
                    allowExistingTask &&
                    flow.created == null &&
                    exception is ApiException &&
                    exception.code == "CUSTOMER_NAME_EXISTS"
                ) {
                    try {
                        if (!handleExisting(type, request.name, onTaskOnlyCreated)) {
                            submission = null
                            frozenDraft = null
                            frozenDestination = null
                            creatorSheet.completeSubmission(completed = false)
                        }
                    } catch (error: Exception) {
                        if (error is CancellationException) throw error
                        handleReuseError(error)
                    }
                    return@launch
                }
                // A failure while a reuse step is waiting is shown through the reuse error path,
                // not the creation path.
                if (reuse.awaitingResult) {
                    handleReuseError(exception)
                    return@launch
                }
                // The server's outcome is unknown for a non-API error, a status of 500 or more, or
                // a processing/unknown code. The frozen flow is then kept so a retry reuses it.
                // For example, 503 is uncertain, while 400 with another code is a definite
                // failure.
                val uncertain = exception !is ApiException ||
                    exception.statusCode >= 500 ||
                    exception.code in setOf("CLIENT_REQUEST_PROCESSING", "CLIENT_REQUEST_UNKNOWN")
                // The customer exists but a later step failed. A 401 or 403 shows the forbidden
                // message even when the code also marks the outcome uncertain.
                if (flow.created != null) {
                    creatorSheet.showSubmissionRetry(
                        when {
                            exception is ApiException &&
                                exception.statusCode in setOf(401, 403) ->
                                R.string.customer_delivery_create_forbidden
                            uncertain -> R.string.customer_delivery_create_unknown
                            else -> R.string.customer_delivery_create_retry
                        },
                    )
                } else if (uncertain) {
                    creatorSheet.showSubmissionRetry(R.string.customer_create_unknown)
                } else {
                    // A definite failure before creation discards the frozen state, so the next
                    // submit starts a fresh flow from the current form.
                    submission = null
                    frozenDraft = null
                    frozenDestination = null
                    creatorSheet.completeSubmission(completed = false)
                }
            } finally {
                // Only the request that is still current clears job, so a newer request's job is
                // never erased.
                if (requestGeneration == generation) job = null
            }
        }
    }

    // Returns false only for NOT_FOUND. KEEP_DRAFT drops the frozen state and closes the sheet as
    // not completed. COMPLETED runs onSaved, informs the server coordinator and closes the sheet
    // as completed.
    private suspend fun handleExisting(
        type: CustomerBusinessType,
        name: String,
        onSaved: () -> Unit,
    ): Boolean {
        when (reuse.handle(type, name)) {
            CustomerQuickTaskOutcome.NOT_FOUND -> return false
            CustomerQuickTaskOutcome.KEEP_DRAFT -> {
                submission = null
                frozenDraft = null
                frozenDestination = null
                creatorSheet.completeSubmission(completed = false)
            }
            CustomerQuickTaskOutcome.COMPLETED -> {
                onSaved()
                serverCoordinator.quickTaskCompleted()
                creatorSheet.completeSubmission(completed = true)
            }
        }
        return true
    }

    // If reuse is still waiting for a result, the sheet offers a retry and the frozen state is
    // kept. Otherwise the draft is dropped and the sheet closes as not completed.
    private suspend fun handleReuseError(error: Exception) {
        reuse.showError(error)
        if (reuse.awaitingResult) {
            creatorSheet.showSubmissionRetry(R.string.customer_quick_task_retry)
        } else {
            submission = null
            frozenDraft = null
            frozenDestination = null
            creatorSheet.completeSubmission(completed = false)
        }
    }

    // Bumping generation first makes any callback still pending treat its request as stale. The
    // scope is then cancelled for good, so later submissions from this instance cannot run.
    fun release() {
        generation += 1
        scope.cancel()
        creatorSheet.dismiss()
    }
}
