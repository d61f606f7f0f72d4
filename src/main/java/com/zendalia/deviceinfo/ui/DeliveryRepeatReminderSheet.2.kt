/*
 * Builds the repeat-delivery reminder model. Each previous delivery that passes validation becomes
 * one display record, with a local completion time, collection amounts and merged remarks.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.validatedPreviousDeliveries
import com.zendalia.deviceinfo.data.network.DeliveryCompletionContextPayload

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal fun DeliveryCompletionContextPayload.repeatReminderModel(): DeliveryRepeatReminderModel {
    val records = validatedPreviousDeliveries(this).map { card ->
        val completedAt = Instant.parse(card.completedAt).atZone(ZoneId.systemDefault())
        // The time is shown in the device's zone. It shows only HH:mm when the local date equals
        // businessDate, and adds the month and day otherwise.
        val dateFormatter = if (completedAt.toLocalDate() == LocalDate.parse(businessDate)) {
            DateTimeFormatter.ofPattern("HH:mm")
        } else {
            DateTimeFormatter.ofPattern("MM-dd HH:mm")
        }
        val collection = card.toHomeCompletedRecord().toCollectionCard()
        // Remarks are trimmed, blanks are dropped and repeats removed, then joined with a
        // full-width semicolon, so [" a", "", "a"] yields "a".
        DeliveryRepeatRecord(
            completedAt = completedAt.format(dateFormatter),
            deliveredBoxes = card.deliveredBoxes,
            returnedEmptyBoxes = card.returnedEmptyBoxes,
            totalAmount = collection.amount,
            receivableAmount = collection.amountLabel.replace("本次应收", "应收金额"),
            collectionStatus = collection.completedCollectionStatus(),
            remark = listOf(card.completionRemark, card.emptyBoxRemark, card.amountRemark)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
                .joinToString("；"),
        )
    }
    // Throws IllegalArgumentException when no previous delivery passes validation.
    require(records.isNotEmpty())
    return DeliveryRepeatReminderModel(customerName = customerName, records = records)
}
