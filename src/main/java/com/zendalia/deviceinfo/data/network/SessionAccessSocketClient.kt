/*
 * Narrows a shared realtime socket to its access connection, forwarding connect, disconnect and
 * connection state.
 */
package com.zendalia.deviceinfo.data.network

class SessionAccessSocketClient(private val channel: StoreRealtimeSocketClient) {
    val connected: Boolean get() = channel.accountConnected
    fun connect(onChanged: () -> Unit) = channel.connectAccess(onChanged)
    fun disconnect() = channel.disconnectAccess()
}
