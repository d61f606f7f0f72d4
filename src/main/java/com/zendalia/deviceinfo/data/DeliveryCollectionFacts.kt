/*
 * Checks the collection payloads for one task against status-dependent rules, then derives status
 * totals, pending items and a display line from them. validatedCollectionFacts stops at the first
 * broken rule through require and otherwise returns the same list. It hands split-payment checks
 * to validateCombinedPaymentFacts. The other helpers parse amount strings with BigDecimal, so they
 * rely on that validation having passed.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.DeliveryCollectionPayload
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.util.UUID

// At most one collection fact per task; each must belong to the task and be internally consistent.
fun List<DeliveryCollectionPayload>.validatedCollectionFacts(taskKey: String): List<DeliveryCollectionPayload> {
    // An empty list passes, and two or more facts fail at once.
    require(size <= 1)
    forEach { payload ->
        require(payload.taskKey == taskKey && payload.version > 0 && payload.collectionKey.matches(Regex("[0-9a-fA-F-]{36}")))
        // A non-numeric amount string throws NumberFormatException, which is itself an
        // IllegalArgumentException.
        require(BigDecimal(payload.originalAmount) >= BigDecimal.ZERO && BigDecimal(payload.amount) >= BigDecimal.ZERO)
        require(payload.status in setOf("PENDING", "SETTLED", "LEDGER", "CLOSED"))
        // Pending facts carry an empty scene, and every other status needs DELIVERY or STORE.
        require(
            if (payload.status == "PENDING") payload.collectionScene == ""
            else payload.collectionScene in setOf("DELIVERY", "STORE")
        )
        // Only settled facts name a method type, and all other statuses must leave it empty.
        require(
            if (payload.status == "SETTLED") payload.methodType in setOf("CASH", "WECHAT", "ALIPAY", "OTHER", "COMBINED")
            else payload.methodType == ""
        )
        // settledAt is null exactly when the status is PENDING, so SETTLED with a null settledAt
        // fails.
        require((payload.status == "PENDING") == (payload.settledAt == null))
        // Both parsed values are discarded. Only the ISO-8601 format is checked, and a bad string
        // throws DateTimeParseException.
        Instant.parse(payload.deliveredAt); payload.settledAt?.let(Instant::parse)
        // A method key is allowed only on a settled OTHER payment, where it must parse as a UUID
        // and come with a name.
        require(
            payload.paymentMethodKey.isBlank() || (
                payload.status == "SETTLED" &&
                payload.methodType == "OTHER" &&
                runCatching { UUID.fromString(payload.paymentMethodKey) }.isSuccess &&
                payload.paymentMethodName.isNotBlank()
            )
        )
        payload.validateCombinedPaymentFacts()
    }
    return this
}

// A combined payment must be settled, split into exactly two distinct methods whose amounts add up to the total.
fun DeliveryCollectionPayload.validateCombinedPaymentFacts() {
    // Non-combined payments must carry no split entries.
    if (methodType != "COMBINED") {
        require(combinedPayments.isEmpty())
        return
    }
    require(status == "SETTLED" && combinedPayments.size == 2)
    // Entries are compared by type plus lowercased key, so two CASH entries, or one OTHER key
    // repeated in different case, are rejected.
    require(combinedPayments.map { "${it.methodType}:${it.paymentMethodKey.lowercase()}" }.distinct().size == 2)
    var total = BigDecimal.valueOf(0)
    // Each split must have at most two decimals, so 12.345 fails.
    combinedPayments.forEach { combinedPayment ->
        require(
            combinedPayment.methodType in setOf("CASH", "WECHAT", "ALIPAY", "OTHER") &&
            BigDecimal(combinedPayment.amount) >= BigDecimal.ZERO &&
            BigDecimal(combinedPayment.amount).scale() <= 2 &&
            (
                combinedPayment.paymentMethodKey.isBlank() || (
                    combinedPayment.methodType == "OTHER" &&
                    runCatching { UUID.fromString(combinedPayment.paymentMethodKey) }.isSuccess &&
                    combinedPayment.paymentMethodName.isNotBlank()
                )
            )
        )
        total += BigDecimal(combinedPayment.amount)
    }
    // compareTo ignores scale, so splits of 10.5 and 9.50 match a total of 20.00.
    require(total.compareTo(BigDecimal(amount)) == 0)
}

/**
 * Sums the amounts of facts with the given status and gives zero when none match.
 */
fun List<DeliveryCollectionPayload>.collectionAmount(status: String): BigDecimal = this
    .filter { it.status == status }
    .fold(BigDecimal.ZERO) { sum, payload -> sum + BigDecimal(payload.amount) }

fun List<DeliveryCollectionPayload>.employeePending(): List<DeliveryCollectionPayload> =
    filter { it.status == "PENDING" }

/**
 * Labels are joined with a middle dot. setScale(2) without a rounding mode would throw
 * ArithmeticException for an amount like 1.005.
 */
fun List<DeliveryCollectionPayload>.collectionDescription(): String = joinToString(" · ") { collection ->
    val scene = when (collection.collectionScene) {
        "DELIVERY" -> "送货人员"
        "STORE" -> "店铺"
        else -> ""
    }
    // An OTHER method shows its own name, or a default label when that name is blank. Any
    // unrecognised status reads as pending.
    val result = when (collection.status) {
        "SETTLED" -> when (collection.methodType) {
            "COMBINED" -> "组合收款已收"
            "CASH" -> "现金已收"
            "WECHAT" -> "微信已收"
            "ALIPAY" -> "支付宝已收"
            else -> "${collection.paymentMethodName.ifBlank { "其他" }}已收"
        }
        "LEDGER" -> "已记账"
        "CLOSED" -> "已抵扣"
        else -> "待收款"
    }
    "$scene$result ¥${BigDecimal(collection.amount).setScale(2, RoundingMode.HALF_UP).toPlainString()}"
}.ifEmpty { "无需收款" }
