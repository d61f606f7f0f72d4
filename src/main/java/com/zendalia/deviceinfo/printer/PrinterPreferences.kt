/*
 * Holds the saved LAN printers and the default printer's IP, and builds changed copies through
 * saving, settingPaperWidth and deleting. Every change ends with validated, which throws
 * IllegalArgumentException rather than return an inconsistent record. Callers therefore get either
 * a consistent copy or an exception, and the receiver itself is never modified.
 */
package com.zendalia.deviceinfo.printer

import kotlinx.serialization.Serializable

@Serializable
data class PrinterPreferences(
    val version: Int = 1,
    val printers: List<SavedPrinter> = emptyList(),
    val defaultIP: String? = null,
) {
    fun validated(): PrinterPreferences {
        // Rejects any version other than 1, more than 20 entries, and duplicate IPs.
        if (version != 1 || printers.size > 20 || printers.map { it.ip }.distinct().size != printers.size) {
            throw IllegalArgumentException("打印机保存记录异常，请检查本机配置")
        }
        printers.forEach {
            // Each stored IP must already equal its canonical form, so plain string comparison
            // works for every lookup by IP.
            if (LanPrinterProtocol.canonicalIP(it.ip) != it.ip || it.name.isBlank() || it.name.length > 64) {
                throw IllegalArgumentException("打印机保存记录异常，请检查本机配置")
            }
        }
        if (defaultIP != null && printers.none { it.ip == defaultIP }) {
            throw IllegalArgumentException("默认打印机记录异常")
        }
        // Constructing PrinterPaper throws for any width outside 40..120.
        printers.forEach { PrinterPaper(it.paperWidthMm) }
        return this
    }

    fun saving(device: LanPrinter): PrinterPreferences {
        if (printers.none { it.ip == device.ip } && printers.size >= 20) {
            throw IllegalArgumentException("最多保存20台打印机，请先删除不再使用的设备")
        }
        // The device's entry is moved to the end and becomes the default. It keeps its earlier
        // paper width, or 58 when it is new.
        val saved = printers.filterNot { it.ip == device.ip } +
            SavedPrinter(device.ip, device.name, printers.find { it.ip == device.ip }?.paperWidthMm ?: 58)
        return copy(printers = saved, defaultIP = device.ip).validated()
    }

    fun settingPaperWidth(ip: String, widthMm: Int): PrinterPreferences {
        // This check runs first, so an out-of-range width fails even when the printer is unknown.
        PrinterPaper(widthMm)
        if (printers.none { it.ip == ip }) throw IllegalArgumentException("请先连接并保存这台打印机")
        return copy(
            printers = printers.map { if (it.ip == ip) it.copy(paperWidthMm = widthMm) else it },
        ).validated()
    }

    fun deleting(ip: String): PrinterPreferences {
        val remaining = printers.filterNot { it.ip == ip }
        // If the deleted printer was the default, the first remaining printer takes over, or null
        // when none remain. An unknown IP leaves the list unchanged.
        return copy(
            printers = remaining,
            defaultIP = defaultIP.takeIf { it != ip } ?: remaining.firstOrNull()?.ip,
        ).validated()
    }
}
