/*
 * Narrows a shared realtime socket to its access connection, forwarding connect, disconnect and
 * connection state.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.SessionSnapshot

class SessionAccessSocketClient(private val channel: StoreRealtimeSocketClient) {
    val connected: Boolean get() = channel.accountConnected
    fun connect(onChanged: () -> Unit) = channel.connectAccess(onChanged)
    fun disconnect() = channel.disconnectAccess()

    // A session with a store keeps the account socket open, so access changes reach the app.
    fun requestForSession(snapshot: SessionSnapshot) {
        if (!snapshot.activeStoreId.isNullOrEmpty()) channel.ensureAccount()
    }

    fun stop() = channel.close("session stopped")

    fun clearAll() {
        channel.disconnectAccess()
        channel.close("session cleared")
    }
}
