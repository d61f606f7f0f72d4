/*
 * Drops a printer's record by saving preferences without its IP on the IO dispatcher, then
 * updating activity state and redrawing.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.printer.LanPrinter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun deleteDevice(activity: PrinterActivity, device: LanPrinter, ticket: Int) {
    try {
        val next = activity.preferences.deleting(device.ip)
        withContext(Dispatchers.IO) { activity.store.save(next) }
        // A changed generation means a newer operation has started, so this stale result must not
        // overwrite the activity's state.
        if (ticket != activity.generation) return
        activity.preferences = next
        activity.selected = next.defaultIP
        activity.updateLogoImage()
        activity.devices = activity.devices.filterNot { it.ip == device.ip }
        activity.message = "已删除本机记录"
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (ticket == activity.generation) activity.message = error.message ?: "删除失败，请重试"
    } finally {
        // Busy is cleared and the screen redrawn only for the current generation, on both success
        // and failure.
        if (ticket == activity.generation) {
            activity.busy = ""
            activity.render()
        }
    }
}
