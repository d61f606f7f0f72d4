/*
 * Coordinates the job and employee management screens inside one shared DetailPageView: a loading
 * or retry page, the management list, a create-employee page, and a per-employee detail page
 * covering attendance, profile, identity images, permissions and password reset. Server work goes
 * through runServerRequest, which wraps it in runProtectedOperation and launches it on a
 * main-thread scope. requestInProgress acts as a single-flight lock shared with the permission and
 * password helpers. Each result flows into publishState or publishAttendanceMonth, which store it
 * and push it to whichever pages are active. show() must come first, closePage() hides without
 * cancelling, and release() cancels the scope for good.
 */
package com.zendalia.deviceinfo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.view.Gravity
import android.widget.TextView
import com.zendalia.deviceinfo.auth.VerificationActionHandler
import com.zendalia.deviceinfo.data.EmployeeIdentityUploadException
import com.zendalia.deviceinfo.data.JobEmployeeRepository
import com.zendalia.deviceinfo.data.network.EmployeeAccessPayload
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.EmployeeCreatePageView
import com.zendalia.deviceinfo.ui.EmployeeDetailPageView
import com.zendalia.deviceinfo.ui.EmployeeEditResult
import com.zendalia.deviceinfo.ui.EmployeeIdentityViewer
import com.zendalia.deviceinfo.ui.EmployeeProfileEditSheet
import com.zendalia.deviceinfo.ui.EmployeeProfileField
import com.zendalia.deviceinfo.ui.JobEmployeeManagementPageView
import com.zendalia.deviceinfo.ui.JobEmployeeManagementState
import com.zendalia.deviceinfo.ui.JobEmployeeMutation
import com.zendalia.deviceinfo.ui.ManagedEmployee
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.businessDay
import com.zendalia.deviceinfo.ui.isDeparted
import java.time.YearMonth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

