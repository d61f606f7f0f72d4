/*
 * Sends two payment changes for a purchase receipt on the IO dispatcher and checks each reply
 * before returning. Each call sends a fresh random UUID string with the caller's paymentVersion,
 * and throws IllegalArgumentException when the input or the reply does not match.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.PurchaseCashPrepaymentConfirmationRequest
import com.zendalia.deviceinfo.data.network.PurchaseReceiptPaymentMethodChangeRequest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CustomerRepository.confirmPurchaseReceiptCash(receiptKey: String, taskKey: String, paymentVersion: Long) {
    withContext(Dispatchers.IO) {
        // Rejects zero or negative versions before any network call is made.
        require(paymentVersion > 0) { "付款版本无效，请刷新后重试" }
        val payload = this@confirmPurchaseReceiptCash.api.confirmPurchaseReceiptCash(
            taskKey.requireStoreTaskKey(),
            receiptKey.requireStoreTaskKey(),
            PurchaseCashPrepaymentConfirmationRequest(UUID.randomUUID().toString(), paymentVersion)
        )
        // The reply must echo the same receipt and task keys that were sent.
        require(payload.record.receiptKey == receiptKey && payload.task.taskKey == taskKey)
        // Returns normally only when the receipt is now cash and settled.
        require(payload.record.paymentMethod == "CASH" && payload.record.paymentStatus == "SETTLED")
    }
}

suspend fun CustomerRepository.changePurchaseReceiptPendingPaymentMethod(receiptKey: String, paymentVersion: Long, newMethod: String) {
    withContext(Dispatchers.IO) {
        require(paymentVersion > 0) { "付款版本无效，请刷新后重试" }
        require(newMethod in setOf("CASH", "WECHAT", "ALIPAY", "OTHER")) { "付款方式无效" }
        val payload = this@changePurchaseReceiptPendingPaymentMethod.api.changePurchaseReceiptPaymentMethod(
            receiptKey.requireStoreTaskKey(),
            PurchaseReceiptPaymentMethodChangeRequest(UUID.randomUUID().toString(), paymentVersion, newMethod)
        )
        // The version must grow: if 3 is sent, a reply of 4 passes and a reply of 3 throws.
        require(payload.receiptKey == receiptKey && payload.paymentMethod == newMethod && payload.paymentVersion > paymentVersion)
    }
}
