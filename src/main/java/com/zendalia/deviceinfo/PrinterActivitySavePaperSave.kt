/*
 * Writes the updated preferences through store, with no generation check or render.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.printer.PrinterPreferences

private suspend fun PrinterActivity.savePaperSave(updated: PrinterPreferences) {
    store.save(updated)
}
