/*
 * Converts collection payloads and completed delivery records into DeliveryCollectionCard values
 * for the UI. Text amounts are parsed into BigDecimal and method names into
 * DeliveryCollectionMethod, so malformed input throws rather than yielding a partial card. Both
 * mappings build a CollectionDifferenceInfo alongside the card.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.network.DeliveryCollectionPayload
import com.zendalia.deviceinfo.data.validatedCollectionFacts
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Only hour and minute are kept, so the date part of the delivery instant is dropped from the
 * card.
 */
private val DELIVERY_COLLECTION_TIME: DateTimeFormatter =
    DateTimeFormatter.ofPattern("HH:mm")

internal fun DeliveryCollectionPayload.toCollectionCard(): DeliveryCollectionCard {
    // Its return value is unused. The call runs before any field is converted.
    listOf(this).validatedCollectionFacts(taskKey)
    // This throws IllegalArgumentException for more than two decimal places, e.g. "12.345" has
    // scale 3 and fails, while "12.3" passes. Non-numeric text fails earlier with
    // NumberFormatException.
    require(BigDecimal(amount).scale() <= 2)
    val method = when {
        // LEDGER status overrides methodType. Otherwise methodType must exactly match an enum
        // constant name or valueOf throws, and an empty value gives no method.
        status == "LEDGER" -> DeliveryCollectionMethod.LEDGER
        methodType.isNotEmpty() -> DeliveryCollectionMethod.valueOf(methodType)
        else -> null
    }
    // deliveredAt must be an ISO-8601 instant. It is shown in the device's default time zone.
    val recordedTime = DELIVERY_COLLECTION_TIME.format(
        Instant.parse(deliveredAt).atZone(ZoneId.systemDefault()),
    )
    // Any status other than PENDING, LEDGER included, marks the card completed.
    val completed = status != "PENDING"
    val decisions = CollectionDifferenceInfo(
        boxes = deliveredBoxes.toLong(),
        empties = returnedEmptyBoxes.toLong(),
        emptyDifference = emptyBoxDifference,
        amountDifference = amountDifference.takeIf(String::isNotBlank)
            ?.let(::BigDecimal),
        automaticAmount = automaticPaymentAmount.takeIf(String::isNotBlank)
            ?.let(::BigDecimal),
        deliveryAmount = deliveryTotalAmount.takeIf(String::isNotBlank)
            ?.let(::BigDecimal),
        emptyHandling = emptyBoxHandling,
        amountHandling = amountHandling,
        emptyRemark = emptyBoxRemark,
        amountRemark = amountRemark,
        completionRemark = completionRemark,
    )
    return DeliveryCollectionCard(
        taskKey = taskKey,
        customerName = customerName,
        deliveredBoxes = deliveredBoxes,
        returnedEmptyBoxes = returnedEmptyBoxes,
        amount = BigDecimal(amount),
        deliveredAt = recordedTime,
        method = method,
        collectionKey = collectionKey,
        version = version,
        completed = completed,
        status = status,
        collectionScene = collectionScene,
        settledByName = settledByName,
        difference = decisions,
        revisionSupported = revisionSupported,
        canRevise = canRevise,
        revisionDisabledReason = revisionDisabledReason,
        combinedPayments = combinedPayments.map {
            // Each combined part needs a valid enum name and a numeric amount, or the whole
            // mapping throws.
            DeliveryCollectionPaymentPart(
                DeliveryCollectionMethod.valueOf(it.methodType),
                BigDecimal(it.amount),
                it.paymentMethodName,
            )
        },
        customerId = customerId,
        depositAmount = depositAmount.takeIf { it.isNotBlank() }?.let(::BigDecimal),
        paymentMethodName = paymentMethodName,
        detailFacts = completedDeliveryDetailFacts(listOf(this)),
        depositDeductionAmount = BigDecimal(depositDeductionAmount),
        isRepeatedCustomer = isRepeatedCustomer,
    )
}

/**
 * A completed record's amounts are already typed, so no parsing is needed here. The card is always
 * marked completed.
 */
internal fun CompletedDeliveryRecord.toCollectionCard(): DeliveryCollectionCard {
    // An empty task key falls back to the record id, so the card still has a key.
    val settledTaskKey = taskKey.ifEmpty { recordId }
    val method = when {
        collectionStatus == "LEDGER" -> DeliveryCollectionMethod.LEDGER
        // Whitespace-only method names give null here, since isNotBlank is used rather than the
        // isNotEmpty check in the payload mapping.
        collectionMethod.isNotBlank() -> DeliveryCollectionMethod.valueOf(collectionMethod)
        else -> null
    }
    return DeliveryCollectionCard(
        taskKey = settledTaskKey,
        customerName = customerName,
        deliveredBoxes = deliveredBoxes,
        returnedEmptyBoxes = returnedEmptyBoxes,
        amount = receivedAmount,
        deliveredAt = completedAt,
        method = method,
        completed = true,
        status = collectionStatus,
        collectionScene = collectionScene,
        difference = CollectionDifferenceInfo(
            boxes = deliveredBoxes.toLong(),
            empties = returnedEmptyBoxes.toLong(),
            emptyDifference = emptyBoxDifference,
            amountDifference = amountDifference,
            emptyHandling = emptyBoxHandling,
            amountHandling = amountHandling,
            emptyRemark = emptyBoxRemark,
            amountRemark = amountRemark,
            completionRemark = completionRemark,
        ),
        customerId = customerId,
        depositAmount = collectionDepositAmount ?: depositAmount,
        paymentMethodName = collectionMethodName,
        depositDeductionAmount = depositDeductionAmount,
        gpsOffset = gpsOffset,
        customerHasLocation = customerHasLocation,
        reviewRevision = reviewRevision,
        canReviewRevise = canReviewRevise,
        reviewTaskStatus = reviewTaskStatus,
    )
}
