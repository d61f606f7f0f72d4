/*
 * Holds one page of the purchase home screen: the business date, tab, optional header, next-page
 * cursor and five card lists, all defaulting to empty.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.PurchaseBalanceCard
import com.zendalia.deviceinfo.data.network.PurchaseCancellationCard
import com.zendalia.deviceinfo.data.network.PurchaseHomeHeader
import com.zendalia.deviceinfo.data.network.PurchasePaymentCard
import com.zendalia.deviceinfo.data.network.PurchasePendingCard
import com.zendalia.deviceinfo.data.network.PurchaseReceiptCard

data class PurchaseHomePageData(
    val businessDate: String,
    val tab: String,
    val header: PurchaseHomeHeader?,
    val nextCursor: String,
    val pending: List<PurchasePendingCard> = emptyList(),
    val payments: List<PurchasePaymentCard> = emptyList(),
    val receipts: List<PurchaseReceiptCard> = emptyList(),
    val cancellations: List<PurchaseCancellationCard> = emptyList(),
    val balances: List<PurchaseBalanceCard> = emptyList(),
) {
    /**
     * Recomputed on each access by concatenating the lists in a fixed order. Pending cards fall
     * back to taskKey when releaseId is empty, so releaseId "" with taskKey "t1" gives
     * "PENDING:t1". Payment keys take their prefix from paymentReason rather than a fixed tag.
     */
    val keys: List<String>
        get() = pending.map { "PENDING:${it.releaseId.ifEmpty { it.taskKey }}" } +
            payments.map { "${it.paymentReason}:${it.id}" } +
            receipts.map { "RECEIPT:${it.id}" } +
            cancellations.map { "CANCELLATION:${it.id}" } +
            balances.map { "BALANCE:${it.id}" }
}
