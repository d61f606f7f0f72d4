/*
 * Keeps the main screen's pages in step with a live stream of store tasks and runs the task and
 * notification actions those pages start. After start() is called, every task list the repository
 * holds for the current business process is passed to renderTasks.
 * renderTasks updates the pages, the running flags and task location tracking. User requests are
 * sent to the delivery closing, purchase closing and forced stop coordinators, or to repository
 * calls whose ApiException codes become warning messages. Detail and notification loads check
 * generation counters so that late results are dropped, and release() cancels everything this
 * coordinator launched.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import com.zendalia.deviceinfo.data.OnlineDataSignals
import com.zendalia.deviceinfo.data.OnlineNetworkState
import com.zendalia.deviceinfo.data.OnlinePurchaseClosingRepository
import com.zendalia.deviceinfo.data.OnlineReadScope
import com.zendalia.deviceinfo.data.PlatformNotificationData
import com.zendalia.deviceinfo.data.PlatformNotificationRepository
import com.zendalia.deviceinfo.data.PurchaseEmptyBoxReleaseBoxesChangeInput
import com.zendalia.deviceinfo.data.PurchaseEmptyBoxReleaseInput
import com.zendalia.deviceinfo.data.PurchasePrepaymentMethodChangeInput
import com.zendalia.deviceinfo.data.StoreBusinessRepository
import com.zendalia.deviceinfo.data.StoreRealtimeRepository
import com.zendalia.deviceinfo.data.StoreTaskData
import com.zendalia.deviceinfo.data.StoreTaskTemporaryBalanceData
import com.zendalia.deviceinfo.data.StoreTaskTemporaryBalanceInput
import com.zendalia.deviceinfo.data.TaskDetailPageData
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.ApiNetworkException
import com.zendalia.deviceinfo.navigation.AppPermission
import com.zendalia.deviceinfo.realtime.StoreRealtimePlatformNotificationEvents
import com.zendalia.deviceinfo.realtime.StoreRealtimeService
import com.zendalia.deviceinfo.tracking.TrackingDetail
import com.zendalia.deviceinfo.ui.DeliveryHomePageView
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.LiquidGlassBottomNavigation
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.PageTitleAction
import com.zendalia.deviceinfo.ui.PlatformNotificationHistoryContentView
import com.zendalia.deviceinfo.ui.PurchasePageView
import com.zendalia.deviceinfo.ui.StorePageView
import com.zendalia.deviceinfo.ui.rejectReleasePaymentProfile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

/**
 * Every UI effect goes out through the constructor callbacks and page views. showMessage takes a
 * string resource id, and dismissDetailPage is called whenever a detail page or notification page
 * closes itself.
 */
