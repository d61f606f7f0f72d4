/*
 * Builds a delivery card's collection label from status, method and amount, then picks a tone from
 * that label.
 */
package com.zendalia.deviceinfo.ui

fun DeliveryCollectionCard.completedCollectionStatus(
    pendingText: String = "待收款"
): CompletedCollectionStatus {
    // First match wins: status checks precede the zero-amount and method cases.
    val text = when {
        status == "PENDING" -> pendingText
        status == "LEDGER" || method == DeliveryCollectionMethod.LEDGER -> "已记账"
        status == "CLOSED" -> "已处理"
        amount.signum() == 0 -> "无需收款"
        method == DeliveryCollectionMethod.COMBINED -> method.label
        method != null -> "${if (paymentMethodName.isBlank()) method.label else paymentMethodName}收款"
        else -> "收款状态未记录"
    }
    // Any label but pending, ledger or unrecorded counts as received.
    val tone = when (text) {
        pendingText -> CompletedCollectionTone.PENDING
        "已记账" -> CompletedCollectionTone.LEDGER
        "收款状态未记录" -> CompletedCollectionTone.UNKNOWN
        else -> CompletedCollectionTone.RECEIVED
    }
    return CompletedCollectionStatus(text = text, tone = tone)
}
