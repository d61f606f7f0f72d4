/*
 * Holds the three raw text inputs of a recovery count and compares them against a baseline
 * RecoveryRemaining. values() parses all three or yields null, and difference() builds on it to
 * list each nonzero gap, or a matching message when nothing differs.
 */
package com.zendalia.deviceinfo

import java.math.BigDecimal
import kotlin.math.abs

data class RecoveryDraft(
    val goods: String = "",
    val empty: String = "",
    val money: String = "",
) {
    fun values(): RecoveryRemaining? {
        val goodsValue = parseRecoveryBoxes(goods) ?: return null
        val emptyValue = parseRecoveryBoxes(empty) ?: return null
        val moneyValue: BigDecimal = parseRecoveryMoney(money) ?: return null
        return RecoveryRemaining(goodsValue, emptyValue, moneyValue)
    }

    fun difference(baseline: RecoveryRemaining): String {
        // If any field fails to parse, this returns the input-format hint instead of a partial
        // comparison.
        val current = values() ?: return "数量请输入非负整数，金额最多保留两位小数"
        val parts = mutableListOf<String>()
        fun countDiff(label: String, value: Int, unit: String) {
            if (value != 0) parts += "$label${if (value < 0) "少" else "多"} ${abs(value)} $unit"
        }
        // Gaps are current minus baseline, so 8 goods against a baseline of 10 gives -2, which is
        // rendered with the 少 prefix and an absolute value of 2.
        countDiff("货物", current.goods - baseline.goods, "箱")
        countDiff("空箱", current.empty - baseline.empty, "个")
        val moneyDiff = current.money.subtract(baseline.money)
        if (moneyDiff.signum() != 0) {
            val prefix = if (moneyDiff.signum() < 0) "少" else "多"
            parts += "金额$prefix ${moneyDiff.abs().setScale(2).toPlainString()} 元"
        }
        return parts.joinToString(" · ").ifEmpty { "与送货页面剩余一致" }
    }
}

/**
 * A count is whole digits only, at most seven of them, so "12" gives 12 while "", "-1", "1.5" and
 * " 3" give null.
 */
internal fun parseRecoveryBoxes(value: String): Int? =
    value.takeIf { it.matches(Regex("^\\d{1,7}$")) }?.toIntOrNull()

/**
 * Money is a non-negative amount below one billion with at most two decimal places once trailing
 * zeros are dropped, so "12.50" and "12.500" pass while "12.505", "-1" and "" give null.
 */
internal fun parseRecoveryMoney(value: String): BigDecimal? =
    value.takeIf { it.matches(Regex("^\\d{1,9}(\\.\\d+)?$")) }
        ?.toBigDecimalOrNull()
        ?.takeIf { it.stripTrailingZeros().scale() <= 2 }
