/*
 * Builds the group-management state from a server group directory by splitting groups into
 * delivery and purchase lists. It also inserts or replaces a single group within the list for its
 * business type. The responsibility data is passed through unchanged.
 *
 * Coordinates the customer group management page, a quick-edit sheet and a name editor sheet
 * against the server, keeping one shared group state that is cached per store in preferences.
 * Every server call goes through runServerRequest, which allows a single request at a time on a
 * main-thread coroutine scope and reports failures to the page and as messages. Sync requests that
 * arrive while a request is running with the page open are deferred and replayed once it finishes.
 * Create, rename and delete first make sure the server directory was loaded once, then update
 * state, refresh member counts when the page is open, and publish the result to preferences, page,
 * quick sheet and listener.
 */
package com.zendalia.deviceinfo

import android.content.Context
import com.zendalia.deviceinfo.data.CustomerGroupRepository
import com.zendalia.deviceinfo.data.CustomerRepository
import com.zendalia.deviceinfo.data.StoreCustomerGroupData
import com.zendalia.deviceinfo.data.StoreCustomerGroupDirectoryData
import com.zendalia.deviceinfo.data.browsePage
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderQuery
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.CustomerBusinessType
import com.zendalia.deviceinfo.ui.CustomerGroupEditorSheet
import com.zendalia.deviceinfo.ui.CustomerGroupManagementPageView
import com.zendalia.deviceinfo.ui.CustomerGroupManagementState
import com.zendalia.deviceinfo.ui.CustomerGroupNameValidationError
import com.zendalia.deviceinfo.ui.CustomerGroupQuickEditSheet
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.ManagedCustomerGroup
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.groupsFor
import com.zendalia.deviceinfo.ui.validateCustomerGroupName
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal fun StoreCustomerGroupDirectoryData.toManagementState(): CustomerGroupManagementState =
    CustomerGroupManagementState(
        deliveryGroups = groups
            .filter { it.customerType == CustomerBusinessType.DELIVERY.serverValue }
            .map { it.toManagedGroup() },
        purchaseGroups = groups
            .filter { it.customerType == CustomerBusinessType.PURCHASE.serverValue }
            .map { it.toManagedGroup() },
        deliveryResponsibilities = deliveryResponsibilities,
        purchaseResponsibilities = purchaseResponsibilities,
        partialResponsibilityGroups = partialResponsibilityGroups,
    )

internal fun StoreCustomerGroupData.toManagedGroup(): ManagedCustomerGroup =
    ManagedCustomerGroup(id = id, name = name, description = description)

internal fun replaceGroup(
    state: CustomerGroupManagementState,
    type: CustomerBusinessType,
    group: ManagedCustomerGroup,
): CustomerGroupManagementState {
    val groups = state.groupsFor(type)
    // A new id is appended at the end. An existing id is replaced in place, so list order is kept.
    // For example, replacing id 2 in [1, 2, 3] keeps position two.
    return if (groups.none { it.id == group.id }) withGroups(state, type, groups + group)
    else withGroups(state, type, groups.map { row -> if (row.id == group.id) group else row })
}

internal fun withGroups(
    state: CustomerGroupManagementState,
    type: CustomerBusinessType,
    groups: List<ManagedCustomerGroup>,
): CustomerGroupManagementState = when (type) {
    // Each branch copies only its own list, and the other type's groups stay untouched.
    CustomerBusinessType.DELIVERY -> state.copy(deliveryGroups = groups)
    CustomerBusinessType.PURCHASE -> state.copy(purchaseGroups = groups)
}

/**
 * These strings must match the customerType values in the directory for the filters above to keep
 * any group.
 */
internal val CustomerBusinessType.serverValue: String
    get() = when (this) {
        CustomerBusinessType.DELIVERY -> "DELIVERY"
        CustomerBusinessType.PURCHASE -> "PURCHASE"
    }

/**
 * Owns the group management page, the group editor flow, and server synchronization.
 */
