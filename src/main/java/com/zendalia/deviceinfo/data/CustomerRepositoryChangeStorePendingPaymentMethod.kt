/*
 * Changes the method of a pending store payment. Prepayments go to the prepayment endpoint with
 * the task version, and receipts go to changePurchaseReceiptPendingPaymentMethod with the payment
 * version.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.PurchasePrepaymentMethodChangeRequest

internal suspend fun CustomerRepository.runChangeStorePendingPaymentMethod(
    newMethod: String,
    payment: StorePurchaseEmptyBoxReleaseWorkItem,
) {
    // Only these three methods pass. Any other value, cash included, throws before a request is
    // made.
    require(newMethod in setOf("WECHAT", "ALIPAY", "OTHER")) { "店铺支付方式不允许使用现金" }
    when (payment.paymentReason) {
        StorePendingPaymentReason.PREPAYMENT -> {
            val taskKey = requireStoreTaskKey(payment.taskKey)
            val id = requirePortableId(payment.id)
            val result = api.changePurchasePrepaymentMethod(
                taskKey = taskKey,
                recordId = id,
                request = PurchasePrepaymentMethodChangeRequest(
                    expectedVersion = payment.taskVersion,
                    prepaymentMethod = newMethod,
                ),
            )
            // The returned record must have the same id and task, show the new method and carry a
            // higher task version than the one sent.
            require(result.record.id == payment.id && result.record.taskKey == payment.taskKey)
            require(result.record.prepaymentMethod == newMethod)
            require(result.record.taskVersion > payment.taskVersion)
        }
        StorePendingPaymentReason.RECEIPT -> {
            changePurchaseReceiptPendingPaymentMethod(
                receiptKey = payment.id,
                paymentVersion = payment.paymentVersion,
                newMethod = newMethod,
            )
        }
    }
}
