/*
 * Records the payment ledger for a receipt's pending prepayment. The input is checked first, then
 * the request is sent. Before anything is returned, the server's receipt, amounts, status and
 * version are all verified.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.PurchaseReceiptPaymentLedgerRequest
import java.math.BigDecimal

/** 待付主流水记录真源：统一强约束和精确金额校验。 */
internal suspend fun CustomerRepository.recordStorePendingPaymentLedgerFlow(
    payment: StorePurchaseEmptyBoxReleaseWorkItem,
    clientRequestId: String
): StorePurchaseReceiptPaymentLedgerResult {
        // Only unrecorded, receipt-reason payments with a prepayment above zero pass; zero or
        // negative amounts throw.
        require(payment.paymentReason == StorePendingPaymentReason.RECEIPT && !payment.paymentLedgerRecorded && payment.prepaymentAmount > BigDecimal.ZERO)
        // The payment id serves as the task key. The amount is sent without trailing zeros, so
        // 12.50 becomes "12.5".
        val payload = api.recordPurchaseReceiptPaymentLedger(
            taskKey = requireStoreTaskKey(payment.id),
            request = PurchaseReceiptPaymentLedgerRequest(
                clientRequestId = requireStoreTaskKey(clientRequestId),
                expectedVersion = payment.paymentVersion,
                expectedPaymentAmount = payment.prepaymentAmount.stripTrailingZeros().toPlainString(),
            )
        )
        // The response must name the same receipt and confirm that the ledger was recorded.
        require(payload.receiptKey == payment.id && payload.paymentLedgerRecorded)
        val ledgerAmount = payload.paymentAmount.toStrictDecimal("本次付款记账金额")
        val flowAmount = payload.paymentLedgerAmount.toStrictDecimal("本次付款流水金额")
        // compareTo ignores scale, so 12.5 and 12.50 count as equal where equals would not. Both
        // server amounts must match the requested prepayment.
        require(ledgerAmount.compareTo(payment.prepaymentAmount) == 0 && flowAmount.compareTo(ledgerAmount) == 0)
        // The version must rise above the one sent, so a reply that echoes the old version throws.
        require(payload.paymentStatus == "LEDGER" && payload.paymentVersion > payment.paymentVersion)
        // The result carries the amount parsed from the server, not the input amount.
        return StorePurchaseReceiptPaymentLedgerResult(
            ledgerAmount,
            payload.paymentStatus,
            payload.paymentVersion,
            payload.recordedAt
        )
}
