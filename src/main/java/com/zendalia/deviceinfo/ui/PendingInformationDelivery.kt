/*
 * Delivers text only while isCurrent still holds, checking before the preview, after it and after
 * verify, since each suspending step can outlast the request. A null preview result cancels
 * delivery.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context

internal object PendingInformationDelivery {
    suspend fun deliver(
        context: Context,
        text: String,
        share: Boolean,
        needsConfirmation: Boolean,
        isCurrent: () -> Boolean,
        verify: suspend () -> Unit,
        execute: (String) -> Unit,
    ) {
        if (!isCurrent()) return
        val finalText = if (needsConfirmation) {
            PendingInformationPreviewSheet.confirmText(context, text, share) ?: return
        } else {
            text
        }
        if (!isCurrent()) return
        verify()
        if (isCurrent()) {
            execute(finalText)
        }
    }
}
