/*
 * Keeps locally built collection cards keyed by task key. add builds a card from a completion
 * draft, and complete settles a pending card with a chosen method. The getters split the cards
 * into pending and completed lists, newest first. Nothing is persisted, and clear drops every
 * card.
 *
 * Formats money amounts as strings for delivery cards and builds a deposit note that joins an
 * optional deposit part and an optional deduction part.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

internal class DeliveryCollectionPreviewState {
    /**
     * Insertion order is kept, which the getters reverse so that the newest card comes first.
     */
    private val records = linkedMapOf<String, DeliveryCollectionCard>()

    fun getPending(): List<DeliveryCollectionCard> =
        records.values.filterNot {
            it.isCompleted
        }.reversed()

    fun getCompleted(): List<DeliveryCollectionCard> =
        records.values.filter {
            it.isCompleted
        }.reversed()

    fun getDeliveredKeys(): Set<String> =
        records.keys.toSet()

    fun add(
        taskKey: String,
        name: String,
        draft: CustomerDeliveryCompletionDraft,
        time: String,
    ): Boolean {
        // Blank or duplicate keys are rejected, so each task can be added only once.
        if (taskKey.isBlank() || taskKey in records) return false
        records[taskKey] = DeliveryCollectionCard(
            taskKey = taskKey,
            customerName = name,
            deliveredBoxes = draft.deliveredBoxes,
            returnedEmptyBoxes = draft.returnedEmptyBoxes,
            amount = draft.paymentAmount,
            deliveredAt = time,
            completed = draft.paymentAmount.signum() == 0,
            difference = CollectionDifferenceInfo(
                boxes = draft.deliveredBoxes.toLong(),
                empties = draft.returnedEmptyBoxes.toLong(),
                emptyDifference = (
                    draft.deliveredBoxes - draft.returnedEmptyBoxes
                ).toLong(),
                amountDifference = draft.expectedUnitPrice
                    .multiply(BigDecimal(draft.deliveredBoxes))
                    .subtract(draft.paymentAmount),
                automaticAmount = draft.expectedUnitPrice
                    .multiply(BigDecimal(draft.deliveredBoxes)),
                deliveryAmount = draft.paymentAmount,
                emptyHandling = draft.emptyBoxHandling,
                amountHandling = draft.amountHandling,
                emptyRemark = draft.emptyBoxRemark,
                amountRemark = draft.amountRemark,
                completionRemark = draft.completionRemark,
            ),
        )
        return true
    }

    fun complete(key: String, method: DeliveryCollectionMethod): Boolean {
        val current = records[key] ?: return false
        // Only pending cards can be completed, so a repeated call returns false.
        if (current.isCompleted) return false
        // Removed first so the updated entry moves to the end of the insertion order.
        records.remove(key)
        records[key] = current.copy(
            method = method,
            status = if (
                method == DeliveryCollectionMethod.LEDGER
            ) "LEDGER" else "SETTLED",
            collectionScene = "DELIVERY",
        )
        return true
    }

    fun clear() {
        records.clear()
    }
}

fun deliveryCardMoney(value: BigDecimal): String {
    val plainString = value.setScale(2).toPlainString()
    // Only a whole ".00" is dropped: 12 gives "12", but 12.5 keeps "12.50".
    return "\u00A5${plainString.removeSuffix(".00")}"
}

fun deliveryDepositDescription(
    deposit: BigDecimal?,
    deduction: BigDecimal = BigDecimal.ZERO,
    status: String = "PENDING",
): String {
    val parts = mutableListOf<String>()
    // The deposit part is skipped for LEDGER status or when the deposit is null, zero or negative.
    if (status != "LEDGER" && deposit != null && deposit.signum() > 0) {
        parts.add("\u542B\u62BC\u91D1${deliveryCardMoney(deposit)}")
    }
    if (deduction.signum() > 0) {
        parts.add("\u6263\u62BC\u91D1${deliveryCardMoney(deduction)}")
    }
    // Returns an empty string when neither part applies.
    return parts.joinToString("\uFF0C")
}
