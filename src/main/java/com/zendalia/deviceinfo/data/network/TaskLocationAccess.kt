/*
 * Bundles four callbacks to check currency, read at an instant, publish and invalidate a delivery
 * completion location.
 */
package com.zendalia.deviceinfo.data.network

import java.time.Instant

class TaskLocationAccess(
    val isCurrent: () -> Boolean,
    val read: (Instant) -> DeliveryCompletionLocation?,
    val publish: (DeliveryCompletionLocation, Instant) -> Boolean?,
    val invalidate: () -> Unit
)
