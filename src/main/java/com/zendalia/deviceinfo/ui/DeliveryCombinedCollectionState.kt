/*
 * Holds the draft of a payment split across exactly two methods, with two method slots and two
 * amount texts, and produces a combined collection choice once the amounts are valid and add up to
 * the expected total. Callers change slots through select and update, then call choice to read the
 * result, which is null while the draft is incomplete or inconsistent.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.network.DeliveryCombinedPayment
import java.math.BigDecimal
import java.util.UUID

internal class DeliveryCombinedCollectionState(
    val expected: BigDecimal,
    private val allowedMethods: List<String> =
        listOf("CASH", "WECHAT", "ALIPAY", "OTHER"),
) {
    init {
        // At least two distinct methods are needed, because the two slots must always hold
        // different methods.
        require(
            allowedMethods.size >= 2 &&
                allowedMethods.distinct().size == allowedMethods.size
        )
        // Each method is either a built-in key or the canonical UUID of a custom method.
        allowedMethods.forEach { method ->
            require(
                method in setOf("CASH", "WECHAT", "ALIPAY", "OTHER") ||
                    runCatching {
                        UUID.fromString(method).toString() == method
                    }.getOrDefault(false)
            )
        }
    }

    /**
     * The two slots start with the first two allowed methods, which the checks above guarantee are
     * distinct.
     */
    private val methodList = allowedMethods.take(2).toMutableList()
    private val amountList = mutableListOf("", "")

    val methods: List<String> get() = methodList

    val amounts: List<String> get() = amountList

    fun select(
        index: Int,
        method: String,
    ) {
        // A slot cannot take the method already held by the other slot, so the pair stays
        // distinct.
        require(index in 0..1 && method in allowedMethods && method != methodList[1 - index])
        methodList[index] = method
    }

    fun update(
        index: Int,
        text: String,
    ) {
        amountList[index] = text
        // For example, if expected is 100 and the first text is "30", the second becomes "70.00";
        // if the first part exceeds the total, the second is clamped to "0.00".
        if (index == 0) {
            // The second part is filled with whatever remains of the expected total.
            parse(text)?.let { first ->
                amountList[1] =
                    expected.subtract(first).max(BigDecimal.ZERO).setScale(2).toPlainString()
            }
        }
    }

    fun choice(): DeliveryCollectionChoice? {
        val first = parse(amountList[0]) ?: return null
        val second = parse(amountList[1]) ?: return null
        // compareTo ignores scale, so 30 + 70.00 matches an expected total of 100.
        if (
            methodList.any { it !in allowedMethods } ||
            methodList[0] == methodList[1] ||
            first.add(second).compareTo(expected) != 0
        ) {
            return null
        }
        return DeliveryCollectionChoice(
            DeliveryCollectionMethod.COMBINED,
            listOf(paymentPart(methodList[0], first), paymentPart(methodList[1], second)),
        )
    }

    private fun paymentPart(
        key: String,
        amount: BigDecimal,
    ): DeliveryCombinedPayment {
        val known = key in setOf("CASH", "WECHAT", "ALIPAY", "OTHER")
        return DeliveryCombinedPayment(
            methodType = if (known) key else "OTHER",
            amount = amount.setScale(2).toPlainString(),
            paymentMethodKey = if (known) "" else key,
        )
    }

    private fun parse(text: String): BigDecimal? {
        // A blank amount counts as zero, so an empty field does not block the automatic remainder.
        if (text.isBlank()) return BigDecimal.ZERO
        if (!Regex("[0-9]{1,9}(?:\\.[0-9]{0,2})?").matches(text)) return null
        return text.toBigDecimalOrNull()
    }
}
