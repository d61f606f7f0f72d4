/*
 * Serializable page bundling delivery, replenishment and balance cards; each list has no default,
 * so decoding fails if any is absent.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryCompletedPage(
    val deliveries: List<DeliveryCompletedCard>,
    val replenishments: List<DeliveryReplenishmentCard>,
    val balances: List<PurchaseBalanceCard>,
)
