/*
 * Checks every previous delivery of a completion context and returns them newest first. Any failed
 * check throws, so one bad entry rejects the whole list.
 */
@file:JvmName("DeliveryPreviousDeliveriesKt")

package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.DeliveryCompletedCard
import com.zendalia.deviceinfo.data.network.DeliveryCompletionContextPayload
import java.math.BigDecimal
import java.time.Instant
import java.util.UUID

fun DeliveryCompletionContextPayload.validatedPreviousDeliveries(): List<DeliveryCompletedCard> {
    val deliveries = requireNotNull(previousDeliveries) { "本趟已送记录读取失败，请刷新重试" }
    require(deliveries.map { it.id }.distinct().size == deliveries.size)
    deliveries.forEach { delivery ->
        require(UUID.fromString(delivery.id).toString() == delivery.id)
        require(UUID.fromString(delivery.taskKey).toString() == delivery.taskKey)
        require(delivery.customerId == customerId && delivery.customerName.isNotBlank())
        require(delivery.deliveredBoxes >= 0 && delivery.returnedEmptyBoxes >= 0)
        require(delivery.paymentAmount.toBigDecimal().signum() >= 0)
        // Parsed only to reject a malformed timestamp, and the result is dropped.
        Instant.parse(delivery.completedAt)
        delivery.collections.validatedCollectionFacts(delivery.taskKey)
        val collected = delivery.collections.fold(BigDecimal.ZERO) { total, collection ->
            total.add(collection.amount.toBigDecimal())
        }
        // compareTo ignores scale, so collections summing to 10.0 match a payment of 10.00.
        require(collected.compareTo(delivery.paymentAmount.toBigDecimal()) == 0)
    }
    return deliveries.sortedByDescending { Instant.parse(it.completedAt) }
}
