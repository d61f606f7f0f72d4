/*
 * Marks the sheet busy, prepares and pre-uploads the chosen image, and clears the busy flag on
 * every outcome.
 */
package com.zendalia.deviceinfo

import android.net.Uri
import com.zendalia.deviceinfo.ui.PrinterLogoSheet
import java.util.concurrent.CancellationException

/**
 * 处理所选Logo图片并预上传处理结果。
 */
private suspend fun saveChosenLogo(sheet: PrinterLogoSheet, activity: PrinterActivity, uri: Uri) {
    sheet.setBusy(true)
    try {
        val settings = activity.logoRepository.prepare(uri)
        activity.logoRepository.preupload(settings)
        // The sheet may be dismissed while this runs, so the result is delivered only if it is
        // still showing.
        if (sheet.isShowing) sheet.selected(settings)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        sheet.showFailure(error.message ?: "Logo图片处理失败，请重选")
    } finally {
        sheet.setBusy(false)
    }
}
