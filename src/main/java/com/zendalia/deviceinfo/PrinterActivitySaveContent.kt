/*
 * Saves typed print content on the IO dispatcher and, if the ticket still matches generation,
 * keeps the returned content and closes the content sheet. If the save fails, the error text is
 * shown on the open sheet.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.printer.PrinterPrintContent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun PrinterActivity.saveContent(ticket: Int, typed: PrinterPrintContent) {
    try {
        val saved = withContext(Dispatchers.IO) { store.saveContent(typed) }
        // A stale ticket leaves content, message and the sheet untouched.
        if (ticket != generation) return
        content = saved
        message = "打印内容已保存到本机"
        contentSheet?.dismiss()
        contentSheet = null
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        if (ticket == generation) {
            message = failure.message ?: "保存失败，请重试"
            contentSheet?.showFailure(message)
        }
    } finally {
        if (ticket == generation) {
            busy = ""
            render()
        }
    }
}
