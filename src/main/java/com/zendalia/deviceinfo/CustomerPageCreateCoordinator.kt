/*
 * Runs the new-customer flow: it shows a page with either a business search dialog or a name
 * editor, creates the customer on the server, then loads the saved record and hands it to a
 * profile coordinator for further editing. show() opens a session, the search dialog or the name
 * editor calls create() behind an access check, and close() or release() tears everything down. A
 * generation counter, the frozen profile and a reused request ID are shared between create(),
 * finishPrompt() and close(). Together they ignore stale results and resend the same request when
 * the server's outcome is unclear.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.net.Uri
import android.text.InputFilter
import android.view.View
import android.widget.EditText
import com.zendalia.deviceinfo.data.CustomerRepository
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.CustomerQuickTaskResolvedFailure
import com.zendalia.deviceinfo.data.network.QuickCreateInput
import com.zendalia.deviceinfo.quickadd.BusinessQuickPickerDialog
import com.zendalia.deviceinfo.ui.CustomerEditData
import com.zendalia.deviceinfo.ui.CustomerPageCreationRequest
import com.zendalia.deviceinfo.ui.CustomerPageServerCoordinator
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.ManagedDeliveryProfilePanels
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.canEditCustomerFinance
import com.zendalia.deviceinfo.ui.createCustomerEditInputBackground
import com.zendalia.deviceinfo.ui.dp
import com.zendalia.deviceinfo.ui.emptyCustomerCreationDetail
import com.zendalia.deviceinfo.ui.employeeAccessContext
import com.zendalia.deviceinfo.ui.initialCreationProfile
import com.zendalia.deviceinfo.ui.toCustomerEditData
import com.zendalia.deviceinfo.ui.toCustomerSummary
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The lambdas are host callbacks: requestImage and protect go to the profile editor, protect also
 * wraps create() outside MainActivity, message shows string resources, and opened and closed
 * bracket each session.
 */
