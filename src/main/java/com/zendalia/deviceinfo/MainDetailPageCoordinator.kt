/*
 * Runs the detail page that opens over the main screen for customer profiles, new-customer
 * creation, the simple customer profile, notification text and the software version check.
 * Sub-coordinators and sheets are built lazily, and boolean flags record which ones were shown, so
 * dismiss and release only touch flows that were actually opened. Every show method calls
 * onPageOpened, and dismiss ends with onPageClosed unless an open creation or simple-profile flow
 * handles the back step itself. All customer-related parts need the optional repository, and
 * release cancels the coroutine scope at the end.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.ActivityNotFoundException
import android.net.Uri
import com.zendalia.deviceinfo.data.AppReleaseRepository
import com.zendalia.deviceinfo.data.CustomerRepository
import com.zendalia.deviceinfo.data.StoreCustomerDetail
import com.zendalia.deviceinfo.data.StoreCustomerSummary
import com.zendalia.deviceinfo.ui.CustomerBusinessType
import com.zendalia.deviceinfo.ui.CustomerEditData
import com.zendalia.deviceinfo.ui.CustomerEditPageView
import com.zendalia.deviceinfo.ui.CustomerHistorySheet
import com.zendalia.deviceinfo.ui.CustomerPageCreationRequest
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.DeviceInfoContentView
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.NotificationDetailContentView
import com.zendalia.deviceinfo.ui.PageTitleAction
import com.zendalia.deviceinfo.ui.ShareInvitationSheet
import com.zendalia.deviceinfo.ui.employeeAccessContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The show methods, dismiss and release all run on the main thread, because the scope's coroutines
 * resume on Dispatchers.Main.immediate and share these unsynchronised fields. Every lazy customer
 * collaborator calls requireNotNull on customerRepository, so it throws IllegalArgumentException
 * if first used when no repository was passed.
 */
