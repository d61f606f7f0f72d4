/*
 * Checks a purchase-cycle activity payload against an expected customer and fails on the first
 * broken rule, through require (IllegalArgumentException), Instant.parse (DateTimeParseException)
 * or BigDecimal (NumberFormatException). Header fields come first. Next, the status decides which
 * of the receipt and cancellation cards must be present. The stages must then rank in order and
 * the last one must match the status. Each stage's time, amounts and box counts are checked last.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerPurchaseActivityPayload
import java.math.BigDecimal
import java.time.Instant

fun CustomerPurchaseActivityPayload.validateManagedPurchaseCycle(expectedCustomer: String) {
    require(customerId == expectedCustomer && kind == "PURCHASE_CYCLE")
    // The id must be a known prefix followed by a positive number.
    require(listOf("CYCLE_TASK-", "CYCLE_RELEASE-").any { prefix -> id.startsWith(prefix) && (id.removePrefix(prefix).toLongOrNull() ?: 0L) > 0L })
    // Both parses run only for their exceptions; the results are discarded.
    Instant.parse(at)
    Instant.parse(startedAt)
    require(customerName.isNotBlank())
    // A CANCELLED status allows only a cancellation card, and any other status allows only a
    // receipt with a non-negative total.
    if (cycleStatus.startsWith("CANCELLED")) {
        require(cancellationCard != null && receiptCard == null)
    } else {
        val receipt = receiptCard
        require(receipt != null && cancellationCard == null && BigDecimal(receipt.totalPaymentAmount).signum() >= 0)
    }
    require(stages.size in 1..3 && stages.map { it.kind }.distinct().size == stages.size)
    // Stages must appear in strictly increasing order of their rank.
    val order = stages.map { stage ->
        requireNotNull(
            mapOf(
                "PLANNED" to 0,
                "RELEASED" to 1,
                "RECEIVED" to 2,
                "CANCELLED_PURCHASE" to 2,
                "CANCELLED_RECEIPT" to 2,
            )[stage.kind],
        )
    }
    // For example, PLANNED, RELEASED, RECEIVED ranks 0, 1, 2 and passes, while RECEIVED followed
    // by CANCELLED_RECEIPT ranks 2, 2 and fails.
    require(order.zipWithNext().all { (left, right) -> left < right })
    val tail = stages.last().kind
    // An unlisted status always fails.
    require(
        when (cycleStatus) {
            "PENDING_RELEASE" -> tail == "PLANNED"
            "PENDING_RECEIPT" -> tail == "RELEASED"
            "RECEIVED", "CANCELLED_PURCHASE", "CANCELLED_RECEIPT" -> cycleStatus == tail
            else -> false
        },
    )
    stages.forEach {
        Instant.parse(it.at)
        require(BigDecimal(it.paymentAmount).signum() >= 0 && BigDecimal(it.ledgerAmount).signum() >= 0)
        require(listOf(it.estimatedBoxes, it.releasedEmptyBoxes, it.receivedBoxes, it.returnedEmptyBoxes, it.ledgerEmptyBoxes).all { count -> count >= 0L })
    }
}
