/*
 * Adapts the activity's saveContent into a one-argument function, passing each PrinterPrintContent
 * through unchanged.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.printer.PrinterPrintContent

/**
 * 对`saveContent`的方法引用。
 */
private class PrinterContentSaver(private val activity: PrinterActivity) : (PrinterPrintContent) -> Unit {
    override fun invoke(content: PrinterPrintContent) {
        activity.saveContent(content)
    }
}
