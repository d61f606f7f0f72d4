/*
 * Bundles drained intervals with two availability flags, which drain always sets alike.
 */
package com.zendalia.deviceinfo.tracking

data class TrackingSensorBatch(
    val intervals: List<TrackingInterval>,
    val stepsAvailable: Boolean,
    val motionAvailable: Boolean,
)
