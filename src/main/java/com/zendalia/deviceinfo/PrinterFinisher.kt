/*
 * Lets code that expects a plain function close the held PrinterActivity.
 */
package com.zendalia.deviceinfo

/**
 * 对`finish`的方法引用。
 */
private class PrinterFinisher(private val activity: PrinterActivity) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
