/*
 * Converts network delivery cards into the home screen's models for pending, payment, completed
 * and replenishment entries. Amounts arrive as strings and go through the BigDecimal constructor,
 * so a non-numeric value throws. Timestamps are read as Instants and kept two ways: as display
 * text in the device's zone and as epoch millis for sorting. Each mapper is a pure extension
 * function with no shared state, apart from the one formatter below.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.network.DeliveryCompletedCard
import com.zendalia.deviceinfo.data.network.DeliveryPaymentCard
import com.zendalia.deviceinfo.data.network.DeliveryPendingCard
import com.zendalia.deviceinfo.data.network.DeliveryReplenishmentCard
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId

/**
 * Shows month, day, hour and minute with no year. Both the completed and the replenishment mappers
 * format with it after moving the instant into the system default zone.
 */
private val DELIVERY_HOME_TIME =
    java.time.format.DateTimeFormatter.ofPattern("MM-dd HH:mm")

/**
 * Builds a pending customer that is always marked TODAY. The priority text must exactly match a
 * DeliveryCustomerPriority constant name, or valueOf throws IllegalArgumentException. Blank
 * delivery, customer and employee remarks become null, so the UI can test for absence.
 */
internal fun DeliveryPendingCard.toHomePendingCustomer() = PendingDeliveryCustomer(
    customerId = customerId,
    customerName = customerName,
    customerGroupId = groupId,
    customerGroupName = groupName,
    priority = DeliveryCustomerPriority.valueOf(priority),
    estimatedBoxes = estimatedBoxes,
    debtAmount = java.math.BigDecimal(amountBalance),
    emptyBoxes = emptyBoxes,
    hasPendingCollection = hasPendingCollection,
    navigationAvailable = hasLocation,
    deliveryRemark = remark.takeIf { it.isNotBlank() },
    customerRemark = customerRemark.takeIf { it.isNotBlank() },
    assignedEmployeeName = assignedEmployeeName.takeIf { it.isNotBlank() },
    groupShared = groupShared,
    deliveryDay = CustomerDeliveryDay.TODAY,
    scheduledDate = scheduledDate,
    taskKey = taskKey,
    taskVersion = version,
    overdueDays = overdueDays,
    canCancel = canCancel,
    canMoveUp = canMoveUp,
    canMoveDown = canMoveDown
)

/**
 * A null depositAmount stays null. The other amount strings are parsed strictly and throw
 * NumberFormatException if they are not numeric.
 */
internal fun DeliveryPaymentCard.toHomePaymentCustomer() = PendingPaymentCustomer(
    customerId = customerId,
    customerName = customerName,
    paymentMethod = paymentMethodName,
    paymentMethodType = paymentMethodType,
    amount = java.math.BigDecimal(paymentAmount),
    boxCount = deliveredBoxes,
    paymentMethodKey = paymentMethodKey,
    taskKey = taskKey,
    resultVersion = resultVersion,
    depositAmount = depositAmount?.let(::BigDecimal),
    emptyBoxDifference = emptyBoxDifference,
    amountDifference = java.math.BigDecimal(amountDifference),
    emptyBoxHandling = emptyBoxHandling,
    emptyBoxRemark = emptyBoxRemark,
    amountHandling = amountHandling,
    amountRemark = amountRemark
)

