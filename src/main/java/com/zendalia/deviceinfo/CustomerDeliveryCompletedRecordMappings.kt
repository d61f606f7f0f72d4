/*
 * Converts stored delivery data into the completed-record shapes shown in a history: finished
 * deliveries, replenishment adjustments and temporary balance entries. Each function is a
 * standalone mapping with no shared state. All three format their instant with
 * DELIVERY_WORKLIST_COMPLETED_TIME_FORMAT in the system default time zone and also store epoch
 * milliseconds of that same instant.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.CustomerDeliveryWorkItemData
import com.zendalia.deviceinfo.data.DeliveryReplenishmentAdjustmentData
import com.zendalia.deviceinfo.data.DeliveryTemporaryBalanceData
import com.zendalia.deviceinfo.ui.CompletedBalanceType
import com.zendalia.deviceinfo.ui.CompletedDeliveryRecord
import com.zendalia.deviceinfo.ui.CompletedReplenishmentRecord
import com.zendalia.deviceinfo.ui.CompletedReplenishmentType
import com.zendalia.deviceinfo.ui.CompletedTemporaryBalanceRecord
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Month, day, hour and minute with no year, as on the delivery home cards.
private val DELIVERY_WORKLIST_COMPLETED_TIME_FORMAT = DateTimeFormatter.ofPattern("MM-dd HH:mm")

fun CustomerDeliveryWorkItemData.toCompletedDeliveryRecord(): CompletedDeliveryRecord {
    val item = this
    // requireNotNull throws IllegalArgumentException when the item has no result, so only items
    // that already carry a delivery result may be passed in.
    val deliveryResult = requireNotNull(item.result)
    // The settlement time wins over the delivery time. A result delivered at 09:00 and settled at
    // 17:00 is recorded at 17:00, one never settled falls back to 09:00, and if both are null this
    // throws.
    val settledAt = requireNotNull(deliveryResult.settledAt ?: deliveryResult.deliveredAt)
    return CompletedDeliveryRecord(
        recordId = deliveryResult.resultKey,
        customerName = item.task.customerName,
        deliveredBoxes = deliveryResult.deliveredBoxes,
        returnedEmptyBoxes = deliveryResult.returnedEmptyBoxes,
        receivedAmount = deliveryResult.paymentAmount,
        depositAmount = deliveryResult.depositAmount,
        paymentMethod = deliveryResult.paymentMethodName,
        paymentStatus = deliveryResult.paymentStatus,
        settlementOperatorName = deliveryResult.settlementOperatorName,
        completedAt = DELIVERY_WORKLIST_COMPLETED_TIME_FORMAT.format(settledAt.atZone(ZoneId.systemDefault())),
        completedAtEpochMillis = settledAt.toEpochMilli(),
        emptyBoxDifference = deliveryResult.emptyBoxDifference,
        amountDifference = deliveryResult.amountDifference,
        emptyBoxHandling = deliveryResult.emptyBoxHandling,
        emptyBoxRemark = deliveryResult.emptyBoxRemark,
        amountHandling = deliveryResult.amountHandling,
        amountRemark = deliveryResult.amountRemark,
        completionRemark = deliveryResult.completionRemark,
        customerHasLocation = item.customerHasLocation
    )
}

/**
 * The adjustment's creation instant serves as its completion time.
 */
internal fun toCompletedReplenishmentRecord(record: DeliveryReplenishmentAdjustmentData): CompletedReplenishmentRecord {
    // Both amounts become BigDecimal values whose compareTo ignores scale, so 5.0 and 5.00 count
    // as unchanged.
    val beforeChange = record.before.carriedChangeAmount.toBigDecimal()
    val afterChange = record.after.carriedChangeAmount.toBigDecimal()
    // All changed quantities rising means an increase, all falling a decrease, anything else an adjustment.
    val type = listOf(
        record.after.carriedGoodsBoxes.compareTo(record.before.carriedGoodsBoxes),
        record.after.carriedEmptyBoxes.compareTo(record.before.carriedEmptyBoxes),
        afterChange.compareTo(beforeChange)
    ).let { directions ->
        val nonZero = directions.filter { it != 0 }
        when {
            // Example: goods 10 to 12 with empty boxes and change unchanged gives directions [1,
            // 0, 0], so nonZero is [1] and the result is INCREASE. Goods up and empty boxes down
            // gives ADJUST. The isNotEmpty guard matters because all() is true on an empty list,
            // so a record with no change at all falls through to ADJUST.
            nonZero.isNotEmpty() && nonZero.all { it > 0 } -> CompletedReplenishmentType.INCREASE
            nonZero.isNotEmpty() && nonZero.all { it < 0 } -> CompletedReplenishmentType.DECREASE
            else -> CompletedReplenishmentType.ADJUST
        }
    }
    return CompletedReplenishmentRecord(
        recordId = record.id,
        type = type,
        beforeBoxCount = record.before.carriedGoodsBoxes,
        afterBoxCount = record.after.carriedGoodsBoxes,
        beforeEmptyBoxCount = record.before.carriedEmptyBoxes,
        afterEmptyBoxCount = record.after.carriedEmptyBoxes,
        beforeCashAmount = beforeChange,
        afterCashAmount = afterChange,
        completedAt = DELIVERY_WORKLIST_COMPLETED_TIME_FORMAT.format(record.createdAt.atZone(ZoneId.systemDefault())),
        completedAtEpochMillis = record.createdAt.toEpochMilli()
    )
}

internal fun toCompletedTemporaryBalanceRecord(record: DeliveryTemporaryBalanceData): CompletedTemporaryBalanceRecord {
    // Only the exact string "INCOME" maps to INCOME; any other value, including other casings or
    // unknown types, becomes EXPENSE.
    return CompletedTemporaryBalanceRecord(
        recordId = record.id,
        type = if (record.type == "INCOME") CompletedBalanceType.INCOME else CompletedBalanceType.EXPENSE,
        purpose = record.purpose,
        amount = record.amount,
        remark = record.remark,
        completedAt = DELIVERY_WORKLIST_COMPLETED_TIME_FORMAT.format(record.createdAt.atZone(ZoneId.systemDefault())),
        completedAtEpochMillis = record.createdAt.toEpochMilli()
    )
}