// 作业员工管理页：管理员工、作业状态和考勤。
internal class JobEmployeeManagementPageCoordinator(
    internal val context: Context,
    private val detailPageView: DetailPageView,
    internal val activeStoreId: String,
    internal val repository: JobEmployeeRepository,
    private val runProtectedOperation: (() -> Unit, (String) -> Unit) -> Unit,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val requestImage: ((Uri?) -> Unit) -> Unit,
    private val verificationActions: VerificationActionHandler,
    private val onPageOpened: () -> Unit,
    private val onPageClosed: () -> Unit,
    internal val showMessage: (String, MessageType) -> Unit,
    private val employeeAccess: EmployeeAccessPayload?,
) {
    /**
     * Main.immediate keeps request results and UI updates on the main thread, and the
     * SupervisorJob keeps one failed launch from cancelling the others. Once release() cancels
     * this scope, later launches no longer run their bodies.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * True only when an access payload exists and reports an owner, so a null payload means no
     * account management.
     */
    private val canManageAccounts get() = employeeAccess?.isOwner == true

    /**
     * Created on the first published state and then reused, so returning from other pages keeps
     * its content.
     */
    private var activePage: JobEmployeeManagementPageView? = null
    private var activeAttendancePage: EmployeeDetailPageView? = null
    /**
     * Id of the employee whose detail page is showing. The publish methods use it to find that
     * record in fresh state, and image-picker callbacks compare against it to drop results for a
     * page that was left.
     */
    private var activeAttendanceEmployeeId: Long? = null
    /**
     * Non-null while the create page is showing; it blocks refreshes and a second create page.
     */
    internal var activeCreatePage: EmployeeCreatePageView? = null
    private var identityViewer: EmployeeIdentityViewer? = null
    internal var failureDialog: ActionMessageDialog? = null
    /**
     * Created on first use; its visibility changes also obscure the detail page's bottom actions.
     */
    private val profileEditor: EmployeeProfileEditSheet by lazy {
        EmployeeProfileEditSheet(
            context = context,
            onBottomSafeAreaVisibilityChanged = ::syncBottomSafeAreaVisibility,
            verificationActions = verificationActions,
        )
    }
    /**
     * Latest merged state, kept so offDutyLogin survives responses that omit it and so name lists
     * and the business day can be read without a request.
     */
    internal var state: JobEmployeeManagementState? = null
    private var isOpen = false
    /**
     * Limits the thumbnail failure warning to once per show().
     */
    private var identityPreviewFailureShown = false
    /**
     * Single-flight flag for server work: it is set before a request launches and cleared in that
     * request's finally block, and the permission and password helpers read it to lock themselves.
     */
    internal var requestInProgress = false
    /**
     * True from the moment an identity image is requested until the picker returns nothing usable
     * or the confirm dialog is dismissed. While set, it blocks refreshes, password reset and a
     * second replacement.
     */
    private var identityReplacementPending = false

    /**
     * Built lazily, with the owner flag as read at that moment. It shares the scope and busy flag,
     * and its archive and reinstate actions go back through performMutation, so they meet the same
     * permission checks and lock. Login failures from its protected operations are ignored here.
     */
    internal val permissionEditor: EmployeePermissionPageCoordinator by lazy {
        EmployeePermissionPageCoordinator(
            context = context, storeId = activeStoreId, repository = repository.permissions, scope = scope,
            canEdit = canManageAccounts,
            runProtectedOperation = { operation -> runProtectedOperation(operation) {} },
            otherRequestPending = { requestInProgress },
            safeAreaChanged = ::syncBottomSafeAreaVisibility,
            employees = { state?.employees.orEmpty() },
            archive = { employeeId ->
                performMutation(JobEmployeeMutation.ArchiveEmployee(employeeId))
            },
            showMessage = showMessage,
            reinstate = { employeeId, departedAt ->
                performMutation(JobEmployeeMutation.ReinstateEmployee(employeeId, departedAt))
            },
        )
    }

    /**
     * Resets the per-session flags, shows the loading placeholder and then fetches; loadFromServer
     * replaces the placeholder on success or shows the retry page on failure.
     */
    fun show() { isOpen = true; identityPreviewFailureShown = false; onPageOpened(); showLoadingPage(); loadFromServer() }

    /**
     * Final teardown: besides hiding every sheet and dialog, it cancels the scope itself, so this
     * instance cannot run requests again, and it clears the repository's identity selections.
     */
    fun release() {
        isOpen = false
        repository.clearIdentitySelections()
        identityReplacementPending = false
        activeCreatePage?.release()
        activeCreatePage = null
        permissionEditor.detach()
        scope.cancel()
        profileEditor.dismiss(); passwordReset.dismiss(); identityViewer?.dismiss(); failureDialog?.dismiss()
        failureDialog = null
        activePage = null; activeAttendancePage = null
    }

    // 从服务端加载管理首页数据，失败时显示重试页。
    private fun loadFromServer() {
        // publishState creates the management page on the first success, but it is put on screen
        // only if the user has not closed the page in the meantime.
        runServerRequest(onFailure = ::showLoadFailurePage,
            request = { publishState(repository.loadManagementPage(activeStoreId), showSavedMessage = false); if (isOpen) activePage?.let(::showManagementPage) })
    }

    // 管理首页视图；点击员工条目进入员工详情页。
    private fun createManagementPage(initialState: JobEmployeeManagementState) = JobEmployeeManagementPageView(
        context, initialState,
        ::showEmployeeCreatePage,
        ::showEmployeeAttendancePage,
        ::performMutation,
        showMessage,
        canManageAccounts,
        employeeAccess?.employeeId?.toLongOrNull(),
        { enabled -> runServerRequest { applyLoginPolicy(enabled) } },
    )

    /**
     * Returning to the list releases any create page and detaches the permission editor. Clearing
     * the attendance ids stops later publishes from pushing employee data to a detail page that is
     * gone.
     */
    private fun showManagementPage(view: JobEmployeeManagementPageView) {
        activeCreatePage?.release(); activeCreatePage = null
        permissionEditor.detach()
        activeAttendancePage = null; activeAttendanceEmployeeId = null
        detailPageView.showPage(context.getString(R.string.management_job_settings), view, view.titleActions(), listOf(backAction { closePage() }),
            ::refreshVisibleState, onBack = ::closePage)
    }

    /**
     * Its lock combines the main request flag, the permission editor's busy state and a pending
     * identity replacement, so a reset cannot overlap any of them.
     */
    private val passwordReset by lazy {
        EmployeePasswordResetCoordinator(
            context = context, repository = repository.passwordReset, scope = scope,
            runProtected = { operation -> runProtectedOperation(operation) {} },
            isBusy = { requestInProgress || permissionEditor.isBusy || identityReplacementPending },
            showMessage = showMessage,
        )
    }

    /**
     * Silently ignores the call when the page is closed, the user is not an owner, or a create
     * page already exists; a running request produces a warning instead.
     */
    internal fun showEmployeeCreatePage() {
        if (!isOpen || !canManageAccounts || activeCreatePage != null) return
        if (requestInProgress || permissionEditor.isBusy) {
            showMessage(context.getString(R.string.job_management_syncing), MessageType.WARNING); return
        }
        permissionEditor.detach()
        activeAttendancePage = null; activeAttendanceEmployeeId = null
        // The name supplier reads the current state each time it is called. The image callback
        // reports null when nothing was picked and otherwise passes the Uri to the repository
        // inside the scope.
        val page = EmployeeCreatePageView(
            context,
            { state?.employees?.map(ManagedEmployee::name).orEmpty() },
            { completed -> requestImage { uri -> if (uri != null) scope.launch { selectEmployeeCreateIdentity(this@JobEmployeeManagementPageCoordinator, uri, completed) } else completed(null) } },
            verificationActions, ::finishEmployeeCreation, ::createEmployee,
        )
        activeCreatePage = page
        detailPageView.showPage(context.getString(R.string.job_management_add_employee), page, onBack = page::requestClose)
    }

    /**
     * Lets a back press go through the create page's own close request while it is showing;
     * otherwise the caller's fallback runs.
     */
    fun closeCreationOr(fallback: () -> Unit) {
        activeCreatePage?.let { it.requestClose(); return }
        fallback()
    }

    /**
     * Shared exit after cancel or save: it clears the cached identity selections, then returns to
     * the list, or closes entirely if no list was ever built.
     */
    internal fun finishEmployeeCreation() {
        repository.clearIdentitySelections()
        activeCreatePage?.release()
        activeCreatePage = null
        activePage?.let { showManagementPage(it) } ?: closePage()
    }

    internal fun createEmployee(result: EmployeeEditResult, finish: (String?) -> Unit) {
        // Rejects the request through finish when the page is closed, the user is not an owner, or
        // the create page is gone.
        if (!canManageAccounts || !isOpen || activeCreatePage == null) {
            finish(context.getString(R.string.employee_create_request_failed)); return
        }
        val employee = ManagedEmployee(id = 0, name = result.name, phone = result.phone, remark = result.remark,
            identityFrontImageUri = result.identityFrontImageUri, identityBackImageUri = result.identityBackImageUri)
        // finish(null) tells the form the request ended without an error. Busy, login and request
        // failures reach the form as a message through onRequestFailure.
        runServerRequest(onRequestFailure = finish) {
            try {
                val saved = repository.createEmployee(activeStoreId, employee)
                publishState(saved, showSavedMessage = false); finish(null)
                activeCreatePage?.showSaved(saved.initialPasswordSet, null, ::finishEmployeeCreation)
            } catch (error: EmployeeIdentityUploadException) {
                publishState(error.recoveredState, showSavedMessage = false); finish(null)
                activeCreatePage?.showSaved(error.recoveredState.initialPasswordSet, error.message, ::finishEmployeeCreation)
            }
        }
    }

    internal fun showEmployeeAttendancePage(employee: ManagedEmployee) {
        // Falls back to an empty default state when nothing is loaded yet, so a business day can
        // be computed before any load.
        val today = (state ?: JobEmployeeManagementState()).businessDay()
        // Owners always see the edit button. Other users need EMPLOYEE_MANAGEMENT and must be
        // viewing a different employee: with access employeeId "7", opening employee 7 compares
        // "7" with "7" and hides the button. Actual editing still needs canEdit, which is owner
        // only.
        val showEditButton = canManageAccounts ||
            (employeeAccess?.has("EMPLOYEE_MANAGEMENT") == true &&
                "${employee.id}" != employeeAccess?.employeeId)
        val page = EmployeeDetailPageView(context, employee,
            ::syncBottomSafeAreaVisibility,
            ::performMutation,
            { month -> loadAttendanceMonth(employee.id, month) },
            today,
            canEditAttendance = showEditButton,
            canEditProfile = canManageAccounts,
            onEditProfile = ::editEmployeeField,
            onViewIdentity = ::viewEmployeeIdentity,
            onReplaceIdentity = ::replaceEmployeeIdentity,
            loadIdentityPreview = ::requestIdentityPreview,
            canEditPermissions = canManageAccounts,
            onPermissionsOpened = permissionEditor::refresh,
            onPermissionToggle = permissionEditor::toggle,
            onPermissionScope = permissionEditor::selectScope,
            onTransferPermissions = permissionEditor::transfer,
            onArchiveEmployee = permissionEditor::archive,
            onReinstateEmployee = permissionEditor::reinstate,
            onResetPassword = if (canManageAccounts) passwordReset::confirm else null)
        // Records the shown employee before attaching the permission editor to this employee and
        // page.
        activeAttendancePage = page; activeAttendanceEmployeeId = employee.id; permissionEditor.attach(employee, page)
        // Back returns to the cached list, or closes the whole page if the list was never created.
        val back: () -> Unit = { activePage?.let(::showManagementPage) ?: closePage() }
        detailPageView.showPage(context.getString(R.string.employee_detail_title, employee.name), page, emptyList(),
            listOf(backAction(back)), ::refreshVisibleState, onBack = back)
    }

    internal fun editEmployeeField(employee: ManagedEmployee, field: EmployeeProfileField) {
        // Only owners edit profiles, and departed employees stay read-only.
        if (!canManageAccounts || employee.isDeparted) return
        val employeeNames = state?.employees?.map(ManagedEmployee::name).orEmpty()
        profileEditor.showField(employee, field, employeeNames) { change, finish ->
            if (requestInProgress) {
                finish(context.getString(R.string.job_management_syncing))
            } else {
                runServerRequest(
                    onRequestFailure = finish,
                    request = { applyProfileChange(change, finish) },
                )
            }
        }
    }

    /**
     * Replaces any open viewer; the new viewer asks for its image through the loader lambda, which
     * fetches the chosen side inside the scope.
     */
    internal fun viewEmployeeIdentity(
        employee: ManagedEmployee,
        side: String,
    ) {
        identityViewer?.dismiss()
        identityViewer = EmployeeIdentityViewer(
            context = context,
            onBottomSafeAreaVisibilityChanged = ::syncBottomSafeAreaVisibility,
        ) { finish -> scope.launch { loadEmployeeIdentity(side, employee, finish) } }.also { viewer ->
            viewer.showSide(side)
        }
    }

    internal fun replaceEmployeeIdentity(employee: ManagedEmployee, side: String) {
        if (!canManageAccounts || employee.isDeparted) return
        // The pending flag is part of this lock, so two pickers cannot run at once.
        if (requestInProgress || permissionEditor.isBusy || identityReplacementPending) {
            showMessage(context.getString(R.string.job_management_syncing), MessageType.WARNING)
            return
        }
        identityReplacementPending = true
        // The picker answers asynchronously, so the callback re-checks that a Uri came back, the
        // page is still open and the same employee is still shown. If any check fails, it only
        // clears the pending flag.
        requestImage { uri ->
            if (uri == null || !isOpen || activeAttendanceEmployeeId != employee.id) {
                identityReplacementPending = false
                return@requestImage
            }
            val sideName = if (side == "front") context.getString(R.string.employee_profile_front)
            else context.getString(R.string.employee_profile_back)
            failureDialog?.dismiss()
            // Any dismissal of the dialog clears the pending flag. The replace request itself
            // starts only on confirm and still passes the normal busy lock.
            failureDialog = ActionMessageDialog(context).apply {
                setOnDismissListener { identityReplacementPending = false }
                showMessage(ActionMessageDialogConfig(
                    type = MessageType.TIP,
                    message = context.getString(R.string.employee_profile_identity_confirm, sideName),
                    buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                    onConfirm = {
                        runServerRequest {
                            replaceEmployeeIdentity(employee, side, uri)
                        }
                    },
                ))
            }
        }
    }
    /** 重新加载当前可见的管理页与考勤月份数据，不提交用户修改。 */
    internal fun refreshVisibleState() {
        // A refresh is skipped, not queued, while creating, replacing an identity, or while any
        // request or permission work is running.
        if (!isOpen || activeCreatePage != null || identityReplacementPending || requestInProgress || permissionEditor.isBusy) return
        requestInProgress = true
        scope.launch {
            try {
                val loaded = repository.load(activeStoreId)
                publishState(loaded, showSavedMessage = false)
                val attendanceMonth = activeAttendancePage?.displayedMonth
                val attendanceEmployeeId = activeAttendanceEmployeeId
                // A second load is made only when the detail page shows a month other than the
                // business day's month. For example, while the previous month is on screen, both
                // the current state and that month are fetched.
                if (attendanceMonth != null && attendanceEmployeeId != null &&
                    attendanceMonth != YearMonth.from(loaded.businessDay())
                ) {
                    val monthState = repository.load(activeStoreId, attendanceMonth)
                    publishAttendanceMonth(monthState, attendanceEmployeeId, attendanceMonth, showSavedMessage = false)
                }
            } catch (error: CancellationException) { throw error }
            catch (error: Exception) { showMessage(context.getString(R.string.job_management_sync_failed), MessageType.WARNING) }
            finally { requestInProgress = false; permissionEditor.refresh() }
        }
    }

    internal fun performMutation(mutation: JobEmployeeMutation) {
        // Users who are neither owners nor holders of EMPLOYEE_MANAGEMENT can change nothing;
        // every rejection in this method is silent.
        if (!canManageAccounts && employeeAccess?.has("EMPLOYEE_MANAGEMENT") != true) return
        // 非账号管理者只能修改其他员工的在岗状态与考勤。
        if (!canManageAccounts &&
            mutation !is JobEmployeeMutation.SetWorkStatus &&
            mutation !is JobEmployeeMutation.SetTodayAttendance &&
            mutation !is JobEmployeeMutation.SetAttendance &&
            mutation !is JobEmployeeMutation.SetAttendanceRemark
        ) return
        // Only the four attendance-style mutations carry a target employee that is checked below.
        val targetEmployeeId = when (mutation) {
            is JobEmployeeMutation.SetWorkStatus -> mutation.employeeId
            is JobEmployeeMutation.SetTodayAttendance -> mutation.employeeId
            is JobEmployeeMutation.SetAttendance -> mutation.employeeId
            is JobEmployeeMutation.SetAttendanceRemark -> mutation.employeeId
            else -> null
        }
        // Non-owners cannot change their own record: with access employeeId "7", SetWorkStatus for
        // employee 7 is dropped, while the same mutation for employee 8 goes to the server.
        if (!canManageAccounts && targetEmployeeId?.toString() == employeeAccess?.employeeId) return
        runServerRequest { applyMutation(mutation) }
    }

    private fun loadAttendanceMonth(
        employeeId: Long,
        month: YearMonth,
    ) = runServerRequest {
        // Loads the whole store state for the requested month; publishAttendanceMonth decides
        // which views receive it.
        val updatedState = repository.load(activeStoreId, month)
        publishAttendanceMonth(updatedState, employeeId, month, showSavedMessage = false)
    }

    internal fun publishAttendanceMonth(updatedState: JobEmployeeManagementState, employeeId: Long, month: YearMonth, showSavedMessage: Boolean) {
        val today = updatedState.businessDay()
        // Only a result for the current business month may replace the main state and list. For
        // other months, the list keeps its current data.
        if (month == YearMonth.from(today)) {
            val mergedState = updatedState.copy(offDutyLogin = updatedState.offDutyLogin ?: state?.offDutyLogin)
            state = mergedState; activePage?.submitState(mergedState)
        }
        // The detail page gets the month-specific record only if it still shows the same employee.
        if (activeAttendanceEmployeeId == employeeId) updatedState.employees.firstOrNull { it.id == employeeId }?.let {
            activeAttendancePage?.submitEmployee(it, month, today)
        }
        if (showSavedMessage) showMessage(context.getString(R.string.job_management_saved), MessageType.TIP)
    }

    internal fun publishState(updatedState: JobEmployeeManagementState, showSavedMessage: Boolean) {
        // 服务端未返回下班登录设置时沿用当前值。
        val offDutyLogin = updatedState.offDutyLogin ?: state?.offDutyLogin
        val mergedState = updatedState.copy(offDutyLogin = offDutyLogin)
        // state holds the merged copy, so the next response without the setting can fall back to
        // it again.
        state = mergedState
        // The list view is created here on the first publish and reused afterwards.
        val page = activePage ?: createManagementPage(updatedState).also { activePage = it }
        page.submitState(mergedState)
        // If the shown employee is in the new state, the detail page gets the fresh record and the
        // title is rebuilt, so a rename appears at once. An id missing from the list leaves the
        // page untouched.
        activeAttendanceEmployeeId?.let { employeeId ->
            updatedState.employees.firstOrNull { it.id == employeeId }?.let { employee ->
                activeAttendancePage?.submitEmployee(employee, businessDate = updatedState.businessDay())
                detailPageView.updateTitle(context.getString(R.string.employee_detail_title, employee.name))
            }
        }
        if (showSavedMessage) showMessage(context.getString(R.string.job_management_saved), MessageType.TIP)
    }

    internal fun requestIdentityPreview(
        employee: ManagedEmployee,
        side: String,
        callback: (Bitmap?) -> Unit,
    ) {
        // "front" selects identityFront, and any other side value selects identityBack.
        val reference = if (side == "front") employee.identityFront else employee.identityBack
        // With no stored reference there is nothing to load, so the callback gets null at once.
        if (reference == null) {
            callback(null)
            return
        }
        scope.launch {
            // runCatching turns any load error into a null thumbnail.
            val preview = runCatching { repository.loadIdentityPreview(reference) }
            val thumbnail = preview.getOrNull()
            // Only the first failure after show() warns; later failures quietly give null.
            if (preview.isFailure && isOpen && !identityPreviewFailureShown) {
                identityPreviewFailureShown = true
                showMessage(context.getString(R.string.job_management_employee_identity_thumbnail_failed), MessageType.WARNING)
            }
            // Results that arrive after the page closed are dropped.
            if (isOpen) callback(thumbnail)
        }
    }

    /**
     * onFailure suits callers that only need to know the request failed, while onRequestFailure
     * receives the message that was shown.
     */
    private fun runServerRequest(onFailure: (() -> Unit)? = null, onRequestFailure: ((String) -> Unit)? = null, request: suspend () -> Unit) {
        runProtectedOperation({
            // The busy check runs inside the protected operation. A held lock rejects the call
            // with a warning and passes the same syncing text to onRequestFailure; nothing is
            // queued.
            if (requestInProgress || permissionEditor.isBusy) {
                showMessage(context.getString(R.string.job_management_syncing), MessageType.WARNING)
                onFailure?.invoke()
                onRequestFailure?.invoke(context.getString(R.string.job_management_syncing))
            } else {
                requestInProgress = true
                scope.launch {
                    try {
                        request()
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // Only the permissions-load-failed text is shown as is; every other error
                        // message is replaced by the generic request-failed text.
                        val message = error.message?.takeIf { it == context.getString(R.string.job_management_permissions_load_failed) }
                            ?: context.getString(R.string.job_management_request_failed)
                        showMessage(message, MessageType.WARNING)
                        onFailure?.invoke()
                        onRequestFailure?.invoke(message)
                    } finally {
                        requestInProgress = false
                        permissionEditor.refresh()
                    }
                }
            }
        }, { loginMessage -> onFailure?.invoke(); onRequestFailure?.invoke(loginMessage) })
    }

    /**
     * Placeholder shown while the first load runs; back closes the page.
     */
    private fun showLoadingPage() {
        detailPageView.showPage(context.getString(R.string.management_job_settings), createStatusView(R.string.job_management_loading, clickable = false),
            bottomActions = listOf(backAction { closePage() }), onBack = ::closePage)
    }

    internal fun showLoadFailurePage() {
        val view = createStatusView(R.string.job_management_retry, clickable = true)
        // Retry follows the same path as show(), but without resetting its flags.
        view.setOnClickListener { showLoadingPage(); loadFromServer() }
        detailPageView.showPage(context.getString(R.string.management_job_settings), view, bottomActions = listOf(backAction { closePage() }), onBack = ::closePage)
    }

    /**
     * Centered bold text used for both the loading and retry pages; only the retry variant is
     * clickable and focusable.
     */
    private fun createStatusView(textRes: Int, clickable: Boolean) = TextView(context).apply {
        setText(textRes); textSize = 16f; gravity = Gravity.CENTER; setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(R.color.accent)); isClickable = clickable; isFocusable = clickable
        setBackgroundColor(context.getColor(R.color.delivery_page_background))
    }

    private fun backAction(onClick: () -> Unit) = DetailPageBottomAction(context.getString(R.string.action_back), onClick, secondary = true)

    /**
     * Hides without cancelling running coroutines. Because isOpen is false, their late results
     * still update state but skip showing pages and thumbnails. hideForAccessChange cancels only
     * the scope's children before calling this, so the scope stays usable for a later show().
     */
    internal fun closePage() {
        permissionEditor.detach()
        isOpen = false; activeAttendancePage = null; activeAttendanceEmployeeId = null; onPageClosed()
    }

    /** 访问权限变化时取消进行中的请求并关闭页面。 */
    fun hideForAccessChange() { scope.coroutineContext[Job]?.children?.forEach { it.cancel() }; closePage() }
    /**
     * Forwards the same flag both to obscure the detail page's bottom actions and to the host's
     * safe-area handler.
     */
    internal fun syncBottomSafeAreaVisibility(visible: Boolean) { detailPageView.setBottomActionsObscured(visible); onBottomSafeAreaVisibilityChanged(visible) }

}
