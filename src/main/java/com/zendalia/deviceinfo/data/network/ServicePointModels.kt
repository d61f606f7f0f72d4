/*
 * Formats service-point amounts and order states for display, and builds the list of top-up
 * packages, with small test amounts optionally appended.
 */
package com.zendalia.deviceinfo.data.network

/**
 * Parses the text as a decimal, so "1E+3" shows as "1000" and "100.00" keeps its zeros; empty or
 * unparsable text shows "—".
 */
fun servicePointValue(value: String): String = value.toBigDecimalOrNull()?.toPlainString() ?: "—"

/**
 * Matching is exact and case-sensitive, so any other state, such as "paid", gets the fallback
 * label.
 */
fun servicePointOrderLabel(state: String): String = when (state) {
    "PAID" -> "已到账"
    "PENDING" -> "待支付 / 确认中"
    "REVIEW" -> "待人工复核"
    "CLOSED" -> "已关闭"
    else -> "正在确认结果"
}

fun initialServicePointPackages(includeTestAmounts: Boolean = false): List<ServicePointPackage> {
    val production = listOf(
        ServicePointPackage("100", "100.00", "100.00"),
        ServicePointPackage("200", "200.00", "200.00"),
        ServicePointPackage("500", "500.00", "500.00"),
        ServicePointPackage("800", "798.00", "800.00"),
        ServicePointPackage("1000", "998.00", "1000.00"),
        ServicePointPackage("2000", "1998.00", "2000.00")
    )
    // Test packages reuse the amount text, so "5" yields "5.00" twice, and they always come after
    // the six production packages.
    val test = if (includeTestAmounts) {
        listOf("1", "5", "10").map { amount ->
            ServicePointPackage(amount, "$amount.00", "$amount.00", true)
        }
    } else {
        emptyList()
    }
    return production + test
}
