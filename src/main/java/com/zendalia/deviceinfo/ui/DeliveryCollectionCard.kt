/*
 * Holds the display state of one delivery's payment collection and derives the card's completion
 * flag and label texts from its fields. Every field after the delivery basics defaults to an
 * empty, zero, false or null value, so a card can be built from partial data.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.network.DeliveryReviewRevisionSummary
import java.math.BigDecimal

data class DeliveryCollectionCard(
    val taskKey: String,
    val customerName: String,
    val deliveredBoxes: Int,
    val returnedEmptyBoxes: Int,
    val amount: BigDecimal,
    val deliveredAt: String,
    val method: DeliveryCollectionMethod? = null,
    val collectionKey: String = "",
    val version: Long = 0L,
    val completed: Boolean = false,
    val busy: Boolean = false,
    val isStoreCollection: Boolean = false,
    val status: String = "",
    val collectionScene: String = "",
    val settledByName: String = "",
    val difference: CollectionDifferenceInfo = CollectionDifferenceInfo(),
    val revisionSupported: Boolean = false,
    val canRevise: Boolean = false,
    val revisionDisabledReason: String = "",
    val combinedPayments: List<DeliveryCollectionPaymentPart> = emptyList(),
    val customerId: String = "",
    val depositAmount: BigDecimal? = null,
    val paymentMethodName: String = "",
    val detailFacts: CompletedDeliveryDetailFacts = CompletedDeliveryDetailFacts(),
    val depositDeductionAmount: BigDecimal = BigDecimal.ZERO,
    val isRepeatedCustomer: Boolean = false,
    val gpsOffset: Boolean = false,
    val customerHasLocation: Boolean? = null,
    val reviewRevision: DeliveryReviewRevisionSummary? = null,
    val canReviewRevise: Boolean = false,
    val reviewTaskStatus: String = ""
) {
    /**
     * A card counts as completed once any collection method is set, even if completed is still
     * false.
     */
    val isCompleted: Boolean
        get() = completed || method != null

    val amountLabel: String
        get() {
            val prefix = if (isStoreCollection) "本次店铺应收" else "本次应收"
            // The method wins over status: a LEDGER method always passes "LEDGER", and otherwise
            // the raw status string is passed.
            val deposit = deliveryDepositDescription(
                depositAmount,
                depositDeductionAmount,
                if (method == DeliveryCollectionMethod.LEDGER) "LEDGER" else status
            )
            // Parentheses appear only for a non-empty deposit text, so a non-store card without
            // one reads just "本次应收".
            return prefix + if (deposit.isEmpty()) "" else "($deposit)"
        }

    val amountText: String
        get() = deliveryCardMoney(amount)

    val recipientLabel: String
        get() = when (collectionScene) {
            "STORE" -> "店铺收款"
            "DELIVERY" -> "送货人员"
            else -> "待确认"
        }
}
