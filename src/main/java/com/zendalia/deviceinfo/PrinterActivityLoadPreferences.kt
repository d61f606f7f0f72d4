/*
 * Reads stored preferences, print content and logo on the IO dispatcher, then applies them only if
 * the ticket still equals generation, so a superseded load changes nothing. Whether the load
 * succeeds or fails, the finally block clears busy, renders and refreshes the logo, but only for
 * the current request.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.printer.LanPrinter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PrinterActivity.loadPreferences(ticket: Int) {
    try {
        val loaded = withContext(Dispatchers.IO) {
            val preferences = store.load()
            Triple(preferences, store.loadContent(intent.getStringExtra("printer.storeName").orEmpty()), logoRepository.local())
        }
        // A newer request has started; drop this result.
        if (ticket != generation) return
        preferences = loaded.first
        selected = preferences.defaultIP
        content = loaded.second
        logo = loaded.third
        updateLogoImage()
        // Each stored printer becomes a LanPrinter with both boolean flags false.
        devices = preferences.printers.map { LanPrinter(it.ip, it.name, false, false) }
        selected = preferences.defaultIP
        ready = true
        message = ""
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancellation stops the coroutine rather than being shown as a read
        // failure.
        throw cancelled
    } catch (failure: Exception) {
        if (ticket == generation) {
            message = "无法读取本机打印设置：${failure.message ?: "请重试"}"
        }
    } finally {
        if (ticket == generation) {
            busy = ""
            render()
            refreshLogo()
        }
    }
}
