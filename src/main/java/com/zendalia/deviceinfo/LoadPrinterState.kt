package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.printer.PrinterLogoSettings
import com.zendalia.deviceinfo.printer.PrinterPreferences
import com.zendalia.deviceinfo.printer.PrinterPrintContent

/**
 * 读取打印设置、当前门店的打印内容和本地Logo设置。
 */
private suspend fun loadPrinterState(activity: PrinterActivity): Triple<PrinterPreferences, PrinterPrintContent, PrinterLogoSettings> = Triple(
    activity.store.load(),
    activity.store.loadContent(activity.intent.getStringExtra("printer.storeName").orEmpty()),
    activity.logoRepository.local()
)