class MainDetailPageCoordinator(
    private val activity: Activity,
    private val detailPageView: DetailPageView,
    internal val appReleaseRepository: AppReleaseRepository,
    private val requestImage: ((Uri) -> Unit) -> Unit,
    private val runProtectedOperation: (() -> Unit) -> Unit,
    private val showMessage: (Int, MessageType) -> Unit,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val onPageOpened: () -> Unit,
    private val onPageClosed: () -> Unit,
    private val customerRepository: CustomerRepository? = null
) {
    /**
     * Holds the running version check so that a new check, dismiss or release can cancel it before
     * a stale result reaches the view.
     */
    private var softwareVersionJob: Job? = null

    /**
     * This is kept as a Lazy object rather than a delegate, so release can ask isInitialized()
     * without building the coordinator.
     */
    private val managedProfile = lazy {
        requireNotNull(customerRepository).let { repository ->
            ManagedDeliveryProfileCoordinator(
                activity,
                detailPageView,
                repository,
                requestImage,
                runProtectedOperation,
                showMessage,
                onBottomSafeAreaVisibilityChanged,
                ::dismiss
            )
        }
    }
    /**
     * Set whenever the managed profile is shown, and cleared by dismiss after closing it.
     */
    private var managedProfileOpened = false

    /**
     * Delegated with by lazy, so isInitialized() cannot be checked, and dismiss and release depend
     * on simpleProfileOpened instead. The location resolver is optional, and the address lambda
     * yields null when the API has none.
     */
    private val simpleProfile by lazy {
        requireNotNull(customerRepository).let { repository ->
            CustomerSimpleProfileCoordinator(
                activity,
                detailPageView,
                repository::save,
                { name -> repository.customer(name) },
                CustomerLocationUpdater(activity, repository)::locate,
                requestImage,
                runProtectedOperation,
                showMessage,
                onBottomSafeAreaVisibilityChanged,
                onPageOpened,
                onPageClosed,
                repository::preuploadImage,
                { payload -> repository.api.customerLocationResolver?.invoke(payload)?.address }
            )
        }
    }
    /**
     * This is also a delegate, so customerCreationOpened is the only record that it was built.
     */
    private val customerCreation by lazy {
        requireNotNull(customerRepository).let { repository ->
            CustomerPageCreateCoordinator(
                activity,
                detailPageView,
                repository,
                requestImage,
                runProtectedOperation,
                showMessage,
                onBottomSafeAreaVisibilityChanged,
                onPageOpened,
                onPageClosed
            )
        }
    }
    private var customerCreationOpened = false
    private var simpleProfileOpened = false
    /**
     * SupervisorJob keeps one failed version check from cancelling the scope for later checks.
     * Main.immediate starts work at once when called from the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Lazy so that release dismisses the sheet only if it was ever created.
     */
    private val invitationSheet = lazy {
        ShareInvitationSheet(activity, onBottomSafeAreaVisibilityChanged)
    }
    private val customerHistorySheet = lazy {
        requireNotNull(customerRepository).let { repository ->
            CustomerHistorySheet(activity, repository, onBottomSafeAreaVisibilityChanged)
        }
    }

    /**
     * The flag is set before the lazy access, so dismiss and release will later route to this
     * coordinator.
     */
    fun showNewCustomerPage(request: CustomerPageCreationRequest) {
        customerCreationOpened = true
        customerCreation.show(request)
    }

/**
 * Returns false when the activity has no employee access context. Otherwise it needs a management
 * entry, allowed access, a live STORE_MANAGEMENT grant and access that is not limited to task
 * continuation. The data argument does not affect the result.
 */
private fun useManagedProfile(data: CustomerEditData, managementEntry: Boolean): Boolean {
    val context = activity.employeeAccessContext() ?: return false
    return managementEntry &&
        context.isAllowed &&
        context.hasLive("STORE_MANAGEMENT") &&
        !context.onlyTaskContinuation
}

    fun showShareInvitation() {
        invitationSheet.value.show()
    }

    fun showSimpleCustomerProfile(customer: StoreCustomerDetail, names: Set<String>, updated: (StoreCustomerSummary) -> Unit) {
        simpleProfileOpened = true
        simpleProfile.show(customer, names, updated)
    }

    fun showNotification(message: String) {
        onPageOpened()
        detailPageView.showPage(activity.getString(R.string.notification_detail_title), NotificationDetailContentView(activity, message), bottomActions = listOf(
            DetailPageBottomAction(activity.getString(R.string.action_back), ::dismiss, primary = true)
        ), onBack = ::dismiss)
    }

    /**
     * Whenever a repository exists, the managed profile is used. The plain view-mode page is
     * reached only when there is no repository and the managed rules fail. When the managed rules
     * pass, the profile opens restricted, so management entries delete only while editing.
     */
    fun showCustomerProfile(data: CustomerEditData, onSaveRequest: (CustomerEditData, (Result<CustomerEditData>) -> Unit) -> Unit, onDeleteRequest: (CustomerEditData, (Result<Unit>) -> Unit) -> Unit, managementEntry: Boolean = false) {
        onPageOpened()
        if (useManagedProfile(data, managementEntry) || customerRepository != null) {
            managedProfileOpened = true
            managedProfile.value.show(
                data,
                onSaveRequest,
                onDeleteRequest,
                editing = false,
                restrictedProfile = useManagedProfile(data, managementEntry)
            )
            return
        }
        showCustomerViewMode(data, onSaveRequest, onDeleteRequest)
    }

    /**
     * Follows the same routing as showCustomerProfile but opens the managed profile already in
     * edit mode.
     */
    fun showCustomerProfileForEditing(data: CustomerEditData, onSaveRequest: (CustomerEditData, (Result<CustomerEditData>) -> Unit) -> Unit, onDeleteRequest: (CustomerEditData, (Result<Unit>) -> Unit) -> Unit, managementEntry: Boolean = false) {
        onPageOpened()
        if (useManagedProfile(data, managementEntry) || customerRepository != null) {
            managedProfileOpened = true
            managedProfile.value.show(
                data,
                onSaveRequest,
                onDeleteRequest,
                editing = true,
                restrictedProfile = useManagedProfile(data, managementEntry)
            )
            return
        }
        showCustomerEditMode(data, onSaveRequest, onDeleteRequest)
    }

    /**
     * The history action is offered only when a repository exists. For example, isPurchaseCustomer
     * = true opens the history as PURCHASE, and false opens it as DELIVERY.
     */
    private fun showCustomerViewMode(data: CustomerEditData, onSaveRequest: (CustomerEditData, (Result<CustomerEditData>) -> Unit) -> Unit, onDeleteRequest: (CustomerEditData, (Result<Unit>) -> Unit) -> Unit) {
        val content = CustomerEditPageView(activity, data, requestImage, showMessage, onBottomSafeAreaVisibilityChanged, startInEditMode = false, onHistoryClick = customerRepository?.let { {
            customerHistorySheet.value.show(
                data.customerId,
                data.customerName,
                if (data.isPurchaseCustomer) {
                    CustomerBusinessType.PURCHASE
                } else {
                    CustomerBusinessType.DELIVERY
                }
            )
        } })
        detailPageView.showPage(
            activity.getString(R.string.customer_view_title),
            content,
            titleActions = listOf(PageTitleAction(R.drawable.ic_customer_edit, R.color.card_background, activity.getString(R.string.customer_action_edit), {
                showCustomerEditMode(data, onSaveRequest, onDeleteRequest)
            })),
            bottomActions = listOf(
                DetailPageBottomAction(activity.getString(R.string.action_back), ::dismiss, primary = true)
            ),
            onBack = ::dismiss
        )
    }

    /**
     * Cancel and back both return to view mode with the original data and discard the edits.
     */
    private fun showCustomerEditMode(data: CustomerEditData, onSaveRequest: (CustomerEditData, (Result<CustomerEditData>) -> Unit) -> Unit, onDeleteRequest: (CustomerEditData, (Result<Unit>) -> Unit) -> Unit) {
        val content = CustomerEditPageView(activity, data, requestImage, showMessage, onBottomSafeAreaVisibilityChanged, startInEditMode = true)
        val returnToViewMode = { showCustomerViewMode(data, onSaveRequest, onDeleteRequest) }
        // Guards against overlapping save requests.
        var saving = false
        detailPageView.showPage(
            activity.getString(R.string.customer_edit_title),
            content,
            bottomActions = listOf(
                DetailPageBottomAction(activity.getString(R.string.action_cancel), returnToViewMode, secondary = true),
                DetailPageBottomAction(activity.getString(R.string.action_save), save@{
                    // Invalid input yields null, so nothing is saved. Presumably the edit page
                    // itself reports the problem.
                    val updated = content.collectValidatedData() ?: return@save
                    if (saving) return@save
                    runProtectedOperation {
                        // The flag is checked again inside the callback, because another tap could
                        // pass the outer check before the first protected run sets it.
                        if (saving) return@runProtectedOperation
                        saving = true
                        // The flag is cleared on every result. On failure the page stays in edit
                        // mode so the user can retry.
                        onSaveRequest(updated) { saveResult ->
                            saving = false
                            if (saveResult.isSuccess) {
                                // View mode is redrawn with the data returned by the save, not the
                                // locally edited copy.
                                showCustomerViewMode(saveResult.getOrThrow(), onSaveRequest, onDeleteRequest)
                            }
                        }
                    }
                }, primary = true)
            ), onBack = returnToViewMode
        )
    }

    fun showSoftwareVersion() {
        onPageOpened()
        // These are lateinit because the callbacks given to create refer to content and downloads
        // before either is assigned. The callbacks only dereference them when invoked after setup.
        lateinit var content: DeviceInfoContentView
        lateinit var downloads: SoftwareVersionDownloadController
        content = DeviceInfoContentView.create(
            activity,
            onRetry = { loadLatestSoftwareVersion(content) },
            onDownload = { downloads.download(it) },
            onBrowse = ::openSoftwareDownloadPage
        )
        downloads = SoftwareVersionDownloadController(activity, content, showMessage)
        detailPageView.showPage(
            activity.getString(R.string.management_software_version),
            content,
            bottomActions = listOf(
                DetailPageBottomAction(activity.getString(R.string.action_back), ::dismiss, primary = true)
            ),
            onBack = ::dismiss
        )
        // A check starts immediately on open. The check-version action repeats it on demand.
        loadLatestSoftwareVersion(content)
    }

    private fun loadLatestSoftwareVersion(content: DeviceInfoContentView) {
        // Cancelling first means only the newest request can update the view. For example, two
        // quick taps leave only the second request running.
        softwareVersionJob?.cancel()
        content.showLoading()
        softwareVersionJob = scope.launch {
            // Any exception from checkLatest other than cancellation becomes a failure and shows
            // the error state instead of crashing the scope.
            val state = runCatching {
                appReleaseRepository.checkLatest(content.installedVersion.buildNumber)
            }
            state
                .onSuccess(content::showRelease)
                .onFailure {
                    if (it is CancellationException) throw it
                    content.showError()
                }
        }
    }

    /**
     * A missing browser and a denied launch both produce the same error message.
     */
    private fun openSoftwareDownloadPage() {
        try {
            activity.startActivity(SoftwareUpdateActions(activity).browserIntent())
        } catch (_: ActivityNotFoundException) {
            showMessage(R.string.software_version_open_failed, MessageType.ERROR)
        } catch (_: SecurityException) {
            showMessage(R.string.software_version_open_failed, MessageType.ERROR)
        }
    }

    /**
     * The managed profile is always closed and unflagged here. An open creation or simple-profile
     * flow then receives the call as an inner back step and returns early, leaving the page up.
     * Only after that does it stop the version check, free the history sheet, dismiss the page and
     * call onPageClosed.
     */
    fun dismiss() {
        if (managedProfileOpened) {
            managedProfile.value.close()
            managedProfileOpened = false
        }
        if (customerCreationOpened && customerCreation.isOpen()) {
            customerCreation.back()
            return
        }
        if (simpleProfileOpened && simpleProfile.isOpen()) {
            simpleProfile.back()
            return
        }
        softwareVersionJob?.cancel()
        softwareVersionJob = null
        if (customerHistorySheet.isInitialized()) {
            customerHistorySheet.value.release()
        }
        detailPageView.dismissPage()
        onPageClosed()
    }

    /**
     * Releases only the parts that were built or flagged as opened. Cancelling the scope last
     * means any later loadLatestSoftwareVersion launch starts already cancelled.
     */
    fun release() {
        if (managedProfile.isInitialized()) {
            managedProfile.value.release()
        }
        if (customerHistorySheet.isInitialized()) {
            customerHistorySheet.value.release()
        }
        if (invitationSheet.isInitialized()) invitationSheet.value.dismiss()
        if (simpleProfileOpened) simpleProfile.release()
        if (customerCreationOpened) customerCreation.release()
        softwareVersionJob?.cancel()
        scope.cancel()
    }
}
