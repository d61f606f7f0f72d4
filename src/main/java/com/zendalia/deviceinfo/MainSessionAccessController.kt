/*
 * Gates the main screen's work on a server-validated session and keeps employee access current
 * while the screen is active. A conflated wakeup channel feeds a single refresh loop. Wakeups come
 * from global invalidation events, from push-socket callbacks, and from a timed fallback while the
 * socket is down. Each wakeup bumps a generation counter, so stale refresh results are dropped.
 * Refreshed snapshots pass through applyRefreshedSession, which either reroutes the activity or
 * pushes access and setup state to the host callbacks. Calls to resumeEmployeeAccess and
 * pauseEmployeeAccess must be paired, and close must come last because it cancels the shared
 * scope.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import androidx.annotation.StringRes
import com.zendalia.deviceinfo.auth.EmployeeAccessInvalidationEvents
import com.zendalia.deviceinfo.auth.MainEntryProof
import com.zendalia.deviceinfo.auth.SessionAccessCoordinator
import com.zendalia.deviceinfo.auth.StartupAuthErrorPolicy
import com.zendalia.deviceinfo.auth.requiresEmployeeGate
import com.zendalia.deviceinfo.data.EntryRoute
import com.zendalia.deviceinfo.data.SessionRepository
import com.zendalia.deviceinfo.data.SessionSnapshot
import com.zendalia.deviceinfo.data.SessionVerificationStatus
import com.zendalia.deviceinfo.data.StoreSetupCompletionSnapshot
import com.zendalia.deviceinfo.data.StoreSetupStatus
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.ApiNetworkException
import com.zendalia.deviceinfo.ui.EmployeeStoreSelectionDialog
import com.zendalia.deviceinfo.ui.MessageType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class MainSessionAccessController(
    private val activity: Activity,
    private val repository: SessionRepository,
    intent: Intent,
    private val onStoreSetupRequiredChanged: (Boolean) -> Unit,
    private val onStoreSetupCompletionChanged: (StoreSetupCompletionSnapshot) -> Unit,
    private val showMessage: (String, MessageType) -> Unit,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val onAccessChanged: (SessionSnapshot) -> Unit
) {
    /**
     * An extra that is absent, or is not a valid enum constant name, falls back to UNVERIFIED
     * instead of throwing.
     */
    private val initialStatus = intent.getStringExtra("com.zendalia.deviceinfo.SESSION_VERIFICATION_STATUS")
        ?.let { status -> runCatching { SessionVerificationStatus.valueOf(status) }.getOrNull() }
        ?: SessionVerificationStatus.UNVERIFIED
    private val coordinator = SessionAccessCoordinator(activity, repository, initialStatus)
    /**
     * Every coroutine in this class runs in this scope on the main dispatcher. SupervisorJob keeps
     * one failing child from cancelling its siblings.
     */
    private val setupCompletionScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * CONFLATED keeps at most one pending wakeup. A burst of invalidations during a running
     * refresh therefore causes exactly one more refresh, not one per event.
     */
    private val accessWakeups = Channel<Unit>(Channel.CONFLATED)
    private var accessRefresh: Job? = null
    private var accessFallback: Job? = null
    /**
     * Incremented on every invalidation and pause. A refresh applies its result only if the
     * counter is unchanged since that refresh began.
     */
    private var accessGeneration = 0L
    private var employeeStoreDialog: EmployeeStoreSelectionDialog? = null
    private var terminalInvalidationInProgress = false
    private var setupCompletionInProgress = false
    init {
        setupCompletionScope.launch {
            // Collected for the scope's whole life. Events arriving before resume or after pause
            // have no effect, because invalidateAccess does nothing while accessRefresh is null.
            EmployeeAccessInvalidationEvents.events.collect { invalidateAccess() }
        }
    }

    fun resumeEmployeeAccess() {
        // A second resume while the loop exists is ignored. pauseEmployeeAccess clears
        // accessRefresh so that access can be resumed again.
        if (accessRefresh != null) return
        val socketClient = appContainer(activity).sessionAccessSocketClient
        accessRefresh = setupCompletionScope.launch {
            // Suspends until a wakeup arrives, and each received item runs one refresh. The loop
            // ends only through return@launch or cancellation.
            for (retryRequested in accessWakeups) {
                // Captured before the network call. If an invalidation happens during
                // refreshAccess, the counter moves, the outdated result is discarded, and the
                // pending conflated wakeup starts a fresh attempt.
                val generation = accessGeneration
                try {
                    val cancellationRepository = appContainer(activity).accountCancellationRepository
                    // With no token but with preserved cancellation records, the loop opens login
                    // and stops instead of refreshing.
                    if (!repository.hasToken() &&
                        cancellationRepository.dao.hasPreservedRecords()
                    ) {
                        SessionNavigation.openLogin(activity)
                        return@launch
                    }
                    val refreshed = repository.refreshAccess()
                    // synchronizeSetup is false here, so a background refresh can update access or
                    // reroute but does not push store-setup state.
                    if (generation == accessGeneration) applyRefreshedSession(refreshed, synchronizeSetup = false)
                } catch (exception: CancellationException) {
                    // Rethrown so that pause or close can stop the loop; otherwise the generic
                    // Exception branch below would swallow it.
                    throw exception
                } catch (exception: ApiNetworkException) {
                    // Wait for the next wakeup.
                } catch (exception: ApiException) {
                    // Codes outside these three cases fall through and leave the loop waiting for
                    // the next wakeup. Every matched case ends the loop because the activity is
                    // being replaced.
                    when {
                        exception.code.startsWith("ACCOUNT_CANCELLATION_") -> {
                            SessionNavigation.openLogin(activity, exception.message)
                            return@launch
                        }
                        exception.code.startsWith("STORE_CANCELLATION_") -> {
                            openEmployeeGate()
                            return@launch
                        }
                        exception.code == "ACCOUNT_DISABLED" || exception.code == "NO_ACCESSIBLE_STORE" -> {
                            repository.pauseEmployeeAccess()
                            openEmployeeGate()
                            return@launch
                        }
                    }
                } catch (exception: Exception) {
                    showMessage(
                        activity.getString(R.string.employee_access_network),
                        MessageType.WARNING
                    )
                }
            }
        }
        // Sends the first wakeup, so a refresh runs right after resuming. It must come after
        // accessRefresh is assigned, because invalidateAccess is a no-op while that field is null.
        invalidateAccess()
        accessFallback = setupCompletionScope.launch {
            var lastRefreshRequest = SystemClock.elapsedRealtime()
            // Wraps the socket callback so that each push relaunches invalidateAccess inside the
            // main-dispatcher scope.
            fun requestRefresh() {
                setupCompletionScope.launch {
                    invalidateAccess()
                }
            }
            socketClient.connect(::requestRefresh)
            while (true) {
                delay(EMPLOYEE_ACCESS_FALLBACK_CHECK_MS)
                // The loop checks every 5 s, using elapsedRealtime. For example, if the socket
                // stays disconnected, the check at 5 s sees 5000 < 60000 and does nothing, and the
                // check at 60 s forces a refresh. After that, one is forced about every 60 s.
                if (!socketClient.connected &&
                    SystemClock.elapsedRealtime() - lastRefreshRequest >= EMPLOYEE_ACCESS_FALLBACK_INTERVAL_MS
                ) {
                    // While the push connection is down, request a refresh at a fixed interval.
                    lastRefreshRequest = SystemClock.elapsedRealtime()
                    invalidateAccess()
                }
                // connect is called again on every tick, whether or not a refresh was requested.
                socketClient.connect(::requestRefresh)
            }
        }
    }

    fun pauseEmployeeAccess() {
        // Bumping the generation before cancelling also marks any in-flight refresh result as
        // stale.
        accessGeneration += 1
        accessRefresh?.cancel()
        accessRefresh = null
        accessFallback?.cancel()
        accessFallback = null
        appContainer(activity).sessionAccessSocketClient.disconnect()
    }

    private fun invalidateAccess() {
        // Counts and wakes only while the refresh loop exists.
        if (accessRefresh != null) {
            accessGeneration += 1
            accessWakeups.trySend(Unit)
        }
    }

    fun chooseStore() {
        // Repeated taps do not stack dialogs; once a dialog is no longer showing, a new one
        // replaces it.
        if (employeeStoreDialog?.isShowing == true) return
        employeeStoreDialog = EmployeeStoreSelectionDialog(
            activity = activity,
            activeStoreId = activity.intent.getStringExtra("com.zendalia.deviceinfo.ACTIVE_STORE_ID").orEmpty(),
            loadStores = { repository.accessibleStores().map { store -> store.id to store.name } },
            selectStore = { storeId ->
                SessionNavigation.openAuthenticated(
                    activity,
                    repository.switchActiveStore(storeId)
                )
            },
            failureMessage = { throwable ->
                if (throwable is ApiException) {
                    throwable.message
                } else {
                    activity.getString(R.string.employee_access_network)
                }
            },
            onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged
        ).also { dialog -> dialog.show() }
    }

    fun runProtectedOperation(action: () -> Unit) {
        // The blocked message is dropped here, beyond the warning or login navigation that the
        // handlers below perform.
        runProtectedOperationWithResult(action) {}
    }

    fun runProtectedOperationWithResult(
        action: () -> Unit,
        onBlocked: (String) -> Unit
    ) {
        // The action runs only once the coordinator reports a server-validated state. That
        // snapshot goes through applyRefreshedSession with setup sync enabled. On a verification
        // failure, onBlocked runs before login opens.
        coordinator.runWhenServerValidated(
            onAllowed = action,
            onStateRefreshed = ::applyRefreshedSession,
            onBlocked = { message ->
                showMessage(message, MessageType.WARNING)
                onBlocked(message)
            },
            onSessionInvalidated = { message ->
                onBlocked(message)
                SessionNavigation.openLogin(activity, message)
            }
        )
    }

    fun runOwnerOperation(action: () -> Unit) {
        setupCompletionScope.launch {
            // The owner check reads the locally loaded verified session. Owners still go through
            // server validation before the action runs. Non-owners, or a missing session, get the
            // warning.
            if (repository.loadVerifiedSession()?.accessContext?.isOwner == true) {
                runProtectedOperation(action)
            } else {
                showMessage(
                    "\u6b64\u529f\u80fd\u4ec5\u9650\u5e97\u4e3b\u4f7f\u7528",
                    MessageType.WARNING
                )
            }
        }
    }

    fun runTaskOperation(
        @Suppress("UNUSED_PARAMETER") taskType: String? = null,
        action: () -> Unit
    ) {
        // taskType is ignored, so task operations are gated exactly like any other protected
        // operation.
        runProtectedOperation(action)
    }

    fun runTaskFeedback(
        taskType: String?,
        @StringRes messageRes: Int,
        type: MessageType
    ) {
        runTaskOperation(taskType) { showMessage(activity.getString(messageRes), type) }
    }

    fun runProtectedFeedback(@StringRes messageRes: Int, type: MessageType) {
        runProtectedOperation { showMessage(activity.getString(messageRes), type) }
    }

    fun handleTerminalApiFailure(error: ApiException): Boolean {
        // These codes pause employee access and open the employee gate instead of clearing the
        // local session.
        when (error.code) {
            "ACCOUNT_DISABLED",
            "EMPLOYEE_ACCESS_DISABLED" -> {
                setupCompletionScope.launch {
                    repository.pauseEmployeeAccess()
                    openEmployeeGate()
                }
                return true
            }
        }
        // Codes the policy does not mark for clearing return false, so the caller handles them.
        if (!StartupAuthErrorPolicy.shouldClearLocalSession(error.code)) return false
        // Repeated terminal errors clear the session and open login only once; this flag is never
        // reset in this class.
        if (terminalInvalidationInProgress) return true
        terminalInvalidationInProgress = true
        setupCompletionScope.launch {
            try {
                repository.clearLocalSession()
            } finally {
                // Running this in finally means login opens even if clearing the local session
                // throws.
                SessionNavigation.openLogin(activity, error.message)
            }
        }
        return true
    }

    fun completeStoreSetup(activeStoreId: String) {
        // The flag is checked both here and inside the action because validation is asynchronous,
        // so two taps can both pass this first check.
        if (setupCompletionInProgress) return
        runProtectedOperation {
            if (setupCompletionInProgress) return@runProtectedOperation
            setupCompletionInProgress = true
            setupCompletionScope.launch {
                try {
                    applyRefreshedSession(repository.completeStoreSetup(activeStoreId))
                } catch (exception: ApiException) {
                    showMessage(exception.message, MessageType.WARNING)
                } catch (_: ApiNetworkException) {
                    showMessage(
                        activity.getString(R.string.offline_operation_blocked),
                        MessageType.WARNING
                    )
                } catch (_: Exception) {
                    showMessage(
                        activity.getString(R.string.splash_service_retry_message),
                        MessageType.WARNING
                    )
                } finally {
                    // Resetting the flag in finally allows another attempt after success or any
                    // failure.
                    setupCompletionInProgress = false
                }
            }
        }
    }

    fun logout(onComplete: () -> Unit) {
        coordinator.logout(onComplete)
    }

    private fun applyRefreshedSession(
        snapshot: SessionSnapshot,
        synchronizeSetup: Boolean = true
    ) {
        // Compares the snapshot against the intent extras that launched this activity. Any change
        // in route, gate requirement, user or active store reopens the authenticated flow; for
        // example, a refresh returning a different active store id restarts the activity for that
        // store.
        if (
            snapshot.entryRoute != EntryRoute.APP_HOME ||
            requiresEmployeeGate(snapshot) ||
            snapshot.userId != activity.intent.getStringExtra("com.zendalia.deviceinfo.USER_ID") ||
            snapshot.activeStoreId != activity.intent.getStringExtra("com.zendalia.deviceinfo.ACTIVE_STORE_ID")
        ) {
            SessionNavigation.openAuthenticated(activity, snapshot)
            return
        }
        // Only snapshots that match the current user and store reach the host callbacks.
        onAccessChanged(snapshot)
        if (synchronizeSetup) {
            onStoreSetupRequiredChanged(
                snapshot.storeSetupStatus == StoreSetupStatus.SETUP_REQUIRED
            )
            onStoreSetupCompletionChanged(snapshot.setupCompletion)
        }
    }

    private fun openEmployeeGate() {
        // The entry proof is revoked before the gate activity starts, and then this activity
        // finishes.
        MainEntryProof.revoke()
        activity.startActivity(Intent(activity, EmployeeAccessActivity::class.java))
        activity.finish()
    }

    fun close() {
        // Pausing first stops both loops and the socket. Cancelling the scope then ends the
        // invalidation collector and any pending setup or owner work, and the coordinator is
        // closed last.
        pauseEmployeeAccess()
        employeeStoreDialog?.dismiss()
        employeeStoreDialog = null
        setupCompletionScope.cancel()
        coordinator.close()
    }

    private companion object {
        const val LOG_TAG = "EggSessionAccess"
        /**
         * Tick of the fallback loop; the interval below sets how often a refresh is forced while
         * the socket is disconnected.
         */
        const val EMPLOYEE_ACCESS_FALLBACK_CHECK_MS = 5_000L
        const val EMPLOYEE_ACCESS_FALLBACK_INTERVAL_MS = 60_000L
    }
}
