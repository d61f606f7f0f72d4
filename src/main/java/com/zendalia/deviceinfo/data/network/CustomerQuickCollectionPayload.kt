/*
 * Holds one customer quick-collection record for serialization and rejects any inconsistent
 * combination of fields at construction, so a built instance always passes every check below.
 * Money travels as strings and is parsed through money for the arithmetic checks.
 */
package com.zendalia.deviceinfo.data.network

import java.math.BigDecimal
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class CustomerQuickCollectionPayload(
    val id: String,
    val clientRequestId: String,
    val storeId: String,
    val customerId: String,
    val createdByUserId: String,
    val operatorName: String,
    val amountBefore: String,
    val receivedAmount: String,
    val remainingAmount: String,
    val balanceAfter: String,
    val balanceVersionBefore: Long,
    val balanceVersionAfter: Long,
    val paymentMethod: String,
    val differenceHandling: String,
    val remark: String,
    val collectedAt: String
) {
    init {
        require(id.toLongOrNull()?.let { it > 0L } == true)
        // The results are discarded; these calls only throw on a malformed UUID or ISO-8601
        // instant.
        UUID.fromString(clientRequestId)
        Instant.parse(collectedAt)
        require(storeId.isNotBlank() && customerId.isNotBlank() && createdByUserId.isNotBlank() && operatorName.isNotBlank())
        val before = money(amountBefore)
        val received = money(receivedAmount)
        val remaining = money(remainingAmount)
        require(before.signum() > 0 && received.signum() >= 0 && received <= MAX_AMOUNT)
        // compareTo ignores scale, so before 100.00 and received 80 accept a remaining of 20, 20.0
        // or 20.00.
        require(before.subtract(received).compareTo(remaining) == 0)
        // Besides the fixed methods, a canonical UUID is accepted as a payment method.
        require(paymentMethod in setOf("CASH", "WECHAT", "ALIPAY", "OTHER", "COMBINED") || runCatching { UUID.fromString(paymentMethod).toString() == paymentMethod }.getOrDefault(false))
        require(balanceVersionBefore >= 0L && balanceVersionAfter == balanceVersionBefore + 1L)
        require(remark.length <= 300 && '\n' !in remark && '\r' !in remark)
        // An unknown handling value throws IllegalStateException rather than
        // IllegalArgumentException.
        when (differenceHandling) {
            "BREAKAGE" -> require(remaining.signum() > 0)
            "LEDGER" -> require(remaining.signum() != 0 && received.signum() > 0 && remark.isEmpty())
            "NONE" -> require(remaining.signum() == 0 && remark.isEmpty())
            "OTHER" -> require(remaining.signum() != 0)
            else -> error("收款处理方式无效")
        }
        // Only LEDGER carries the difference forward: an overpayment with before 10 and received
        // 15 gives remaining -5, so balanceAfter must be -5; every other mode must end at zero.
        require(money(balanceAfter).compareTo(if (differenceHandling == "LEDGER") remaining else BigDecimal.ZERO) == 0)
    }

    companion object {
        private val MAX_AMOUNT = BigDecimal("999999999.99")

        fun money(value: String): BigDecimal {
            // Allows an optional minus sign and at most two decimals, so 1.5 passes while 1., .5
            // and +1 fail.
            require(Regex("-?[0-9]+(\\.[0-9]{1,2})?").matches(value))
            return BigDecimal(value).also { require(it.abs() <= BigDecimal("9999999999999999.99")) }
        }
    }
}
