/*
 * Holds the four store counts, each nullable so one may be absent.
 */
package com.zendalia.deviceinfo.ui

data class StoreStatistics(
    val currentBoxes: Long?,
    val currentEmptyBoxes: Long?,
    val inProgressTaskCount: Long?,
    val reviewedTaskCount: Long?,
)
