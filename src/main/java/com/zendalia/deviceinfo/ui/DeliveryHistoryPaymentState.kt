/*
 * Lists the payment states that a delivery history summary can resolve to.
 */
package com.zendalia.deviceinfo.ui

enum class DeliveryHistoryPaymentState {
    PENDING, PARTIAL_UNPAID, PARTIAL_LEDGER, SETTLED, LEDGER, PARTIAL_RECEIVED, DEDUCTED, NONE
}
