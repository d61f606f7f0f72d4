/*
 * Persists the given preferences through the activity's store.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.printer.PrinterPreferences

/**
 * 保存打印设置。
 */
private suspend fun savePreferences(activity: PrinterActivity, next: PrinterPreferences) {
    activity.store.save(next)
}
