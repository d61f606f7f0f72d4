/*
 * The ledger values of a customer's master profile that the keypad panel edits: debt, deposit,
 * empty boxes, price fluctuation and cumulative breakage. Each field reads its value from
 * CustomerEditData for display (money with two decimals) and as raw keypad text, checks a typed
 * value (at most 8 integer digits, and 2 decimals except for boxes; a minus sign only for signed
 * fields), and writes a valid value back into a copy of the data.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

enum class MasterCustomerLedgerField(val title: String, val unit: String, val signed: Boolean) {
    DEBT("欠款", "元", true),
    DEPOSIT("押金", "元", false),
    BOXES("空箱", "个", true),
    PRICE("价格浮动", "元", true),
    LOSS("累计折损", "元", false);

    fun display(data: CustomerEditData): String =
        if (this == BOXES) data.emptyBoxes.toString() else money(data).toMoneyText()

    /** The stored value as keypad text, without trailing zeros, such as "80" or "-12.5". */
    fun raw(data: CustomerEditData): String =
        if (this == BOXES) data.emptyBoxes.toString()
        else money(data).stripTrailingZeros().toPlainString().let { if (it == "0.0" || it.isEmpty()) "0" else it }

    fun valid(value: String): Boolean {
        val sign = if (signed) "-?" else ""
        val pattern = if (this == BOXES) Regex("^$sign\\d{1,8}$") else Regex("^$sign\\d{1,8}(\\.\\d{0,2})?$")
        return pattern.matches(value)
    }

    /** Returns a copy of data holding value; value must pass valid. */
    fun apply(data: CustomerEditData, value: String): CustomerEditData {
        require(valid(value)) { "请输入有效的$title" }
        return when (this) {
            DEBT -> data.copy(totalDebt = BigDecimal(value))
            DEPOSIT -> data.copy(depositBalance = BigDecimal(value))
            BOXES -> data.copy(emptyBoxes = value.toLong())
            PRICE -> data.copy(priceFluctuation = BigDecimal(value))
            LOSS -> data.copy(cumulativeBreakage = BigDecimal(value))
        }
    }

    private fun money(data: CustomerEditData): BigDecimal = when (this) {
        DEBT -> data.totalDebt
        DEPOSIT -> data.depositBalance
        PRICE -> data.priceFluctuation
        LOSS -> data.cumulativeBreakage
        BOXES -> BigDecimal(data.emptyBoxes)
    }
}
