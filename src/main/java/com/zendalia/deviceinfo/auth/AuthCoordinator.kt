/*
 * Runs the auth screen's actions (verification codes, password or code login, registration,
 * initial store creation, logout) as coroutines on one main-thread scope and turns each repository
 * call into an AuthUiResult for the UI callback. Every action except logout goes through
 * launchResult. launchResult maps API, network and other errors to failure messages. For the
 * store-creation and code-validation actions, an API error code that StartupAuthErrorPolicy marks
 * terminal instead clears the local session and reports through onSessionInvalidated. The device
 * id is resolved once, when the object is built, and is sent with every login and registration.
 */
package com.zendalia.deviceinfo.auth

import android.content.Context
import com.zendalia.deviceinfo.DeviceInfoProvider
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.SessionRepository
import com.zendalia.deviceinfo.data.SessionSnapshot
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.ApiNetworkException
import com.zendalia.deviceinfo.data.network.LoginClientContextPayload
import com.zendalia.deviceinfo.data.network.StoreApplicationLocationPayload
import com.zendalia.deviceinfo.data.network.VerificationChallenges
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AuthCoordinator(
    internal val context: Context,
    internal val repository: SessionRepository,
    internal val onSessionInvalidated: (String) -> Unit,
    private val deviceId: String = DeviceInfoProvider.collect(context).appScopedDeviceId,
    private val loginClientContextProvider: suspend () -> LoginClientContextPayload? = { null },
    private val registrationLocationProvider: () -> StoreApplicationLocationPayload? = { null }
) : AuthActionHandler {
    // SupervisorJob keeps one failed action from cancelling the others, and the main dispatcher
    // means every onResult and onComplete callback runs on the main thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // After this, pending actions are cancelled and their callbacks never run, so the owner calls
    // it when the screen goes away.
    fun close() {
        scope.cancel()
    }

    override fun verificationChallenges(): VerificationChallenges = repository.verificationChallenges

    override fun requestVerificationCode(
        phone: String,
        purpose: VerificationPurpose,
        onResult: (AuthUiResult<String>) -> Unit
    ) {
        launchResult(onResult) { repository.requestVerificationCode(phone, purpose.name) }
    }

    override fun validateVerificationCode(
        phone: String,
        code: String,
        purpose: VerificationPurpose,
        onResult: (AuthUiResult<Unit>) -> Unit
    ) {
        launchResult(onResult, invalidateOnTerminalAuth = true) {
            repository.validateVerificationCode(phone, purpose.name, code)
        }
    }

    override fun loginPassword(phone: String, password: String, onResult: (AuthUiResult<SessionSnapshot>) -> Unit) {
        launchResult(onResult) {
            // The client context is awaited before the request is sent; a null context from the
            // default provider is passed on as null.
            val clientContext = loginClientContextProvider()
            repository.loginPassword(phone, password, deviceId, clientContext)
        }
    }

    override fun loginCode(phone: String, code: String, onResult: (AuthUiResult<SessionSnapshot>) -> Unit) {
        launchResult(onResult) {
            val clientContext = loginClientContextProvider()
            repository.loginCode(phone, code, deviceId, clientContext)
        }
    }

    override fun register(
        phone: String,
        code: String,
        password: String,
        onResult: (AuthUiResult<SessionSnapshot>) -> Unit
    ) {
        launchResult(onResult) {
            val clientContext = loginClientContextProvider()
            repository.register(phone, code, password, deviceId, clientContext)
        }
    }

    override fun createInitialStore(
        storeName: String,
        contactName: String,
        contactPhone: String,
        onResult: (AuthUiResult<SessionSnapshot>) -> Unit
    ) {
        launchResult(onResult, invalidateOnTerminalAuth = true) {
            // If the location provider throws, the store is still created with a null location.
            val location = runCatching { registrationLocationProvider() }.getOrNull()
            repository.createInitialStore(storeName, contactName, contactPhone, location = location)
        }
    }

    override fun createInitialStoreWithReferral(
        storeName: String,
        contactName: String,
        contactPhone: String,
        referralCode: String,
        onResult: (AuthUiResult<SessionSnapshot>) -> Unit
    ) {
        launchResult(onResult, invalidateOnTerminalAuth = true) {
            val location = runCatching { registrationLocationProvider() }.getOrNull()
            repository.createInitialStore(storeName, contactName, contactPhone, referralCode, location)
        }
    }

    override fun logout(onComplete: () -> Unit) {
        scope.launch {
            // onComplete runs only if logout succeeds; a failed logout gives no callback at all.
            if (runCatching { repository.logout() }.isSuccess) onComplete()
        }
    }

    private fun <T> launchResult(
        onResult: (AuthUiResult<T>) -> Unit,
        invalidateOnTerminalAuth: Boolean = false,
        operation: suspend () -> T
    ) {
        scope.launch {
            // ApiException and ApiNetworkException are caught before the general Exception, so
            // they keep their own messages.
            val result = try {
                AuthUiResult.Success(operation())
            } catch (error: ApiException) {
                // Only callers that set invalidateOnTerminalAuth can end the session. For example,
                // if validateVerificationCode gets an ApiException whose code the policy marks
                // terminal, the session is cleared, onSessionInvalidated gets the server message,
                // and onResult is never called.
                if (invalidateOnTerminalAuth && StartupAuthErrorPolicy.shouldClearLocalSession(error.code)) {
                    repository.clearLocalSession()
                    onSessionInvalidated(error.message)
                    return@launch
                }
                // In other cases the server message reaches the UI as it was sent.
                AuthUiResult.Failure(error.message)
            } catch (error: ApiNetworkException) {
                logDebugNetworkFailure(error)
                // Network failures show a fixed localized message, not the exception text.
                AuthUiResult.Failure(context.getString(R.string.auth_network_error))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                AuthUiResult.Failure(context.getString(R.string.auth_unknown_error))
            }
            onResult(result)
        }
    }

    internal fun logDebugNetworkFailure(error: ApiNetworkException) {}

    private companion object {
        const val LOG_TAG = "EggAuth"
    }
}
