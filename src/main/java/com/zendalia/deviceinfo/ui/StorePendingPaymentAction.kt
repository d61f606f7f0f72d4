/*
 * Lists the actions available on a store's pending payment.
 */
package com.zendalia.deviceinfo.ui

enum class StorePendingPaymentAction { CHANGE_PAYMENT_METHOD, CANCEL_PREPAYMENT, MODIFY_AMOUNT, RECORD_LEDGER, RETURN_MODIFY, VIEW_INFORMATION, VIEW_AMOUNT_REMARK, CONFIRM }
