/*
 * Defines the request code for the realtime notification permission request.
 */
package com.zendalia.deviceinfo

internal const val REALTIME_NOTIFICATION_PERMISSION_REQUEST = 731