internal fun DeliveryCompletedCard.toHomeCompletedRecord(): CompletedDeliveryRecord {
    // Instant.parse needs an ISO-8601 instant ending in Z or an offset, and throws
    // DateTimeParseException otherwise. It is parsed once so the display text and the epoch millis
    // always describe the same moment.
    val completedAtInstant = java.time.Instant.parse(completedAt)
    // Scene, method type, status, method name and deposit fields come only from the first
    // collection. An empty list gives empty strings, a null original deposit and a zero deduction.
    // A blank original deposit is also treated as absent.
    return CompletedDeliveryRecord(
        recordId = id,
        customerName = customerName,
        deliveredBoxes = deliveredBoxes,
        returnedEmptyBoxes = returnedEmptyBoxes,
        receivedAmount = java.math.BigDecimal(paymentAmount),
        depositAmount = depositAmount?.let(::BigDecimal),
        paymentMethod = paymentMethodName,
        paymentStatus = paymentStatus,
        settlementOperatorName = settlementOperatorName,
        completedAt = DELIVERY_HOME_TIME.format(
            completedAtInstant.atZone(java.time.ZoneId.systemDefault())
        ),
        completedAtEpochMillis = completedAtInstant.toEpochMilli(),
        emptyBoxDifference = emptyBoxDifference,
        amountDifference = java.math.BigDecimal(amountDifference),
        emptyBoxHandling = emptyBoxHandling,
        emptyBoxRemark = emptyBoxRemark,
        amountHandling = amountHandling,
        amountRemark = amountRemark,
        taskKey = taskKey,
        collectionScene = collections.firstOrNull()?.collectionScene.orEmpty(),
        collectionMethod = collections.firstOrNull()?.methodType.orEmpty(),
        collectionStatus = collections.firstOrNull()?.status.orEmpty(),
        detailFacts = completedDeliveryDetailFacts(collections, originalUnitPrice),
        completionRemark = completionRemark,
        collectionMethodName = collections.firstOrNull()?.paymentMethodName.orEmpty(),
        customerId = customerId,
        collectionDepositAmount = collections.firstOrNull()
            ?.depositAmount
            ?.takeIf { it.isNotBlank() }
            ?.let(::BigDecimal),
        depositDeductionAmount = collections.firstOrNull()
            ?.depositDeductionAmount
            ?.let(::BigDecimal)
            ?: BigDecimal.ZERO,
        gpsOffset = gpsOffset,
        customerHasLocation = customerHasLocation,
        reviewRevision = reviewRevision,
        canReviewRevise = canReviewRevise,
        reviewTaskStatus = reviewTaskStatus
    )
}

/**
 * Classifies a replenishment by comparing each before and after value, then copies the values and
 * the formatted creation time.
 */
internal fun DeliveryReplenishmentCard.toHomeReplenishmentRecord(): CompletedReplenishmentRecord {
    val originalDeposit = java.math.BigDecimal(beforeChangeAmount)
    val updatedDeposit = java.math.BigDecimal(afterChangeAmount)
    // Each compareTo yields a sign, and unchanged values are dropped. BigDecimal.compareTo ignores
    // scale, so a deposit of 100 against 100.00 counts as unchanged.
    val comparisons = listOf(
        afterGoodsBoxes.compareTo(beforeGoodsBoxes),
        afterEmptyBoxes.compareTo(beforeEmptyBoxes),
        updatedDeposit.compareTo(originalDeposit)
    ).filter { it != 0 }
    // Only a change where every changed value moves the same way counts as an increase or decrease.
    val direction = when {
        // Nothing changed at all, so the record is a plain adjustment.
        comparisons.isEmpty() -> CompletedReplenishmentType.ADJUST
        // For example, goods going 10→12 with empty boxes 5→5 and the deposit unchanged leaves
        // [1], which gives INCREASE. Goods going up while the deposit goes down leaves [1, -1],
        // which falls through to ADJUST.
        comparisons.all { it > 0 } -> CompletedReplenishmentType.INCREASE
        comparisons.all { it < 0 } -> CompletedReplenishmentType.DECREASE
        else -> CompletedReplenishmentType.ADJUST
    }
    // The creation time serves as the record's completion time.
    val createdAtInstant = Instant.parse(createdAt)
    return CompletedReplenishmentRecord(
        recordId = id,
        type = direction,
        beforeBoxCount = beforeGoodsBoxes,
        afterBoxCount = afterGoodsBoxes,
        beforeEmptyBoxCount = beforeEmptyBoxes,
        afterEmptyBoxCount = afterEmptyBoxes,
        beforeCashAmount = originalDeposit,
        afterCashAmount = updatedDeposit,
        completedAt = DELIVERY_HOME_TIME.format(
            createdAtInstant.atZone(ZoneId.systemDefault())
        ),
        completedAtEpochMillis = createdAtInstant.toEpochMilli()
    )
}
