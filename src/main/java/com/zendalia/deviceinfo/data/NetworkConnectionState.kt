/*
 * Tracks connectivity by combining link presence from network callbacks with service reachability
 * inferred from HTTP outcomes, publishing a three-way status and a derived online boolean. Callers
 * take a ConnectionAttempt from beginRequest before each request and pass it to responseReceived
 * or requestFailed. The epoch counter, bumped on network changes and explicit updates, and
 * responseRevision, bumped on successes, let stale outcomes be dropped.
 */
package com.zendalia.deviceinfo.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

open class NetworkConnectionState(private val now: () -> Long = { System.nanoTime() / 1_000_000 }) {

    private val state = MutableStateFlow(true)

    private val connection = MutableStateFlow(ConnectionStatus.ONLINE)

    private var initialized = false
    private var networkId: Long? = null
    private var epoch = 0L
    private var responseRevision = 0L
    private var lastResponseAt: Long? = null
    private var linkAvailable = true
    private var serviceReachable = true

    val available: StateFlow<Boolean> = state.asStateFlow()

    val status: StateFlow<ConnectionStatus> = connection.asStateFlow()

    var diagnostics: ((String) -> Unit)? = null

    @Synchronized
    fun networkChanged(id: Long?) {
        // The first call always publishes, even for a null id; later repeats for the same network
        // do nothing.
        if (initialized && networkId == id) return
        initialized = true
        networkId = id
        epoch += 1
        linkAvailable = id != null
        // Reachability is cleared with the link, so a returning network shows SERVICE_UNREACHABLE
        // until a response arrives.
        if (!linkAvailable) serviceReachable = false
        publish("network_changed")
    }

    @Synchronized
    fun networkLost(id: Long) {
        if (networkId == id) networkChanged(null)
    }

    @Synchronized
    fun beginRequest() = ConnectionAttempt(
        networkEpoch = epoch,
        responseRevision = responseRevision,
        startedAt = now()
    )

    @Synchronized
    fun responseReceived(attempt: ConnectionAttempt) {
        if (attempt.networkEpoch != epoch) return
        // A success makes older failures stale: an attempt taken at revision 3 that fails after
        // this moves it to 4 reaches requestFailed, which sees 3 != 4 and ignores it.
        responseRevision += 1
        lastResponseAt = now()
        serviceReachable = true
        publish("http_response")
    }

    @Synchronized
    fun requestFailed(attempt: ConnectionAttempt, endpoint: String, error: String) {
        // A failure is stale if the network changed or a response arrived after the request began.
        val ignored = attempt.networkEpoch != epoch || attempt.responseRevision != responseRevision
        diagnostics?.invoke(
            "failure endpoint=$endpoint error=$error elapsedMs=${now() - attempt.startedAt} " +
                "epoch=$epoch response=$responseRevision " +
                "lastSuccessAgeMs=${lastResponseAt?.let { now() - it }} ignored=$ignored"
        )
        if (ignored) return
        serviceReachable = false
        publish("http_failure")
    }

    @Synchronized
    fun update(available: Boolean) {
        // Bumping both counters discards the outcome of every in-flight attempt.
        epoch += 1
        responseRevision += 1
        linkAvailable = true
        serviceReachable = available
        publish("explicit_state")
    }

    private fun publish(source: String) {
        val nextConnection = when {
            !linkAvailable -> ConnectionStatus.NO_NETWORK
            !serviceReachable -> ConnectionStatus.SERVICE_UNREACHABLE
            else -> ConnectionStatus.ONLINE
        }
        // Only changes are logged; equal values assigned to a StateFlow are not re-emitted.
        if (connection.value != nextConnection) {
            diagnostics?.invoke("transition source=$source status=$nextConnection epoch=$epoch")
        }
        connection.value = nextConnection
        state.value = nextConnection == ConnectionStatus.ONLINE
    }
}
