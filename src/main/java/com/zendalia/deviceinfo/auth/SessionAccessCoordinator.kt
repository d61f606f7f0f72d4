/*
 * Runs a caller's action only after the server has confirmed the session once. While the gate
 * still needs validation, the first call bootstraps the repository, marks the gate verified and
 * reports the snapshot, and later calls go straight to onAllowed. Errors either invalidate the
 * session, which also clears local data, or produce a blocking message. Work runs on a
 * main-dispatcher scope that close cancels, and after that, pending callbacks, including logout's,
 * no longer run.
 */
package com.zendalia.deviceinfo.auth

import android.content.Context
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.EntryRoute
import com.zendalia.deviceinfo.data.SessionRepository
import com.zendalia.deviceinfo.data.SessionSnapshot
import com.zendalia.deviceinfo.data.SessionVerificationStatus
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.ApiNetworkException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SessionAccessCoordinator(
    private val context: Context,
    private val repository: SessionRepository,
    initialStatus: SessionVerificationStatus,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val validationGate = SessionValidationGate(initialStatus)
    /**
     * Turns away a second call while a bootstrap is running, and the finally block resets it so
     * every outcome reopens it.
     */
    private var validationInProgress = false

    fun runWhenServerValidated(
        onAllowed: () -> Unit,
        onStateRefreshed: (SessionSnapshot) -> Unit,
        onBlocked: (String) -> Unit,
        onSessionInvalidated: (String) -> Unit,
    ) {
        if (!validationGate.requiresServerValidation) {
            onAllowed()
            return
        }
        if (validationInProgress) {
            onBlocked(context.getString(R.string.session_validation_in_progress))
            return
        }

        validationInProgress = true
        scope.launch {
            try {
                val snapshot = repository.bootstrap()
                // This is set before the route check, so even a call that does not reach onAllowed
                // makes later calls skip the server.
                validationGate.markServerVerified()
                onStateRefreshed(snapshot)
                // Otherwise no callback fires beyond onStateRefreshed, and the caller acts on the
                // snapshot's route.
                if (snapshot.entryRoute == EntryRoute.APP_HOME && !requiresEmployeeGate(snapshot)) {
                    onAllowed()
                }
            } catch (error: ApiException) {
                if (StartupAuthErrorPolicy.shouldClearLocalSession(error.code)) {
                    repository.clearLocalSession()
                    onSessionInvalidated(error.message)
                } else {
                    onBlocked(error.message)
                }
            } catch (_: ApiNetworkException) {
                onBlocked(context.getString(R.string.offline_operation_blocked))
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                onBlocked(context.getString(R.string.splash_service_retry_message))
            } finally {
                validationInProgress = false
            }
        }
    }

    fun logout(onComplete: () -> Unit) {
        scope.launch {
            repository.logout()
            onComplete()
        }
    }

    fun close() {
        scope.cancel()
    }

    private companion object {
        const val LOG_TAG = "EggSessionAccess"
    }
}
