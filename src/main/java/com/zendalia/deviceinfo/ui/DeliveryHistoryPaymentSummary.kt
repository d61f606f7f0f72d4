/*
 * Adds up delivery collection entries by status and picks one overall payment state from those
 * totals. The companion factory builds one entry per collection payload in a delivery result. The
 * constructor then works out the received, pending and ledger sums and the deducted total. Last,
 * it derives the state from those values.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.CustomerDeliveryResultData
import java.math.BigDecimal

class DeliveryHistoryPaymentSummary(val entries: List<DeliveryHistoryPaymentEntry>) {
    val received: BigDecimal = amountFor("SETTLED")
    val pending: BigDecimal = amountFor("PENDING")
    val ledger: BigDecimal = amountFor("LEDGER")
    /**
     * Deductions are summed across entries of every status, not only settled ones.
     */
    val deducted: BigDecimal = entries.fold(BigDecimal.ZERO) { sum, entry -> sum + entry.deducted }
    /**
     * Property initializers run top to bottom, so the sums above must be declared before this
     * line. Pending takes priority: pending 50 with received 30 gives PARTIAL_UNPAID.
     */
    val state: DeliveryHistoryPaymentState = when {
        pending > BigDecimal.ZERO && (received > BigDecimal.ZERO || ledger > BigDecimal.ZERO) -> DeliveryHistoryPaymentState.PARTIAL_UNPAID
        pending > BigDecimal.ZERO -> DeliveryHistoryPaymentState.PENDING
        received > BigDecimal.ZERO && ledger > BigDecimal.ZERO -> DeliveryHistoryPaymentState.PARTIAL_LEDGER
        received > BigDecimal.ZERO && deducted > BigDecimal.ZERO -> DeliveryHistoryPaymentState.PARTIAL_RECEIVED
        received > BigDecimal.ZERO -> DeliveryHistoryPaymentState.SETTLED
        ledger > BigDecimal.ZERO -> DeliveryHistoryPaymentState.LEDGER
        deducted > BigDecimal.ZERO -> DeliveryHistoryPaymentState.DEDUCTED
        else -> DeliveryHistoryPaymentState.NONE
    }

    /**
     * Status strings must match exactly, so an entry with any other status counts toward none of
     * the sums.
     */
    private fun amountFor(status: String): BigDecimal {
        return entries.filter { it.status == status }
            .fold(BigDecimal.ZERO) { sum, entry -> sum + entry.amount }
    }

    companion object {
        fun from(result: CustomerDeliveryResultData): DeliveryHistoryPaymentSummary {
            // No collections gives an empty list, so every total is zero and the state is NONE.
            val entries = if (result.collections.isNotEmpty()) result.collections.map { payload ->
                val amount = BigDecimal(payload.amount)
                DeliveryHistoryPaymentEntry(
                    responsibility = payload.collectionScene,
                    status = payload.status,
                    amount = amount,
                    deducted = (BigDecimal(payload.originalAmount) - amount).max(BigDecimal.ZERO),
                    methodName = if (payload.status == "SETTLED") payload.paymentMethodName.ifBlank {
                        methodName(payload.methodType)
                    } else "",
                    parts = payload.combinedPayments.map { part ->
                        part.paymentMethodName.ifBlank { methodName(part.methodType) } to BigDecimal(part.amount)
                    }
                )
            } else emptyList()
            return DeliveryHistoryPaymentSummary(entries)
        }

        private fun methodName(code: String): String {
            // The code is matched against enum constant names; an unknown code yields an empty
            // string.
            return DeliveryCollectionMethod.entries.firstOrNull { it.name == code }?.label ?: ""
        }
    }
}
