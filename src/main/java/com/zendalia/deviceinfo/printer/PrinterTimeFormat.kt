/*
 * Timestamp patterns for printed receipts, serializable by name. example renders a preview line
 * using LanPrinterProtocol.printTime.
 */
package com.zendalia.deviceinfo.printer

import java.time.LocalDateTime
import kotlinx.serialization.Serializable

@Serializable
enum class PrinterTimeFormat(val pattern: String) {
    FULL_SECONDS("yyyy-MM-dd HH:mm:ss"),
    FULL_MINUTES("yyyy-MM-dd HH:mm"),
    SHORT_YEAR("yy-MM-dd HH:mm:ss"),
    SLASH_FULL("yyyy/MM/dd HH:mm:ss"),
    MONTH_DASH("MM-dd HH:mm:ss"),
    MONTH_SLASH("MM/dd HH:mm:ss");

    fun example(at: LocalDateTime = LocalDateTime.now()): String =
        "打印时间: ${LanPrinterProtocol.printTime(this, at)}"
}
