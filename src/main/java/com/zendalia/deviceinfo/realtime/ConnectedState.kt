/*
 * Maps whether a connection ever succeeded straight to the connected flag.
 */
package com.zendalia.deviceinfo.realtime

private fun connectedState(hasEverConnected: Boolean): Boolean = hasEverConnected
