/*
 * Holds a stored payment QR image and builds string keys that identify it by file or by content
 * alone.
 */
package com.zendalia.deviceinfo.data

data class PaymentQrImage(
    val fileKey: String,
    val objectHash: String,
    val size: Long,
    val mimeType: String,
    val url: String,
) {
    val identity: String
        get() = "payment-qr:$fileKey:$objectHash:original"

    /**
     * Leaves out fileKey, so images with the same hash, size and type share one key; the MIME type
     * is lowercased and then "image/jpg" becomes "image/jpeg", so "IMAGE/JPG" and "image/jpeg"
     * give the same key.
     */
    val contentIdentity: String
        get() = "payment-qr-content:$objectHash:$size:${mimeType.lowercase().replace("image/jpg", "image/jpeg")}:original"
}
