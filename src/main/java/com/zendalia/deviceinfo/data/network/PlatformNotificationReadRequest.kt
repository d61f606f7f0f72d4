/*
 * Fieldless serializable singleton, so every read request sends the same body with no data.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data object PlatformNotificationReadRequest
