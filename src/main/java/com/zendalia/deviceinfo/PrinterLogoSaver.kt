/*
 * Forwards logo settings and optional image bytes to the activity's saveLogo, passing a null array
 * through as is.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.printer.PrinterLogoSettings

/**
 * 对`saveLogo`的方法引用，图片数据可为空。
 */
private class PrinterLogoSaver(private val activity: PrinterActivity) : (PrinterLogoSettings, ByteArray?) -> Unit {
    override fun invoke(settings: PrinterLogoSettings, bytes: ByteArray?) {
        activity.saveLogo(settings, bytes)
    }
}
