/*
 * Runs one image pick-and-upload at a time and drops callbacks that arrive after a newer request
 * or a cancel. Each step captures an incremented generation number, and a callback whose number no
 * longer matches is ignored. Busy state covers only the upload and is mirrored to onBusyChanged.
 */
package com.zendalia.deviceinfo.ui

import android.net.Uri
import kotlin.Result

/** Coordinates asynchronous QR picking and upload for the payment-image UI. */
class PaymentImageReplacementController(
    private val requestImage: ((Uri?) -> Unit) -> Unit,
    private val uploadImage: (PaymentQRUploadTarget, Uri, (Result<String>) -> Unit) -> Unit,
    private val onBusyChanged: (Boolean) -> Unit
) {
    var isBusy: Boolean = false
        private set
    private var generation: Long = 0

    fun requestAndUpload(target: PaymentQRUploadTarget, onUploaded: (String) -> Unit) {
        if (isBusy) return
        val requestId = ++generation
        requestImage { imageUri ->
            if (requestId == generation) {
                // A null Uri ends the request without going busy; uploadSelected then bumps the
                // generation again for the upload itself.
                imageUri?.let { uploadSelected(target, it, onUploaded) }
            }
        }
    }

    fun uploadSelected(target: PaymentQRUploadTarget, imageUri: Uri, onUploaded: (String) -> Unit) {
        if (isBusy) return
        val requestId = ++generation
        updateBusyState(true)
        uploadImage(target, imageUri) { result ->
            if (requestId != generation || !isBusy) return@uploadImage
            // Failures are not passed to onUploaded, but busy is still cleared below.
            result.onSuccess(onUploaded)
            updateBusyState(false)
        }
    }

    /**
     * Invalidates any outstanding pick or upload callback even when not busy.
     */
    fun cancelPending() {
        generation++
        updateBusyState(false)
    }

    private fun updateBusyState(busy: Boolean) {
        isBusy = busy
        onBusyChanged(busy)
    }
}
