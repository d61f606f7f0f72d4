/*
 * Formats service point data for display. It matches a typed amount to a package, trims package
 * values, and builds entry time and title text. It also counts pages of ten entries. On bad input
 * each function falls back to null, a dash or a generic label.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.network.ServicePointEntry
import com.zendalia.deviceinfo.data.network.ServicePointPackage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal fun matchingServicePointPackage(
    amount: String,
    packages: List<ServicePointPackage>
): ServicePointPackage? {
    val value = amount.trim()
    // Allows one to six integer digits and at most two decimals. "12.5" passes, while "12.345",
    // "-1" and "1,000" return null.
    if (!Regex("""[0-9]{1,6}(\.[0-9]{1,2})?""").matches(value)) return null
    val normalized = value.toBigDecimalOrNull() ?: return null
    return packages.firstOrNull {
        // compareTo ignores scale, so an input of "10" matches a package of "10.00". Packages
        // whose amount can't be parsed never match.
        it.amountYuan.toBigDecimalOrNull()?.compareTo(normalized) == 0
    }
}

internal fun servicePointPackageValue(value: String): String =
    value.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: "—"

internal fun servicePointEntryTime(
    entry: ServicePointEntry,
    zone: ZoneId = ZoneId.systemDefault()
): String = runCatching {
    // If createdAt isn't an ISO instant, the text falls back to businessDate, or to a dash when
    // that is blank. The pattern breaks the time onto two lines.
    Instant.parse(entry.createdAt)
        .atZone(zone)
        .format(DateTimeFormatter.ofPattern("MM-dd\nHH:mm"))
}.getOrElse { entry.businessDate.ifBlank { "—" } }

internal fun servicePointEntryTitle(entry: ServicePointEntry): String = when (entry.eventType) {
    "DAILY_CHARGE" -> entry.employeeName.ifBlank { "员工" } + "[值班]"
    "RECHARGE" -> "店主充值"
    "RECOVERY_ANALYSIS_CHARGE" -> "智能找回分析"
    "DISPOSITION" -> "余额处置"
    else -> entry.note.ifBlank { "服务点变动" }
}

/**
 * Ten entries per page, with at least one page. For example, a total of 21 gives (20 / 10) + 1 =
 * 3, and 0 gives 1.
 */
internal fun servicePointPageCount(total: Long): Long =
    if (total <= 0L) 1L else ((total - 1L) / 10L) + 1L
