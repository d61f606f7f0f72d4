/*
 * Forwards to captureQuickNearbyLocation with the same context and returns its result.
 */
package com.zendalia.deviceinfo.quickadd

import android.content.Context

internal suspend fun captureNearbyPoint(context: Context) = captureQuickNearbyLocation(context)
