/*
 * Sends a deposit refund for one customer and accepts the server's reply only after checking it
 * against the expected store, customer, amount and versions. The request id is kept in
 * pendingDepositRefundRequestIds under a key built from customer id, expected balance version and
 * normalized amount. It is dropped after a verified reply or an ApiException. It is kept on any
 * other failure, including a failed check, so a retry sends the same id.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.CustomerDepositRefundPayload
import com.zendalia.deviceinfo.data.network.CustomerDepositRefundRequest
import java.math.BigDecimal
import java.util.UUID

internal suspend fun CustomerRepository.refundDepositChecked(
    expectedBalanceVersion: Long,
    refundAmount: BigDecimal,
    customerId: String
): CustomerDepositRefundPayload {
    require(expectedBalanceVersion >= 0)
    require(refundAmount.signum() > 0)
    val normalizedCustomerId = customerId.requirePortableId()
    // stripTrailingZeros makes 10.50 and 10.5 give the same key and wire string, and toPlainString
    // writes 1E+1 as "10" rather than in exponent form.
    val amount = refundAmount.stripTrailingZeros().toPlainString()
    val fingerprint = "$normalizedCustomerId:$expectedBalanceVersion:$amount"
    // Reuse the same request id for retries of an identical refund so the server can deduplicate it
    val requestId = pendingDepositRefundRequestIds.computeIfAbsent(fingerprint) {
        UUID.randomUUID().toString()
    }
    try {
        val payload = api.refundCustomerDeposit(
            customerId = normalizedCustomerId,
            request = CustomerDepositRefundRequest(
                clientRequestId = requestId,
                expectedBalanceVersion = expectedBalanceVersion,
                refundAmount = amount
            )
        )
        require(payload.storeId == expectedStoreId && payload.customerId == normalizedCustomerId)
        require(payload.id.toLongOrNull()?.let { it > 0L } == true)
        require(payload.taskKey.requireStoreTaskKey() == payload.taskKey)
        // compareTo ignores scale, so a returned 30.0 matches a requested 30.
        require(payload.refundAmount.toStrictDecimal("退还押金").compareTo(refundAmount) == 0)
        // The balance must drop by exactly the refund, e.g. 100 before minus 30 must equal 70
        // after.
        require(
            payload.depositBalanceBefore.toStrictDecimal("退还前押金")
                .subtract(refundAmount)
                .compareTo(payload.depositBalanceAfter.toStrictDecimal("退还后押金")) == 0
        )
        require(
            payload.taskCashBefore.toStrictDecimal("退还前任务现金")
                .subtract(refundAmount)
                .compareTo(payload.taskCashAfter.toStrictDecimal("退还后任务现金")) == 0
        )
        require(payload.balanceVersionBefore == expectedBalanceVersion)
        // The balance version must advance by exactly one, e.g. 5 becomes 6.
        require(payload.balanceVersionAfter == expectedBalanceVersion + 1L)
        require(payload.taskVersionAfter >= 2L)
        // The two-argument remove deletes the entry only if it still maps to this request id.
        pendingDepositRefundRequestIds.remove(fingerprint, requestId)
        return payload
    } catch (error: Exception) {
        if (error is ApiException) {
            pendingDepositRefundRequestIds.remove(fingerprint, requestId)
        }
        throw error
    }
}