internal class MainRealtimeUiCoordinator(
    internal val activity: Activity,
    internal val accountId: String,
    internal val storeId: String,
    internal val repository: StoreRealtimeRepository,
    private val purchaseClosingRepository: OnlinePurchaseClosingRepository,
    private val preparePurchaseStop: suspend (String) -> Unit,
    internal val platformNotificationRepository: PlatformNotificationRepository,
    private val businessRepository: StoreBusinessRepository,
    private val taskRunStartCoordinator: TaskRunStartCoordinator,
    private val customerDeliveryWorklistCoordinator: CustomerDeliveryWorklistCoordinator,
    private val deliveryHomePageView: DeliveryHomePageView,
    private val purchasePageView: PurchasePageView,
    private val storePageView: StorePageView,
    private val bottomNavigation: LiquidGlassBottomNavigation,
    internal val detailPageView: DetailPageView,
    internal val showNotificationDetail: (String) -> Unit,
    internal val dismissDetailPage: () -> Unit,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    internal val showMessage: (Int, MessageType) -> Unit,
    private val onTaskStateChanged: () -> Unit
) {
    /**
     * Because of SupervisorJob, one failed launch does not cancel the other collectors or
     * operations. Main.immediate runs view updates at once when the caller is already on the main
     * thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the latest filtered list from observeBusiness. Every lookup of a running task below
     * scans this list in its own order and takes the first match.
     */
    private var tasks: List<StoreTaskData> = emptyList()
    private val managementTasks = EmployeeManagementTasks(activity, accountId)
    internal var platformNotifications: List<PlatformNotificationData> = emptyList()
    /**
     * Each notification list load or mark-read takes a new value from this counter, and only the
     * load holding the latest value may apply its result. Dismissing the notification page also
     * advances it, which drops any load still in flight.
     */
    internal var notificationLoadGeneration = 0
    /**
     * Counts how many pages the notification center currently shows. It only grows when a
     * load-more request succeeds, so a later plain refresh asks for the same number of pages
     * again.
     */
    internal var notificationPageCount = 1
    internal var platformNotificationNextCursor: String? = null
    /**
     * Starts as not running and still verifying until handleBusinessState receives the real state.
     */
    private var businessState = StoreBusinessUiState(running = false, verificationStatus = BusinessVerificationStatus.VERIFYING)
    /**
     * Created once and shared by every detail page this coordinator opens, including the
     * RuntimeTaskDetailContent instances that reload through it.
     */
    private val taskDetailPages = repository.taskDetailPages(storeId, accountId)
    internal var interactionDetail: NotificationInteractionCoordinator? = null
    private val deliveryClosing = DeliveryClosingPageCoordinator(
        context = activity,
        storeId = storeId,
        detailPage = detailPageView,
        loadPreview = { taskKey -> repository.deliveryClosingPreview(accountId, storeId, taskKey) },
        endTask = { task -> repository.endDeliveryTask(accountId, storeId, task) },
        canSubmit = { OnlineNetworkState.available.value },
        onOpen = { bottomNavigation.setVisibility(View.GONE) },
        onClose = dismissDetailPage,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
        showMessage = showMessage
    )
    /**
     * In the stop step, preparePurchaseStop runs before stopReviewed. If the preparation throws,
     * the reviewed stop is never sent.
     */
    private val purchaseClosing = PurchaseClosingPageCoordinator(
        context = activity,
        detailPage = detailPageView,
        loadReview = { taskKey -> purchaseClosingRepository.review(accountId, storeId, taskKey) },
        endTask = { review ->
            preparePurchaseStop(review.task.businessProcessKey)
            purchaseClosingRepository.stopReviewed(accountId, storeId, review)
        },
        onOpen = { bottomNavigation.setVisibility(View.GONE) },
        onClose = dismissDetailPage,
        showMessage = showMessage
    )
    /**
     * Uses the managed repository nested inside the purchase closing repository, not the store
     * realtime repository.
     */
    private val managedTaskForceStop = ManagedTaskForceStopCoordinator(
        context = activity,
        accountId = accountId,
        storeId = storeId,
        detailPage = detailPageView,
        repository = purchaseClosingRepository.managed,
        canSubmit = { OnlineNetworkState.available.value },
        onOpen = { bottomNavigation.setVisibility(View.GONE) },
        onClose = dismissDetailPage,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
        showMessage = showMessage
    )
    /**
     * Makes the first task list always call enable or disable for location, even when it has no
     * in-progress task and the remembered key is already null.
     */
    private var locationTrackingInitialized = false
    private var requestedLocationTaskKey: String? = null
    /**
     * The in-progress delivery task key seen in the previous renderTasks call, used to tell when
     * the delivery worklist data must be invalidated.
     */
    private var deliveryWorklistTaskKey: String? = null
    /**
     * Holds the single delivery task read started by withCurrentDeliveryTask. While it is active,
     * further requests are turned away with a loading tip.
     */
    private var taskOperationReadJob: Job? = null
    private var activityDetailReadJob: Job? = null
    // Incremented on each detail request so that reads finishing after a newer request are ignored.
    private var activityDetailReadGeneration = 0L
    /**
     * The detail content currently shown. Header and refresh callbacks compare against it by
     * identity, so content that has been replaced stops touching the page.
     */
    private var runtimeTaskDetail: RuntimeTaskDetailContent? = null

    /**
     * True for a PENDING as well as an IN_PROGRESS delivery task, unlike currentDeliveryTask,
     * which only returns IN_PROGRESS.
     */
    var isDeliveryRunning: Boolean = false
        private set

    var isPurchaseRunning: Boolean = false
        private set

    val isBusinessRunning: Boolean get() = businessState.running

    /**
     * Call once after construction. Both collectors live until release() cancels the scope.
     */
    fun start() {
        // transformLatest drops the task list of an older business process as soon as a newer
        // one arrives. No business, or one without a process key, gives an empty list.
        scope.launch { repository.observeBusiness(accountId, storeId).transformLatest { business ->
            emitProcessTasks(this, business)
        }.collect(::renderTasks) }
        // Every platform notification event forces all three pages to reload their reminders. No
        // list or detail page is touched here.
        scope.launch { StoreRealtimePlatformNotificationEvents.events.collect {
            refreshPlatformNotificationSummary()
        } }
    }

    /**
     * Only cancels the running reads. The generation is left unchanged, and a cancelled read ends
     * quietly because the cancellation is rethrown.
     */
    fun pauseDetailReads() {
        activityDetailReadJob?.cancel()
        taskOperationReadJob?.cancel()
    }

    /**
     * Advancing the generation first means a detail read that resumes before the scope is
     * cancelled cannot open a page. The child coordinators are released before the scope goes.
     */
    fun release() {
        activityDetailReadGeneration += 1
        runtimeTaskDetail?.pause()
        interactionDetail?.close()
        purchaseClosing.release()
        deliveryClosing.release()
        managedTaskForceStop.release()
        scope.cancel()
    }

    /**
     * Asks each overlay in turn and stops at the first one that reports it was open and dismissed.
     * Returns false only when none of the four was open.
     */
    fun dismissDeliveryClosingIfOpen(): Boolean = interactionDetail?.dismissIfOpen() == true ||
        purchaseClosing.dismissIfOpen() ||
        deliveryClosing.dismissIfOpen() ||
        managedTaskForceStop.dismissIfOpen()

    /**
     * Pushes the state to the store and purchase pages and then notifies the host. The announce
     * flag only goes to the store page.
     */
    fun handleBusinessState(state: StoreBusinessUiState, announce: Boolean) {
        businessState = state
        storePageView.setBusinessState(state, announce)
        purchasePageView.setBusinessRunningState(state.running)
        onTaskStateChanged()
    }

    /**
     * Starting always goes to the run start coordinator. Stopping depends on the type: a purchase
     * uses the cached list, a delivery reloads its task from the server first, and any other type
     * is submitted for review directly.
     */
    fun requestTaskState(taskType: String, targetRunning: Boolean) {
        if (targetRunning) {
            taskRunStartCoordinator.requestStart(taskType)
            return
        }
        when (taskType) {
            "PURCHASE" -> {
                // Takes the first PENDING or IN_PROGRESS purchase in the cached list. If there is
                // none, a not-running warning is shown instead of the closing page.
                val task = tasks.firstOrNull {
                    it.taskType == "PURCHASE" &&
                        it.status in setOf("PENDING", "IN_PROGRESS")
                }
                if (task == null) showMessage(R.string.task_operation_not_running, MessageType.WARNING) else purchaseClosing.show(task)
            }
            "DELIVERY" -> withCurrentDeliveryTask(
                allowPending = true,
                action = deliveryClosing::show
            )
            else -> scope.launch {
                submitOpenTaskForReview(taskType)
            }
        }
    }

    /**
     * Uses the default allowPending = false, so unlike the stop path the block check runs with a
     * pending delivery not allowed.
     */
    fun requestDeliveryPreparationAdjustment() {
        withCurrentDeliveryTask { task -> taskRunStartCoordinator.requestPreparationAdjustment(task) }
    }

    /**
     * Loads a fresh copy of the delivery task from the server and only calls action when
     * taskOperationBlockReason returns null. Any other result becomes a warning.
     */
    fun withCurrentDeliveryTask(
        allowPending: Boolean = false,
        expectedTaskKey: String? = null,
        action: (StoreTaskData) -> Unit
    ) {
        if (taskOperationReadJob?.isActive == true) {
            showMessage(R.string.task_operation_loading, MessageType.TIP)
            return
        }
        // The view that was in front when the request was made. If it is no longer shown when the
        // load returns, both the result and any error are dropped silently.
        val dialog = if (detailPageView.isPageVisible) detailPageView else deliveryHomePageView
        // Picks the key in this order: the explicit expectedTaskKey, then the home header's
        // current task while the home page is shown with a header, then the first PENDING or
        // IN_PROGRESS delivery in the cached list. A shown header with no current task gives null
        // and a not-running warning.
        val activeTaskKey = expectedTaskKey ?: if (deliveryHomePageView.isShown && deliveryHomePageView.homeHeader != null) {
            deliveryHomePageView.homeHeader?.currentTask?.taskKey
        } else {
            tasks.firstOrNull {
                it.taskType == "DELIVERY" &&
                    it.status in setOf("PENDING", "IN_PROGRESS")
            }?.taskKey
        }
        if (activeTaskKey == null) {
            showMessage(R.string.task_operation_not_running, MessageType.WARNING)
            return
        }
        taskOperationReadJob = scope.launch {
            try {
                // The task is always loaded as type DELIVERY, whichever key was chosen.
                val task = repository.loadOwnTask(accountId, storeId, activeTaskKey, "DELIVERY")
                if (!dialog.isShown) return@launch
                val reasonResource = taskOperationBlockReason(task, accountId, storeId, "DELIVERY", allowPending)
                if (reasonResource == null) action(task) else showMessage(reasonResource, MessageType.WARNING)
            } catch (cancellation: CancellationException) {
                // Cancellation from pauseDetailReads or release must propagate, so it is rethrown
                // before the general handler can turn it into a message.
                throw cancellation
            } catch (exception: Exception) {
                // When purchasePageView.handleTerminalApiFailure returns true for an ApiException,
                // no toast is shown. Otherwise network failures show the offline message and every
                // other failure shows the load-failed message.
                if (dialog.isShown && !(exception is ApiException && purchasePageView.handleTerminalApiFailure(exception))) {
                    showMessage(
                        if (exception is ApiNetworkException) R.string.offline_operation_blocked else R.string.task_operation_load_failed,
                        MessageType.WARNING
                    )
                }
            }
        }
    }

    /**
     * Returns IN_PROGRESS only. A PENDING delivery gives null here even though isDeliveryRunning
     * is true for it.
     */
    fun currentDeliveryTask(): StoreTaskData? = tasks.firstOrNull { it.taskType == "DELIVERY" && it.status == "IN_PROGRESS" }

    /**
     * Requires the network first. With the home header shown, only its current task's status is
     * checked. Otherwise the cached in-progress delivery must pass taskOperationBlockReason with
     * its default arguments.
     */
    fun canAcceptDeliveryOperations(): Boolean = OnlineNetworkState.available.value &&
        if (deliveryHomePageView.isShown && deliveryHomePageView.homeHeader != null) {
            deliveryHomePageView.homeHeader?.currentTask?.status == "IN_PROGRESS"
        } else {
            taskOperationBlockReason(currentDeliveryTask(), accountId, storeId, "DELIVERY") == null
        }

    fun currentPurchaseTask(): StoreTaskData? = tasks.firstOrNull { it.taskType == "PURCHASE" && it.status == "IN_PROGRESS" }

    /**
     * The purchase task comes from the cached list at the time of the call, and nothing is sent if
     * taskOperationBlockReason gives a reason. onFinished is always called exactly once with the
     * outcome, unless the job is cancelled.
     */
    fun submitPurchaseEmptyBoxRelease(
        input: PurchaseEmptyBoxReleaseInput,
        onFinished: (Boolean) -> Unit
    ) {
        scope.launch {
            try {
                val task = currentPurchaseTask()
                val reasonResource = taskOperationBlockReason(task, accountId, storeId, "PURCHASE")
                if (reasonResource != null) {
                    showMessage(reasonResource, MessageType.WARNING)
                    onFinished(false)
                    return@launch
                }
                // If the block check passed with no task, this throws IllegalArgumentException.
                // The general handler below then shows the generic release failure.
                requireNotNull(task)
                repository.createPurchaseEmptyBoxRelease(accountId, storeId, task, input)
                showMessage(R.string.purchase_empty_box_release_success, MessageType.TIP)
                onFinished(true)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                // Maps known server error codes to specific messages. Anything that is not an
                // ApiException, or has an unlisted code, gets the generic failure text.
                val resource = when ((exception as? ApiException)?.code) {
                    "PURCHASE_PREPAYMENT_PRICE_UNAVAILABLE" ->
                        R.string.purchase_empty_box_release_price_missing
                    "PURCHASE_PREPAYMENT_PRICE_INVALID" ->
                        R.string.purchase_empty_box_release_price_invalid
                    "PURCHASE_CARRIED_CASH_INSUFFICIENT" ->
                        R.string.purchase_empty_box_release_cash_changed
                    "PURCHASE_CARRIED_EMPTY_BOXES_INSUFFICIENT" ->
                        R.string.purchase_empty_box_release_boxes_changed
                    "PURCHASE_PREPAYMENT_AMOUNT_EXCEEDS_LIMIT" ->
                        R.string.purchase_empty_box_release_amount_limit_changed
                    "TASK_VERSION_CONFLICT" ->
                        R.string.purchase_empty_box_release_task_changed
                    else -> R.string.purchase_empty_box_release_failed
                }
                // A customer version conflict gets the generic failure text above. It also makes
                // the purchase page reject its release payment profile.
                if ((exception as? ApiException)?.code == "CUSTOMER_VERSION_CONFLICT") {
                    purchasePageView.rejectReleasePaymentProfile()
                }
                showMessage(resource, MessageType.WARNING)
                onFinished(false)
            }
        }
    }

    /**
     * Follows the same check, send and report pattern as submitPurchaseEmptyBoxRelease, with its
     * own message table. Both price error codes share one message here.
     */
    fun changePurchaseEmptyBoxReleaseEmptyBoxes(
        input: PurchaseEmptyBoxReleaseBoxesChangeInput,
        onFinished: (Boolean) -> Unit
    ) {
        scope.launch {
            try {
                val task = currentPurchaseTask()
                val reasonResource = taskOperationBlockReason(task, accountId, storeId, "PURCHASE")
                if (reasonResource != null) {
                    showMessage(reasonResource, MessageType.WARNING)
                    onFinished(false)
                    return@launch
                }
                requireNotNull(task)
                repository.changePurchaseEmptyBoxReleaseEmptyBoxes(accountId, storeId, task, input)
                showMessage(R.string.purchase_released_boxes_change_success, MessageType.TIP)
                onFinished(true)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                val resource = when ((exception as? ApiException)?.code) {
                    "PURCHASE_PREPAYMENT_PRICE_UNAVAILABLE",
                    "PURCHASE_PREPAYMENT_PRICE_INVALID" ->
                        R.string.purchase_released_boxes_change_price_invalid
                    "PURCHASE_CARRIED_EMPTY_BOXES_INSUFFICIENT" ->
                        R.string.purchase_released_boxes_change_insufficient
                    "PURCHASE_PREPAYMENT_AMOUNT_EXCEEDS_LIMIT" ->
                        R.string.purchase_released_boxes_change_prepayment_limit
                    "TASK_STATE_CONFLICT" -> R.string.purchase_released_boxes_change_completed
                    "TASK_VERSION_CONFLICT" -> R.string.purchase_released_boxes_change_conflict
                    else -> R.string.purchase_released_boxes_change_failed
                }
                showMessage(resource, MessageType.WARNING)
                onFinished(false)
            }
        }
    }

    /**
     * Sends the change without any block check on the current purchase task. The repository call
     * and its server error codes decide the outcome.
     */
    fun changePurchasePrepaymentMethod(
        input: PurchasePrepaymentMethodChangeInput,
        onFinished: (Boolean) -> Unit
    ) {
        scope.launch {
            try {
                repository.changePurchasePrepaymentMethod(accountId, storeId, input)
                showMessage(R.string.purchase_payment_method_change_success, MessageType.TIP)
                onFinished(true)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                val code = (exception as? ApiException)?.code
                // A network exception means the request may or may not have reached the server, so
                // the result is reported as unknown. A server reply of ONLINE_NETWORK_REQUIRED
                // means it was not submitted.
                val unknownOutcome = exception is ApiNetworkException
                val disconnected = code == "ONLINE_NETWORK_REQUIRED"
                val resource = when {
                    unknownOutcome -> R.string.purchase_payment_method_result_unknown
                    disconnected -> R.string.purchase_payment_method_not_submitted
                    code == "CUSTOMER_PAYMENT_METHOD_INVALID" ->
                        R.string.purchase_payment_method_change_unavailable
                    code == "PURCHASE_CARRIED_CASH_INSUFFICIENT" ->
                        R.string.purchase_empty_box_release_cash_changed
                    code == "PAYMENT_INTERLOCK_BUSY" -> R.string.payment_interlock_busy
                    code == "PAYMENT_INTERLOCK_LOST" -> R.string.payment_interlock_lost
                    // Whether the task changed state, changed version or was not found, the user
                    // sees the same task-changed message.
                    code in setOf(
                        "TASK_VERSION_CONFLICT",
                        "TASK_STATE_CONFLICT",
                        "TASK_NOT_FOUND"
                    ) -> R.string.purchase_empty_box_release_task_changed
                    else -> R.string.purchase_payment_method_change_failed
                }
                Log.w("PurchasePaymentMethod", "Online prepayment method change failed", exception)
                // Only the two connectivity outcomes trigger the network feedback hook. Other
                // server rejections do not.
                if (unknownOutcome || disconnected) {
                    OnlineRefreshBindings.onNetworkOperationFeedback()
                }
                showMessage(resource, MessageType.WARNING)
                onFinished(false)
            }
        }
    }

    /**
     * Uses the task passed by the caller with no block check. The purchase variant below looks up
     * and checks its own task instead.
     */
    fun submitDeliveryTemporaryBalance(
        task: StoreTaskData,
        input: StoreTaskTemporaryBalanceInput,
        onFinished: (Boolean) -> Unit
    ) {
        scope.launch {
            try {
                repository.createTaskTemporaryBalance(accountId, storeId, task, input)
                showMessage(R.string.temporary_balance_submit_success, MessageType.TIP)
                onFinished(true)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                val code = (exception as? ApiException)?.code
                val resource = when {
                    code == "TASK_CARRIED_CASH_INSUFFICIENT" -> R.string.temporary_balance_cash_insufficient
                    code == "TASK_VERSION_CONFLICT" -> R.string.temporary_balance_task_changed
                    else -> R.string.temporary_balance_submit_failed
                }
                showMessage(resource, MessageType.WARNING)
                onFinished(false)
            }
        }
    }

    /**
     * Reports through onFinished the created record on success. It passes null when the operation
     * is blocked or fails, so callers cannot tell those two cases apart by the argument.
     */
    fun submitPurchaseTemporaryBalance(
        input: StoreTaskTemporaryBalanceInput,
        onFinished: (StoreTaskTemporaryBalanceData?) -> Unit
    ) {
        scope.launch {
            try {
                val task = currentPurchaseTask()
                val reasonResource = taskOperationBlockReason(task, accountId, storeId, "PURCHASE")
                if (reasonResource != null) {
                    showMessage(reasonResource, MessageType.WARNING)
                    onFinished(null)
                    return@launch
                }
                requireNotNull(task)
                val result = repository.createTaskTemporaryBalance(accountId, storeId, task, input)
                showMessage(R.string.temporary_balance_submit_success, MessageType.TIP)
                onFinished(result.record)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                val code = (exception as? ApiException)?.code
                val resource = when {
                    code == "TASK_CARRIED_CASH_INSUFFICIENT" ->
                        R.string.temporary_balance_cash_insufficient
                    code == "TASK_VERSION_CONFLICT" -> R.string.temporary_balance_task_changed
                    else -> R.string.temporary_balance_submit_failed
                }
                showMessage(resource, MessageType.WARNING)
                onFinished(null)
            }
        }
    }

    /**
     * Any task type other than DELIVERY selects the purchase tab.
     */
    fun navigateToRunningTask(task: StoreTaskData) {
        val target = when (task.taskType) {
            "DELIVERY" -> AppPermission.DELIVERY
            else -> AppPermission.PURCHASE
        }
        bottomNavigation.select(target, notifyReselection = false)
    }

    /**
     * Starting a new request cancels the previous detail read and advances the generation. Only
     * the newest request can open a page or show an error.
     */
    fun showTaskDetailByKey(
        taskKey: String,
        initialTab: String = "INITIAL",
        showsRouteView: Boolean = false
    ) {
        activityDetailReadGeneration += 1
        val generation = activityDetailReadGeneration
        activityDetailReadJob?.cancel()
        // Records where the request came from. A read started from the list pages is dropped if a
        // detail page opened in the meantime, while a read started from a detail page may replace
        // it.
        val startedFromDetail = detailPageView.isPageVisible
        val sourceView: View = when {
            startedFromDetail -> detailPageView
            storePageView.isShown -> storePageView
            purchasePageView.isShown -> purchasePageView
            else -> deliveryHomePageView
        }
        activityDetailReadJob = scope.launch {
            try {
                val detailPage = taskDetailPages.load(taskKey, initialTab)
                // Example: a tap on task A gives generation 4 and a tap on task B gives 5. If A's
                // load finishes after B's, it sees 4 ≠ 5 and returns without showing anything.
                if (generation != activityDetailReadGeneration || !sourceView.isShown ||
                    (!startedFromDetail && detailPageView.isPageVisible)
                ) return@launch
                showTaskDetailPage(detailPage, showsRouteView)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                // Stale or off-screen failures, and ApiExceptions the purchase page handles as
                // terminal, end without the error message.
                if (generation != activityDetailReadGeneration || !sourceView.isShown ||
                    (exception is ApiException && purchasePageView.handleTerminalApiFailure(exception))
                ) return@launch
                showMessage(R.string.store_activity_detail_load_failed, MessageType.ERROR)
            }
        }
    }

    fun showTaskDetail(requestedTask: StoreTaskData) {
        showTaskDetailByKey(requestedTask.taskKey)
    }

    /**
     * Assumes the loaded page has a header and throws otherwise. The initial task and permission
     * values are vars because the header callback below replaces them.
     */
    private fun showTaskDetailPage(detailPage: TaskDetailPageData, showsRouteView: Boolean) {
        val initialHeader = requireNotNull(detailPage.header)
        var task = initialHeader.task
        // Own-task actions are offered only for the user's own PENDING or IN_PROGRESS task, and
        // only while the network is available at the time this is computed.
        var isOwn = managementTasks.isOwn(task) &&
            OnlineNetworkState.available.value &&
            task.status in setOf("PENDING", "IN_PROGRESS")
        var canReview = managementTasks.canReview(task)
        // lateinit lets the callbacks passed to the constructor refer to the content object they
        // belong to, for the identity checks against runtimeTaskDetail.
        lateinit var content: RuntimeTaskDetailContent
        content = RuntimeTaskDetailContent(
            context = activity,
            scope = scope,
            repository = taskDetailPages,
            initial = detailPage,
            showMessage = showMessage,
            showReceipt = { detail ->
                purchasePageView.completedReceiptDetailSheet.showSheet(detail)
            },
            onHeader = { updatedHeader ->
                if (runtimeTaskDetail === content && detailPageView.isPageVisible) {
                    val updatedTask = updatedHeader.task
                    val updatedIsOwn = managementTasks.isOwn(updatedTask) &&
                        OnlineNetworkState.available.value &&
                        updatedTask.status in setOf("PENDING", "IN_PROGRESS")
                    val updatedCanReview = managementTasks.canReview(updatedTask)
                    // Headers with a lower version are ignored, and an equal or higher version is
                    // applied only if something visible changed. Example: showing version 5, an
                    // update at version 4 is skipped, while version 5 with isOwn now false because
                    // the network dropped rebuilds the title actions.
                    if (updatedTask.version >= task.version &&
                        (updatedTask != task ||
                            updatedIsOwn != isOwn ||
                            updatedCanReview != canReview)
                    ) {
                        task = updatedTask
                        isOwn = updatedIsOwn
                        canReview = updatedCanReview
                        detailPageView.updateTitle(runtimeTaskDetailTitle(activity, updatedTask))
                        detailPageView.updateTitleActions(
                            taskDetailTitleActions(
                                updatedTask,
                                updatedIsOwn,
                                { content.refresh() },
                                showsRouteView
                            )
                        )
                        detailPageView.showBottomActions(taskDetailBottomActions(updatedTask))
                    }
                }
            },
            handleTerminalApiFailure = purchasePageView.handleTerminalApiFailure,
            onRefreshState = { titleRefreshing, processingRefreshing ->
                if (runtimeTaskDetail === content && detailPageView.isPageVisible) {
                    detailPageView.showTaskRefreshState(
                        titleRefreshing,
                        processingRefreshing
                    )
                }
            }
        )
        // The previous content is paused before it is replaced, so its refreshes stop driving the
        // page.
        runtimeTaskDetail?.pause()
        runtimeTaskDetail = content
        // The bottom navigation is hidden before the page is shown. It is restored elsewhere when
        // the page is dismissed.
        bottomNavigation.setVisibility(View.GONE)
        detailPageView.showPage(
            runtimeTaskDetailTitle(activity, task),
            content.view,
            taskDetailTitleActions(
                task,
                isOwn,
                { content.refresh() },
                showsRouteView
            ),
            taskDetailBottomActions(task),
            { content.refresh() },
            onBack = {
                content.pause()
                dismissDetailPage()
            }
        )
        // Each new page starts with both refresh indicators cleared, whatever the previous content
        // last reported.
        detailPageView.showTaskRefreshState(
            loading = false,
            failed = false
        )
    }

    /**
     * A load-more request asks for one page more than is shown. Example: with one page shown,
     * loadMore requests a limit of 2, and the count becomes 2 only if that succeeds.
     */
    fun showNotificationCenter(loadMore: Boolean = false) {
        val generation = ++notificationLoadGeneration
        val pageLimit = notificationPageCount + if (loadMore) 1 else 0
        scope.launch {
            val refreshed = runCatching {
                platformNotificationRepository.page(limit = pageLimit * 50)
            }
            // A newer list load, a mark-read or dismissing the page has taken the generation, so
            // this result is discarded.
            if (generation != notificationLoadGeneration) return@launch
            refreshed.fold(
                onSuccess = { page ->
                    notificationPageCount = pageLimit
                    platformNotifications = page.items
                    platformNotificationNextCursor = page.nextCursor
                },
                onFailure = {
                    if (it is CancellationException) throw it
                    if (!loadMore) {
                        // A failed plain refresh clears the list and cursor. A failed load-more
                        // keeps the pages already shown.
                        platformNotifications = emptyList()
                        platformNotificationNextCursor = null
                    }
                    showMessage(R.string.store_notification_operation_failed, MessageType.WARNING)
                }
            )
            // The list is drawn only when interactionDetail does not report showing a notification
            // detail, and never after a failed load-more, which leaves the current page as it is.
            if (interactionDetail?.showCurrentNotificationDetail() != true && (refreshed.isSuccess || !loadMore)) {
                renderPlatformNotificationCenter()
            }
        }
    }

    /**
     * PENDING_REVIEW counts as unfinished here, and the first match in list order is opened.
     */
    fun openFirstUnfinishedTask() {
        tasks
            .firstOrNull { it.status in setOf("PENDING", "IN_PROGRESS", "PENDING_REVIEW") }
            ?.let(::showTaskDetail)
    }

    /**
     * Runs on every filtered task list. It updates the running flags and pages first, then
     * location tracking, then invalidates the delivery data, and finally notifies the host.
     */
    private fun renderTasks(updatedTasks: List<StoreTaskData>) {
        val deliveryTaskKey = updatedTasks
            .firstOrNull { it.taskType == "DELIVERY" && it.status == "IN_PROGRESS" }
            ?.taskKey
        // True when the in-progress delivery key matches the previous render. Delivery reads are
        // invalidated below only when the key differs and is not null.
        val deliveryWorklistMetadataChanged = deliveryWorklistTaskKey == deliveryTaskKey
        deliveryWorklistTaskKey = deliveryTaskKey
        tasks = updatedTasks
        isDeliveryRunning = updatedTasks.any {
            it.taskType == "DELIVERY" && it.status in setOf("PENDING", "IN_PROGRESS")
        }
        isPurchaseRunning = updatedTasks.any {
            it.taskType == "PURCHASE" && it.status in setOf("PENDING", "IN_PROGRESS")
        }
        purchasePageView.setRunningState(
            running = isPurchaseRunning,
            otherRunning = isDeliveryRunning
        )
        deliveryHomePageView.setTasks(updatedTasks)
        purchasePageView.setTasks(updatedTasks)
        val previousRequestedKey = requestedLocationTaskKey
        // Location follows the first IN_PROGRESS task of any type, not only deliveries.
        val activeTask = updatedTasks.firstOrNull { it.status == "IN_PROGRESS" }
        // Example: the first list has no in-progress task. The keys are both null but tracking is
        // not yet initialized, so disableTaskLocation still runs once.
        val activeTaskChanged = !locationTrackingInitialized ||
            requestedLocationTaskKey != activeTask?.taskKey
        if (activeTaskChanged) {
            locationTrackingInitialized = true
            requestedLocationTaskKey = activeTask?.taskKey
            if (activeTask == null) {
                // Tells the service whether the task that was being tracked has since reached
                // PENDING_REVIEW or COMPLETED.
                val previousTaskSubmittedForReview = updatedTasks.any {
                    it.taskKey == previousRequestedKey &&
                        it.status in setOf("PENDING_REVIEW", "COMPLETED")
                }
                StoreRealtimeService.disableTaskLocation(
                    activity,
                    taskEnded = previousTaskSubmittedForReview
                )
            } else {
                // Uses the task's own storeId rather than the coordinator's storeId.
                StoreRealtimeService.enableTaskLocation(
                    activity,
                    accountId,
                    activeTask.storeId,
                    activeTask.taskKey
                )
            }
        }
        // Example: the delivery key changes from null to D1. The comparison is false and the key
        // is not null, so the DELIVERY read scope is invalidated. When it changes from D1 to null,
        // nothing is invalidated.
        if (!deliveryWorklistMetadataChanged && deliveryTaskKey != null) {
            OnlineDataSignals.invalidate(setOf(OnlineReadScope.DELIVERY))
        }
        onTaskStateChanged()
    }

    internal fun refreshPlatformNotificationSummary() {
        storePageView.publicAssistanceBanner.refreshReminders(force = true)
        deliveryHomePageView.reminders?.refreshReminders(force = true)
        purchasePageView.reminders.refreshReminders(force = true)
    }

    /**
     * Builds a new history view from the current list each time, with a bottom action that depends
     * on whether a next cursor exists.
     */
    internal fun renderPlatformNotificationCenter() {
        bottomNavigation.setVisibility(View.GONE)
        val notificationTitle = activity.getString(R.string.store_notification_center)
        detailPageView.showPage(
            title = notificationTitle,
            content = PlatformNotificationHistoryContentView(
                activity = activity,
                notifications = platformNotifications,
                openNotification = { markPlatformNotificationReadAndOpen(it) }
            ),
            bottomActions = platformNotificationCenterActions(platformNotificationNextCursor),
            onOnlineRefresh = { showNotificationCenter() },
            onBack = {
                notificationLoadGeneration += 1
                dismissDetailPage()
            }
        )
    }

    /**
     * Loads the notification by key and then marks it read with acknowledge set. A failed detail
     * load reports false and shows a warning.
     */
    fun openPlatformNotificationByKey(
        key: String,
        onFinished: (Boolean) -> Unit
    ) {
        scope.launch {
            try {
                val notification = platformNotificationRepository.detail(key)
                markPlatformNotificationReadAndOpen(
                    notification = notification,
                    onOpened = { onFinished(true) },
                    acknowledge = true,
                    onFailed = { onFinished(false) }
                )
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                onFinished(false)
                showMessage(
                    R.string.store_notification_operation_failed,
                    MessageType.WARNING
                )
            }
        }
    }

    /**
     * Takes a new notification generation, so a list load still in flight is dropped. If a newer
     * load or dismissal supersedes this one, none of the callbacks are called.
     */
    internal fun markPlatformNotificationReadAndOpen(
        notification: PlatformNotificationData,
        onOpened: () -> Unit = {},
        acknowledge: Boolean = false,
        onFailed: () -> Unit = {}
    ) {
        val generation = ++notificationLoadGeneration
        scope.launch {
            openPlatformNotificationAfterRead(notification, generation, onOpened, onFailed, fromReminder = acknowledge)
        }
    }

    /**
     * If no PENDING or IN_PROGRESS task of that type is cached, nothing is sent and no message is
     * shown.
     */
    private suspend fun submitOpenTaskForReview(taskType: String) {
        try {
            tasks.firstOrNull {
                it.taskType == taskType &&
                    it.status in setOf("PENDING", "IN_PROGRESS")
            }?.let { task ->
                repository.submitOpenTaskForReview(
                    accountId = accountId,
                    storeId = storeId,
                    businessProcessKey = task.businessProcessKey,
                    taskType = taskType
                )
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            showMessage(R.string.store_task_review_submit_failed, MessageType.WARNING)
        }
    }

    /**
     * The review action appears only for a PENDING_REVIEW task that managementTasks.canReview
     * allows.
     */
    private fun taskDetailBottomActions(task: StoreTaskData): List<DetailPageBottomAction> =
        taskReviewBottomActions(
            activity = activity,
            showReview = task.status == "PENDING_REVIEW" && managementTasks.canReview(task),
            dismissPage = dismissDetailPage,
            confirmReview = { confirmTaskReview(task) }
        )

    /**
     * Permission and network are checked again when the user confirms. On success the detail page
     * closes and the store tab is selected.
     */
    private fun confirmTaskReview(task: StoreTaskData) {
        if (!managementTasks.canReview(task)) return
        if (!OnlineNetworkState.available.value) {
            showMessage(R.string.offline_operation_blocked, MessageType.WARNING)
            return
        }
        updateTask(task, "COMPLETED", 100, null) {
            dismissDetailPage()
            bottomNavigation.select(AppPermission.STORE)
        }
    }

    private fun taskDetailTitleActions(
        task: StoreTaskData,
        isOwn: Boolean,
        refreshList: (() -> Unit)? = null,
        showsRouteView: Boolean = false
    ): List<PageTitleAction> {
        // The route action exists only when the detail page was opened with showsRouteView.
        val openTrackingRoute = if (showsRouteView) {
            {
                TrackingDetail(activity, task.taskKey).show()
            }
        } else {
            null
        }
        // Each action passed as null is one the page builder receives as absent. Printing needs a
        // finished or under-review task with management enabled, and forced stop needs permission
        // plus network at build time.
        return buildRuntimeTaskDetailTitleActions(
            activity = activity,
            detailPageView = detailPageView,
            isOwn = isOwn,
            refreshList = refreshList,
            adjustPreparationGoods = {
                runtimeTaskDetail?.pause()
                taskRunStartCoordinator.requestPreparationAdjustment(task)
            },
            stopRequest = {
                runtimeTaskDetail?.pause()
                when (task.taskType) {
                    "PURCHASE" -> purchaseClosing.show(task)
                    "DELIVERY" -> withCurrentDeliveryTask(
                        allowPending = true,
                        expectedTaskKey = task.taskKey,
                        action = deliveryClosing::show
                    )
                    else -> requestTaskState(task.taskType, false)
                }
            },
            printTask = if (
                task.status in setOf("PENDING_REVIEW", "COMPLETED") && managementTasks.enabled
            ) {
                {
                    activity.startActivity(
                        Intent(activity, TaskPrintActivity::class.java)
                            .putExtra("task.print.key", task.taskKey)
                            .putExtra("task.print.kind", task.taskType)
                    )
                }
            } else {
                null
            },
            forceStopTask = if (
                managementTasks.canForceStop(task) && OnlineNetworkState.available.value
            ) {
                {
                    runtimeTaskDetail?.pause()
                    managedTaskForceStop.show(task)
                }
            } else {
                null
            },
            openSmartRecoveryPalette = if (task.taskType == "DELIVERY") {
                { SmartRecoveryActivity.open(activity, task.taskKey) }
            } else {
                null
            },
            openTrackingRoute = openTrackingRoute
        )
    }

    private fun platformNotificationCenterActions(
        nextCursor: String?
    ): List<DetailPageBottomAction> = buildPlatformNotificationCenterActions(
        context = activity,
        nextCursor = nextCursor,
        onLoadMore = { showNotificationCenter(loadMore = true) },
        onBack = dismissDetailPage
    )

    /**
     * The default onUpdated reopens the detail page for the updated task. Failures only show a
     * generic warning and leave the page as it is.
     */
    private fun updateTask(
        task: StoreTaskData,
        status: String,
        progress: Int,
        cancellationReason: String? = null,
        onUpdated: (StoreTaskData) -> Unit = ::showTaskDetail
    ) {
        scope.launch {
            try {
                val updated = repository.updateTask(
                    accountId,
                    storeId,
                    task,
                    status,
                    progress,
                    cancellationReason
                )
                onUpdated(updated)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                showMessage(
                    R.string.store_task_operation_failed,
                    MessageType.WARNING
                )
            }
        }
    }
}
