/*
 * Holds one page of delivery home data, including the header, groups, paging cursor and one list
 * per card kind, and builds a flat list of keyed card identifiers from those lists.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.DeliveryCollectionPagePayload
import com.zendalia.deviceinfo.data.network.DeliveryCompletedCard
import com.zendalia.deviceinfo.data.network.DeliveryHomeHeader
import com.zendalia.deviceinfo.data.network.DeliveryPaymentCard
import com.zendalia.deviceinfo.data.network.DeliveryPendingCard
import com.zendalia.deviceinfo.data.network.DeliveryPendingGroup
import com.zendalia.deviceinfo.data.network.DeliveryReplenishmentCard
import com.zendalia.deviceinfo.data.network.PurchaseBalanceCard

/**
 * The card lists default to empty, so keys can read them without null checks; only header, groups
 * and collectionPage may be null.
 */
data class DeliveryHomePageData(
    val businessDate: String,
    val tab: String,
    val group: String,
    val nextCursor: String,
    val header: DeliveryHomeHeader?,
    val groups: List<DeliveryPendingGroup>?,
    val pending: List<DeliveryPendingCard> = emptyList(),
    val payments: List<DeliveryPaymentCard> = emptyList(),
    val completed: List<DeliveryCompletedCard> = emptyList(),
    val replenishments: List<DeliveryReplenishmentCard> = emptyList(),
    val balances: List<PurchaseBalanceCard> = emptyList(),
    val collectionPage: DeliveryCollectionPagePayload? = null,
) {
    // Identifiers of all cards on the page, each prefixed with its card kind.
    val keys: List<String>
        get() {
            // The list is rebuilt on every read, in the fixed order pending, payments, completed,
            // replenishments, balances.
            val values = mutableListOf<String>()
            values += pending.map { "TASK:${it.taskKey}" }
            // Payments share the TASK prefix with pending cards, so the same taskKey "A" in both
            // lists yields "TASK:A" twice, since nothing removes duplicates.
            values += payments.map { "TASK:${it.taskKey}" }
            values += completed.map { "RESULT:${it.id}" }
            values += replenishments.map { "REPLENISHMENT:${it.id}" }
            values += balances.map { "BALANCE:${it.id}" }
            return values
        }
}
