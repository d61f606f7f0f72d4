/*
 * Holds a serialized payment QR record and builds a PaymentQrImage from it only when it is
 * available and changed, after checking each field.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.PaymentQrImage
import kotlinx.serialization.Serializable

@Serializable
data class PaymentQrContext(
    val available: Boolean,
    val reason: String = "",
    val unchanged: Boolean = false,
    val fileKey: String = "",
    val objectHash: String = "",
    val size: Long = 0,
    val mimeType: String = "",
    val url: String = "",
) {
    fun image(): PaymentQrImage {
        // Unavailable or unchanged records throw PaymentQrUnavailableException with the reason, or
        // a fixed default message when the reason is blank.
        if (!available || unchanged) {
            throw PaymentQrUnavailableException(reason.ifBlank { "原收款码不可用，请明确更换收款方式" })
        }
        // Malformed fields raise IllegalArgumentException instead.
        require(fileKey.isNotBlank())
        require(objectHash.isNotBlank())
        require(size > 0)
        require(mimeType.startsWith("image/"))
        require(url.startsWith("http"))
        return PaymentQrImage(fileKey, objectHash, size, mimeType, url)
    }
}
