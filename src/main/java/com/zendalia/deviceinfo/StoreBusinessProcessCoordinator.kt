/*
 * Keeps one store's online-business state in step with the server, the realtime repository and the
 * screen. Each operation follows the same path: confirm the session still belongs to this account
 * and store, read the server's current process, record it with confirmRunning or confirmStopped,
 * then report through updateState, which also advances pageRevision. Work launched on the scope is
 * tracked in operationJob, and the suspend entry points join that job first, so they never overlap
 * a refresh or a close. A separate home-page read applies its result only if pageRevision has not
 * moved since homeReadRevision was taken. Calling release cancels the scope.
 */
package com.zendalia.deviceinfo

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import com.zendalia.deviceinfo.data.OpeningRequestReference
import com.zendalia.deviceinfo.data.SessionRepository
import com.zendalia.deviceinfo.data.StoreBusinessOpeningRequestStore
import com.zendalia.deviceinfo.data.StoreBusinessProcessData
import com.zendalia.deviceinfo.data.StoreProcessRepository
import com.zendalia.deviceinfo.data.StoreRealtimeRepository
import com.zendalia.deviceinfo.data.VerifiedBusinessProcess
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.StoreBusinessOpeningRequest
import com.zendalia.deviceinfo.realtime.StoreRealtimeService
import com.zendalia.deviceinfo.ui.MessageType

import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * Work launched by refresh and requestClose runs on the main dispatcher, so the callbacks it makes
 * reach the screen on the main thread. The suspend methods run in whatever context their caller
 * uses.
 */