internal class CustomerPageCreateCoordinator(
    private val activity: Activity,
    private val host: DetailPageView,
    private val repository: CustomerRepository,
    private val requestImage: (((Uri) -> Unit)) -> Unit,
    private val protect: ((() -> Unit)) -> Unit,
    private val message: (Int, MessageType) -> Unit,
    private val safeArea: (Boolean) -> Unit,
    private val opened: () -> Unit,
    private val closed: () -> Unit,
) {
    /**
     * A non-null request means a session is open; close() clears it.
     */
    private var request: CustomerPageCreationRequest? = null
    private var gate: ManagedDeliveryProfilePanels? = null
    private var nameInput: EditText? = null
    private var searchGate: BusinessQuickPickerDialog? = null
    /**
     * Set once the server confirms a customer ID; later retries skip creation and only reload the
     * record.
     */
    private var createdID: String? = null
    /**
     * True after a successful load; back() and the search dialog's dismiss listener both depend on
     * it.
     */
    private var completed = false
    /**
     * Marks that a create call was sent in this attempt, so a failure may have left a server-side
     * result.
     */
    private var attempted = false
    /**
     * Incremented by show() and close(); a coroutine whose captured value no longer matches drops
     * its result.
     */
    private var generation = 0
    /**
     * True when the last attempt may or may not have created the customer; the retry then reuses
     * requestID and passes allowUnknownSuccessCode.
     */
    private var unknown = false
    /**
     * Profile captured on the first attempt and resent unchanged on retries until a definite
     * failure clears it.
     */
    private var frozen: CustomerEditData? = null
    private var requestID = ""
    /**
     * User ID captured when the page opens; create() refuses to run if the current account
     * differs.
     */
    private var entryUserID = ""
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var job: Job? = null
    private var profileServer: CustomerPageServerCoordinator? = null
    /**
     * Built only on first use; close() and release() check isInitialized() so they never build it
     * just to tear it down.
     */
    private val profiles = lazy {
        ManagedDeliveryProfileCoordinator(activity, host, repository, requestImage, protect, message, safeArea, ::close)
    }

    fun isOpen(): Boolean = request != null

    /**
     * A second call while a session is open is ignored; otherwise all per-attempt state is reset
     * and a fresh request ID is drawn.
     */
    fun show(value: CustomerPageCreationRequest) {
        if (isOpen()) return
        request = value
        entryUserID = employeeAccessContext(activity)?.userId.orEmpty()
        requestID = UUID.randomUUID().toString()
        frozen = null
        createdID = null
        unknown = false
        attempted = false
        completed = false
        generation++
        opened()
        val content = View(activity).apply {
            setBackgroundColor(activity.getColor(R.color.card_background))
        }
        val pageTitle = "新建${activity.getString(value.type.labelRes)}"
        // The host's back action only closes the page after creation has finished (see back()).
        host.showPage(pageTitle, content) { back() }
        if (value.searchEntry) {
            // The search dialog replaces the name editor, and show() returns after opening it.
            lateinit var searchDialog: BusinessQuickPickerDialog
            searchDialog = BusinessQuickPickerDialog(
                context = activity,
                type = value.type,
                repository = repository,
                onChanged = {
                    value.onTaskChanged()
                    close()
                },
                onLocate = { id ->
                    close()
                    value.onLocate(id)
                },
                safeArea = safeArea,
                onCreate = {
                    if (activity is MainActivity) {
                        // Inside MainActivity an access failure is shown in the dialog itself;
                        // other activities fall back to the protect callback.
                        activity.sessionAccessController.runProtectedOperationWithResult(::create) { error ->
                            searchGate?.setCreationState(working = false, error = error)
                        }
                    } else {
                        protect(::create)
                    }
                },
            )
            searchGate = searchDialog
            searchDialog.setOnDismissListener {
                // Only the current dialog, and only before creation completes, closes the session.
                // close() nulls searchGate before dismissing, so this listener does not call
                // close() again.
                if (searchGate === searchDialog && !completed) close()
            }
            searchDialog.open(true)
            return
        }
        val input = EditText(activity).apply {
            setSingleLine()
            filters = arrayOf(InputFilter.LengthFilter(60))
            setText(value.initialName)
            hint = "请输入新客户名称"
            tag = "customer.create.name.input"
            background = createCustomerEditInputBackground(activity, true)
            setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10))
            // Returning true consumes Escape and Back in the field, so the editor stays open.
            setOnKeyListener { _, keyCode, _ ->
                keyCode == android.view.KeyEvent.KEYCODE_ESCAPE ||
                    keyCode == android.view.KeyEvent.KEYCODE_BACK
            }
        }
        nameInput = input
        val creationGate = ManagedDeliveryProfilePanels(activity, safeArea).apply {
            quickEditing = true
            alwaysShowSaveActions = true
            mandatoryChoice = true
            primaryTitle = "继续完善"
            explicitCancel = ::close
        }
        gate = creationGate
        creationGate.editor(
            title = "输入客户名称",
            name = "",
            content = input,
            validate = {
                val valid = input.text.toString().isNotBlank()
                if (!valid) creationGate.validationError("请输入新客户名称")
                valid
            },
            completed = {
                if (activity is MainActivity) {
                    // An access failure here is routed through finishSaving so the editor shows it
                    // like a save error.
                    activity.sessionAccessController.runProtectedOperationWithResult(::create) { error ->
                        creationGate.finishSaving(Result.failure(IllegalStateException(error)))
                    }
                } else {
                    protect(::create)
                }
            },
        )
    }

    /**
     * Before completion, back is ignored so an in-flight or unclear creation is not abandoned.
     */
    fun back() {
        if (completed) close()
    }

    private fun create() {
        // Only one creation coroutine runs at a time; repeated taps are dropped.
        if (job?.isActive == true) return
        val creation = request ?: return
        // Without an editor or dialog there is nowhere to report progress, so nothing is sent.
        if (gate == null && searchGate == null) return
        // If entryUserID was blank, currentAccess stays null, null differs from the blank ID, and
        // creation is refused.
        val currentAccess = entryUserID.takeIf { it.isNotBlank() }
            ?.let { employeeAccessContext(activity) }
        if (currentAccess?.userId != entryUserID) {
            finishPrompt(Result.failure(IllegalStateException("当前账号已变化，请重新打开新增页面")))
            return
        }
        // Reused when present, so a retry sends the same name, contact and phone as the first try
        // even if the input has changed.
        val profile = frozen ?: emptyCustomerCreationDetail(creation.type, creation.groupId)
            .toCustomerEditData(activity.getString(creation.type.labelRes), "未分组", creation.names, true)
            .copy(
                customerName = (searchGate?.query ?: nameInput?.text?.toString().orEmpty()).trim(),
                contactName = creation.initialContact,
                phoneNumber = creation.initialPhone,
            ).also { frozen = it }
        searchGate?.setCreationState(
            working = true,
            allowClose = false,
        )
        // Snapshot of the session counter; every result handler below compares against it.
        val operation = generation
        job = scope.launch {
            try {
                if (createdID == null) {
                    if (creation.quick) {
                        // The duplicate lookup is skipped on an unclear retry, because the earlier
                        // attempt may itself have created the customer the lookup would find.
                        if (!unknown &&
                            repository.api.customerQuickTaskContext(
                                type = creation.type.name,
                                name = profile.customerName,
                            ).action != "NOT_FOUND"
                        ) {
                            // Thrown before attempted is set on a first try, so the catch block
                            // treats it as a definite failure and draws a new request ID.
                            throw IllegalStateException("客户已经存在，请取消返回搜索结果处理")
                        }
                        attempted = true
                        val api = repository.api
                        // Location preparation is skipped on unclear retries, so the resent
                        // profile is not re-derived.
                        val locationProfile = if (unknown) {
                            initialCreationProfile(profile)
                        } else {
                            api.prepareCustomerLocation(initialCreationProfile(profile), true)
                        }
                        val receipt = api.createQuick(
                            QuickCreateInput(
                                clientRequestId = requestID,
                                customerType = creation.type.name,
                                name = profile.customerName,
                                contactName = profile.contactName,
                                contactPhone = profile.phoneNumber,
                                expectedStoreId = repository.expectedStoreId,
                                expectedUserId = entryUserID,
                                initialProfile = locationProfile,
                            ),
                            recover = unknown,
                        )
                        // A receipt for another store, user or type, or one with a blank ID,
                        // throws IllegalArgumentException. Since that is not an ApiException and
                        // attempted is true, the attempt is marked unknown and retried with the
                        // same ID.
                        require(
                            receipt.storeId == repository.expectedStoreId &&
                                receipt.userId == entryUserID &&
                                receipt.customerType == creation.type.name &&
                                receipt.customerId.isNotBlank(),
                        )
                        createdID = receipt.customerId
                    } else {
                        attempted = true
                        val committed = repository.create(
                            customerType = creation.type.name,
                            groupId = creation.groupId,
                            name = profile.customerName,
                            contactName = profile.contactName,
                            contactPhone = profile.phoneNumber,
                            clientRequestId = requestID,
                            initialProfile = initialCreationProfile(profile),
                            expectedUserId = entryUserID,
                            recover = unknown,
                            creationScene = creation.creationScene,
                        )
                        createdID = committed.summary.id
                    }
                    // Runs only in the branch that performed creation, so a reload-only retry does
                    // not report the commit twice.
                    creation.onCreationCommitted()
                }
                // If this load fails, createdID stays set and the next retry only repeats the
                // load.
                val created = repository.customer(requireNotNull(createdID))
                // A session closed or reopened meanwhile leaves this stale result unused.
                if (operation != generation) return@launch
                completed = true
                unknown = false
                finishPrompt(Result.success(Unit))
                gate = null
                nameInput = null
                // completed is already true, so the dialog's dismiss listener does not call
                // close().
                searchGate?.dismiss()
                searchGate = null
                creation.onCreated(created.summary.toCustomerSummary())
                message(R.string.customer_created, MessageType.TIP)
                // Kept in a field so close() can release it.
                val server = CustomerPageServerCoordinator(repository, message, listOf(creation.type))
                profileServer = server
                server.openCreated(
                    customer = created,
                    businessTypeName = activity.getString(creation.type.labelRes),
                    categoryName = if (created.summary.groupId == null) "未分组" else "当前分组",
                    otherCustomerNames = creation.names,
                    onOpen = { editor, onSaved, onError ->
                        profiles.value.show(
                            data = editor,
                            save = onSaved,
                            delete = onError,
                            editing = true,
                            restrictedProfile = !canEditCustomerFinance(employeeAccessContext(activity)),
                            completingCreation = true,
                        )
                    },
                    onCustomerUpdated = creation.onCreated,
                    onCustomerDeleted = { close() },
                )
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so a cancelled job is not reported as a creation
                // failure.
                throw exception
            } catch (exception: Exception) {
                // Classification example: after a sent request, a 503, 429 or non-API exception
                // gives unknown = true, while a 400 or 409 ApiException with another code gives
                // false. A CustomerQuickTaskResolvedFailure is always definite.
                if (operation == generation) {
                    // The server may already have accepted the request; keep the same request ID for a retry.
                    unknown = createdID == null && attempted &&
                        exception !is CustomerQuickTaskResolvedFailure &&
                        (
                            exception !is ApiException ||
                                exception.statusCode >= 500 ||
                                exception.statusCode in setOf(401, 403, 408, 429) ||
                                exception.code in setOf(
                                    "CLIENT_REQUEST_PROCESSING",
                                    "CLIENT_REQUEST_UNKNOWN",
                                    "CLIENT_REQUEST_CONFLICT",
                                )
                            )
                    // On a definite failure the next attempt starts fresh: new snapshot, new
                    // request ID.
                    if (createdID == null && !unknown) {
                        frozen = null
                        attempted = false
                        requestID = UUID.randomUUID().toString()
                    }
                    // The message depends on the state: created but not loaded, unclear, or the
                    // server's own error text.
                    finishPrompt(Result.failure(IllegalStateException(when {
                        createdID != null -> "客户已创建，读取资料未完成，请点击继续完善重试。"
                        unknown -> "正在核实原创建结果，请点击继续完善重试。"
                        else -> exception.message.orEmpty()
                    })))
                    // The name is locked while a retry must resend the frozen profile or only
                    // reload.
                    nameInput?.isEnabled = !unknown && createdID == null
                }
            } finally {
                // A newer session's job reference is left untouched.
                if (operation == generation) job = null
            }
        }
    }

    /**
     * Reports to whichever surface is active; the search dialog allows closing only when the
     * result is unclear or the customer already exists.
     */
    private fun finishPrompt(result: Result<Unit>) {
        gate?.finishSaving(result)
        searchGate?.setCreationState(
            working = false,
            allowClose = unknown || createdID != null,
            showRetry = unknown,
            error = result.exceptionOrNull()?.message,
        )
    }

    internal fun close() {
        // Closing is refused while creation runs; release() cancels the job first so it can get
        // past this check.
        if (job?.isActive == true) return
        val creation = request ?: return
        // Invalidates any result still pending from the closed session.
        generation++
        gate?.dismiss()
        gate = null
        nameInput = null
        val dialog = searchGate
        searchGate = null
        dialog?.dismiss()
        if (profiles.isInitialized()) profiles.value.close()
        profileServer?.release()
        profileServer = null
        request = null
        // Images staged for the new customer are cleared on every close, successful or not.
        repository.clearNewCustomerImages()
        host.dismissPage()
        closed()
        // The request's own callback runs last, after the host has been told the page closed.
        creation.onClosed()
    }

    /**
     * After release() the scope is cancelled, so the coordinator cannot launch new creations.
     */
    fun release() {
        // Cancelling first makes isActive false, so the following close() is not refused.
        job?.cancel()
        job = null
        close()
        if (profiles.isInitialized()) profiles.value.release()
        scope.cancel()
    }
}
