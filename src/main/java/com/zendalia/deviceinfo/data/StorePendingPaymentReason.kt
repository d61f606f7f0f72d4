/*
 * Names the two kinds of pending store payment: prepayment and receipt.
 */
package com.zendalia.deviceinfo.data

enum class StorePendingPaymentReason {
    PREPAYMENT,
    RECEIPT,
}
