/*
 * Drives the store-opening check page: it opens a page shell and recovers any opening request
 * saved for this account and store. It then loads inventory, today's price and employees in
 * parallel and shows them for the user to confirm. Confirming either retries the saved request or
 * collects the page, re-reads employees and price, saves a request snapshot and hands it to
 * onStartBusinessRequested. All work runs as a single operationJob on a main-thread scope, and
 * starting a load or submission cancels the previous one. The flags isOpen, loading and
 * submitting, plus the identity of activePage, gate every entry point so overlapping operations
 * and clicks from a replaced page are ignored.
 */
package com.zendalia.deviceinfo

import android.content.Context
import com.zendalia.deviceinfo.data.JobEmployeeRepository
import com.zendalia.deviceinfo.data.OpeningRequestReference
import com.zendalia.deviceinfo.data.StoreBusinessOpeningRequestStore
import com.zendalia.deviceinfo.data.StoreBusinessRepository
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.ApiNetworkException
import com.zendalia.deviceinfo.data.network.ApiResponseException
import com.zendalia.deviceinfo.data.network.StoreBusinessOpeningRequest
import com.zendalia.deviceinfo.data.network.StoreOpeningEmployeeAttendance
import com.zendalia.deviceinfo.ui.BusinessOpeningCheckError
import com.zendalia.deviceinfo.ui.BusinessOpeningCheckPageView
import com.zendalia.deviceinfo.ui.BusinessOpeningCheckResult
import com.zendalia.deviceinfo.ui.BusinessOpeningCheckStatusView
import com.zendalia.deviceinfo.ui.BusinessOpeningCheckSubmission
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.NetworkConnectionProgressDialog
import com.zendalia.deviceinfo.ui.hasSameEnabledEmployees
import com.zendalia.deviceinfo.ui.matchesTodayPrice
import com.zendalia.deviceinfo.ui.resolveBusinessOpeningEmployees
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay

/**
 * Coordinates the business-opening check detail page and its write operations.
 */
