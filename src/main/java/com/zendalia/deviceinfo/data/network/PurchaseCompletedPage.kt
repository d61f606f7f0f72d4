/*
 * Serializable page of receipt, cancellation and balance cards; with no defaults, decoding
 * requires all three lists.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseCompletedPage(
    val receipts: List<PurchaseReceiptCard>,
    val cancellations: List<PurchaseCancellationCard>,
    val balances: List<PurchaseBalanceCard>
)
