/*
 * Lists the readable differences between the before and after states of a delivery review
 * revision. Scalar fields are compared as raw or canonical strings and are formatted only when
 * they differ. Payment allocations are compared as order-independent keys and rendered one line
 * per payment.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.network.DeliveryCombinedPayment
import com.zendalia.deviceinfo.data.network.DeliveryReviewRevisionPayload

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Formats an ISO-8601 instant as month-day and time in the device zone, and returns the input
 * unchanged if parsing fails.
 */
internal fun reviewRevisionTime(value: String): String =
    runCatching {
        DateTimeFormatter.ofPattern("MM-dd HH:mm")
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(value))
    }.getOrDefault(value)

internal fun DeliveryReviewRevisionPayload.differences(): List<DeliveryReviewDifference> {
    val result = mutableListOf<DeliveryReviewDifference>()
    // Equality is checked on the unformatted strings, so formatting cannot create or hide a
    // difference. The default formatter shows a placeholder for blank values.
    fun add(key: String, label: String, before: String, after: String, format: (String) -> String = { it.ifBlank { "未填写" } }) {
        if (before != after) result += DeliveryReviewDifference(key, label, format(before), format(after))
    }
    add("deliveredBoxes", "送货箱数", before.deliveredBoxes.toString(), after.deliveredBoxes.toString()) { "$it 箱" }
    add("returnedEmptyBoxes", "回收空箱", before.returnedEmptyBoxes.toString(), after.returnedEmptyBoxes.toString()) { "$it 个" }
    // Canonical amounts make "10" and "10.00" compare equal.
    add("paymentAmount", "应收金额", before.paymentAmount.canonicalAmount(), after.paymentAmount.canonicalAmount(), ::reviewMoney)
    add("emptyBoxHandling", "空箱差额处理", before.emptyBoxHandling.orEmpty(), after.emptyBoxHandling.orEmpty(), ::handling)
    add("emptyBoxRemark", "空箱差额备注", before.emptyBoxRemark, after.emptyBoxRemark)
    add("amountHandling", "金额差额处理", before.amountHandling.orEmpty(), after.amountHandling.orEmpty(), ::handling)
    add("amountRemark", "金额差额备注", before.amountRemark, after.amountRemark)
    add("completionRemark", "送货备注", before.completionRemark, after.completionRemark)
    // A null list differs from an empty one, and paymentMethodName is not in the key, so a change
    // to the name alone is not reported.
    if (beforePayments.paymentKeys() != afterPayments.paymentKeys()) {
        result += DeliveryReviewDifference("payments", "收款分配", beforePayments.paymentText(), afterPayments.paymentText())
    }
    return result
}

// Order-independent keys so that reordered but identical payment allocations compare equal.
private fun List<DeliveryCombinedPayment>?.paymentKeys(): List<List<String>>? =
    this?.map { listOf(it.methodType, it.paymentMethodKey, it.amount.canonicalAmount()) }?.sortedBy { it.joinToString("\u0000") }

private fun String.canonicalAmount(): String =
    toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: this

private fun reviewMoney(value: String): String =
    value.toBigDecimalOrNull()?.let {
        // Scales of two or less are padded to two decimals, so 12.5 becomes ¥12.50 while 3.125
        // stays as it is.
        val normalized = if (it.scale() <= 2) it.setScale(2) else it
        "¥${normalized.toPlainString()}"
    } ?: value.ifBlank { "未记录" }

private fun handling(value: String): String = when (value) {
    "RETURN_REFUND" -> "退货退款"
    "OTHER" -> "不记欠账"
    "IGNORE" -> "不记欠账"
    "BREAKAGE" -> "记入折损"
    "LEDGER" -> "记入欠账"
    "" -> "无"
    else -> value
}

/**
 * Null and empty lists get distinct texts. Entries are sorted by method type and key, and a blank
 * method name falls back to a label for the type.
 */
private fun List<DeliveryCombinedPayment>?.paymentText(): String =
    if (this == null) "未记录"
    else if (isEmpty()) "无收款分配"
    else sortedWith(compareBy<DeliveryCombinedPayment>({ it.methodType }, { it.paymentMethodKey })).joinToString("\n") {
        "${it.paymentMethodName.ifBlank { when (it.methodType) { "CASH" -> "现金"; "WECHAT" -> "微信"; "ALIPAY" -> "支付宝"; "LEDGER" -> "记账"; "OTHER" -> "其他"; else -> it.methodType } }} ${reviewMoney(it.amount)}"
    }
