/*
 * Pairs a completion time in epoch milliseconds with a factory that builds its view on demand.
 */
package com.zendalia.deviceinfo.ui

import android.view.View

internal data class TimedCompletedCard(
    val completedAtEpochMillis: Long,
    val createView: () -> View,
)
