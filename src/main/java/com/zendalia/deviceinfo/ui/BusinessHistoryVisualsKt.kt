/*
 * Formats an ISO-8601 instant in the business time zone.
 */
@file:JvmName("BusinessHistoryVisualsKt")

package com.zendalia.deviceinfo.ui

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal fun historyTime(
    value: String?,
    zone: String,
    date: String,
    full: Boolean = false,
): String {
    if (value == null) return "未记录"
    val time = Instant.parse(value).atZone(ZoneId.of(zone))
    // full always includes the year; otherwise the month and day are dropped when the local date
    // equals the business date.
    return time.format(DateTimeFormatter.ofPattern(if (full) {
        "yyyy-MM-dd HH:mm"
    } else if (time.toLocalDate() == LocalDate.parse(date)) "HH:mm" else "MM-dd HH:mm"))
}
