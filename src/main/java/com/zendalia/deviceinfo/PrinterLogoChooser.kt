/*
 * Function object that calls chooseLogo on the held activity.
 */
package com.zendalia.deviceinfo

/**
 * 对`chooseLogo`的方法引用。
 */
private class PrinterLogoChooser(private val activity: PrinterActivity) : () -> Unit {
    override fun invoke() {
        activity.chooseLogo()
    }
}
