/*
 * Bundles a purchase location review's inputs: an optional customer coordinate, a currency check,
 * location sources and a suspending save callback.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.network.DeliveryCompletionLocation
import com.zendalia.deviceinfo.data.network.TaskLocationAccess

internal data class PurchaseLocationReviewContext(
    val coordinate: DeliveryCustomerCoordinate?,
    val isCurrent: () -> Boolean,
    val recentLocation: suspend () -> DeliveryCompletionLocation? = { null },
    val sharedLocation: TaskLocationAccess? = null,
    val save: suspend (DeliveryCompletionLocation, Long?, () -> Boolean) -> Unit,
)
