/*
 * Holds a server-side payment interlock for one mode. acquire first claims PaymentWindowToken,
 * then sends an acquire request with a fresh random token and, on a matching reply, starts a
 * heartbeat that renews it every renewalIntervalMillis. A failed renewal, a lost claim or a failed
 * requireActive check shows the lost message, calls onLost and releases. release clears the local
 * token, stops the heartbeat and sends a release whose failure is ignored before clearing the
 * claim.
 */
package com.zendalia.deviceinfo.ui

import android.os.SystemClock
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.PaymentInterlockRequest
import com.zendalia.deviceinfo.data.network.PaymentWindowToken
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class PaymentInterlockController(
    private val api: EggApiClient,
    private val mode: String,
    private val onMessage: (Int, MessageType) -> Unit,
    private val renewalIntervalMillis: Long = 15_000L,
    private val onLost: () -> Unit
) {
    /**
     * SupervisorJob keeps one failed child, such as a release request, from cancelling the
     * heartbeat or other launched work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var token: String? = null
    private var heartbeat: Job? = null

    suspend fun acquire(): Boolean {
        // The lambda given to claim handles a lost claim on the scope; a false result returns
        // false with the busy message before any request is sent.
        if (!PaymentWindowToken.claim(this) {
            scope.launch {
                onMessage(R.string.payment_interlock_lost, MessageType.WARNING)
                onLost()
                release()
            }
        }) {
            onMessage(R.string.payment_interlock_busy, MessageType.WARNING)
            return false
        }
        val value = UUID.randomUUID().toString()
        token = value
        return try {
            // Read before the request, so the recorded renewal time is never later than the moment
            // the request was sent.
            val renewedAt = SystemClock.elapsedRealtime()
            val result = api.updatePaymentInterlock(PaymentInterlockRequest(value, mode, "acquire"))
            // A mismatched reply throws IllegalArgumentException, which the generic catch turns
            // into the busy message and a release.
            require(result.token == value && result.mode == mode)
            // A release during the suspended request nulls token, so no heartbeat is started for a
            // token already given up.
            if (token != value) return false
            PaymentWindowToken.renewed(this, value, renewedAt)
            heartbeat = scope.launch {
                while (isActive) {
                    // Delay comes first, so the first renewal happens one full interval after
                    // acquire.
                    delay(renewalIntervalMillis)
                    try {
                        val renewedAt = SystemClock.elapsedRealtime()
                        api.updatePaymentInterlock(PaymentInterlockRequest(value, mode, "renew"))
                        PaymentWindowToken.renewed(this@PaymentInterlockController, value, renewedAt)
                    } catch (cancelled: CancellationException) {
                        // Rethrown so that cancellation by release ends the loop instead of being
                        // reported as a lost interlock.
                        throw cancelled
                    } catch (error: Exception) {
                        onMessage(R.string.payment_interlock_lost, MessageType.WARNING)
                        onLost()
                        release()
                        return@launch
                    }
                }
            }
            true
        } catch (error: CancellationException) {
            release()
            throw error
        } catch (error: Exception) {
            onMessage(R.string.payment_interlock_busy, MessageType.WARNING)
            release()
            false
        }
    }

    fun release() {
        // Nulling token first makes repeated calls no-ops, while the server release still uses the
        // captured value.
        val value = token ?: return
        token = null
        heartbeat?.cancel()
        heartbeat = null
        scope.launch {
            try {
                api.updatePaymentInterlock(PaymentInterlockRequest(value, mode, "release"))
            } catch (error: Exception) {
                // Release failures are ignored; the local claim is still cleared.
            } finally {
                // Runs whether the release request succeeded or failed.
                PaymentWindowToken.clear(this@PaymentInterlockController)
            }
        }
    }

    fun requireActive(): Boolean {
        // Fails when there is no token or the claim is no longer valid, reporting the loss the
        // same way as a failed renewal.
        if (token == null || !PaymentWindowToken.valid(this)) {
            onMessage(R.string.payment_interlock_lost, MessageType.WARNING)
            onLost()
            release()
            return false
        }
        return true
    }
}