internal class CustomerGroupManagementPageCoordinator(
    private val context: Context,
    private val detailPageView: DetailPageView,
    private val activeStoreId: String,
    private val preferences: CustomerGroupManagementStateStore,
    private val repository: CustomerGroupRepository,
    private val customerRepository: CustomerRepository,
    private val getReadableTypes: () -> List<CustomerBusinessType>,
    private val canManageGroups: () -> Boolean,
    private val runProtectedOperation: (() -> Unit) -> Unit,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val actionMessageDialog: ActionMessageDialog,
    private val onPageOpened: () -> Unit,
    private val onPageClosed: () -> Unit,
    private val showMessage: (String, MessageType) -> Unit,
    private val onGroupsChanged: (CustomerGroupManagementState) -> Unit
) {
    /**
     * SupervisorJob keeps one failed request from cancelling the scope; Main.immediate runs the
     * coroutines on the main thread, so the plain mutable fields below are only touched from
     * there. release cancels this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The cached state lets the sheets show groups before the first server sync replaces it.
     */
    private var state = preferences.load(activeStoreId)
    private var activePage: CustomerGroupManagementPageView? = null
    /**
     * Null means counts are unknown; publishState then skips updating the page, so it never shows
     * groups with stale or missing counts.
     */
    private var groupCounts: Map<CustomerBusinessType, Map<String?, Long>>? = null
    /**
     * Single-flight guard checked and set in runServerRequest and cleared in its finally block.
     */
    private var requestInProgress = false
    /**
     * Set when a sync was asked for while a request ran with the page open; the finally block
     * replays it once.
     */
    private var pendingDirectoryRefresh = false
    /**
     * Mutations load the server directory first until a successful sync or load sets this.
     */
    private var serverStateLoaded = false
    /**
     * Cleared by release so dismiss callbacks firing during teardown do not reopen the quick
     * sheet.
     */
    private var allowQuickSheetReopen = true
    private var inputSheetVisible = false
    private var quickSheetVisible = false
    /**
     * While the editor is visible the page's bottom actions are obscured, and the combined sheet
     * visibility is reported upward.
     */
    private val inputSheet = CustomerGroupEditorSheet(context) { visible ->
        detailPageView.setBottomActionsObscured(visible)
        inputSheetVisible = visible
        syncBottomSafeAreaVisibility()
    }
    private val quickEditSheet = CustomerGroupQuickEditSheet(
        context,
        onBottomSafeAreaVisibilityChanged = { visible ->
            quickSheetVisible = visible
            syncBottomSafeAreaVisibility()
        },
        onManageRequested = { type -> showQuickGroupEditor(type, null) },
        onEditRequested = ::showQuickGroupEditor,
        onDeleteRequested = ::confirmDeleteQuickGroup
    )

    /**
     * Counts are reset so the new page waits for a fresh snapshot before receiving state.
     */
    fun show() {
        quickEditSheet.dismiss()
        groupCounts = null
        val page = CustomerGroupManagementPageView(
            context,
            state,
            onAddGroup = { type -> showGroupEditor(type, null) },
            onRenameGroup = { type, group -> showGroupEditor(type, group) },
            onDeleteGroup = { type, group -> confirmDeleteGroup(type, group) },
            readableTypes = getReadableTypes(),
            canManage = canManageGroups(),
            onRetry = { synchronizeFromServer(showFailure = true) }
        )
        activePage = page
        var closePage: (() -> Unit)? = null
        closePage = {
            inputSheet.dismiss()
            if (activePage === page) {
                activePage = null
            }
            onPageClosed()
        }
        onPageOpened()
        // onPageEntered resyncs quietly when the page becomes visible again, but not while a sheet
        // is open, since a busy request would reject an editor save.
        detailPageView.showPage(
            title = context.getString(R.string.customer_group_management_title),
            content = page,
            bottomActions = listOf(
                DetailPageBottomAction(
                    text = context.getString(R.string.action_back),
                    onClick = closePage,
                    secondary = true
                )
            ),
            onOnlineRefresh = {
                if (!inputSheetVisible && !quickSheetVisible) {
                    synchronizeFromServer(showFailure = false)
                }
            },
            onBack = closePage
        )
        // The first sync reports failures, unlike the silent resync on re-entry.
        synchronizeFromServer(showFailure = true)
    }

    /**
     * Shows the cached state immediately, then syncs; without an open page the sync loads only the
     * directory.
     */
    fun showQuickEditor(type: CustomerBusinessType) {
        allowQuickSheetReopen = true
        quickEditSheet.showSheet(type, state)
        synchronizeFromServer(showFailure = true)
    }

    /**
     * The reopen flag is cleared before dismissing so the dismiss callbacks cannot reopen the
     * quick sheet; cancelling the scope stops any running request.
     */
    fun release() {
        allowQuickSheetReopen = false
        inputSheet.dismiss()
        quickEditSheet.dismiss()
        activePage = null
        scope.cancel()
    }

    private fun showGroupEditor(
        type: CustomerBusinessType,
        editingGroup: ManagedCustomerGroup?,
        onDismissed: () -> Unit = {}
    ) {
        // Without write access the editor is never shown.
        if (!canManageGroups()) return
        val existingGroups = state.groupsFor(type)
        // The limit of 20 applies only to creation: with 20 groups a new one is refused, while
        // renaming one of them still works.
        if (editingGroup == null && existingGroups.size >= 20) {
            showMessage(context.getString(R.string.customer_group_limit_reached), MessageType.WARNING)
            return
        }
        val titleRes = when {
            editingGroup != null -> R.string.customer_group_rename_title
            type == CustomerBusinessType.DELIVERY -> R.string.customer_group_add_delivery_title
            else -> R.string.customer_group_add_purchase_title
        }
        // The sheet calls back with a completion callback, which saveGroup forwards so the sheet
        // learns whether the save succeeded.
        inputSheet.showSheet(
            title = if (editingGroup != null) R.string.customer_group_edit_title else titleRes,
            initialValue = editingGroup,
            validateName = { name -> validateGroupName(type, editingGroup, name) },
            onDismissed = onDismissed
        ) { name, description, completed ->
            saveGroup(type, editingGroup, name, description, completed)
        }
    }

    private fun showQuickGroupEditor(type: CustomerBusinessType, group: ManagedCustomerGroup?) {
        quickEditSheet.dismiss()
        // After the editor closes, the quick sheet reopens with the current state, including a
        // group that was just saved.
        showGroupEditor(type, group) {
            if (allowQuickSheetReopen) quickEditSheet.showSheet(type, state)
        }
    }

    private fun validateGroupName(
        type: CustomerBusinessType,
        editingGroup: ManagedCustomerGroup?,
        name: String
    ): Int? {
        // Only names of the same business type are compared, so the same name may exist under
        // delivery and purchase.
        val existingNames = state.groupsFor(type).map(ManagedCustomerGroup::name)
        return when (
            validateCustomerGroupName(
                name = name,
                existingNames = existingNames,
                reservedNames = listOf(
                    context.getString(R.string.customer_category_all),
                    context.getString(R.string.customer_category_ungrouped)
                ),
                originalName = editingGroup?.name
            )
        ) {
            // Null means the name is valid; each error maps to a message resource shown by the
            // sheet.
            null -> null
            CustomerGroupNameValidationError.REQUIRED -> R.string.customer_category_name_required
            CustomerGroupNameValidationError.TOO_LONG -> R.string.customer_group_name_too_long
            CustomerGroupNameValidationError.DUPLICATE -> R.string.customer_category_name_duplicate
        }

    }

    private fun saveGroup(
        type: CustomerBusinessType,
        editingGroup: ManagedCustomerGroup?,
        name: String,
        description: String,
        completed: (Boolean) -> Unit
    ) {
        // onStarted runs only after the busy check passes, so a rejected save never enters the
        // saving state.
        runServerRequest(
            showFailure = true,
            onCompleted = completed,
            onStarted = { inputSheet.beginSaving() }
        ) {
            ensureServerStateLoaded()
            val saved = if (editingGroup == null) {
                // The name is trimmed before it is sent; the server's returned group, not the
                // input, goes into state.
                repository.create(activeStoreId, type.serverValue, name.trim(), description)
            } else {
                repository.rename(activeStoreId, editingGroup.id, type.serverValue, name.trim(), description)
            }
            // State is updated before the count refresh, so a later count failure cannot drop the
            // saved group.
            state = replaceGroup(state, type, saved.toManagedGroup())
            refreshCountsAfterMutation()
            publishState(R.string.customer_group_saved)
        }
    }

    private fun confirmDeleteGroup(
        type: CustomerBusinessType,
        group: ManagedCustomerGroup,
        onFinished: () -> Unit = {}
    ) {
        if (!canManageGroups()) return
        // onFinished does not wait for the delete request; a reopened quick sheet gets the result
        // later through publishState.
        actionMessageDialog.showMessage(
            ActionMessageDialogConfig(
                type = MessageType.WARNING,
                message = context.getString(R.string.customer_group_delete_confirmation, group.name),
                buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                onConfirm = {
                    removeGroup(type, group)
                    onFinished()
                },
                onCancel = onFinished
            )
        )
    }

    private fun confirmDeleteQuickGroup(type: CustomerBusinessType, group: ManagedCustomerGroup) {
        quickEditSheet.dismiss()
        confirmDeleteGroup(type, group) {
            if (allowQuickSheetReopen) quickEditSheet.showSheet(type, state)
        }
    }

    private fun removeGroup(type: CustomerBusinessType, group: ManagedCustomerGroup) {
        runServerRequest(showFailure = true) {
            ensureServerStateLoaded()
            repository.remove(activeStoreId, group.id, type.serverValue)
            // The group is removed locally by id only after the server call returns without
            // throwing.
            state = withGroups(state, type, state.groupsFor(type).filterNot { it.id == group.id })
            refreshCountsAfterMutation()
            publishState(R.string.customer_group_deleted)
        }
    }

    /**
     * Silent sync; failures reach only the page, not a message.
     */
    fun refreshResponsibilities() {
        synchronizeFromServer(showFailure = false)
    }

    private fun synchronizeFromServer(showFailure: Boolean) {
        // Deferral happens only with the page open. Without it, a second request reaches
        // runServerRequest and is dropped, with a syncing warning only if showFailure is true.
        if (requestInProgress && activePage != null) {
            pendingDirectoryRefresh = true
            return
        }
        runServerRequest(showFailure = showFailure) {
            loadCurrentSnapshot()
            serverStateLoaded = true
            publishState(null)
        }
    }

    /**
     * With the page open one browse call returns both the directory and per-type group counts.
     */
    private suspend fun loadCurrentSnapshot() {
        if (activePage == null) {
            // Without a visible page only the directory is loaded; counts are not needed.
            state = repository.loadDirectory(activeStoreId).toManagementState()
            return
        }
        val readableTypes = getReadableTypes()
        // Access is reapplied before loading so the page reflects current permissions.
        activePage?.applyAccess(readableTypes, canManageGroups())
        val page = customerRepository.browsePage(
            mode = "DIRECTORY",
            type = "ALL",
            order = CustomerDeliveryOrderQuery(),
            readableTypes = readableTypes.map { it.serverValue }.toSet()
        )
        // A missing directory throws, which runServerRequest reports as a failed request.
        val directory = requireNotNull(page.directory)
        state = directory.toManagementState()
        // getValue throws if the response lacks a summary for a readable type, also failing the
        // request.
        groupCounts = readableTypes.associateWith { type ->
            page.summaries.getValue(type.serverValue).groupCounts
        }
    }

    private suspend fun refreshCountsAfterMutation() {
        if (activePage == null) return
        // Cancellation is rethrown so release can still stop the coroutine.
        try {
            loadCurrentSnapshot()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            // A successful create/update/delete must not be reported as failed because only the
            // display refresh failed.
            groupCounts = null
            // The exception is swallowed, so the mutation still completes as successful while the
            // page shows a fixed failure text.
            activePage?.showFailure("操作已成功，人数刷新失败，请重新加载")
        }
    }

    /**
     * Runs at most once per coordinator after success, ensuring mutations start from server state
     * rather than the preferences cache.
     */
    private suspend fun ensureServerStateLoaded() {
        if (serverStateLoaded) return
        state = repository.loadDirectory(activeStoreId).toManagementState()
        serverStateLoaded = true
        // Publishing here syncs cache, page and listeners before the mutation changes state.
        publishState(null)
    }

    private fun runServerRequest(
        showFailure: Boolean,
        onCompleted: (Boolean) -> Unit = {},
        onStarted: () -> Unit = {},
        request: suspend () -> Unit
    ) {
        runProtectedOperation {
            // A busy request rejects the new one and reports false so callers such as the editor
            // sheet can leave their pending state.
            if (requestInProgress) {
                if (showFailure) {
                    showMessage(context.getString(R.string.customer_group_syncing), MessageType.WARNING)
                }
                onCompleted(false)
                return@runProtectedOperation
            }
            requestInProgress = true
            onStarted()
            scope.launch {
                try {
                    request()
                    onCompleted(true)
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (exception: Exception) {
                    onCompleted(false)
                    // Page failure and cleared counts apply only when a page is open; with
                    // showFailure, an API message that is not blank is preferred over the generic
                    // one.
                    activePage?.let { page ->
                        groupCounts = null
                        page.showFailure("线路分组读取失败，请重新加载")
                    }
                    if (showFailure) {
                        showMessage(
                            (exception as? ApiException)?.message?.takeIf { it.isNotBlank() }
                                ?: context.getString(R.string.customer_group_sync_failed),
                            MessageType.WARNING
                        )
                    }
                } finally {
                    // The flag is cleared even on cancellation, and a deferred sync is replayed
                    // with failures shown, only if the page is still open.
                    requestInProgress = false
                    if (pendingDirectoryRefresh) {
                        pendingDirectoryRefresh = false
                        if (activePage != null) synchronizeFromServer(showFailure = true)
                    }
                }
            }
        }
    }

    /**
     * The state is saved first so the cache matches what listeners see; the page is updated only
     * when counts are known.
     */
    private fun publishState(message: Int?) {
        preferences.save(activeStoreId, state)
        groupCounts?.let { counts -> activePage?.submitState(state, counts) }
        quickEditSheet.submitState(state)
        onGroupsChanged(state)
        message?.let { showMessage(context.getString(it), MessageType.TIP) }
    }

    /**
     * The bottom safe area is reported as needed while either sheet is visible.
     */
    private fun syncBottomSafeAreaVisibility() {
        onBottomSafeAreaVisibilityChanged(quickSheetVisible || inputSheetVisible)
    }
}
