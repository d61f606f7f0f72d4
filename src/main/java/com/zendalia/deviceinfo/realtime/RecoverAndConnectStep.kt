/*
 * Private suspending extension that only delegates to StoreRealtimeService.recoverAndConnect.
 */
package com.zendalia.deviceinfo.realtime

private suspend fun StoreRealtimeService.recoverAndConnectStep() {
    recoverAndConnect()
}
