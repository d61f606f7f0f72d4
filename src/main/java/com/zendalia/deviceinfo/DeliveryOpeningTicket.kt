/*
 * Immutable value holding a generation, task and runtime keys; continued defaults false.
 */
package com.zendalia.deviceinfo

internal data class DeliveryOpeningTicket(
    val generation: Int,
    val taskKey: String,
    val runtimeKey: String,
    val continued: Boolean = false,
)
