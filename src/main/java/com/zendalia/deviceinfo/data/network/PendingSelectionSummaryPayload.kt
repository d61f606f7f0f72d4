/*
 * Serializable summary of a pending selection: delivery, purchase, selected-task and
 * selected-customer counts plus a list of group payloads.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PendingSelectionSummaryPayload(
    val deliveryCount: Int,
    val purchaseCount: Int,
    val selectedTaskCount: Int,
    val selectedCustomerCount: Int,
    val groups: List<PendingSelectionGroupPayload>,
)
