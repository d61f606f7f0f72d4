/*
 * An immutable location fix, validated on construction.
 */
package com.zendalia.deviceinfo.data

import kotlin.math.abs

data class TaskFinalLocation(
  val latitude: Double,
  val longitude: Double,
  val accuracyMeters: Double?,
  val capturedAtEpochMillis: Long
) {
  init {
    require(latitude in -90.0..90.0)
    require(longitude in -180.0..180.0)
    accuracyMeters?.let {
      // Accuracy must be in (0, 100] metres, and NaN fails these comparisons.
      require(abs(it) <= Double.MAX_VALUE && it > 0.0 && it <= 100.0)
    }
    require(capturedAtEpochMillis > 0)
  }
}
