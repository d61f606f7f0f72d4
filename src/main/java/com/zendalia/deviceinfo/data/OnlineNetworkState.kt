/*
 * Gives online data code one shared network connection state.
 */
package com.zendalia.deviceinfo.data

object OnlineNetworkState : NetworkConnectionState()