internal class BusinessOpeningCheckPageCoordinator(
    private val context: Context,
    private val detailPageView: DetailPageView,
    private val businessRepository: StoreBusinessRepository,
    private val employeeRepository: JobEmployeeRepository,
    private val activeStoreId: String,
    accountId: String,
    private val runProtectedOperation: (operation: () -> Unit) -> Unit,
    private val handleTerminalApiFailure: (ApiException) -> Boolean,
    private val onPageOpened: () -> Unit,
    private val onPageClosed: () -> Unit,
    private val showMessage: (message: String, type: MessageType) -> Unit,
    private val onStartBusinessRequested: suspend (request: StoreBusinessOpeningRequest) -> Boolean,
    private val onResolveOpeningRequested: suspend (
        reference: OpeningRequestReference
    ) -> Boolean
) {
    /**
     * Main.immediate keeps every flag and view update on the main thread; SupervisorJob keeps one
     * failed child from cancelling the whole scope, which only release cancels.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val networkProgressDialog = NetworkConnectionProgressDialog(context)
    /**
     * Built from the account and store ids, so the saved opening request is scoped to that pair;
     * it outlives page closes and is cleared only on a definite failure or after the start
     * callback returns.
     */
    private val requestStore = StoreBusinessOpeningRequestStore(
        context = context,
        accountId = accountId,
        storeId = activeStoreId
    )
    /**
     * True from show until one of the three close paths runs; loadData, showLoadedPage and the
     * post-submit reload all check it.
     */
    private var isOpen = false
    private var loading = false
    /**
     * While true, requestClose refuses to close, loadData does nothing and a second submit is
     * rejected.
     */
    private var submitting = false
    /**
     * The loaded page currently shown, or null while loading, after a failure or once closed;
     * submission entry points compare it by identity so clicks from a replaced page do nothing.
     */
    private var activePage: BusinessOpeningCheckPageView? = null
    /**
     * The single running load or submit job; each new operation cancels it before launching.
     */
    private var operationJob: Job? = null

    /** Open page shell first, then load backend facts after entering page. */
    fun show() {
        // A second show while open is ignored, so onPageOpened fires once per open.
        if (isOpen) return
        isOpen = true
        onPageOpened()
        loadData()
    }

    /** Close the page once the business has been started. */
    private fun finishAndStartBusiness() {
        // Called only from inside the running operation job, so unlike requestClose it skips the
        // submitting guard and leaves operationJob to finish on its own.
        submitting = false
        isOpen = false
        activePage = null
        detailPageView.dismissPage()
        onPageClosed()
    }

    /** Close the page after the session has been invalidated. */
    private fun closeForSessionInvalidation() {
        // Also runs inside the operation job, after handleTerminalApiFailure returned true;
        // submitting is reset by submit's finally, not here.
        isOpen = false
        activePage = null
        detailPageView.dismissPage()
        onPageClosed()
    }

    /** Close the page if it is open; returns whether it was open. */
    fun dismissIfOpen(): Boolean {
        // Returns true even when requestClose refuses because a submission is in progress.
        if (!isOpen) return false
        requestClose()
        return true
    }

    /** Hide account-scoped submission UI without erasing the saved recovery reference. */
    fun hideForAccessChange() {
        // Clearing submitting first means requestClose cannot refuse, and it then cancels the job;
        // requestStore is untouched, so the next load's recovery can still find the request.
        if (isOpen) {
            submitting = false
            requestClose()
        }
    }

    /** Cancel all in-flight requests and remove the active page. */
    fun release() {
        // Neither dismisses the detail page nor calls onPageClosed; once the scope is cancelled no
        // later load or submit can run.
        operationJob?.cancel()
        loading = false
        networkProgressDialog.dismiss()
        activePage = null
        scope.cancel()
    }

    /** Recover a saved opening request, then load inventory, today price, employees and business date. */
    private fun loadData() {
        // Example: a retry click that arrives while a load is still running is ignored.
        if (!isOpen || submitting || loading) return
        operationJob?.cancel()
        loading = true
        showLoadingPage()
        networkProgressDialog.show()
        operationJob = scope.launch {
            try {
                val recovery = recoverBusinessOpeningRequest(
                    store = requestStore,
                    resolve = onResolveOpeningRequested
                )
                // RUNNING means the saved request resolved to an opened business, so the page
                // closes without showing loaded data.
                if (recovery == BusinessOpeningRecoveryResult.RUNNING) {
                    finishAndStartBusiness()
                } else {
                    // 未恢复为营业中时，重新读取最新开业事实后再展示页面。
                    val data = loadLatestData()
                    showLoadedPage(data)
                }
            } catch (cancelled: CancellationException) {
                // Cancellation, for example from requestClose, is rethrown so it is not reported
                // as a load failure.
                throw cancelled
            } catch (error: Exception) {
                handleLoadError(error)
            } finally {
                // Runs on success, failure and cancellation alike, so the dialog never outlives
                // the job.
                loading = false
                networkProgressDialog.dismiss()
            }
        }
    }

    /**
     * The three sources load concurrently inside coroutineScope, so the first failure cancels the
     * other two and is rethrown from its await.
     */
    private suspend fun loadLatestData(): BusinessOpeningLoadedData = coroutineScope {
        val inventoryRequest = async {
            loadSource(BusinessOpeningDataSource.INVENTORY) {
                businessRepository.loadCurrentInventory(activeStoreId)
            }
        }
        val priceRequest = async {
            loadSource(BusinessOpeningDataSource.TODAY_PRICE) {
                businessRepository.loadTodayPrice(activeStoreId)
            }
        }
        val employeeRequest = async {
            loadSource(BusinessOpeningDataSource.EMPLOYEES) {
                employeeRepository.load(activeStoreId)
            }
        }

        val inventory = inventoryRequest.await()
        val latestPrice = priceRequest.await()
        val latestEmployees = employeeRequest.await()
        // The business date comes from the employee snapshot as an ISO date; a malformed value
        // throws outside loadSource and reaches handleLoadError unwrapped, and toString then hands
        // the normalised form to resolveBusinessOpeningEmployees.
        val businessDate = LocalDate.parse(latestEmployees.businessDate)
        val employees = resolveBusinessOpeningEmployees(
            state = latestEmployees,
            date = businessDate.toString()
        )

        BusinessOpeningLoadedData(
            inventory = inventory,
            todayPrice = latestPrice,
            employees = employees,
            date = businessDate
        )
    }

    /** 显式记录开业核对需要的事实来源，使加载失败不会在所有来源之间混淆。 */
    private suspend fun <T> loadSource(
        source: BusinessOpeningDataSource,
        block: suspend () -> T
    ): T {
        // The block goes through retryBusinessOpeningNetworkLoad, and only what still fails
        // afterwards is tagged with its source.
        return try {
            retryBusinessOpeningNetworkLoad(block = block)
        } catch (error: Exception) {
            // Cancellation is rethrown as is, so it keeps cancelling the coroutine instead of
            // becoming a load failure.
            if (error is CancellationException) throw error
            throw BusinessOpeningDataLoadException(source = source, cause = error)
        }
    }

    private fun handleLoadError(error: Exception) {
        // Unwraps the tagged failure to its cause; example: an ApiNetworkException wrapped for
        // EMPLOYEES ends up selecting the network failure message.
        val cause = (error as? BusinessOpeningDataLoadException)?.cause as? Exception ?: error
        // Recovery at the start of loadData can throw too; a definitely failed opening must not be
        // retried, so its snapshot is dropped.
        if (openingSubmissionDefinitelyFailed(cause)) {
            requestStore.clear()
        }
        val apiFailure = openingFailureCause(cause)
        // A terminal API failure closes the page with no failure page and no message.
        if (apiFailure is ApiException && handleTerminalApiFailure(apiFailure)) {
            closeForSessionInvalidation()
            return
        }
        val messageRes = loadFailureMessage(apiFailure)
        showLoadFailurePage(messageRes)
        showFailure(apiFailure, messageRes)
    }

    private fun showLoadingPage() {
        // Clearing activePage makes any confirm click from the previously loaded page a no-op.
        activePage = null
        detailPageView.showPage(
            title = context.getString(R.string.business_opening_check_title),
            content = BusinessOpeningCheckStatusView(
                context,
                R.string.business_opening_check_loading
            ),
            bottomActions = listOf(cancelAction()),
            onBack = ::requestClose
        )
    }

    /**
     * The retry action goes through runProtectedOperation, like submissions, instead of calling
     * loadData directly.
     */
    private fun showLoadFailurePage(messageRes: Int) {
        activePage = null
        detailPageView.showPage(
            title = context.getString(R.string.business_opening_check_title),
            content = BusinessOpeningCheckStatusView(context, messageRes),
            bottomActions = listOf(
                cancelAction(),
                DetailPageBottomAction(
                    text = context.getString(R.string.business_opening_check_retry),
                    onClick = { runProtectedOperation(::loadData) },
                    primary = true
                )
            ),
            onBack = ::requestClose
        )
    }

    private fun showLoadedPage(data: BusinessOpeningLoadedData) {
        // A load that finishes after the page closed shows nothing.
        if (!isOpen) return
        val page = BusinessOpeningCheckPageView(
            context = context,
            inventory = data.inventory,
            todayPrice = data.todayPrice,
            employeeSections = data.employees,
            businessDate = data.date
        )
        // Set before showing so the confirm action's identity check matches this page.
        activePage = page

        detailPageView.showPage(
            title = context.getString(R.string.business_opening_check_title),
            content = page,
            bottomActions = listOf(
                cancelAction(),
                DetailPageBottomAction(
                    text = context.getString(R.string.business_opening_check_confirm),
                    onClick = { requestSubmission(page) },
                    primary = true
                )
            ),
            onBack = ::requestClose
        )
    }

    private fun requestSubmission(page: BusinessOpeningCheckPageView) {
        // Rejects clicks while submitting or from a page that is no longer active.
        if (submitting || activePage !== page) return

        // 已保存的快照必须优先重试，不能再次收集当前页面，以免改变已提交的业务事实。
        if (requestStore.load() != null) {
            // Passing null relies on recovery resolving the saved request; submitNewRequest
            // requires a non-null submission, so a NONE result here fails through submit's catch.
            runProtectedOperation { submit(page, null) }
            return
        }

        // collectSubmission validates the page; a failure only shows a warning and nothing is
        // submitted.
        when (val result = page.collectSubmission()) {
            is BusinessOpeningCheckResult.Failure -> showValidationFailure(result)
            is BusinessOpeningCheckResult.Success -> {
                runProtectedOperation { submit(page, result.submission) }
            }
        }
    }

    private fun submit(
        page: BusinessOpeningCheckPageView,
        submitted: BusinessOpeningCheckSubmission?
    ) {
        // The same guard repeats here because the operation runs later through
        // runProtectedOperation.
        if (submitting || activePage !== page) return
        submitting = true
        page.setSubmitting(true)
        // Cancels any load still running so it cannot replace the page during submission.
        operationJob?.cancel()
        networkProgressDialog.show()

        operationJob = scope.launch {
            var refreshAfterFinish = false
            try {
                // Recovery runs again at submit time, so an earlier saved request is resolved
                // before anything new is sent.
                when (recoverBusinessOpeningRequest(
                    store = requestStore,
                    resolve = onResolveOpeningRequested
                )) {
                    BusinessOpeningRecoveryResult.RUNNING -> finishAndStartBusiness()
                    BusinessOpeningRecoveryResult.CLOSED -> refreshAfterFinish = true
                    BusinessOpeningRecoveryResult.NONE -> submitNewRequest(submitted)
                }
                // Every path that returns normally reloads afterwards; after
                // finishAndStartBusiness isOpen is false, so that reload is skipped. Example: a
                // date-changed warning returns normally and the page reloads with fresh facts.
                refreshAfterFinish = true
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // A definite failure discards the saved request and reloads the page afterwards.
                if (openingSubmissionDefinitelyFailed(error)) {
                    requestStore.clear()
                    refreshAfterFinish = true
                }
                val apiFailure = openingFailureCause(error)
                if (apiFailure is ApiException && handleTerminalApiFailure(apiFailure)) {
                    closeForSessionInvalidation()
                    // The finally block still runs, but with isOpen false it does not reload.
                    return@launch
                }
                showFailure(
                    error = apiFailure,
                    fallbackMessageRes = R.string.business_opening_check_save_failed
                )
            } finally {
                submitting = false
                // Passes true while a saved request remains, so the page's submitting state
                // reflects a pending snapshot.
                if (activePage === page) page.setSubmitting(requestStore.load() != null)
                networkProgressDialog.dismiss()
                // Reloads only if the page is still open, which also re-runs recovery.
                if (refreshAfterFinish && isOpen) loadData()
            }
        }
    }

    /**
     * 提交前重新读取员工和今日价格，校验营业日期、员工与价格后保存请求并发起开业。
     */
    private suspend fun submitNewRequest(
        submitted: BusinessOpeningCheckSubmission?
    ) {
        // Precondition: a new request needs a collected submission; null throws here.
        val checkedSubmission = requireNotNull(submitted)
        // Reads current employees and price with load rather than pull, so the checks below
        // compare against the latest stored state.
        val latestEmployees = employeeRepository.load(activeStoreId)
        val latestPrice = businessRepository.loadTodayPrice(activeStoreId)
        val liveEmployees = resolveBusinessOpeningEmployees(
            state = latestEmployees,
            date = latestEmployees.businessDate
        )
        // A mismatch warns and returns normally, which makes submit reload the page.
        if (checkedSubmission.businessDate != latestEmployees.businessDate) {
            showMessage("营业日期已变化，请重新核对开业信息", MessageType.WARNING)
            return
        }
        // Attendance must cover exactly the currently enabled employees; otherwise the user must
        // re-check.
        if (!hasSameEnabledEmployees(liveEmployees, checkedSubmission.employeeStatuses)) {
            showMessage(
                context.getString(R.string.business_opening_check_employee_list_changed),
                MessageType.WARNING
            )
            return
        }

        // Unchanged prices reuse the loaded price; changed prices are saved first and the returned
        // price is used.
        val activePrice = if (matchesTodayPrice(latestPrice, checkedSubmission.prices)) {
            requireNotNull(latestPrice)
        } else {
            businessRepository.saveTodayPrice(
                activeStoreId = activeStoreId,
                purchasePrice = checkedSubmission.prices.purchasePrice,
                deliveryPrice = checkedSubmission.prices.deliveryPrice,
                retailPrice = checkedSubmission.prices.retailPrice
            )
        }
        // Second date check: the price in use must be dated for the submitted business day.
        if (activePrice.priceDate != checkedSubmission.businessDate) {
            showMessage("营业日期已变化，请重新核对开业信息", MessageType.WARNING)
            return
        }

        // Each new request gets a fresh id; a retried snapshot keeps the id it was saved with.
        val requestId = UUID.randomUUID().toString()
        val requestSnapshot = StoreBusinessOpeningRequest(
            clientRequestId = requestId,
            expectedBusinessDate = checkedSubmission.businessDate,
            employeeAttendance = checkedSubmission.employeeStatuses
                .toSortedMap()
                .map { (employeeId, attended) ->
                    StoreOpeningEmployeeAttendance(
                        employeeId = employeeId.toString(),
                        worked = attended
                    )
                }
        )

        // 先保存请求，中断后可从已保存的请求恢复。
        requestStore.save(requestSnapshot)
        val messageShown = onStartBusinessRequested(requestSnapshot)
        // Cleared once the call returns, whether it returned true or false; a thrown exception
        // skips this and leaves the snapshot for recovery or for submit's definite-failure check.
        requestStore.clear()
        // When false, the page stays open and submit's finally reloads it.
        if (!messageShown) return
        finishAndStartBusiness()
    }

    private fun showValidationFailure(result: BusinessOpeningCheckResult.Failure) {
        // Maps every validation error to its warning; a missing employee name is formatted as an
        // empty string.
        val message = when (result.error) {
            BusinessOpeningCheckError.INVENTORY_REQUIRED -> {
                context.getString(R.string.business_opening_check_inventory_required)
            }
            BusinessOpeningCheckError.PRICE_INVALID -> {
                context.getString(R.string.business_opening_check_price_required)
            }
            BusinessOpeningCheckError.EMPLOYEE_ATTENDANCE_REQUIRED -> {
                context.getString(
                    R.string.business_opening_check_employee_required,
                    result.employeeName ?: ""
                )
            }
        }
        showMessage(message, MessageType.WARNING)
    }

    /** Close this page unless a submission is in progress. */
    internal fun requestClose() {
        // Closing is refused for the whole life of a submission job; hideForAccessChange is the
        // only caller that clears submitting first to bypass this.
        if (submitting) {
            showMessage(
                context.getString(R.string.business_opening_check_submitting),
                MessageType.WARNING
            )
            return
        }
        // The full close path: cancels the running job and resets loading, unlike the two in-job
        // close helpers.
        operationJob?.cancel()
        loading = false
        networkProgressDialog.dismiss()
        isOpen = false
        activePage = null
        detailPageView.dismissPage()
        onPageClosed()
    }

    private fun cancelAction(): DetailPageBottomAction {
        // The cancel button shares requestClose, so it is also refused during a submission.
        return DetailPageBottomAction(
            text = context.getString(R.string.action_cancel),
            onClick = ::requestClose,
            secondary = true
        )
    }

    private fun showFailure(error: Exception, fallbackMessageRes: Int) {
        // A non-blank API message is preferred; anything else falls back to the given string
        // resource.
        val message = (error as? ApiException)?.message
            ?.takeIf { it.isNotBlank() }
            ?: context.getString(fallbackMessageRes)
        showMessage(message, MessageType.WARNING)
    }

    private fun loadFailureMessage(error: Exception): Int {
        // Non-API errors such as a date parse failure get the generic load-failure message.
        return when (error) {
            is ApiNetworkException -> R.string.business_opening_check_load_failed_network
            is ApiResponseException -> R.string.business_opening_check_load_failed_response
            else -> R.string.business_opening_check_load_failed
        }
    }

    private companion object {
        const val LOG_TAG = "EggBusinessOpening"
    }

}

/*
 * Runs a suspending load again each time it throws ApiNetworkException, waiting each listed delay
 * in turn, while other exceptions pass straight through.
 */
internal val BUSINESS_OPENING_NETWORK_RETRY_DELAYS_MS = listOf(300L, 800L)

// Retries the block after each network failure, once per listed delay, then rethrows.
internal suspend fun <T> retryBusinessOpeningNetworkLoad(
    retryDelaysMillis: List<Long> = BUSINESS_OPENING_NETWORK_RETRY_DELAYS_MS,
    waitBeforeRetry: suspend (Long) -> Unit = { delay(it) },
    block: suspend () -> T
): T {
    var retryIndex = 0
    while (true) {
        try {
            return block()
        } catch (exception: ApiNetworkException) {
            // With delays 300 and 800, three failures mean three attempts with 300 and 800 ms
            // waits, and the third failure is rethrown.
            val delayMillis = retryDelaysMillis.getOrNull(retryIndex) ?: throw exception
            retryIndex += 1
            waitBeforeRetry(delayMillis)
        }
    }
}
