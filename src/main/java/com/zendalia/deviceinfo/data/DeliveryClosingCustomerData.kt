/*
 * Holds one customer's delivery closing record, with box counts, payment details, differences and
 * their handling remarks, and collection payloads whose per-status amount amountFor returns.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.DeliveryCollectionPayload
import java.math.BigDecimal
import java.time.Instant

data class DeliveryClosingCustomerData(
    val taskKey: String,
    val customerName: String,
    val deliveredBoxes: Long,
    val returnedEmptyBoxes: Long,
    val paymentMethodType: String,
    val paymentMethodName: String,
    val paymentAmount: BigDecimal,
    val paymentStatus: String,
    val collectorName: String,
    val emptyBoxDifference: Long,
    val amountDifference: BigDecimal,
    val emptyBoxHandling: String?,
    val emptyBoxRemark: String,
    val amountHandling: String?,
    val amountRemark: String,
    val deliveredAt: Instant,
    val collections: List<DeliveryCollectionPayload> = emptyList(),
    val completionRemark: String = ""
) {
    /**
     * Delegates wholly to collectionAmount with this record's own collections, so a record built
     * without them passes the default empty list.
     */
    fun amountFor(status: String): BigDecimal = collections.collectionAmount(status)
}
