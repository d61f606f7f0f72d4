/*
 * The realtime service's connection phase, as published through StoreRealtimeConnectionState.
 */
package com.zendalia.deviceinfo.realtime

enum class RealtimeConnectionStatus { CONNECTING, CONNECTED, DISCONNECTED, STOPPED }
