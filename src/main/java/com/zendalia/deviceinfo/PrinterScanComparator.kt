/*
 * Provides a comparator that sorts LAN printers by the number LanPrinterProtocol derives from each
 * IP address, rather than by the address text.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.printer.LanPrinter
import com.zendalia.deviceinfo.printer.LanPrinterProtocol
import kotlin.comparisons.compareValues

// Orders scanned printers by the numeric value of their IP address.
private class PrinterScanComparator : Comparator<LanPrinter> {
    override fun compare(first: LanPrinter, second: LanPrinter): Int =
        compareValues(LanPrinterProtocol.number(first.ip), LanPrinterProtocol.number(second.ip))
}