internal class StoreBusinessProcessCoordinator(
    private val context: Context,
    private val sessionRepository: SessionRepository,
    private val processRepository: StoreProcessRepository,
    private val realtimeRepository: StoreRealtimeRepository,
    private val accountId: String,
    private val activeStoreId: String,
    private val showMessage: (String, MessageType) -> Unit,
    private val onStateChanged: (StoreBusinessUiState, Boolean) -> Unit
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope. Main.immediate runs a
     * launch body at once when the caller is already on the main thread, so the first state update
     * is not delayed.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Starts as not running and still verifying until a home read or a refresh reports real data.
     */
    private var state = StoreBusinessUiState(
        running = false,
        verificationStatus = BusinessVerificationStatus.VERIFYING
    )
    /**
     * When the context is not an Activity, the reminder receives null.
     */
    private val servicePointReminder =
        ServicePointOpeningReminder(context as? Activity, accountId, activeStoreId)
    /**
     * Last process known to be running; null means stopped, or nothing confirmed yet.
     */
    private var currentProcess: StoreBusinessProcessData? = null
    /**
     * Only one launched operation is tracked; a later refresh cancels it, and requestClose refuses
     * to start while it is active.
     */
    private var operationJob: Job? = null
    /**
     * Acts as a version stamp, raised by every updateState. For example, a home read starts at
     * revision 4, refresh then reports state and raises it to 5, so acceptHomeBusiness(…, 4)
     * returns false and the old result is dropped.
     */
    private var pageRevision: Long = 0

    // -1 while an operation is still running
    fun homeReadRevision(): Long = if (operationJob?.isActive == true) -1L else pageRevision

    /**
     * Applies an externally read process only when no state change or operation has happened since
     * the caller took its revision, and returns whether the result was applied.
     */
    fun acceptHomeBusiness(
        process: StoreBusinessProcessData?,
        revision: Long
    ): Boolean {
        if (revision != pageRevision || operationJob?.isActive == true) return false
        // Because && binds tighter than ||, a null process always passes; a non-null one must
        // belong to the active store and have status RUNNING, or IllegalArgumentException is
        // thrown.
        require(process == null || process.storeId == activeStoreId && process.status == "RUNNING")
        currentProcess = process
        updateState(
            running = process != null,
            verificationStatus = BusinessVerificationStatus.VERIFIED,
            announce = false
        )
        StoreRealtimeService.start(context.applicationContext)
        return true
    }

    /**
     * Keeps the current running flag and changes only the status. It still raises pageRevision, so
     * any home read started earlier is rejected afterwards.
     */
    fun homeReadFailed() = updateState(
        running = state.running,
        verificationStatus = BusinessVerificationStatus.VERIFICATION_FAILED,
        announce = false
    )

    /**
     * Cancels any operation in progress, including a close, before starting a new verification.
     */
    fun refresh() {
        operationJob?.cancel()
        operationJob = scope.launch {
            // The cached record is shown first, as VERIFYING, so the screen has a value while the
            // server is asked.
            val cachedProcess = realtimeRepository.loadBusiness(accountId, activeStoreId)
            // Only a cached entry with isRunning set is converted. toProcessData throws if its
            // server id or process key is null.
            currentProcess = cachedProcess?.takeIf { it.isRunning }?.toProcessData()
            updateState(
                running = currentProcess != null,
                verificationStatus = BusinessVerificationStatus.VERIFYING,
                announce = false
            )
            try {
                verifyCurrentSession()
                val remoteProcess = processRepository.current(activeStoreId)?.process
                currentProcess = remoteProcess
                if (remoteProcess == null) {
                    realtimeRepository.confirmStopped(accountId, activeStoreId)
                } else {
                    // A pending client request id in the cache leads the reminder to remember the
                    // process the server returned.
                    if (cachedProcess?.pendingClientRequestId != null) {
                        servicePointReminder.remember(remoteProcess)
                    }
                    realtimeRepository.confirmRunning(accountId, activeStoreId, remoteProcess)
                }
                StoreRealtimeService.start(context.applicationContext)
                updateState(
                    running = remoteProcess != null,
                    verificationStatus = BusinessVerificationStatus.VERIFIED,
                    announce = false
                )
                // Pending reminders resume only when a process is running.
                remoteProcess?.let {
                    servicePointReminder.resumePending(it)
                }
            } catch (error: Exception) {
                // A cancelled refresh, for example one replaced by a newer refresh, rethrows
                // instead of reporting VERIFICATION_FAILED.
                if (error is CancellationException) throw error
                Log.w("OnlineBusiness", "Business verification failed", error)
                updateState(
                    running = currentProcess != null,
                    verificationStatus = BusinessVerificationStatus.VERIFICATION_FAILED,
                    announce = false
                )
            }
        }
    }

    /**
     * Confirms the server state and a live realtime connection before a purchase stop. Every
     * failure reaches the caller as an exception.
     */
    suspend fun preparePurchaseStop(
        expectedBusinessKey: String,
        reconnect: () -> Unit = {
            StoreRealtimeService.reconnect(context.applicationContext)
        }
    ) {
        // Waits for any launched refresh or close to finish, so its later state update cannot
        // overwrite this one.
        operationJob?.join()
        updateState(state.running, BusinessVerificationStatus.VERIFYING, announce = false)
        val remoteProcess = try {
            verifyCurrentSession()
            processRepository.current(activeStoreId)?.process
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            updateState(
                state.running,
                BusinessVerificationStatus.VERIFICATION_FAILED,
                announce = false
            )
            throw error
        }
        currentProcess = remoteProcess
        if (remoteProcess == null) {
            realtimeRepository.confirmStopped(accountId, activeStoreId)
        } else {
            realtimeRepository.confirmRunning(accountId, activeStoreId, remoteProcess)
        }
        updateState(remoteProcess != null, BusinessVerificationStatus.VERIFIED, false)
        // Runs only after the server process has been recorded locally.
        realtimeRepository.verifyOriginalPurchaseTask(
            accountId,
            activeStoreId,
            expectedBusinessKey
        )
        // Returns at once when the realtime link is already up; otherwise the connection is
        // restarted and awaited.
        if (realtimeRepository.isRealtimeConnected()) return
        reconnect()
        // first { it } suspends until the flow emits true. After 8,000 ms the timeout yields null,
        // which becomes false.
        val connected = withTimeoutOrNull(8_000) {
            realtimeRepository.realtimeConnected.first { it }
        } ?: false
        // error() throws IllegalStateException carrying this message.
        if (!connected) error("REALTIME_CONNECTION_REQUIRED")
    }

    /**
     * Reports the outcome only through onFinished. While another operation is active, the request
     * is rejected with FAILURE rather than queued.
     */
    fun requestClose(
        expectedProcessKey: String,
        closingRemark: String,
        confirmedRunningTaskKeys: List<String> = emptyList(),
        checkVersion: String = "",
        onFinished: (BusinessCloseResult) -> Unit
    ) {
        if (operationJob?.isActive == true) {
            onFinished(BusinessCloseResult.FAILURE)
            return
        }
        val closeJob = scope.launch(start = CoroutineStart.LAZY) {
            // When the current UI state does not allow changes, the close is refused and
            // verification starts again. onFinished runs before refresh, because refresh cancels
            // operationJob, which is this same job.
            if (!state.stateChangesAllowed) {
                showMessage(
                    context.getString(R.string.store_business_verification_failed),
                    MessageType.WARNING
                )
                onFinished(BusinessCloseResult.FAILURE)
                refresh()
                return@launch
            }
            closeBusiness(
                expectedProcessKey,
                closingRemark,
                confirmedRunningTaskKeys,
                checkVersion,
                onFinished
            )
        }
        operationJob = closeJob
        closeJob.start()
    }

    /**
     * No errors are caught here, so a failure reaches the caller while the last reported state
     * stays unchanged.
     */
    suspend fun resolveOpening(reference: OpeningRequestReference): Boolean {
        operationJob?.join()
        verifyCurrentSession()
        val requestStore = StoreBusinessOpeningRequestStore(context, accountId, activeStoreId)
        // The request store is bound inside the callback handed to the repository rather than
        // after the call returns.
        processRepository.resolveOpening(activeStoreId, reference) {
            requestStore.bindVerifiedEnvironment(reference)
        }
        val remoteProcess = processRepository.current(activeStoreId)?.process
        currentProcess = remoteProcess
        if (remoteProcess == null) {
            realtimeRepository.confirmStopped(accountId, activeStoreId)
        } else {
            realtimeRepository.confirmRunning(accountId, activeStoreId, remoteProcess)
        }
        updateState(remoteProcess != null, BusinessVerificationStatus.VERIFIED, false)
        StoreRealtimeService.start(context.applicationContext)
        return remoteProcess != null
    }

    /**
     * Returns whether a process is running after the opening. The session check runs before any
     * opening request is sent.
     */
    suspend fun startOpening(request: StoreBusinessOpeningRequest): Boolean {
        operationJob?.join()
        updateState(state.running, BusinessVerificationStatus.VERIFYING, announce = false)
        try {
            verifyCurrentSession()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            // An ApiException leaves the status VERIFIED; any other error marks
            // VERIFICATION_FAILED.
            updateState(
                state.running,
                if (error is ApiException) BusinessVerificationStatus.VERIFIED
                else BusinessVerificationStatus.VERIFICATION_FAILED,
                announce = false
            )
            throw error
        }

        // Set once startOpening has returned. A later failure is then wrapped in
        // BusinessOpeningVerificationException, so callers can tell the opening request itself
        // went through.
        var serverConfirmed = false
        return try {
            val processRequest = processRepository.startOpening(activeStoreId, request)
            serverConfirmed = true
            val remoteProcess = processRepository.current(activeStoreId)?.process
            currentProcess = remoteProcess
            if (remoteProcess == null) {
                realtimeRepository.confirmStopped(accountId, activeStoreId)
            } else {
                realtimeRepository.confirmRunning(accountId, activeStoreId, remoteProcess)
            }
            // The one opening path that sets announce to true.
            updateState(remoteProcess != null, BusinessVerificationStatus.VERIFIED, true)
            if (remoteProcess != null) {
                // The running case reconnects the realtime service and may ask for notification
                // permission. The stopped case only starts the service.
                startRealtimeServiceAndCheckNotifications()
            } else {
                StoreRealtimeService.start(context.applicationContext)
            }
            // The reminder is kept only when the server's current process is the one this request
            // opened.
            if (remoteProcess?.processKey == processRequest.processKey) {
                servicePointReminder.remember(processRequest)
                servicePointReminder.afterConfirmed(processRequest)
            }
            remoteProcess != null
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            updateState(
                state.running,
                if (error is ApiException) BusinessVerificationStatus.VERIFIED
                else BusinessVerificationStatus.VERIFICATION_FAILED,
                announce = false
            )
            if (serverConfirmed) throw BusinessOpeningVerificationException(error)
            throw error
        }
    }

    /**
     * After the scope is cancelled, later calls to refresh or requestClose launch jobs that never
     * run.
     */
    fun release() {
        servicePointReminder.release()
        scope.cancel()
    }

    /**
     * Closes only the process the caller expects. Every outcome is mapped to SUCCESS, RECHECK,
     * OPEN_TASKS or FAILURE.
     */
    private suspend fun closeBusiness(
        expectedProcessKey: String,
        closingRemark: String,
        confirmedRunningTaskKeys: List<String>,
        checkVersion: String,
        onFinished: (BusinessCloseResult) -> Unit
    ) {
        // Saved so the process can be restored if the close fails.
        val previousProcess = currentProcess
        updateState(state.running, BusinessVerificationStatus.VERIFYING, announce = false)
        try {
            verifyCurrentSession()
            val remoteProcess = processRepository.current(activeStoreId)?.process
            // A store that is already stopped counts as a successful close.
            if (remoteProcess == null) {
                currentProcess = null
                realtimeRepository.confirmStopped(accountId, activeStoreId)
                updateState(false, BusinessVerificationStatus.VERIFIED, announce = true)
                StoreRealtimeService.start(context.applicationContext)
                onFinished(BusinessCloseResult.SUCCESS)
                return
            }
            // The server is running a different process than the one the caller saw, so nothing is
            // closed and the caller must check again.
            if (remoteProcess.processKey != expectedProcessKey) {
                currentProcess = remoteProcess
                realtimeRepository.confirmRunning(accountId, activeStoreId, remoteProcess)
                updateState(true, BusinessVerificationStatus.VERIFIED, announce = false)
                showMessage(
                    context.getString(R.string.business_closing_process_changed),
                    MessageType.WARNING
                )
                onFinished(BusinessCloseResult.RECHECK)
                return
            }
            val closedProcess = processRepository.close(
                activeStoreId,
                remoteProcess.processKey,
                closingRemark,
                confirmedRunningTaskKeys,
                checkVersion
            )
            currentProcess = null
            realtimeRepository.confirmStopped(accountId, activeStoreId, closedProcess)
            updateState(false, BusinessVerificationStatus.VERIFIED, announce = true)
            StoreRealtimeService.start(context.applicationContext)
            onFinished(BusinessCloseResult.SUCCESS)
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            currentProcess = previousProcess
            // These server codes mean the close conditions changed, so the result is RECHECK
            // rather than a failure.
            if (error is ApiException && error.code in setOf(
                    "BUSINESS_CLOSING_BLOCKED",
                    "BUSINESS_CLOSING_CHANGED",
                    "BUSINESS_CLOSING_RUNNING_TASKS_CONFIRM_REQUIRED"
                )
            ) {
                updateState(true, BusinessVerificationStatus.VERIFIED, announce = false)
                showMessage(
                    context.getString(R.string.business_closing_changed),
                    MessageType.WARNING
                )
                onFinished(BusinessCloseResult.RECHECK)
                return
            }
            // When the server gives no open-task count, the message uses 1.
            if (error is ApiException && error.code == "BUSINESS_PROCESS_HAS_OPEN_TASKS") {
                updateState(true, BusinessVerificationStatus.VERIFIED, announce = false)
                showMessage(
                    context.getString(R.string.store_business_open_tasks, error.openTaskCount ?: 1),
                    MessageType.WARNING
                )
                onFinished(BusinessCloseResult.OPEN_TASKS)
                return
            }
            // Any other error keeps running true and marks verification failed before the message
            // is shown.
            updateState(
                true,
                BusinessVerificationStatus.VERIFICATION_FAILED,
                announce = false
            )
            handleFailure(error)
            onFinished(BusinessCloseResult.FAILURE)
        }
    }

    /**
     * Refreshes access and throws IllegalStateException if the session now has a different user or
     * active store. Every operation calls this before it touches server state.
     */
    private suspend fun verifyCurrentSession() {
        val session = sessionRepository.refreshAccess()
        check(session.userId == accountId && session.activeStoreId == activeStoreId) {
            "Active session changed while updating business state"
        }
    }

    /**
     * Reconnects the realtime service. On API 33 and above, it requests POST_NOTIFICATIONS when
     * that is not granted and the context is an Activity.
     */
    private fun startRealtimeServiceAndCheckNotifications() {
        StoreRealtimeService.reconnect(context.applicationContext)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            (context as? Activity)?.requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                731
            )
        }
    }

    /**
     * Replaces the state and notifies the screen. It raises pageRevision even when the values have
     * not changed.
     */
    private fun updateState(
        running: Boolean,
        verificationStatus: BusinessVerificationStatus,
        announce: Boolean
    ) {
        pageRevision += 1
        state = StoreBusinessUiState(
            running = running,
            verificationStatus = verificationStatus
        )
        onStateChanged(state, announce)
    }

    /**
     * Shows the ApiException message when it is not blank; any other error shows the generic
     * update-failed text.
     */
    private fun handleFailure(error: Exception) {
        val message = (error as? ApiException)?.message?.takeIf { it.isNotBlank() }
            ?: context.getString(R.string.store_business_process_update_failed)
        showMessage(message, MessageType.WARNING)
    }

    /**
     * Throws IllegalArgumentException when serverProcessId or processKey is null. startedAt is
     * parsed as an ISO-8601 instant, and when it is null the sync time is used instead.
     */
    private fun VerifiedBusinessProcess.toProcessData() = StoreBusinessProcessData(
        id = requireNotNull(serverProcessId),
        processKey = requireNotNull(processKey),
        storeId = storeId,
        status = "RUNNING",
        startedAtEpochMillis = startedAt
            ?.let(Instant::parse)
            ?.toEpochMilli()
            ?: syncedAtEpochMillis,
        closedAtEpochMillis = null
    )
}

/*
 * Defines the request code for the realtime notification permission request.
 */
internal const val REALTIME_NOTIFICATION_PERMISSION_REQUEST = 731
