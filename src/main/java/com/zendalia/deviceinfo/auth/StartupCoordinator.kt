/*
 * Picks the first destination at launch. It checks the local cache database on the IO dispatcher,
 * then routes to login when no token is stored, restores the session through the repository, or
 * asks for a retry. API errors that the auth error policy flags clear the local session before
 * login.
 */
package com.zendalia.deviceinfo.auth

import android.content.Context
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.SessionRepository
import com.zendalia.deviceinfo.data.SessionSnapshot
import com.zendalia.deviceinfo.data.localDatabaseCompatibilityMessage
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.ApiNetworkException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StartupCoordinator(
    private val context: Context,
    private val repository: SessionRepository
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and Main.immediate runs the
     * callbacks on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun start(
        onLoginRequired: (String?) -> Unit,
        onAuthenticated: (SessionSnapshot) -> Unit,
        onRetryRequired: (String) -> Unit
    ) {
        scope.launch {
            try {
                // A non-null message means the local database cannot be used as is
                val databaseIssue = withContext(Dispatchers.IO) {
                    localDatabaseCompatibilityMessage(
                        context.getDatabasePath("egg_manager_cache.db")
                    )
                }
                // The database check runs first, so a stored token is never used with an unusable
                // cache.
                if (databaseIssue != null) {
                    onRetryRequired(databaseIssue)
                } else if (!repository.hasToken()) {
                    onLoginRequired(null)
                } else {
                    val sessionSnapshot = repository.bootstrap()
                    onAuthenticated(sessionSnapshot)
                }
            } catch (error: ApiException) {
                // Flagged codes drop the stored session and show the server message on login;
                // other codes keep the session and offer a retry.
                if (StartupAuthErrorPolicy.shouldClearLocalSession(error.code)) {
                    repository.clearLocalSession()
                    onLoginRequired(error.message)
                } else {
                    onRetryRequired(error.message)
                }
            } catch (error: ApiNetworkException) {
                // Network failures show a fixed localized message rather than the exception text.
                onRetryRequired(context.getString(R.string.splash_network_retry_message))
            }
            catch (error: CancellationException) {
                throw error
            }
            catch (error: Exception) {
                onRetryRequired(context.getString(R.string.splash_service_retry_message))
            }
        }
    }

    /**
     * Cancels the scope, so a start still running stops and later start calls launch nothing.
     */
    fun close() {
        scope.cancel()
    }

    private companion object {
        const val LOG_TAG = "EggStartup"
    }
}
