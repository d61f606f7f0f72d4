/*
 * Keeps locally built collection cards keyed by task key. add builds a card from a completion
 * draft, and complete settles a pending card with a chosen method. The getters split the cards
 * into pending and completed lists, newest first. Nothing is persisted, and clear drops every
 * card.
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
