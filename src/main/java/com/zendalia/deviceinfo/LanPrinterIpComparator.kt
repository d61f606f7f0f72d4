/*
 * Orders LAN printers in ascending order by the value LanPrinterProtocol.number gives for each IP,
 * using compareValues.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.printer.LanPrinter
import com.zendalia.deviceinfo.printer.LanPrinterProtocol

/**
 * 按地址换算出的数值排序。
 */
internal class LanPrinterIpComparator : Comparator<LanPrinter> {
    override fun compare(first: LanPrinter, second: LanPrinter): Int =
        compareValues(LanPrinterProtocol.number(first.ip), LanPrinterProtocol.number(second.ip))
}
